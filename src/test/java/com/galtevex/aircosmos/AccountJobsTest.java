/*
 * Runs the account features of the app end to end under Robolectric. Screens are opened from the
 * widget or home screen, forms are filled through their EditText views, and buttons are clicked.
 * Each test then checks what the server received, the dialogs and toasts shown, and what
 * LoginManager or PersistenceManager stored. server, openWidget, next, last, waitFor and startApp
 * are inherited from AppTest; the private helpers at the end keep the form and dialog steps short.
 */
package com.galtevex.aircosmos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.galtevex.aircosmos.activities.AccountActivity;
import com.galtevex.aircosmos.activities.CreateArticleActivity;
import com.galtevex.aircosmos.activities.CreateEventActivity;
import com.galtevex.aircosmos.activities.HomeActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.PasswordActivity;
import com.galtevex.aircosmos.activities.SettingsActivity;
import com.galtevex.aircosmos.activities.WidgetActivity;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.managers.PersistenceManager;
import com.galtevex.aircosmos.model.UserLogin;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceServer.Received;

public class AccountJobsTest extends AppTest
{
	/**
	 * Each test starts with no active Facebook session, whatever the test before it did.
	 */
	@Before
	public void noFacebookSession()
	{
		// the stand-in's session is a static that outlives the previous test's app
		Session.setActiveSession(null);
	}

	@Test
	public void loginWithPasswordWelcomesUserAndOpensAccount()
	{
		Activity login = tapWidget(R.id.btn_account, LoginActivity.class);
		// Counts the login requests so far, so the check below proves the invalid form sent
		// nothing.
		int sent = server.received("user-login").size();
		type(login, R.id.account_mail, "camille.martin");
		login.findViewById(R.id.btn_connect).performClick();
		// A value without @ fails the e-mail check and the empty password fails the mandatory
		// check; both show as field errors.
		assertEquals(login.getString(R.string.form_field_email), error(login, R.id.account_mail));
		assertEquals(login.getString(R.string.form_field_mandatory), error(login, R.id.account_pwd));
		assertEquals(sent, server.received("user-login").size());

		type(login, R.id.account_mail, "camille.martin@example.fr");
		type(login, R.id.account_pwd, "wrong");
		login.findViewById(R.id.btn_connect).performClick();
		// The refused login shows this dialog and stores no user.
		assertEquals("Adresse e-mail ou mot de passe incorrect.", dialogMessage());
		assertFalse(new LoginManager(login).isLogged());

		type(login, R.id.account_pwd, "valmont41");
		login.findViewById(R.id.btn_connect).performClick();
		AccountActivity account = next(login, AccountActivity.class);
		assertEquals("Bienvenue camille !", ShadowToast.getTextOfLatestToast());
		// A password login stores the typed password with the user and leaves isFb false.
		UserLogin user = new LoginManager(login).getLogin();
		assertEquals("1", user.getStringId());
		assertEquals("valmont41", user.getPassword());
		assertFalse(user.isFb());
		assertEquals("camille.martin@example.fr", text(account, R.id.account_mail));
	}

	@Test
	public void facebookLoginSendsTheSessionUserAndStoresAFacebookUser()
	{
		Activity login = tapWidget(R.id.btn_account, LoginActivity.class);
		// The Facebook button logs in with the library's test account; its id and e-mail are sent
		// as facebookid and email.
		login.findViewById(R.id.btn_fb).performClick();
		next(login, AccountActivity.class);
		Received r = last("user-login-facebook");
		assertEquals(GraphUser.TEST_ACCOUNT.getId(), r.params().get("facebookid"));
		assertEquals("test.user@example.com", r.params().get("email"));
		UserLogin user = new LoginManager(login).getLogin();
		assertTrue(user.isFb());
		assertEquals(GraphUser.TEST_ACCOUNT.getId(), user.getFbId());
		assertEquals("test.user", user.getUsername());
	}

