/*
 * Reserves a gap after each decorated row of a linear RecyclerView and paints the theme divider
 * into it. getItemOffsets makes the gap the drawable's intrinsic height (vertical) or width
 * (horizontal), below or to the right of the child, and onDraw sets the drawable's bounds to cover
 * that gap. Both use shouldDecorate, so gap and drawing always agree. Only a PLRecyclerViewHolder
 * returning false opts out; every other holder gets a divider.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider after each row whose PLRecyclerViewHolder asks for it (shouldDecorate)
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();
        // Only VERTICAL is tested for, so any other value, not just HORIZONTAL, is laid out
        // horizontally.
        this.orientation = orientation;
    }

    private boolean shouldDecorate(RecyclerView parent, View child) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        return !(holder instanceof PLRecyclerViewHolder) || ((PLRecyclerViewHolder) holder).shouldDecorate();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        boolean vertical = orientation == LinearLayoutManager.VERTICAL;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!shouldDecorate(parent, child))
                continue;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the animation translation keeps the divider with a row that is sliding, e.g.
            // a row moved up by 12.6 px moves its divider up 13 px after rounding.
            int translation = Math.round(vertical ? child.getTranslationY() : child.getTranslationX());
            if (vertical) {
                // The divider starts past the row's bottom margin and spans the parent's width
                // inside its left and right padding.
                int top = child.getBottom() + params.bottomMargin + translation;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin + translation;
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!shouldDecorate(parent, view)) {
            // An opted-out row gets no offset, so no empty gap is left where onDraw skips it.
            outRect.setEmpty();
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
