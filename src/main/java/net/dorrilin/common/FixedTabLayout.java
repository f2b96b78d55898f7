/*
 * A SlidingTabLayout variant whose constructors chain to the three-argument form and which
 * supplies R.layout.fixed_tab_layout through getResource for the base class to use.
 */
package net.dorrilin.common;

import android.content.Context;
import android.util.AttributeSet;

public class FixedTabLayout extends SlidingTabLayout {
    public FixedTabLayout(Context context) {
        this(context, null);
    }

    public FixedTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getResource() {
        return R.layout.fixed_tab_layout;
    }
}
