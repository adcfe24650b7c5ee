/*
 * Drives the agenda screens through Robolectric against the in-process web service from AppTest.
 * It covers the home agenda block, the search form with its filters and endless paging, an event's
 * detail with the intents its buttons start, and event creation after login. Each test opens
 * screens with next and uses waitFor to run the main looper until the server has logged the
 * expected request and the screen shows the reply. What the app sent is read from server.received
 * by action name. Sent dates are compared with day, which formats today plus an offset the way the
 * app does.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.galtevex.aircosmos.activities.AgendaActivity;
import com.galtevex.aircosmos.activities.AgendaDetailActivity;
import com.galtevex.aircosmos.activities.CreateEventActivity;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.adapter.EndlessAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceServer.Report;

public class AgendaJobsTest extends AppTest
{
	@Test
	public void homeAgendaBlockShowsTodaysEventsAndBackBringsTheForm()
	{
		AgendaActivity agenda = openTodaysAgenda();
		Map<String, String> sent = lastEventsList();
		// Today's agenda asks with an empty type and city and today's date, starting at index 0.
		assertEquals("{\"type\":\"\",\"date\":\"" + day(0) + "\",\"city\":\"\"}", normalised(sent.get("settings")));
		assertEquals("0", sent.get("index"));
		// rows reads the wrapped adapter, so only the 10 events of the first page are counted and
		// not a pending row the EndlessAdapter may add.
		assertEquals(10, rows(agenda).getCount());
		assertEquals(View.GONE, agenda.findViewById(R.id.agenda_form).getVisibility());

		// The results hide the form, so the first back only shows the form again and the second
		// one finishes the activity.
		agenda.onBackPressed();
		assertEquals(View.VISIBLE, agenda.findViewById(R.id.agenda_form).getVisibility());
		agenda.onBackPressed();
		assertTrue(agenda.isFinishing());
	}

	@Test
	public void searchByFiltersPagesAndNoResult()
	{
		WidgetActivity widget = openWidget();
		// Opened from the widget menu, the agenda shows its form and searches nothing until search
		// taps the button.
		widget.findViewById(R.id.btn_agenda).performClick();
		AgendaActivity agenda = next(widget, AgendaActivity.class);

		// all events from today: a first page of 10, the next one asked for as the list reaches its end
		search(agenda);
		ListView list = agenda.findViewById(R.id.event_list);
		EndlessAdapter adapter = (EndlessAdapter) list.getAdapter();
		// The count taken here lets the test assert that exactly one more request follows the
		// request for the last view.
		int before = server.received("events-list").size();
		// Building the view at the adapter's last position asks for the next page. The wrapped
		// count going from 10 to 12 means that page held 2 events, and it was requested with index
		// 10, the number of rows already loaded.
		adapter.getView(adapter.getCount() - 1, null, list);
		waitFor(() -> rows(agenda).getCount() == 12);
		Map<String, String> page = lastEventsList();
		assertEquals(before + 1, server.received("events-list").size());
		assertEquals("10", page.get("index"));
		assertEquals("{\"type\":\"\",\"date\":\"" + day(0) + "\",\"city\":\"\"}", normalised(page.get("settings")));

		// category, start date and city
		agenda.onBackPressed();
		agenda.findViewById(R.id.agenda_category).performClick();
		// Category item 2 is sent as type Sport, as the settings check below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		agenda.findViewById(R.id.agenda_date_start).performClick();
		// pickDate(1) picks tomorrow, so the date sent must be day(1).
		pickDate(1);
		((EditText) agenda.findViewById(R.id.agenda_city)).setText("Chaumes");
		search(agenda);
		assertEquals("{\"type\":\"Sport\",\"date\":\"" + day(1) + "\",\"city\":\"Chaumes\"}",
				normalised(lastEventsList().get("settings")));
		assertEquals(1, rows(agenda).getCount());
		View row = rows(agenda).getView(0, null, list);
		assertEquals("Randonnée des coteaux", text(row, R.id.event_title));
		assertEquals("Sport", text(row, R.id.event_cat));
		assertEquals("Chaumes", text(row, R.id.event_city));
		// Only the time range at the end of the date line is checked.
		assertTrue(text(row, R.id.event_date).endsWith("De 09h00 à 12h30"));
		ImageView thumb = row.findViewById(R.id.event_thumb);
		// The thumbnail is set asynchronously, so the test polls until its scale type becomes
		// CENTER_CROP.
		waitFor(() -> thumb.getScaleType() == ImageView.ScaleType.CENTER_CROP);

		// no result
		agenda.onBackPressed();
		((EditText) agenda.findViewById(R.id.agenda_city)).setText("Montreuil-le-Bois");
		// No event is in this city, so the list is empty and the no-result toast is shown.
		search(agenda);
		assertEquals(0, rows(agenda).getCount());
		assertEquals(agenda.getString(R.string.agenda_no_result), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eventDetailShowsPageAndPhotosAndSendsItsIntents()
	{
		AgendaActivity agenda = openTodaysAgenda();
		ListView list = agenda.findViewById(R.id.event_list);
		// Position 0 is event e1, so the detail's web view loads e1's page from the local server.
		list.performItemClick(null, 0, 0);
		AgendaDetailActivity detail = next(agenda, AgendaDetailActivity.class);
		String page = "http://127.0.0.1:" + server.port + "/page/event/e1.html";
		assertEquals(page, shadowOf((WebView) detail.findViewById(R.id.event_webview)).getLastLoadedUrl());

		TextView number = detail.findViewById(R.id.image_number);
		// The counter shows the current photo, counting from 1, over the total: pager item 1 of 2
		// reads "2/2".
		assertEquals("1/2", number.getText().toString());
		((ViewPager) detail.findViewById(R.id.image_pager)).setCurrentItem(1);
		assertEquals("2/2", number.getText().toString());

		detail.findViewById(R.id.btn_itinerary_webview).performClick();
		WebView itinerary = detail.findViewById(R.id.itinerary_webview);
		assertEquals(View.VISIBLE, itinerary.getVisibility());
		assertEquals("http://127.0.0.1:" + server.port + "/page/itinerary/e1.html", shadowOf(itinerary).getLastLoadedUrl());

		// Each tap returns the intent the detail started. Call gives a tel: URI, write gives
		// mailto:, share gives a chooser whose send intent carries the page URL, itinerary gives a
		// geo: URI starting with the event's coordinates, and web gives the page URL itself.
		assertEquals("tel:02 54 00 12 34", tap(detail, R.id.btn_call).getData().toString());
		assertEquals("mailto:marche@valmont.example", tap(detail, R.id.btn_write).getData().toString());
		Intent share = tap(detail, R.id.btn_share);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(page, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(tap(detail, R.id.btn_itinerary).getData().toString().startsWith("geo:47.5869,1.3342"));
		assertEquals(page, tap(detail, R.id.btn_web).getData().toString());
	}

	@Test
	public void createEventAfterLoginSendsReportAndClearsForm()
	{
		WidgetActivity widget = openWidget();
		widget.findViewById(R.id.btn_create_event).performClick();
		// Creating an event needs an account: the widget button opens login, and connecting leads
		// on to the form.
		LoginActivity login = next(widget, LoginActivity.class);
		((EditText) login.findViewById(R.id.account_mail)).setText("camille.martin@example.fr");
		((EditText) login.findViewById(R.id.account_pwd)).setText("valmont41");
		login.findViewById(R.id.btn_connect).performClick();
		CreateEventActivity form = next(login, CreateEventActivity.class);
		// These counts are taken after login, so the assertions below index only the reports this
		// test adds.
		int reports = server.reports.size();
		int sent = server.received("user-report").size();

		EditText title = form.findViewById(R.id.post_title);
		((EditText) form.findViewById(R.id.post_desc)).setText("Vide-grenier de l'école, cour des Tilleuls.");
		// Submitting with only the description filled shows the mandatory-fields dialog instead of
		// sending.
		form.findViewById(R.id.btn_contribute).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(form.getString(R.string.form_mandatory_ev),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();

		title.setText("Vide-grenier de l'école");
		form.findViewById(R.id.post_type).performClick();
		// Category item 3 is sent as cat Marché.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		form.findViewById(R.id.post_date).performClick();
		pickDate(5);
		((EditText) form.findViewById(R.id.post_city)).setText("Valmont");
		form.findViewById(R.id.btn_contribute).performClick();
		// The success toast marks the end of the post.
		waitFor(() -> form.getString(R.string.event_post_success).equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(sent + 1, server.received("user-report").size());
		// The report at index reports is the first one added after the count above. userId 1 is
		// the id of the account that logged in.
		Report report = server.reports.get(reports);
		assertEquals("event", report.type);
		assertEquals("1", report.userId);
		assertEquals("Vide-grenier de l'école", report.fields.get("title"));
		assertEquals("Vide-grenier de l'école, cour des Tilleuls.", report.fields.get("body"));
		assertEquals(day(5), report.fields.get("date"));
		assertEquals("Valmont", report.fields.get("city"));
		assertEquals("Marché", report.fields.get("cat"));
		// A successful post clears the form's title and type.
		assertEquals("", title.getText().toString());
		assertEquals("", ((TextView) form.findViewById(R.id.post_type)).getText().toString());

		// the next event, with no date picked, is for today
		title.setText("Brocante");
		((EditText) form.findViewById(R.id.post_desc)).setText("Place du marché.");
		form.findViewById(R.id.btn_contribute).performClick();
		// A second report is stored. Its date is day(0) because no date was picked after the form
		// was cleared.
		waitFor(() -> server.reports.size() == reports + 2);
		assertEquals(day(0), server.reports.get(reports + 1).fields.get("date"));
	}

	private static AgendaActivity openTodaysAgenda()
	{
		// Taps the home agenda block and waits until the event list has an adapter, that is, until
		// the first reply reaches the screen.
		HomeActivity home = startApp();
		View block = home.findViewById(R.id.agenda_gallery);
		assertEquals(View.VISIBLE, block.getVisibility());
		block.performClick();
		AgendaActivity agenda = next(home, AgendaActivity.class);
		waitFor(() -> ((ListView) agenda.findViewById(R.id.event_list)).getAdapter() != null);
		return agenda;
	}

	/** Taps the search button and waits for the reply to reach the list. */
	private static void search(AgendaActivity agenda)
	{
		// The wait needs both one more events-list request and an adapter other than the old one,
		// so an earlier reply still on screen cannot satisfy it.
		int asked = server.received("events-list").size();
		ListView list = agenda.findViewById(R.id.event_list);
		ListAdapter old = list.getAdapter();
		agenda.findViewById(R.id.btn_search).performClick();
		waitFor(() -> server.received("events-list").size() > asked && list.getAdapter() != old);
	}

	private static ListAdapter rows(AgendaActivity agenda)
	{
		// Unwraps the EndlessAdapter so that counts and views cover the events only.
		return ((EndlessAdapter) ((ListView) agenda.findViewById(R.id.event_list)).getAdapter()).getWrappedAdapter();
	}

	private static Map<String, String> lastEventsList()
	{
		java.util.List<webservice.WebServiceServer.Received> list = server.received("events-list");
		// Returns the params of the newest events-list request. It throws
		// IndexOutOfBoundsException if none was received.
		return list.get(list.size() - 1).params();
	}

	/** The settings JSON with its keys in a fixed order (the app sends a HashMap's order). */
	private static String normalised(String settings)
	{
		// Copies only type, date and city, in that order. Other keys are dropped, and a missing
		// key is written as null.
		JsonObject o = JsonParser.parseString(settings).getAsJsonObject();
		JsonObject n = new JsonObject();
		for (String key : new String[] { "type", "date", "city" })
			n.add(key, o.get(key));
		return n.toString();
	}

	/** The date the app sends for today plus the given days: yyyy-MM-d. */
	private static String day(int plus)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plus);
		// Calendar months start at 0, hence the +1. The month is padded to two digits and the day
		// is not, so month 3, day 5 gives year-03-5.
		return String.format("%d-%02d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/** Sets the open date picker to today plus the given days and confirms it. */
	private static void pickDate(int plus)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, plus);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes the zero-based month exactly as Calendar returns it.
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Confirming with the positive button and then idling the main looper delivers the picked
		// date to the form.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Intent tap(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		// Returns null if the click started nothing, and the callers' getData then fails.
		return shadowOf(activity).getNextStartedActivity();
	}
}
