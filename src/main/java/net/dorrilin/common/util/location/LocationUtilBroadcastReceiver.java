/*
 * Receives fused location updates through the PendingIntent that LocationUtil registers with
 * ACTION_NAME. It caches the newest fix in LocationUtil and re-sends it as a local INTENT_NAME
 * broadcast carrying the location and a validity flag. Its key constants equal LocationUtil's, so
 * listeners see the same broadcast whichever side sent it.
 */
package net.dorrilin.common.util.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

public class LocationUtilBroadcastReceiver
        extends BroadcastReceiver
{
    private static final String TAG = "LUBroadcastReceiver";
    public static final String INTENT_NAME = "LocationUtilBroadcastUpdate";
    public static final String INTENT_EXTRA = "LastKnownLocation";
    public static final String INTENT_VALID = "IsValid";
    public static final String ACTION_NAME = "net.dorrilin.common.util.location.LocationUtilBroadcastReceiver.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        Log.d("LocationUpdate", "LocationUtilBroadcastReceiver onReceive called ");

        String action = intent.getAction();
        // Intents with any other action are ignored.
        if(ACTION_NAME.equals(action)) {
            // An intent may carry a location result, an availability change, or neither; a result
            // is handled first.
            LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
            LocationResult locationResult = LocationResult.extractResult(intent);

            if (locationResult != null)
            {
                Location currentLocation = locationResult.getLastLocation();
                LocationUtil.setLastKnownLocation(currentLocation);
                // A result whose last location is null yields an invalid broadcast.
                boolean isValid = (currentLocation != null);
                createAndBroadcastIntent(context, currentLocation, isValid);
            }

            else if (locationAvailability != null)
            {
                // Availability turning true sends nothing; listeners wait for the next result.
                if (!locationAvailability.isLocationAvailable())
                {
                    createAndBroadcastIntent(context, null, false);
                }
            }
            else
            {
                Log.d("LocationUpdate", "LocationUtilBroadcastReceiver createAndBroadcastIntent location null called ");
                // When neither a result nor an availability change is found, an invalid broadcast
                // is sent.
                createAndBroadcastIntent(context, null, false);
            }
        }
    }

    /**
     * Null locations pass through as invalid broadcasts; LocationUtil ignores null and keeps the
     * earlier cached fix.
     */
    private void createAndBroadcastIntent(Context context, Location location, boolean isValid)
    {
        Log.d("LocationUpdate", "createAndBroadcastIntent onReceive called");
        Intent broadcastIntent = new Intent(INTENT_NAME);
        broadcastIntent.putExtra(INTENT_EXTRA, location);
        broadcastIntent.putExtra(INTENT_VALID, isValid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        LocationUtil.setLastKnownLocation(location);
    }
}
