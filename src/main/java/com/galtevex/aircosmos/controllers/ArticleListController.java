/*
 * Shows a list of articles for one menu section, for the highlight feed, or for a search keyword,
 * on a screen with a side drawer menu, a search bar and an optional ad banner. init wires the
 * views, builds the drawer menu from the cached "structure" response and starts the first request
 * through loadView. Every later change of section or keyword, and every pull-to-refresh, goes back
 * through loadView. Replies arrive through the base class's handleMessage, which calls onSuccess
 * or onFail. The isFirstLoad flag tells onSuccess whether a reply rebuilds the list or adds a
 * further page to the adapter.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AdDialog;
import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.adapter.ArticleAdapter;
import com.galtevex.aircosmos.adapter.MenuAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.model.MenuItem;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ArticleListController extends BaseController implements
		AdapterView.OnItemClickListener, OnRefreshListener, TextView.OnEditorActionListener {
	public static final String EXTRA_SECTION = "EXTRA_SECTION";
	public static final String EXTRA_SEARCH = "EXTRA_SEARCH";
	/**
	 * Section value that selects the highlight feed instead of a menu section; that feed gets a
	 * fixed title and is never paged.
	 */
	public static final String HIGHLIGHT = "is_highlight";
	/**
	 * Current section id, or HIGHLIGHT; read from the intent and replaced when a drawer child is
	 * tapped.
	 */
	private String _section;
	/**
	 * Search keyword; null or empty means the list shows a section rather than search results.
	 */
	private String _keyword;
	/**
	 * True while the next reply should rebuild the list; set by loadView and cleared once
	 * onSuccess has shown the first page.
	 */
	private boolean isFirstLoad;
	private List<Article> _articles;
	private ArticleAdapter _adapter;
	/**
	 * The "data" part of the cached "structure" response, holding the "menu" and "display_info"
	 * entries.
	 */
	private KACResult _structure;
	/**
	 * Maps a section id to the menu item whose title and color code head that section's list.
	 */
	private Map<String, MenuItem> _displayInfo;

	private ImageView _banner;
	private ListView _articleList;
	private ExpandableListView _menu;
	private DrawerLayout _drawer;
	private View _leftDrawer;
	private EditText _searchBar;
	private ImageButton _btnMenu;
	private TextView _title;
	private ImageView _logo;

	/**
	 * Set by a pull-to-refresh so that onSuccess knows to end the refresh animation.
	 */
	private boolean _refreshing;

	public ArticleListController(Activity activity) {
		super(activity);
	}

	/**
	 * Called from the BaseController constructor, so it runs before any constructor body of this
	 * class. It needs a cached "structure" file whose "data" holds both "menu" and "display_info".
	 */
	@Override
	protected void init() {
		_banner = (ImageView) findViewById(R.id.banner);
		_articleList = (ListView) findViewById(R.id.article_list);
		_menu = (ExpandableListView) findViewById(R.id.menu);
		_drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		_leftDrawer = findViewById(R.id.left_drawer);
		_searchBar = (EditText) findViewById(R.id.search_bar);
		_btnMenu = (ImageButton) findViewById(R.id.btn_menu);
		_title = (TextView) findViewById(R.id.list_title);
		_logo = (ImageView) findViewById(R.id.logo);

		_section = getActivity().getIntent().getStringExtra(EXTRA_SECTION);
		_keyword = getActivity().getIntent().getStringExtra(EXTRA_SEARCH);
		Logger.l("sectionId = " + _section);

		if (AdManager.getInstance().adAvailable()) {
			new ImageCache(_banner, AdManager.getInstance().getAd().getBanner())
					.execute();
			_banner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AdDialog(getActivity(),
							R.style.AdDialogStyleFromTop).show();
				}
			});
		}

		// KEYCODE_ENTER is used here as the IME action id, and onEditorAction compares actionId
		// against the same value.
		_searchBar.setImeActionLabel(getString(R.string.search),
				KeyEvent.KEYCODE_ENTER);
		_searchBar.setOnEditorActionListener(this);

		_btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_drawer.isDrawerOpen(_leftDrawer)) {
					_drawer.closeDrawer(_leftDrawer);
				} else {
					_drawer.openDrawer(_leftDrawer);
				}
			}
		});
		// Swaps the menu button icon to a back arrow while the drawer is open, and back to the
		// menu icon when it closes.
		_drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				_btnMenu.setImageResource(R.drawable.widget_btn_back);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				_btnMenu.setImageResource(R.drawable.home_btn_menu_off);
			}
		});
		_structure = getResult(getCache("structure"));

		Gson gson = new Gson();
		final List<MenuItem> menuItems = gson
				.fromJson(_structure.toMap().get("menu").toString(),
						new TypeToken<Collection<MenuItem>>() {
						}.getType());
		_displayInfo = gson.fromJson(
				_structure.toMap().get("display_info").toString(),
				new TypeToken<Map<String, MenuItem>>() {
				}.getType());

		MenuAdapter menuAdapter = new MenuAdapter(getActivity(), menuItems)
				.setDisplayItem(_displayInfo);
		_menu.setAdapter(menuAdapter);
		// Expands every group so all children show without the user opening groups.
		int count = menuAdapter.getGroupCount();
		for (int position = 0; position < count; position++)
			_menu.expandGroup(position);
		_menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				_drawer.closeDrawer(_leftDrawer);
				// Choosing a child switches to its section and clears the keyword, so loadView
				// caches under that section and setTitle uses its display info.
				_section = menuItems.get(groupPosition).getChilds()
						.get(childPosition).getSectionId();
				GAnalytics.sendScreen(getActivity(), "Listing-"
						+ menuItems.get(groupPosition).getChilds()
								.get(childPosition).getTitle());
				_keyword = "";
				loadView();
				return true;
			}
		});
		// Below Ice Cream Sandwich this leaves _ptr null, which onSuccess checks before ending a
		// refresh.
		initPullToRefresh();
		_refreshing = false;

		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArticleListController.this.getActivity().finish();
			}
		});

		findViewById(R.id.btn_home).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						ArticleListController.this.getActivity().finish();
					}
				});
		loadView();
	}

	/**
	 * A keyword takes precedence over the section, and HIGHLIGHT over the display-info lookup. Any
	 * exception, such as a null section, a section id missing from _displayInfo, or a color code
	 * that Color.parseColor rejects, hides the title and shows the logo instead.
	 */
	private void setTitle() {
		try {
			if (_keyword != null && !_keyword.isEmpty()) {
				_title.setText(String.format(
						getString(R.string.home_search_title), _keyword));
				_title.setVisibility(View.VISIBLE);
				_logo.setVisibility(View.GONE);
			} else if (_section.equals(HIGHLIGHT)) {
				_title.setText(R.string.home_highlight);
				_title.setTextColor(getActivity().getResources().getColor(
						R.color.grey_dark));
				_title.setVisibility(View.VISIBLE);
				_logo.setVisibility(View.GONE);
			} else {
				MenuItem item = _displayInfo.get(_section);
				_title.setText(item.getTitle());
				_title.setTextColor(Color.parseColor(item.getColorCode()));
				_title.setVisibility(View.VISIBLE);
				_logo.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			_title.setVisibility(View.GONE);
			_logo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always requests the first page, from offset 0 with BATCH_SIZE items, for the current section
	 * and keyword, and passes this controller as the handler that receives the reply.
	 */
	private void loadView() {
		isFirstLoad = true;
		setTitle();
		// Each section's first page is cached under its own name, so a failed request can fall
		// back to that section's last response. A search's results are not cached.
		setCacheName(_keyword == null || _keyword.isEmpty() ? "allArticles" + _section : "search");
		ModelRequest.getInstance().articlesList(_section, 0,
				ArticleAdapter.BATCH_SIZE, _keyword, this);
		showLoading(true);
	}

	/**
	 * The reply's "data" is parsed by Gson as a JSON array of articles.
	 */
	@Override
	protected void onSuccess() {
		if (isFirstLoad) {
			KACResult response = getResult();
			Gson gson = new Gson();
			_articles = gson.fromJson(response.toString(),
					new TypeToken<Collection<Article>>() {
					}.getType());
			_adapter = new ArticleAdapter(getActivity(), _articles, _section,
					_keyword, this);
			// A null parse, or a first page shorter than BATCH_SIZE, means there is nothing more
			// to fetch, so paging is turned off.
			if (HIGHLIGHT.equals(_section) || _articles == null
					|| _articles.size() < ArticleAdapter.BATCH_SIZE)
				_adapter.disableLazyLoading();
			_articleList.setAdapter(_adapter);
			_articleList.setOnItemClickListener(this);
			showLoading(false);
			isFirstLoad = false;
			if (_refreshing) {
				_refreshing = false;
				if (_ptr != null)
					_ptr.setRefreshComplete();
			}
		} else {
			// A reply that arrives after the first page is a further page for the adapter. A short
			// page ends paging, and onDataReady runs even when the page was empty.
			KACResult response = getResult();
			Gson gson = new Gson();
			List<Article> articles = gson.fromJson(response.toString(),
					new TypeToken<Collection<Article>>() {
					}.getType());
			if (articles == null
					|| articles.size() < ArticleAdapter.BATCH_SIZE)
				_adapter.disableLazyLoading();
			if (articles != null && articles.size() > 0) {
				_adapter.addArticles(articles);
				Logger.l("ArticlesList size = " + _articles.size());
			}
			_adapter.onDataReady();
		}
	}

	/**
	 * Hides the loading view, then releases the adapter's pending page and stops further paging.
	 */
	@Override
	protected void onFail() {
		showLoading(false);
		if (_adapter != null) {
			_adapter.onDataReady();
			_adapter.disableLazyLoading();
		}
	}

	/**
	 * Opens the detail screen for the tapped article, passing its origin id together with the
	 * current section and keyword.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
		intent.putExtra("EXTRA_ID", _articles.get(position).getOriginId());
		intent.putExtra(EXTRA_SECTION, _section);
		intent.putExtra(EXTRA_SEARCH, _keyword);
		getActivity().startActivity(intent);
	}

	/**
	 * Reloads the first page; the _refreshing flag lets onSuccess end the pull-to-refresh
	 * animation.
	 */
	@Override
	public void onRefreshStarted(View view) {
		_refreshing = true;
		isFirstLoad = true;
		showLoading(true);
		loadView();
	}

	/**
	 * Runs a search when actionId matches the KEYCODE_ENTER value set in init. The typed text
	 * replaces the keyword. An empty keyword sends loadView back to the section listing and its
	 * section cache name. Returning true consumes the action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == KeyEvent.KEYCODE_ENTER) {
			setCacheName("search");
			String keyword = v.getText().toString();
			Tools.closeKeyboard(getActivity());
			_drawer.closeDrawers();
			this._keyword = keyword;
			isFirstLoad = true;
			showLoading(true);
			loadView();
			handled = true;
		}
		return handled;
	}

}
