/*
 * Runs a runtime permission check configured through a fluent Builder. check uses the application
 * context: when no listed permission is denied, it calls onPermissionGranted at once. Otherwise it
 * parks the builder in TedPermissionActivity's static request field and starts that activity,
 * which shows the optional rationale, asks the system and reports to the listener. Because the
 * pending builder is one static field, a later check replaces an earlier one that is still
 * waiting.
 */
package net.dorrilin.common.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import net.dorrilin.common.PLApplication;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static Builder create() {
        return new Builder();
    }

    /**
     * Returns the permissions not currently granted, in input order; an empty array gives an empty
     * list.
     */
    static List<String> deniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static class Builder {
        PermissionListener listener;
        String[] permissions;
        String rationaleTitle;
        String rationaleMessage;
        String rationaleConfirmText;
        String deniedMessage;

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setRationaleTitle(String rationaleTitle) {
            this.rationaleTitle = rationaleTitle;
            return this;
        }

        public Builder setRationaleMessage(String rationaleMessage) {
            this.rationaleMessage = rationaleMessage;
            return this;
        }

        public Builder setRationaleConfirmText(String rationaleConfirmText) {
            this.rationaleConfirmText = rationaleConfirmText;
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            this.deniedMessage = deniedMessage;
            return this;
        }

        /**
         * permissions and listener must be set before check; the rationale and denied texts are
         * optional.
         */
        public void check() {
            Context context = PLApplication.getContext();
            if (deniedPermissions(context, permissions).isEmpty()) {
                listener.onPermissionGranted();
                return;
            }
            TedPermissionActivity.request = this;
            // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an
            // activity.
            context.startActivity(new Intent(context, TedPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
