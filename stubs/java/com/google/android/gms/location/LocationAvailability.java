// Stand-in for Google Play services' LocationAvailability: the provider state a platform location update intent carries.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public class LocationAvailability {
    private final boolean available;

    private LocationAvailability(boolean available) {
        this.available = available;
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (!intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED))
            return null;
        return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
