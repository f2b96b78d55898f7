/*
 * Holds two lines of text and an Emphasis value for a plain View; each setter only stores its
 * field, and none of them redraws or re-measures the view.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row view component with exactly two rows of text within.
 * One of the rows can be bolded.
 */
public class TwoLineRow extends View {
    private String line1;
    private String line2;
    /**
     * Starts as NONE; setEmphasis stores whatever it gets, null included.
     */
    private Emphasis emphasis = Emphasis.NONE;

    public TwoLineRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TwoLineRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineRow(Context context) {
        this(context, null, 0);
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public void setEmphasis(Emphasis emphasis) {
        this.emphasis = emphasis;
    }

    public enum Emphasis {NONE, TOP, BOTTOM}
}
