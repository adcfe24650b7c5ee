/*
 * Runs the app and its connection library against a local web service under Robolectric. App-start
 * tests launch the splash screen, drive it to the home screen, and then check what the server
 * recorded through server.received, server.sessions and server.users. startApp, next, waitFor,
 * relay and stopServerFor come from AppTest. Library tests call KRequestManager, KScheduler and
 * the app's ModelRequest directly, and gather replies through handlers made by collector. Those
 * handlers are bound to the main looper, so a reply reaches its list only after that looper runs;
 * tests therefore wait on the list size rather than on the call. fakeServer stands in for the
 * service when an answer must be held back on a latch or must fail.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.galtevex.aircosmos.activities.AdDialog;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.Splashscreen;
import com.galtevex.aircosmos.controllers.SplashscreenController;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.dao.RequestMappage;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.managers.PersistenceManager;
import com.galtevex.aircosmos.model.UserLogin;
import com.google.gson.Gson;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KAddRequestThread;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KRequest;
import com.raltevan.util.webserviceconnectionapi.asyncCommunication.KScheduler;
import com.raltevan.util.webserviceconnectionapi.communication.communication.KCommunication;
import com.raltevan.util.webserviceconnectionapi.communication.hautNiveau.KRequestManager;
import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.raltevan.util.webserviceconnectionapi.communication.util.KUrlFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebServiceServer;

public class StartJobsTest extends AppTest
{
	@Test
	public void splashscreenReachesHomeWithMenuAndEachSectionsArticles()
	{
		HomeActivity home = startApp();
		ExpandableListView menu = home.findViewById(R.id.menu);
		// The menu has two groups, and the home list shows three section blocks, one for each
		// articles-list request checked below.
		assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
		assertEquals(3, ((LinearLayout) home.findViewById(R.id.home_list)).getChildCount());
		// Section ids are gathered in the order their articles-list requests arrived, so the check
		// fixes that order as 11, 12, 13 as well as the set.
		List<String> sections = new ArrayList<String>();
		for (WebServiceServer.Received r : server.received("articles-list"))
			sections.add(r.params().get("section-id"));
		assertEquals(List.of("11", "12", "13"), sections);
	}

	@Test
	public void splashAdTapOpensTheCampaignAndHoldsHomeUntilClosed() throws Exception
	{
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// The splash view gets its click listener only later, so the click waits until one is
		// attached.
		waitFor(() -> splash.findViewById(R.id.splash).hasOnClickListeners());
		splash.findViewById(R.id.splash).performClick();
		AdDialog dialog = (AdDialog) ShadowDialog.getLatestDialog();
		assertEquals(AdManager.getInstance().getAd().getBannerlink(),
				shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
		// Sleeping past the ad's splash duration by 500 ms and then idling the looper shows the
		// open dialog holds the home screen back: no activity has been started yet.
		Thread.sleep(AdManager.getInstance().getAd().getSplashduration() + 500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Closing the dialog is what lets the splash screen go on to the home screen.
		dialog.findViewById(R.id.ad_btn_close).performClick();
		HomeActivity home = next(splash, HomeActivity.class);
		// On the home screen, the banner opens the same kind of ad dialog again.
		home.findViewById(R.id.banner).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AdDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aHelloWithoutAnAdOpensHomeOnceTheStructureIsIn() throws java.io.IOException
	{
		// The hello reply is rewritten with a null advert, so the start has no ad to show and no
		// ad to wait for.
		relay("hello", data -> {
			data.getAsJsonObject().add("advert", com.google.gson.JsonNull.INSTANCE);
			return data;
		});
		HomeActivity home = startApp();
		// The structure is requested exactly once before home fills its three section blocks.
		assertEquals(1, server.received("structure").size());
		waitFor(() -> ((LinearLayout) home.findViewById(R.id.home_list)).getChildCount() == 3);
	}

	@Test
	public void aFailedGeolocOpensHomeNoMoreTimes()
	{
		// LOCATE turns on the location step of the start.
		SplashscreenController.LOCATE = true;
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		HomeActivity home = next(splash, HomeActivity.class);
		// The deadline is the splash duration plus 1000 ms from now, which is long enough for any
		// delayed start of home to happen.
		long end = System.currentTimeMillis() + AdManager.getInstance().getAd().getSplashduration() + 1000;
		// With the server down, the geoloc request sent for the simulated fix fails; the test then
		// waits out the deadline.
		stopServerFor(() -> {
			shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE))
					.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
			waitFor(() -> System.currentTimeMillis() > end);
		});
		// A failed geoloc must not make the splash screen start home a second time.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void rememberedUserIsLoggedInAgainAtStart()
	{
		// The bare activity only supplies a context for LoginManager to store the remembered
		// login.
		Activity any = Robolectric.buildActivity(Activity.class).get();
		new LoginManager(any).setLogin(new Gson().fromJson(
				"{\"id\":\"1\",\"email\":\"camille.martin@example.fr\",\"password\":\"valmont41\"}", UserLogin.class));
		Robolectric.buildActivity(Splashscreen.class).setup();
		// At start the splash sends user-login with the stored email and password; the password
		// goes under the pwd parameter.
		waitFor(() -> !server.received("user-login").isEmpty());
		Map<String, String> login = server.received("user-login").get(0).params();
		assertEquals("camille.martin@example.fr", login.get("email"));
		assertEquals("valmont41", login.get("pwd"));
		// The server then holds a session bound to user id 1, showing the login was accepted.
		waitFor(() -> server.sessions.values().stream().anyMatch(session -> "1".equals(session.userId)));
	}

	@Test
	public void firstLocationIsSentOnceAndStoredAsLatitudeAndLongitude()
	{
		SplashscreenController.LOCATE = true;
		HomeActivity home = startApp();
		LocationManager locations = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.59);
		here.setLongitude(1.33);
		shadowOf(locations).simulateLocation(here);
		waitFor(() -> server.received("geoloc").size() == 1);
		// The latitude is checked to 1e-6 as sent, but only to 1e-4 once stored, because
		// PersistenceManager returns floats.
		assertEquals(47.59, Double.parseDouble(server.received("geoloc").get(0).params().get("lat")), 1e-6);
		assertEquals(47.59f, new PersistenceManager().getLat(home), 1e-4);
		assertEquals(1.33f, new PersistenceManager().getLon(home), 1e-4);

		// The second start runs with LOCATE off, so a new fix must not add a second geoloc
		// request.
		SplashscreenController.LOCATE = false;
		startApp();
		shadowOf(locations).simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.received("geoloc").size());
	}

	@Test
	public void negativeRepliesFallBackToTheCachedReplies()
	{
		// The first start runs against the real server, so every reply is cached.
		startApp();
		stopServerFor(() -> {
			HttpServer failing = fakeServer(server.port, null, "{\"result\":-8,\"data\":\"Service indisponible\"}");
			try
			{
				HomeActivity home = startApp();
				// Home still shows the three cached sections, and no error dialog is shown.
				assertEquals(3, ((LinearLayout) home.findViewById(R.id.home_list)).getChildCount());
				assertNull(ShadowDialog.getLatestDialog());
			}
			finally
			{
				failing.stop(0);
			}
		});
	}

	@Test
	public void connectionLibraryCallsReachTheServer() throws Exception
	{
		String url = webServiceUrl();
		List<KACResult> replies = new ArrayList<KACResult>();
		KRequestManager manager = new KRequestManager(collector(replies));
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("lang", "fr");
		// runSyncRequest returns the parsed reply directly instead of posting it to the handler.
		assertEquals(1, manager.runSyncRequest(url, "lang", params).toInt("result"));

		// A three-byte temporary file serves as the uploaded image.
		File photo = File.createTempFile("photo", ".jpg");
		try (OutputStream out = new FileOutputStream(photo))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		params = new HashMap<Object, Object>();
		params.put("type", "article");
		params.put("title", "Titre");
		params.put("body", "Texte");
		// The file goes up under the img name, and the server records it as img0.
		manager.runAsyncRequestWithContent(url, "user-report", params, "img", "image/jpeg",
				new String[] { photo.getPath() }, false);
		waitFor(() -> replies.size() == 1);
		// The same path passed as the image list and the audio list shows up as img0 and audio0 in
		// the second request.
		manager.runAsyncRequestWithContent(url, "user-report", params, new String[] { photo.getPath() },
				new String[] { photo.getPath() }, true);
		waitFor(() -> replies.size() == 2);
		assertEquals(1, replies.get(1).toInt("result"));
		assertEquals(List.of("img0"), server.received("user-report").get(0).files());
		assertEquals(List.of("img0", "audio0"), server.received("user-report").get(1).files());

		// The list is cleared so that only a cancelled request could add to it.
		replies.clear();
		assertNoReplyOnceCancelled(id -> manager.cancelRequest(id, false),
				slowUrl -> manager.runAsyncRequest(slowUrl, "lang", null, false));
		assertNoReplyOnceCancelled(id -> manager.cancelRequest(id, true),
				slowUrl -> manager.runAsyncRequest(slowUrl, "lang", null, true));
		assertNoReplyOnceCancelled(id -> manager.cancelAllRequest(),
				slowUrl -> manager.runAsyncRequest(slowUrl, "lang", null, true));
		// None of the three cancel paths, single, single with the true flag, or cancel-all, let a
		// reply through.
		assertTrue(replies.isEmpty());
	}

	@Test
	public void parallelRequestsSentTogetherEachGetTheServersAnswer()
	{
		String url = webServiceUrl();
		List<KACResult> replies = new ArrayList<KACResult>();
		KRequestManager manager = new KRequestManager(collector(replies));
		Map<Object, Object> params = new HashMap<Object, Object>();
		params.put("lang", "fr");
		// All five requests leave before any answer is awaited, so they are in flight together.
		for (int i = 0; i < 5; i++)
			manager.runAsyncRequest(url, "lang", params, false);
		waitFor(() -> replies.size() == 5);
		for (KACResult reply : replies)
			assertEquals(1, reply.toInt("result"));
	}

	@Test
	public void decimalNumberOfAnAnswerReadsAsAFloat()
	{
		// restructurerReponse parses the raw JSON, and toFloat reads 12.5 exactly.
		assertEquals(12.5f, new KACResult(KCommunication.restructurerReponse("{\"data\":12.5}")).toFloat("data"), 0f);
	}

	@Test
	public void requestsQueuedWithTheirOwnHandlersAnswerToTheirOwn() throws Exception
	{
		List<KACResult> first = new ArrayList<KACResult>(), second = new ArrayList<KACResult>();
		KScheduler ordo = new KScheduler();
		CountDownLatch release = new CountDownLatch(1);
		// Port 0 picks a free port, and the latch holds every answer until it is released.
		HttpServer slow = fakeServer(0, release, "{\"result\":1,\"data\":\"\"}");
		String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/ws";
		// The first request holds the scheduler, so the next two wait in its queue.
		add(ordo, collector(first), slowUrl);
		add(ordo, collector(first), slowUrl);
		add(ordo, collector(second), slowUrl);
		release.countDown();
		waitFor(() -> first.size() + second.size() == 3);
		slow.stop(0);
		// One reply in the second list leaves two in the first, so each reply went to its own
		// request's handler.
		assertEquals(1, second.size());
	}

	@Test
	public void requestAddedOnceTheSchedulerEndedCanBeCancelled() throws Exception
	{
		String url = webServiceUrl();
		List<KACResult> replies = new ArrayList<KACResult>();
		KScheduler ordo = new KScheduler();
		add(ordo, collector(replies), url);
		// join waits until the scheduler has ended after serving the first request.
		ordo.join();
		// A request added after the end is removed by its id, and the count stays at the one
		// earlier reply.
		assertNoReplyOnceCancelled(ordo::removeRequest, slowUrl -> add(ordo, collector(replies), slowUrl));
		assertEquals(1, replies.size());
	}

	/** Adds a "lang" request to the scheduler as KAddRequestThread does, on this thread. */
	private static int add(KScheduler ordo, Handler handler, String url)
	{
		KRequest request = new KRequest(KUrlFactory.makeUrl(url, "lang", null));
		new KAddRequestThread(ordo, handler, request).run();
		// The id is what removeRequest and cancelRequest take.
		return request.getId();
	}

	/** Sends one request to a server that holds its answer, cancels it, then lets it answer. */
	private static void assertNoReplyOnceCancelled(java.util.function.IntConsumer cancel,
			java.util.function.ToIntFunction<String> send) throws InterruptedException
	{
		CountDownLatch release = new CountDownLatch(1);
		HttpServer slow = fakeServer(0, release, "{\"result\":1,\"data\":\"\"}");
		try
		{
			int id = send.applyAsInt("http://127.0.0.1:" + slow.getAddress().getPort() + "/ws");
			// 300 ms lets the request reach the held server before it is cancelled.
			Thread.sleep(300);
			cancel.accept(id);
			// a sequential cancel runs on its own thread: the reply is held until it has run
			Thread.sleep(300);
			// Only after the cancel does the server answer.
			release.countDown();
			Thread.sleep(300);
			// Idling the main looper delivers any posted reply, so a reply that was not cancelled
			// would show up in the caller's list.
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void accountRequestsOfTheDaoGetTheServersAnswer()
	{
		RequestMappage.init(webServiceUrl());
		List<KACResult> replies = new ArrayList<KACResult>();
		Handler handler = collector(replies);
		ModelRequest dao = ModelRequest.getInstance();
		// The app sends one request at a time: the library's one HTTP client serves them in turn.
		send(replies, () -> dao.logOut(handler));
		send(replies, () -> dao.lang("de", handler));
		send(replies, () -> dao.deviceToken("android", "tok-1", handler));
		assertEquals(-3, send(replies, () -> dao.userSettings(handler)).toInt("result"));
		// Language and device token are kept on the session even without a user.
		assertTrue(server.sessions.values().stream()
				.anyMatch(session -> "de".equals(session.lang) && "tok-1".equals(session.token)));

		// After logIn, the settings reply carries the user's email under data.user.email.
		send(replies, () -> dao.logIn("julien.petit@example.fr", "loire2024", handler));
		assertEquals("julien.petit@example.fr", send(replies, () -> dao.userSettings(handler)).toMap()
				.get("data").toMap().get("user").toMap().get("email").toString());
		assertEquals(1, send(replies, () -> dao.userDelete("loire2024", handler)).toInt("result"));
		// Deleting the account removes user 2 from the server's users.
		assertFalse(server.users.containsKey("2"));
	}

	@Test
	public void requestsSentFromTheReplyOfTheOneBeforeAllGetTheirAnswer()
	{
		RequestMappage.init(webServiceUrl());
		ModelRequest dao = ModelRequest.getInstance();
		// The count lives in an array so the anonymous handler can increase it.
		int[] answered = { 0 };
		Handler chain = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Each successful reply sends the next request, until 300 replies have come in.
				if (((KACResult) msg.obj).toInt("result") == 1 && ++answered[0] < 300)
					dao.lang("fr", this);
			}
		};
		dao.lang("fr", chain);
		// The main looper is idled without a pause, so each request leaves as soon as its reply lands.
		int seen = 0;
		long lastReply = System.currentTimeMillis();
		// The loop fails when no new reply has come for 10 s, which catches a chain that stopped
		// rather than a slow one.
		while (answered[0] < 300)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (answered[0] > seen)
			{
				seen = answered[0];
				lastReply = System.currentTimeMillis();
			}
			assertTrue("no reply for 10 s after " + seen, System.currentTimeMillis() - lastReply < 10000);
		}
	}

	/** Sends one request and returns its reply once it reaches the main looper. */
	private static String webServiceUrl()
	{
		// The service URL is the ws_url string followed by the id_webservice string.
		return RuntimeEnvironment.getApplication().getString(R.string.ws_url)
				+ RuntimeEnvironment.getApplication().getString(R.string.id_webservice);
	}

	private static KACResult send(List<KACResult> replies, Runnable request)
	{
		// The size before the call marks where the new reply lands. For example, with two replies
		// already kept, it waits for a third and returns index 2.
		int before = replies.size();
		request.run();
		waitFor(() -> replies.size() > before);
		return replies.get(before);
	}

	/** A main-looper handler that keeps each reply the connection library posts to it. */
	private static Handler collector(List<KACResult> replies)
	{
		// Each reply arrives as the message's obj, and it is kept in arrival order.
		return new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				replies.add((KACResult) msg.obj);
			}
		};
	}

	/** A server answering every request with the given body, once {@code release} opens. */
	private static HttpServer fakeServer(int port, CountDownLatch release, String body)
	{
		try
		{
			// A backlog of 0 leaves the queue length to the system default.
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			http.createContext("/", exchange -> {
				try
				{
					// A null latch answers at once; otherwise every exchange blocks until the
					// latch opens.
					if (release != null)
						release.await();
				}
				catch (InterruptedException e)
				{
					// An interrupted wait restores the interrupt flag and still answers.
					Thread.currentThread().interrupt();
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				// The length is known in advance, so the body is sent with a fixed Content-Length.
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			// A cached pool gives each exchange its own thread, so answers held on the latch do
			// not block each other.
			http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			http.start();
			return http;
		}
		catch (java.io.IOException e)
		{
			// Failing to bind fails the test at once.
			throw new AssertionError(e);
		}
	}
}
