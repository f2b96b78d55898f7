/*
 * Application subclass that, at process start, stores the application context, opens the ORMLite
 * database helper for Data, loads fonts from an XML resource and asks Google Play services to
 * update the security provider in the background. Static getters then give the rest of the app the
 * context, the helper, the notification manager and a Firebase Analytics instance created on first
 * use. They therefore return null, or fail, if called before onCreate has run.
 */
package net.dorrilin.common;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.innovattic.font.TypefaceManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import net.dorrilin.common.model.Data;

public class PLApplication extends MultiDexApplication {

	@SuppressWarnings({ "FieldCanBeLocal", "unused" }) private static Context appContext;
	private static Data db;
	private static FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		db = OpenHelperManager.getHelper(appContext, Data.class);

		getString(R.string.git_commit);
		TypefaceManager.initialize(appContext, R.xml.fonts);
		updateSecurityProvider(appContext);
	}
	private void updateSecurityProvider(Context ctx) {
		ProviderInstaller.installIfNeededAsync(getContext(), new ProviderInstaller.ProviderInstallListener() {
			@Override
			public void onProviderInstalled() {
				PLLog.debug("Application class", "onProviderInstalled");
			}
			@Override
			public void onProviderInstallFailed(int i, Intent intent) {
				PLLog.debug("Application class", "onProviderInstallFailed");
				// On failure, the Play services error code is shown to the user as a system
				// notification.
				GoogleApiAvailability.getInstance().showErrorNotification(getContext(), i);
			}
		});
	}
	public static Context getContext() {
		return appContext;
	}
	public static Data getHelper() {
		return db;
	}
	public static NotificationManager getNotificationManager() {
		return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	public static FirebaseAnalytics getTracker() {
		if (mFirebaseAnalytics == null){
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
		}
		return mFirebaseAnalytics;
	}
}
