/*
 * Decides whether a row of a list with header rows gets a decoration. A row is decorated only when
 * it has an item, and neither that item nor the next row's item is a header.
 */
package net.dorrilin.common.widget;

import android.view.View;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class PLHeaderItemRecyclerViewHolder<RowType> extends PLRecyclerViewHolder {

    public PLHeaderItemRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final boolean shouldDecorate() {

        PLRecyclerViewAdapter<RowType, ?> adapter = getAdapter();
        Object item = getItem(adapter);
        if (item == null)
            return false;

        boolean isHeader = rowIsHeader((RowType) item);
        {
            // A missing next row doesn't count as a header.
            Object nextItem = getNextItem(adapter);
            if (nextItem != null)
                isHeader |= rowIsHeader((RowType) nextItem);
        }

        return ! isHeader;

    }

    protected abstract PLRecyclerViewAdapter<RowType, ?> getAdapter();

    protected abstract boolean rowIsHeader(RowType row);
}
