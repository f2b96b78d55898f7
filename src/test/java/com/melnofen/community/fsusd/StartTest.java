/*
 * Robolectric tests that walk the app's start flow: launcher, district chooser, home screen, then
 * login by password or by passcode. The static helpers build on each other: launch feeds
 * chooseDistrict, and chooseDistrict feeds openLogin and logIn, so a test or another class
 * (ViewersTest uses chooseDistrict) can start at any step. State carries between steps through
 * PLUtil, which holds the chosen virtual host and the login status, and through StubServer, which
 * holds the last passcode. Tests that open Login directly first set the virtual host themselves,
 * because no district was chosen.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import net.dorrilin.common.loginotp.PLOtpView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** From the launcher, choose the district, log in by password or passcode, reach the home screen. */
public class StartTest extends AppTest {

	/** Starts the launcher activity named in the manifest and follows it to the district chooser. */
	static ChooseDistrict launch() throws Exception {
		// setPackage keeps the lookup to this app, so the PackageManager resolves the launcher
		// activity declared in this app's own manifest rather than a hard-coded class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// asSubclass throws ClassCastException if the resolved name is not an Activity; the MAIN
		// intent is passed so the splash screen sees the intent a launcher would send, and setup()
		// runs it through create, start and resume.
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		return next(splash, ChooseDistrict.class);
	}

	/** Types the district's name, picks it and lands on the home screen. */
	static HomeScreen chooseDistrict() throws Exception {
		ChooseDistrict chooser = launch();
		((EditText) chooser.findViewById(R.id.search_field)).setText("fairview");
		RecyclerView results = chooser.findViewById(android.R.id.list);
		// The result rows appear only after the search text is set, so the check waits for the row
		// instead of reading the list at once.
		waitFor(() -> texts(results).contains("Fairview Springs Unified School District"));
		// A second district being absent shows that the typed text really narrowed the list.
		assertFalse(texts(results).contains("Cedar Hollow"));
		// Only rows currently laid out are children here; any row whose text matches gets clicked.
		for (int i = 0; i < results.getChildCount(); i++) {
			if (texts(results.getChildAt(i)).contains("Fairview Springs Unified")) results.getChildAt(i).performClick();
		}
		HomeScreen home = next(chooser, HomeScreen.class);
		// Waits for a button to appear before returning, so callers get a home screen with its
		// buttons filled in.
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("News"));
		return home;
	}

	/**
	 * Waits for the button first because click finds its target by text.
	 */
	static Login openLogin(HomeScreen home) {
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("My Students"));
		click(home.findViewById(R.id.buttons), "My Students");
		return next(home, Login.class);
	}

	/** Logs in as the seed parent with the password, back on the home screen. */
	static HomeScreen logIn() throws Exception {
		HomeScreen home = chooseDistrict();
		Login login = openLogin(home);
		typePassword(login, "jparker", "Parent123");
		// Login finishes once the password is accepted; a fresh HomeScreen is then built, and a
		// student's name among its buttons is what proves the logged-in state.
		waitFor(() -> login.isFinishing());
		HomeScreen loggedIn = Robolectric.buildActivity(HomeScreen.class).setup().get();
		waitFor(() -> texts(loggedIn.findViewById(R.id.buttons)).contains("Riley Parker"));
		return loggedIn;
	}

	/**
	 * With a user name, the passcode button reveals the password field on the same screen; with an
	 * email address, the same button moves on to LoginOTP (see logsInWithThePasscode).
	 */
	static void typePassword(Login login, String user, String password) {
		((EditText) login.findViewById(R.id.login_input)).setText(user);
		login.findViewById(R.id.passcode_button).performClick();
		waitFor(() -> login.findViewById(R.id.password_layout).isShown());
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void choosesTheDistrictByName() throws Exception {
		HomeScreen home = chooseDistrict();
		// Choosing the district is what sets PLUtil's virtual host.
		assertEquals("fsusd.schoolportal.example", PLUtil.getVirtualHost());
		String buttons = texts(home.findViewById(R.id.buttons));
		assertTrue(buttons, buttons.contains("Calendar") && buttons.contains("Tip Line") && buttons.contains("My Students"));
	}

	@Test
	public void logsInWithThePassword() throws Exception {
		HomeScreen home = logIn();
		assertTrue(PLUtil.isLoggedIn());
		// The seed parent has two students; the logIn helper waits for one of them and this test
		// checks the other.
		assertTrue(texts(home.findViewById(R.id.buttons)).contains("Avery Parker"));
	}

	@Test
	public void wrongPasswordShowsTheError() throws Exception {
		// Sets the host directly because this test skips the district chooser.
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		typePassword(login, "jparker", "wrong");
		// The loop skips ProgressDialog, which is itself an AlertDialog, because it can be the
		// latest dialog while the request is still running.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(login.getString(R.string.invalid_login_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(PLUtil.isLoggedIn());
	}

	@Test
	public void logsInWithThePasscode() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_input)).setText("jordan.parker@example.com");
		login.findViewById(R.id.passcode_button).performClick();
		LoginOTP otp = next(login, LoginOTP.class);
		((PLOtpView) otp.findViewById(R.id.otp_view)).setText(StubServer.lastPasscode());
		otp.findViewById(R.id.fbtn_log_in).performClick();
		// The home screen is looked up from the Login activity, not from the LoginOTP screen.
		HomeScreen home = next(login, HomeScreen.class);
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Riley Parker"));
	}
}
