package com.galtevex.aircosmos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.Splashscreen;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import webservice.WebServiceServer;

/**
 * Base of the job tests: the web service replacement runs in this process on the port that the
 * string ws_url names, and replies reach the paused main looper from the
 * request threads, so a test idles it until the screen shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static WebServiceServer server;
	private HttpServer _relay;

	/** Starts the replacement once for the class, on the port that the app's ws_url names. */
	@Before
	public void startServer()
	{
		if (server == null)
			server = WebServiceServer.start(Uri.parse(RuntimeEnvironment.getApplication()
					.getString(R.string.ws_url)).getPort());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
		server = null;
	}

	/** Runs the steps with the web service stopped, then starts it again. */
	protected static void stopServerFor(Runnable steps)
	{
		int port = server.port;
		server.stop();
		try
		{
			steps.run();
		}
		finally
		{
			server = WebServiceServer.start(port);
		}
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

	/**
	 * Runs the app's start chain from the launcher activity (hello, structure, the home
	 * sections' articles, the splash ad's time) and opens the home screen it starts.
	 */
	protected static HomeActivity startApp()
	{
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		return next(splash, HomeActivity.class);
	}

	/** Opens the widget menu from the home screen of a new start. */
	protected static WidgetActivity openWidget()
	{
		HomeActivity home = startApp();
		home.findViewById(R.id.btn_widget).performClick();
		return next(home, WidgetActivity.class);
	}

	/** The last request the web service received for the action. */
	protected static WebServiceServer.Received last(String action)
	{
		List<WebServiceServer.Received> all = server.received(action);
		return all.get(all.size() - 1);
	}

	/**
	 * Waits for the activity that {@code from} starts, checks its class and opens it the way
	 * the system would, with the intent the app built.
	 */
	protected static <T extends Activity> T next(Activity from, Class<T> expected)
	{
		ShadowActivity shadow = shadowOf(from);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadow.getNextStartedActivity()) != null);
		if (!started[0].getComponent().getClassName().equals(expected.getName()))
			throw new AssertionError("started " + started[0].getComponent().getClassName());
		return Robolectric.buildActivity(expected, started[0]).setup().get();
	}

	/**
	 * The markup a web view shows: loadData reads its data as a data: URL, which ends at a '#' and
	 * decodes each '%'; loadDataWithBaseURL takes it as is.
	 */
	protected static String shown(WebView view)
	{
		ShadowWebView web = shadowOf(view);
		if (web.getLastLoadDataWithBaseURL() != null)
			return web.getLastLoadDataWithBaseURL().data;
		return web.getLastLoadData() == null ? null : Uri.decode(web.getLastLoadData().data.split("#")[0]);
	}

	/**
	 * Puts a relay on the app's port in front of a new replacement: it passes every request on and
	 * changes the data of one action's reply.
	 */
	protected void relay(String action, UnaryOperator<JsonElement> change) throws IOException
	{
		int port = server.port;
		server.stop();
		server = WebServiceServer.start(0);
		_relay = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_relay.createContext("/", exchange -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port
					+ exchange.getRequestURI()).openConnection();
			c.setRequestMethod(exchange.getRequestMethod());
			for (String header : new String[] { "Content-Type", "Cookie" })
				if (exchange.getRequestHeaders().containsKey(header))
					c.setRequestProperty(header, exchange.getRequestHeaders().getFirst(header));
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0)
			{
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			byte[] reply = c.getInputStream().readAllBytes();
			if (exchange.getRequestURI().getPath().startsWith("/ws"))
			{
				// links name the app's port, which the replacement gets back after the test
				JsonObject json = JsonParser.parseString(new String(reply, StandardCharsets.UTF_8)
						.replace(":" + server.port + "/", ":" + port + "/")).getAsJsonObject();
				if (("request=" + action).equals(exchange.getRequestURI().getQuery()))
					json.add("data", change.apply(json.get("data")));
				reply = json.toString().getBytes(StandardCharsets.UTF_8);
			}
			if (c.getHeaderField("Set-Cookie") != null)
				exchange.getResponseHeaders().add("Set-Cookie", c.getHeaderField("Set-Cookie"));
			exchange.getResponseHeaders().add("Content-Type", c.getContentType());
			exchange.sendResponseHeaders(c.getResponseCode(), reply.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(reply);
			}
		});
		_relay.start();
	}

	@After
	public void stopRelay()
	{
		if (_relay == null)
			return;
		int port = _relay.getAddress().getPort();
		_relay.stop(0);
		server.stop();
		server = WebServiceServer.start(port);
	}

	/**
	 * The device's media scanner, which the system asks to scan the file a camera intent is to
	 * write (an app targeting SDK 19 hands a file uri); it answers with the file's own uri.
	 */
	public static class MediaScanner extends ContentProvider
	{
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}
