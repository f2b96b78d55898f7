/*
 * Draws a track with a sliding thumb. The constructor inflates the indicator layout into this
 * LinearLayout, finds the track and thumb views, and tints them from styled attributes. The move
 * methods then place the thumb by rewriting its left margin, and optionally its width, and asking
 * for a new layout. Each changed layout pass caches the view's size in width and height.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class SlidingTabIndicator  extends LinearLayout {
    protected int resource = R.layout.sliding_tab_indicator;
    View main_view;
    View thumb;

    int backgroundColor;
    int indicatorColor;

    int width;
    int height;

    public SlidingTabIndicator(Context context) {
        this(context, null);
    }

    public SlidingTabIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);



        // Inflation must come before the lookups below, because mainView and thumb are found among
        // the children it attaches to this view.
        LayoutInflater.from(context).inflate(resource, this);
        main_view =  findViewById(R.id.mainView);
        thumb = findViewById(R.id.thumb);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingTabIndicator);
        try {
            // -1 is the default so that an attribute left unset can be detected below, which
            // leaves the layout's own background in place.
            backgroundColor = a.getColor(R.styleable.SlidingTabIndicator_stiBackground, -1);
            indicatorColor = a.getColor(R.styleable.SlidingTabIndicator_stiIndicator, -1);
            if (backgroundColor != -1) {
                main_view.setBackgroundColor(backgroundColor);
            }

            if (indicatorColor != -1) {
                thumb.setBackgroundColor(indicatorColor);
            }

        }finally {
            // Recycling in finally returns the TypedArray even if reading a color throws.
            a.recycle();
        }

    }

    /**
     * Replaces only the thumb's left margin and keeps its width and other margins. For example,
     * moveRelativeTo(40) sets a left margin of 40 pixels.
     */
    public void moveRelativeTo(int xPos) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
        params.setMargins(xPos, params.topMargin, params.rightMargin, params.bottomMargin);
        thumb.requestLayout();
    }

    /**
     * Also resizes the thumb: moveTo(120, 80) gives it a left margin of 120 and a width of 80. The
     * cast needs the thumb's parent to supply margin layout params.
     */
    public void moveTo(int newLeftPoint, int newWidth) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumb.getLayoutParams();
        params.width = newWidth;
        params.setMargins(newLeftPoint, params.topMargin, params.rightMargin, params.bottomMargin);
        thumb.requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The size is refreshed only when the bounds change, so width and height stay zero until
        // the first layout pass.
        if (changed) {
            width = getWidth();
            height = getHeight();
        }
    }

}
