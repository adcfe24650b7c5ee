// Stand-in for the Facebook Android SDK 3.x widget.LoginButton: a Button whose tap signs the
// stand-in's test account in (or out, when the active session is open), reporting the session's
// states to the callback given with setSessionStatusCallback.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginButton extends Button
{
	/**
	 * The read permissions the test account grants.
	 */
	private static final List<String> GRANTED = Arrays.asList("public_profile", "email");

	private List<String> _readPermissions = Collections.emptyList();
	private OnErrorListener _errorListener;
	private Session.StatusCallback _callback;
	private Fragment _fragment;

	public interface OnErrorListener
	{
		void onError(FacebookException error);
	}

	public LoginButton(Context context)
	{
		this(context, null);
	}

	public LoginButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		super.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onTap();
			}
		});
	}

	public void setReadPermissions(List<String> permissions)
	{
		_readPermissions = permissions;
	}

	public void setOnErrorListener(OnErrorListener listener)
	{
		_errorListener = listener;
	}

	public void setSessionStatusCallback(Session.StatusCallback callback)
	{
		_callback = callback;
	}

	/**
	 * The fragment that hosts the login when the button's context is not an Activity.
	 */
	public void setFragment(Fragment fragment)
	{
		_fragment = fragment;
	}

	private void onTap()
	{
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			session.addCallback(_callback);
			session.closeAndClearTokenInformation();
			return;
		}
		if (_fragment == null && !(getContext() instanceof Activity))
		{
			reportError("LoginButton needs an Activity or a Fragment to log in");
			return;
		}
		for (String permission : _readPermissions)
		{
			if (!GRANTED.contains(permission))
			{
				reportError("Permission not granted: " + permission);
				return;
			}
		}
		if (session == null || session.isClosed())
		{
			session = new Session();
			Session.setActiveSession(session);
		}
		session.addCallback(_callback);
		session.openForRead();
	}

	private void reportError(String message)
	{
		if (_errorListener != null)
			_errorListener.onError(new FacebookException(message));
	}
}
