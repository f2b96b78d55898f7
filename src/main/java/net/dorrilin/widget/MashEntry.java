/*
 * Keeps a RelativeLayout tile at three quarters of its given width in height, and maps an index to
 * one of five color resource ids.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melnofen.community.fsusd.R;

public class MashEntry extends RelativeLayout {
    private final static int[] COLORS = {R.color.mash_green, R.color.mash_turquoise, R.color.mash_orange,
            R.color.mash_blue, R.color.mash_purple};

    public MashEntry(Context context) {
        super(context);
    }

    public MashEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MashEntry(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Width 400 gives height 300; both go to RelativeLayout as EXACTLY, so the parent's height
        // spec is ignored.
        int h = (int) Math.round(w * 0.75);

        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    public static int backgroundColorForIndex(int index) {
        // Index 7 gives 7 % 5 = 2, the third id; a negative index gives a negative remainder and
        // throws.
        return COLORS[index % COLORS.length];
    }
}
