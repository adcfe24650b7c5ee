/*
 * Tests the widget menu, the weather, agenda, login, advertisement, gallery and video screens it
 * opens, and the image cache. Screens are reached through open, which goes through openWidget from
 * AppTest, clicks a module button and waits for the loading view to be hidden. relay rewrites one
 * server reply before the app sees it, which sets up edge cases such as a single module, a pinned
 * current period, a missing period or an empty list. text, drawable, background and cued read what
 * a view shows; assertNav checks the weather labels and the four period dots.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtevex.aircosmos.activities.AdvertismentActivity;
import com.galtevex.aircosmos.activities.AgendaActivity;
import com.galtevex.aircosmos.activities.GalleryActivity;
import com.galtevex.aircosmos.activities.GalleryDetailActivity;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.Splashscreen;
import com.galtevex.aircosmos.activities.VideoActivity;
import com.galtevex.aircosmos.activities.WeatherActivity;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.utils.ImageCache;
import com.google.android.youtube.player.YouTubePlayerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The widget menu and the weather, gallery and video screens it opens (issue 9). */
public class WidgetMediaJobsTest extends AppTest
{
	/**
	 * The order matches the screens array in the first test, button by button.
	 */
	private static final int[] MODULE_BUTTONS = { R.id.btn_weather, R.id.btn_agenda, R.id.btn_create_event,
			R.id.btn_advertisment, R.id.btn_gallery, R.id.btn_video };

	@Test
	public void widgetMenuShowsHelloModulesOpensTheirScreensAndGoesBack()
	{
		WidgetActivity widget = openWidget();
		for (int id : MODULE_BUTTONS)
			assertEquals(View.VISIBLE, widget.findViewById(id).getVisibility());
		Class<?>[] screens = { WeatherActivity.class, AgendaActivity.class, LoginActivity.class,
				AdvertismentActivity.class, GalleryActivity.class, VideoActivity.class };
		for (int i = 0; i < MODULE_BUTTONS.length; i++)
		{
			widget.findViewById(MODULE_BUTTONS[i]).performClick();
			// Each click starts the screen that sits at the same index in the screens array.
			assertEquals(screens[i].getName(),
					shadowOf(widget).getNextStartedActivity().getComponent().getClassName());
		}
		widget.findViewById(R.id.btn_back).performClick();
		assertTrue(widget.isFinishing());
		// Going back finishes the widget screen and leaves HomeActivity.ENTERING false.
		assertEquals(false, HomeActivity.ENTERING);
	}

	@Test
	public void buttonsOfModulesHelloLeavesOutStayHidden() throws IOException
	{
		// The hello reply lists only meteo, so every module button except weather must be gone.
		relay("hello", data -> {
			JsonArray modules = new JsonArray();
			modules.add("meteo");
			data.getAsJsonObject().add("modules", modules);
			return data;
		});
		WidgetActivity widget = openWidget();
		for (int id : MODULE_BUTTONS)
			assertEquals(id == R.id.btn_weather ? View.VISIBLE : View.GONE, widget.findViewById(id).getVisibility());
	}

