// Stand-in for the Facebook Android SDK 3.x Request: the "/me" request answers with the stand-in's
// test account (model.GraphUser.TEST_ACCOUNT) while its session is open, on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
	private final Session _session;
	private final GraphUserCallback _callback;

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback)
	{
		_session = session;
		_callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(session, callback);
	}

	public static void executeBatchAsync(final Request... requests)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Request request : requests)
				{
					if (request._session != null && request._session.isOpened())
						request._callback.onCompleted(GraphUser.TEST_ACCOUNT, new Response(null));
					else
						request._callback.onCompleted(null, new Response(new FacebookException("Session is not open")));
				}
			}
		});
	}
}
