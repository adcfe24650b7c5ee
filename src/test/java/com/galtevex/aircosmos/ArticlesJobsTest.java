/*
 * Walks the article screens through Robolectric against the in-process web service of AppTest.
 * Tests open each screen with next and either poll with waitFor or let queued work run with
 * settle. They check what the app sent through lastParams, which returns the params of the newest
 * request for an action, or an empty map when there is none. shared is how a test tells which
 * article a detail shows. It taps share until a chooser appears and returns the text, which starts
 * with the article's title and a newline and ends with its page link. Touch gestures are built
 * from raw MotionEvents in pull and swipeLeft.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.activities.ArticleListActivity;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.adapter.EndlessAdapter;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.model.UserLogin;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import webservice.WebServiceServer;

/**
 * The article jobs through the screens: home sections, drawer, highlights, whys, search, the
 * article list and its pages, the article detail, comments and the push notification.
 */
public class ArticlesJobsTest extends AppTest
{
	@Test
	public void homeOpensArticleListsWhyAndSearchAndRefreshes()
	{
		HomeActivity home = startApp();
		ViewGroup sections = home.findViewById(R.id.home_list);
		// Home holds three section pagers once the articles of all three sections have arrived.
		waitFor(() -> sections.getChildCount() == 3);

		// an article of the first section opens its detail
		ViewPager first = (ViewPager) sections.getChildAt(0);
		View cell = page(first, 0);
		String title = ((TextView) cell.findViewById(R.id.article_title)).getText().toString();
		cell.performClick();
		// A share text starting with the tapped cell's title and a newline shows that the detail
		// opened that article.
		assertTrue(shared(next(home, ArticleDetailActivity.class)).startsWith(title + "\n"));

		// the section's last cell opens the section's list
		first.setCurrentItem(first.getAdapter().getCount() - 1);
		// The last cell of a section pager opens that section's list, asked with section-id 11.
		page(first, first.getAdapter().getCount() - 1).performClick();
		assertList(next(home, ArticleListActivity.class), "section-id", "11");

		// the drawer menu: group 0 (flat 0), its children 11 (flat 1) and 12 (flat 2)
		ExpandableListView menu = home.findViewById(R.id.menu);
		// Flat position 2 is the second child of group 0, so the list is asked with section-id 12.
		menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
		assertList(next(home, ArticleListActivity.class), "section-id", "12");

		home.findViewById(R.id.highlight_container).performClick();
		// The highlight block asks for the list with is_highlight set to 1.
		assertList(next(home, ArticleListActivity.class), "is_highlight", "1");

		// a "why" card opens its article: w1 is about article 51103
		ViewPager whys = home.findViewById(R.id.whys);
		page(whys, 0).performClick();
		ArticleDetailActivity why = next(home, ArticleDetailActivity.class);
		// The share text is read only after the detail has asked get-html for the why's article.
		waitFor(() -> "51103".equals(lastParams("get-html").get("article-id")));
		assertTrue(shared(why).startsWith("Crue de la Loire"));

		search(home, "pont");
		assertList(next(home, ArticleListActivity.class), "keyword", "pont");

		// pull to refresh: hello, structure and the three sections again, sections rebuilt
		int hellos = server.received("hello").size();
		int lists = server.received("articles-list").size();
		pull(home.findViewById(R.id.ptr_layout));
		waitFor(() -> server.received("articles-list").size() == lists + 3 && sections.getChildAt(0) != first
				&& sections.getChildCount() == 3);
		assertEquals(hellos + 1, server.received("hello").size());
	}