	/** Today is pinned on its first period, which a new pager is on before any selection. */
	@Test
	public void weatherShowsDayTilesAndTheChosenDaysPeriods() throws IOException
	{
		// Today's current period is forced to 0, so its pager starts on the first page.
		relay("weather", data -> {
			data.getAsJsonArray().get(0).getAsJsonObject().addProperty("current_period", 0);
			return data;
		});
		WeatherActivity weather = open(R.id.btn_weather, WeatherActivity.class);
		LinearLayout days = weather.findViewById(R.id.weather_days);
		// Child 1 is the second day's tile, with its low and high temperatures, its weather word
		// and the rain icon.
		View tile = days.getChildAt(1);
		assertEquals("6°C 11°C Pluie", text(tile, R.id.weather_low) + " " + text(tile, R.id.weather_high) + " "
				+ text(tile, R.id.weather_weather));
		assertEquals(R.drawable.rain, drawable(tile));
		assertTrue(text(tile, R.id.weather_date).length() > 0);

		LinearLayout big = weather.findViewById(R.id.weather_big);
		ViewPager pager = (ViewPager) big.getChildAt(0);
		assertEquals(0, pager.getCurrentItem());
		View page = pager.getChildAt(0);
		assertEquals("Valmont Nuit 4°C Brouillard SO 10 km/h O 0,5 m 05:40 18:05 11:55 00:20 72 74",
				String.join(" ", text(page, R.id.weather_city), text(page, R.id.weather_period),
						text(page, R.id.weather_temp), text(page, R.id.weather_weather),
						text(page, R.id.weather_wind_side), text(page, R.id.weather_wind_value),
						text(page, R.id.weather_swell_side), text(page, R.id.weather_swell_value),
						text(page, R.id.weather_tide_high), text(page, R.id.weather_tide_low),
						text(page, R.id.weather_tide_coeff)));
		// On the first period there is no previous label, and the first dot is the blue one.
		assertNav(weather, "", "Matin >", 0);

		weather.findViewById(R.id.weather_next).performClick();
		waitFor(() -> pager.getCurrentItem() == 1);
		assertNav(weather, "< Nuit", "Midi >", 1);
		weather.findViewById(R.id.weather_previous).performClick();
		waitFor(() -> pager.getCurrentItem() == 0);
		assertNav(weather, "", "Matin >", 0);

		// another day opens on its second period, today again on its current one (not where the
		// last day was left); the pages of the three days show every icon the replacement sends
		String today = text(weather.getWindow().getDecorView(), R.id.weather_date_current);
		Set<Integer> icons = new HashSet<>();
		// Today comes last, so the test checks that it reopens on its current period and not where
		// the last day was left.
		for (int d : new int[] { 1, 2, 0 })
		{
			days.getChildAt(d).performClick();
			ViewPager dayPager = (ViewPager) big.getChildAt(0);
			waitFor(() -> dayPager.getChildCount() > 0);
			// Other days open on period 1, today on period 0.
			assertEquals(d == 0 ? 0 : 1, dayPager.getCurrentItem());
			assertNav(weather, d == 0 ? "" : "< Nuit", d == 0 ? "Matin >" : "Midi >", d == 0 ? 0 : 1);
			// The current-date label matches the first one read only while today is shown.
			assertEquals(d == 0, today.equals(text(weather.getWindow().getDecorView(), R.id.weather_date_current)));
			if (d == 1)
				assertEquals("Matin 8°C Pluie", text(dayPager.getChildAt(0), R.id.weather_period) + " "
						+ text(dayPager.getChildAt(0), R.id.weather_temp) + " "
						+ text(dayPager.getChildAt(0), R.id.weather_weather));
			// Paging through every period of every day collects the icon of each page that is
			// built.
			for (int p = 0; p < dayPager.getAdapter().getCount(); p++)
			{
				dayPager.setCurrentItem(p);
				for (int c = 0; c < dayPager.getChildCount(); c++)
					icons.add(drawable(dayPager.getChildAt(c)));
			}
		}
		// The six icons are exactly those the relayed reply sends.
		assertEquals(Set.of(R.drawable.sun, R.drawable.cloud, R.drawable.rain, R.drawable.storm,
				R.drawable.snow, R.drawable.fog), icons);
	}

	@Test
	public void aDayWithMorePeriodsThanTheFirstGetsItsOwnDots() throws IOException
	{
		relay("weather", data -> {
			JsonObject today = data.getAsJsonArray().get(0).getAsJsonObject();
			today.addProperty("current_period", 0);
			// Removing period 4 leaves today with fewer periods than the other days.
			today.getAsJsonArray("periods").remove(4);
			return data;
		});
		WeatherActivity weather = open(R.id.btn_weather, WeatherActivity.class);
		LinearLayout days = weather.findViewById(R.id.weather_days);
		LinearLayout dots = weather.findViewById(R.id.weather_pager_indicator);
		// Today shows three dots; the next day's assertNav expects four, and going back to today
		// shows three again.
		assertEquals(3, dots.getChildCount());
		days.getChildAt(1).performClick();
		assertNav(weather, "< Nuit", "Midi >", 1);
		days.getChildAt(0).performClick();
		assertEquals(3, dots.getChildCount());
	}

	@Test
	public void anEmptyWeatherReplyShowsNoDay() throws IOException
	{
		// An empty weather array leaves the big area with no pager.
		relay("weather", data -> new JsonArray());
		WeatherActivity weather = open(R.id.btn_weather, WeatherActivity.class);
		assertEquals(0, ((LinearLayout) weather.findViewById(R.id.weather_big)).getChildCount());
	}

	@Test
	public void galleryAlbumOpensPhotosWithCaptionAndThumbnailStrip()
	{
		GalleryActivity gallery = open(R.id.btn_gallery, GalleryActivity.class);
		// The album list is requested with an empty album id; tapping the second album requests
		// album a2.
		assertEquals("", server.received("gallery").get(0).params().get("album-id"));
		GridView grid = gallery.findViewById(R.id.gallery_grid);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		GalleryDetailActivity detail = next(gallery, GalleryDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.loading).getVisibility() == View.GONE);
		assertEquals("a2", server.received("gallery").get(1).params().get("album-id"));

		ViewPager photos = detail.findViewById(R.id.gallery_pager);
		LinearLayout strip = detail.findViewById(R.id.gallery_list);
		TextView caption = detail.findViewById(R.id.gallery_desc);
		assertEquals(4, photos.getAdapter().getCount());
		assertEquals(4, strip.getChildCount());
		assertEquals("La chorale place du Château", caption.getText().toString());
		int on = detail.getResources().getColor(R.color.progress_bar_color);
		// The first thumbnail is highlighted with progress_bar_color once the photos are shown.
		waitFor(() -> background(strip.getChildAt(0)) == on);

		strip.getChildAt(2).performClick();
		assertEquals(2, photos.getCurrentItem());
		assertEquals("Les fanfares du centre", caption.getText().toString());
		assertEquals(on, background(strip.getChildAt(2)));
		// background reads 0 for a thumbnail with no color, which is how an unmarked thumbnail
		// shows.
		assertEquals(0, background(strip.getChildAt(0)));

