/*
 * Shows a full-screen launch image, then on a worker thread waits one second and decides where the
 * app goes. Google Play Services is checked first, and if it is unusable the user gets a dialog
 * whose only button exits. Otherwise it sets up push notifications and runs the subclass's
 * setup(), applies the stored virtual host to analytics, and may block the app with a
 * required-update dialog after an occasional server check. checkNeedsLogin() then chooses between
 * district selection, login and home. Dialogs are posted with runOnUiThread, while the navigation
 * methods and finish() are called on the worker thread.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.dorrilin.common.services.FirebaseMessageServiceBase;

	/*
	 * Splash screen shown on launch. After a short pause it checks Google Play Services,
	 * sets up push notifications, checks whether this app version is deprecated, and then
	 * forwards to district selection, login or the home screen.
	 *
	 * If Play Services is missing or needs an update, the user is told and can only exit.
	 */

public abstract class SplashScreenBase extends PLActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView iv = new ImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int launchScreenImage = R.drawable.launchscreen;
        // Decoding a large drawable can run out of memory; the error is logged, setContentView is
        // skipped, and the flow below still runs.
        try{
            iv.setImageResource(launchScreenImage);
            setContentView(iv);
        }
        catch (OutOfMemoryError e){
            PLLog.printStackTrace(e);
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        new Handler();

        // Runs on the plain Thread started below, so the sleep and any network calls block only
        // that thread.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // The one-second pause keeps the splash in view; an interrupt only logs and
                    // the flow goes on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final ENUM_GOOGLEPLAY_STATUS status = getGoogleAPIStatus(SplashScreenBase.this);
                if (status != ENUM_GOOGLEPLAY_STATUS.VALID) {
                    // OTHER, and any code left unmapped, keeps the generic message.
                    int alertID = R.string.ModalDialog_Alert_Prompt_GooglePlayOther;
                    if (status == ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED) {
                        alertID = R.string.ModalDialog_Alert_Prompt_GooglePlayRequiredUpdate;
                    } else if (status == ENUM_GOOGLEPLAY_STATUS.MISSING) {
                        alertID = R.string.ModalDialog_Alert_Prompt_GooglePlayRequired;
                    }
                    final int fAlertID = alertID;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Offers only an Exit button that finishes the activity, so nothing
                            // past this check runs while Play Services is unusable.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenBase.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                            builder.setMessage(fAlertID)
                                    .setNegativeButton(R.string.ModalDialog_Button_Exit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            builder.show();
                        }
                    });
                } else {

                    // Push setup and setup() run before the virtual host is read, and on every
                    // launch that passes the Play Services check.
                    FirebaseMessageServiceBase.setupPushNotifications(SplashScreenBase.this);

                    setup();

                    // set virtual host for analytics
                    boolean hasSetVH = PLUtil.validateString(PLUtil.getVirtualHost());
                    PLUtil.analyticsSetVirtualHost();

                    // The deprecation request is made only when a host is chosen, the network is
                    // on and the last check is stale.
                    if (hasSetVH && PLUtil.isNetworkOn() && PLUtil.isResourceStale(PLUtil.Resource.DEPRECATED)) {
                        // The timestamp is updated before the request, so the check is not
                        // repeated until the resource is stale again, whatever the request
                        // returns.
                        PLUtil.setUpdatedTime(PLUtil.Resource.DEPRECATED);
                        // When this is true the dialog is shown and the return below ends the flow
                        // without any navigation.
                        if (Api.Deprecated()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
                                            .setTitle(R.string.ModalDialog_Alert_Title_RequiredUpdate)
                                            .setMessage(R.string.ModalDialog_Alert_Prompt_RequiredUpdate)
                                            .setNegativeButton(R.string.ModalDialog_Button_Exit, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // Opens the store app through the market scheme; if
                                                        // no app handles it, the web store page for the same
                                                        // package id opens instead. Either way the splash
                                                        // finishes.
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                                    } catch (ActivityNotFoundException e) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                                    }
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            });
                            return;
                        }
                    }

                    boolean isLoggedIn = PLUtil.isLoggedIn();
                    // Boxed so that null can mean an error; null shows an error dialog whose
                    // button finishes the app, with no navigation.
                    Boolean needsLogin = checkNeedsLogin();

                    if (needsLogin == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PLUtil.getAlertDialogBuilder(SplashScreenBase.this)
                                        .setTitle(R.string.error)
                                        .setMessage(getString(R.string.error_occurred))
                                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        })
                                        .show();
                            }
                        });
                        return;
                    }

                    // The order is: no host goes to district selection, login needed while logged
                    // out goes to login, and anything else goes home. For example, with a host set
                    // and needsLogin false, the user goes home even when logged out.
                    if (!hasSetVH) {
                        goToChooseDistrict();
                    } else if(needsLogin && !isLoggedIn) {
                        goToLogin();
                    } else {
                        goToHomeScreen();
                    }

                    // Finishing removes the splash, so Back from the next screen does not return
                    // to it.
                    finish();
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Called on the worker thread; TRUE or FALSE says whether login is required, and null reports
     * an error.
     */
    protected abstract Boolean checkNeedsLogin();

    protected enum ENUM_GOOGLEPLAY_STATUS {
        VALID,
        UPDATE_REQUIRED,
        MISSING,
        OTHER;
    }

    /**
     * Maps the availability code to a status: SERVICE_UPDATING counts as UPDATE_REQUIRED, and an
     * unlisted code such as SERVICE_DISABLED stays OTHER.
     */
    protected final ENUM_GOOGLEPLAY_STATUS getGoogleAPIStatus(Context context) {
        ENUM_GOOGLEPLAY_STATUS rcode = ENUM_GOOGLEPLAY_STATUS.OTHER;

        int googleAPI = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        switch(googleAPI) {
            case ConnectionResult.SUCCESS:
                rcode = ENUM_GOOGLEPLAY_STATUS.VALID;
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_UPDATING:
                rcode = ENUM_GOOGLEPLAY_STATUS.UPDATE_REQUIRED;
                break;
            case ConnectionResult.SERVICE_INVALID:
            case ConnectionResult.SERVICE_MISSING:
                rcode = ENUM_GOOGLEPLAY_STATUS.MISSING;
        }

        return rcode;
    }

    /**
     * Called on the worker thread after push setup and before the virtual host is read.
     */
    protected abstract void setup();

    /**
     * Like goToChooseDistrict and goToLogin, it is called on the worker thread just before
     * finish().
     */
    protected abstract void goToHomeScreen();

    protected abstract void goToChooseDistrict();

    protected abstract void goToLogin();

}
