/*
 * Supplies this app's hooks to the shared district chooser: login is required when it is forced or
 * public info is off, and navigation goes to Login or HomeScreen.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.os.Bundle;

import net.dorrilin.common.ChooseDistrictBase;

public class ChooseDistrict extends ChooseDistrictBase {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Boolean organizationRequiresLogin() {
		return PLUtil.isLoginForced() || !PLUtil.isPublicInfoEnabled();
	}

	@Override
	protected void goToLogin() {
		Intent i = new Intent(this, Login.class);
		startActivity(i);
	}

	@Override
	protected void goToHomescreen() {
		Intent i = new Intent(this, HomeScreen.class);
		startActivity(i);
	}
}
