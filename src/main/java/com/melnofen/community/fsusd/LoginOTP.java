/*
 * Completes the passcode step: push registration and closing after login, closing on a password
 * login, and the sent dialog when a passcode is requested again.
 */
package com.melnofen.community.fsusd;

import net.dorrilin.common.LoginOTPBase;

import org.json.JSONObject;

public class LoginOTP extends LoginOTPBase {

	@Override
	protected void setupPushNotifications(JSONObject obj) {
		Api.GcmTokenRegister(this);
		finish();
	}

	@Override
	protected void performPasscodeLogin(JSONObject json, String input) {
		PLUtil.setPersonID(json.optInt("personId", PLUtil.getPersonID()));
		resetViews();
		showOTPSentDialog();
	}

	@Override
	protected void performTraditionalLogin(String loginType, String input) {
		finish();
	}
}
