// Stand-in for the Facebook Android SDK 3.x SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState
{
	CREATED, OPENING, OPENED, CLOSED;

	public boolean isOpened()
	{
		return this == OPENED;
	}

	public boolean isClosed()
	{
		return this == CLOSED;
	}
}
