/*
 * Tests of a logged-in parent editing the profile: photo upload, adding and deleting an email
 * address with its delivery preferences, changing the password, checking and saving addresses, and
 * keeping a required delivery method. Helpers open screens as the app would, fill fields and press
 * Done or OK, and the results are read back from the server state through me() and
 * deliveryPreferences, both for account 100. dialog() and choice() poll until the UI is ready, so
 * the steps of each test run in the order a user takes them.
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
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import net.dorrilin.common.AccountEdit;
import net.dorrilin.common.AccountEditDeliveryAddress;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.UserDeliveryPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** My profile: photo, delivery addresses, password, delivery preferences. */
public class ProfileTest extends AppTest {

	/** The seed parent's account on the server. */
	static JSONObject me() {
		// The first entry of the server's accounts array is the logged-in parent's, so edits are
		// read back from it.
		return StubServer.state().data.optJSONArray("accounts").optJSONObject(0);
	}

	static AlertDialog dialog() {
		// Progress dialogs are skipped, since a save can show one before its result, so callers
		// get the message or confirmation dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types into the change-password dialog and presses OK. */
	static void changePassword(AlertDialog dialog, String current, String updated) {
		((EditText) dialog.findViewById(R.id.current)).setText(current);
		((EditText) dialog.findViewById(R.id.updated)).setText(updated);
		((EditText) dialog.findViewById(R.id.confirm)).setText(updated);
		// Toasts are cleared first, so callers can wait for the toast this press raises rather
		// than an earlier one.
		ShadowToast.reset();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Opens a category's delivery method on the preferences screen and gives the row of one of its choices. */
	static CheckedTextView choice(UserDeliveryPreferences prefs, String category, int method, String text) {
		// Every row naming the category gets its method button clicked, which lists that method's
		// address choices.
		ViewGroup list = prefs.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains(category));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(category)) list.getChildAt(i).findViewById(method).performClick();
		}
		// The choice rows appear only after the click, so the list is polled for the choice text.
		waitFor(() -> texts(list).contains(text));
		// Takes the first checkable row with the text, so a header carrying the same text is
		// passed over.
		for (int i = 0; ; i++) {
			if (list.getChildAt(i) instanceof CheckedTextView && texts(list.getChildAt(i)).contains(text)) return (CheckedTextView) list.getChildAt(i);
		}
	}

	static CheckedTextView pushChoice(UserDeliveryPreferences prefs, String category) {
		// Push choices are reached through the app button and carry this fixed label.
		return choice(prefs, category, R.id.appButton, "Receive push notifications");
	}

	/** Fills the add/edit address screen and presses Done. */
	static AccountEditDeliveryAddress save(Intent extras, String... fields) {
		// Opens the address editor for account 100; the extras choose an address type to add or an
		// address id to edit.
		AccountEditDeliveryAddress screen = AccountTest.open(AccountEditDeliveryAddress.class, 100, extras);
		int[] ids = {R.id.row_text, R.id.addressLine2, R.id.addressCity, R.id.addressState, R.id.addressPostal};
		for (int i = 0; i < fields.length; i++) ((EditText) screen.findViewById(ids[i])).setText(fields[i]);
		// Dialogs are reset before Done, so dialog() finds only the message this save raises.
		ShadowAlertDialog.reset();
		// Done sits in the action bar's custom view, not in the menu.
		screen.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		return screen;
	}

	@Test
	public void editsMyProfile() throws Exception {
		HomeScreen home = StartTest.logIn();
		click(home.findViewById(R.id.buttons), "Jordan Parker");
		AccountInfo info = next(home, AccountInfo.class);
		waitFor(() -> texts(info.findViewById(R.id.rows)).contains("Edit profile"));
		click(info.findViewById(R.id.rows), "Edit profile");
		AccountEdit edit = next(info, AccountEdit.class);
		waitFor(() -> texts(edit.findViewById(R.id.emails)).contains("jordan.parker@example.com"));

		// photo: the gallery returns a picture
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Tapping the photo starts a picture chooser, which the test answers with a file.
		edit.findViewById(R.id.profileImage).performClick();
		Intent chooser = shadowOf(edit).getNextStartedActivity();
		// A small real PNG is written to the cache, so the app has an image it can read and
		// upload.
		File picture = new File(edit.getCacheDir(), "picked.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture);
		// The file comes back as the chooser's result, which starts the upload.
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The server stores the upload under a profile path that starts with the account id.
		waitFor(() -> me().optString("profilePicURL").contains("/files/profile/100-"));

		// a new email address, then the delivery preferences the app opens for it: Attendance's push switched off
		click(edit.findViewById(R.id.emails), "Add email");
		AccountEditDeliveryAddress add = next(edit, AccountEditDeliveryAddress.class);
		((EditText) add.findViewById(R.id.row_text)).setText("jordan.work@example.com");
		// Done finishes the add screen; its result code and intent are then passed to the edit
		// screen with receiveResult.
		add.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
		waitFor(add::isFinishing);
		shadowOf(edit).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// A new address's result makes the edit screen open the delivery preferences.
		UserDeliveryPreferences prefs = next(edit, UserDeliveryPreferences.class);
		CheckedTextView push = pushChoice(prefs, "Attendance");
		// Push starts on for Attendance, so the click turns it off.
		assertTrue(push.isChecked());
		push.performClick();
		shadowOf(prefs).clickMenuItem(R.id.menu_save);
		// Both finishing and the server holding preferences for account 100 are awaited, so the
		// next check reads saved data.
		waitFor(() -> prefs.isFinishing() && StubServer.state().deliveryPreferences.containsKey(100));
		// A fresh preferences screen reloads what was saved, and Attendance push now reads
		// unchecked.
		assertFalse(pushChoice(Robolectric.buildActivity(UserDeliveryPreferences.class).setup().get(), "Attendance").isChecked());
		// A fresh edit screen built from the same intent reloads the emails.
		AccountEdit again = Robolectric.buildActivity(AccountEdit.class, edit.getIntent()).setup().get();
		ViewGroup emails = again.findViewById(R.id.emails);
		waitFor(() -> texts(emails).contains("jordan.work@example.com"));

		// delete it
		for (int i = 0; i < emails.getChildCount(); i++) {
			// Delete is clicked on each row with that address, then the confirmation dialog is
			// accepted.
			if (texts(emails.getChildAt(i)).contains("jordan.work@example.com")) emails.getChildAt(i).findViewById(R.id.delete).performClick();
		}
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !texts(emails).contains("jordan.work@example.com"));
		// The server's account JSON no longer holds the address at all.
		assertFalse(me().toString().contains("jordan.work@example.com"));

		// the password: a wrong current one is refused, the right one changes it
		again.findViewById(R.id.changePassword).performClick();
		AlertDialog password = dialog();
		// The wrong current password is refused with a toast.
		changePassword(password, "wrong", "Falcons2024");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The current password is incorrect.", ShadowToast.getTextOfLatestToast());
		// a new password corrected after its confirmation was typed matches it
		((EditText) password.findViewById(R.id.current)).setText("Parent123");
		((EditText) password.findViewById(R.id.updated)).setText("Falcons20");
		((EditText) password.findViewById(R.id.confirm)).setText("Falcons2024");
		((EditText) password.findViewById(R.id.updated)).setText("Falcons2024");
		// Fields are checked at OK with their final values, so the same new password in both
		// fields passes.
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Password changed".equals(ShadowToast.getTextOfLatestToast()));
		// A new login screen finishing with the new password shows the server changed it.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		StartTest.typePassword(login, "jparker", "Falcons2024");
		waitFor(login::isFinishing);
	}

	@Test
	public void addressesAreCheckedAndSentByType() throws Exception {
		// Logs in as the parent, picking the named student.
		AccountTest.logInAs("jparker", "Parent123", "Riley Parker");
		// Spaces alone count as no value.
		save(new Intent().putExtra("addressType", "EMAIL"), "  ");
		assertEquals("You must provide a value.", shadowOf(dialog()).getMessage().toString());
		// An address with nothing after the @ fails the email check.
		save(new Intent().putExtra("addressType", "EMAIL"), "jordan@");
		assertEquals("That email address is not valid.", shadowOf(dialog()).getMessage().toString());

		AccountEditDeliveryAddress postal = save(new Intent().putExtra("addressType", "ADDRESS"), "12 Main St", "Apt 4", "Fairview Springs", "CA", "94533");
		waitFor(postal::isFinishing);
		// Adding by type reports a new address; editing by id below reports false.
		assertTrue(shadowOf(postal).getResultIntent().getBooleanExtra("isNewAddress", false));
		// The server keeps the five postal fields under these keys, in this order.
		assertTrue(me().toString(), me().toString().contains("\"addressLine1\":\"12 Main St\",\"addressLine2\":\"Apt 4\",\"city\":\"Fairview Springs\",\"state\":\"CA\",\"postCode\":\"94533\""));

		// an existing phone number is edited in place
		AccountEditDeliveryAddress phone = save(new Intent().putExtra("deliveryAddressID", 502L), "(555) 555-0199");
		waitFor(phone::isFinishing);
		assertFalse(shadowOf(phone).getResultIntent().getBooleanExtra("isNewAddress", true));
		// The typed number is stored as digits only, e.g. (555) 555-0199 becomes 5555550199, and
		// the address keeps its id, type and location.
		assertTrue(me().toString(), me().toString().contains("{\"id\":502,\"addressType\":\"PhoneNumber\",\"location\":\"Mobile\",\"phoneNumber\":\"5555550199\"}"));
	}

	@Test
	public void preferencesKeepARequiredMethodAndSendTheChosenAddresses() throws Exception {
		AccountTest.logInAs("jparker", "Parent123", "Riley Parker");
		// The preferences screen is built directly after login.
		UserDeliveryPreferences prefs = Robolectric.buildActivity(UserDeliveryPreferences.class).setup().get();
		// Emergencies require a phone call: its only phone cannot be switched off
		CheckedTextView phone = choice(prefs, "Emergencies", R.id.phoneButton, "5555550100");
		// Unchecking the category's only phone raises a dialog, and the row stays checked.
		phone.performClick();
		assertEquals("You must select at least one phone.", shadowOf(dialog()).getMessage().toString());
		assertTrue(phone.isChecked());
		// Clicking this email choice turns it off, leaving that category's email list empty.
		choice(prefs, "General announcements", R.id.emailButton, "jordan.parker@example.com").performClick();
		shadowOf(prefs).clickMenuItem(R.id.menu_save);
		waitFor(() -> StubServer.state().deliveryPreferences.containsKey(100));
		JSONObject saved = StubServer.state().deliveryPreferences.get(100);
		// Categories are keyed by id: category 1 keeps its phone, SMS and email addresses by id,
		// with phone 502 still present, and category 3's email list is now empty.
		assertEquals("[502] [503] [501] []", saved.optJSONObject("1").optJSONArray("phone") + " " + saved.optJSONObject("1").optJSONArray("sms")
				+ " " + saved.optJSONObject("1").optJSONArray("email") + " " + saved.optJSONObject("3").optJSONArray("email"));
		// Push for category 3 stays on; turning its email off left it alone.
		assertTrue(saved.optJSONObject("3").optBoolean("pushNotification"));
	}
}
