/*
 * Drives the one-time passcode step of login: it shows the login the code was sent to, runs a
 * ten-minute expiry countdown, reveals a resend link after thirty seconds and sends the entered
 * code to the server on a background task. A typed code goes from the login button through
 * verifyOTPRequest to OTPVerifyTask, whose result either reaches processOTPVerification as a JSON
 * object or becomes an error dialog as a string. Expiry, whether from the countdown or from the
 * server, leads to a dialog whose resend choice calls resendOTP with a timer reset, and resetViews
 * restores the input, timer and resend link. Subclasses supply setupPushNotifications, which runs
 * after a successful login.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.innovattic.font.FontButton;
import com.innovattic.font.FontTextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.dorrilin.common.loginotp.PLButtonUtils;
import net.dorrilin.common.loginotp.PLOnOtpCompletionListener;
import net.dorrilin.common.loginotp.PLOtpView;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoginOTPBase extends LoginBase implements View.OnClickListener, PLOnOtpCompletionListener {

    /**
     * Submitted as the code from onDestroy when the screen is torn down.
     */
    private static final String RESET_OTP = "RESET";
    private static final long COUNT_DOWN_INTERVAL = 1000;
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), counted down in steps of
     * COUNT_DOWN_INTERVAL, one second.
     */
    private static final long COUNT_DOWN_DURATION = 10 * 60 * 1000;
    /**
     * Text put in the timer once the countdown reaches its end.
     */
    private static final String COUNT_DOWN_FORMAT = "0:00";
    /**
     * Thirty seconds in milliseconds; the resend link stays hidden this long after each call to
     * initResendOTP.
     */
    private static final long RESEND_OTP_INTERVAL = 30 * 1000;

    //UI Items
    private PLOtpView otpView;
    private FontTextView resendView;
    private FontTextView inputView;
    private FontTextView timerView;
    private LinearLayout resendOTPLayout;
    private FontTextView incorrectPasscodeView;
    private Button validateButton;
    private FontButton loginBtn;

    private CountDownTimer mCountDownTimer;
    /**
     * Login taken from the inputText extra; resendOTP passes it back to attemptOTPRequest when a
     * new code is requested.
     */
    private String mInputLogin;
    private String mOtp;

    /**
     * Holds the most recent verification task so that a new request or a cancelled loading dialog
     * can cancel it.
     */
    protected OTPVerifyTask otpVerifyTask;

    /**
     * Set by resendOTP; resetViews restarts the countdown only when it is true, so a resend from
     * the link keeps the running timer.
     */
    protected boolean isResetTimer = false;

    /**
     * Set in onDestroy before the last verification request, so that task neither shows nor
     * dismisses the loading dialog once the screen is gone.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_otp_screen);

        // Views must be looked up first because the listener, timer and resend setup below all use
        // them.
        initializeUi();
        setListeners();
        initTimer();
        initResendOTP();
        // Underlines the resend link text while keeping its existing paint flags.
        resendView.setPaintFlags(resendView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The launching intent must carry extras; inputText is the login the code was sent to,
        // kept for resending and shown on screen.
        Bundle extras = getIntent().getExtras();
        String usernameText = extras.getString("inputText");
        mInputLogin = usernameText;
        inputView.setText(usernameText);
    }

    protected class OTPVerifyTask extends AsyncTask<String, Void, Object> {

        @Override
        protected void onPreExecute() {
            // Cancelling the loading dialog cancels the task without interrupting it, and a
            // cancelled AsyncTask skips onPostExecute.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    otpVerifyTask.cancel(false);
                }
            });

            loadingDialog.setMessage("Validating ... ");
            if (!mDestroyed) {
                loadingDialog.show();
            }
        }

        /**
         * Returns a String for every failure and the JSONObject only on success, so onPostExecute
         * can branch on the result's type.
         */
        @Override
        protected Object doInBackground(String... args) {
            String host = PLUtil.getVirtualHost();
            if (!PLUtil.isHostReachable(host)) {
                return "Unable to contact virtual host. Please check the host and try again.";
            }
            try {
                VolleyFuture<JSONObject> future = new VolleyFuture<JSONObject>();
                Api.VerifyOTPInfo(args[0], future);

                JSONObject json = future.getOrNull();
                if (json == null) {
                    return getString(R.string.loading_error);
                }
                return json;
            } catch (Exception e) {
                // An authentication failure from Volley, wrapped as the cause, is reported as
                // invalid login details instead of a general loading error.
                if (e.getCause() instanceof com.android.volley.AuthFailureError) {
                    return getString(R.string.invalid_login_info);
                }
                return getString(R.string.loading_error);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The pending-request flag is cleared before the destroyed check so it is reset even
            // when the screen is gone.
            PLUtil.setOTPRequest(false);
            if (mDestroyed) {
                return;
            }
            loadingDialog.dismiss();
            // Detaches the listener so that cancelling the shared dialog later no longer cancels
            // the verification task.
            loadingDialog.setOnCancelListener(null);
            String message = null;
            if (result == null) {
                message = getString(R.string.loading_error);
            } else if (result instanceof String) {
                message = (String) result;
            } else {
                processOTPVerification((JSONObject) result);
            }
            if (message != null) {
                showErrorDialog(message);
            }
        }
    }

    private void initializeUi() {
        // The inherited hideChangeDistrict flag becomes true when PLUtil.isBranded() is true or
        // the fromHomeScreen extra is set.
        hideChangeDistrict = PLUtil.isBranded() || getIntent().getBooleanExtra("fromHomeScreen", false);
        otpView = (PLOtpView) findViewById(R.id.otp_view);
        resendView = (FontTextView) findViewById(R.id.ftv_resend_otp);
        inputView = (FontTextView) findViewById(R.id.ftv_input);
        timerView = (FontTextView) findViewById(R.id.ftv_timer);
        loginBtn = (FontButton) findViewById(R.id.fbtn_log_in);
        resendOTPLayout = (LinearLayout) findViewById(R.id.ll_resend_otp);
        incorrectPasscodeView = (FontTextView) findViewById(R.id.ftv_incorrect_view);
        otpView.setItemBackgroundResources(R.drawable.bg_otp_item);
        // The header keeps its layout text unless PLUtil.validateString accepts the stored
        // organization name.
        if (PLUtil.validateString(PLUtil.getOrgName())) {
            ((TextView) findViewById(R.id.header_district_name)).setText(PLUtil.getOrgName());
        }
        otpView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every edit passes false to PLButtonUtils.enableButton for the login button;
                // onOtpCompleted is where the button is enabled again.
                PLButtonUtils.enableButton(loginBtn, false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initTimer() {
        // Cancelling any previous timer keeps a single countdown writing to the timer view when
        // resetViews restarts it.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        mCountDownTimer = new CountDownTimer(COUNT_DOWN_DURATION, COUNT_DOWN_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
                NumberFormat hourFormat = new DecimalFormat("0");
                NumberFormat minuteFormat = new DecimalFormat("00");

                // Splits the remaining time into minutes and seconds, e.g. 65000 ms gives 1 minute
                // and 5 seconds, shown as 1:05 since seconds are padded to two digits and minutes
                // are not.
                long remainingMinutes = millisUntilFinished / (60 * 1000) % 60;
                long remainingSeconds = millisUntilFinished / 1000 % 60;
                String formattedTime = hourFormat.format(remainingMinutes) + ":" + minuteFormat.format
                        (remainingSeconds);

                timerView.setText(getString(R.string.Expires_In, formattedTime));
            }

            @Override
            public void onFinish() {
                // When the activity is already finishing no dialog appears; otherwise the timer
                // shows 0:00 and the user is asked to resend or leave.
                if (isFinishing()) {
                    mCountDownTimer.cancel();
                } else {
                    timerView.setText(getString(R.string.Expires_In, COUNT_DOWN_FORMAT));
                    showOTPExpiredDialog();
                }
            }
        }.start();
    }

    private void showOTPExpiredDialog() {
        showOTPExpiredDialog(getString(R.string.Password_Expired_Title), getString(R.string.Password_Expired_Message), getString(R.string.cancel), getString(R.string.Resend_OTP));
    }

    private void initResendOTP() {
        // Posting to the main looper makes the layout change on the UI thread, thirty seconds
        // after this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resendOTPLayout.setVisibility(View.VISIBLE);
            }
        }, RESEND_OTP_INTERVAL);
    }

    protected void showOTPExpiredDialog(String title, String message, String negative, String positive) {
        // Closes a still-visible loading dialog before the prompt appears, e.g. when the countdown
        // ends during a verification.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cancel leaves the screen; the positive choice asks for a new code and marks the
        // countdown for a restart.
        PLUtil.getAlertDialogBuilder(this).setTitle(title)
                .setMessage(message)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resendOTP(true);
                    }
                }).show();
    }

    public void onClick(View v) {
        if (v.getId() == R.id.fbtn_log_in) {
            // The entered code is uppercased before it is sent.
            verifyOTPRequest(otpView.getText().toString().toUpperCase());
        } else if (v.getId() == R.id.ftv_resend_otp) {
            resendOTP(false);
        }
    }

    protected void verifyOTPRequest(String otp) {
        // Input that PLUtil.validateString rejects only shows an error dialog and starts no
        // request.
        if (PLUtil.validateString(otp)) {
            PLUtil.setOTPRequest(true);
            // Any earlier task is cancelled, so only the newest task's result reaches
            // processOTPVerification.
            if (otpVerifyTask != null) {
                otpVerifyTask.cancel(false);
            }
            otpVerifyTask = new OTPVerifyTask();
            otpVerifyTask.execute(otp);
        } else {
            showErrorDialog("Please provide valid input");
        }
    }

    private void processOTPVerification(JSONObject obj) {
        // Responses without status_code, and codes other than 200, 401 and 410, change nothing on
        // screen.
        if (obj.has("status_code")) {
            try {
                switch (obj.getInt("status_code")) {
                    case 200:
                        // A 200 response logs in only when canLoginToCommunityApp is true;
                        // otherwise roleTypes picks the message: an ADMIN entry gives the admin
                        // message, any other list the general no-access one, and a missing list
                        // the invalid-login message.
                        if (obj.optBoolean("canLoginToCommunityApp")) {
                            super.processSuccessfulLogin(obj);
                            setupPushNotifications(obj);
                        } else {
                            String message = null;
                            JSONArray roleTypes = obj.optJSONArray("roleTypes");
                            if (roleTypes != null) {
                                boolean isAdmin = false;
                                for (int i = 0; i < roleTypes.length(); i++) {
                                    if ("ADMIN".equals(roleTypes.optString(i))) {
                                        isAdmin = true;
                                    }
                                }
                                if (isAdmin) {
                                    message = getString(R.string.no_access_admin);
                                } else {
                                    message = getString(R.string.no_access);
                                }
                                PLUtil.analyticsTrackEvent(this, "Invalid role type");
                            } else {
                                // Not a valid login
                                message = getString(R.string.invalid_login_info);
                                PLUtil.analyticsTrackEvent(this, "Invalid credentials");
                            }
                            showErrorDialog(message);
                        }
                        break;
                    case 401:
                        otpView.setItemBackgroundResources(R.drawable.bg_otp_item_error);

                        // Both counts stay 0 unless both fields are present, and 0 < 0 is false,
                        // so a 401 without them goes straight to the expiry dialog.
                        int attemptedCount = 0;
                        int totalAttemptCount = 0;
                        if (obj.has("attempted") && obj.has("total_attempt_count")) {
                            attemptedCount = obj.getInt("attempted");
                            totalAttemptCount = obj.getInt("total_attempt_count");
                        }
                        if (attemptedCount < totalAttemptCount) {
                            // Shows the attempts left, e.g. attempted 2 of a total of 5 formats
                            // the message with 3.
                            String message = String.format(getResources().getString(R.string.Incorrect_Pass_Code), totalAttemptCount - attemptedCount);
                            incorrectPasscodeView.setText(message);
                            incorrectPasscodeView.setVisibility(View.VISIBLE);
                        } else {
                            showOTPExpiredDialog();
                        }
                        break;
                    case 410:
                        showOTPExpiredDialog();
                        break;
                }
            } catch (JSONException e) {
                // A malformed field ends processing with no dialog; only the stack trace is
                // printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Called right after processSuccessfulLogin with the same response object.
     */
    protected abstract void setupPushNotifications(JSONObject obj);

    private void setListeners() {
        loginBtn.setOnClickListener(this);
        resendView.setOnClickListener(this);
        otpView.setOtpCompletionListener(this);
    }

    /**
     * Runs when the OTP view reports a complete code; the login button turns green and becomes
     * clickable.
     */
    @Override
    public void onOtpCompleted(String otp) {
        loginBtn.setBackgroundColor(Color.parseColor("#6FC96B"));
        loginBtn.setEnabled(true);
    }

    protected void showOTPSentDialog() {
        PLUtil.getAlertDialogBuilder(this).setTitle(getString(R.string.One_Time_Password_Sent_Title))
                .setMessage(getString(R.string.One_Time_Password_Sent_Message))
                .setNeutralButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * isReset is true from the expiry dialog and false from the resend link; both mark the screen
     * for reload and flag the next request as a resend before asking for a new code for the stored
     * login.
     */
    private void resendOTP(boolean isReset) {
        isResetTimer = isReset;
        isReload = true;
        PLUtil.setResendOTP(true);
        attemptOTPRequest(mInputLogin);
    }

    /**
     * Clears the entered code and error state, restarts the countdown only after an expiry-driven
     * resend, and hides the resend link for another thirty seconds.
     */
    protected void resetViews() {
        otpView.setText("");
        otpView.setItemBackgroundResources(R.drawable.bg_otp_item);
        if (isResetTimer) {
            initTimer();
        }
        initResendOTP();
        resendOTPLayout.setVisibility(View.GONE);
        incorrectPasscodeView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from firing after the screen is destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mDestroyed = true;
        // The reset code is submitted after mDestroyed is set, so its task does not show the
        // loading dialog and its onPostExecute returns right after clearing the OTP request flag.
        verifyOTPRequest(RESET_OTP);
        super.onDestroy();
    }

    /**
     * Back does not close the screen directly; a confirmation dialog finishes it only when the
     * user answers yes.
     */
    @Override
    public void onBackPressed() {
        cancelAlert();
    }

    private void cancelAlert() {
        PLUtil.getAlertDialogBuilder(this).setTitle(getString(R.string.Are_You_Sure))
                .setMessage(getString(R.string.Are_You_Sure_You_Would_Like_To_Cancel))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        finish();
                    }
                }).show();
    }
}
