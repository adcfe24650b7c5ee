/*
 * Runs the app in Robolectric rather than on a device: it starts the launcher activity, then keeps
 * building each activity the app starts, idling the main looper every 50 ms. Once Home's sections
 * load it prints what Home shows and exits with 0. After 60 seconds it fails and exits with 1.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.model.MenuItem;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.WebServiceServer;

/**
 * Stand-in for the device that hosts the app: it starts the web service replacement, then, in
 * Robolectric, starts the manifest's launcher activity, runs the main looper and starts every
 * activity the app asks for, until the home screen has its sections; then it prints what Home
 * shows.
 */
public class Launcher
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Device.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Device
	{
		@Test
		public void run() throws Exception
		{
			WebServiceServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.ws_url))
					.getPort());
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Activity activity = null;
			long end = System.currentTimeMillis() + 60000;
			while (System.currentTimeMillis() < end)
			{
				if (intent != null)
				{
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
					System.out.println("start " + cls.getSimpleName());
					// Each started activity is built new, and setup() takes it through create,
					// start and resume in one call.
					activity = Robolectric.buildActivity(cls, intent).setup().get();
				}
				shadowOf(Looper.getMainLooper()).idle();
				if (activity instanceof HomeActivity && homeLoaded(activity))
				{
					printHome(activity);
					return;
				}
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(50);
			}
			throw new AssertionError("the home screen did not load");
		}

		private static boolean homeLoaded(Activity home)
		{
			return ((LinearLayout) home.findViewById(R.id.home_list)).getChildCount() > 0;
		}

		private static void printHome(Activity home)
		{
			ExpandableListAdapter menu = ((ExpandableListView) home.findViewById(R.id.menu))
					.getExpandableListAdapter();
			System.out.println("Menu:");
			for (int g = 0; g < menu.getGroupCount(); g++)
			{
				System.out.println("  " + ((MenuItem) menu.getGroup(g)).getTitle());
				for (int c = 0; c < menu.getChildrenCount(g); c++)
					System.out.println("    " + ((MenuItem) menu.getChild(g, c)).getTitle());
			}
			ViewPager whys = home.findViewById(R.id.whys);
			System.out.println("Highlight: " + (home.findViewById(R.id.highlight_container).hasOnClickListeners()
					? "shown, opens the highlight list" : "none"));
			System.out.println("Whys:");
			printPages(home, whys.getAdapter(), R.id.why_text);
			LinearLayout sections = home.findViewById(R.id.home_list);
			for (int s = 0; s < sections.getChildCount(); s++)
			{
				PagerAdapter articles = ((ViewPager) sections.getChildAt(s)).getAdapter();
				System.out.println("Section:");
				printPages(home, articles, R.id.article_title);
			}
		}

		/** Builds each page the way its pager does and prints the text it shows. */
		private static void printPages(Activity home, PagerAdapter adapter, int textId)
		{
			FrameLayout scratch = new FrameLayout(home);
			for (int p = 0; adapter != null && p < adapter.getCount(); p++)
			{
				View page = (View) adapter.instantiateItem(scratch, p);
				TextView category = page.findViewById(R.id.article_category);
				TextView text = page.findViewById(textId);
				System.out.println("  " + (p == 0 && category != null ? "[" + category.getText() + "] " : "")
						+ (text != null ? text.getText() : ""));
			}
		}
	}
}
