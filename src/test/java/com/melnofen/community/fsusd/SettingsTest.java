/*
 * Tests of following schools and sources, the first-run wizard and the settings screen: alert
 * triggers, language, log out and change of district. Helpers answer dialogs (pick, confirm), find
 * views by exact shown text (clickText, find), and start a screen from the intent another one
 * launched while keeping its ActivityController (start), so a test can pause it to make it store
 * its selections. Results are read from SettingsManager and from the server state's triggers and
 * devices. Tests that check triggers or devices call deliverPushToken first.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melnofen.community.fsusd.services.FirebaseMessageServiceCommunity;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

/** Follow schools and sources, first-run setup wizard; app settings. */
@Config(qualifiers = "w400dp-h2000dp")
public class SettingsTest extends AppTest {

	/**
	 * Opens Settings from the home screen's Settings button.
	 */
	static Settings openSettings(HomeScreen home) {
		click(home.findViewById(R.id.buttons), "Settings");
		return next(home, Settings.class);
	}

	/** Clicks the item of the newest list dialog that shows the text. */
	static void pick(String item) {
		// Waits past any progress dialog for the newest list dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Items must match exactly, e.g. 80% but not 80; no match fails the test.
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

	static void confirm() {
		// Presses the positive button of the newest dialog, whatever its kind.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Looks only at the list's direct children, by exact text, and fails listing every text when
	 * none matches.
	 */
	static boolean checked(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof CheckedTextView && ((TextView) list.getChildAt(i)).getText().toString().equals(text)) {
				return ((CheckedTextView) list.getChildAt(i)).isChecked();
			}
		}
		throw new AssertionError("no " + text + " in " + texts(list));
	}

	/** The push service hands the app its token, as it does after install. */
	static void deliverPushToken() {
		// The service is created but not started; only onNewToken is run with the current instance
		// token.
		Robolectric.buildService(FirebaseMessageServiceCommunity.class).create().get().onNewToken(FirebaseInstanceId.getInstance().getToken());
	}

	/** Clicks the shown view in the tree whose text is exactly the text. */
	static void clickText(View view, String text) {
		View found = find(view, text);
		if (found == null) throw new AssertionError("no " + text + " in " + texts(view));
		found.performClick();
	}

	private static View find(View view, String text) {
		// Only shown views count, so a hidden page with the same label is passed over.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Starts the activity the other started, keeping its controller to pause it. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
		// Fails unless the next started activity is of the expected class; the controller comes
		// back already set up.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(expected, started).setup();
	}

	static JSONObject trigger(String owner, String type) {
		// Triggers are kept by owner, an account id or anon, then by type; null when the owner has
		// none.
		JSONObject mine = StubServer.state().triggers.get(owner);
		return mine == null ? null : mine.optJSONObject(type);
	}

