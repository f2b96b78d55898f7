// Stand-in for Google Play services' LocationResult: the fix a platform location update intent carries.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    public static LocationResult extractResult(Intent intent) {
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED, Location.class);
        return location == null ? null : new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
