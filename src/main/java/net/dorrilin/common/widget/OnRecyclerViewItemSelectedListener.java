/*
 * Callback that receives the position and item id of a tapped list row.
 */
package net.dorrilin.common.widget;

import androidx.recyclerview.widget.RecyclerView;

public interface OnRecyclerViewItemSelectedListener {
    void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder itemView, int position, long id);
}