	/** The first run's wizard follows the chosen school; Settings then follows a second school's news, which the feed shows. */
	@Test
	public void followsSchoolsInTheWizardAndSettings() throws Exception {
		// The token is delivered before the district is chosen and before any trigger is checked.
		deliverPushToken();
		HomeScreen home = StartTest.chooseDistrict();
		SetupWizard wizard = next(home, SetupWizard.class);
		View root = wizard.getWindow().getDecorView();
		waitFor(() -> wizard.findViewById(R.id.pager).isShown());
		// Switches the wizard to its list of schools.
		clickText(root, "List");
		ViewGroup schools = wizard.findViewById(R.id.setup_list);
		waitFor(() -> texts(schools).contains("Oak Grove Elementary School"));
		click(schools, "Oak Grove Elementary School");
		wizard.findViewById(R.id.next).performClick();
		waitFor(() -> find(root, "Finish") != null);
		// Following one school selects its news source, its native calendar under the empty suffix
		// and its inbox organization.
		assertEquals(Set.of(602), SettingsManager.getIntegerSet(Setting.NewsSelected));
		assertEquals(Set.of(402), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
		assertEquals(Set.of(11), SettingsManager.getIntegerSet(Setting.InboxFollowing));
		waitFor(() -> trigger("anon", "NewMessage") != null);
		// The anonymous NewMessage trigger names the followed inbox organization.
		assertEquals("[11]", trigger("anon", "NewMessage").optJSONArray("orgIDs").toString());
		clickText(root, "Finish");
		assertTrue(wizard.isFinishing());

		Settings settings = openSettings(home);
		click(settings.findViewById(android.R.id.list), "Follow schools");
		// The controller is kept so the screen can be taken through its lifecycle after the click.
		ActivityController<SourceSelection> controller = start(settings, SourceSelection.class);
		ViewGroup list = controller.get().findViewById(android.R.id.list);
		// each school's sources load before its row tells how many are selected
		waitFor(() -> texts(list).contains("Fairview High School") && !texts(list).contains(settings.getString(R.string.loading)));
		click(list, "Fairview High School");
		waitFor(() -> texts(list).contains("Fairview High News"));
		click(list, "Fairview High News");
		// The stored selection is read only after the screen has been paused, stopped and
		// destroyed.
		controller.pause().stop().destroy();
		assertEquals(Set.of(602, 603), SettingsManager.getIntegerSet(Setting.NewsSelected));

		click(home.findViewById(R.id.buttons), "News");
		Mash news = next(home, Mash.class);
		View feed = news.getWindow().getDecorView();
		// The feed now carries both schools' news.
		waitFor(() -> texts(feed).contains("Fairview High robotics team heads to state"));
		assertTrue(texts(feed).contains("Oak Grove wins reading challenge"));
	}

	/** From the home screen, an alert trigger off and a threshold changed stay so after a reload; a language is picked. */
	@Test
	public void changesAlertsAndLanguage() throws Exception {
		HomeScreen home = StartTest.logIn();
		deliverPushToken();
		Settings settings = openSettings(home);
		ViewGroup list = settings.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Missing Assignments"));
		// The trigger starts on, so the click turns it off.
		assertTrue(checked(list, "Missing Assignments"));
		click(list, "Missing Assignments");
		// The threshold is chosen from a list dialog.
		click(list, "Assignment score below");
		pick("80%");
		// A logged-in user's triggers are kept under the account id.
		String me = String.valueOf(PLUtil.getMyAccountID());
		waitFor(() -> trigger(me, "MissingAssignment") != null && trigger(me, "LowAssignmentScore") != null);
		// Translation languages are awaited so the screen has finished loading before it is
		// closed.
		waitFor(() -> SettingsManager.getJsonArray(Setting.TranslationLanguages) != null);
		settings.finish();

		// reloaded from the server
		SettingsManager.delete(Setting.AlertTriggers);
		// With the local AlertTriggers deleted, the 80% and the unchecked box can only come back
		// from the server.
		Settings reloaded = openSettings(home);
		ViewGroup list2 = reloaded.findViewById(android.R.id.list);
		waitFor(() -> texts(list2).contains("80%"));
		assertFalse(checked(list2, "Missing Assignments"));
		click(list2, "Push notifications");
		PushNotificationDetailsActivity push = next(reloaded, PushNotificationDetailsActivity.class);
		// Registration shows as done, after the token was delivered above.
		assertTrue(texts(push.findViewById(R.id.push_notifications_status)).contains(push.getString(R.string.push_notifications_registered)));

		click(list2, "Select language");
		// Picking a language stores its code and closes Settings.
		pick("Español");
		assertEquals("es", SettingsManager.getString(Setting.SelectedLanguageID, ""));
		assertTrue(reloaded.isFinishing());
	}

	/** SourceSelection: search narrows the schools; unchecking a school's sources stores and broadcasts only the changed types, and stops its notifications. */
	@Test
	public void sourceSelectionStoresAndBroadcastsTheChanges() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		deliverPushToken();
		// Starting selections: two inbox organizations, two news sources and one native calendar,
		// and no sports.
		SettingsManager.setIntegerSet(Setting.InboxFollowing, Set.of(11, 31));
		SettingsManager.setIntegerSet(Setting.NewsSelected, Set.of(601, 602));
		SettingsManager.setIntegerSetV(Setting.CalendarsSelectedNativeV, "", Set.of(402));
		List<String> heard = new ArrayList<>();
		// Records the action of each broadcast heard, so the test can tell which kinds of change
		// were announced.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		for (String action : new String[]{"BROADCAST_NEWS_CHANGED", "BROADCAST_INBOX_CHANGED", "BROADCAST_SPORTS_CHANGED", "BROADCAST_CALENDAR_CHANGED"}) {
			PLUtil.registerReceiver(receiver, action);
		}
		// Passing every SourceType name makes the screen show all kinds of source.
		Intent intent = new Intent().putStringArrayListExtra("types", PLUtil.enumNames(SourceSelection.SourceType.class));
		ActivityController<SourceSelection> controller = Robolectric.buildActivity(SourceSelection.class, intent).setup();
		SourceSelection selection = controller.get();
		ViewGroup list = selection.findViewById(android.R.id.list);
		// Waits until no row still reads Loading, so the counts are final.
		waitFor(() -> texts(list).contains("Oak Grove Elementary School") && !texts(list).contains(selection.getString(R.string.loading)));
		assertTrue(texts(list).contains("Fairview High School"));
		// Search is driven by calling the screen's query listener directly.
		selection.onQueryTextChange("oak");
		waitFor(() -> !texts(list).contains("Fairview High School"));
		// Oak Grove's three selected sources are the news source, inbox organization and calendar
		// it drops below.
		assertTrue(texts(list).contains("3 of 3 selected"));
		click(list, "Oak Grove Elementary School");
		waitFor(() -> texts(list).contains("Oak Grove News"));
		// All turns off every Oak Grove source at once.
		click(list, "All");
		waitFor(() -> !checked(list, "Oak Grove News"));
		// Pausing the screen stores the changes checked next.
		controller.pause();

