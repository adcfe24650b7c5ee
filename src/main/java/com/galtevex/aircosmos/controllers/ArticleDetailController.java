/*
 * Drives an article reading screen in one of two modes. With non-empty JSON under EXTRA_WHY it
 * shows that single item; otherwise it requests the article ids of a section or search and pages
 * through them with a HorizontalPager. Pages are built lazily in getView, from the string cache
 * when present or else by fetching the article HTML. Each page's WebView is tagged with its parsed
 * ArticleDetail, so onDisplayView can make it the current article. Share, the comment panel and
 * comment posting all act on that current article and _articlePosition.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AdDialog;
import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.activities.Splashscreen;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.dao.RequestMappage;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.model.ArticleDetail;
import com.galtevex.aircosmos.model.Why;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.IntentHelper;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.galtevex.aircosmos.utils.ui.HorizontalPager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;

/**
 * Handles the screen's buttons itself and listens to the comment panel's slide animations to show
 * or hide the panel at the right moment.
 */
public class ArticleDetailController extends BaseController implements
		View.OnClickListener, Animation.AnimationListener {

	/**
	 * Intent key of the article id to open first; findArticle looks it up in the loaded id list.
	 */
	public static final String EXTRA_ID = "EXTRA_ID";

	/**
	 * Intent key of a JSON object that is read both as a Why and as a one-element Article list.
	 */
	public static final String EXTRA_WHY = "EXTRA_WHY";

	/**
	 * Intent key of the search text, passed with the section to allArticleIds; it may be absent.
	 */
	public static final String EXTRA_SEARCH = "EXTRA_SEARCH";

	/**
	 * Intent key of the section id, which also suffixes the cache name "allArticles", so each
	 * section's list is cached apart.
	 */
	public static final String EXTRA_SECTION = "EXTRA_SECTION";

	/**
	 * Boolean intent key; when true, the home button replaces the comment and close buttons.
	 */
	public static final String EXTRA_FROM_NOTIF = "EXTRA_FROM_NOTIF";

	/**
	 * Articles backing the pager pages, index for index; each origin id keys its cached body
	 * ("articles" + id) and its HTML request.
	 */
	private List<Article> _articles;

	/**
	 * Index of the displayed page: findArticle sets it before the pager is filled, then each
	 * onDisplayView does; postComment and the analytics check read it.
	 */
	private int _articlePosition;

	private HorizontalPager _pager;

	private String _section;

	/**
	 * Parsed detail of the displayed page, taken from its WebView tag; it stays null until that
	 * page's body has loaded, and share and the comments markup are skipped while it is null.
	 */
	private ArticleDetail _article;

	private EditText _comment;

	private WebView _commentWebview;

	/**
	 * Page view last reported by onDisplayView; it is reloaded in place after a comment is posted.
	 */
	private View _currentArticleView;

	/**
	 * The first shows a formatted sentence, the second the bare count.
	 */
	private TextView _commentNb, _commentNb2;

	private ImageView _banner;

	/**
	 * True while the comment panel is shown or sliding in; showOrHideComments flips it and the
	 * animation callbacks read it.
	 */
	private boolean _areCommentsVisible;

	private View _commentsContainer;

	private String _articleId;

	private Why _why;

	/**
	 * Last screen name sent to analytics; it starts empty, so the first real hit is always sent.
	 */
	private String _analyticsHit;

	public ArticleDetailController(Activity activity) {
		super(activity);
	}

	@Override
	protected void init() {
		_banner = (ImageView) findViewById(R.id.banner);
		_pager = (HorizontalPager) findViewById(R.id.article_pager);
		_comment = (EditText) findViewById(R.id.article_comment_write);
		_commentWebview = (WebView) findViewById(R.id.article_comment_webview);
		_commentNb = (TextView) findViewById(R.id.article_comment_nb);
		_commentNb2 = (TextView) findViewById(R.id.article_btn_comment_nb);
		_commentsContainer = findViewById(R.id.article_comment_container);
		_section = getActivity().getIntent().getStringExtra(EXTRA_SECTION);
		String search = getActivity().getIntent().getStringExtra(EXTRA_SEARCH);
		String whyJson = getActivity().getIntent().getStringExtra(EXTRA_WHY);
		_articleId = getActivity().getIntent().getStringExtra(EXTRA_ID);
		_analyticsHit = "";

		// In the single-item mode no list request is made: the body is fetched straight away under
		// the name "why" + origin id.
		if (whyJson != null && !whyJson.isEmpty()) {
			Gson gson = new Gson();
			_why = gson.fromJson(whyJson, Why.class);
			// The why's article is the one page, so posting a comment and the reload after it take its id.
			_articles = gson.fromJson("[" + whyJson + "]", new TypeToken<List<Article>>() {
			}.getType());
			setCacheName("why" + _why.getOriginId());
			ModelRequest.getInstance().getHTMLBody(_why.getOriginId(), this);
		} else {
			Logger.l("sectionId = " + _section);
			showLoading(true);

			// The layout change runs before allArticleIds is requested, so RequestMappage is set
			// up first when needed.
			if (getActivity().getIntent().getBooleanExtra(EXTRA_FROM_NOTIF,
					false)) {
				setNotificationLayout();
			}

			setCacheName("allArticles" + _section);
			ModelRequest.getInstance().allArticleIds(_section, search, this);

			// The banner gets an image and a click handler only when an ad is available; a click
			// opens the ad dialog sliding from the top.
			if (AdManager.getInstance().adAvailable()) {
				new ImageCache(_banner, AdManager.getInstance().getAd()
						.getBanner()).execute();
				_banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AdDialog d = new AdDialog(getActivity(),
								R.style.AdDialogStyleFromTop);
						d.show();
					}
				});
			}
		}

		_areCommentsVisible = false;
		_commentWebview.getSettings().setJavaScriptEnabled(true);
		_commentWebview.getSettings().setDefaultTextEncodingName("UTF-8");
		_commentWebview.getSettings().setLoadWithOverviewMode(true);
		_commentWebview.getSettings().setUseWideViewPort(true);
		// The loading indicator turned on in showOrHideComments is turned off when the comments
		// page finishes.
		_commentWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				showLoading(false);
			}
		});
		// All buttons share onClick, which dispatches on the view id.
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_comment).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_post).setOnClickListener(this);

		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);

		setForeground(_commentNb);
	}

	private void setNotificationLayout() {
		// RequestMappage is initialized only if nothing did it yet, from the webservice URL
		// followed by the service id.
		if (!RequestMappage.isInitialized())
			RequestMappage.init(getString(R.string.ws_url)
					+ getString(R.string.id_webservice));

		View v = findViewById(R.id.btn_home);
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(this);

		_commentNb2.setVisibility(View.GONE);
		findViewById(R.id.btn_comment).setVisibility(View.GONE);
		findViewById(R.id.btn_close).setVisibility(View.GONE);
		v = findViewById(R.id.btn_share);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v
				.getLayoutParams();
		// The share button moves to the right edge, where the hidden
		// comment and close buttons were.
		p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		v.setLayoutParams(p);
	}

	/**
	 * Linear search for _articleId by origin id, where the first match wins. Example: ids [a, b,
	 * c] with _articleId c give position 2 and true. A null, empty or unknown id gives position 0
	 * and false, so the pager opens on the first page.
	 */
	private boolean findArticle() {
		boolean ret = false;

		if (_articleId != null && !_articleId.isEmpty()) {
			int i = 0;
			for (Article a : _articles) {
				if (a.getOriginId().equals(_articleId)) {
					_articlePosition = i;
					ret = true;
					break;
				}
				i++;
			}
		}

		if (!ret)
			_articlePosition = 0;

		return ret;
	}

	@Override
	protected void onSuccess() {
		showLoading(false);

		// Picks the branch from the request name set with setCacheName before each request.
		if (getRequestName().startsWith("why")) {
			final KACResult result = getResult();
			// The why mode has exactly one page, whose view is built from the whole result text.
			_pager.setNbChild(0, 1);
			_pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {

				@Override
				public void onExitView(int scrInd, View screen) {
				}

				@Override
				public void onDisplayView(int scrInd, View screen) {
					_articlePosition = scrInd;

					if (screen != null) {
						_currentArticleView = screen;
						View webView = screen
								.findViewById(R.id.article_webview);

						if (webView != null) {
							// The tag is null until loadArticleView has run for this page, so the
							// count keeps its old value until then.
							_article = (ArticleDetail) webView.getTag();

							if (_article != null) {
								setNbComment(_article.getNbComments());
							}
						}
					}
				}

				@Override
				public View getView(int scrInd, View convertView) {
					View screen = View.inflate(getActivity(),
							R.layout.article_detail, null);
					loadArticleView(scrInd, screen, result.toString());
					return screen;
				}
			}, 0);

			GAnalytics.sendScreen(getActivity(), "Vue/Why");
		} else if (getRequestName().equals("comment")) {
			// Fetches the current page again so the new count and comments markup appear; the
			// cached body is overwritten too.
			loadArticle(_articlePosition, _currentArticleView);
			Toast.makeText(getActivity(), getString(R.string.post_comment),
					Toast.LENGTH_LONG).show();
		} else if (getRequestName().startsWith("allArticles")) {
			final KACResult result = getResult();
			Gson gson = new Gson();
			_articles = gson.fromJson(result.toString(),
					new TypeToken<Collection<Article>>() {
					}.getType());

			// On a miss the pager still opens, at position 0 as set by findArticle.
			if (!findArticle()) {
				Logger.l("Article NOT FOUND!!!!");
			}

			// The pager starts at _articlePosition, so the requested article is shown first.
			_pager.setNbChild(0, _articles.size());
			_pager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {

				@Override
				public void onExitView(int scrInd, View screen) {

				}

				@Override
				public void onDisplayView(int scrInd, View screen) {
					_articlePosition = scrInd;

					if (screen != null) {
						_currentArticleView = screen;
						View webView = screen
								.findViewById(R.id.article_webview);

						if (webView != null) {
							try {
								_article = (ArticleDetail) webView.getTag();

								if (_article != null) {
									setNbComment(_article.getNbComments());
									sendAnalyticsHit("Article/"
											+ _article.getName());
								}
							} catch (Exception e) {
							}
						}
					}
				}

				@Override
				public View getView(int scrInd, View convertView) {
					View screen = View.inflate(getActivity(),
							R.layout.article_detail, null);
					// A cached body is rendered at once; otherwise the page is filled when
					// loadArticle's request returns.
					String articleJson = getStringCache("articles"
							+ _articles.get(scrInd).getOriginId()).toString();

					if (articleJson == null || articleJson.isEmpty()) {
						loadArticle(scrInd, screen);
					} else {
						loadArticleView(scrInd, screen, articleJson);
					}

					return screen;
				}
			}, _articlePosition);
		}
	}

	/**
	 * Uses the singular format for null, "0" or "1" and the plural one otherwise. For example, "5"
	 * fills article_comments with 5, while the bare count label always gets nb as is.
	 */
	private void setNbComment(String nb) {
		_commentNb2.setText(nb);
		boolean singular = nb == null || nb.equals("0") || nb.equals("1");
		_commentNb.setText(String.format(
				getString(singular ? R.string.article_no_comment
						: R.string.article_comments), nb));
	}

	/**
	 * Fetches one article body and answers on a Handler. It ignores the result once the activity
	 * is finishing and uses only results that checkResultOk accepts. It renders the "data" member
	 * and stores that member's text under "articles" + origin id, which getView reads next time.
	 */
	private void loadArticle(final int scrInd, final View screen) {
		ModelRequest.getInstance().getHTMLBody(
				_articles.get(scrInd).getOriginId(), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);

						if (!getActivity().isFinishing()) {
							if (ModelRequest.getInstance().checkResultOk(
									(KACResult) msg.obj)) {
								final KACResult result = (KACResult) msg.obj;
								final KACResult intRes = result
										.toMap().get("data");
								final String resultS = intRes.toString();
								Gson gson = new Gson();
								final ArticleDetail a = gson.fromJson(resultS,
										ArticleDetail.class);
								loadArticleView(scrInd, screen, a);
								storeCache(
										"articles"
												+ _articles.get(scrInd)
														.getOriginId(),
										resultS);
							}
						}
					}
				});
	}

	/**
	 * Sends a screen hit only when it differs from the previous one, so a page reported by both
	 * onDisplayView and loadArticleView counts once in a row.
	 */
	private void sendAnalyticsHit(String hit) {
		if (!hit.equals(_analyticsHit)) {
			_analyticsHit = hit;
			GAnalytics.sendScreen(getActivity(), hit);
		}
	}

	/**
	 * Parses a JSON article string and renders it into the page's WebView, fading out the page's
	 * loading view once the page finishes. It then tags the WebView with the parsed article for
	 * onDisplayView. Any parse or encoding error is printed and the page stays unloaded.
	 */
	private void loadArticleView(int scrInd, View screen, String articleString) {
		try {
			Gson gson = new Gson();
			final ArticleDetail a = gson.fromJson(articleString,
					ArticleDetail.class);

			final View loading = screen.findViewById(R.id.loading);
			WebView webView = (WebView) screen.findViewById(R.id.article_webview);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setLoadWithOverviewMode(true);
			// Unlike the comment WebView, article pages do not use the wide viewport.
			webView.getSettings().setUseWideViewPort(false);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					Animation loadAnimation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out);

					if (loading.getVisibility() == View.VISIBLE) {
						loading.setVisibility(View.GONE);
						loading.startAnimation(loadAnimation);
					}
				}
			});
			String data = a.getArticleHtml();

			// loadData needs percent-encoded markup; spaces are kept literal
			if (data != null && !data.isEmpty()) {
				// URLEncoder writes spaces as + and real plus signs as %2B, so turning + back into
				// spaces keeps the text intact: "a b+c" becomes "a+b%2Bc" and then "a b%2Bc".
				data = URLEncoder.encode(data, "utf-8").replaceAll("\\+", " ");
			}

			// Neighbouring pages may be built ahead of time; only the displayed one sends an
			// analytics hit.
			if (scrInd == _articlePosition) {
				sendAnalyticsHit("Article/" + a.getName());
			}

			webView.loadData(data, "text/html; charset=UTF-8", "utf-8");
			// onDisplayView reads this tag to make the page's article the current one.
			webView.setTag(a);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rendering for an already parsed article. When this is the displayed page, it also
	 * becomes the shown article and refreshes the comment count, because onDisplayView may have
	 * run before the tag was set.
	 */
	private void loadArticleView(int scrInd, View screen, ArticleDetail a) {
		try {
			final View loading = screen.findViewById(R.id.loading);
			WebView webView = (WebView) screen.findViewById(R.id.article_webview);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDefaultTextEncodingName("UTF-8");
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(false);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					Animation loadAnimation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out);

					if (loading.getVisibility() == View.VISIBLE) {
						loading.setVisibility(View.GONE);
						loading.startAnimation(loadAnimation);
					}
				}
			});
			String data = a.getArticleHtml();

			// loadData needs percent-encoded markup; spaces are kept literal
			if (data != null && !data.isEmpty()) {
				data = URLEncoder.encode(data, "utf-8").replaceAll("\\+", " ");
			}

			webView.loadData(data, "text/html; charset=UTF-8", "utf-8");
			webView.setTag(a);

			if (scrInd == _articlePosition) {
				_article = a;
				sendAnalyticsHit("Article/" + a.getName());
				setNbComment(a.getNbComments());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onFail() {
		showLoading(false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_share) {
			if (_article != null) {
				IntentHelper.share(getActivity(),
						_article.getName() + "\n" + _article.getShareUrl());
			}
		} else if (v.getId() == R.id.btn_comment
				|| v.getId() == R.id.btn_cancel) {
			showOrHideComments();
		} else if (v.getId() == R.id.btn_post) {
			postComment();
		} else if (v.getId() == R.id.btn_home) {
			// Home closes this screen and starts the splash screen.
			getActivity().finish();
			getActivity()
					.startActivity(
							new Intent(getActivity(), Splashscreen.class));
		} else if (v.getId() == R.id.btn_close) {
			getActivity().finish();
		}
	}

	/**
	 * Posts the typed text as the logged-in user for the article at _articlePosition. When
	 * needsTologinFirst returns true, it only clears ArticleDetailActivity.ENTERING, and empty
	 * text does nothing. The name "comment" makes onSuccess reload the page and show a
	 * confirmation toast.
	 */
	private void postComment() {
		LoginManager login = new LoginManager(getActivity());

		if (needsTologinFirst()) {
			ArticleDetailActivity.ENTERING = false;
		} else if (_comment.getText() != null
				&& !_comment.getText().toString().isEmpty()) {
			String articleId = _articles.get(_articlePosition).getOriginId();
			String userId = login.getLogin().getStringId();
			setCacheName("comment");
			ModelRequest.getInstance().postComment(articleId, userId,
					_comment.getText().toString(), "", this);
			showLoading(true);
		}
	}

	/**
	 * Hiding closes the keyboard and slides the panel out; showing loads the current article's
	 * comments markup, if any, and slides it in. The flag is flipped after startAnimation, and the
	 * listener callbacks, which run once the animation is drawn, read the new value.
	 */
	private void showOrHideComments() {
		if (_areCommentsVisible) {
			Animation a = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_out_to_top);
			a.setAnimationListener(this);
			Tools.closeKeyboard(getActivity());
			_commentsContainer.startAnimation(a);
		} else {
			if (_article != null) {
				showLoading(true);
				_commentWebview.loadDataWithBaseURL(null, _article.getCommentsHtml(),
						"text/html; charset=UTF-8", "utf-8", null);
			}

			Animation a = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_in_from_top);
			a.setAnimationListener(this);
			_commentsContainer.startAnimation(a);
		}

		_areCommentsVisible = !_areCommentsVisible;
	}

	@Override
	public void onAnimationStart(Animation arg0) {
		// Makes the panel visible as soon as a show animation starts.
		if (_areCommentsVisible) {
			_commentsContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
		// Removes the panel from the layout only after a hide animation ends, so it stays visible
		// while sliding out.
		if (!_areCommentsVisible) {
			_commentsContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}
}