	@Test
	public void forgotPasswordSendsTheTypedAddress()
	{
		Activity login = tapWidget(R.id.btn_account, LoginActivity.class);
		login.findViewById(R.id.account_forgot_pwd).performClick();
		PasswordActivity pwd = next(login, PasswordActivity.class);
		type(pwd, R.id.mail, "nobody@example.fr");
		pwd.findViewById(R.id.btn_send).performClick();
		// An unknown address gives the common error dialog, and the screen stays open.
		assertEquals(pwd.getString(R.string.error_common), dialogMessage());
		assertFalse(pwd.isFinishing());

		type(pwd, R.id.mail, "julien.petit@example.fr");
		pwd.findViewById(R.id.btn_send).performClick();
		// The request runs asynchronously, so the test waits for the screen to close before
		// reading what was sent.
		waitFor(pwd::isFinishing);
		assertEquals("julien.petit@example.fr", last("user-forgotpwd").params().get("email"));
		assertEquals(pwd.getString(R.string.account_password_lost_confirmation), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createAccountRegistersAndLogsTheNewUserIn()
	{
		Activity login = tapWidget(R.id.btn_account, LoginActivity.class);
		login.findViewById(R.id.btn_create).performClick();
		AccountActivity account = next(login, AccountActivity.class);
		int sent = server.received("user-register").size();
		type(account, R.id.account_firstname, "Lucie");
		type(account, R.id.account_lastname, "Roux");
		type(account, R.id.account_nickname, "lucie");
		type(account, R.id.account_mail, "camille.martin@example.fr");
		type(account, R.id.account_pwd, "tours37");
		type(account, R.id.account_newpwd, "tours38");
		// The password and its confirmation differ, so no register request may go out.
		account.findViewById(R.id.btn_create).performClick();
		assertEquals(sent, server.received("user-register").size());

		type(account, R.id.account_newpwd, "tours37");
		account.findViewById(R.id.btn_create).performClick();
		// The address already belongs to an existing user, so registration is refused.
		assertEquals("Un compte existe déjà pour l'adresse camille.martin@example.fr.", dialogMessage());

		type(account, R.id.account_mail, "lucie.roux@example.fr");
		account.findViewById(R.id.btn_create).performClick();
		assertEquals(account.getString(R.string.account_create_success), dialogMessage());
		Received r = last("user-register");
		assertEquals("Lucie", r.params().get("firstname"));
		assertEquals("lucie", r.params().get("username"));
		UserLogin user = new LoginManager(account).getLogin();
		assertEquals("lucie.roux@example.fr", user.getEmail());
		// The server's user table, keyed by the stored id, holds the password sent at
		// registration.
		assertEquals("tours37", server.users.get(user.getStringId()).password);
	}

	@Test
	public void modifyAccountShowsStoredUserAndUpdatesIt()
	{
		Activity login = tapWidget(R.id.btn_account, LoginActivity.class);
		type(login, R.id.account_mail, "julien.petit@example.fr");
		type(login, R.id.account_pwd, "loire2024");
		login.findViewById(R.id.btn_connect).performClick();
		AccountActivity account = next(login, AccountActivity.class);
		assertEquals("Julien", text(account, R.id.account_firstname));
		assertEquals("Petit", text(account, R.id.account_lastname));

		type(account, R.id.account_firstname, "Jules");
		// The new password is typed twice. The modify request must update both the server's record
		// and the stored login.
		type(account, R.id.account_pwd, "loire2025");
		type(account, R.id.account_newpwd, "loire2025");
		account.findViewById(R.id.btn_modify).performClick();
		waitFor(account::isFinishing);
		assertEquals(account.getString(R.string.account_modify_success), ShadowToast.getTextOfLatestToast());
		// User "2" is the account logged in above.
		assertEquals("Jules", server.users.get("2").firstName);
		assertEquals("loire2025", server.users.get("2").password);
		assertEquals("Jules", new LoginManager(account).getLogin().getFirstName());
	}

	@Test
	public void disconnectClearsLoginAndFacebookSession()
	{
		WidgetActivity widget = openWidget();
		widget.findViewById(R.id.btn_account).performClick();
		Activity login = next(widget, LoginActivity.class);
		login.findViewById(R.id.btn_fb).performClick();
		AccountActivity account = next(login, AccountActivity.class);
		// The Facebook login leaves an open session for the disconnect to close.
		assertTrue(Session.getActiveSession().isOpened());

		account.findViewById(R.id.btn_disconnect).performClick();
		assertTrue(account.isFinishing());
		assertNull(Session.getActiveSession());
		assertFalse(new LoginManager(account).isLogged());
		// With no stored login, the account button leads to the login screen again instead of the
		// account screen.
		widget.findViewById(R.id.btn_account).performClick();
		next(widget, LoginActivity.class);
	}

	@Test
	public void createEventAndArticleAskForLoginFirstThenOpen()
	{
		WidgetActivity widget = openWidget();
		widget.findViewById(R.id.btn_create_event).performClick();
		Activity login = next(widget, LoginActivity.class);
		loginAsCamille(login);
		// Once logged in, the login screen goes on to the screen that asked for it.
		next(login, CreateEventActivity.class);

		// The user is logged out directly so that the second button also meets the login screen.
		new LoginManager(widget).disconnect();
		widget.findViewById(R.id.btn_create_article).performClick();
		login = next(widget, LoginActivity.class);
		loginAsCamille(login);
		next(login, CreateArticleActivity.class);
	}

	@Test
	public void settingsSendSectionsHomeReloadsWithThemAndPushIsStored()
	{
		HomeActivity home = startApp();
		home.findViewById(R.id.btn_widget).performClick();
		WidgetActivity widget = next(home, WidgetActivity.class);
		widget.findViewById(R.id.btn_settings).performClick();
		SettingsActivity settings = next(widget, SettingsActivity.class);

		CheckBox push = settings.findViewById(R.id.notify_check);
		// Flips whatever the stored state is, so the test works from either starting value.
		boolean wanted = !push.isChecked();
		push.performClick();
		// The setting is saved asynchronously, and the request sends is-push as "1" or "0".
		waitFor(() -> new PersistenceManager().isNotificationEnabled(settings) == wanted);
		assertEquals(wanted ? "1" : "0", last("user-push").params().get("is-push"));

		// untick the second section of the first group ("12") and save
		ExpandableListView menu = settings.findViewById(R.id.menu);
		// Flat list position of group 0, child 1; subtracting the first visible position turns it
		// into an index among the rows on screen.
		int row = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
		menu.getChildAt(row - menu.getFirstVisiblePosition()).findViewById(R.id.menu_check).performClick();
		settings.findViewById(R.id.btn_save).performClick();
		waitFor(settings::isFinishing);
		// The remaining sections are sent in order, separated by commas.
		assertEquals("11,13", last("set-home-sections").params().get("sections"));

		// Counts the article lists fetched before Home resumes, so the two new ones can be picked
		// out.
		int lists = server.received("articles-list").size();
		// Home comes back to the front
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		LinearLayout homeList = home.findViewById(R.id.home_list);
		// Resuming loads one article list per chosen section, each shown as a row of home_list.
		waitFor(() -> server.received("articles-list").size() == lists + 2 && homeList.getChildCount() == 2);
		List<Received> reloaded = server.received("articles-list").subList(lists, lists + 2);
		// The sections load in the saved order.
		assertEquals("11", reloaded.get(0).params().get("section-id"));
		assertEquals("13", reloaded.get(1).params().get("section-id"));
	}

	/**
	 * Opens the widget, taps the given button and returns the screen it starts, which must be of
	 * the expected class.
	 */
	private static <T extends Activity> T tapWidget(int button, Class<T> expected)
	{
		WidgetActivity widget = openWidget();
		widget.findViewById(button).performClick();
		return next(widget, expected);
	}

	private static void loginAsCamille(Activity login)
	{
		// These are the credentials of an existing user that the server accepts, as the first test
		// shows.
		type(login, R.id.account_mail, "camille.martin@example.fr");
		type(login, R.id.account_pwd, "valmont41");
		login.findViewById(R.id.btn_connect).performClick();
	}

	private static void type(Activity activity, int id, String value)
	{
		((EditText) activity.findViewById(id)).setText(value);
	}

	private static String text(Activity activity, int id)
	{
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static String error(Activity activity, int id)
	{
		// This throws if the field has no error, which fails the test.
		return ((EditText) activity.findViewById(id)).getError().toString();
	}

	/** Waits for a new alert dialog and returns its message. */
	private static String dialogMessage()
	{
		// Remembers the latest dialog, so a dialog already on screen is not taken for the new one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return shadowOf(dialog).getMessage().toString();
	}
}
