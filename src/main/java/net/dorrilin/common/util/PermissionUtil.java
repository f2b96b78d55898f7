/*
 * Keeps one pending request in a singleton. request checks the permissions and runs onGranted at
 * once when all are held; otherwise it stores the permissions and both callbacks and asks the
 * system with request code 4242. The activity must forward its result to processPermissionsResult,
 * which picks a callback and clears the pending state. A second request before the answer replaces
 * the stored callbacks.
 */
package net.dorrilin.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

// Asks for runtime permissions and runs the caller's action once the activity passes the answer to processPermissionsResult.
public class PermissionUtil
{
    private static final int REQUEST_CODE = 4242;
    private static PermissionUtil instance;

    private String[] pendingPermissions;
    private Runnable onGranted;
    private Runnable onDenied;

    public static synchronized PermissionUtil getInstance()
    {
        if (instance == null)
            instance = new PermissionUtil();

        return instance;
    }

    public static boolean hasLocationPermission(Context context)
    {
        // Either fine or coarse location counts as having location permission.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestCameraPermission(Activity activity, Runnable onGranted)
    {
        // No denial callback, so if the camera is refused nothing runs.
        getInstance().request(activity, new String[] { Manifest.permission.CAMERA }, onGranted, null);
    }

    public static void requestReadStoragePermission(Activity activity, Runnable onGranted, Runnable onDenied)
    {
        getInstance().request(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, onGranted, onDenied);
    }

    public void processPermissionsResult(String[] permissions, int[] grantResults)
    {
        // A result that does not cover every pending permission is ignored and the pending state
        // is kept; so is an empty array, which Android delivers when a request is interrupted.
        if (pendingPermissions == null || permissions.length == 0 || !Arrays.asList(permissions).containsAll(Arrays.asList(pendingPermissions)))
            return;

        Runnable action = onGranted;
        // Any single refusal selects onDenied: grantResults of granted and then denied runs
        // onDenied.
        for (int result : grantResults)
        {
            if (result != PackageManager.PERMISSION_GRANTED)
                action = onDenied;
        }

        // State is cleared before the action runs, so the action can start a new request without
        // having it wiped.
        pendingPermissions = null;
        onGranted = null;
        onDenied = null;

        if (action != null)
            action.run();
    }

    private static boolean isGranted(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void request(Activity activity, String[] permissions, Runnable onGranted, Runnable onDenied)
    {
        boolean granted = true;
        for (String permission : permissions)
            granted &= isGranted(activity, permission);

        if (granted)
        {
            // onGranted is called directly, so callers must pass one; onDenied may be null.
            onGranted.run();
            return;
        }

        pendingPermissions = permissions;
        this.onGranted = onGranted;
        this.onDenied = onDenied;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
