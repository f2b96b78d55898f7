package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import stubserver.StubServer;

/** J11 follow schools and sources, first-run setup wizard; J16 app settings. */
@Config(qualifiers = "w400dp-h2000dp")
public class SettingsTest extends AppTest {

	static Settings openSettings(HomeScreen home) {
		click(home.findViewById(R.id.buttons), "Settings");
		return next(home, Settings.class);
	}

	/** Clicks the item of the newest list dialog that shows the text. */
	static void pick(String item) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().equals(item)) {
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + item);
	}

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
		Robolectric.buildService(FirebaseMessageServiceCommunity.class).create().get().onNewToken(FirebaseInstanceId.getInstance().getToken());
	}

	static JSONObject trigger(String owner, String type) {
		JSONObject mine = StubServer.state().triggers.get(owner);
		return mine == null ? null : mine.optJSONObject(type);
	}

	/** J16: from the home screen, an alert trigger off and a threshold changed stay so after a reload; a language is picked. */
	@Test
	public void changesAlertsAndLanguage() throws Exception {
		HomeScreen home = StartTest.logIn();
		deliverPushToken();
		Settings settings = openSettings(home);
		ViewGroup list = settings.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Missing Assignments"));
		assertTrue(checked(list, "Missing Assignments"));
		click(list, "Missing Assignments");
		click(list, "Assignment score below");
		pick("80%");
		String me = String.valueOf(PLUtil.getMyAccountID());
		waitFor(() -> trigger(me, "MissingAssignment") != null && trigger(me, "LowAssignmentScore") != null);
		waitFor(() -> SettingsManager.getJsonArray(Setting.TranslationLanguages) != null);
		settings.finish();

		// reloaded from the server
		SettingsManager.delete(Setting.AlertTriggers);
		Settings reloaded = openSettings(home);
		ViewGroup list2 = reloaded.findViewById(android.R.id.list);
		waitFor(() -> texts(list2).contains("80%"));
		assertFalse(checked(list2, "Missing Assignments"));

		click(list2, "Select language");
		pick("Español");
		assertEquals("es", SettingsManager.getString(Setting.SelectedLanguageID, ""));
		assertTrue(reloaded.isFinishing());
	}
}
