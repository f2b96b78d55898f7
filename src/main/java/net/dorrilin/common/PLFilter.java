/*
 * Filters a snapshot of an adapter's rows by a text query and keeps each section header only when
 * at least one item under it matches. Rows are classed as header, item or unknown by the two given
 * classes. performFiltering lowercases and trims the query, returns the whole snapshot when the
 * query fails validation, and otherwise keeps items whose filter string has a word starting with
 * the query. publishResults clears the adapter and adds back the resulting rows.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class PLFilter<H, I extends PLFilter.PLFilterable> extends Filter {
    /**
     * Codes returned by getItemType; UNKNOWN rows have no case in performFiltering, so they are
     * left out whenever a query is applied.
     */
    protected final int HEADER = 0, ITEM = 1, UNKNOWN = 2;
    protected PLArrayAdapter adapter;
    protected List base;
    protected String currentQuery;
    protected Class<H> headerType;
    protected Class<I> itemType;

    public PLFilter(PLArrayAdapter adapter, List baseObjects, Class<H> headerType, Class<I> itemType) {
        this.adapter = adapter;
        // Filtering always reads this list taken at construction, not the adapter's current rows.
        this.base = PLUtil.newArrayList(baseObjects);
        this.headerType = headerType;
        this.itemType = itemType;
    }

    public PLFilter(PLArrayAdapter adapter, List baseObjects) {
        this(adapter, baseObjects, null, null);
    }

    /**
     * With no headerType every row is an item; a null itemType accepts any row that is not a
     * header.
     */
    protected int getItemType(int pos) {
        Object item = base.get(pos);
        if (headerType == null)
            return ITEM;
        else if (headerType.isInstance(item))
            return HEADER;
        else if (itemType == null || itemType.isInstance(item))
            return ITEM;
        else
            return UNKNOWN;
    }

    public String getCurrentConstraint() {
        return currentQuery;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<Object> filteredObjects;
        H header;
        // The constraint must be non-null, since toString is called on it.
        String query = constraint.toString().toLowerCase().trim();
        currentQuery = query;
        if (!PLUtil.validateString(query))
            filteredObjects = this.base;
        else {
            filteredObjects = new ArrayList<Object>();
            header = null;
            for (int i = 0; i < this.base.size(); i++) {
                switch (getItemType(i)) {
                case HEADER:
                    // Only the latest header is held; it is emitted before the first matching item
                    // under it and then cleared, so it appears at most once.
                    header = (H) this.base.get(i);
                    break;
                case ITEM:
                    I item = (I) this.base.get(i);
                    boolean addItem = false;
                    String value = item.getFilterString().toLowerCase();
                    int index = 0;
                    // Match the query at the start of any word
                    do {
                        if (value.startsWith(query, index)) {
                            addItem = true;
                            break;
                        }
                        // Jumps to the character after the next space. For "north hill" and query
                        // "hi": index 0 fails, the space at 5 gives index 6, and "hill" matches.
                        // With no space left, indexOf returns -1, index becomes 0 and the loop
                        // ends.
                        index = value.indexOf(" ", index) + 1;
                    } while (index != 0);
                    if (addItem) {
                        if (header != null) {
                            filteredObjects.add(header);
                            header = null;
                        }
                        filteredObjects.add(item);
                    }
                }

            }
        }
        return listResults(filteredObjects);
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Results with null values, as from nullResults, leave the adapter empty.
        adapter._clear();
        if (results != null && results.values != null)
            adapter._addAll((List<I>) results.values);
    }

    /**
     * A count of -1 with no values; publishResults clears the adapter and adds nothing.
     */
    public static FilterResults nullResults() {
        FilterResults results = new FilterResults();
        results.count = -1;
        results.values = null;
        return results;
    }

    public static <T> FilterResults listResults(List<T> objects) {
        FilterResults results = new FilterResults();
        results.count = objects.size();
        results.values = objects;
        return results;
    }

    /**
     * Rows supply the text that queries are matched against, word by word.
     */
    public interface PLFilterable {
        public String getFilterString();
    }
}
