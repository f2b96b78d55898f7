/*
 * Lets the user pick an organization from a searchable list and returns it to the caller with
 * RESULT_OK. onCreate shows a loading state and requests organizations, and organizationsLoaded
 * then builds the adapter, limited to the ids stored under the setting named by the
 * "orgIdFilterSetting" extra when that extra is present. Text typed in the search view filters the
 * adapter, and collapsing the search resets the filter and hides the keyboard.
 */
package com.melnofen.community.fsusd;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Data;

import net.dorrilin.common.OrganizationRecyclerViewAdapter;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class TipLineOrgChooser extends PLRecyclerViewActivity
        implements SearchView.OnQueryTextListener,
        MenuItem.OnActionExpandListener {
    /**
     * Stays null until organizationsLoaded runs, which is why the search callbacks check it first.
     */
    private OrganizationRecyclerViewAdapter organizatons;

    @Override
    protected String getAnalyticsViewTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(PLUtil.getOrgLabel(false));
        setEmptyText(R.string.no_results);
        // Cancel is the default, so leaving without a choice reports no selection.
        setResult(RESULT_CANCELED);

        showLoading(true);
        // The tag lets onDestroy cancel this callback; the activity's organizationsLoaded override
        // receives the result.
        Organization.loadOrganizationsWithCompletion("TipLineOrgChooser", this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.searchview, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        // The search item may be missing from the inflated menu, in which case no listeners are
        // attached.
        if (searchMenuItem != null) {
            searchMenuItem.setOnActionExpandListener(this);

            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        Organization.cancelOrgLoadedCallback("TipLineOrgChooser");
        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
        RecyclerViewRow row = (RecyclerViewRow) organizatons.getRow(position);

        // Only organization rows end the screen; any other row type is ignored.
        if (row.type == OrganizationRecyclerViewAdapter.RowType.ORGANIZATION) {
            Intent data = new Intent();

            Organization org = (Organization) row.data;
            // The caller gets both the organization object and its id.
            data.putExtra("org", org);
            data.putExtra("orgID", org.getId());

            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        if (organizatons != null)
            organizatons.resetFilter();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the soft keyboard that was opened for the collapsed search field.
        imm.hideSoftInputFromWindow(item.getActionView().getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search field item is handled here; every other item goes to the superclass.
        if (item.getItemId() != R.id.search_field)
            return super.onOptionsItemSelected(item);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setIcon(R.drawable.plmark);

        item.getActionView().requestFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (organizatons != null)
            organizatons.getFilter().filter(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting filters the same way as typing, and returning true tells the search view the
        // query was handled.
        return onQueryTextChange(query);
    }

    @Override
    public void organizationsLoaded(List<Organization> orgs) {
        final String filterSetting = getIntent().getStringExtra("orgIdFilterSetting");
        // Without the extra, the adapter gets null instead of a query; with it, a prepared query
        // keeps only the organizations whose _id appears in the integer list stored under that
        // setting key.
        organizatons = new OrganizationRecyclerViewAdapter(filterSetting == null ? null : DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<PreparedQuery<Organization>>() {
            @Override
            public PreparedQuery<Organization> databaseTransaction(Data data) throws SQLException {
                return data.getOrganizations().queryBuilder().where().in("_id", SettingsManager.getIntegerList(Setting.fromKey(filterSetting))).prepare();
            }
        }));
        setAdapter(organizatons);
        // The loading state turned on in onCreate ends once the adapter is set.
        showLoading(false);
    }
}
