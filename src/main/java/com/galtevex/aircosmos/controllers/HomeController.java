/*
 * Drives the home screen: it builds the drawer menu, ad banner, highlight image, agenda gallery
 * and "why" pager from two cached results, "hello" and "structure", and then fills one swipeable
 * pager per home section with articles. A refresh, from pull-to-refresh or from onResume when
 * REFRESH is set, sends a hello request. onSuccess answers the hello reply by initialising
 * ModuleManager and chaining a structure request. The structure reply's home_sections go to
 * HomeArticlesManager, whose callbacks rebuild the section list. The _refreshing flag carries a
 * refresh across these asynchronous steps, and a Timer rotates the highlight, agenda and why views
 * while animating is started.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AdDialog;
import com.galtevex.aircosmos.activities.AgendaActivity;
import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.activities.ArticleListActivity;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.adapter.HomeNewsAdapter;
import com.galtevex.aircosmos.adapter.MenuAdapter;
import com.galtevex.aircosmos.adapter.WhyAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.managers.HomeArticlesManager;
import com.galtevex.aircosmos.managers.ModuleManager;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.model.Highlight;
import com.galtevex.aircosmos.model.MenuItem;
import com.galtevex.aircosmos.model.Modules;
import com.galtevex.aircosmos.model.Why;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.galtevex.aircosmos.utils.ui.ImageFlipper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * One instance listens for search-field editor actions, pull-to-refresh gestures, the article
 * manager's load callbacks and taps inside every section pager, so all of these paths share the
 * fields below.
 */
public class HomeController extends BaseController implements TextView.OnEditorActionListener, OnRefreshListener, HomeArticlesManager.HomeArticleListener, HomeNewsAdapter.HomeNewsListener {
    // VIEWS
    private DrawerLayout _drawer;
    private View _leftDrawer;
    private ImageButton _btnMenu;
    private ExpandableListView _menu;
    private EditText _searchBar;

    // PAGER
    private ViewPager _whyPager;

    // HIGHLIGHT
    private ImageView _highlightView;
    /**
     * Parsed from the hello reply's "highlight" entry. When it is null or empty, the highlight
     * gets no click handler and the timer never rotates it.
     */
    private List<Highlight> _highlights;
    private ImageFlipper _hlImageFlipper;
    /**
     * Index into _highlights of the image on screen. loadView resets it to 0, and the timer wraps
     * it back to 0 when it reaches the list size.
     */
    private int _highlightIndex;

    // AGENDA
    private ImageView _agendaView;
    private List<String> _agendaGallery;
    private ImageFlipper _galImageFlipper;
    private int _agendaIndex;
    /**
     * True only while the agenda module is active. It gates both the gallery setup in loadView and
     * the gallery rotation in the timer.
     */
    private boolean _agendaLoaded;

    // ADV
    private ImageView _banner;

    // NETWORK
    private KACResult _structure;
    /**
     * Both results must be non-null for loadView to build anything; if either is missing, fail is
     * called instead.
     */
    private KACResult _hello;

    // ANIMATION
    private Timer _timer;
    private TimerTask _timerTask;
    private int _whyIndex;
    /**
     * Why entries shown by _whyPager. They stay null if their parsing threw in loadView, and the
     * timer then skips the pager.
     */
    private List<Why> _whys;
    /**
     * Serves as both the initial delay and the period of the animation timer, in milliseconds, as
     * Timer.scheduleAtFixedRate takes them.
     */
    private int _homeFlipDelay;

    // RESULT LISTS
    private Map<String, MenuItem> _displayInfo;

    private ImageButton _btnWidget;
    /**
     * Static, so any code can ask for the next onResume to refetch the home data. onResume clears
     * it before sending the request, so one set causes exactly one refresh.
     */
    public static boolean REFRESH;

    /**
     * Stays null until loadView gets through its whole try block. onSuccess relies on that null to
     * know the view was never built.
     */
    HomeArticlesManager _homeArticleManager;
    private LinearLayout _homeList;
    /**
     * Pixel height of each section pager. A value of 0 means it is not yet computed; loadArticles
     * computes it once from a dp resource.
     */
    private int _sectionHeight;
    /**
     * Set when a hello request is sent by refresh or resume, and cleared by the article callbacks.
     * It decides whether a structure reply feeds the article manager or only rebuilds the view.
     */
    private boolean _refreshing;

    public HomeController(Activity parent) {
        super(parent);
    }

