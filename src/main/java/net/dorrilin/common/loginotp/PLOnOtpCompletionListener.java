/*
 * Called with the full passcode once all its characters are entered.
 */
package net.dorrilin.common.loginotp;

public interface PLOnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
