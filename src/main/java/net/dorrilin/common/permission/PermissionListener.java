/*
 * Callback that receives either a grant or the denied permissions.
 */
package net.dorrilin.common.permission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
