/*
 * Shows the businesses of one type, chosen by the "businessTypeID" intent extra, in a RecyclerView
 * that can be filtered by a tag and searched by name or tag. The business and tag arrays come from
 * per-type cached settings and are fetched again through Api when they are absent or stale. Each
 * response is cached and time-stamped, and it reveals its menu item if the menu already exists.
 * The full list is rebuilt off the UI thread whenever the businesses arrive or the selected tag
 * changes. Typing a query runs a SearchTask that swaps in a separate results adapter, and tapping
 * a business opens OrganizationInfo with its data.
 */
package com.melnofen.community.fsusd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessList extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {
    /**
     * Adapter for the tag-filtered full list. A new instance replaces it on each rebuild, and it
     * is put back whenever the query is cleared or the search view collapses.
     */
    private BusinessListAdapter businessListAdapter;
    /**
     * Holds the search results. Its row list is reused, so it is created once in onCreate and
     * refilled through setRows.
     */
    private BusinessListAdapter searchResultsAdapter;
    /**
     * Tracks only the latest search; a task that is still running is cancelled before the next one
     * starts.
     */
    private SearchTask searchTask;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private MenuItem categoriesMenuItem;
    /**
     * Both arrays stay null until loaded from the cache or the network. hasBusinesses and hasTags
     * test only for null, so an empty array still shows its menu item.
     */
    private JSONArray businesses;
    private JSONArray tags;
    /**
     * Key for every cached array and for the stored tag; it is -1 when the intent carries no
     * extra.
     */
    private int businessTypeID;
    /**
     * The title without any tag suffix, so setTitleWithTag can rebuild "Title - Tag" without
     * stacking suffixes.
     */
    private String originalTitle;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Places - " + originalTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CharSequence title = getTitle();
        // Must be read before setSelectedTag or setTitleWithTag below, which append to it;
        // otherwise a tag would produce "null - Food".
        originalTitle = ((title != null) ? title.toString() : null);
        setEmptyText(R.string.No_businesses);

        this.businessTypeID = getIntent().getIntExtra("businessTypeID", -1);

        // Use the tag from the Intent extra if there is one, otherwise just set the title.
        String overrideTag = getIntent().getStringExtra("overrideTag");
        // An intent tag is stored through SettingsManager as this business type's selection;
        // setSelectedTag also sets the title.
        if (PLUtil.validateString(overrideTag))
        {
            setSelectedTag(overrideTag);
        }
        else
        {
            setTitleWithTag();
        }

        // Load business list.
        businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);

        // Fetch the business list again when it is missing or stale.
        if (businesses == null || net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID)) {

            // While this request is pending the list is not built, even when a stale cached array
            // exists; setBusinessListAdapter runs only once the response arrives.
            Api.BusinessesGet(businessTypeID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    showError(getString(R.string.unable_to_retrieve, "businesses"));
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);

                    try {
                        businesses = response.getJSONArray("businesses");
                        SettingsManager.setJsonArrayV(Setting.BusinessesV, businessTypeID, businesses);
                        PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES, businessTypeID);

                        // The menu may be created before or after this response.
                        // onCreateOptionsMenu hides the item while businesses are null, and this
                        // line shows it afterwards.
                        if (searchMenuItem != null && hasBusinesses()) {
                            searchMenuItem.setVisible(true);
                        }
                        setBusinessListAdapter();
                    } catch (JSONException e) {
                        // Malformed JSON goes down the same error path as a network failure, so
                        // the user sees the same message.
                        onErrorResponse(new VolleyError(e));
                    }
                }
            });
        }
        else{
            setBusinessListAdapter();
        }

        // Load BusinessTag list
        tags = SettingsManager.getJsonArrayV(Setting.BusinessesTagsV, businessTypeID);
        if (tags == null || PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags")) {
            // There is no onErrorResponse override here: on failure tags stay as they were, so the
            // Categories item stays hidden if they were null.
            Api.BusinessesTagsGet(businessTypeID, new VolleyListener<JSONArray>(this)
            {
                @Override
                public void onResponse(JSONArray result) {
                    super.onResponse(result);
                    BusinessList.this.tags = result;
                    SettingsManager.setJsonArrayV(Setting.BusinessesTagsV, businessTypeID, tags);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.BUSINESSES_TAGS, businessTypeID, "tags");

                    if(categoriesMenuItem != null && hasTags()){
                        categoriesMenuItem.setVisible(true);
                    }
                }
            });


        }

        // Starts with a mutable empty list because setRows clears and refills that same list.
        searchResultsAdapter = new BusinessListAdapter(new ArrayList<RecyclerViewRow<BusinessRowType>>());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Uses the action bar's themed context, so the view takes on the bar's theme.
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        searchMenuItem = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                .setOnActionExpandListener(this)
                .setActionView(searchView);

        searchMenuItem.setIcon(R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Hidden until a business array exists; the businesses onResponse makes it visible later.
        if (!hasBusinesses())
        {
            searchMenuItem.setVisible(false);
        }

        categoriesMenuItem = menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, getString(R.string.Categories));
        categoriesMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Shown only once tags are loaded, so showTagSelectionDialog cannot be reached while tags
        // is null.
        if (!hasTags())
        {
            categoriesMenuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_switch) {
            showTagSelectionDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty or all-blank query leaves search and puts back the full list without starting a
        // task.
        if (s.trim().length() == 0) {
            setAdapter(businessListAdapter);
            showLoading(false);
            return true;
        } else {
            showLoading(true);
            // Cancelling the older task keeps its results from replacing newer ones, because a
            // cancelled AsyncTask skips onPostExecute.
            if (PLUtil.asyncTaskIsRunning(searchTask)){
                searchTask.cancel(true);
            }
            // From here on, the empty-list text reports no results instead of no businesses.
            setEmptyText(R.string.No_results);
            searchTask = new SearchTask();
            // SearchTask ignores its parameters and reads the query from searchView itself in
            // onPreExecute, so an empty Integer array is passed.
            PLUtil.executePooledAsyncTask(searchTask, new Integer[0]);
            return true;
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem menuItem) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
        // Closing the search view always goes back to the full list, even while results are
        // showing.
        setAdapter(businessListAdapter);
        showLoading(false);
        return true;
    }

    private void showTagSelectionDialog()
    {
        try{
            final List<String> names = new ArrayList<String>();
            // Index 0 is the All entry, so the dialog index which maps straight into names, and
            // tag i sits at names index i + 1.
            names.add(getString(R.string.All));

            for(int i = 0; i < tags.length(); i++){
                names.add(tags.getJSONObject(i).getString("name"));
            }

            PLUtil.getAlertDialogBuilder(this)
                    .setTitle(R.string.Category)
                    .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getSelectedTag returns null while All is active, so picking All
                            // again is not caught below and rebuilds the same list.
                            String oldTag = getSelectedTag();
                            String newTag = names.get(which);

                            // User selected same tag, so do nothing
                            if (oldTag != null && oldTag.equals(newTag))
                            {
                                return;
                            }

                            // Stores the tag (All is stored as an empty string), updates the
                            // title, then rebuilds the list with the new filter.
                            setSelectedTag(newTag);
                            setBusinessListAdapter();
                        }
                    })
                    .show();
        }
        catch(JSONException e){
            PLLog.printStackTrace(e);
        }
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // Looks the row up through whichever adapter is attached, so taps behave the same on the
        // full list and on search results.
        BusinessListAdapter adapter = (BusinessListAdapter) parent.getAdapter();

        RecyclerViewRow row = adapter.getRow(position);

        // Only BUSINESS rows open a screen; other row types are ignored.
        switch ((BusinessRowType) row.type) {
            case BUSINESS:
                JSONObject businessObject = (JSONObject) row.data;
                Intent intent = new Intent(this, OrganizationInfo.class);
                intent.putExtra("isBusiness", true);
                intent.putExtra("orgID", businessObject.optInt("businessID"));
                Organization org = new Organization(businessObject);
                // setImage is called only when imageURL passes validateString.
                if (PLUtil.validateString(businessObject.optString("imageURL"))) {
                    org.setImage(businessObject.optString("imageURL"));
                }
                intent.putExtra("org", org);
                intent.putExtra("title", getString(R.string.Business_Info));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private String getSelectedTag()
    {
        // An empty stored string means no filter and is returned as null.
        String tag = SettingsManager.getStringV(Setting.BusinessTagV, businessTypeID, "");
        if (!PLUtil.validateString(tag))
        {
            tag = null;
        }

        return tag;
    }

    private void setSelectedTag(String tagName)
    {
        // The localized All label is stored as an empty string, which getSelectedTag reads back as
        // null.
        SettingsManager.setStringV(Setting.BusinessTagV, businessTypeID, (getString(R.string.All).equals(tagName)) ? "" : tagName);
        setTitleWithTag();
    }

    private void setTitleWithTag()
    {
        // Set the title of the activity with the selected tag.
        String selectedTag = getSelectedTag();
        // For example, the title "Places" with the tag "Food" becomes "Places - Food"; with no tag
        // it stays "Places".
        setTitle((selectedTag == null) ? originalTitle : originalTitle + " - " + selectedTag);
    }

    private boolean hasTags()
    {
        return tags != null;
    }

    private boolean hasBusinesses()
    {
        return businesses != null;
    }

    /**
     * Filters every business, ignoring the selected tag, with a case-insensitive substring match
     * on the name or on any tag.
     */
    private class SearchTask extends AsyncTask<Integer, Void, List<RecyclerViewRow<BusinessRowType>>> {
        private String searchString;

        @Override
        protected void onPreExecute() {
            showLoading(true);
            // Reads the query on the UI thread before doInBackground runs, so the background loop
            // touches only this copied string.
            searchString = BusinessList.this.searchView.getQuery().toString().toLowerCase();
        }

        @Override
        protected List<RecyclerViewRow<BusinessRowType>> doInBackground(Integer... keys) {

            List<RecyclerViewRow<BusinessRowType>> results = null;

            try {
                results = new ArrayList<>();

                // Needs businesses to be non-null; the search item that starts this task stays
                // hidden until they load.
                for (int i = 0; i < businesses.length(); i++) {
                    JSONObject businessObject = businesses.getJSONObject(i);
                    // Example: the query "caf" matches the name "Cafe Luna", or, failing that, the
                    // tag "Coffee & Cafe".
                    if (businessObject.optString("name").toLowerCase().contains(searchString)) {
                        results.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, businessObject));
                    }
                    else {
                        JSONArray businessTags = businessObject.optJSONArray("tags");
                        if (businessTags != null) {
                            for (int j = 0; j < businessTags.length(); j++) {
                                if (businessTags.optString(j, "").toLowerCase().contains(searchString)) {
                                    results.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, businessObject));
                                    // Stops at the first matching tag, so a business is added at
                                    // most once.
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // On malformed JSON the rows matched so far are still returned.
                PLLog.printStackTrace(e);
            }

            return results;
        }

        @Override
        protected void onPostExecute(List<RecyclerViewRow<BusinessRowType>> results) {
            if (results == null) {
                showError(getString(R.string.unable_to_retrieve, "search results"));
            } else {
                // Refills the shared results adapter, then attaches it in place of the full list.
                searchResultsAdapter.setRows(results);
                setAdapter(searchResultsAdapter);
            }

            showLoading(false);
        }
    }

    /**
     * Rebuilds the tag-filtered full list; it is called once businesses load and whenever the
     * selected tag changes.
     */
    private void setBusinessListAdapter() {
        // Show loading while the rows are built on a background thread; it is hidden again
        // once the new adapter is set.
        showLoading(true);

        // Rows are built inside the Runnable handed to PLUtil.execute, and the adapter is attached
        // only through runOnUiThread below, because RecyclerView must be changed on the UI thread.
        PLUtil.execute(new Runnable() {
            @Override
            public void run() {
                final List<RecyclerViewRow<BusinessRowType>> rows = new ArrayList<RecyclerViewRow<BusinessRowType>>();
                try {
                    String selectedTag = getSelectedTag();
                    for (int i = 0; i < businesses.length(); i++) {
                        JSONObject businessObject = businesses.getJSONObject(i);

                        // The tag filter uses exact, case-sensitive equality, unlike SearchTask's
                        // substring match. While a tag is selected, businesses without a tags
                        // array never appear.
                        if (selectedTag != null) {
                            JSONArray businessTags = businessObject.optJSONArray("tags");
                            if (businessTags != null) {
                                for (int j = 0; j < businessTags.length(); j++) {
                                    if (businessTags.optString(j, "").equals(selectedTag)) {
                                        rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, businessObject));
                                        break;
                                    }
                                }
                            }
                        } else {
                            rows.add(RecyclerViewRow.wrap(BusinessRowType.BUSINESS, businessObject));
                        }
                    }

                } catch (JSONException e) {
                    // On malformed JSON the rows built so far are still shown.
                    PLLog.printStackTrace(e);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter is created each time instead of being refilled, and the
                        // field is set here so that search can restore it later.
                        businessListAdapter = new BusinessListAdapter(rows);
                        setAdapter(businessListAdapter);
                        showLoading(false);
                    }
                });
            }
        });
    }

    /**
     * Ordinals double as RecyclerView view types: getItemViewType returns them and
     * onCreateViewHolder indexes values() with them. Every row built in this class is BUSINESS.
     */
    private enum BusinessRowType {
        HEADER, BUSINESS
    }

    private class BusinessListAdapter extends RecyclerView.Adapter<BusinessListAdapter.ViewHolder> {

        List<RecyclerViewRow<BusinessRowType>> rows;

        public BusinessListAdapter(List<RecyclerViewRow<BusinessRowType>> rows) {
            this.rows = rows;
        }

        /**
         * Copies into the adapter's own list, so the list first passed to the constructor is
         * changed in place.
         */
        public void setRows(List<RecyclerViewRow<BusinessRowType>> rows) {
            this.rows.clear();
            this.rows.addAll(rows);
            notifyDataSetChanged();
        }

        public RecyclerViewRow<BusinessRowType> getRow(int position) {
            return rows.get(position);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public BusinessListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            BusinessRowType rowType = BusinessRowType.values()[viewType];

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (rowType) {
                case HEADER:
                    v = inflater.inflate(R.layout.new_list_header_light, parent, false);
                    return new ViewHolder(v, rowType);
                case BUSINESS:
                    v = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
                    return new ViewHolder(v, rowType);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(BusinessListAdapter.ViewHolder holder, int position) {
            RecyclerViewRow<BusinessRowType> row = rows.get(position);

            switch (row.type) {
                case HEADER:
                    // A HEADER row expects a String in data and a row whose root view is the
                    // TextView itself.
                    holder.text1.setText((String) row.data);
                    break;
                case BUSINESS:
                    JSONObject businessObject = (JSONObject) row.data;
                    holder.text1.setText(businessObject.optString("name"));
                    String addressLine1 = businessObject.optString("addressLine1");
                    // text2 is hidden when there is no address and made visible again when there
                    // is one, so a recycled row never keeps a previous business's address.
                    if (PLUtil.validateString(addressLine1)) {
                        holder.text2.setText(addressLine1);
                        holder.text2.setVisibility(View.VISIBLE);
                    } else {
                        holder.text2.setVisibility(View.GONE);
                    }
                    String imageURL = businessObject.optString("imageURL");
                    if (PLUtil.validateString(imageURL)) {
                        holder.imageView.setImageUrl(imageURL, NetworkUtil.getSharedImageLoader());
                    } else {
                        // ensure we wipe out previous image
                        holder.imageView.setImageUrl(null, null);
                    }

                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        /**
         * Finds its views once per row type; a HEADER holder has only text1 and no imageView.
         */
        class ViewHolder extends PLRecyclerViewHolder {
            final BusinessRowType rowType;
            TextView text1;
            TextView text2;
            NetworkImageView imageView;

            public ViewHolder(View itemView, BusinessRowType rowType) {
                super(itemView);

                this.rowType = rowType;

                switch (rowType) {
                    case HEADER:
                        text1 = (TextView) itemView;
                        break;
                    case BUSINESS:
                        text1 = (TextView) itemView.findViewById(android.R.id.text1);
                        text2 = (TextView) itemView.findViewById(android.R.id.text2);
                        imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                        // This placeholder is shown while an image loads and when loading fails.
                        imageView.setDefaultImageResId(R.drawable.organization_default);
                        imageView.setErrorImageResId(R.drawable.organization_default);
                        break;
                    default:
                        break;
                }

            }
        }
    }
}
