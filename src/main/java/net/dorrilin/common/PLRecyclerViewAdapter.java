/*
 * Base RecyclerView adapter that keeps its rows in its own list and leaves view creation and
 * binding to subclasses. Rows that are RecyclerViewRow report their type's ordinal as the view
 * type, and HeaderItemRow rows that are not items count as not selectable. Only setRows notifies
 * the RecyclerView; every other mutator changes the list alone, so callers must send a
 * notification after using one.
 */
package net.dorrilin.common;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewAdapterListener;
import net.dorrilin.common.util.RecyclerViewRow;

public abstract class PLRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
		extends RecyclerView.Adapter<ViewHolderType> {

	protected RecyclerViewAdapterListener listener;
	/**
	 * Final and owned here; constructors and addAll copy elements into it rather than keeping the
	 * caller's list.
	 */
	protected final List<RowType> rows = new ArrayList<RowType>();

	public PLRecyclerViewAdapter() {
		super();
	}

	public PLRecyclerViewAdapter(List<RowType> rows) {
		super();
		this.rows.addAll(rows);
	}

	public void add(RowType row) {
		rows.add(row);
	}

	protected void add(int position, RowType row) {
		rows.add(position, row);
	}

	public void addAll(Collection<RowType> rows) {
		this.rows.addAll(rows);
	}

	public void clear() {
		rows.clear();
	}

	@Override
	public int getItemCount() {
		return rows.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object row = getRow(position);
		if (row instanceof RecyclerViewRow) {
			// The view type is the enum ordinal, so reordering the enum constants changes the view
			// type numbers.
			return ((RecyclerViewRow) row).type.ordinal();
		}
		// Other rows get the default view type 0.
		return super.getItemViewType(position);
	}

	public RowType getRow(int position) {
		// An out-of-range position gives null instead of throwing; isRowEnabled therefore treats
		// it as enabled, since null is not a HeaderItemRow.
		try {
			return rows.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public List<RowType> getRows() {
		// A read-only view that still reflects later changes to rows.
		return Collections.unmodifiableList(rows);
	}

	public void setRows(Collection<RowType> rows) {
		clear();
		addAll(rows);
		notifyDataSetChanged();
	}

	public int indexOfRow(RowType row) {
		return rows.indexOf(row);
	}

	/**
	 * Return whether this row should be selectable
	 * 
	 * @param row to check
	 * @return whether the row is currently enabled
	 */
	public boolean isRowEnabled(int row) {
		Object rowData = getRow(row);
		return !(rowData instanceof HeaderItemRow) || ((HeaderItemRow) rowData).isItem();
	}

	public boolean remove(RowType row) {
		return rows.remove(row);
	}

	public boolean removeAll(Collection<RowType> rowsToRemove) {
		return rows.removeAll(rowsToRemove);
	}

	public RowType removeRowAtIndex(int index) {
		// Unlike getRow, a bad index throws here.
		return rows.remove(index);
	}

	public void setListener(RecyclerViewAdapterListener listener) {
		this.listener = listener;
	}

    public boolean isEmpty() {
        return this.rows.isEmpty();
    }
}
