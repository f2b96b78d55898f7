/*
 * Keeps one fused location subscription for the process and caches the newest fix in static fields
 * guarded by the class lock. startLocationUpdates builds an instance whose constructor subscribes
 * with a PendingIntent aimed at LocationUtilBroadcastReceiver and also asks for the device's last
 * location. The receiver and the last-location listeners both cache the fix and send a local
 * INTENT_NAME broadcast with the location and a validity flag. Callers register a receiver from
 * createBroadcastReceiver with LocalBroadcastManager, which turns each broadcast into a success or
 * failure callback; stopLocationUpdates ends the subscription.
 */
package net.dorrilin.common.util.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import net.dorrilin.common.PLLog;

import org.joda.time.DateTime;

public final class LocationUtil
{
    /**
     * Scales the fastest interval: round(5000 * 0.5) gives 2500 ms.
     */
    private static final float MIN_MULTIPLIER = 0.5f;
    private static final float MAX_MULTIPLIER = 2.0f;
    /**
     * Milliseconds between requested updates. The max wait is twice this, 10000 ms, which lets the
     * provider batch up to two intervals.
     */
    private static final int INTERVAL_TIME = 5000;
    private static final int LOCATION_QUALITY = LocationRequest.PRIORITY_HIGH_ACCURACY;

    /**
     * These keys and the action equal the receiver's constants, so both senders build the same
     * broadcast for createBroadcastReceiver.
     */
    public static final String INTENT_NAME = "LocationUtilBroadcastUpdate";
    public static final String INTENT_EXTRA = "LastKnownLocation";
    public static final String INTENT_VALID = "IsValid";
    public static final String ACTION_NAME = LocationUtilBroadcastReceiver.ACTION_NAME;

    private static LocationUtil sUtil = null;
     private static Location sLocation = null;
     /**
      * Time the cached fix was stored; it is set and cleared together with sLocation.
      */
     private static DateTime sLocationRequestTime = null;

    private Context mContext = null;
    private Intent mIntent = null;
    private PendingIntent mPendingIntent = null;
    private FusedLocationProviderClient mClient = null;

    /**
     * Requires a non-null context. Any running instance is stopped before the new one subscribes,
     * so the old subscription is removed first. SecurityException is declared because subscribing
     * needs location permission.
     */
    public static synchronized void startLocationUpdates(Context c)
            throws SecurityException
    {
        if (c == null) { throw new NullPointerException(); }

        if (sUtil != null)
        {
            sUtil.stopUpdates();
            sUtil = null;
        }

        sUtil = new LocationUtil(c.getApplicationContext());
    }
    public static synchronized void stopLocationUpdates()
    {
        if (sUtil != null) {sUtil.stopUpdates();}
        sUtil = null;
    }

    public static synchronized Location getLastKnownLocation()
    {
        return sLocation;
    }
    /**
     * Null is ignored, so the null locations sent with invalid broadcasts leave the previous fix
     * cached; only clearLastKnownLocation empties it.
     */
    public static synchronized void setLastKnownLocation(Location location)
    {
        if (location != null)
        {
            sLocation = location;
            sLocationRequestTime = DateTime.now();
        }
    }
    public static synchronized void clearLastKnownLocation()
    {
        sLocation = null;
        sLocationRequestTime = null;
    }
    public static synchronized Boolean hasLastKnownLocation()
    {
        return (sLocation != null);
    }


