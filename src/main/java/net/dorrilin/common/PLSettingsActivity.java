/*
 * Shows grouped settings in a RecyclerView by flattening a list of sections, each holding rows,
 * into one sequence of visible rows. The adapter counts and finds rows by walking the sections in
 * order, skipping hidden sections and hidden rows, so adapter positions never count hidden items.
 * Row types are strings, and the adapter maps them to integer view types through a sorted list
 * that it builds once and keeps until reloadAdapter clears it. Title rows are inflated and bound
 * here, other row types are created and bound by the data source, and selections go to the
 * delegate. onCreate creates the section list, so sections can only be added after it runs.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class PLSettingsActivity extends PLRecyclerViewActivity {

    //region Adapter
    public class PLSettingsAdapter extends PLRecyclerViewAdapter<PLSettingsRow, RecyclerView.ViewHolder> implements OnRecyclerViewItemSelectedListener {

        /**
         * Sorted, distinct row types of all sections, where a type's index is its integer view
         * type; null means the list must be rebuilt on next use.
         */
        private List<String> viewTypes;

        public void clearViewTypes() {
            viewTypes = null;
        }

        @Override
        public int getItemCount() {
            int result = 0;
            // Hidden sections contribute 0 and hidden rows are skipped, so this count matches the
            // positions getRow accepts.
            for (PLSettingsSection section : mSections) {
                result += section.getVisibleCount();
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            // Builds the type list lazily, and RecyclerView asks for a view type before creating a
            // holder, so viewTypes is filled by the time onCreateViewHolder indexes it. Types
            // added to sections after the list was built are not in it, so reloadAdapter must be
            // called after rows of a new type are added.
            updateRowTypes();
            // A position past the last visible row, where getRow gives null, also gets this
            // default.
            int result = 0;      // To be safe, we define this as the type at index 0
            PLSettingsRow row = this.getRow(position);
            if(row != null) { result = viewTypes.indexOf(row.type); }
            return result;
        }

        public PLSettingsRow getRow(int index) {
            PLSettingsRow result = null;
            // Turns a flat position into a section-relative one by subtracting each section's
            // visible count until a section holds it. Example: with visible counts 3 and 2,
            // position 4 gives null in the first section, i becomes 1, and the second section's
            // visible row 1 is returned. Positions past the end give null.
            int i = index;
            for (PLSettingsSection section : mSections) {
                result = section.getVisibleRow(i);
                if(result != null) {
                    break;
                } else {
                    i -= section.getVisibleCount();
                }
            }
            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PLSettingsRow row = this.getRow(position);
            // Title rows carry their text as a String in data, which is cast for the header
            // TextView.
            if (row.isTitleRow()) {
                TextView view = (TextView) holder.itemView;
                view.setText((String) row.data);
            } else {
                // Without a data source, non-title holders are left unbound.
                if(mDataSource != null) {
                    mDataSource.onBindViewHolder(row, position, holder);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the index assigned by updateRowTypes, turned back into the row type
            // string.
            String rowType = viewTypes.get(viewType);
            if(PLSettingsRow.TITLE_TYPE.equals(rowType)) {
                // Title rows use the plain header layout, with a holder that opts out of
                // decoration.
                return new PLRecyclerViewHolder(LayoutInflater
                        .from(parent.getContext()).
                        inflate(R.layout.new_list_header, parent, false))
                {
                    @Override
                    public boolean shouldDecorate() {
                        return false;
                    }
                };
            } else if(mDataSource != null) {
                return mDataSource.onCreateViewHolder(parent, rowType);
            } else {
                return null;
            }
        }

        @Override
        public void onItemSelected(RecyclerView view, RecyclerView.ViewHolder holder, int position, long id) {
            // Unlike the activity's onItemSelected, this forwards title rows too; this adapter is
            // the listener registered in onCreate.
            PLSettingsRow row = this.getRow(position);
            if(row != null) {
                if(mDelegate != null) {
                    mDelegate.rowSelected(row, position);
                }
            }
        }

        private void updateRowTypes() {
            // Keeps the cached mapping so indices stay stable between calls; only clearViewTypes
            // resets it.
            if(viewTypes != null) {
                return;
            }
            viewTypes = new ArrayList<>();
            // TreeSet gives sorted, duplicate-free types, so each type gets one index; for example
            // TITLE, SWITCH and LOADING become LOADING=0, SWITCH=1, TITLE=2.
            Set<String> types = new TreeSet<>();
            for(PLSettingsSection section : mSections) {
                types.addAll(section.rowTypes());
            }
            viewTypes.addAll(types);
        }
    }
    //endregion
    //region Interface
    /**
     * Everything that implements this must be ok with rows that have null data objects
     */
    public interface PLSettingsDataSource {
        /**
         * Receives the row type string, not the integer view type.
         */
        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String viewType);
        /**
         * position is the flat adapter position across all sections, not the index within the
         * row's section.
         */
        void onBindViewHolder(PLSettingsRow row, int position, RecyclerView.ViewHolder holder);
    }
    public interface PLSettingsDelegate {
        void rowSelected(PLSettingsRow row, int position);
    }
    //endregion
    //region Section
    public static class PLSettingsSection {

        /**
         * Rows in display order; when present, the title row is at index 0, which getTitle,
         * setTitle and hasTitle rely on.
         */
        public final List<PLSettingsRow> rows = new ArrayList<>();

        /**
         * A hidden section reports no visible rows and no visible row at any index, without
         * changing its rows' own flags.
         */
        private boolean visible = true;

        public PLSettingsSection(String title) {
            // titleRow returns null when PLUtil.validateString rejects the title, and then the
            // section has no title row.
            PLSettingsRow row = PLSettingsRow.titleRow(title);
            if(row != null) { rows.add(row); }
        }

        public PLSettingsSection(String title, List<PLSettingsRow> items) {
            this(title);
            // Items follow the title row, if there is one.
            rows.addAll(items);
        }

        public static PLSettingsSection loadingSectionWithText(String text) {
            // Title is null since the first row will be the loading row
            PLSettingsSection result = new PLSettingsSection(null);
            result.rows.add(PLSettingsRow.loadingRowWithText(text));
            return result;
        }

        public static PLSettingsSection noDataSectionWithText(String text) {
            // Title is null since the first row will be the no data row
            PLSettingsSection result = new PLSettingsSection(null);
            result.rows.add(PLSettingsRow.noDataRowWithText(text));
            return result;
        }

        public void clear() {
            // Also removes the title row, so afterwards getTitle returns null and setTitle has no
            // effect.
            rows.clear();
        }

        public PLSettingsRow getAnyRow(int index) {
            // Indexes all rows, including the title and hidden rows, unlike getVisibleRow.
            return rows.get(index);
        }

        public String getTitle() {
            String result = null;
            if(!rows.isEmpty()) {
                PLSettingsRow row = rows.get(0);
                if(row.isTitleRow()) {
                    result = (String)row.data;
                }
            }
            return result;
        }

        /**
         * Assumes the first row in the section is a title row. If there is a title row it is replaced
         * If there is no title row nothing happens
         */
        public void setTitle(String newTitle) {
            if(!rows.isEmpty()) {
                PLSettingsRow row = rows.get(0);
                if(row.isTitleRow()) {
                    row.data = newTitle;
                }
            }
        }

        // region Visible Row Access

        public int getVisibleCount() {
            int result = 0;
            if(visible) {
                for (PLSettingsRow row : rows) {
                    if(row.isVisible()) { result++; }
                }
            }
            return result;
        }

        public PLSettingsRow getVisibleRow(int index) {
            PLSettingsRow result = null;
            // currentCount counts only the visible rows passed so far; the title row counts like
            // any other visible row, so index 0 is the title when there is one.
            int currentCount = 0;
            if(visible) {
                for (PLSettingsRow row : rows) {
                    if(row.isVisible()) {
                        if(currentCount == index) {
                            result = row;
                            break;
                        } else {
                            currentCount++;
                        }
                    }
                }
            }
            return result;
        }

        public boolean hasTitle() {
            boolean result = false;
            if(!rows.isEmpty()) {
                result = rows.get(0).isTitleRow();
            }
            return result;
        }

        // endregion

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public Set<String> rowTypes() {
            Set<String> result = new HashSet<>();
            for(PLSettingsRow row : rows) {
                // Includes the types of hidden rows, so their view types already exist when those
                // rows become visible.
                result.add(row.type);
            }
            return result;
        }

        public PLSettingsRow rowWithID(String rowID) {
            PLSettingsRow result = null;
            // Searches hidden rows as well; the first row with an equal rowID wins, and a null
            // rowID finds nothing.
            if(rowID != null) {
                for (PLSettingsRow row : rows) {
                    if (rowID.equals(row.rowID)) {
                        result = row;
                        break;
                    }
                }
            }
            return result;
        }
    }
    //endregion
    //region Row
    public static class PLSettingsRow {

        /**
         * Built-in type strings; rows of any other type are rendered by the data source.
         */
        public static final String LOADING_TYPE = "LOADING";
        public static final String NO_DATA_TYPE = "NO_DATA";
        public static final String TITLE_TYPE = "TITLE";

        /**
         * Title, loading and no-data rows keep their text here; other rows may hold null, which
         * the data source must accept.
         */
        public Object data;
        public String rowID;
        public final String type;
        public int itemID = 0;
        private boolean visible = true;

        public PLSettingsRow(String type) {
            // Constructors chain to the five-argument form, with defaults of no data, no rowID,
            // visible, and itemID 0.
            this(type, null);
        }

        public PLSettingsRow(String type, Object data) {
            this(type, data, null);
        }

        public PLSettingsRow(String type, Object data, String rowID) {
            this(type, data, rowID, true);
        }

        public PLSettingsRow(String type, Object data, String rowID, boolean visible) {
            this(type, data, rowID, visible, 0);
        }

        public PLSettingsRow(String type, Object data, String rowID, boolean visible, int itemID) {
            this.type = type;
            this.data = data;
            this.rowID = rowID;
            this.visible = visible;
            this.itemID = itemID;
        }

        public static PLSettingsRow loadingRowWithText(String text) {
            return new PLSettingsRow(LOADING_TYPE, text);
        }

        public static PLSettingsRow noDataRowWithText(String text) {
            return new PLSettingsRow(NO_DATA_TYPE, text);
        }

        public static PLSettingsRow titleRow(String title) {
            PLSettingsRow result = null;
            if(PLUtil.validateString(title)) {
                result = new PLSettingsRow(TITLE_TYPE, title);
            }
            return result;
        }

        public boolean isLoadingRow() {
            return LOADING_TYPE.equals(type);
        }

        public boolean isNoDataRow() {
            return NO_DATA_TYPE.equals(type);
        }

        public boolean isTitleRow() {
            return TITLE_TYPE.equals(type);
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
    //endregion
    protected PLSettingsAdapter mAdapter;
    //region Properties
    private PLSettingsDataSource mDataSource;
    private PLSettingsDelegate mDelegate;
    private List<PLSettingsSection> mSections;
    //endregion

    public void addSection(PLSettingsSection section) {
        // Call reloadAdapter afterwards when the section brings row types the adapter has not
        // seen.
        mSections.add(section);
    }

    public void clear() {
        mSections.clear();
    }

    public PLSettingsSection getSection(int index) {
        return mSections.get(index);
    }

    public List<PLSettingsSection> getSections() {
        // Returns the field itself, so changes made through it affect what the adapter shows.
        return mSections;
    }

    public void notifyDataSetChanged() {
        // Refreshes rows only; the cached view types stay, unlike with reloadAdapter.
        mAdapter.notifyDataSetChanged();
    }

    public int numSections() {
        return mSections.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSections = new ArrayList<>();
        mAdapter = new PLSettingsAdapter();
        // listView comes from PLRecyclerViewActivity; the adapter also becomes its selection
        // listener, so taps reach the adapter's onItemSelected.
        listView.setAdapter(mAdapter);
        listView.setOnItemSelectedListener(mAdapter);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // title rows cannot be selected
        PLSettingsRow row = mAdapter.getRow(position);
        if(!row.isTitleRow()) {
            if(mDelegate != null) {
                mDelegate.rowSelected(row, position);
            }
        }
    }

    public void reloadAdapter() {
        // Clearing the cached types first makes the next getItemViewType rebuild them from the
        // current sections, so rows of new types get view types.
        mAdapter.clearViewTypes();
        notifyDataSetChanged();
    }

    public PLSettingsRow rowWithID(String rowID) {
        PLSettingsRow result = null;
        // Sections are searched in order and the first match is returned, hidden rows included;
        // the result is null when no section has the ID.
        for(PLSettingsSection section : mSections) {
            result = section.rowWithID(rowID);
            if(result != null) {
                break;
            }
        }
        return result;
    }

    public void setDataSource(PLSettingsDataSource dataSource) {
        this.mDataSource = dataSource;
    }

    public void setDelegate(PLSettingsDelegate delegate) {
        this.mDelegate = delegate;
    }
}
