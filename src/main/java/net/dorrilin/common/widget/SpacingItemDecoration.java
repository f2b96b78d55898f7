/*
 * Gives each item a right offset of horizontalSpace and a bottom offset of verticalSpace, except
 * the last adapter position, which gets none so no space trails the list.
 */
package net.dorrilin.common.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a fixed space (in pixels) between the rows of a RecyclerView
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpace;
    private final int horizontalSpace;

    public SpacingItemDecoration(int verticalSpace, int horizontalSpace) {
        this.verticalSpace = verticalSpace;
        this.horizontalSpace = horizontalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // With 5 items, only position 4 gets an empty rect; a view without an adapter position
        // (-1) still gets spacing unless the count is 0.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.setEmpty();
        } else {
            outRect.set(0, 0, horizontalSpace, verticalSpace);
        }
    }
}
