/*
 * Shows whether notifications are enabled for the app and whether a push token is stored, with a
 * button that opens the system's notification settings for this app.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;

public class PushNotificationDetailsActivity extends PLActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_notification_details);
		setTitle(R.string.MENU_SETTINGS_TITLE_PUSHNOTIFICATIONS);
		findViewById(R.id.push_notifications_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Android O and later open the app's own notification settings; older versions
				// fall back to the app details screen, addressed by a package: URI.
				Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
						? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
						: new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked in onResume so the status is current after the user returns from the settings
		// screen.
		boolean enabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
		boolean registered = PLUtil.validateString(SettingsManager.getString(Setting.GcmToken, null));
		((TextView) findViewById(R.id.push_notifications_status)).setText(
				getString(enabled ? R.string.push_notifications_enabled : R.string.push_notifications_disabled) + "\n"
						+ getString(registered ? R.string.push_notifications_registered : R.string.push_notifications_not_registered));
	}
}
