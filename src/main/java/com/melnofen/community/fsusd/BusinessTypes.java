/*
 * Shows a list of business types, taken from a cached or freshly fetched JSON object, and lets the
 * user search businesses and categories from the action bar. Tapping a row opens a business list
 * or a business detail screen. Two adapters share one view holder class and a row-type enum, and
 * the activity swaps between them; onItemSelected and the scroll listener check which adapter is
 * installed before acting. Typing schedules a 500 ms timer that, on the UI thread, installs a
 * fresh empty results adapter and requests page 0. The scroll listener then asks for later pages,
 * which search appends to that same adapter.
 */
package com.melnofen.community.fsusd;

import android.app.ProgressDialog;
import android.content.Intent;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLUtil.Resource;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.ApiRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own query and expand listener for the search menu item, and both are wired
 * up in onCreateOptionsMenu.
 */
public class BusinessTypes extends PLRecyclerViewActivity implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /**
     * Top and bottom padding that ViewHolder applies to search result rows, taken from
     * PLUtil.toDP(5); being static, it is computed once when the class initialises.
     */
    private static int businessRowPadding = PLUtil.toDP(5);
    private SearchView searchView;
    /**
     * Cached business types response; getBusinessTypes expects a businessTypeDict object keyed by
     * type ID as a string and a businessTypeOrder array of IDs.
     */
    private JSONObject businessTypes;
    private BusinessTypeAdapter businessTypesAdapter;
    private SearchResultsAdapter searchResultsAdapter;
    /**
     * Search request still in flight, kept so that a new query or onDestroy can cancel it; both
     * callbacks reset it to null when the request finishes.
     */
    private ApiRequest searchTask;
    /**
     * Pending debounce timer for the current query; it is replaced on every text change and set to
     * null once its task has run.
     */
    private Timer searchTimer;
    /**
     * A new listener is created for each page-0 result set, so its page counter restarts with
     * every new query.
     */
    private EndlessScrollListener endlessScrollListener;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Places - Types";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the setting holds a non-zero type ID, the type list is skipped: the business list
        // for that ID opens with this activity's title, and this activity finishes, so Back does
        // not return here.
        int singleBusinessTypeID = SettingsManager.getInteger(Setting.SingleBusinessTypeID, 0);
        if (singleBusinessTypeID != 0) {
            Intent intent = new Intent(this, BusinessList.class);
            intent.putExtra("businessTypeID", singleBusinessTypeID);
            intent.putExtra("title", getTitle());
            startActivity(intent);
            finish();
        } else {
            setEmptyText(R.string.No_businesses);

            businessTypes = SettingsManager.getJsonObject(Setting.BusinessTypes);

            // check if we have the content locally
            if(businessTypes == null || PLUtil.isResourceStale(Resource.BUSINESSES_TYPES)){
                // The fresh response replaces the cache and its timestamp before the adapter is
                // built, so later launches take the else branch until the resource goes stale.
                Api.BusinessTypesGet(new VolleyListener<JSONObject>(this) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        showError(getString(R.string.unable_to_retrieve, "businesses"));
                    }
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        businessTypes = response;
                        SettingsManager.setJsonObject(Setting.BusinessTypes, businessTypes);
                        PLUtil.setUpdatedTime(Resource.BUSINESSES_TYPES);
                        businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                        setAdapter(businessTypesAdapter);
                        showLoading(false);
                    }
                });
            } else {
                // The cache is present and not stale, so the list is built at once without a
                // network call.
                businessTypesAdapter = new BusinessTypeAdapter(getBusinessTypes());
                setAdapter(businessTypesAdapter);
                showLoading(false);
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any search still in flight when the activity goes away.
        if (searchTask != null) searchTask.cancel();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Uses the action bar's themed context for the SearchView, and this activity receives
        // every text change.
        searchView = new SearchView(getActionBar().getThemedContext());
        searchView.setOnQueryTextListener(this);

        // COLLAPSE_ACTION_VIEW lets the item expand into the SearchView; collapsing it calls
        // onMenuItemActionCollapse, which restores the type list.
        menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, R.string.search)
                .setOnActionExpandListener(this)
                .setActionView(searchView)
                .setIcon(R.drawable.ic_menu_search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder row, int position, long id) {
        // The installed adapter decides how the position is read: search rows hold JSONObjects,
        // while type rows hold the maps built in getBusinessTypes.
        if (getAdapter() == searchResultsAdapter) {
            RecyclerViewRow dataObject = searchResultsAdapter.rows.get(position);
            // Section headers do nothing when tapped.
            if (dataObject.type == RowType.HEADER) return;

            try {
                JSONObject data = (JSONObject) dataObject.data;
                int businessTypeID = data.getInt("businessTypeID");

                // A category opens the business list for its parent type, with the category name
                // passed as overrideTag.
                if (dataObject.type == RowType.CATEGORY) {
                    Intent intent = new Intent(this, BusinessList.class);
                    intent.putExtra("businessTypeID", businessTypeID);
                    intent.putExtra("title", data.optString("businessTypeName"));
                    intent.putExtra("overrideTag", data.optString("name"));
                    startActivity(intent);
                } else {
                    // A business result is first looked up in the per-type business array cached
                    // under its type ID, matching each entry's businessID against the result's id.
                    JSONArray businesses = SettingsManager.getJsonArrayV(Setting.BusinessesV, businessTypeID);

                    // check if we have data locally
                    JSONObject business = null;
                    if (businesses != null) {
                        // The loop does not stop at a match, so if several entries share the ID,
                        // the last one is used.
                        for (int i = 0; i < businesses.length(); i++) {
                            JSONObject o = businesses.optJSONObject(i);
                            if (o != null && o.optInt("businessID") == data.optInt("id")) {
                                business = o;
                            }
                        }
                    }

                    // The business is fetched by ID behind a progress dialog only when the cache
                    // has no match.
                    if (business != null) {
                        showBusiness(business);
                    } else {
                        loadBusiness(data.getInt("id"));
                    }

                }
            } catch (JSONException e) {
                PLLog.error("JSONException handling click", e);
            }

        } else {
            // Type rows carry key_title and businessTypeID, as put there by getBusinessTypes.
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) businessTypesAdapter.rows.get(position).data;
            Intent intent = new Intent(this, BusinessList.class);
            intent.putExtra("businessTypeID", (Integer) data.get("businessTypeID"));
            intent.putExtra("title", (String) data.get("key_title"));
            startActivity(intent);
        }
    }

    /**
     * Fetches one business and opens its detail screen; the dialog is dismissed in both the error
     * and the success callback before anything else is shown.
     */
    private void loadBusiness(int businessID) {
        final ProgressDialog progressDialog = PLUtil.getProgressDialog(this, getString(R.string.loading), false);
        progressDialog.show();
        Api.BusinessGet(businessID, new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                progressDialog.dismiss();
                showError(getString(R.string.unable_to_retrieve, "business"));
            }
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                progressDialog.dismiss();
                showBusiness(response);
            }
        });
    }

    /**
     * Requests one page of results for whatever the SearchView holds at call time and appends them
     * to searchResultsAdapter, so that adapter must already be installed (onQueryTextChange does
     * this before page 0). Page 0 also adds section headers and creates the scroll listener. For
     * example, 2 categories and 3 businesses give a header, 2 category rows, a header and 3
     * business rows, and the listener starts with previousTotal 7.
     */
    private void search(final int page) {
        String term = searchView.getQuery().toString();
        searchTask = Api.BusinessesSearch(term, page, new VolleyListener<JSONObject>(this) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                searchTask = null;
                showError(getString(R.string.unable_to_retrieve, "search results"));
            }
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                searchTask = null;
                List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
                try {
                    JSONArray categories = response.getJSONArray("categories");
                    JSONArray businesses = response.getJSONArray("businesses");
                    JSONObject object;
                    if (categories.length() != 0) {
                        if (page == 0) {
                            rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Categories)));
                        }
                        for (int i=0; i<categories.length(); i++) {
                            object = categories.getJSONObject(i);
                            rows.add(RecyclerViewRow.wrap(RowType.CATEGORY, object));
                        }
                    }
                    if (businesses.length() != 0) {
                        if (page == 0) {
                            rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.Businesses)));
                        }
                        for (int i=0; i<businesses.length(); i++) {
                            object = businesses.getJSONObject(i);
                            rows.add(RecyclerViewRow.wrap(RowType.BUSINESS, object));
                        }
                    }
                    // previousTotal starts at the number of rows just added, which equals the
                    // adapter size because the adapter is new and empty on page 0.
                    if (page == 0) {
                        endlessScrollListener = new EndlessScrollListener(rows.size());
                        listView.setOnScrollListener(endlessScrollListener);
                    }
                    // Every page updates whether the listener may ask for more; later pages reuse
                    // the listener created on page 0.
                    endlessScrollListener.setHasMore(response.optBoolean("hasMoreMatches"));
                    // New rows go after the existing ones, and only the inserted range is
                    // notified, so earlier pages stay in place.
                    int start = searchResultsAdapter.rows.size();
                    searchResultsAdapter.rows.addAll(rows);
                    searchResultsAdapter.notifyItemRangeInserted(start, rows.size());
                    showLoading(false);
                } catch (JSONException e) {
                    // Malformed JSON is reported the same way as a network error, through the
                    // error callback above.
                    onErrorResponse(new VolleyError(e));
                }
            }
        });
    }

    /**
     * Builds the detail screen's extras from a business JSON object, which is either a cached
     * entry or a BusinessGet response; the image URL is set on the Organization only when
     * PLUtil.validateString accepts it.
     */
    private void showBusiness(JSONObject response) {
        Intent i = new Intent(BusinessTypes.this, OrganizationInfo.class);
        i.putExtra("isBusiness", true);
        i.putExtra("orgID", response.optInt("businessID"));
        Organization org = new Organization(response);
        if (PLUtil.validateString(response.optString("imageURL"))) {
            org.setImage(response.optString("imageURL"));
        }
        i.putExtra("org", org);
        i.putExtra("title", getString(R.string.Business_Info));
        startActivity(i);
    }

    /**
     * Debounces typing: each change cancels the pending timer and any running search, then waits
     * 500 ms. Typing c, ca and caf within 500 ms of each other runs only the caf search.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        PLLog.error("onQueryTextChange: " + newText);

        final String finalSearchTerm = newText.trim();

        // An empty or whitespace-only query returns to the type list at once and schedules
        // nothing.
        if (finalSearchTerm.length() == 0) {
            if (searchTimer != null) searchTimer.cancel();
            setAdapter(businessTypesAdapter);
            showLoading(false);
            return true;
        }

        showLoading(true);

        if (searchTimer != null) searchTimer.cancel();
        if (searchTask != null) searchTask.cancel();

        searchTimer = new Timer();
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the adapter swap and the request are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        searchTimer = null;
                        // A new empty adapter for each query drops the previous term's results
                        // before page 0 arrives.
                        searchResultsAdapter = new SearchResultsAdapter(new ArrayList<RecyclerViewRow<RowType>>());
                        setAdapter(searchResultsAdapter);
                        // A one-character query sends no request; the empty view shows a hint
                        // instead.
                        if (finalSearchTerm.length() < 2) {
                            setEmptyText(R.string.Please_enter_at_least_2_characters);
                            showLoading(false);
                        } else {
                            setEmptyText(R.string.No_results);
                            search(0);
                        }
                    }
                });
            }
        }, 500);

        return true;
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing the search item shows the type list again in place of the results.
        setAdapter(businessTypesAdapter);
        showLoading(false);
        return true;
    }


    /**
     * Turns the cached object into rows in businessTypeOrder order, each titled from
     * businessTypeDict under its ID as a string key. For example, order [4, 2] with titles B for
     * key 4 and A for key 2 gives rows B then A. On bad JSON or a null businessTypes, the cache is
     * cleared so the next launch refetches, and the rows built so far are returned.
     */
    @SuppressWarnings("unchecked")
    private List<RecyclerViewRow<RowType>> getBusinessTypes() {

        List<RecyclerViewRow<RowType>> rows = new ArrayList<>();

        try {
            JSONObject dict = businessTypes.getJSONObject("businessTypeDict");
            JSONArray order = businessTypes.getJSONArray("businessTypeOrder");
            for (int i=0; i<order.length(); i++) {
                int id = order.getInt(i);
                Map<String, Object> data = new HashMap<>();
                data.put("key_title", dict.getString(""+id));
                data.put("businessTypeID", id);
                rows.add(RecyclerViewRow.wrap(RowType.BUSINESS, data));
            }
        } catch (JSONException | NullPointerException e) {
            SettingsManager.setJsonObject(Setting.BusinessTypes, null);
            PLLog.printStackTrace(e);
        }
        return rows;
    }

    /**
     * Ordinals double as RecyclerView view types, so reordering the constants changes the view
     * type numbers.
     */
    private enum RowType {
        HEADER, BUSINESS, CATEGORY;
    }

    /**
     * Adapter for the type list; each business type uses the BUSINESS row type, so it gets the
     * left-image layout with the image hidden.
     */
    private class BusinessTypeAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<RecyclerViewRow<RowType>> rows;

        public BusinessTypeAdapter(List<RecyclerViewRow<RowType>> rows) {
            this.rows = rows;
        }

        @Override
        public BusinessTypes.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The view type is the ordinal from getItemViewType, mapped back to the enum; only
            // HEADER and BUSINESS have layouts here, and any other type gives null.
            RowType rowType = RowType.values()[viewType];
            switch (rowType) {
                case HEADER: return new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                case BUSINESS: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType);
            }
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = rows.get(position);

            switch (row.type) {

                case HEADER:
                    holder.text.setText((String) row.data);
                    break;

                case BUSINESS:
                    Map<String, Object> data = (Map<String, Object>) row.data;
                    holder.text.setText((String)data.get("key_title"));
                    // Type rows show no image, so the left image view is hidden.
                    holder.imageView.setVisibility(View.GONE);
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

    }

    /**
     * Adapter for search results; search appends rows to it page by page, and its BUSINESS and
     * CATEGORY rows get extra vertical padding for two-line text.
     */
    private class SearchResultsAdapter extends RecyclerView.Adapter<ViewHolder> {

        List<RecyclerViewRow<RowType>> rows;

        public SearchResultsAdapter(List<RecyclerViewRow<RowType>> rows) {
            this.rows = rows;
        }

        @Override
        public BusinessTypes.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Maps the ordinal from getItemViewType back to a RowType; this adapter has layouts
            // for all three types.
            RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
            switch (rowType) {
                case HEADER: return new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
                case BUSINESS: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage, parent, false), rowType, true);
                case CATEGORY: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), rowType, true);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = rows.get(position);

            switch (row.type) {

                case HEADER:
                    holder.text.setText((String) row.data);
                    break;

                case BUSINESS:
                    JSONObject data = (JSONObject) row.data;
                    holder.text.setText(PLUtil.apply2LineStyle(data.optString("name"),
                            data.optString("businessTypeName") + "\n" + data.optString("addressLine1")));

                    String imageURL = data.optString("imageURL");
                    if (PLUtil.validateString(imageURL)) {
                        // Rows are recycled, so the else branch resets the image view and leaves
                        // no image from a previously bound business.
                        holder.imageView.setImageUrl(imageURL, NetworkUtil.getSharedImageLoader());
                    } else {
                        holder.imageView.setImageUrl(null, null);
                    }
                    break;

                case CATEGORY:
                    JSONObject data2 = (JSONObject) row.data;
                    // Categories show their own name over the name of the business type they
                    // belong to.
                    holder.text.setText(PLUtil.apply2LineStyle(data2.optString("name"), data2.optString("businessTypeName")));
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type.ordinal();
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

    }


    /**
     * Resolves the text and image views once per row type. HEADER and CATEGORY layouts use the
     * root view itself as the TextView. BUSINESS looks up text1 and the image, which shows the
     * default organization drawable while loading or on error.
     */
    class ViewHolder extends PLRecyclerViewHolder {

        TextView text;
        NetworkImageView imageView;
        final RowType rowType;

        public ViewHolder(View view, RowType rowType) {
            this(view, rowType, false);
        }

        public ViewHolder(View view, RowType rowType, boolean addPadding) {
            super(view);
            this.rowType = rowType;
            switch (rowType) {
                case HEADER: text = (TextView) view; break;
                case BUSINESS:
                    text = (TextView) view.findViewById(android.R.id.text1);
                    imageView = (NetworkImageView) view.findViewById(R.id.image);
                    imageView.setDefaultImageResId(R.drawable.organization_default);
                    imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                case CATEGORY: text = (TextView) view; break;
            }
            // Search rows swap the layout's fixed height for wrap content so that two-line text
            // can grow the row, then set equal top and bottom padding.
            if (addPadding) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setPadding(view.getPaddingLeft(), businessRowPadding, view.getPaddingRight(), businessRowPadding);
            }

        }

    }



    /**
     * Requests the next results page when the user scrolls near the end of the search list.
     * loading stays true from a request until the adapter has grown past previousTotal, so only
     * one page request is outstanding at a time.
     */
    public class EndlessScrollListener extends RecyclerView.OnScrollListener {
        /** The minimum amount of items to have below your current scroll position before loading more. */
        private int visibleThreshold = 5;
        /** The current offset index of data you have loaded */
        private int currentPage = 0;
        /** The total number of items in the dataset after the last load */
        private int previousTotal = 0;
        /** True if we are still waiting for the last set of data to load. */
        private boolean loading = false;
        /** True if there are more matches */
        private boolean hasMoreMatches = false;

        public EndlessScrollListener(int resultCount) {
            previousTotal = resultCount;
        }

        public void setHasMore(boolean hasMoreMatches) {
            this.hasMoreMatches = hasMoreMatches;
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Does nothing while the type list is shown or after the server has reported no more
            // matches.
            if (BusinessTypes.this.getAdapter() == searchResultsAdapter && hasMoreMatches) {
                int totalItemCount = searchResultsAdapter.getItemCount();
                ListRecyclerView listView = (ListRecyclerView) view;
                int lastItem = listView.findLastVisibleItemPosition();
                int first = listView.findFirstVisibleItemPosition();
                // visibleItemCount is last minus first, which is one less than the number of rows
                // on screen.
                int visibleItemCount = lastItem - first;
                // Growth past the previous total means the requested page has arrived, so the lock
                // is released and the page counter advances.
                if (loading && (totalItemCount > previousTotal)) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
                // Worked case: 20 rows with first 11 and last 15 give visibleItemCount 4, and 20 -
                // 4 = 16 <= 11 + 5, so page currentPage+1 = 1 is requested. When it lands and the
                // count is 40, currentPage becomes 1 and previousTotal becomes 40.
                if (!loading && (totalItemCount - visibleItemCount) <= (first + visibleThreshold)) {
                    search(currentPage+1);
                    loading = true;
                }
            }
        }
    }

}
