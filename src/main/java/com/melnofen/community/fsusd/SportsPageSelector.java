/*
 * Lets the user pick a sports link of the kind named by the intent's "type" extra, and returns the
 * chosen link's id as the activity result. On creation it asks Organization to load organizations;
 * when they arrive, LoadOrganizationInfo builds a list with a recently viewed section followed by
 * sectioned organizations. Tapping an organization runs LoadSourceInfo, which swaps in that
 * organization's link list, and tapping a link records it as recent and finishes. Both tasks are
 * held in backgroundTask so that onDestroy can cancel whichever one is running, and the back key
 * returns from the link list to the organization list.
 */
package com.melnofen.community.fsusd;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Link;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportsPageSelector extends PLRecyclerViewActivity {
    /**
     * onCreateViewHolder turns the view type back into one of these constants by ordinal, so the
     * order of the constants decides which layout each view type inflates.
     */
    private enum RowType {
        HEADER, LINK, ORGANIZATION
    }

    /**
     * Adapter for the mixed organization list, where each row pairs a RowType with data whose
     * class follows that type: a CharSequence for HEADER, a Link for LINK and an Organization for
     * ORGANIZATION.
     */
    private class OrganizationListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, OrganizationListAdapter.ViewHolder> {
        class ViewHolder extends PLRecyclerViewHolder {
            final RowType rowType;
            TextView text1;
            TextView text2;

            /**
             * LINK rows use a two-line layout and find both text views inside it, while header and
             * organization rows inflate a layout whose root is itself the TextView, so text2 stays
             * null for them.
             */
            ViewHolder(View itemView, RowType rowType) {
                super(itemView);

                this.rowType = rowType;
                switch (rowType) {
                    case LINK: {
                        text1 = (TextView)itemView.findViewById(android.R.id.text1);
                        text2 = (TextView)itemView.findViewById(android.R.id.text2);
                        break;
                    }
                    case HEADER:
                    case ORGANIZATION: {
                        text1 = (TextView)itemView;
                        break;
                    }
                }
            }
        }

        public OrganizationListAdapter(List<RecyclerViewRow<RowType>> rows) { super(rows); }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The row's data is cast according to its type, so a row whose data does not match its
            // RowType would fail here with a ClassCastException.
            RecyclerViewRow row = getRow(position);
            switch ((RowType)row.type) {
                case HEADER: {
                    holder.text1.setText((CharSequence)row.data);
                    break;
                }
                case LINK: {
                    Link link = (Link)row.data;
                    // Recent links show their organization's name on the first line and the link's
                    // own name on the second.
                    holder.text1.setText(link.getOrganization().getName());
                    holder.text2.setText(link.getName());
                    break;
                }
                case ORGANIZATION: {
                    holder.text1.setText(((Organization) row.data).getName());
                    break;
                }
            }
        }

        @Override
        public OrganizationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RowType type = PLUtil.enumFromOrdinal(viewType, RowType.class);
            switch (type) {
                case HEADER: return new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), type);
                case LINK: return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false), type);
                case ORGANIZATION: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false), type);
            }
            return null;
        }
    }

    /**
     * Adapter for one organization's links; each row is a Link shown by name in a one-line layout.
     */
    private class SourceListAdapter extends PLRecyclerViewAdapter<Link, SourceListAdapter.ViewHolder> {
        class ViewHolder extends PLRecyclerViewHolder {
            TextView text;
            ViewHolder(View itemView) {
                super(itemView);

                text = (TextView)itemView;
            }
        }

        public SourceListAdapter(List<Link> rows) {
            super(rows);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.text.setText(getRow(position).getName());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false));
        }
    }

    /**
     * Kept in a field so that onItemSelected and onBackPressed can still reach the organization
     * list after the source list has replaced it as the current adapter; it is assigned on the
     * background thread of LoadOrganizationInfo.
     */
    private OrganizationListAdapter organizations;

    /**
     * mType comes from the intent and builds the two setting keys, so a type of "SPORTSCORE" reads
     * "SPORTSCORE_orgs" and "SPORTSCORE_recent".
     */
    private String mType;
    private Setting mTypeSetting;
    private Setting mTypeRecentSetting;
    /**
     * Holds the task that is currently loading, so onDestroy can cancel it; each task sets this
     * back to null when it finishes.
     */
    private AsyncTask backgroundTask;

    @Override
    protected String getAnalyticsViewTitle() {
        // Only the exact type "SPORTSCORE" gets the score title; any other type, null included,
        // gets the website title.
        if ("SPORTSCORE".equals(mType)) return "Web View - Sports Score - Change";
        else return "Web View - Sports Website - Change";
    }

    @Override
    public void onBackPressed() {
        // While the source list is showing, back restores the organization list instead of closing
        // the screen; if the organizations have not loaded yet, back behaves normally.
        if (organizations != null && !organizations.equals(getAdapter())) {
            setAdapter(organizations);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancel is the default result, so leaving without choosing a link reports no selection.
        setResult(RESULT_CANCELED);

        mType = getIntent().getStringExtra("type");
        mTypeSetting = Setting.fromKey(mType + "_orgs");
        mTypeRecentSetting = Setting.fromKey(mType + "_recent");

        // The tag identifies this request so that onDestroy can cancel the callback; the activity
        // is passed as the receiver whose organizationsLoaded override carries on the setup.
        Organization.loadOrganizationsWithCompletion("SportsPageSelector", this);
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("SportsPageSelector");

        // cancel(false) lets a running background step finish but keeps onPostExecute from
        // running, so a finished task cannot set an adapter on a destroyed activity.
        if (backgroundTask != null)
            backgroundTask.cancel(false);

        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        Organization org = null;
        Link link = null;

        // The current adapter decides how the position maps to data; a header row sets neither
        // link nor org, so tapping it does nothing.
        if (parent.getAdapter() instanceof OrganizationListAdapter) {
            RecyclerViewRow row = organizations.getRow(position);
            switch ((RowType)row.type) {
                case LINK: link = (Link)row.data; break;
                case ORGANIZATION: org = (Organization)row.data; break;
            }
        }
        else if (parent.getAdapter() instanceof SourceListAdapter) {
            SourceListAdapter sourceAdapter = (SourceListAdapter)parent.getAdapter();
            link = sourceAdapter.getRow(position);
        }

        if (link != null) {
            // The link's id itself is used as the result code, not RESULT_OK.
            setResult(link.getId());
            // Records the choice under the type's recent setting, which LoadOrganizationInfo reads
            // the next time to build the Recently Viewed section.
            SettingsManager.addRecentInteger(mTypeRecentSetting, link.getId());

            finish();
        }
        else if (org != null) {
            // The organization id is the task's single parameter and is read back as params[0].
            backgroundTask = new LoadSourceInfo();
            PLUtil.executePooledAsyncTask(backgroundTask, org.getId());
        }
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        // execute() returns the task itself, so the field holds it for cancellation.
        backgroundTask = new LoadOrganizationInfo().execute();
    }

    private class LoadOrganizationInfo extends AsyncTask<Void, Void, OrganizationListAdapter> {
        @Override
        protected OrganizationListAdapter doInBackground(Void... params) {
            List<Integer> orgIDs;

            // The organization id list is fetched from the network only when it is stale. On
            // success it is cached and its timestamp is updated; on interruption or a failed
            // request the cached list is used instead. The get() call blocks this background
            // thread until the response arrives.
            if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType)) {
                try {
                    JSONArray jsonOrgs = Api.OrganizationsWithLinks(mType, new VolleyFuture<JSONArray>()).get();

                    orgIDs = new ArrayList<>();
                    // optInt yields 0 for an entry that is not a number, so such entries become id
                    // 0.
                    for (int i = 0; i < jsonOrgs.length(); i++)
                        orgIDs.add(jsonOrgs.optInt(i));

                    SettingsManager.setIntegerList(mTypeSetting, orgIDs);
                    PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, "orgs", mType);
                }
                catch (InterruptedException | ExecutionException e) {
                    orgIDs = SettingsManager.getIntegerList(mTypeSetting);
                }
            }
            else {
                orgIDs = SettingsManager.getIntegerList(mTypeSetting);
            }

            List<RecyclerViewRow<RowType>> rows = new ArrayList<>();

            // Build the Recently Viewed section
            final List<Integer> recent = SettingsManager.getIntegerList(mTypeRecentSetting);
            // The section appears only when there are recent ids and the query gives back a valid
            // collection of links.
            if (!recent.isEmpty()) {
                List<Link> recentLinks = DatabaseUtil.queryByIntegerIDs(Link.class, recent);
                if (PLUtil.validateCollection(recentLinks)) {
                    // The database query does not keep the order of the recent list, so links are
                    // sorted by their index in it: recent ids [7, 3, 9] give links in the order 7,
                    // 3, 9.
                    Collections.sort(recentLinks, new Comparator<Link>() {
                        @Override
                        public int compare(Link lhs, Link rhs) {
                            return Integer.valueOf(recent.indexOf(lhs.getId())).compareTo(recent.indexOf(rhs.getId()));
                        }
                    });

                    rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.recently_viewed)));
                    rows.addAll(RecyclerViewRow.wrapList(RowType.LINK, recentLinks));
                }
            }

            // Build the regular organization list
            List<Object> sortedOrgs = DatabaseUtil.getSortedOrganizationsWithIDs(orgIDs);
            // The sorted result mixes section titles with organizations; CharSequence items become
            // headers, Organization items become rows, and any other object is dropped.
            for (Object object: sortedOrgs) {
                if (object instanceof CharSequence)
                    rows.add(RecyclerViewRow.wrap(RowType.HEADER, object));
                else if (object instanceof Organization)
                    rows.add(RecyclerViewRow.wrap(RowType.ORGANIZATION, object));
            }

            organizations = new OrganizationListAdapter(rows);
            return organizations;
        }

        @Override
        protected void onPostExecute(OrganizationListAdapter loadedAdapter) {
            // Clearing the field means onDestroy will not try to cancel a task that has already
            // finished.
            backgroundTask = null;

            setAdapter(loadedAdapter);
            showLoading(false);
        }
    }

    private class LoadSourceInfo extends AsyncTask<Integer, Void, SourceListAdapter> {
        @Override
        protected SourceListAdapter doInBackground(Integer... params) {
            // Caches organizations by id so that a response with many links from the same
            // organization queries it only once: five links from org 12 cost one lookup.
            final SparseArray<Organization> orgCache = new SparseArray<>();
            final int orgID = params[0];
            // The whole fetch-and-store step runs inside one database transaction.
            return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<SourceListAdapter>() {
                @Override
                public SourceListAdapter databaseTransaction(Data db) throws SQLException {
                    List<Link> links = new ArrayList<>();

                    // Staleness is tracked per type and organization, so each organization's links
                    // refresh on their own schedule.
                    if (PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID)) {
                        try {
                            // The API receives the type upper-cased, while the local queries
                            // compare the "type" column with mType as given.
                            JSONArray linksJSON = Api.LinksGet(mType.toUpperCase(), orgID, new VolleyFuture<JSONArray>()).get();

                            for (int i = 0; i < linksJSON.length(); i++) {
                                JSONObject linkJSON = linksJSON.optJSONObject(i);

                                int currentOrgID = linkJSON.optInt("orgID");
                                Organization currentOrg = orgCache.get(currentOrgID);
                                if (currentOrg == null) {
                                    currentOrg = db.getOrganizations().queryForId(currentOrgID);
                                    orgCache.put(currentOrgID, currentOrg);
                                }

                                // Entries that Link.fromJson rejects with null are neither shown
                                // nor stored.
                                Link link = Link.fromJson(linkJSON, currentOrg);
                                if (link != null) {
                                    links.add(link);
                                    // createOrUpdate makes repeated refreshes overwrite stored
                                    // links rather than add duplicates.
                                    db.getLinks().createOrUpdate(link);
                                }
                            }

                            PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.LINKS, mType, orgID);
                        }
                        catch (InterruptedException | ExecutionException e) {
                            // If the request fails or is interrupted, the links already stored for
                            // this organization and type are shown.
                            links = db.getLinks().queryBuilder().where().eq("organizationID", orgID).and().eq("type", mType).query();
                        }
                    }
                    else {
                        links = db.getLinks().queryBuilder().where().eq("organizationID", orgID).and().eq("type", mType).query();
                    }

                    return new SourceListAdapter(links);
                }
            });
        }

        @Override
        protected void onPostExecute(SourceListAdapter sourceListAdapter) {
            backgroundTask = null;

            setAdapter(sourceListAdapter);
            showLoading(false);
        }

        @Override
        protected void onPreExecute() {
            // The loading indicator shown here is hidden again in onPostExecute.
            showLoading(true);
        }
    }
}
