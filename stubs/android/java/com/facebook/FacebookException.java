// Stand-in for the Facebook Android SDK 3.x FacebookException: the error handed to
// LoginButton.OnErrorListener.
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
