/*
 * A TextView styled as a round red badge with white, centred text, set up entirely in code.
 * setBadgeCount shows a positive count and hides the view otherwise.
 */
package net.dorrilin.common.badge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A round red badge showing a count; hidden while the count is zero
 */
public class MaterialBadgeTextView extends TextView {

    public MaterialBadgeTextView(Context context) {
        this(context, null);
    }

    public MaterialBadgeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // The radius exceeds any half-height, so the ends are fully rounded.
        background.setCornerRadius(1000);
        setBackground(background);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Converts 4 dp to pixels for the side padding.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public void setBadgeCount(int count) {
        // Negative counts also hide the badge, and the old text is left in place.
        if (count <= 0) {
            setVisibility(GONE);
        } else {
            setText(String.valueOf(count));
            setVisibility(VISIBLE);
        }
    }
}
