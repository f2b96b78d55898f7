/*
 * Shows a district directory: recently viewed staff above a list of organizations, switching to a
 * server-filtered staff search while the search box holds text. Organizations are loaded at
 * creation and again on each "ORGS_UPDATED" broadcast. directoryLoaded turns them into header,
 * status and organization rows and then rebuilds the recent-staff rows. One RecyclerView shows
 * either the combined directory adapter or the search adapter, and onItemSelected routes each tap
 * to the adapter that owns the row.
 */
package com.melnofen.community.fsusd;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.AccountRecyclerViewAdapter;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationAccountInfo;
import net.dorrilin.common.OrganizationAdapterRow;
import net.dorrilin.common.OrganizationRecyclerViewAdapter;
import net.dorrilin.common.PLDirectoryActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class Directory extends PLDirectoryActivity implements SearchView.OnQueryTextListener, OnRecyclerViewItemSelectedListener {
    /**
     * True only between onResume and onPause; it is static, so it can be read without an instance.
     */
    public static boolean isOnScreen = false;

    private ListRecyclerView listView;
    private final OrganizationRecyclerViewAdapter orgAdapter = new OrganizationRecyclerViewAdapter();
    // the staff viewed last, above the schools; a row opens the staff member's account as the adapter's rows do
    private final AccountRecyclerViewAdapter recentAdapter = new AccountRecyclerViewAdapter("STAFF");
    /**
     * Recent rows come first, then organizations; onItemSelected relies on that order to split
     * positions.
     */
    private final ConcatAdapter directoryAdapter = new ConcatAdapter(recentAdapter, orgAdapter);
    /**
     * Search results. A tap on an account row opens that person's details, passing the id, name,
     * title and orgName held in the row's ContentValues; any other row type is ignored.
     */
    private final AccountRecyclerViewAdapter accountAdapter = new AccountRecyclerViewAdapter("STAFF") {
        @Override
        public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
            Row row = getRow(position);
            if (row.type == RowType.ACCOUNT) {
                ContentValues data = (ContentValues) row.data;
                Intent intent = new Intent(Directory.this, OrganizationAccountInfo.class);
                intent.putExtra("id", data.getAsInteger("id"));
                intent.putExtra("name", data.getAsString("name"));
                intent.putExtra("accountTitle", data.getAsString("title"));
                intent.putExtra("orgName", data.getAsString("orgName"));
                startActivity(intent);
            }
        }
    };

    private final BroadcastReceiver orgsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Organization.loadOrganizationsWithCompletion("PLDirectoryActivity", Directory.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Copies "extraID" to "directoryID" (0 when absent) before super.onCreate, so anything the
        // superclass reads from the intent during its own onCreate already sees it.
        getIntent().putExtra("directoryID", getIntent().getIntExtra("extraID", 0));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_list);
        setTitle(R.string.directory);
        setTitleFromButton("DIRECTORY");
        setEmptyText(R.string.no_results);

        listView = (ListRecyclerView) findViewById(android.R.id.list);
        listView.setOnItemSelectedListener(this);
        listView.setEmptyViewFlipper((ViewFlipper) findViewById(R.id.flipper));
        listView.setAdapter(directoryAdapter);
        orgAdapter.directoryID = directoryID;
        accountAdapter.useServerFiltering();
        recentAdapter.showOrg = false;

        // Paired with the unregister in onDestroy.
        PLUtil.registerReceiver(orgsUpdatedReceiver, "ORGS_UPDATED");
        showLoading(true);
        Organization.loadOrganizationsWithCompletion("PLDirectoryActivity", this);
    }

    @Override
    protected void onDestroy() {
        PLUtil.unregisterReceiver(orgsUpdatedReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Rebuilds the recent rows each time the activity returns from being stopped, as the saved
        // list may have changed meanwhile.
        showRecentStaff();
    }

    private void showRecentStaff() {
        final List<Integer> recent = SettingsManager.getIntegerList(Setting.DirectoryRecentStaff);
        List<Account> accounts = DatabaseUtil.queryByIntegerIDs(Account.class, recent);
        // The database query's order is replaced by the saved list's. For saved ids [7, 3, 9] the
        // accounts come out 7, 3, 9, and ids with no stored account simply drop out.
        Collections.sort(accounts, (lhs, rhs) -> Integer.compare(recent.indexOf(lhs.getId()), recent.indexOf(rhs.getId())));
        recentAdapter.clear();
        // The header is added only when at least one account was found.
        if (!accounts.isEmpty()) recentAdapter.add(AccountRecyclerViewAdapter.Row.headerRow(getString(R.string.recently_viewed)));
        for (Account account : accounts) {
            ContentValues data = new ContentValues();
            data.put("id", account.getId());
            data.put("name", account.getName());
            data.put("title", account.getTitle());
            data.put("thumbnail", account.getProfilePicUrl());
            recentAdapter.add(AccountRecyclerViewAdapter.Row.accountRow(data));
        }
        recentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void directoryLoaded() {
        List<Object> list;
        // Without a directory, all organizations are listed. With one, each group's name is added
        // as a plain string followed by that group's organizations, and a null group array gives
        // an empty list.
        if (directory == null) {
            list = Organization.getSortedOrgList(null);
        } else {
            list = new ArrayList<>();
            JSONArray groups = directory.getOrgGroups();
            for (int i = 0; groups != null && i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                list.add(group.optString("name"));
                list.addAll(Organization.getOrganizations(PLUtil.integerListFromJSONArray(group.optJSONArray("organizationIDs"))));
            }
        }

        orgAdapter.clear();
        for (Object item : list) {
            // Strings become headers; organizations carrying a status name get a status row, and
            // the rest get a plain row.
            if (!(item instanceof Organization))
                orgAdapter.add(OrganizationAdapterRow.headerRow((CharSequence) item));
            else if (((Organization) item).getStatusName() != null)
                orgAdapter.add(OrganizationAdapterRow.statusRow((Organization) item));
            else
                orgAdapter.add(OrganizationAdapterRow.organizationRow((Organization) item));
        }
        showLoading(false);
        orgAdapter.notifyDataSetChanged();
        // Recent staff are rebuilt here too, so both parts of the combined adapter are current
        // once loading ends.
        showRecentStaff();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.searchview, menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Any non-empty query, even one letter, shows the search adapter; clearing the box returns
        // to the directory.
        listView.setAdapter(query.length() > 0 ? accountAdapter : directoryAdapter);
        // the server is asked from two letters on
        setEmptyText(query.trim().length() == 1 ? R.string.Please_enter_at_least_2_characters : R.string.no_results);
        accountAdapter.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting behaves exactly like typing.
        return onQueryTextChange(query);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        // With the combined adapter, the position counts across both parts: with 4 recent rows,
        // position 5 is row 1 of the organization adapter. With the search adapter, the position
        // is passed on unchanged.
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        if (adapter == directoryAdapter) {
            adapter = position < recentAdapter.getItemCount() ? recentAdapter : orgAdapter;
            if (adapter == orgAdapter) position -= recentAdapter.getItemCount();
        }
        ((OnRecyclerViewItemSelectedListener) adapter).onItemSelected(parent, holder, position, id);
    }
}
