/*
 * Hosts the system permission prompt for the pending TedPermission.Builder in the static request
 * field, which must be set before this activity starts. onCreate either asks at once or first
 * shows a non-cancelable rationale dialog whose button asks. When the answer arrives, the code
 * rechecks every requested permission itself rather than reading grantResults. It then finishes
 * and calls the listener, after an optional denied-message dialog.
 */
package net.dorrilin.common.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import java.util.List;

public class TedPermissionActivity extends Activity {

    static TedPermission.Builder request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PLUtil.validateString(request.rationaleMessage)) {
            PLUtil.getAlertDialogBuilder(this).setCancelable(false)
                    .setTitle(request.rationaleTitle)
                    .setMessage(request.rationaleMessage)
                    .setPositiveButton(request.rationaleConfirmText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 0; the result handler never checks it, since this
                            // activity makes only one request.
                            ActivityCompat.requestPermissions(TedPermissionActivity.this, request.permissions, 0);
                        }
                    }).show();
        } else {
            ActivityCompat.requestPermissions(this, request.permissions, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final List<String> denied = TedPermission.deniedPermissions(this, request.permissions);
        if (denied.isEmpty()) {
            // finish is called before the listener, so the listener runs while this activity is
            // already finishing.
            finish();
            request.listener.onPermissionGranted();
        } else if (PLUtil.validateString(request.deniedMessage)) {
            PLUtil.getAlertDialogBuilder(this).setCancelable(false)
                    .setMessage(request.deniedMessage)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            request.listener.onPermissionDenied(denied);
                        }
                    }).show();
        } else {
            finish();
            request.listener.onPermissionDenied(denied);
        }
    }
}
