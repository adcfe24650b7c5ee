/*
 * Robolectric tests that drive the classifieds screens reached from the widget: the paged list,
 * keyword, type and city search, the user's own ads after logging in, posting with gallery and
 * camera pictures, deleting after a confirmation, and the detail web view whose tel: link starts a
 * dial. Tests that add or remove entries in the shared server.classifieds list put them back in
 * finally blocks, so the next test starts from the same data even when an assertion fails. Helpers
 * open the list, log in to reach "my ads", pick types from dialogs and cities from autocomplete
 * suggestions, and render rows straight from the adapter. Most steps capture the list's adapter
 * and then wait until a different one is set, and treat that as the reload being done.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtevex.aircosmos.activities.AdvertismentActivity;
import com.galtevex.aircosmos.activities.AdvertismentDetailActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.adapter.EndlessAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.WebServiceServer.Classified;
import webservice.WebServiceServer.Received;

public class ClassifiedsJobsTest extends AppTest
{
	/**
	 * Title several tests expect in row 0 of the list before anything is seeded or posted.
	 */
	private static final String VELO = "Vélo de ville 28 pouces";

	@Test
	public void browseShowsTheAdsAndTheNextPage()
	{
		// Eight ads dated 31 to 38 days back. The first page then shows 10 ads plus one pending
		// row (11 items), and the next page brings the total to 12. The last of those is "Annonce
		// 8", the oldest seeded ad.
		List<Classified> older = seed(8);
		try
		{
			AdvertismentActivity ads = openClassifieds();
			ListView list = ads.findViewById(R.id.advertisment_list);
			View row = row(list, 0);
			assertEquals(VELO, text(row, R.id.advertisment_name));
			assertEquals("Loisirs", text(row, R.id.advertisment_type));
			assertEquals("Vélo de ville en bon état, 7 vitesses, panier avant.", text(row, R.id.advertisment_desc));
			assertEquals("120 €", text(row, R.id.advertisment_price));
			assertThumbShown(row);
			assertEquals(View.GONE, ads.findViewById(R.id.advertisment_none).getVisibility());
			// The list reaches its end: the pending row asks for the next page.
			assertEquals(11, list.getAdapter().getCount());
			// Rendering position 10, the pending row, is what asks for the next page; the returned
			// view is not used.
			row(list, 10);
			waitFor(() -> wrapped(list).getCount() == 12);
			// The page request's index is the number of ads already shown: 10.
			assertEquals("10", last("announces-list").params().get("index"));
			assertEquals("Annonce 8", text(row(list, 11), R.id.advertisment_name));
		}
		finally
		{
			server.classifieds.removeAll(older);
		}
	}

	@Test
	public void searchFiltersByKeywordTypeAndCity()
	{
		AdvertismentActivity ads = openClassifieds();
		ListView list = ads.findViewById(R.id.advertisment_list);
		ads.findViewById(R.id.btn_search).performClick();
		assertEquals(View.VISIBLE, ads.findViewById(R.id.search_panel).getVisibility());
		((EditText) ads.findViewById(R.id.search_keyword)).setText("tondeuse");
		chooseType(ads, R.id.search_type, 3);
		pickCity(ads.findViewById(R.id.search_city), 3);
		// Kept so the wait below can tell when the search result replaces the current adapter.
		ListAdapter before = list.getAdapter();
		ads.findViewById(R.id.btn_validate).performClick();
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
		Received search = last("announces-list");
		assertEquals("tondeuse", search.params().get("keyword"));
		// Type dialog item 3 is sent as type-id "4"; further down, item 1 is sent as "2".
		assertEquals("4", search.params().get("type-id"));
		// The fourth city suggestion (index 3) carries postal code 41230.
		assertEquals("41230", search.params().get("postal-code"));
		// The wrapped adapter's count leaves out the pending row, so 1 means only the lawnmower ad
		// matched.
		assertEquals(1, wrapped(list).getCount());
		assertEquals("Tondeuse thermique", text(row(list, 0), R.id.advertisment_name));
	}

	@Test
	public void nextPageOfASearchKeepsItsFilters()
	{
		// Eleven more ads of type 2, so the filtered first page fills up and a second page has to
		// be fetched.
		List<Classified> cars = seed(11);
		try
		{
			AdvertismentActivity ads = openClassifieds();
			ListView list = ads.findViewById(R.id.advertisment_list);
			ads.findViewById(R.id.btn_search).performClick();
			chooseType(ads, R.id.search_type, 1);
			ListAdapter before = list.getAdapter();
			ads.findViewById(R.id.btn_validate).performClick();
			waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
			// Renders the pending row at position 10 to trigger the next page of the filtered
			// list.
			row(list, 10);
			// Waits on the request's index because the page load happens after this call returns.
			waitFor(() -> last("announces-list").params().get("index").equals("10"));
			// The page request still carries the type chosen in the search (item 1, type-id "2").
			assertEquals("2", last("announces-list").params().get("type-id"));
			waitFor(() -> wrapped(list).getCount() == 11);
		}
		finally
		{
			server.classifieds.removeAll(cars);
		}
	}

	@Test
	public void myAdsAskToLogInThenShowOnlyOwnAdsWithDelete()
	{
		AdvertismentActivity ads = openClassifieds();
		ListView list = showMine(ads, "camille.martin@example.fr", "valmont41");
		// Own ads are asked for with mine=1.
		assertEquals("1", last("announces-list").params().get("mine"));
		assertEquals(2, wrapped(list).getCount());
		String[] titles = { "Tondeuse thermique", "Cherche baby-sitter le mercredi" };
		for (int i = 0; i < titles.length; i++)
		{
			View row = row(list, i);
			assertEquals(titles[i], text(row, R.id.advertisment_name));
			// Each of the user's rows shows its delete button.
			assertEquals(View.VISIBLE, row.findViewById(R.id.advertisment_delete).getVisibility());
		}
	}

	@Test
	public void postSendsTheAdWithItsPicturesAndListsIt() throws IOException
	{
		try
		{
			AdvertismentActivity ads = openClassifieds();
			// Logs in and switches to the user's own ads, so the new ad can be expected in row 0
			// after posting.
			ListView list = showMine(ads, "julien.petit@example.fr", "loire2024");
			ads.findViewById(R.id.btn_write).performClick();
			assertEquals(View.VISIBLE, ads.findViewById(R.id.post_panel).getVisibility());
			((EditText) ads.findViewById(R.id.post_title)).setText("Table de jardin");
			// With only a title filled in, the form is refused and nothing is sent.
			assertPostRefused(ads);

			((EditText) ads.findViewById(R.id.post_desc)).setText("Table en teck, six places.");
			((EditText) ads.findViewById(R.id.post_price)).setText("80");
			((EditText) ads.findViewById(R.id.post_phone)).setText("0611223344");
			// City suggestion 1 is the one later checked as Saint-Aubin-sur-Loire, 41210.
			pickCity(ads.findViewById(R.id.post_city), 1);
			chooseType(ads, R.id.post_type, 3);
			ShadowActivity shadow = shadowOf(ads);
			// The MediaScanner provider is registered under the media store's authority before the
			// camera pick.
			Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
			ViewGroup slots = ads.findViewById(R.id.image_container);
			// First slot from the gallery, second from the camera.
			slots.getChildAt(0).performClick();
			// In the source dialog, item 0 is the gallery and item 1 is the camera.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent pick = shadow.getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
			// A real 64×48 JPEG, so loading it gives the slot a BitmapDrawable.
			File photo = jpeg(new File(ads.getCacheDir(), "photo.jpg"));
			shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
			slots.getChildAt(1).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent shot = shadow.getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
			// The camera writes nothing under Robolectric, so the test writes a JPEG at the output
			// path the app put in the intent.
			jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			// No result data: the camera's picture arrives only through the output file.
			shadow.receiveResult(shot, Activity.RESULT_OK, null);
			assertTrue(((ImageView) slots.getChildAt(1)).getDrawable() instanceof BitmapDrawable);

			ListAdapter before = list.getAdapter();
			ads.findViewById(R.id.btn_post_validate).performClick();
			waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
			Received post = last("announce-post");
			// Pictures are uploaded as img0 and img1, following slot order.
			assertEquals(List.of("img0", "img1"), post.files());
			assertEquals("Table de jardin", post.params().get("title"));
			assertEquals("Table en teck, six places.", post.params().get("text"));
			assertEquals("Saint-Aubin-sur-Loire", post.params().get("city"));
			assertEquals("41210", post.params().get("postal-code"));
			assertEquals("80", post.params().get("price"));
			assertEquals("0611223344", post.params().get("phone"));
			assertEquals("4", post.params().get("type-id"));
			// A successful post closes the post panel.
			assertEquals(View.GONE, ads.findViewById(R.id.post_panel).getVisibility());
			View row = row(list, 0);
			assertEquals("Table de jardin", text(row, R.id.advertisment_name));
			assertThumbShown(row);
		}
		finally
		{
			// The ad is removed by title because it was created from the post, not from this
			// test's data.
			server.classifieds.removeIf(c -> c.title.equals("Table de jardin"));
		}
	}

	@Test
	public void deleteAsksThenRemovesTheAd()
	{
		// find throws an AssertionError naming the title if no ad has it.
		Classified velo = find(VELO), flat = find("Appartement T2 centre-ville");
		// The user keeps one ad, so the emptied list shows the "none" text.
		server.classifieds.remove(velo);
		try
		{
			AdvertismentActivity ads = openClassifieds();
			ListView list = showMine(ads, "julien.petit@example.fr", "loire2024");
			row(list, 0).findViewById(R.id.advertisment_delete).performClick();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			// Deleting first asks for confirmation with the delete_ad message.
			assertEquals(ads.getString(R.string.delete_ad), shadowOf(confirm).getMessage().toString());
			ListAdapter before = list.getAdapter();
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
			// The deleted ad is the remaining one, flat, identified by its id.
			assertEquals(flat.id, last("announce-delete").params().get("announce-id"));
			assertEquals(0, wrapped(list).getCount());
			assertEquals(View.VISIBLE, ads.findViewById(R.id.advertisment_none).getVisibility());
		}
		finally
		{
			// flat is removed first so that re-adding it cannot leave it in the list twice,
			// whether or not the server had deleted it.
			server.classifieds.remove(flat);
			server.classifieds.add(flat);
			server.classifieds.add(velo);
		}
	}

	@Test
	public void detailShowsTheAdAndItsPhoneLinkDials()
	{
		AdvertismentActivity ads = openClassifieds();
		ListView list = ads.findViewById(R.id.advertisment_list);
		View row = row(list, 0);
		assertEquals(VELO, text(row, R.id.advertisment_name));
		// Tapping row 0 opens the detail screen.
		list.performItemClick(row, 0, 0);
		AdvertismentDetailActivity detail = next(ads, AdvertismentDetailActivity.class);
		WebView web = detail.findViewById(R.id.advertisement_webview);
		// Waits until the web view has HTML to inspect.
		waitFor(() -> shown(web) != null);
		String html = shown(web);
		assertTrue(html.contains("<h1>" + VELO + "</h1>"));
		// Takes the first tel: href out of the page.
		Matcher tel = Pattern.compile("href=\"(tel:[^\"]+)\"").matcher(html);
		assertTrue(tel.find());
		// Calls the detail screen's own WebViewClient, as following the link would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, tel.group(1));
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0612345678", call.getDataString());
	}

	@Test
	public void detailShowsATextWithAHashWhole()
	{
		// Ad whose text holds a '#', created at the current time; the test below opens row 0
		// expecting this ad and checks that the text is shown in full.
		Classified paint = new Classified("h1", "2", "5", "Peinture", "Deux pots de teinte #C0392B.", "15", "Valmont",
				"41200", "", List.of(), LocalDateTime.now());
		server.classifieds.add(paint);
		try
		{
			AdvertismentActivity ads = openClassifieds();
			ListView list = ads.findViewById(R.id.advertisment_list);
			list.performItemClick(row(list, 0), 0, 0);
			WebView web = next(ads, AdvertismentDetailActivity.class).findViewById(R.id.advertisement_webview);
			waitFor(() -> shown(web) != null);
			assertTrue(shown(web).contains("Deux pots de teinte #C0392B."));
		}
		finally
		{
			server.classifieds.remove(paint);
		}
	}

	@Test
	public void aPostTakesNoTypeFromTheSearch()
	{
		AdvertismentActivity ads = openClassifieds();
		ads.findViewById(R.id.btn_search).performClick();
		// A type is chosen in the search panel before opening the post form.
		chooseType(ads, R.id.search_type, 3);
		showMine(ads, "julien.petit@example.fr", "loire2024");
		ads.findViewById(R.id.btn_write).performClick();
		((EditText) ads.findViewById(R.id.post_title)).setText("Chaise pliante");
		((EditText) ads.findViewById(R.id.post_desc)).setText("Chaise en bois.");
		// The post is still refused, because the search's type is not carried over to the new ad.
		assertPostRefused(ads);
	}

	/** Home, the widget's classifieds button, the list's first page shown. */
	private static AdvertismentActivity openClassifieds()
	{
		WidgetActivity widget = openWidget();
		View button = widget.findViewById(R.id.btn_advertisment);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		AdvertismentActivity ads = next(widget, AdvertismentActivity.class);
		ListView list = ads.findViewById(R.id.advertisment_list);
		// The first page counts as shown once the list has an adapter.
		waitFor(() -> list.getAdapter() != null);
		return ads;
	}

	/** The "my ads" tab: logged out it opens the login screen; logged in there, the tab again. */
	private static ListView showMine(AdvertismentActivity ads, String email, String password)
	{
		// While logged out, this tap opens the login screen.
		ads.findViewById(R.id.btn_ad_self).performClick();
		LoginActivity login = next(ads, LoginActivity.class);
		((EditText) login.findViewById(R.id.account_mail)).setText(email);
		((EditText) login.findViewById(R.id.account_pwd)).setText(password);
		login.findViewById(R.id.btn_connect).performClick();
		// Waits for the login screen to close after connecting.
		waitFor(login::isFinishing);
		ListView list = ads.findViewById(R.id.advertisment_list);
		ListAdapter before = list.getAdapter();
		// A second tap, now logged in, loads the user's own ads.
		ads.findViewById(R.id.btn_ad_self).performClick();
		waitFor(() -> list.getAdapter() != null && list.getAdapter() != before);
		return list;
	}

	private static void chooseType(Activity activity, int button, int index)
	{
		activity.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The item's label is read before clicking so the button's new text can be checked against
		// it.
		String label = shadowOf(dialog).getItems()[index].toString();
		shadowOf(dialog).clickOnItem(index);
		assertEquals(label, ((TextView) activity.findViewById(button)).getText().toString());
	}

	/** Taps the suggestion at that index of the city field's list. */
	private static void pickCity(AutoCompleteTextView city, int index)
	{
		// Builds the suggestion view from the field's adapter; the field's parent serves as the
		// parent view.
		View suggestion = city.getAdapter().getView(index, null, (ViewGroup) city.getParent());
		city.setText(((TextView) suggestion).getText());
		// Calls the item listener directly with a null parent and the index as the id, as tapping
		// the suggestion would.
		city.getOnItemClickListener().onItemClick(null, suggestion, index, index);
	}

	/** Validating the post panel shows the mandatory fields' message and sends nothing. */
	private static void assertPostRefused(AdvertismentActivity ads)
	{
		// Count of posts before validating, so the check can show that nothing was sent.
		int posts = server.received("announce-post").size();
		ads.findViewById(R.id.btn_post_validate).performClick();
		assertEquals(ads.getString(R.string.form_mandatory_ad),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(posts, server.received("announce-post").size());
	}

	private static void assertThumbShown(View row)
	{
		ImageView thumb = row.findViewById(R.id.advertisment_thumb);
		// The thumbnail switches to CENTER_CROP once its image is in place, so that change is what
		// the test waits for.
		waitFor(() -> thumb.getScaleType() == ImageView.ScaleType.CENTER_CROP);
		assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
	}

	/** Adds that many older ads of type 2 to the server's. */
	private static List<Classified> seed(int count)
	{
		List<Classified> ads = new ArrayList<>();
		// Ad i is dated 30 + i days back. For example, with count 8 the dates run from 31 to 38
		// days ago, and "Annonce 8" is the oldest.
		for (int i = 1; i <= count; i++)
			ads.add(new Classified("p" + i, "2", "2", "Annonce " + i, "Texte", "1", "Chaumes", "41230", "",
					List.of(), LocalDateTime.now().minusDays(30 + i)));
		server.classifieds.addAll(ads);
		return ads;
	}

	private static File jpeg(File file) throws IOException
	{
		// Creates the folder first, since the camera's output path may point into one that does
		// not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	private static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a new row. For the endless adapter's last
		// position, this is also what asks for more ads.
		return list.getAdapter().getView(position, null, list);
	}

	private static ListAdapter wrapped(ListView list)
	{
		// The cast fails unless the list's adapter is an EndlessAdapter.
		return ((EndlessAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Classified find(String title)
	{
		for (Classified c : server.classifieds)
			if (c.title.equals(title))
				return c;
		throw new AssertionError(title);
	}
}
