/*
 * A GridView that reports a height tall enough for every row, so it never needs to scroll itself.
 * Rows are treated as square cells, as tall as one column's width. For example, width 900, 3
 * columns and 7 items give cells 300 wide, ceil(7/3) = 3 rows, and a height of 900. In edit mode
 * or without an adapter, one row is used. Without layout params, the height measured by GridView
 * is kept.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NonScrollableGridView extends GridView {
    public NonScrollableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int itemWidth = width / this.getNumColumns();
        int numRows = (int) Math.ceil(((float) (isInEditMode() || getAdapter() == null ? 1 : getAdapter().getCount()) / this.getNumColumns()));

        ViewGroup.LayoutParams params = getLayoutParams();

        if (params != null) {
            params.height = numRows * itemWidth;
            setMeasuredDimension(width, params.height);
        }
    }
}
