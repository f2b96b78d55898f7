/*
 * Drives the login screen. performPasscodeLogin hands off to LoginOTP, and performTraditionalLogin
 * reveals the password field. A "BROADCAST_LOG_IN" broadcast, registered for the activity's
 * lifetime, closes the screen, opening HomeScreen first unless the screen was started with
 * "fromHomeScreen".
 */
package com.melnofen.community.fsusd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import net.dorrilin.common.LoginBase;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

import org.json.JSONObject;

public class Login extends LoginBase {

	private final BroadcastReceiver loggedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!getIntent().getBooleanExtra("fromHomeScreen", false)) {
				startActivity(new Intent(Login.this, HomeScreen.class));
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setupHeaderText();
		// Branded builds hide the change-district option.
		hideChangeDistrict = PLUtil.isBranded();

		// The same views fill both base-class field pairs.
		usernameField = loginInputField = findViewById(R.id.login_input);
		passwordField = loginPasswordField = findViewById(R.id.password);
		loginBtn = findViewById(R.id.login_button);
		passwordLayout = findViewById(R.id.password_layout);
		thirdPartyOptions = findViewById(R.id.third_party_options);
		// Third-party sign-in options show only when the saved SAML setting is true, and default
		// to hidden.
		thirdPartyOptions.setVisibility(SettingsManager.getBoolean(Setting.SamlEnabledCommunity, false) ? View.VISIBLE : View.GONE);

		PLUtil.registerReceiver(loggedInReceiver, "BROADCAST_LOG_IN");
	}

	@Override
	protected void onDestroy() {
		PLUtil.unregisterReceiver(loggedInReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_change_district) {
			PLUtil.changeDistrict(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void requestPasscode(View v) {
		attemptOTPRequest(loginInputField.getText().toString());
	}

	@Override
	protected void performPasscodeLogin(JSONObject json, String input) {
		// Stored before LoginOTP starts, which falls back to this id when a later response lacks
		// personId.
		PLUtil.setPersonID(json.optInt("personId"));
		Intent intent = new Intent(this, LoginOTP.class);
		intent.putExtra("inputText", input);
		intent.putExtra("fromHomeScreen", getIntent().getBooleanExtra("fromHomeScreen", false));
		startActivity(intent);
	}

	@Override
	protected void performTraditionalLogin(String loginType, String input) {
		PLUtil.setLoginField(loginType);
		passwordLayout.setVisibility(View.VISIBLE);
		loginPasswordField.requestFocus();
	}
}
