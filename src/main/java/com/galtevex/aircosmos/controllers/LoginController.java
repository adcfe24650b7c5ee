/*
 * Drives a login screen that signs the user in either with the mail and password form or through a
 * Facebook session, both ending in ModelRequest calls that report back through onSuccess or
 * onFail. Facebook login goes from CallBackHandler to getFbUser, which asks the Graph API for the
 * current user and then sends its id and mail to logInFacebook. On success the server reply is
 * turned into a UserLogin, saved with LoginManager, and at most one follow-up screen is opened,
 * chosen by flags read from the launching intent, before the activity finishes. init must run
 * before setFragment, setFbConfig or getUiHelper, since it creates the button and helper they use.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AccountActivity;
import com.galtevex.aircosmos.activities.CreateArticleActivity;
import com.galtevex.aircosmos.activities.CreateEventActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.PasswordActivity;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.model.UserLogin;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.ui.FormEditText;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.gson.Gson;

import java.util.Arrays;

/**
 * Login controller
 * 
 */
public class LoginController extends BaseController implements View.OnClickListener
{
	private UiLifecycleHelper _uiHelper;
	private LoginButton _fbButton;
	private FormEditText _mail;
	private FormEditText _pwd;
	private CheckBox _rememberMe;
	private Button _btnLogin;
	private Button _btnCreateAccount;
	private Button _forgotPwd;
	
	/**
	 * Set from the launching intent's extras in init; onSuccess checks them in this order and
	 * opens only the first one that is true.
	 */
	private boolean _launchAccount;
	private boolean _launchArticle;
	private boolean _launchEvent;
	/**
	 * _isFb and _fbId are set only when a Facebook login request is sent, and are copied into the
	 * saved UserLogin by onSuccess.
	 */
	private boolean _isFb;
	private String _fbId;
	/**
	 * Password as typed when the form login was sent, stored with the login in onSuccess.
	 */
	private String _password;
	
	public static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
	public static final String EXTRA_ARTICLE = "EXTRA_ARTICLE";
	public static final String EXTRA_EVENT = "EXTRA_EVENT";
	
	public LoginController(Activity activity)
	{
		super(activity);
	}
	
