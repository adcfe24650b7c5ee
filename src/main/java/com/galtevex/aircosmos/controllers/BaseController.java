/*
 * Base for screen controllers that are also Handlers: network replies arrive as Messages whose obj
 * is a KACResult, and handleMessage turns them into calls to the subclass's onSuccess or onFail.
 * Before a request, a subclass names it with setCacheName. Successful replies under a cacheable
 * name are saved to a file of that name, and a failed reply falls back to the saved copy. Either
 * way the whole reply is stored as _requestResult, so getResult reads "data" in the same way. It
 * also offers helpers for the loading overlay, pull-to-refresh setup, dialogs, text setting and a
 * login check.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.managers.PersistenceManager;
import com.galtevex.aircosmos.utils.Locator;
import com.galtevex.aircosmos.utils.Logger;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseController extends Handler implements Locator.LocationResult,
		OnRefreshListener {
	private Locator _locator;
	private Activity _activity;
	private View _loadingView;
	private PersistenceManager _persist;
	/**
	 * Name of the current request; it picks the cache file and, through requestIsCached, whether
	 * replies are cached at all. It is empty until setCacheName is called.
	 */
	private String _requestName;
	private Animation _fadeInAnimation;
	private Animation _fadeOutAnimation;
	/**
	 * Lets the network dialog appear at most once, until enableNetworkErrorMessage resets it.
	 */
	private boolean _networkErrorShown;
	/**
	 * Stays null below Ice Cream Sandwich or before initPullToRefresh runs.
	 */
	protected PullToRefreshLayout _ptr;
	/**
	 * Map form of the last reply, from the network or from the cache; read by getResult and
	 * getResultSuccess.
	 */
	protected Map _requestResult;

	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so the controller
	 * must be built on a thread that has one, such as the UI thread. init() runs last here, before
	 * any subclass constructor body or field initializer, so subclasses set their state inside
	 * init.
	 */
	public BaseController(Activity activity) {
		super();
		_activity = activity;
		_requestName = "";
		_networkErrorShown = false;
		View loading = findViewById(R.id.loading);
		// An empty click listener makes the loading view absorb taps meant for the views beneath
		// it.
		if (loading != null)
			loading.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		init();
	}

	protected abstract void init();

	/**
	 * Does nothing below API 14. The header text and its background are made transparent, leaving
	 * only the progress bar, tinted with progress_bar_color.
	 */
	protected void initPullToRefresh() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			_ptr = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
			ActionBarPullToRefresh.from(getActivity())
					.allChildrenArePullable()
					.listener(this)
					.setup(_ptr);
			DefaultHeaderTransformer transformer = ((DefaultHeaderTransformer) _ptr
					.getHeaderTransformer());
			transformer.getHeaderView()
					.findViewById(R.id.ptr_text)
					.setBackgroundColor(
							getActivity().getResources().getColor(
									android.R.color.transparent));
			((TextView) transformer.getHeaderView().findViewById(R.id.ptr_text))
					.setTextColor(getActivity().getResources().getColor(
							android.R.color.transparent));
			transformer.setProgressBarColor(getActivity().getResources()
					.getColor(R.color.progress_bar_color));
		}
	}

	@Override
	public void onRefreshStarted(View view) {
	}

	protected String getString(int id) {
		return _activity.getString(id);
	}

	protected Activity getActivity() {
		return _activity;
	}

	protected View findViewById(int id) {
		return getActivity().findViewById(id);
	}

	/**
	 * Fades the loading view in or out. Visibility changes happen in the animation listeners:
	 * VISIBLE when the fade-in starts and GONE when the fade-out ends. An already visible view is
	 * left alone only before the fade-in is first built, while hiding is skipped whenever the view
	 * is already GONE. Each animation is built once and reused, and nothing happens if the layout
	 * has no loading view.
	 */
	protected void showLoading(boolean show) {
		if (_loadingView == null)
			_loadingView = findViewById(R.id.loading);
		if (_loadingView != null) {
			if (show) {
				if (_fadeInAnimation == null) {
					if (_loadingView.getVisibility() == View.VISIBLE)
						return;
					_fadeInAnimation = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_in);
					_fadeInAnimation
							.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
									if (_loadingView != null)
										_loadingView.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {

								}
							});
				}
				_loadingView.startAnimation(_fadeInAnimation);
			} else {
				if (_loadingView.getVisibility() != View.GONE) {
					if (_fadeOutAnimation == null) {
						_fadeOutAnimation = AnimationUtils.loadAnimation(
								getActivity(), R.anim.fade_out);
						_fadeOutAnimation
								.setAnimationListener(new Animation.AnimationListener() {
									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										if (_loadingView != null)
											_loadingView
													.setVisibility(View.GONE);
									}
								});
					}
					_loadingView.startAnimation(_fadeOutAnimation);
				}
			}
		}
	}

	/* Makes the loading view consume clicks so the views below it can't be touched */
	protected void setLoadingAbove() {
		if (_loadingView == null)
			_loadingView = findViewById(R.id.loading);
		if (_loadingView != null) {
			_loadingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	protected PersistenceManager getPersistanceManager() {
		if (_persist == null)
			_persist = new PersistenceManager();
		return _persist;
	}

	protected void setCacheName(String rName) {
		_requestName = rName;
	}

	protected String getRequestName() {
		return _requestName;
	}

	/**
	 * Returns the "data" entry of the last reply, or null when there is no reply or no such key.
	 */
	protected KACResult getResult() {
		return (_requestResult != null && _requestResult
				.containsKey("data")) ? (KACResult) _requestResult
				.get("data") : null;
	}

	/**
	 * Applies the same "data" unwrapping to a given result, such as one read from a cache file.
	 */
	protected KACResult getResult(KACResult result) {
		return (result != null && result.toMap().containsKey("data")) ? result
				.toMap().get("data") : null;
	}

	/**
	 * Returns the "result" status of the last reply, or -1 when it is absent; the cast expects an
	 * Integer.
	 */
	protected int getResultSuccess() {
		return (_requestResult != null && _requestResult
				.containsKey("result")) ? (Integer) _requestResult
				.get("result") : -1;
	}

	protected KACResult getResult(String index, KACResult result) {
		return (result != null && result.toMap().containsKey(index)) ? result
				.toMap().get(index) : null;
	}

	/**
	 * Reads the file saved under the request name and wraps its JSON; text that is not valid JSON
	 * yields null.
	 */
	protected KACResult getCache(String request) {
		String temp = getPersistanceManager().getFile(getActivity(), request);
		KACResult res = null;
		try {
			res = new KACResult(new JSONObject(temp));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return res;
	}

	protected String getStringCache(String request) {
		return getPersistanceManager().getFile(getActivity(), request);
	}

	protected void storeCache(String request, Object data) {
		getPersistanceManager().storeFile(getActivity(), request, data);
	}

	/**
	 * Any Gson failure is printed and yields null, so callers must handle a null result.
	 */
	protected Object parse(String content, Type model) {
		Object object = null;
		try {
			Gson gson = new Gson();
			object = gson.fromJson(content, model);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	/**
	 * Replies for a finishing activity are dropped. On success the full reply JSON is saved before
	 * onSuccess runs, so a later failure can reuse it. On failure the network dialog shows only
	 * when the reply has no map and the flag is unset. A cacheable request then replays its saved
	 * reply through onSuccess. If that cache can't be read, getCache(...).toMap() throws and the
	 * catch sends control to onFail.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (!getActivity().isFinishing()) {
			if (ModelRequest.getInstance().checkResultOk((KACResult) msg.obj)) {
				Logger.showValue(msg.obj);
				final String json = ((KACResult) msg.obj).toString();
				if (requestIsCached()) {
					getPersistanceManager().storeFile(getActivity(),
							_requestName, json);
				}
				_requestResult = ((KACResult) msg.obj).toMap();
				onSuccess();
			} else {
				_requestResult = ((KACResult) msg.obj).toMap();
				Logger.l("Erreur API");
				if (_requestResult != null)
					Logger.l(_requestResult.toString());
				if (!_networkErrorShown && _requestResult == null) {
					showDialog(R.string.network_info,
							R.string.network_not_available);
					_networkErrorShown = true;
				}
				try {
					if (requestIsCached()) {
						_requestResult = getCache(_requestName).toMap();
						onSuccess();
						return;
					}
				} catch (Exception e) {
					onFail();
					return;
				}
				onFail();
			}
		}
	}

	/**
	 * The Locator reports back through gotLocation, which is empty here for subclasses to
	 * override.
	 */
	public void getLocation() {
		_locator = new Locator();
		_locator.getLocation(_activity, this);
	}

	protected void onSuccess() {
	}

	protected void onFail() {
	}

	@Override
	public void gotLocation(Location location) {
	}

	/**
	 * Suppresses the once-only network dialog until enableNetworkErrorMessage is called.
	 */
	protected void disableNetworkErrorMessage() {
		_networkErrorShown = true;
	}

	protected void enableNetworkErrorMessage() {
		_networkErrorShown = false;
	}

	protected void showDialog(int title, int msg) {
		new AlertDialog.Builder(_activity)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.yes, null)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	protected void showDialog(int title, String msg) {
		new AlertDialog.Builder(_activity).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.yes, null).show();
	}

	/**
	 * Looks the id up inside view when one is given, otherwise in the activity; ids that are
	 * missing or not TextViews are ignored.
	 */
	protected void setText(View view, int id, String text) {
		if (view == null)
			view = findViewById(id);
		else
			view = view.findViewById(id);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}

	protected void setText(int id, String text) {
		setText(null, id, text);
	}

	protected void setForeground(int resId) {
		setForeground(findViewById(resId));
	}

	/**
	 * An empty click listener makes v consume taps, so views behind it don't receive them.
	 */
	protected void setForeground(View v) {
		if (v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	/**
	 * Empty names and every listed name, for account, login, search, posting, deletion, comment,
	 * geolocation and push requests, are never cached. Their replies leave no file, and their
	 * failures go straight to onFail. For example, "allArticles" plus a section id is cacheable,
	 * but "search" is not.
	 */
	private boolean requestIsCached() {
		return _requestName != null
				&& !_requestName.isEmpty()
				&& !_requestName.equals("createAccount")
                && !_requestName.equals("modifyAccount")
				&& !_requestName.equals("geoloc")
				&& !_requestName.equals("comment")
                && !_requestName.equals("search")
				&& !_requestName.equals("advpost")
				&& !_requestName.equals("advdetail")
				&& !_requestName.equals("advdelete")
				&& !_requestName.equals("advpost")
                && !_requestName.equals("login")
                && !_requestName.equals("loginfb")
				&& !_requestName.equals("pwd")
                && !_requestName.equals("registerpush");
	}

	/**
	 * Opens the login screen and returns true when no user is logged in; callers should stop their
	 * action when it returns true.
	 */
	protected boolean needsTologinFirst() {
		LoginManager loginManager = new LoginManager(_activity);
		if (!loginManager.isLogged()) {
			getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			return true;
		}
		return false;
	}

}
