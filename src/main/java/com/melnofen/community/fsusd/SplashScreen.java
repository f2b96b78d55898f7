/*
 * Supplies this app's choices to the shared splash flow. Login is needed when it is forced or when
 * public information is off, setup registers for push, and each destination starts its activity.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;

import net.dorrilin.common.SplashScreenBase;

public class SplashScreen extends SplashScreenBase {

	@Override
	protected Boolean checkNeedsLogin() {
		return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
	}

	@Override
	protected void setup() {
		Api.GcmTokenRegister(this);
	}

	@Override
	protected void goToHomeScreen() {
		startActivity(new Intent(this, HomeScreen.class));
	}

	@Override
	protected void goToChooseDistrict() {
		startActivity(new Intent(this, ChooseDistrict.class));
	}

	@Override
	protected void goToLogin() {
		startActivity(new Intent(this, Login.class));
	}
}
