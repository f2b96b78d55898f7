// Stand-in for Google Play services' GoogleApiAvailability: the device has Play services, so the check answers SUCCESS.
package com.google.android.gms.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class GoogleApiAvailability {
    private static final String CHANNEL = "google_play_services";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void showErrorNotification(Context context, int errorCode) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Google Play services", NotificationManager.IMPORTANCE_DEFAULT));
        // The notification has no content intent, so tapping it only dismisses it, whereas the
        // Play services notification opens a resolution for the error.
        manager.notify(CHANNEL, errorCode, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Google Play services")
                .setContentText(errorMessage(errorCode))
                .setAutoCancel(true)
                .build());
    }

    static String errorMessage(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return "Google Play services is not installed on this device.";
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return "This app needs a newer version of Google Play services.";
            case ConnectionResult.SERVICE_INVALID:
                return "The installed Google Play services is not valid.";
            case ConnectionResult.SERVICE_UPDATING:
                return "Google Play services is being updated.";
            default:
                return "Google Play services error " + errorCode + ".";
        }
    }
}
