/*
 * Runs the login screen logic: it takes typed credentials or a single input, runs background tasks
 * that call Api, and hands the results to shared handlers. attemptLogin and attemptNewLogin start
 * BasicLoginTask, whose JSON result goes to processSuccessfulLogin. attemptOTPRequest starts
 * OTPRequestTask, whose JSON goes to processInputValidation, which then calls the subclass hooks
 * performPasscodeLogin or performTraditionalLogin. A successful SAML return starts GetUserData.
 * All three tasks share loadingDialog: each one sets its own cancel listener in onPreExecute and
 * clears it when it finishes. The text fields read here are never assigned in this class.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;

import java.util.concurrent.ExecutionException;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginBase extends PLActivity {

	/**
	 * Request code used by samlLogin and checked in onActivityResult to recognise a return from
	 * SamlAuth.
	 */
	public static final int REQUEST_CODE_SAML_AUTH = 100;

	protected BasicLoginTask basicLoginTask;
	protected ProgressDialog loadingDialog;
	protected EditText usernameField, passwordField;
	protected EditText loginInputField;
	protected EditText loginPasswordField;
	protected Button loginBtn;
	protected TextView labelInputField;
	protected TextView labelCountryCode;
	protected boolean hideChangeDistrict;
	protected boolean isReload;
	protected LinearLayout passwordLayout;
	protected OTPRequestTask otpRequestTask;
	protected String mType;
	protected LinearLayout thirdPartyOptions;
	/**
	 * Input from the latest attemptOTPRequest, kept so the OTP response handler can pass it to the
	 * subclass hooks.
	 */
	private String mInput;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The "hideBack" extra removes up navigation, so the caller can present this screen
		// without a way back.
		if (intent.getBooleanExtra("hideBack", false)) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
			}
		}

		// Created once and reused by every task below; only OTPRequestTask changes its message.
		loadingDialog = PLUtil.getProgressDialog(this, getString(R.string.logging_in), true);
	}

	@Override
	protected void onDestroy() {
		// Only basicLoginTask is cancelled here; cancel(false) does not interrupt the thread, but
		// AsyncTask then skips onPostExecute, so no dialog is shown on a destroyed activity.
		if (basicLoginTask != null && basicLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
			basicLoginTask.cancel(false);
		}

		if (loadingDialog != null) {
			// The listener is cleared so the dialog no longer refers to a task's cancel callback.
			loadingDialog.setOnCancelListener(null);
			loadingDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (!hideChangeDistrict) {
			menu.add(Menu.NONE, R.id.menu_change_district, Menu.NONE, R.string.change_district).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return from SamlAuth continues; a cancelled SSO screen leaves the login
		// form as it was. GetUserData fetches the user without credentials.
		if (requestCode == REQUEST_CODE_SAML_AUTH && resultCode == RESULT_OK) {
			new GetUserData().execute();
		}
	}

	protected void setupHeaderText()
	{
		// The header is left untouched when no valid organisation name is stored.
		if (PLUtil.validateString(PLUtil.getOrgName())) {
			TextView schoolNameField = findViewById(R.id.school_name);
			schoolNameField.setText(PLUtil.getOrgName());
		}
	}

	/**
	 * Starts a login with the contents of the username and password fields
	 */
	public void attemptLogin(View v)
	{
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();

		// Both values must pass validateString. A running task is cancelled first, so only the
		// newest attempt reaches onPostExecute.
		if (PLUtil.validateString(username) && PLUtil.validateString(password)) {
			if (basicLoginTask != null) {
				basicLoginTask.cancel(false);
			}

			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(username, password);
		} else {
			showErrorDialog(getString(R.string.Please_provide_login_info));
		}
	}

	/**
	 * Same flow as attemptLogin, but the caller supplies the values instead of the fields.
	 */
	public void attemptNewLogin(String input, String password){
		if (PLUtil.validateString(input) && PLUtil.validateString(password)) {
			if (basicLoginTask != null) {
				basicLoginTask.cancel(false);
			}

			basicLoginTask = new BasicLoginTask();
			basicLoginTask.execute(input, password);
		}else{
			showErrorDialog(getString(R.string.Please_provide_login_info));
		}
	}

	public void samlLogin(View view){
		PLUtil.analyticsSendView("Login - Saml");

		Intent i = new Intent(this, SamlAuth.class);
		// The title falls back to "Single Sign-On" when no label is configured.
		i.putExtra("title", SettingsManager.getString(Setting.SamlSsoLabel, "Single Sign-On"));
		startActivityForResult(i, REQUEST_CODE_SAML_AUTH);
	}

	protected class BasicLoginTask extends AsyncTask<String, Void, Object>
	{
		@Override
		protected void onPreExecute() {

			// Same dialog is used for orgcheck and login check loading
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					BasicLoginTask.this.cancel(false);
				}
			});
			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... args)
		{
			// The is_mcs resource decides whether the host must first be checked and anonymous
			// organisation info loaded before the user request.
			boolean isMCS = PLApplication.getContext().getResources().getBoolean(R.bool.is_mcs);

			if (isMCS) {
				boolean isOrgReachable = PLUtil.isHostReachable(PLUtil.getVirtualHost());
				if (!isOrgReachable) {
					return "Unable to contact virtual host. Please check the host and try again.";
				}
				JSONObject orgAnonInfo = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();

				// Stores data in memory
				Data.processOrgAnonInfo(orgAnonInfo);
			}


			try {
				// Blocks on the Volley future. This method returns either the response JSONObject
				// or a String error, and onPostExecute tells them apart by type.
				JSONObject resp = Api.UserGet(args[0], args[1], new VolleyFuture<JSONObject>()).get();
				// If the task was cancelled while waiting, the login ID is not stored and control
				// falls through to the generic error return, which is not delivered.
				if (!isCancelled()) {
					PLUtil.setLoginID(args[0]);
					return resp;
				}
			} catch (InterruptedException | ExecutionException e) {
				// A failed request wrapping AuthFailureError maps to invalid_login_info; any other
				// failure falls through to loading_error.
				if (e.getCause() instanceof AuthFailureError) {
					return getString(R.string.invalid_login_info);
				}
			}
			return getString(R.string.loading_error);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String error;
			if (result == null) {
				error = getString(R.string.loading_error);
			} else if (result instanceof String) {
				error = (String)result;
			} else {
				// processSuccessfulLogin returns null on success, so no dialog is shown.
				error = processSuccessfulLogin((JSONObject)result);
			}
			if (error != null) {
				showErrorDialog(error);
			}
		}
	}

	protected void attemptOTPRequest(String input){

		if (PLUtil.validateString(input)) {
			mInput = input;
			// Both flags stay true until OTPRequestTask.onPostExecute resets them.
			PLUtil.setOTPRequest(true);
			PLUtil.setOTPRequestTask(true);

			if (otpRequestTask != null) {
				otpRequestTask.cancel(false);
			}

			otpRequestTask = new OTPRequestTask();
			otpRequestTask.execute(input);
		} else {
			showErrorDialog("Please provide valid input");
		}
	}

	public class OTPRequestTask extends AsyncTask<String, Void, Object>
	{
		protected OTPRequestTask() {}

		@Override
		protected void onPreExecute() {

			// Same dialog is used for orgcheck and login check loading
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					OTPRequestTask.this.cancel(false);
				}
			});
			loadingDialog.setMessage("Validating ... ");

			loadingDialog.show();
		}

		@Override
		protected Object doInBackground(String... args)
		{
			boolean isOrgReachable = PLUtil.isHostReachable(PLUtil.getVirtualHost());

			if (!isOrgReachable) {
				return "Unable to contact virtual host. Please check the host and try again.";
			}

			try{
				// The input is stored as the login ID before the request, whether or not the
				// request succeeds.
				PLUtil.setLoginID(args[0]);

				JSONObject result = Api.RequestOTPInfo(args[0],new VolleyFuture<JSONObject>()).getOrNull();

				// A null response becomes the loading_error string, so onPostExecute shows an
				// error dialog.
				return result == null ? getString(R.string.loading_error) : result;

			}catch(Exception e){
				if (e.getCause() instanceof AuthFailureError) {
					return getString(R.string.invalid_login_info);
				}else{
					return getString(R.string.loading_error);
				}
			}
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The flags are reset before the result is inspected, so they are cleared on success
			// and on error alike.
			PLUtil.setOTPRequest(false);
			PLUtil.setOTPRequestTask(false);

			loadingDialog.dismiss();
			loadingDialog.setOnCancelListener(null);
			String error = null;

			if (result == null) {
				error = getString(R.string.loading_error);
			} else if (result instanceof String) {
				error = (String)result;
			} else {
				// A JSON parse failure is only printed; the user sees no dialog.
				try {
					processInputValidation((JSONObject)result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (error != null) {
				showErrorDialog(error);
			}
		}
	}

	public class GetUserData extends AsyncTask<Void, Void, JSONObject>
	{
		@Override
		protected void onPreExecute()
		{
			// Cancelling during the SAML follow-up clears the stored auth token and login ID,
			// interrupts the task and closes the dialog.
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					PLUtil.setAuthToken(null);
					PLUtil.setLoginID(null);
					GetUserData.this.cancel(true);
					dialog.dismiss();
				}
			});
			// The dialog is shown only if it is not already visible.
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		protected JSONObject doInBackground(Void... nothing)
		{
			return Api.UserGet(new VolleyFuture<JSONObject>()).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject json)
		{
			// Unlike the other tasks, the dialog is not dismissed here; showErrorDialog dismisses
			// it only when there is an error.
			loadingDialog.setOnCancelListener(null);
			String error;
			if (json != null) {
				error = processSuccessfulLogin(json);
			} else {
				error = getString(R.string.loading_error);
			}

			// validateString, not a null check, decides whether an error dialog appears.
			if (PLUtil.validateString(error)) {
				showErrorDialog(error);
			}
		}
	}

	protected void showErrorDialog(String errorMessage){

		try {
			// No dialog is shown while finishing, and BadTokenException from a window that is gone
			// is logged instead of crashing.
			if (isFinishing()) {
				return;
			}

			if (loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}

			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.error)
					.setMessage(errorMessage)
					.setNegativeButton(android.R.string.ok, null)
					.show();
		} catch (WindowManager.BadTokenException e) {
			PLLog.error("WindowManager.BadTokenException --  " + e);
		}
	}

	/**
	 * Called from the async task when a login is deemed successful
	 * @return an error message to display on the login screen or null if there is no error
	 */
	protected String processSuccessfulLogin(JSONObject json)
	{
		// optInt gives 0 when accountID is missing. The token is replaced only when present, so
		// the GetUserData path keeps the token already stored.
		PLUtil.setMyAccountID(json.optInt("accountID"));
		if (json.has("token")) {
			PLUtil.setAuthToken(json.optString("token"));
		}
		PLUtil.addPermissionsFromJson(json);
		validateReachUrl(json);
		SettingsManager.setStringList(Setting.RoleTypes, PLUtil.stringListFromJSONArray(json.optJSONArray("roleTypes")));

		// Only for USER_NAME login: focus is cleared and the keyboard updated on both password
		// fields, so both must be non-null in that mode.
		if (PLUtil.getLoginField().equals(PLUtil.LoginFields.USER_NAME.name())) {
			passwordField.clearFocus();
			loginPasswordField.clearFocus();

			PLUtil.updateKeyboardVisibility(passwordField);
			PLUtil.updateKeyboardVisibility(loginPasswordField);
		}

		// announce that we've logged in
		PLUtil.sendBroadcast("BROADCAST_LOG_IN");

		return null;
	}

	private void processInputValidation(JSONObject result) throws JSONException {
		JSONObject json;

		// The response takes one of two shapes, validated_response or showpassword; a result with
		// neither does nothing.
		if (result.has("validated_response")) {
			try {
				JSONObject validated_response = result.getJSONObject("validated_response");
				json = validated_response;
				String loginType = json.getString("logintype");
				PLUtil.setLoginField(PLUtil.validateLoginType(loginType));

				if (json.has("numberOfAccounts")) {
					int numberOfAccounts = json.getInt("numberOfAccounts");

					// 1 account continues to the passcode login and 0 shows a not-found dialog.
					// For example, 3 accounts show a phone- or email-specific message, or an empty
					// message for any other login field.
					switch (numberOfAccounts) {
						case 1:
							performPasscodeLogin(json, mInput);
							break;
						case 0:
							showDialog(getString(R.string.No_Account_Found_Title),
									getString(R.string.No_Account_Found_Message),
									getString(R.string.close));
							break;
						default:
							String message = "";
							if (PLUtil.getLoginField().equals(PLUtil.LoginFields.PHONE.name())) {
								message = getString(R.string.Several_Accounts_Phone);
							} else if (PLUtil.getLoginField().equals(PLUtil.LoginFields.EMAIL.name())) {
								message = getString(R.string.Several_Accounts_Email);
							}
							showDialog(getString(R.string.Can_Not_Sign_In),
									message,
									getString(R.string.close));
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(result.has("showpassword")) {
			// A missing showpassword or logintype throws to the caller, which only prints the
			// exception. A false value does nothing.
			boolean showpassword = result.getBoolean("showpassword");
			String loginType = result.getString("logintype");
			loginType = PLUtil.validateLoginType(loginType);

			if (showpassword) {
				performTraditionalLogin(loginType, mInput);
			}
		}
	}

	/**
	 * Subclass hooks called from processInputValidation with the stored OTP input.
	 */
	protected abstract void performPasscodeLogin(JSONObject json, String input);
	protected abstract void performTraditionalLogin(String loginType, String input);

	protected void showDialog(String title, String message, String buttonName) {
		PLUtil.getAlertDialogBuilder(this)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(buttonName, null)
				.show();
	}

	/**
	 * reachUrl is stored only when it passes validateString, so a response without it keeps the
	 * previous domain.
	 */
	protected static void validateReachUrl(JSONObject json)
	{
		String reachUrl = json.optString("reachUrl");
		if (PLUtil.validateString(reachUrl)) {
			PLUtil.setReachDomainUrl(reachUrl);
		}
	}

	/**
	 * For subclasses that need to close the shared dialog without showing an error.
	 */
	protected void hideLoginLoading(){
		if (loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	@Override
	protected String getAnalyticsViewTitle()
	{
		return "Login";
	}
}
