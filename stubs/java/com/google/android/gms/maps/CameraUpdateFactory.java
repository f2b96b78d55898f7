// Stand-in for Google Maps' CameraUpdateFactory: camera changes to a point and zoom, or to fit bounds in a view (Web Mercator, 256-pixel world at zoom 0).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * These factories work at any time, unlike Google Maps, whose CameraUpdateFactory throws
 * "CameraUpdateFactory is not initialized" until the Maps SDK has been initialized.
 */
public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(bounds.getCenter(), zoomToFit(bounds, width, height, padding));
            }
        };
    }

    private static float zoomToFit(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360;
        double ySpan = mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude);
        double zoomX = log2(Math.max(1, width - 2 * padding) / 256.0 / (lngSpan / 360));
        double zoomY = log2(Math.max(1, height - 2 * padding) / 256.0 / ySpan);
        return (float) Math.min(zoomX, zoomY);
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