	@Test
	public void articleListPagesRefreshesSwitchesSectionSearchesAndOpensTheTappedArticle()
	{
		HomeActivity home = startApp();
		// "les" is in 16 articles: a first page of 10, then one of 6 when the list reaches its end
		search(home, "les");
		ArticleListActivity list = next(home, ArticleListActivity.class);
		ListView rows = list.findViewById(R.id.article_list);
		// 11 rows are the 10 articles of the first page plus the pending row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 11);
		// the pending row at the end asks for the next page
		rows.getAdapter().getView(10, null, rows);
		// 17 rows are the 16 articles plus the pending row, which is still there after the second
		// page.
		waitFor(() -> rows.getAdapter().getCount() == 17);
		// The second page is asked from index 10, the number of articles already loaded.
		assertEquals("10", lastParams("articles-list").get("index"));
		// that page was short: the pending row, shown again, goes
		rows.getAdapter().getView(16, null, rows);
		// The pending row has gone, leaving exactly the 16 articles.
		waitFor(() -> rows.getAdapter().getCount() == 16);
		assertEquals("Recherche : les", ((TextView) list.findViewById(R.id.list_title)).getText().toString());

		// the tapped row opens that article (EXTRA_ID is its origin id)
		View row = rows.getAdapter().getView(12, null, rows);
		String title = ((TextView) row.findViewById(R.id.article_title)).getText().toString();
		rows.performItemClick(row, 12, rows.getItemIdAtPosition(12));
		assertTrue(shared(next(list, ArticleDetailActivity.class)).startsWith(title + "\n"));

		int before = server.received("articles-list").size();
		PullToRefreshLayout ptr = list.findViewById(R.id.ptr_layout);
		// A refresh asks again from index 0, with exactly one request.
		pull(ptr);
		waitFor(() -> !ptr.isRefreshing());
		assertEquals(before + 1, server.received("articles-list").size());
		assertEquals("0", lastParams("articles-list").get("index"));

		ExpandableListView menu = list.findViewById(R.id.menu);
		menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
		// The item is tested as an Article before its category is read, and the wait ends once the
		// first row belongs to the Sports section.
		waitFor(() -> rows.getAdapter().getItem(0) instanceof Article
				&& "Sports".equals(((Article) rows.getAdapter().getItem(0)).getCatTitle()));
		assertEquals("12", lastParams("articles-list").get("section-id"));
		assertEquals("Sports", ((TextView) list.findViewById(R.id.list_title)).getText().toString());

		search(list, "zzzz");
		waitFor(() -> "zzzz".equals(lastParams("articles-list").get("keyword")));
		// A keyword with no match empties the wrapped adapter, but the title still names the
		// search.
		waitFor(() -> ((EndlessAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 0);
		assertEquals("Recherche : zzzz", ((TextView) list.findViewById(R.id.list_title)).getText().toString());
	}

	@Test
	public void articleDetailSwipesSharesAndShowsComments()
	{
		HomeActivity home = startApp();
		ViewGroup sections = home.findViewById(R.id.home_list);
		waitFor(() -> sections.getChildCount() == 3);
		int asked = server.received("get-html").size();
		page((ViewPager) sections.getChildAt(0), 0).performClick();
		ArticleDetailActivity detail = next(home, ArticleDetailActivity.class);
		// The first share text is taken before the swipe so it can be compared with the text after
		// it.
		String firstShare = shared(detail);

		// the pager builds the shown page and its neighbour; a swipe builds the next one
		waitFor(() -> server.received("get-html").size() == asked + 2);
		swipeLeft(detail.findViewById(R.id.article_pager));
		waitFor(() -> server.received("get-html").size() == asked + 3);
		String secondShare = shared(detail);
		// After the swipe the detail shows another article, whose share text ends with a newline
		// and a local page link.
		assertNotEquals(firstShare, secondShare);
		assertTrue(secondShare.matches("(?s).+\\nhttp://127\\.0\\.0\\.1:\\d+/page/article/\\d+\\.html"));

		View panel = detail.findViewById(R.id.article_comment_container);
		detail.findViewById(R.id.btn_comment).performClick();
		// settle lets the panel's animation finish before its visibility is checked, after both
		// the opening and the cancel.
		settle();
		assertEquals(View.VISIBLE, panel.getVisibility());
		detail.findViewById(R.id.btn_cancel).performClick();
		settle();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void postingACommentAsksToLogInThenPostsItAndShowsIt()
	{
		HomeActivity home = startApp();
		ViewGroup sections = home.findViewById(R.id.home_list);
		waitFor(() -> sections.getChildCount() == 3);
		page((ViewPager) sections.getChildAt(0), 0).performClick();
		ArticleDetailActivity detail = next(home, ArticleDetailActivity.class);
		// shared is called here only to wait until the article is loaded before commenting.
		shared(detail);
		detail.findViewById(R.id.btn_comment).performClick();
		EditText comment = detail.findViewById(R.id.article_comment_write);
		comment.setText("Très bonne nouvelle pour les cyclistes.");
		// This count shows that the tap made while logged out posts nothing.
		int posts = server.received("comment-post").size();
		detail.findViewById(R.id.btn_post).performClick();

		// logged out, the tap opens the login screen
		LoginActivity login = next(detail, LoginActivity.class);
		((EditText) login.findViewById(R.id.account_mail)).setText("camille.martin@example.fr");
		((EditText) login.findViewById(R.id.account_pwd)).setText("valmont41");
		login.findViewById(R.id.btn_connect).performClick();
		// Login finishes on success and hands back to the same detail, whose post button is tapped
		// again.
		waitFor(login::isFinishing);

		detail.findViewById(R.id.btn_post).performClick();
		waitFor(() -> server.received("comment-post").size() == posts + 1);
		Map<String, String> sent = lastParams("comment-post");
		// user-id 1 is the id of the account that has just logged in.
		assertEquals("1", sent.get("user-id"));
		assertEquals("Très bonne nouvelle pour les cyclistes.", sent.get("comment"));
		waitFor(() -> "Votre commentaire a été envoyé.".equals(ShadowToast.getTextOfLatestToast()));

		// the page is reloaded with the new count, and the panel, opened again, shows the comment
		String count = String.valueOf(server.comments.stream().filter(c -> c.articleId.equals(sent.get("article-id"))).count());
		TextView shownCount = detail.findViewById(R.id.article_btn_comment_nb);
		waitFor(() -> count.equals(shownCount.getText().toString()));
		detail.findViewById(R.id.btn_cancel).performClick();
		settle();
		detail.findViewById(R.id.btn_comment).performClick();
		settle();
		WebView comments = detail.findViewById(R.id.article_comment_webview);
		assertTrue(shown(comments).contains("Très bonne nouvelle"));

		// an empty comment sends nothing: the next one is the only one to reach the server
		comment.setText("");
		detail.findViewById(R.id.btn_post).performClick();
		comment.setText("Merci !");
		detail.findViewById(R.id.btn_post).performClick();
		waitFor(() -> "Merci !".equals(lastParams("comment-post").get("comment")));
		// Exactly two posts were sent: the first after login and "Merci !". The empty comment
		// added none.
		assertEquals(posts + 2, server.received("comment-post").size());
	}

	@Test
	public void pushPostsANotificationThatOpensItsArticle()
	{
		Context context = RuntimeEnvironment.getApplication();
		// A broadcast with the RECEIVE action stands in for a push. The message becomes the
		// notification's text, and data gives the section and article ids as JSON strings.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("message", "Le skatepark ouvre samedi");
		push.putExtra("data", "{\"section_id\":\"12\",\"article_id\":\"51206\"}");
		context.sendBroadcast(push);
		settle();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Le skatepark ouvre samedi", shadowOf(shown.get(0)).getContentText().toString());

		// getSavedIntent returns the intent the notification's PendingIntent holds. A detail built
		// from it shows article 51206 and asks articles-full with section 12.
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, open).setup().get();
		assertTrue(shared(detail).startsWith("Le nouveau skatepark inauguré samedi\n"));
		assertEquals("12", lastParams("articles-full").get("section-id"));

		// ids sent as JSON numbers
		push.putExtra("data", "{\"section_id\":11,\"article_id\":51101}");
		context.sendBroadcast(push);
		settle();
		open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// Numeric ids still reach the intent as string extras, just like quoted ids.
		assertEquals("51101", open.getStringExtra("EXTRA_ID"));
		assertEquals("11", open.getStringExtra("EXTRA_SECTION"));
	}

	@Test
	public void aHomeSectionThatFailsToLoadEndsTheLoadingWithTheErrorDialog()
	{
		// a section dropped from the server after the user chose it: its articles-list fails, and
		// no earlier reply of that request is cached to fall back on
		startApp();
		// The first start leaves a session on the server. Giving it a fourth section, 99, makes
		// that section's articles-list fail on the next start.
		for (WebServiceServer.Session s : server.sessions.values())
			s.homeSections = List.of("11", "12", "13", "99");
		try
		{
			HomeActivity home = startApp();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals(home.getString(R.string.network_no_data),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			settle();
			// After the error dialog the loading view is hidden instead of staying up.
			assertEquals(View.GONE, home.findViewById(R.id.loading).getVisibility());
		}
		finally
		{
			// Resetting homeSections to null keeps the extra section out of later tests even if an
			// assertion fails.
			for (WebServiceServer.Session s : server.sessions.values())
				s.homeSections = null;
		}
	}

	@Test
	public void aHomeOpenedWithoutDataFillsOnPullToRefresh()
	{
		HomeActivity[] home = new HomeActivity[1];
		// The home starts while the server is down, so it has no sections. stopServerFor starts
		// the server again before the pull.
		stopServerFor(() -> home[0] = startApp());
		pull(home[0].findViewById(R.id.ptr_layout));
		ViewGroup sections = home[0].findViewById(R.id.home_list);
		waitFor(() -> sections.getChildCount() == 3);
	}

	@Test
	public void aCommentOnAWhyIsPostedAndShownWhole()
	{
		// A login is stored directly through LoginManager on a bare activity, so the app starts
		// logged in and posting goes through without the login screen.
		new LoginManager(Robolectric.buildActivity(Activity.class).get()).setLogin(new Gson().fromJson(
				"{\"id\":\"1\",\"email\":\"camille.martin@example.fr\",\"password\":\"valmont41\"}", UserLogin.class));
		HomeActivity home = startApp();
		// The wait ends when the server holds a session for user 1.
		waitFor(() -> server.sessions.values().stream().anyMatch(session -> "1".equals(session.userId)));
		page((ViewPager) home.findViewById(R.id.whys), 0).performClick();
		ArticleDetailActivity why = next(home, ArticleDetailActivity.class);
		shared(why);
		why.findViewById(R.id.btn_comment).performClick();
		((EditText) why.findViewById(R.id.article_comment_write)).setText("Fermé jusqu'au repère #3, à 100 %");
		why.findViewById(R.id.btn_post).performClick();
		waitFor(() -> "Votre commentaire a été envoyé.".equals(ShadowToast.getTextOfLatestToast()));
		// The why card w1 is about article 51103, so the comment is posted on that article.
		assertEquals("51103", lastParams("comment-post").get("article-id"));
		TextView count = why.findViewById(R.id.article_btn_comment_nb);
		waitFor(() -> String.valueOf(server.comments.stream().filter(c -> c.articleId.equals("51103")).count())
				.equals(count.getText().toString()));
		why.findViewById(R.id.btn_cancel).performClick();
		settle();
		why.findViewById(R.id.btn_comment).performClick();
		assertTrue(shown(why.findViewById(R.id.article_comment_webview)).contains("Fermé jusqu'au repère #3, à 100 %"));
	}

	// ------------------------------------------------------------------ helpers

	/** The page of a pager at this position (its views carry their position as tag). */
	private static View page(ViewPager pager, int position)
	{
		// A pager child's index need not match its page position, so children are matched by tag.
		// The wait polls until the page has been built.
		View[] found = new View[1];
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag()))
					found[0] = pager.getChildAt(i);
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps share once the shown article is loaded; returns the text of the chooser's intent. */
	private static String shared(ArticleDetailActivity detail)
	{
		Intent[] chooser = new Intent[1];
		// The share tap is repeated inside the wait because, until the article is loaded, a tap
		// starts no activity.
		waitFor(() -> {
			detail.findViewById(R.id.btn_share).performClick();
			chooser[0] = shadowOf(detail).getNextStartedActivity();
			return chooser[0] != null;
		});
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void assertList(ArticleListActivity list, String param, String value)
	{
		// Waits until the newest articles-list request has param set to value, then until the list
		// shows at least one row.
		waitFor(() -> value.equals(lastParams("articles-list").get(param)));
		ListView rows = list.findViewById(R.id.article_list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
	}

	private static Map<String, String> lastParams(String action)
	{
		// Gives an empty map before any request of the action arrives, so waits can poll it
		// without throwing.
		return server.received(action).isEmpty() ? Map.of() : last(action).params();
	}

	private static void search(Activity screen, String text)
	{
		EditText bar = screen.findViewById(R.id.search_bar);
		bar.setText(text);
		// Submits the search the way the keyboard's enter action would.
		bar.onEditorAction(KeyEvent.KEYCODE_ENTER);
	}

	/** A finger drawn down from the top of the view. */
	private static void pull(View view)
	{
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, then moves to 30 and to 400 at x 50, and lifts at 150 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** A quick swipe from right to left. */
	private static void swipeLeft(View view)
	{
		long t = SystemClock.uptimeMillis();
		// The finger travels 220 px leftwards, from x 280 to 60, in 30 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 240, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 60, 100, 0));
	}

	/** Lets animations and queued work run their course. */
	private static void settle()
	{
		// idleFor advances the main looper's clock by two seconds and runs all work due in that
		// time, not just work that is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
