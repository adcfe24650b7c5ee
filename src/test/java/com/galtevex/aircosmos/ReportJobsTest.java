/*
 * Robolectric tests of the report form reached from the widget after logging in: refusing
 * incomplete articles, posting, picking a place on the map by a tap or the device's fix, fallbacks
 * when location or Play services are off, photos from the gallery or camera copied into a cache
 * folder, and audio that is recorded, played, deleted or cancelled. Every post goes through
 * post(): it counts the server's "user-report" requests before and after, waits for the form to
 * clear, and returns the new request. The nested NoPlayServices and CityGeocoder shadows apply
 * only to tests that name them in @Config. CreateArticleController.LAT and LON are static fields
 * that the map dialog's validation writes; the tests read or reset them.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galtevex.aircosmos.activities.CreateArticleActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.MapDialog;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.controllers.CreateArticleController;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import webservice.WebServiceServer.Received;

public class ReportJobsTest extends AppTest
{
	@Test
	public void createArticleFromWidgetOnceLoggedIn()
	{
		Activity form = openReportForm();
		// Count taken before sending, so the new request can be found by its index.
		int before = server.received("user-report").size();
		text(form, R.id.post_title, "Nid-de-poule rue Bannier");
		click(form, R.id.btn_contribute);
		// With only a title, the form shows the mandatory-fields message.
		assertEquals(form.getString(R.string.form_mandatory_ar), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		text(form, R.id.post_desc, "Un trou profond devant le numéro 12.");
		Received sent = post(form, before);
		assertEquals("article", sent.params().get("type"));
		assertEquals("Nid-de-poule rue Bannier", sent.params().get("title"));
		assertEquals("Un trou profond devant le numéro 12.", sent.params().get("body"));
		// The success toast appears and then both fields are cleared.
		waitFor(() -> form.getString(R.string.article_post_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) form.findViewById(R.id.post_title)).getText().toString());
		assertEquals("", ((EditText) form.findViewById(R.id.post_desc)).getText().toString());
	}

	/**
	 * CityGeocoder turns any position into Orléans without a network lookup.
	 */
	@Test
	@Config(shadows = ReportJobsTest.CityGeocoder.class)
	public void placeFromMapTapOrDeviceLocation()
	{
		Activity form = openReportForm();
		Location device = new Location(LocationManager.GPS_PROVIDER);
		device.setLatitude(47.9029);
		device.setLongitude(1.9093);

		// A tap 64 px east of the map's centre, once the device's fix has centred the camera.
		MapDialog map = openMap(form, device);
		View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		// The tap is 64 px right of centre at the vertical centre. It should therefore move the
		// longitude east, past 1.9093 + 0.001, and leave the latitude at 47.9029.
		float x = mapView.getWidth() / 2f + 64, y = mapView.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		click(map, R.id.btn_validate);
		assertTrue(map.isFinishing());
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Takes the form through pause and resume, as coming back from the map would, then runs
		// queued main-thread work before reading the place label.
		instrumentation.callActivityOnPause(form);
		instrumentation.callActivityOnResume(form);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Orléans", ((TextView) form.findViewById(R.id.post_place)).getText().toString());
		text(form, R.id.post_title, "Marché");
		text(form, R.id.post_desc, "Place du Martroi");
		Received sent = post(form, server.received("user-report").size());
		assertEquals(47.9029, Double.parseDouble(sent.params().get("latitude")), 1e-9);
		assertTrue(Double.parseDouble(sent.params().get("longitude")) > 1.9093 + 0.001);

		// "Use my position" (its label toggles the box) takes the device's fix.
		map = openMap(form, device);
		// The label's click toggles the "use my position" box, and its overlay becomes visible.
		click(map, R.id.btn_associate2);
		assertEquals(View.VISIBLE, map.findViewById(R.id.overlay).getVisibility());
		click(map, R.id.btn_validate);
		text(form, R.id.post_title, "Marché");
		text(form, R.id.post_desc, "Place du Martroi");
		sent = post(form, server.received("user-report").size());
		assertEquals(47.9029, Double.parseDouble(sent.params().get("latitude")), 1e-9);
		// With the box ticked, the exact coordinates of the device's fix are sent.
		assertEquals(1.9093, Double.parseDouble(sent.params().get("longitude")), 1e-9);

		// once posted, the place is gone: the next article, with none chosen, sends none
		instrumentation.callActivityOnPause(form);
		instrumentation.callActivityOnResume(form);
		// After a post, the place label is empty and the next article sends no latitude.
		assertEquals("", ((TextView) form.findViewById(R.id.post_place)).getText().toString());
		text(form, R.id.post_title, "Marché");
		text(form, R.id.post_desc, "Place du Martroi");
		assertNull(post(form, server.received("user-report").size()).params().get("latitude"));
	}

	@Test
	public void mapWithLocationOffOffersTheCityCentre()
	{
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both location providers are turned off, so the map dialog asks the user to enable
		// location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MapDialog map = Robolectric.buildActivity(MapDialog.class).setup().get();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.localization_activate), shadowOf(ask).getMessage());
		// Declining lets the dialog go on without a fix.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(map, R.id.btn_validate);
		// Validating without a fix leaves the controller's position at 47.5862, 1.3351.
		assertEquals(47.5862, CreateArticleController.LAT, 1e-9);
		assertEquals(1.3351, CreateArticleController.LON, 1e-9);
	}

	@Test
	@Config(shadows = ReportJobsTest.NoPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
	public void mapWithoutPlayServicesAndLocationOffTakesTheStoredPosition()
	{
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Zeroed so that the 47.5862 checked below has to have been written by the map dialog; the
		// tolerance is 1e-4.
		CreateArticleController.LAT = 0;
		MapDialog map = Robolectric.buildActivity(MapDialog.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		click(map, R.id.btn_validate);
		assertEquals(47.5862, CreateArticleController.LAT, 1e-4);
	}

	@Test
	public void photoFromGalleryOrCameraThenDelete() throws IOException
	{
		Activity form = openReportForm();
		ViewGroup slots = form.findViewById(R.id.media_container);
		// Folder on external storage where picked or shot media is copied.
		File cache = new File(Environment.getExternalStorageDirectory(), form.getString(R.string.cache_folder));

		// Slot 0, choice 0: the gallery. Its chooser wraps a GET_CONTENT intent in EXTRA_INTENT.
		IntentForResult gallery = pickPicture(form, slots, 0, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Bytes 1, 2, 3 are registered for the picked URI so the copy can be compared byte for
		// byte.
		shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The picture picked for slot 0 is copied to the cache as image1.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(cache, "image1").toPath()));
		assertTrue(((ImageView) slots.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
		// Deleting removes the cached file and restores the slot's empty picture icon.
		click(form, R.id.btn_media_delete);
		assertFalse(new File(cache, "image1").exists());
		assertEquals(R.drawable.report_btn_picture, shadowOf(((ImageView) slots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// The platform has the media store scan the file handed to the camera.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// Slot 1, choice 1: the camera.
		IntentForResult camera = pickPicture(form, slots, 1, 1);
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the shot itself at the output path the app chose.
		Files.write(new File(shot.getPath()).toPath(), new byte[] {4, 5, 6});
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(new File(cache, "image2").toPath()));
		assertTrue(((ImageView) slots.getChildAt(1)).getDrawable() instanceof BitmapDrawable);
		text(form, R.id.post_title, "Crue de la Loire");
		text(form, R.id.post_desc, "Vue du pont");
		// Slot 0 was emptied, so only one file is sent. Slot 1's picture goes up as img0, so file
		// names follow the order of the sent files, not the slot number.
		assertEquals(Arrays.asList("img0"), post(form, server.received("user-report").size()).files());
		// The cached copy is deleted once the post has been sent.
		waitFor(() -> !new File(cache, "image2").exists());
		assertEquals(R.drawable.report_btn_picture, shadowOf(((ImageView) slots.getChildAt(1)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void audioRecordedPlayedDeletedAndSent() throws IOException
	{
		Activity form = openReportForm();
		ViewGroup slots = form.findViewById(R.id.media_container);
		// Tapping an empty slot opens a dialog with picture and audio buttons.
		slots.getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_audio).performClick();
		Dialog audio = ShadowDialog.getLatestDialog();
		audio.findViewById(R.id.btn_audio_record).performClick();
		// While recording, the record button is hidden and the stop and play commands are shown.
		assertEquals(View.GONE, audio.findViewById(R.id.btn_audio_record).getVisibility());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.audio_commands).getVisibility());
		audio.findViewById(R.id.btn_audio_stop).performClick();
		assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_audio_play).getVisibility());

		// Robolectric's recorder writes nothing: the test writes what the microphone gave.
		File recording = new File(new File(Environment.getExternalStorageDirectory(), form.getString(R.string.cache_folder)), "audio1");
		Files.write(recording.toPath(), new byte[] {7, 8, 9});
		// Declares the recording as 1000 ms of media so the shadow player can prepare it and start
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// The one-element array lets the lambda store the shadow of the player the app creates.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
		audio.findViewById(R.id.btn_audio_play).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		audio.findViewById(R.id.btn_audio_delete).performClick();
		// Deleting removes the file and brings back the record button.
		assertFalse(recording.exists());
		assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_audio_record).getVisibility());
		audio.findViewById(R.id.btn_audio_record).performClick();
		audio.findViewById(R.id.btn_audio_stop).performClick();
		// The file is written again because deleting removed it. Validating closes the dialog and
		// gives slot 0 the audio icon.
		Files.write(recording.toPath(), new byte[] {7, 8, 9});
		audio.findViewById(R.id.btn_validate).performClick();
		assertFalse(audio.isShowing());
		assertEquals(R.drawable.report_img_audio, shadowOf(((ImageView) slots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// a picture pick cancelled on that slot keeps its recording
		shadowOf(form).receiveResult(pickPicture(form, slots, 0, 0).intent, Activity.RESULT_CANCELED, null);
		assertTrue(recording.exists());
		assertEquals(R.drawable.report_img_audio, shadowOf(((ImageView) slots.getChildAt(0)).getDrawable()).getCreatedFromResId());

		// cancel while recording releases the microphone
		slots.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_audio).performClick();
		Dialog second = ShadowDialog.getLatestDialog();
		second.findViewById(R.id.btn_audio_record).performClick();
		// Reads the dialog's private _recorder field so its state can be checked after cancelling.
		MediaRecorder recorder = ReflectionHelpers.getField(second, "_recorder");
		second.findViewById(R.id.btn_cancel).performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

		text(form, R.id.post_title, "Concert");
		text(form, R.id.post_desc, "Fanfare au kiosque");
		// Only slot 0's audio is sent, as audio0; the recording in slot 1 was cancelled.
		assertEquals(Arrays.asList("audio0"), post(form, server.received("user-report").size()).files());
	}

	/** Taps the slot, then picture, then the picker's choice; returns the activity it starts. */
	private static IntentForResult pickPicture(Activity form, ViewGroup slots, int slot, int choice)
	{
		slots.getChildAt(slot).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return shadowOf(form).getNextStartedActivityForResult();
	}

	private static MapDialog openMap(Activity form, Location device)
	{
		click(form, R.id.post_place);
		MapDialog map = next(form, MapDialog.class);
		// Gives the fix the current time before it is simulated; idling the main looper then
		// delivers it to the dialog.
		device.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
		shadowOf(Looper.getMainLooper()).idle();
		return map;
	}

	private static Received post(Activity form, int before)
	{
		click(form, R.id.btn_contribute);
		// Waits for a new request, then checks that exactly one was sent.
		waitFor(() -> server.received("user-report").size() > before);
		assertEquals(before + 1, server.received("user-report").size());
		// The title field clearing marks the form as done with the post.
		waitFor(() -> ((EditText) form.findViewById(R.id.post_title)).getText().length() == 0);
		// Index `before` is the first request added after the count was taken.
		return server.received("user-report").get(before);
	}

	private static Activity openReportForm()
	{
		WidgetActivity widget = openWidget();
		// The create-article button goes through the login screen first; every test logs in as the
		// same user.
		click(widget, R.id.btn_create_article);
		LoginActivity login = next(widget, LoginActivity.class);
		text(login, R.id.account_mail, "camille.martin@example.fr");
		text(login, R.id.account_pwd, "valmont41");
		click(login, R.id.btn_connect);
		return next(login, CreateArticleActivity.class);
	}

	private static void click(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
	}

	private static void text(Activity activity, int id, String text)
	{
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Google Play services missing from the device. */
	@Implements(GooglePlayServicesUtil.class)
	public static class NoPlayServices
	{
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context)
		{
			// Play services' SERVICE_MISSING
			return 1;
		}
	}

	/** The platform geocoder, which asks a network service: here every place is in Orléans. */
	@Implements(Geocoder.class)
	public static class CityGeocoder
	{
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max)
		{
			// Ignores the coordinates and the max count, and always returns one address whose
			// locality is Orléans.
			Address address = new Address(Locale.FRANCE);
			address.setLocality("Orléans");
			return Collections.singletonList(address);
		}
	}
}