		assertEquals(Set.of(601), SettingsManager.getIntegerSet(Setting.NewsSelected));
		assertEquals(Set.of(31), SettingsManager.getIntegerSet(Setting.InboxFollowing));
		assertEquals(Set.of(), SettingsManager.getIntegerSetV(Setting.CalendarsSelectedNativeV, ""));
		// Three broadcasts arrive, for news, inbox and calendar; sports, unchanged, sends none.
		waitFor(() -> heard.size() == 3);
		assertEquals(Set.of("BROADCAST_NEWS_CHANGED", "BROADCAST_INBOX_CHANGED", "BROADCAST_CALENDAR_CHANGED"), new HashSet<>(heard));
		// the followed school stays on, the dropped one goes off
		waitFor(() -> trigger("anon", "NewMessage") != null && "[31]".equals(String.valueOf(trigger("anon", "NewMessage").optJSONArray("orgIDs"))));

		// with the network off the screen says so and closes
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) selection.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing every network and the active network info leaves the screen with no connection.
		network.clearAllNetworks();
		network.setActiveNetworkInfo(null);
		ActivityController<SourceSelection> offline = Robolectric.buildActivity(SourceSelection.class, intent).setup();
		// The offline screen shows a dialog whose neutral button closes it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> offline.get().isFinishing());
		offline.pause();
	}

	/** SetupWizard: the map offers the nearest schools of each level, search finds others; both chosen schools' sources are selected. */
	@Test
	public void wizardOffersTheNearestSchoolsAndFindsOthers() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		// Location permission and a last known GPS fix make find-by-location search around this
		// point.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.2680);
		here.setLongitude(-122.0050);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		SetupWizard wizard = Robolectric.buildActivity(SetupWizard.class).setup().get();
		View root = wizard.getWindow().getDecorView();
		waitFor(() -> wizard.findViewById(R.id.pager).isShown());
		wizard.findViewById(R.id.find_by_my_location).performClick();
		ViewGroup nearest = wizard.findViewById(R.id.closest_schools_list);
		waitFor(() -> texts(nearest).contains("Willow Creek"));
		// two elementary schools of three (the farthest left out), both middle and high schools, not the district
		assertEquals("Fairview High School\nFairview Middle School\nMaple Ridge Elementary School\nSprings Middle School\n"
				+ "Springs Valley High School\nWillow Creek Elementary School\n", texts(nearest));
		// One nearby school is picked here; search adds a second.
		click(nearest, "Willow Creek Elementary School");

		wizard.findViewById(R.id.search_button).performClick();
		((TextView) wizard.findViewById(R.id.pl__searchbar_textview)).setText("oak");
		ViewGroup results = wizard.findViewById(R.id.results_list);
		waitFor(() -> texts(results).contains("Oak Grove Elementary School"));
		// The search for oak finds that school only.
		assertEquals("Oak Grove Elementary School\n", texts(results));
		click(results, "Oak Grove Elementary School");
		wizard.findViewById(R.id.next).performClick();
		waitFor(() -> find(root, "Finish") != null);
		// Both picked schools are followed in the inbox, while news holds one source, the same one
		// following Oak Grove alone gave in the first test.
		assertEquals(Set.of(11, 13), SettingsManager.getIntegerSet(Setting.InboxFollowing));
		assertEquals(Set.of(602), SettingsManager.getIntegerSet(Setting.NewsSelected));
	}

	/** From the Inbox's menu: its settings show the alerts only. */
	@Test
	public void theInboxSettingsShowOnlyTheAlerts() throws Exception {
		HomeScreen home = StartTest.logIn();
		click(home.findViewById(R.id.buttons), "Messages");
		Inbox inbox = next(home, Inbox.class);
		// The Inbox's menu opens Settings, and the click returns true.
		assertTrue(shadowOf(inbox).clickMenuItem(R.id.menu_settings));
		ViewGroup list = next(inbox, Settings.class).findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Missing Assignments"));
		// Settings opened from the Inbox lists alert rows but none of the app-wide rows.
		assertFalse(texts(list), texts(list).contains("Log out") || texts(list).contains("Select language") || texts(list).contains("Rate this app"));
	}

	/** Log out forgets the user's alert settings: the next user's Settings shows his own. */
	@Test
	public void theNextUserSeesHisOwnAlerts() throws Exception {
		HomeScreen home = StartTest.logIn();
		deliverPushToken();
		ViewGroup list = openSettings(home).findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Missing Assignments"));
		// Turns the first user's trigger off.
		click(list, "Missing Assignments");
		String me = String.valueOf(PLUtil.getMyAccountID());
		waitFor(() -> trigger(me, "MissingAssignment") != null);
		// Log out is started by its broadcast rather than by the Settings row.
		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		waitFor(() -> !PLUtil.isLoggedIn());
		ViewGroup his = openSettings(AccountTest.logInAs("sortiz", "Ortiz123", "Casey Ortiz")).findViewById(android.R.id.list);
		waitFor(() -> texts(his).contains("Missing Assignments"));
		// The second user's trigger is on, so the first user's off setting did not carry over.
		assertTrue(checked(his, "Missing Assignments"));
	}

	/** Log out lands where HomeScreen sends a logged-out user of a district with public info (its home screen, logged out); change district on the chooser. */
	@Test
	public void logsOutAndChangesDistrict() throws Exception {
		HomeScreen home = StartTest.logIn();
		deliverPushToken();
		String token = FirebaseInstanceId.getInstance().getToken();
		// The device must be linked to the account on the server before log out, so its unlinking
		// below can be seen.
		waitFor(() -> StubServer.state().devices.containsKey(token) && StubServer.state().devices.get(token).has("accountID"));
		Settings settings = openSettings(home);
		click(settings.findViewById(android.R.id.list), "Log out");
		confirm();
		HomeScreen loggedOut = next(home, HomeScreen.class);
		assertFalse(PLUtil.isLoggedIn());
		// The logged-out home screen shows the public buttons and not the student's name.
		waitFor(() -> texts(loggedOut.findViewById(R.id.buttons)).contains("My Students"));
		assertFalse(texts(loggedOut.findViewById(R.id.buttons)).contains("Riley Parker"));
		// Log out removes the account from the device's record on the server.
		waitFor(() -> !StubServer.state().devices.get(token).has("accountID"));
		// the earlier home screens, never destroyed here, heard the broadcast too
		while (shadowOf(home).getNextStartedActivity() != null) ;

		Settings again = openSettings(loggedOut);
		// A logged-out user has no Log out row.
		assertFalse(texts(again.findViewById(android.R.id.list)).contains("Log out"));
		click(again.findViewById(android.R.id.list), "Change district");
		// Confirming the change returns to the district chooser and clears the stored host.
		confirm();
		next(loggedOut, ChooseDistrict.class);
		assertEquals(null, PLUtil.getVirtualHost());
	}
}
