// Stand-in for Google Play services' GooglePlayServicesUtil: the old static face of GoogleApiAvailability.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // requestCode is unused and the only button is OK, unlike Play services' resolution
        // button.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(GoogleApiAvailability.errorMessage(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