    @Override
    protected void init() {
        // initView must come first because loadView uses the views and listeners looked up there.
        initView();
        loadView();
    }

    private void initView() {
        _menu = (ExpandableListView) findViewById(R.id.menu);
        _drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        _leftDrawer = findViewById(R.id.left_drawer);
        _btnMenu = (ImageButton) findViewById(R.id.btn_menu);
        _btnWidget = (ImageButton) findViewById(R.id.btn_widget);
        _searchBar = (EditText) findViewById(R.id.search_bar);
        _highlightView = (ImageView) findViewById(R.id.highlight_image);
        _agendaView = (ImageView) findViewById(R.id.agenda_gallery_image);
        _whyPager = (ViewPager) findViewById(R.id.whys);
        _banner = (ImageView) findViewById(R.id.banner);
        _homeList = (LinearLayout) findViewById(R.id.home_list);

        setLoadingAbove();

        _drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {

            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }

            @Override
            public void onDrawerOpened(View arg0) {
                // While the drawer is open, the menu button shows a back icon; onDrawerClosed
                // restores the menu icon.
                _btnMenu.setImageResource(R.drawable.widget_btn_back);
            }

            @Override
            public void onDrawerClosed(View arg0) {
                _btnMenu.setImageResource(R.drawable.home_btn_menu_off);
            }
        });

        // The action id is KEYCODE_ENTER, and onEditorAction compares against that same constant,
        // so the two must change together.
        _searchBar.setImeActionLabel(getString(R.string.search), KeyEvent.KEYCODE_ENTER);
        _searchBar.setOnEditorActionListener(this);

        _btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the drawer, so it both opens and closes it.
                if (_drawer.isDrawerOpen(_leftDrawer))
                    _drawer.closeDrawer(_leftDrawer);
                else
                    _drawer.openDrawer(_leftDrawer);
            }
        });

        _btnWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().startActivity(new Intent(getActivity(), WidgetActivity.class));
            }
        });

        _homeFlipDelay = getActivity().getResources().getInteger(R.integer.home_flip_delay);

        // This sets up the base controller's _ptr, which fail, onSuccess and the article callbacks
        // later complete.
        initPullToRefresh();

        _sectionHeight = 0;
        _refreshing = false;
        REFRESH = false;
    }

    private void loadView() {
        // Both results are read from cache at every load, so loadView shows the last stored
        // replies and not objects held in memory.
        _structure = getResult(getCache("structure"));
        _hello = getResult(getCache("hello"));

        if (_hello == null || _structure == null) {
            fail();
        } else {
            try {
                // BANNER
                if (AdManager.getInstance().adAvailable()) {
                    new ImageCache(_banner, AdManager.getInstance().getAd().getBanner()).execute();
                    _banner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new AdDialog(getActivity(), R.style.AdDialogStyleFromBottom).show();
                        }
                    });
                }

                Gson gson = new Gson();

                // MENU
                KACResult menuRes = _structure.toMap().get("menu");
                // If "menu" is absent, get returns null and toString throws a
                // NullPointerException. The outer catch then turns that into fail().
                final List<MenuItem> menuItems = gson.fromJson(menuRes.toString(), new TypeToken<Collection<MenuItem>>() {
                }.getType());
                // Maps section ids to MenuItems. loadArticles uses it to find the title shown
                // above each home section.
                _displayInfo = gson.fromJson(_structure.toMap().get("display_info").toString(),
                        new TypeToken<Map<String, MenuItem>>() {
                        }.getType());

                MenuAdapter adapter = new MenuAdapter(getActivity(), menuItems).setDisplayItem(_displayInfo);
                _menu.setAdapter(adapter);

                // Every group is expanded up front, so the drawer shows all children without the
                // user tapping group headers.
                for (int i = 0, count = adapter.getGroupCount(); i < count; i++) {
                    _menu.expandGroup(i);
                }

                _menu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView arg0, View arg1, int groupPosition, int childPosition,
                                                long arg4) {
                        // The drawer is closed before the list opens, so it is already shut when
                        // the user comes back to the home screen.
                        _drawer.closeDrawer(_leftDrawer);
                        Intent intent = new Intent(getActivity(), ArticleListActivity.class);

                        // Positions index the same menuItems list the adapter was built from. For
                        // example, group 1, child 2 reads menuItems.get(1).getChilds().get(2).
                        String sectionName = menuItems.get(groupPosition).getChilds().get(childPosition).getTitle();
                        GAnalytics.sendScreen(getActivity(), "Listing-" + sectionName);

                        Logger.l("Menu => " + sectionName);
                        intent.putExtra("EXTRA_SECTION", menuItems.get(groupPosition).getChilds().get(childPosition).getSectionId());
                        getActivity().startActivity(intent);
                        return true;
                    }
                });

                // HIGHLIGHT
                KACResult highlightRes = _hello.toMap().get("highlight");
                _highlights = gson.fromJson(highlightRes.toString(), new TypeToken<Collection<Highlight>>() {
                }.getType());
                _highlightIndex = 0;
                // Only the first highlight image is loaded here; the timer shows the following
                // ones. The container becomes clickable only when at least one highlight exists,
                // and it opens the list for section "is_highlight".
                if (_highlights != null && _highlights.size() > 0) {
                    new ImageCache(_highlightView, _highlights.get(_highlightIndex).getImgUrl()).execute();
                    findViewById(R.id.highlight_container).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GAnalytics.sendScreen(getActivity(), "Vue/ALaUne");

                            Intent intent = new Intent(getActivity(), ArticleListActivity.class);
                            intent.putExtra("EXTRA_SECTION", "is_highlight");
                            getActivity().startActivity(intent);
                        }
                    });
                }

                // AGENDA
                _agendaLoaded = ModuleManager.getInstance().isModuleActive(Modules.AGENDA);
                // The gallery is only made visible here and never hidden. When the module is
                // inactive, it keeps whatever visibility the layout gives it.
                if (_agendaLoaded) {
                    findViewById(R.id.agenda_gallery).setVisibility(View.VISIBLE);

                    KACResult agenRes = _hello.toMap().get("agenda_gallery");
                    _agendaGallery = gson.fromJson(agenRes.toString(), new TypeToken<Collection<String>>() {
                    }.getType());
                    _agendaIndex = 0;
                    // An empty or missing gallery leaves the image unset, but the click listener
                    // below is still attached.
                    if (_agendaGallery != null && _agendaGallery.size() > 0) {
                        new ImageCache(_agendaView, _agendaGallery.get(_agendaIndex)).execute();
                    }

                    findViewById(R.id.agenda_gallery).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            GAnalytics.sendScreen(getActivity(), "Vue/AgendaDuJour");

                            Intent intent = new Intent(getActivity(), AgendaActivity.class);
                            intent.putExtra("EXTRA_TODAY_AGENDA", true);
                            getActivity().startActivity(intent);
                        }
                    });
                }

                // "WHYS" FLASHES
                try {
                    // This has its own try, so a bad why block only hides the pager instead of
                    // failing the whole home view. The raw JSON passes through Why.fixJson before
                    // Gson parses it.
                    KACResult whyRes = _hello.toMap().get("why");
                    _whys = gson.fromJson(Why.fixJson(whyRes.toString()), new TypeToken<Collection<Why>>() {
                    }.getType());
                    WhyAdapter whyAdapter = new WhyAdapter(getActivity(), _whys);
                    _whyPager.setAdapter(whyAdapter);
                } catch (Exception e) {
                    _whyPager.setVisibility(View.GONE);
                }

                // This assignment is the last step of a successful build. Setting the listener
                // sends onArticlesLoaded and onArticlesLoadedError to this controller.
                _homeArticleManager = HomeArticlesManager.getInstance(getActivity());
                _homeArticleManager.setListener(this);
            } catch (Exception e) {
                e.printStackTrace();
                // Any parsing or view error in the block above ends in the same "no data" dialog
                // as a missing cache entry.
                fail();
            }
        }
    }

    /**
     * Shows the network dialog, hides the loading indicator and ends any pull gesture in progress;
     * _ptr may still be null.
     */
    private void fail() {
        showDialog(R.string.network_info, R.string.network_no_data);
        showLoading(false);
        if (_ptr != null) {
            _ptr.setRefreshComplete();
        }
    }

    @Override
    protected void onFail() {
        fail();
    }

    @Override
    protected void onSuccess() {
        // Requests run in a chain: the hello reply initialises ModuleManager and then triggers the
        // structure request. That way, when loadView later calls isModuleActive, the module state
        // already comes from this hello reply.
        if (getRequestName().equals("hello")) {
            ModuleManager.getInstance().init(getResult());
            // Renames the next request "structure", the same name loadView passes to getCache.
            setCacheName("structure");
            ModelRequest.getInstance().structure(this);
        } else if (getRequestName().equals("structure")) {
            // During a refresh, the structure reply's home_sections array goes to the article
            // manager. The manager answers later through onArticlesLoaded or
            // onArticlesLoadedError, and that clears _refreshing.
            if (_refreshing) {
                final KACResult structure = getResult();
                // A home whose first load found no cached data builds its view from this reply first.
                if (_homeArticleManager == null)
                    loadView();
                _homeArticleManager.start(structure.toMap().get("home_sections").toArray());
            } else {
                // Without a refresh, the view is rebuilt on the UI thread and the pull gesture is
                // ended. The article manager is not started on this path.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadView();
                        if (_ptr != null) {
                            _ptr.setRefreshComplete();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each timer tick advances the highlight, waits one second, advances the agenda gallery, waits
     * one more second, then advances the why pager, so the three changes are staggered.
     */
    public void startAnimating() {
        Logger.l("startAnimating");
        _timer = new Timer();

        _timerTask = new TimerTask() {
            @Override
            public void run() {
                if (_highlights != null && _highlights.size() > 0) {
                    // Flippers are created lazily on the first tick that has images for them, and
                    // then reused.
                    if (_hlImageFlipper == null) {
                        _hlImageFlipper = new ImageFlipper();
                    }
                    // A tick that finds the previous flip still running does not advance the
                    // index. With 3 highlights, index 2 becomes 3, which is at least the size, so
                    // it wraps to 0.
                    if (!_hlImageFlipper.isFlipping()) {
                        _highlightIndex++;
                        if (_highlightIndex >= _highlights.size()) {
                            _highlightIndex = 0;
                        }

                        _hlImageFlipper.start(_highlightView, _highlights.get(_highlightIndex).getImgUrl());
                    }
                }

                try {
                    // These two sleeps make each tick last at least two seconds. Under
                    // scheduleAtFixedRate, a delay shorter than that makes ticks run back to back.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (_agendaLoaded && _agendaGallery != null && _agendaGallery.size() > 0) {
                    if (_galImageFlipper == null) {
                        _galImageFlipper = new ImageFlipper();
                    }
                    if (!_galImageFlipper.isFlipping()) {
                        _agendaIndex++;
                        if (_agendaIndex >= _agendaGallery.size()) {
                            _agendaIndex = 0;
                        }

                        _galImageFlipper.start(_agendaView, _agendaGallery.get(_agendaIndex));
                    }
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (_whys != null && _whys.size() > 0) {
                    // The next page is taken from the pager's current item, so a manual swipe
                    // moves the cycle along. With 4 whys and page 3 showing, 4 wraps to 0.
                    _whyIndex = _whyPager.getCurrentItem() + 1;
                    if (_whyIndex >= _whys.size())
                        _whyIndex = 0;

                    // A TimerTask runs on the Timer's own thread, so the page change is posted to
                    // the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _whyPager.setCurrentItem(_whyIndex, true);
                        }
                    });
                }
            }
        };

        _timer.scheduleAtFixedRate(_timerTask, _homeFlipDelay, _homeFlipDelay);
    }

    /**
     * Works when nothing is running, because both fields are null-checked. Clearing them lets a
     * later startAnimating build a fresh Timer.
     */
    public void stopAnimating() {
        Logger.l("stopAnimating");
        if (_timer != null) {
            _timer.cancel();
        }
        if (_timerTask != null) {
            _timerTask.cancel();
        }
        _timer = null;
        _timerTask = null;
    }

    /**
     * Rebuilds the home list from scratch, with one ViewPager per article list, in the manager's
     * section order. sIdx tracks the position that the manager's getSectionId expects.
     */
    private void loadArticles() {
        _homeList.removeAllViews();

        int sIdx = 0;
        for (List<Article> articles : _homeArticleManager.getArticles()) {
            ViewPager vp = new ViewPager(getActivity());

            // The dp resource is converted only once; later sections and reloads reuse the stored
            // pixel height.
            if (_sectionHeight <= 0) {
                int sHeighDp = getActivity().getResources().getInteger(R.integer.home_section_height);
                _sectionHeight = Tools.dpToPx(getActivity(), sHeighDp);
            }

            String sectionId = HomeArticlesManager.getInstance(getActivity()).getSectionId(sIdx);
            String title = "";
            // A section id with no display_info entry gets an empty title instead of failing.
            if (_displayInfo.containsKey(sectionId)) {
                title = _displayInfo.get(sectionId).getTitle();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, _sectionHeight);
            vp.setLayoutParams(params);

            // The index is passed before it is incremented, so each adapter reports its own
            // section position back through onNewsClick.
            vp.setAdapter(new HomeNewsAdapter(getActivity(), articles, title, sIdx++).setListener(this));
            // A negative margin of 20 dp pulls neighbouring pages together so they overlap by that
            // amount.
            vp.setPageMargin(-Tools.dpToPx(getActivity(), 20));
            _homeList.addView(vp);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Only the KEYCODE_ENTER action id set in initView is handled; any other action returns
        // false and is left to the default handling.
        if (actionId == KeyEvent.KEYCODE_ENTER) {
            setCacheName("search");
            String q = v.getText().toString();

            Tools.closeKeyboard(getActivity());

            GAnalytics.sendScreen(getActivity(), "Listing-MotsCl" + (char) 0x00E9 + " : " + q);
            Intent intent = new Intent(getActivity(), ArticleListActivity.class);
            intent.putExtra("EXTRA_SEARCH", q);
            // The search text goes with an empty section id, so the list activity gets both extras
            // for a search.
            intent.putExtra("EXTRA_SECTION", "");
            getActivity().startActivity(intent);

            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onRefreshStarted(View view) {
        showLoading(true);
        enableNetworkErrorMessage();
        Point screenSize = Tools.getScreenSize(getActivity());
        String lang = Tools.getLang();
        String userId = getPersistanceManager().getUserId(getActivity());
        String tagId = getPersistanceManager().getToken(getActivity());
        setCacheName("hello");
        _refreshing = true;
        ModelRequest.getInstance().hello(lang, getString(R.string.device_id), getString(R.string.canal_id), getString(R.string.community_id), screenSize.x, screenSize.y, userId, tagId, this);
    }

    public void onResume() {
        // Cleared before the request is sent, so a second onResume does not start another refresh
        // while this one is in progress.
        if (REFRESH) {
            REFRESH = false;
            showLoading(true);
            enableNetworkErrorMessage();
            Point screenSize = Tools.getScreenSize(getActivity());
            String lang = Tools.getLang();
            String userId = getPersistanceManager().getUserId(getActivity());
            String tagId = getPersistanceManager().getToken(getActivity());
            setCacheName("hello");
            _refreshing = true;
            ModelRequest.getInstance().hello(lang, getString(R.string.device_id), getString(R.string.canal_id), getString(R.string.community_id), screenSize.x, screenSize.y, userId, tagId, this);
        }
    }

    ///////////////////////////////////////////////////////
    // HOME ARTICLE LISTENER
    ///////////////////////////////////////////////////////

    @Override
    public void onArticlesLoaded() {
        // Rebuilds every section from the manager's current articles. The pull gesture is
        // completed only when the load came from a refresh.
        loadArticles();
        showLoading(false);
        if (_refreshing) {
            _refreshing = false;
            if (_ptr != null)
                _ptr.setRefreshComplete();
        }
    }

    @Override
    public void onArticlesLoadedError() {
        showLoading(false);
        // fail already completes _ptr. The block below also clears _refreshing, so the next
        // structure reply is not taken as part of this refresh.
        fail();
        if (_refreshing) {
            _refreshing = false;
            if (_ptr != null)
                _ptr.setRefreshComplete();
        }
    }

    ///////////////////////////////////////////////////////
    // HOME NEWS LISTENER
    ///////////////////////////////////////////////////////

    @Override
    public void onNewsClick(Article article, int sectionIndex) {
        // Maps the adapter's section position back to its id. A null article opens that section's
        // list; any other article opens its detail page by origin id.
        String sectionId = _homeArticleManager.getSectionId(sectionIndex);

        if (article == null) {
            Intent intent = new Intent(getActivity(), ArticleListActivity.class);

            Logger.l("List => " + sectionId);
            intent.putExtra("EXTRA_SECTION", sectionId);
            getActivity().startActivity(intent);
        } else {
            GAnalytics.sendScreen(getActivity(), "Vue/Articles");

            Intent intent = new Intent(getActivity(), ArticleDetailActivity.class);
            String articleId = article.getOriginId();

            Logger.l("Detail => " + sectionId);
            Logger.l("Detail => " + articleId);

            intent.putExtra("EXTRA_SECTION", sectionId);
            intent.putExtra("EXTRA_ID", articleId);
            getActivity().startActivity(intent);
        }
    }
}
