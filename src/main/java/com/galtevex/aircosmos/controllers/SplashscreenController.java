/*
 * Runs the startup sequence: it prepares caches and login state, gets a push token on a worker
 * thread, then sends hello, and after a usable hello reply sends structure and starts loading home
 * articles. A hello reply can carry a splash ad that is shown over the splash image for a timed
 * delay, or opened in a dialog if tapped. Opening home waits on two steps, the requests and the
 * ad, counted in REQUEST_AND_AD_FINISHED by launchHome, which is synchronized because the ad timer
 * calls it from its own thread. Once home opens, the device location is sent once per process
 * through geoloc.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AdDialog;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.managers.HomeArticlesManager;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.managers.ModuleManager;
import com.galtevex.aircosmos.model.Advert;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.Locator;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class SplashscreenController extends BaseController implements ImageCache.ImageCacheListener, View.OnClickListener, AdDialog.AdDialogListener, Locator.LocationResult
{
	/**
	 * Static, so the location is sent at most once while the process lives, even across new
	 * controllers.
	 */
	public static boolean LOCATE = true;
	
	private KACResult _hello;
	private ImageView _splash;
	private AdDialog _adDialog;
	
	/**
	 * True while the ad dialog is open; launchHome then only counts, and onClose clears it and
	 * calls launchHome again.
	 */
	private boolean _dialogIsShowing;
	
	private int REQUEST_AND_AD_FINISHED = 0;
	private Timer _adTimer;
	/**
	 * Ad display time in milliseconds for java.util.Timer, taken from the splashtime resource
	 * unless the ad sets its own.
	 */
	private int TIMER_DELAY;
	
	public SplashscreenController(Activity activity)
	{
		super(activity);
	}
	
	@Override
	protected void init()
	{
		GAnalytics.sendScreen(getActivity(), "DemarrageAppli");
		Tools.initCache(getActivity());
		HomeArticlesManager.clear();
		new LoginManager(getActivity()).init();
		_adDialog = new AdDialog(getActivity(), R.style.AdDialogStyleFromBottom).setListener(this);
		_dialogIsShowing = false;
		_splash = (ImageView) findViewById(R.id.splash);
		TIMER_DELAY = getActivity().getResources().getInteger(R.integer.splashtime);
		disableNetworkErrorMessage();
		
		gcm();
	}
	
	private void sayHello()
	{
		Point screen = Tools.getScreenSize(getActivity());
		String lang = Tools.getLang();
		String userId = getPersistanceManager().getUserId(getActivity());
		String token = getPersistanceManager().getToken(getActivity());
		
		setCacheName("hello");
		// Runs on the UI thread after gcm, so when registration worked the token read here is the
		// one just stored.
		ModelRequest.getInstance().hello(lang, getString(R.string.device_id), getString(R.string.canal_id), getString(R.string.community_id), screen.x, screen.y, userId, token, this);
	}
	
	private void gcm()
	{
		final Activity activity = getActivity();
		
		// Registration blocks on the network, so it runs on its own thread; only an empty stored
		// token leads to registering.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(getPersistanceManager().getToken(activity).isEmpty())
					{
						Logger.l("App not registered on GCM");
						GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
						String regid = gcm.register(getString(R.string.gcm_sender_id));
						Logger.l("Got GCM id: " + regid);
						getPersistanceManager().storeToken(activity, regid);
					}
					else
					{
						Logger.l("GCM id => " + getPersistanceManager().getToken(activity));
					}
				}
				catch(IOException e)
				{
					Logger.l("Failed to retrieve GCM id");
					e.printStackTrace();
				}
				finally
				{
					// Inside finally, so hello is sent even when registration throws.
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							sayHello();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Trace without an ad: handleHello raises the count to 1, the structure reply calls here, and
	 * home opens. With an ad: the image timer and the structure reply each call once; the first
	 * raises 0 to 1, the second opens home. A call while the dialog is open only counts.
	 */
	public synchronized void launchHome()
	{
		// Home is only opened on the second call, once the requests and the ad are both done
		if(REQUEST_AND_AD_FINISHED < 1 || _dialogIsShowing)
		{
			REQUEST_AND_AD_FINISHED++;
		}
		else
		{
			// geoloc moves to the UI thread because this can run on the timer thread.
			geoloc();
			getActivity().startActivity(new Intent(getActivity(), HomeActivity.class));
		}
	}

	@Override
	protected void onSuccess()
	{
		if(getRequestName().equals("hello"))
		{
			Logger.l("Hello");
			_hello = getResult();
			
			String userId = _hello.toMap().get("user_id").toString();
			Logger.l("UserId=" + userId);
			
			// The server's user id replaces the stored one when they differ, so later hellos send
			// it.
			if(!userId.equals(getPersistanceManager().getUserId(getActivity())))
			{
				getPersistanceManager().setUserId(getActivity(), userId);
			}
			
			// false means the reply could not be read and its step is already counted, so
			// launchHome here opens home at once unless the dialog is open.
			if(handleHello())
			{
				setCacheName("structure");
				ModelRequest.getInstance().structure(this);
			}
			else
			{
				launchHome();
			}
		}
		else if(getRequestName().equals("structure"))
		{
			Logger.l("Structure");
			KACResult structure = getResult();
			// Hands the home_sections array to the article manager before home opens.
			HomeArticlesManager.getInstance(getActivity()).start(structure.toMap().get("home_sections").toArray());
			
			launchHome();
		}
		else
		{
			Logger.l("SplashscreenController received: " + getResult().toString());
		}
	}
	
	private boolean handleHello()
	{
		boolean success;
		
		try
		{
			// Any exception from here on makes the hello unusable: the step is counted and false
			// is returned.
			ModuleManager.getInstance().init(_hello);
			Gson gson = new Gson();
			Advert ad = gson.fromJson(_hello.toMap().get("advert").toString(), Advert.class);
			AdManager.getInstance().setAd(ad);
			// Without an ad, its step counts as finished, so the structure reply opens home.
			if(!AdManager.getInstance().adAvailable())
			{
				REQUEST_AND_AD_FINISHED++;
				return true;
			}
			Logger.l("Ad interstitiel: " + ad.getSplash());
			Logger.l("Ad interstitiel link: " + ad.getSplashlink());
			
			// A duration of zero or less keeps the resource delay.
			if(ad.getSplashduration() > 0)
			{
				TIMER_DELAY = ad.getSplashduration();
			}
			
			if(AdManager.getInstance().adAvailable())
			{
				// The image load reports back through onImageShow or onImageFail.
				new ImageCache(_splash, AdManager.getInstance().getAd().getSplash()).setListener(this).execute();
			}
			
			success = true;
		}
		catch(Exception e)
		{
			REQUEST_AND_AD_FINISHED++;
			success = false;
		}
		
		return success;
	}
	
	@Override
	protected void onFail()
	{
		// A failed structure counts as a finished step and a failed geoloc changes nothing; a
		// failed hello falls back to the "data" entry of the cached hello reply.
		if(!getRequestName().equals("hello"))
		{
			if(getRequestName().equals("structure"))
			{
				launchHome();
			}
			return;
		}
		_hello = getResult("data", getCache("hello"));
		
		if(!handleHello())
		{
			launchHome();
		}
	}

	@Override
	public void onImageShow()
	{
		Logger.l("Showing splash ad");
		// The ad can only be tapped once it is shown.
		_splash.setOnClickListener(this);
		_adTimer = new Timer();
		_adTimer.schedule(new TimerTask()
		{
			
			@Override
			public void run()
			{
				launchHome();
				// One run only: the timer's thread ends with it.
				_adTimer.cancel();
			}
		}, TIMER_DELAY);
	}

	@Override
	public void onImageShow(Bitmap bmp)
	{
		
	}

	@Override
	public void onImageFail()
	{
		// A failed ad image counts as the ad step being done.
		launchHome();
	}

	@Override
	public void onClick(View view)
	{
		// Set before showing, so calls to launchHome while the dialog is open only count; the
		// timer is stopped, leaving onClose to end the ad step.
		_dialogIsShowing = true;
		_adDialog.show();
		
		if(_adTimer != null)
		{
			_adTimer.cancel();
		}
	}
	
	private void geoloc()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new Locator().getLocation(getActivity(), SplashscreenController.this);
			}
		});
	}

	@Override
	public void gotLocation(Location location)
	{
		// A null location is ignored, leaving LOCATE true for a later fix.
		if(LOCATE && location != null)
		{
			setCacheName("geoloc");
			Logger.l("Location found: " + location.getLatitude() + " " + location.getLongitude());
			// Stored as longitude then latitude, while the request takes latitude first.
			getPersistanceManager().setLocation(getActivity(), location.getLongitude(), location.getLatitude());
			ModelRequest.getInstance().geoloc(location.getLatitude(), location.getLongitude(), this);
			LOCATE = false;
		}
	}

	@Override
	public void onClose()
	{
		// Hides the ad image and ends the ad step.
		_splash.setVisibility(View.GONE);
		_dialogIsShowing = false;
		launchHome();
	}
}
