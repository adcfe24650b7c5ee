// Stand-in for the Facebook Android SDK 3.x Response: the reply of a Request; carries the error
// when the request could not be answered.
package com.facebook;

public class Response
{
	private final FacebookException _error;

	Response(FacebookException error)
	{
		_error = error;
	}

	public FacebookException getError()
	{
		return _error;
	}
}
