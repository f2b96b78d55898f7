/*
 * Tests messages and student alerts end to end: the push service as the manifest registers it, the
 * notifications it posts and their intents, the inbox, alert lists, and the read, viewed and
 * deleted marks the stub server keeps. A push runs onMessageReceived on its own thread, and the
 * tests poll with waitFor for database, notification and stub-server state. Screens started for
 * result are built by hand from the recorded intent, and their results handed back with
 * receiveResult. The @Before hook clears Inbox.isOnScreen before each test, so a value left set
 * cannot change what a push does.
 */
package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.model.Organization;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/** Messages (push, inbox, message pages) and student alerts. */
public class MessagesTest extends AppTest {

	@Before
	public void inboxOffScreen() {
		Inbox.isOnScreen = false; // a static the host's pause would reset
	}

	/** The messaging service the manifest declares for Firebase's messaging event, created as the host does. */
	static FirebaseMessagingService messagingService() throws Exception {
		// Resolves the service class through the package manager with the same action and package
		// the host uses, so whichever service the manifest registers is driven; setupService
		// creates it and runs onCreate.
		Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(event, 0);
		return Robolectric.setupService(Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class));
	}

	/** Delivers a push on a background thread, as the host does (the service blocks on the network). */
	static void push(FirebaseMessagingService service, String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		// Keys and values alternate; an odd count throws on the last key, which has no value.
		for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
		Thread host = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
		host.start();
		// Polls until the thread ends, so the push's work is finished before the next check; an
		// exception in the thread also ends it, and then only the checks that follow fail.
		waitFor(() -> !host.isAlive());
	}

	private static org.json.JSONObject message(int id) {
		org.json.JSONArray messages = StubServer.state().data.optJSONArray("messages");
		for (int i = 0; i < messages.length(); i++) {
			// The first message with that id; no match throws.
			if (messages.optJSONObject(i).optInt("messageID") == id) return messages.optJSONObject(i);
		}
		throw new AssertionError("no message " + id);
	}

	/** Whether the server holds the message as read by the viewer. */
	private static boolean readOnServer(int messageID, String viewer) {
		// The readBy array is turned into JSON text and searched for the quoted viewer, so viewer
		// "10" does not match inside "100"; with no array the text is "null" and the answer is
		// false.
		return String.valueOf(message(messageID).optJSONArray("readBy")).contains('"' + viewer + '"');
	}

	/** From the host: a token registers, a NewMessage push is shown, its notification opens and reads the message. */
	@Test
	public void pushedMessageOpensFromItsNotification() throws Exception {
		StartTest.logIn();
		FirebaseMessagingService service = messagingService();
		service.onNewToken("token-msgs");
		// Registering the token sends it to the server, which keeps the device under that token
		// with account 100, the account logged in above.
		waitFor(() -> StubServer.state().devices.containsKey("token-msgs") && StubServer.state().devices.get("token-msgs").optInt("accountID") == 100);

		push(service, "alertType", "NewMessage", "alertBody", "Homecoming week schedule", "messageID", "7005", "accountID", "100");
		Notification n = shadowOf(PLApplication.getNotificationManager()).getNotification("NewMessage", 100); // the type's fixed id
		assertNotNull(n);
		assertEquals("Homecoming week schedule", shadowOf(n).getContentText().toString());
		// The pushed message is stored in the database by the time the push returns.
		assertNotNull(DatabaseUtil.queryForId(InboxMessage.class, 7005));

		// The pending intent can hold a back stack; the last intent is the one for the message
		// page.
		Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
		MessageViewPager pager = Robolectric.buildActivity(MessageViewPager.class, opened[opened.length - 1]).setup().get();
		String shown = texts(pager.findViewById(R.id.message_pager));
		assertTrue(shown, shown.contains("Homecoming week schedule") && shown.contains("Spirit days run Monday through Friday"));
		// Opening marks the message read in the database at once; the server's mark is sent
		// separately, so it is polled.
		assertTrue(DatabaseUtil.queryForId(InboxMessage.class, 7005).getRead());
		waitFor(() -> readOnServer(7005, "100"));

		// clearing the notification forgets it
		RuntimeEnvironment.getApplication().sendBroadcast(shadowOf(n.deleteIntent).getSavedIntent());
		// Broadcasting the delete intent does what a dismissed notification does, and the stored
		// active notification is removed.
		waitFor(() -> DatabaseUtil.getActiveNotifications("NewMessage").isEmpty());
	}

	private static RecyclerView openInbox(HomeScreen home, Inbox[] inbox) {
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Messages"));
		click(home.findViewById(R.id.buttons), "Messages");
		// The activity goes out through the one-element array, since the list view is the return
		// value.
		inbox[0] = next(home, Inbox.class);
		return inbox[0].findViewById(android.R.id.list);
	}

	/** From the home screen: the inbox lists the messages and alert groups; a message opens and becomes read. */
	@Test
	public void inboxOpensAMessage() throws Exception {
		Inbox[] inbox = new Inbox[1];
		RecyclerView list = openInbox(StartTest.logIn(), inbox);
		waitFor(() -> texts(list).contains("Parent-teacher conferences"));
		String shown = texts(list);
		// Alert groups are listed among the messages.
		assertTrue(shown, shown.contains("Missing assignment") && shown.contains("Low cafeteria balance"));

		click(list, "Parent-teacher conferences");
		MessageViewPager pager = next(inbox[0], MessageViewPager.class);
		shown = texts(pager.findViewById(R.id.message_pager));
		assertTrue(shown, shown.contains("Grace Lin") && shown.contains("Conferences for Riley are open for sign-up"));
		assertTrue(DatabaseUtil.queryForId(InboxMessage.class, 7001).getRead());
		waitFor(() -> readOnServer(7001, "100"));
	}

	/** An alert group opens AlertList; a tapped alert opens its assignment; marking all viewed clears the group's count. */
	@Test
	public void alertGroupIsMarkedViewed() throws Exception {
		Inbox[] inbox = new Inbox[1];
		RecyclerView list = openInbox(StartTest.logIn(), inbox);
		waitFor(() -> texts(list).contains("Missing assignment"));
		click(list, "Missing assignment");
		// Tapping an alert group only records an AlertList start for result, so the list is built
		// from that intent.
		ShadowActivity.IntentForResult started = shadowOf(inbox[0]).getNextStartedActivityForResult();
		assertEquals("MissingAssignment", started.intent.getStringExtra("alertType"));
		AlertList alerts = Robolectric.buildActivity(AlertList.class, started.intent).setup().get();
		RecyclerView rows = alerts.findViewById(android.R.id.list);
		waitFor(() -> texts(rows).contains("Riley Parker") && texts(rows).contains("Avery Parker"));

		click(rows, "Riley Parker");
		// Tapping a row starts AccountAssignment and marks alert 9001 viewed on the server.
		assertEquals(AccountAssignment.class.getName(), shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> alert(9001).optBoolean("viewed"));
		// The result intent carries, under the alert type key, how many alerts were marked viewed.
		assertEquals(1, shadowOf(alerts).getResultIntent().getIntExtra("MissingAssignment", -1));
		click(rows, "Riley Parker"); // viewed already: the count stays
		assertEquals(1, shadowOf(alerts).getResultIntent().getIntExtra("MissingAssignment", -1));

		shadowOf(alerts).clickMenuItem(R.id.menu_edit);
		// Edit asks for confirmation; its positive button marks every alert viewed, including
		// 9002.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> alert(9002).optBoolean("viewed"));
		// AlertList's result is handed to the inbox as the platform would on return.
		shadowOf(inbox[0]).receiveResult(started.intent, shadowOf(alerts).getResultCode(), shadowOf(alerts).getResultIntent());
		// Once the group's count is cleared, its count line is empty, so its title is followed by
		// a blank line.
		waitFor(() -> texts(list).contains("Missing assignment\n\n"));
	}

	private static org.json.JSONObject alert(int id) {
		org.json.JSONArray alerts = StubServer.state().data.optJSONArray("alerts");
		// The first alert with that id; no match throws.
		for (int i = 0; i < alerts.length(); i++) {
			if (alerts.optJSONObject(i).optInt("id") == id) return alerts.optJSONObject(i);
		}
		throw new AssertionError("no alert " + id);
	}

	/** The service's choice by alertType: alerts open AlertList (counted when several), others' and unknown pushes are dropped, a status change refreshes the schools. */
	@Test
	public void serviceChoosesByAlertType() throws Exception {
		// Points the app's requests at the stub server's host; this test never logs in.
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		FirebaseMessagingService service = messagingService();
		push(service, "alertType", "MissingAssignment", "alertBody", "Riley is missing Lab report");
		// Alerts of this type post under this fixed id.
		Notification n = shadowOf(PLApplication.getNotificationManager()).getNotification("MissingAssignment", 103);
		Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(AlertList.class.getName(), opened[opened.length - 1].getComponent().getClassName());
		assertEquals("MissingAssignment", opened[opened.length - 1].getStringExtra("alertType"));

		push(service, "alertType", "MissingAssignment", "alertBody", "Avery is missing Essay");
		n = shadowOf(PLApplication.getNotificationManager()).getNotification("MissingAssignment", 103);
		// A second alert of the same type replaces the text with the count of new alerts.
		assertEquals("2 new alerts: Missing assignment", shadowOf(n).getContentText().toString());

		push(service, "alertType", "MissingAssignment", "alertBody", "For someone else", "accountID", "100");
		push(service, "alertType", "NoSuchType", "alertBody", "Unknown");
		assertEquals(2, DatabaseUtil.getActiveNotifications("MissingAssignment").size());
		// The pushes above add nothing: there are still two active MissingAssignment records and
		// one posted notification.
		assertEquals(1, shadowOf(PLApplication.getNotificationManager()).size());

		// School 13 is not stored until the status-change push fetches it.
		assertNull(Organization.get(13));
		push(service, "alertType", "OrgStatusChange", "alertBody", "Willow Creek is closed", "orgID", "13");
		assertEquals("Closed", Organization.get(13).getStatusName());
		// Its notification id is read from the stored active notification rather than being a
		// fixed one.
		n = shadowOf(PLApplication.getNotificationManager()).getNotification("OrgStatusChange", DatabaseUtil.getActiveNotifications("OrgStatusChange").get(0).getNotificationID());
		opened = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(13, opened[opened.length - 1].getIntExtra("orgID", 0));
	}

	/** FirebaseMessageServiceBase's cache drops a repeated push until its entry expires. */
	@Test
	public void duplicatePushIsDroppedUntilItsCacheEntryExpires() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		FirebaseMessagingService service = messagingService();
		push(service, "alertType", "CafeteriaBalance", "alertBody", "Balance is low");
		push(service, "alertType", "CafeteriaBalance", "alertBody", "Balance is low");
		// The identical second push is dropped, so only one active notification is stored.
		assertEquals(1, DatabaseUtil.getActiveNotifications("CafeteriaBalance").size());

		org.json.JSONObject cache = SettingsManager.getJsonObject(Setting.NotificationCache);
		// Giving the first cached entry a long-past time makes it expired, so the next identical
		// push is shown and a second record is stored.
		cache.put(cache.keys().next(), "2000-01-01 00:00:00");
		SettingsManager.setJsonObject(Setting.NotificationCache, cache);
		push(service, "alertType", "CafeteriaBalance", "alertBody", "Balance is low");
		assertEquals(2, DatabaseUtil.getActiveNotifications("CafeteriaBalance").size());
	}

	/** An empty inbox shows its empty text; a message pushed while it is on screen reloads it instead of notifying; mark all read, delete all. */
	@Test
	public void emptyInboxShowsNewMessagesWhileOnScreen() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		// Following organization 12 makes the inbox load that school's messages; the inbox is
		// started directly, without logging in.
		SettingsManager.setIntegerSet(Setting.InboxFollowing, Collections.singleton(12));
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		// The empty text is checked only after loading ends, so it is not read mid-load.
		waitFor(() -> !inbox.isLoading());
		assertEquals("No messages", ((TextView) inbox.findViewById(android.R.id.empty)).getText().toString());
		assertTrue(inbox.findViewById(android.R.id.empty).isShown());

		StubServer.state().data.getJSONArray("messages").put(new org.json.JSONObject().put("messageID", 7901).put("organizationID", 12)
				.put("sender", "Maple Ridge Elementary School").put("subject", "Picture day").put("date", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')).put("message", "<p>Smile!</p>"));
		push(messagingService(), "alertType", "NewMessage", "alertBody", "Picture day", "messageID", "7901");
		RecyclerView list = inbox.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Picture day"));
		// With the inbox on screen, the push reloads it and posts no notification.
		assertEquals(0, shadowOf(PLApplication.getNotificationManager()).size());

		shadowOf(inbox).clickMenuItem(R.id.menu_edit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Marking all read sends the mark with viewer "anon", since nobody is logged in.
		waitFor(() -> readOnServer(7901, "anon"));
		shadowOf(inbox).clickMenuItem(R.id.menu_trash);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting all records the viewer in the message's deletedBy on the server.
		waitFor(() -> String.valueOf(message(7901).optJSONArray("deletedBy")).contains("anon"));
		assertTrue(inbox.findViewById(android.R.id.empty).isShown());
	}

	/** A message with a recording loads it from the server into the page's player, which plays it. */
	@Test
	public void messagePlaysItsAudio() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		SettingsManager.setIntegerSet(Setting.InboxFollowing, Collections.singleton(1));
		// The shadow player needs media info for each source; this gives every source a 12500 ms
		// length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(12500, 0)); // the device plays any recording
		Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
		RecyclerView list = inbox.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Weather update: late start tomorrow"));
		click(list, "Weather update");
		MessageViewPager pager = next(inbox, MessageViewPager.class);
		// The player is looked up inside the message pager, the page that holds this message.
		View player = pager.findViewById(R.id.message_pager).findViewById(R.id.message_audio);
		assertTrue(player.isShown());
		// 12500 ms is 12.5 seconds, shown with the whole seconds, so the total duration label ends
		// in "12".
		waitFor(() -> ((TextView) player.findViewById(R.id.total_duration)).getText().toString().endsWith("12"));
		player.findViewById(R.id.btnStart).performClick();
		// After start is pressed, the row shown during playback is visible.
		assertTrue(player.findViewById(R.id.message_audio_play_row).isShown());
	}
}
