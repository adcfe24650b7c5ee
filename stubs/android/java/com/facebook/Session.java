// Stand-in for the Facebook Android SDK 3.x Session: one session at a time is the active one; it
// opens for the stand-in's single test account (model.GraphUser.TEST_ACCOUNT) without any network
// or login screen, and reports each state change to its StatusCallbacks.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	private static Session _active;

	private final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();
	private SessionState _state = SessionState.CREATED;

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static Session getActiveSession()
	{
		return _active;
	}

	public static void setActiveSession(Session session)
	{
		_active = session;
	}

	public SessionState getState()
	{
		return _state;
	}

	public boolean isOpened()
	{
		return _state.isOpened();
	}

	public boolean isClosed()
	{
		return _state.isClosed();
	}

	/**
	 * A callback added twice is called once.
	 */
	public void addCallback(StatusCallback callback)
	{
		if (callback != null && !_callbacks.contains(callback))
			_callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback)
	{
		_callbacks.remove(callback);
	}

	/**
	 * Signs the test account in: OPENING then OPENED, each reported to the callbacks.
	 */
	public void openForRead()
	{
		if (_state != SessionState.CREATED)
			throw new UnsupportedOperationException("Cannot open a session in state " + _state);
		setState(SessionState.OPENING);
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation()
	{
		if (_state != SessionState.CLOSED)
			setState(SessionState.CLOSED);
	}

	private void setState(SessionState state)
	{
		_state = state;
		for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks))
			callback.call(this, state, null);
	}
}
