/*
 * Saves the signed-in user as JSON through PersistenceManager and reads it back. init replays a
 * login with the stored details, choosing the Facebook call or the email and password call. It
 * passes itself as the Handler for those requests, and handleMessage takes each reply's map from
 * msg.obj. disconnect ends any active Facebook session and stores an empty user string, which
 * isLogged reads as logged out.
 */
package com.galtevex.aircosmos.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.UserLogin;
import com.galtevex.aircosmos.utils.Logger;
import com.facebook.Session;
import com.google.gson.Gson;

import java.util.Map;

public class LoginManager extends Handler {
	/**
	 * Holds the map of the most recent reply, successful or not.
	 */
	protected Map _requestResult;

	private Activity _activity;

	public LoginManager(Activity activity) {
		super();
		_activity = activity;
	}

	public void setLogin(UserLogin login) {
		Gson gson = new Gson();
		String json = gson.toJson(login);
		new PersistenceManager().storeUser(_activity, json);
	}

	public boolean isLogged() {
		// An empty stored string, as written by disconnect or by default, means no user.
		return !new PersistenceManager().getUser(_activity).isEmpty();
	}

	public UserLogin getLogin() {
		String json = new PersistenceManager().getUser(_activity);
		UserLogin user = null;
		try {
			Gson gson = new Gson();
			// A parse failure is swallowed, so the caller gets null instead of an exception.
			user = gson.fromJson(json, UserLogin.class);
		} catch (Exception e) {

		}
		return user;
	}

	public void disconnect() {
        Session s = Session.getActiveSession();
        if(s!=null){
        	s.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
		new PersistenceManager().storeUser(_activity, "");
	}

	public void init() {
		UserLogin user = getLogin();
		// Both checks are needed: an empty or unparsable stored user leaves getLogin returning
		// null.
		if (user != null && isLogged()) {
			if (user.isFb()) {
				ModelRequest.getInstance()
						.logInFacebook(user.getFbId(), user.getUsername(),
								user.getEmail(), this);
			} else {
				ModelRequest.getInstance().logIn(user.getEmail(),
						user.getPassword(), this);
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Replies that arrive after the activity has begun finishing are dropped without being
		// read.
		if (!_activity.isFinishing()) {
			if (ModelRequest.getInstance().checkResultOk((KACResult) msg.obj)) {
				Logger.showValue(msg.obj);
				_requestResult = ((KACResult) msg.obj).toMap();
				Logger.l("Logged in " + _requestResult.toString());
			} else {
				_requestResult = ((KACResult) msg.obj).toMap();
				Logger.l("Erreur API");
				if (_requestResult != null)
					Logger.l(_requestResult.toString());
				if (_requestResult != null)
					Logger.l("Not logged in " + _requestResult.toString());
			}
		}
	}

}
