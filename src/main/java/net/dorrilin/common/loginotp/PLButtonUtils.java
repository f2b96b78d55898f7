/*
 * Toggles a button's enabled state and paints a fixed background colour to match it.
 */
package net.dorrilin.common.loginotp;

import android.graphics.Color;
import android.widget.Button;

public class PLButtonUtils {

    public static void enableButton(Button button, boolean enable) {
        button.setEnabled(enable);
        // Sets a flat colour background, replacing any drawable the button had.
        button.setBackgroundColor(Color.parseColor(enable ? "#6FC96B" : "#BDBDBD"));
    }
}