		View container = detail.findViewById(R.id.gallery_list_container);
		// Tapping a photo hides the caption and the strip, and a second tap shows them again.
		photos.getChildAt(0).performClick();
		assertEquals(View.GONE, caption.getVisibility());
		assertEquals(View.GONE, container.getVisibility());
		photos.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(View.VISIBLE, container.getVisibility());
	}

	@Test
	public void imagesOfOneNameInTwoFoldersAreEachCachedApart() throws IOException
	{
		// The splash activity only supplies a context and its cache directory.
		Activity app = Robolectric.buildActivity(Splashscreen.class).setup().get();
		File[] images = { new File(app.getCacheDir(), "a/photo.png"), new File(app.getCacheDir(), "b/photo.png") };
		for (File image : images)
		{
			image.getParentFile().mkdirs();
			// Widths of 8 and 16 make the two same-named images differ in content.
			ImageIO.write(new BufferedImage(image.getParent().endsWith("a") ? 8 : 16, 8, BufferedImage.TYPE_INT_RGB), "png", image);
			ImageView view = new ImageView(app);
			new ImageCache(view, image.getPath()).disableAnimation().execute();
			waitFor(() -> view.getDrawable() != null);
		}
		File first = ImageCache.getImageFromCache(images[0].getPath());
		File second = ImageCache.getImageFromCache(images[1].getPath());
		assertTrue(first.getPath().startsWith(ImageCache.getCacheFolderPath()) && first.exists());
		// Two files named photo.png in different folders get different cache entries.
		assertNotEquals(first, second);
		assertTrue(second.exists());
	}

	@Test
	public void videosFillThePagerAndCueTheShownVideo()
	{
		VideoActivity video = open(R.id.btn_video, VideoActivity.class);
		ViewPager pager = video.findViewById(R.id.videos_pager);
		TextView indicator = video.findViewById(R.id.videos_page_indicator);
		assertEquals(4, pager.getAdapter().getCount());
		// The page indicator reads position plus one over the count.
		assertEquals("1/4", indicator.getText().toString());
		View page = pager.getChildAt(0);
		assertEquals("Le pont Jacques-Cœur vu du ciel|Survol du chantier du pont avant sa réouverture.|2:14|1520 "
				+ video.getString(R.string.video_views),
				String.join("|", text(page, R.id.video_page_title), text(page, R.id.video_page_description),
						text(page, R.id.video_page_duree), text(page, R.id.video_page_nb_vues)));
		// A player is cued only some time after the page is built, so the test waits until cued
		// finds the id.
		waitFor(() -> "vLm3Q8bX2aA".equals(cued(pager, "Le pont Jacques-Cœur vu du ciel")));

		pager.setCurrentItem(1);
		assertEquals("2/4", indicator.getText().toString());
		waitFor(() -> "Rk7pT0cW9eZ".equals(cued(pager, "Handball : le résumé de Valmont – Orléans")));
	}

	@Test
	public void anEmptyChannelShowsVideoNone() throws IOException
	{
		relay("youtubeChannel", data -> new JsonArray());
		VideoActivity video = open(R.id.btn_video, VideoActivity.class);
		// An empty channel shows the video_none alert and hides the progress bar.
		assertEquals(video.getString(R.string.video_none),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, video.findViewById(R.id.videos_progress_bar).getVisibility());
	}

	/** Opens a module's screen from the widget menu and waits for its reply to show. */
	private static <T extends Activity> T open(int button, Class<T> screen)
	{
		WidgetActivity widget = openWidget();
		widget.findViewById(button).performClick();
		T activity = next(widget, screen);
		waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
		return activity;
	}

	private static void assertNav(Activity weather, String previous, String next, int dot)
	{
		View root = weather.getWindow().getDecorView();
		assertEquals(previous, text(root, R.id.weather_previous));
		assertEquals(next, text(root, R.id.weather_next));
		LinearLayout dots = weather.findViewById(R.id.weather_pager_indicator);
		// Every day checked here has four periods, so four dots are expected.
		assertEquals(4, dots.getChildCount());
		for (int i = 0; i < 4; i++)
			assertEquals(i == dot ? R.drawable.circle_blue : R.drawable.circle_grey,
					shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int drawable(View parent)
	{
		return shadowOf(((ImageView) parent.findViewById(R.id.weather_image)).getDrawable()).getCreatedFromResId();
	}

	private static int background(View view)
	{
		// A background that is not a plain color reads as 0.
		return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
	}

	/** The video id cued by the player of the page showing that title. */
	private static String cued(ViewPager pager, String title)
	{
		// Only built pages are children, and a page whose player is not yet ready is skipped,
		// which yields null.
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			View page = pager.getChildAt(i);
			YouTubePlayerView player = page.findViewById(R.id.video_page_youtube_view);
			if (text(page, R.id.video_page_title).equals(title) && player.getPlayer() != null)
				return player.getPlayer().getCuedVideoId();
		}
		return null;
	}
}