    public static BroadcastReceiver createBroadcastReceiver(final @NonNull ILocationUtilSuccessCallback onReceive)
    {
        return createBroadcastReceiver(onReceive, null);
    }
    /**
     * The receiver matches INTENT_NAME case-insensitively and must be registered with
     * LocalBroadcastManager, because both senders broadcast locally. A missing validity extra
     * counts as invalid.
     */
    public static BroadcastReceiver createBroadcastReceiver(final @Nullable ILocationUtilSuccessCallback onSuccess, final @Nullable ILocationUtilFailureCallback onFailure)
    {
        return new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(LocationUtil.INTENT_NAME))
                {
                    boolean isValid = (intent != null && intent.getBooleanExtra(LocationUtil.INTENT_VALID, false));
                    // A valid broadcast with no success callback takes the else branch, so
                    // onFailure runs.
                    if (isValid && onSuccess != null)
                    {
                        Location receivedLocation = intent.getParcelableExtra(INTENT_EXTRA);
                        if (onSuccess != null)
                        {
                            onSuccess.run(receivedLocation);
                            PLLog.debug("LOG", "Got location results:");
                            PLLog.debug("LOG", receivedLocation.toString());
                        }
                    }
                    else
                    {
                        if (onFailure != null) { onFailure.run(); }
                        PLLog.debug("LOG", "Unable to receive broadcasted location results.");
                    }
                }
            }
        };
    }


    /**
     * Keeps the application context for the subscription. It subscribes first, then requests the
     * last location so listeners get a first broadcast without waiting for an update interval.
     */
    public LocationUtil(Context c)
            throws SecurityException
    {
        final Context context = c;
        mContext = c.getApplicationContext();

        mIntent = new Intent(mContext, LocationUtilBroadcastReceiver.class);
        mIntent.setAction(LocationUtilBroadcastReceiver.ACTION_NAME);
        // Request code 0, the explicit receiver class and ACTION_NAME identify this PendingIntent;
        // FLAG_UPDATE_CURRENT makes a later call with the same identity reuse it.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL_TIME);
        locationRequest.setMaxWaitTime(INTERVAL_TIME * 2);
        locationRequest.setFastestInterval(Math.round(INTERVAL_TIME * MIN_MULTIPLIER));
        locationRequest.setPriority(LOCATION_QUALITY);

        mClient = LocationServices.getFusedLocationProviderClient(mContext);
        mClient.requestLocationUpdates(locationRequest, mPendingIntent);

        // getLastLocation may succeed with null when the device has no cached fix. That case and a
        // failure both send an invalid broadcast.
        mClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>()
                {
                    @Override
                    public void onSuccess(Location location)
                    {
                        if (location != null)
                        {
                            LocationUtil.setLastKnownLocation(location);
                            Log.d("LocationUpdate", "addOnSuccessListener onSuccess last GPS location got - " + location.toString());
                            createAndBroadcastIntent(context.getApplicationContext(), location, true);
                        }
                        else
                        {
                            Log.d("LocationUpdate", "addOnSuccessListener onSuccess location is null");
                            createAndBroadcastIntent(context.getApplicationContext(), null, false);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        Log.d("LocationUpdate", "addOnSuccessListener onFailure called");
                        createAndBroadcastIntent(context.getApplicationContext(), null, false);
                        e.printStackTrace();
                    }
                });
    }

    /**
     * The location is null for invalid broadcasts; the cache update after sending then leaves the
     * earlier fix in place.
     */
    private void createAndBroadcastIntent(Context context, Location location, boolean isValid)
    {
        Log.d("LocationUpdate", "createAndBroadcastIntent called");
        Intent broadcastIntent = new Intent(INTENT_NAME);
        broadcastIntent.putExtra(INTENT_EXTRA, location);
        broadcastIntent.putExtra(INTENT_VALID, isValid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        setLastKnownLocation(location);
    }

    /**
     * Removes the subscription and asks the provider to flush pending locations, then drops the
     * fields so a repeated call skips both.
     */
    private void stopUpdates()
    {
        if (mClient != null && mPendingIntent != null)
        {
            mClient.removeLocationUpdates(mPendingIntent);
            mClient.flushLocations();
        }

        mClient = null;
        mPendingIntent = null;
        mIntent = null;
    }

    /**
     * Ends the subscription if an unreferenced instance is garbage-collected; the instance held in
     * sUtil stays reachable until stopLocationUpdates clears it.
     */
    public void finalize()
    {
        stopUpdates();
    }
}
