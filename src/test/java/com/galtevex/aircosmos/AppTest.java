package com.galtevex.aircosmos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebServiceServer;

/**
 * Base of the job tests: the web service replacement runs in this process on the port that the
 * strings ws_url and id_webservice name, and replies reach the paused main looper from the
 * request threads, so a test idles it until the screen shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static WebServiceServer server;

	@BeforeClass
	public static void startServer()
	{
		server = WebServiceServer.start(8087);
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting on the screen");
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
