/*
 * A ViewHolder base for rows that fetch their own or the following row from a
 * PLRecyclerViewAdapter, getting null for any position outside the adapter.
 */
package net.dorrilin.common.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dorrilin.common.PLRecyclerViewAdapter;

public class PLRecyclerViewHolder extends RecyclerView.ViewHolder {

    public PLRecyclerViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Whether a divider is drawn below this row (see DividerItemDecoration)
     */
    public boolean shouldDecorate() {
        return true;
    }

    protected <R> R getItem(PLRecyclerViewAdapter<R, ?> adapter) {
        return getItemAt(adapter, getAdapterPosition());
    }

    protected <R> R getNextItem(PLRecyclerViewAdapter<R, ?> adapter) {
        int position = getAdapterPosition();
        // NO_POSITION (-1) is caught first so it never becomes position 0 after adding 1; the last
        // row gets null because position + 1 equals getItemCount.
        return position == RecyclerView.NO_POSITION ? null : getItemAt(adapter, position + 1);
    }

    private static <R> R getItemAt(PLRecyclerViewAdapter<R, ?> adapter, int position) {
        if (position < 0 || position >= adapter.getItemCount())
            return null;
        return adapter.getRow(position);
    }
}
