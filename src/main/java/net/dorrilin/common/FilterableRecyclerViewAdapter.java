/*
 * A RecyclerView adapter base that can show a filtered subset of its rows. filter(query) marks a
 * run as pending and starts an android.widget.Filter, whose results come back through
 * setFilterResults into filteredRows. While filtered is set, the count, lookup and emptiness
 * methods read that list instead of rows. The default filter keeps rows whose PLFilterable text
 * contains the query, ignoring case, and keeps the header above each kept row. resetFilter returns
 * to the full list.
 */
package net.dorrilin.common;

import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewRow;

public abstract class FilterableRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<RowType, ViewHolderType> {

    protected Filter filter;

    /**
     * Set once results are applied, and it switches reads from rows to filteredRows.
     */
    public boolean filtered = false;

    /**
     * Set while a run is pending. Unless told to keep going, setFilterResults drops results that
     * arrive while it is false, such as after resetFilter.
     */
    protected boolean currentlyFiltering = false;

    protected CharSequence filterString = null;

    private List<RowType> filteredRows = new ArrayList<>();

    public FilterableRecyclerViewAdapter(){
        this(new ArrayList<RowType>());
    }
    public FilterableRecyclerViewAdapter(final List<RowType> data) {
        this(data, null);
    }
    public FilterableRecyclerViewAdapter(final List<RowType> data, final Filter filter) {
        super(data);
        // The filter is installed through PLUtil.executeOnMainThread, and a null argument selects
        // DefaultFilter.
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                setFilter(filter == null ? new DefaultFilter() : filter);
            }
        });
    }

    public void filter(String query){
        // A null query clears the filter instead of running one.
        if(query == null) resetFilter();
        else {
            setCurrentlyFiltering(true);
            onFilterUpdated();
            getFilter().filter(query);
        }
    }

    /**
     * Tests, ignoring case, whether the row's filter string contains filterString. Rows that
     * expose no PLFilterable must override this method, or it throws.
     */
    boolean filterShouldKeep(RowType row) {
        PLFilter.PLFilterable pf = getFilterable(row);
        if (pf != null)
            return pf.getFilterString().toLowerCase().contains(filterString.toString().toLowerCase());
        throw new UnsupportedOperationException("filterShouldKeep must be overridden unless getFilterable returns a value");
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(final Filter filter) {
        this.filter = filter;
    }

    public CharSequence getFilterString() { return filterString; }

    /**
     * Checks the row itself and then RecyclerViewRow.data, and returns null when neither is
     * PLFilterable.
     */
    protected PLFilter.PLFilterable getFilterable(RowType row){
        if(row instanceof PLFilter.PLFilterable)
            return (PLFilter.PLFilterable)row;
        if(row instanceof RecyclerViewRow) {
            RecyclerViewRow rvr = (RecyclerViewRow) row;
            if(rvr.data instanceof PLFilter.PLFilterable)
                return (PLFilter.PLFilterable)rvr.data;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return filtered ? filteredRows.size() : rows.size();
    }

    @Override
    public RowType getRow(int position){
        return filtered ? filteredRows.get(position) : rows.get(position);
    }

    @Override
    public int indexOfRow(RowType row){
        return filtered ? filteredRows.indexOf(row) : rows.indexOf(row);
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(final boolean currentlyFiltering) {
        this.currentlyFiltering = currentlyFiltering;
    }

    @Override
    public boolean isEmpty(){
        return filtered ? filteredRows.isEmpty() : rows.isEmpty();
    }

    public boolean isHeaderRow(RowType item){
        return (item instanceof HeaderItemRow && ((HeaderItemRow) item).isHeader());
    }

    public void resetFilter(){
        currentlyFiltering = false;
        filtered = false;
        filterString = null;
        onFilterUpdated();
        notifyDataSetChanged();
    }

    public void setFilterResults(CharSequence constraint, List<RowType> newRows){
        setFilterResults(constraint, newRows, false);
    }
    /**
     * keepCurrentlyFiltering applies results even when no run is pending and leaves the flag as it
     * was. Otherwise, results are ignored with a warning unless a run is pending, and the run is
     * then marked finished. A null list empties filteredRows, and the adapter enters filtered mode
     * either way.
     */
    public void setFilterResults(CharSequence constraint, List<RowType> newRows, boolean keepCurrentlyFiltering){
        if(!keepCurrentlyFiltering && !currentlyFiltering){
            PLLog.warn("FilterableRecyclerViewAdapter", "Filter results received when not currently filtering...");
            return;
        }

        if(!keepCurrentlyFiltering)
            currentlyFiltering = false;

        if(newRows != null) filteredRows = newRows;
        else filteredRows.clear();

        filterString = constraint;
        filtered = true;
        onFilterUpdated();
        notifyDataSetChanged();
    }

    protected void onFilterUpdated(){}

    public class DefaultFilter extends Filter{
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Android runs performFiltering on a worker thread. The constraint is recorded before
            // scanning because filterShouldKeep reads filterString.
            currentlyFiltering = true;
            filterString = constraint;

            if(constraint == null)
                return PLFilter.nullResults();

            List<RowType> newRows = new ArrayList<>();
            // A header is held back and added only in front of the first kept row under it, so
            // sections with no matches disappear. Example: rows H1, a, H2, b with only b matching
            // give H2, b.
            RowType lastHeader = null;
            for(RowType row : rows){
                if(isHeaderRow(row)) lastHeader = row;
                else{
                    if(filterShouldKeep(row)) {
                        if(lastHeader != null) {
                            newRows.add(lastHeader);
                            lastHeader = null;
                        }
                        newRows.add(row);
                    }
                }
            }

            return PLFilter.listResults(newRows);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, so the adapter update and notifyDataSetChanged
            // happen there.
            setFilterResults(constraint, (List<RowType>)results.values);
        }
    }
}
