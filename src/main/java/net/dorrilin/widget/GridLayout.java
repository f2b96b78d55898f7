/*
 * Places visible children in a row-major grid of equal cells, with even gaps between and around
 * them. onMeasure derives the cell size and the gaps from the largest child and from rows and
 * columns, and stores them in fields. onLayout reads those fields, so it relies on a measure pass
 * having run first. GONE children take no cell.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melnofen.community.fsusd.R;

import java.security.InvalidParameterException;

public class GridLayout extends ViewGroup {
    /**
     * Both default to 3 and divide the available size in onMeasure; the setters reject values
     * below 1 but do not request a new layout.
     */
    int columns;
    int rows;
    private int mChildMaxHeight;
    private int mChildMaxWidth;
    private int mChildHSpacing;
    private int mChildVSpacing;

    public GridLayout(Context context){
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs){
        this(context, attrs,0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null) {
            columns = 3;
            rows = 3;
            return;
        }
        // Values absent from the XML also fall back to 3.
        TypedArray a = this.getResources().obtainAttributes(attrs, R.styleable.GridLayout);
        // styleable indices: 1 = columns, 4 = rows
        columns = a.getInt(1, 3);
        rows = a.getInt(4, 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(maxWidth, maxHeight);
        int childCount = getChildCount();
        int childMaxHeight = 0;
        int childMaxWidth = 0;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        int childHeightSpec =  MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);

        for (int b = 0; b < childCount; b++) {
            View child = getChildAt(b);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, childWidthSpec, childHeightSpec);
                childMaxHeight = Math.max(childMaxHeight, child.getMeasuredHeight());
                childMaxWidth = Math.max(childMaxWidth, child.getMeasuredWidth());
            }
        }
        int r = rows;
        // Cell height is the tallest child, capped at an equal share: 1200 px over 3 rows with a
        // 500 px child gives 400.
        childMaxHeight = childMaxHeight > maxHeight / r ? maxHeight / r : childMaxHeight;
        int c = columns;
        // The widest child only picks a case: wider than maxWidth/c gives maxWidth/c, otherwise
        // ceil(maxWidth/(c+1)); at 900 px and 3 columns, a 400 px child gives 300 and a 200 px
        // child gives 225.
        childMaxWidth = childMaxWidth > maxWidth/ c ? maxWidth / c : (int)Math.ceil((maxWidth / (double) (c+1)));

        mChildMaxWidth = childMaxWidth;
        mChildMaxHeight = childMaxHeight;

        int unSpecifiedByChildHeight = maxHeight - (r * childMaxHeight);
        mChildVSpacing = (unSpecifiedByChildHeight / (r + 1));

        int unSpecifiedByChildWidth = maxWidth - (c * childMaxWidth);
        // Leftover space forms c+1 equal gaps with the remainder dropped: 900 - 3*225 = 225 gives
        // 56 px gaps, and rows work the same way.
        mChildHSpacing = (unSpecifiedByChildWidth / (c + 1));

        final int childHeightSpecExact = MeasureSpec.makeMeasureSpec(childMaxHeight, MeasureSpec.EXACTLY);
        final int childWidthSpecExact = MeasureSpec.makeMeasureSpec(childMaxWidth, MeasureSpec.EXACTLY);
        measureChildren(childWidthSpecExact, childHeightSpecExact);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int placement = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                int column = placement % columns;
                int row = placement / columns;
                // Column 2 with 225 px cells and 56 px gaps starts at 450 + 3*56 = 618; children
                // beyond rows*columns continue on further rows.
                int left = (mChildMaxWidth * column) + (mChildHSpacing * (column + 1));
                int top = (mChildMaxHeight * row) + (mChildVSpacing * (row + 1));
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                placement++;
            }
        }
    }

    public void setColumns(int c){
        if (c < 1)
            throw new InvalidParameterException("Columns must be greater than 0.");
        columns = c;
    }

    public void setRows(int r){
        if(r < 1)
            throw new InvalidParameterException("Rows must be greater than 0.");
        rows = r;
    }
}
