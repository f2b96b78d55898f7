/*
 * Lays out the visible children of a ViewGroup as equal tiles in a grid with a fixed number of
 * columns and rows. onMeasure sizes one tile from the largest child and the space available, then
 * spreads what is left as even gaps and remeasures every child at exactly the tile size. onLayout
 * places children using the tile size and gaps stored by onMeasure, so it depends on a measure
 * pass having run first. Rows only limit the tile height; visible children past rows × columns are
 * still placed, below the last row.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

public class GridLayout extends ViewGroup {
    private int mChildMaxWidth;
    private int mChildMaxHeight;
    private int mChildVSpacing;
    private int mChildHSpacing;
    int rows;
    int columns;

    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * With no attributes the grid is 3 × 3; otherwise columnCount and rowCount are read, each
     * defaulting to 3. onMeasure divides by both values, so they must be at least 1, the same rule
     * the setters enforce.
     */
    public GridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs == null) {
            columns = 3;
            rows = 3;
            return;
        }

        TypedArray a = getResources().obtainAttributes(attrs, R.styleable.GridLayout);
        columns = a.getInt(R.styleable.GridLayout_columnCount, 3);
        rows = a.getInt(R.styleable.GridLayout_rowCount, 3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The layout takes the full size its parent offers, whatever the spec mode, and tiles and
        // gaps are cut from that size.
        setMeasuredDimension(widthSize, heightSize);

        int childCount = getChildCount();

        // Measure specs for the first pass over the children.
        // Each child may be at most as large as this layout.
        int unboundedSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
        int unboundedHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);

        // Determine the maximum child dimensions.
        int maxWidth = 0;
        int maxHeight = 0;
        // GONE children are skipped here, in the final measure and in onLayout, so they take
        // neither space nor a grid slot.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE) {
                measureChild(child, unboundedSpec, unboundedHeightSpec);

                // Store the child with the largest dimensions.
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            }
        }

        // Compare the maximum child dimensions with available space.
        // Take the smaller of the two.
        mChildMaxHeight = maxHeight > heightSize/rows ? heightSize/rows : maxHeight;
        // Example: width 900 and 3 columns give a cap of 300; a widest child of 350 is clamped to
        // 300, but a widest child of 200 yields ceil(900 / 4.0) = 225, not 200. Height simply uses
        // the smaller of the tallest child and heightSize / rows.
        mChildMaxWidth = maxWidth > widthSize/columns ? widthSize/columns : (int) Math.ceil(widthSize/((double) columns + 1));

        // Determine the spacing between the tiles.
        mChildVSpacing = (heightSize - (rows * mChildMaxHeight))/(rows + 1);
        mChildHSpacing = (widthSize - (mChildMaxWidth * columns))/(columns + 1);

        // Create finalized measure specs.
        int childHFinalSpec = MeasureSpec.makeMeasureSpec(mChildMaxHeight, MeasureSpec.EXACTLY);
        int childWFinalSpec = MeasureSpec.makeMeasureSpec(mChildMaxWidth, MeasureSpec.EXACTLY);
        // The second pass forces every child to exactly the tile size, so onLayout gets a uniform
        // grid.
        measureChildren(childWFinalSpec, childHFinalSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int tileCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE) {
                // tileCount counts only visible children, so a GONE child leaves no hole. Example
                // with 3 columns: the fifth visible child (tileCount 4) lands in column 1, row 1,
                // at left = 225 × 1 + 2 × 56 = 337.
                int column = tileCount % columns;
                int row = tileCount / columns;

                // Calculate the (left, top) corner of the tile in pixels.
                int leftPx = mChildMaxWidth * column + (column + 1) * mChildHSpacing;
                int topPx = mChildMaxHeight * row + (row + 1) * mChildVSpacing;

                child.layout(leftPx, topPx, leftPx + child.getMeasuredWidth(),
                        topPx + child.getMeasuredHeight());
                tileCount++;
            }
        }
    }

    /**
     * The new count is only stored; it is used by the next measure and layout pass, which this
     * setter does not request.
     */
    public void setColumns(int columns) {
        if(columns < 1) throw new InvalidParameterException("Columns must be greater than 0.");
        this.columns = columns;
    }

    public void setRows(int rows) {
        if(rows < 1) throw new InvalidParameterException("Rows must be greater than 0.");
        this.rows = rows;
    }
}
