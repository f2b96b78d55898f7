/*
 * Lets the user pick a web calendar and returns its id as the activity result. Once organizations
 * are loaded, a background task fetches all calendars, keeps the web calendars of one category,
 * and sorts them by organization then name. It then builds rows: a recently viewed section, then
 * each organization's header followed by its calendars. Tapping any non-header row sets the
 * calendar id as the result code and finishes; leaving any other way keeps RESULT_CANCELED.
 */
package com.melnofen.community.fsusd;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class WebViewSelector extends PLRecyclerViewActivity {
    /**
     * onCreateViewHolder maps a view type back to a RowType by ordinal, so the order here matters.
     */
    private enum RowType {
        HEADER, RECENT, CALENDAR
    }

    private class CalendarListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<RowType>, CalendarListAdapter.ViewHolder> {
        class ViewHolder extends PLRecyclerViewHolder {
            TextView text1;
            TextView text2;

            ViewHolder(View itemView) {
                super(itemView);
                // A header layout may itself be the TextView; other layouts hold it as text1.
                text1 = itemView instanceof TextView ? (TextView) itemView : (TextView) itemView.findViewById(android.R.id.text1);
                // Null in the one-line layouts; only RECENT rows, which use the two-line layout,
                // set it.
                text2 = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        CalendarListAdapter(List<RecyclerViewRow<RowType>> rows) { super(rows); }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<RowType> row = getRow(position);
            switch (row.type) {
                case HEADER: holder.text1.setText(row.getAsCharSequence()); break;
                case RECENT: {
                    Cal cal = (Cal) row.data;
                    holder.text1.setText(cal.getOrganization().getName());
                    holder.text2.setText(cal.getName());
                    break;
                }
                case CALENDAR: holder.text1.setText(((Cal) row.data).getName()); break;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (PLUtil.enumFromOrdinal(viewType, RowType.class)) {
                case HEADER: return new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false));
                case RECENT: return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, parent, false));
                default: return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, parent, false));
            }
        }
    }

    private String mCategory;
    /**
     * Kept so onDestroy can cancel it; cleared once the task delivers.
     */
    private AsyncTask backgroundTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        mCategory = getIntent().getStringExtra("category");
        setEmptyText(R.string.no_calendars);
        showLoading(true);
        Organization.loadOrganizationsWithCompletion("WebViewSelector", this);
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("WebViewSelector");
        if (backgroundTask != null)
            backgroundTask.cancel(false);
        super.onDestroy();
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        // Each call starts a fresh task and replaces the reference.
        backgroundTask = new LoadCalendars().execute();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        RecyclerViewRow<RowType> row = ((CalendarListAdapter) parent.getAdapter()).getRow(position);
        if (row.type != RowType.HEADER) {
            // The calendar id itself is the result code, not RESULT_OK.
            setResult(((Cal) row.data).getId());
            finish();
        }
    }

    private class LoadCalendars extends AsyncTask<Void, Void, CalendarListAdapter> {
        @Override
        protected CalendarListAdapter doInBackground(Void... params) {
            // Runs on the background thread; the database is read only after this fetch.
            CommunityDataUtil.fetchAllCalendars();
            // An empty category means "DEFAULT"; any other value, null included, means
            // "CAFETERIA".
            final String category = "".equals(mCategory) ? "DEFAULT" : "CAFETERIA";
            List<Cal> cals = new ArrayList<>();
            for (Cal cal : DatabaseUtil.queryForAll(Cal.class)) {
                if ("WEB".equals(cal.getType()) && category.equals(cal.getCategory()))
                    cals.add(cal);
            }
            // Case-insensitive: organization name first, then calendar name. This groups calendars
            // by organization name for the header loop below.
            Collections.sort(cals, (lhs, rhs) -> {
                int byOrg = lhs.getOrganization().getName().compareToIgnoreCase(rhs.getOrganization().getName());
                return byOrg != 0 ? byOrg : lhs.getName().compareToIgnoreCase(rhs.getName());
            });

            List<RecyclerViewRow<RowType>> rows = new ArrayList<>();
            List<RecyclerViewRow<RowType>> recentRows = new ArrayList<>();
            // Recent ids are saved per category. They keep the saved order, and ids not among the
            // filtered calendars are dropped.
            for (Integer recentID : SettingsManager.getIntegerListV(Setting.WebRecentV, mCategory)) {
                for (Cal cal : cals) {
                    if (cal.getId() == recentID) recentRows.add(RecyclerViewRow.wrap(RowType.RECENT, cal));
                }
            }
            if (!recentRows.isEmpty()) {
                rows.add(RecyclerViewRow.wrap(RowType.HEADER, getString(R.string.recently_viewed)));
                rows.addAll(recentRows);
            }
            Organization org = null;
            for (Cal cal : cals) {
                // A header is added whenever the organization id differs from the previous
                // calendar's. For example, calendars of organizations A, A, B get headers before
                // the first and the third.
                if (org == null || !org.getId().equals(cal.getOrganization().getId())) {
                    org = cal.getOrganization();
                    rows.add(RecyclerViewRow.wrap(RowType.HEADER, org.getName()));
                }
                rows.add(RecyclerViewRow.wrap(RowType.CALENDAR, cal));
            }
            return new CalendarListAdapter(rows);
        }

        @Override
        protected void onPostExecute(CalendarListAdapter adapter) {
            backgroundTask = null;
            // Runs on the main thread, so the adapter is attached there.
            setAdapter(adapter);
            showLoading(false);
        }
    }
}
