package com.melnofen.community.fsusd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import stubserver.StubServer;

/** The anonymous tip line. */
public class TipLineTest extends AppTest {

	@Test
	public void sendsAnAnonymousTipWithACategoryAndAPhoto() throws Exception {
		TipLine tip = openTipLine();
		tip.findViewById(R.id.tip_category).performClick();
		// Item 1 of the category list is stored as "Safety concern".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((EditText) tip.findViewById(R.id.tip_text)).setText("Someone is selling vapes by the gym.");
		// Granted before the camera item is clicked, so the click goes on to start the picker
		// answered below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(tip).clickMenuItem(R.id.ab_camera);
		Intent pick = shadowOf(tip).getNextStartedActivity();
		File photo = new File(tip.getCacheDir(), "gallery.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Any non-empty PNG will do; the check is only that photoBytes is above 0.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Answers the picker as if a gallery had returned the file's URI.
		shadowOf(tip).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor(() -> tip.findViewById(R.id.tip_snapshot).isShown());

		JSONObject stored = send(tip, "Fairview Springs Unified School District");
		assertEquals("Safety concern", stored.getString("category"));
		assertTrue(stored.getBoolean("anonymous"));
		assertFalse(stored.has("name"));
		assertTrue(stored.getInt("photoBytes") > 0);
	}

	@Test
	public void aTipWithTheNameGivenCarriesItTheChosenOrganizationAndTheLocation() throws Exception {
		TipLine tip = openTipLine();
		// The tipper fields stay hidden while the tip is anonymous; the switch below reveals them.
		assertFalse(tip.findViewById(R.id.tip_tipper).isShown());
		tip.findViewById(R.id.tip_anonymous).performClick();
		assertTrue(tip.findViewById(R.id.tip_tipper).isShown());
		tip.findViewById(R.id.tip_target_organization).performClick();
		Intent choose = shadowOf(tip).getNextStartedActivity();
		TipLineOrgChooser chooser = Robolectric.buildActivity(TipLineOrgChooser.class, choose).setup().get();
		RecyclerView orgs = chooser.findViewById(android.R.id.list);
		waitFor(() -> texts(orgs).contains("Fairview High School"));
		click(orgs, "Fairview High School");
		// The chooser was built apart from the tip line, so its result is handed back by hand.
		shadowOf(tip).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.52);
		here.setLongitude(-122.01);
		// The last known fix is set, and permissions granted, before the location button reads
		// them.
		shadowOf((LocationManager) tip.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		tip.findViewById(R.id.tip_location).performClick();
		waitFor(() -> tip.findViewById(R.id.tip_map).isShown());
		((EditText) tip.findViewById(R.id.tip_text)).setText("A fight is planned after the game.");
		((EditText) tip.findViewById(R.id.name)).setText("Jordan Parker");
		((EditText) tip.findViewById(R.id.phone)).setText("555-1234");
		// "555-1234" is refused; "1 (555) 201-4477" is accepted and stored as 5552014477, with the
		// leading 1 and punctuation dropped.
		assertEquals(tip.getString(R.string.Please_provide_a_valid_phone_number), submit(tip));

		((EditText) tip.findViewById(R.id.phone)).setText("1 (555) 201-4477");
		JSONObject stored = send(tip, "Fairview High School");
		assertFalse(stored.getBoolean("anonymous"));
		assertEquals("Jordan Parker", stored.getString("name"));
		assertEquals("5552014477", stored.getString("phoneNumber"));
		// 31 is the id of Fairview High School, the organization chosen above.
		assertEquals(31, stored.getInt("organizationID"));
		assertEquals("37.52", stored.getString("latitude"));
	}

	@Test
	public void refusesAnEmptyTipAndTipsWithoutTheIdentityTheDistrictRequires() throws Exception {
		PLUtil.setVirtualHost("fsusd.schoolportal.example");
		// Settings are written before the activity is built so that it reads them on creation.
		SettingsManager.setStringList(Setting.TipCategories, Arrays.asList("Bullying", "Other"));
		SettingsManager.setBoolean(Setting.TipLineShow911Alert, false);
		// Tip count before the refusals; it must be unchanged at the end, showing that no refused
		// tip reached the server.
		int held = StubServer.tips().length();
		TipLine tip = Robolectric.buildActivity(TipLine.class).setup().get();
		assertEquals(tip.getString(R.string.please_provide_description), submit(tip));

		// With identity forced, the anonymous switch is gone; a missing name and a missing phone
		// or e-mail give two messages joined by a newline.
		SettingsManager.setBoolean(Setting.TipLineForceIdentity, true);
		TipLine identified = Robolectric.buildActivity(TipLine.class).setup().get();
		assertEquals(View.GONE, identified.findViewById(R.id.tip_anonymous).getVisibility());
		((EditText) identified.findViewById(R.id.tip_text)).setText("Broken glass on the playground.");
		assertEquals(identified.getString(R.string.Please_provide_name) + "\n" + identified.getString(R.string.Please_provide_either_phone_or_email), submit(identified));
		((EditText) identified.findViewById(R.id.name)).setText("Jordan Parker");
		((EditText) identified.findViewById(R.id.email)).setText("jordan@example");
		assertEquals(identified.getString(R.string.Please_provide_a_valid_email_address), submit(identified));
		assertEquals(held, StubServer.tips().length());
	}

	/** Opens the tip line from the home screen, past its 911 notice. */
	private static TipLine openTipLine() throws Exception {
		SettingsManager.setBoolean(Setting.SetupWizardShown, true);
		HomeScreen home = StartTest.chooseDistrict();
		// The home screen has loaded the district's organizations, which the tip line needs.
		waitFor(() -> Organization.get(1) != null); // the home screen has loaded the district's organizations
		click(home.findViewById(R.id.buttons), "Tip Line");
		TipLine tip = next(home, TipLine.class);
		// The 911 notice is the first dialog the tip line shows.
		assertEquals("If this is an emergency, call 911.", message());
		return tip;
	}

	/** Submits the tip and returns the message the tip line shows. */
	private static String submit(TipLine tip) {
		tip.findViewById(R.id.tip_submit).performClick();
		return message();
	}

	/** Sends the tip, sees the receipt naming the organization, and returns the tip as the server holds it. */
	private static JSONObject send(TipLine tip, String org) throws Exception {
		tip.findViewById(R.id.tip_submit).performClick();
		// The progress dialog counts as no message, so this waits until the receipt replaces it.
		waitFor(() -> message() != null && message().startsWith("Thank you"));
		assertTrue(message(), message().matches("Thank you. Tip #\\d+ was sent to " + org + "\\."));
		JSONArray tips = StubServer.tips();
		JSONObject stored = tips.getJSONObject(tips.length() - 1);
		// The trailing space stops tip #1 from matching a receipt for #12.
		assertTrue(message().contains("#" + stored.getInt("id") + " "));
		assertEquals(((EditText) tip.findViewById(R.id.tip_text)).getText().toString(), stored.getString("text"));
		return stored;
	}

	/** The message of the latest dialog other than a progress dialog, or null. */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Progress dialogs give null, so waits on message() pass over the spinner.
		return dialog == null || dialog instanceof ProgressDialog ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
