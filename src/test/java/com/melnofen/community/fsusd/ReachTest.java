package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;
import com.melnofen.community.fsusd.services.FirebaseMessageServiceCommunity;

import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Reach two-way messages, from the home screen's Reach button and from a Reach push. */
public class ReachTest extends AppTest {

	@Test
	public void theParentOpensReachFromHomeAndFromAPush() throws Exception {
		HomeScreen home = StartTest.logIn();
		ViewGroup buttons = home.findViewById(R.id.buttons);
		// The button's texts come joined by newlines, so the label is followed by the unread
		// count.
		waitFor(() -> texts(buttons).contains("Reach\n2\n"));
		click(buttons, "Reach");
		ReachParentActivity reach = next(home, ReachParentActivity.class);
		assertEquals("https://reach.schoolapp.example/", shadowOf(NewsTest.webView(reach.getWindow().getDecorView())).getLastLoadedUrl());

		FirebaseMessageServiceCommunity service = Robolectric.setupService(FirebaseMessageServiceCommunity.class);
		RemoteMessage push = new RemoteMessage(Map.of("alertType", "ReachNotification", "alertBody", "See you at conferences", "accountID", "100",
				"orgName", "Oak Grove Elementary School", "userName", "tlin", "badgeCount", "3", "messageID", "77", "redirectUrl", "channels/12/messages/77"));
		// Firebase calls onMessageReceived off the main thread; this thread does the same, and the
		// test waits for it to end before reading the notification.
		Thread delivery = new Thread(() -> service.onMessageReceived(push));
		delivery.start();
		waitFor(() -> !delivery.isAlive());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the push's alertType as tag and its messageID, 77, as
		// id.
		Notification notification = shadowOf(manager).getNotification("ReachNotification", 77);
		// The push's badgeCount replaces the count shown before, 2 becomes 3.
		assertEquals(3, PLUtil.getReachBadgeCount());
		waitFor(() -> texts(buttons).contains("Reach\n3\n"));
		// tapping the notification opens Reach over the home screen
		Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
		// The saved intents form a back stack: HomeScreen first, so leaving Reach lands on home.
		assertEquals(HomeScreen.class.getName(), stack[0].getComponent().getClassName());
		ReachParentActivity fromPush = Robolectric.buildActivity(ReachParentActivity.class, stack[stack.length - 1]).setup().get();
		assertEquals("https://reach.schoolapp.example/channels/12/messages/77", shadowOf(NewsTest.webView(fromPush.getWindow().getDecorView())).getLastLoadedUrl());

		// messages read in Reach: back on the home screen, the count is asked again
		for (int i = 0; i < StubServer.state().data.getJSONArray("accounts").length(); i++) {
			JSONObject account = StubServer.state().data.getJSONArray("accounts").getJSONObject(i);
			if (account.getInt("id") == PLUtil.getMyAccountID()) account.put("reachUnread", 1);
		}
		// Returning to the home screen, not a new push, is what makes it ask for the count.
		InstrumentationRegistry.getInstrumentation().callActivityOnRestart(home);
		waitFor(() -> texts(buttons).contains("Reach\n1\n"));
	}

	@Test
	public void aUserWithoutReachHasNoReachButton() throws Exception {
		// the parent with Reach logs out first
		HomeScreen parent = StartTest.logIn();
		waitFor(() -> texts(parent.findViewById(R.id.buttons)).contains("Reach"));
		PLUtil.sendBroadcast("BROADCAST_LOG_OUT");
		waitFor(() -> !PLUtil.isLoggedIn());
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_input)).setText("sortiz");
		// The password field appears only after the passcode step; typing before then would have
		// nothing to fill.
		login.findViewById(R.id.passcode_button).performClick();
		waitFor(() -> login.findViewById(R.id.password_layout).isShown());
		((EditText) login.findViewById(R.id.password)).setText("Ortiz123");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> login.isFinishing());
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// The user's name shows once the buttons have loaded; checking for no Reach before that
		// would pass on an empty screen.
		waitFor(() -> texts(home.findViewById(R.id.buttons)).contains("Sam Ortiz"));
		assertTrue(PLUtil.isLoggedIn());
		assertFalse(texts(home.findViewById(R.id.buttons)).contains("Reach"));
	}
}