	@Override
	protected void init()
	{
		showLoading(false);
		_isFb = false;
		// Each extra defaults to false, so a plain launch just closes the screen after a
		// successful login.
		_launchAccount = getActivity().getIntent().getBooleanExtra(EXTRA_ACCOUNT, false);
		_launchArticle = getActivity().getIntent().getBooleanExtra(EXTRA_ARTICLE, false);
		_launchEvent = getActivity().getIntent().getBooleanExtra(EXTRA_EVENT, false);
		
		_fbButton = (LoginButton) findViewById(R.id.btn_fb);
		_mail = (FormEditText) findViewById(R.id.account_mail);
		_pwd = (FormEditText) findViewById(R.id.account_pwd);
		_rememberMe = (CheckBox) findViewById(R.id.account_remember);
		_forgotPwd = (Button) findViewById(R.id.account_forgot_pwd);
		_btnLogin = (Button) findViewById(R.id.btn_connect);
		_btnCreateAccount = (Button) findViewById(R.id.btn_create);
		
		_mail.setMandatory(true);
		_mail.setIsEmail(true);
		_pwd.setMandatory(true);
		
		// Asks Facebook for the email permission, which getFbUser reads from the user's map.
		_fbButton.setReadPermissions(Arrays.asList("email"));
		
		_btnCreateAccount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the account screen in its account mode without finishing this activity.
				LoginActivity.ENTERING = false;
				Intent i = new Intent(getActivity(), AccountActivity.class);
				i.putExtra("EXTRA_ACCOUNT_MODE", true);
				getActivity().startActivity(i);
			}
		});
		
		_btnLogin.setOnClickListener(this);
		_fbButton.setOnErrorListener(new LoginButton.OnErrorListener()
		{
			@Override
			public void onError(FacebookException error)
			{
				error.printStackTrace();
			}
		});
		
		// The same callback object goes to the button and to the lifecycle helper, so session
		// changes from either reach CallBackHandler.
		Session.StatusCallback callback = new CallBackHandler();
		_fbButton.setSessionStatusCallback(callback);
        
		_uiHelper = new UiLifecycleHelper(getActivity(), callback);
		_forgotPwd.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View view)
	{
		// Only _forgotPwd and _btnLogin use this listener, so any other view here is the login
		// button.
		if(view == _forgotPwd)
		{
			getActivity().startActivity(new Intent(getActivity(), PasswordActivity.class));
		}
		else
		{
			ViewGroup form = (ViewGroup) findViewById(R.id.account_form_container);
			
			if(FormEditText.validate(form))
			{
				showLoading(true);
				_password = _pwd.getText().toString();
				setCacheName("login");
				ModelRequest.getInstance().logIn(_mail.getText().toString(), _pwd.getText().toString(), this);
			}
		}
	}
	
	@Override
	protected void onSuccess()
	{
		Gson gson = new Gson();
		// Reads the reply string as the JSON of a UserLogin; the local fields are then laid over
		// it.
		UserLogin user = gson.fromJson(getResult().toString(), UserLogin.class);
		user.setRemember(_rememberMe.isChecked());
		user.setIsFb(_isFb);
		user.setFbId(_fbId);
		user.setPassword(_password);
		
		new LoginManager(getActivity()).setLogin(user);
		
		showLoading(false);
		
		Toast.makeText(getActivity(), String.format(getString(R.string.account_welcome),  user.getUsername()), Toast.LENGTH_LONG).show();
		
		if(_launchAccount)
		{
			getActivity().startActivity(new Intent(getActivity(), AccountActivity.class));
		}
		else if(_launchArticle)
		{
			getActivity().startActivity(new Intent(getActivity(), CreateArticleActivity.class));
		}
		else if(_launchEvent)
		{
			getActivity().startActivity(new Intent(getActivity(), CreateEventActivity.class));
		}
		
		// The login screen closes on every success, whether or not a follow-up screen was started.
		getActivity().finish();
	}
	
	@Override
	protected void onFail()
	{
		showLoading(false);
		KACResult res = getResult();
		
		// A server reply is shown as its own text; no reply at all is reported as no network.
		if(res != null)
		{
			showDialog(R.string.error, res.toString());
		}
		else
		{
			showDialog(R.string.error, R.string.network_not_available);
		}
	}

	public void setFragment(Fragment fragment)
	{
		_fbButton.setFragment(fragment);
	}
	
	/**
	 * Forwards the saved state to the Facebook helper, which exists only after init.
	 */
	public void setFbConfig(Bundle savedInstanceState)
	{
		_uiHelper.onCreate(savedInstanceState);
	}
	
	public UiLifecycleHelper getUiHelper()
	{
		return _uiHelper;
	}
	
	private void getFbUser()
	{
		Session session = Session.getActiveSession();
		
		// Does nothing unless an opened session exists.
		if(session != null && session.isOpened())
		{
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
			{
				@Override
				public void onCompleted(GraphUser user, Response response)
				{
					// Drops the reply if the active session changed while the request was running.
					if(session == Session.getActiveSession())
					{
						if(user != null)
						{
							Logger.l("fbUser=" + user.getId());
							Logger.l("fbProfile=" + user.getName());
							Logger.l("fbMail=" + user.asMap().get("email"));
							_isFb = true;
							_fbId = user.getId();
							setCacheName("loginfb");
							// The reply to this request reaches onSuccess or onFail like the form
							// login, under the loginfb cache name.
							ModelRequest.getInstance().logInFacebook(user.getId(), user.getUsername(), user.asMap().get("email").toString(), LoginController.this);
						}
					}
				}
			});
			
			Request.executeBatchAsync(request);
		}
	}

	private class CallBackHandler implements Session.StatusCallback
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			Logger.l("facebook changing");
			Logger.l("facebook state " + state.toString());

			// An opened session starts the user lookup; a closed one is only logged.
			if(state.isOpened())
			{
				Logger.l("facebook connected");
				getFbUser();
			}

			if(state.isClosed())
			{
				Logger.l("facebook disconnected");
			}
		}
	}
}
