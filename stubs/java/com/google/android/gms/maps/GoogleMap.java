// Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners in memory and calls the app's callbacks, drawing nothing.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private CancelableCallback animationCallback;
    private Runnable animationEnd;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private boolean myLocationEnabled;
    private final Context context;

    GoogleMap(Context context) {
        this.context = context;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        setCamera(update);
    }

    /**
     * durationMs is ignored in this stub: the camera takes its new position at once and onFinish
     * runs on the next main-looper turn, unlike Google Maps, which moves the camera over that
     * time.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        stopAnimation();
        setCamera(update);
        animationCallback = callback;
        animationEnd = () -> {
            CancelableCallback finished = animationCallback;
            animationCallback = null;
            animationEnd = null;
            if (finished != null)
                finished.onFinish();
        };
        main.post(animationEnd);
    }

    private void stopAnimation() {
        if (animationEnd == null)
            return;
        main.removeCallbacks(animationEnd);
        CancelableCallback cancelled = animationCallback;
        animationCallback = null;
        animationEnd = null;
        if (cancelled != null)
            cancelled.onCancel();
    }

    private void setCamera(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition);
        cameraPosition = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
        hideInfoWindow();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker)
            hideInfoWindow();
    }

    public void showInfoWindow(Marker marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null)
            view = infoWindowAdapter.getInfoContents(marker);
        infoWindowMarker = marker;
        infoWindow = view;
    }

    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindow = null;
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public View getInfoWindow() {
        return infoWindow;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null)
            infoWindowClickListener.onInfoWindowClick(marker);
    }

    public boolean performMyLocationButtonClick() {
        return myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick();
    }

    /** Like the real map, refuses the my-location layer to an app without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires the ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
