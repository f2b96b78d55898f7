/*
 * Shows a short toast for a string resource; the centered variant sets gravity before show, so it
 * takes effect.
 */
package net.dorrilin.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import androidx.annotation.StringRes;

public class ToastUtil
{
    public static void showToast(Context context, @StringRes int message)
    {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastOnCenter(Context context, @StringRes int message)
    {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        // Offsets 0 and 0 keep the toast exactly centered.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
