/*
 * Implements an activity base class that lets the user find their organization, either by typing a
 * name or by using the device location, and then sets the app up for the chosen result. Each
 * keystroke restarts a half-second timer, and only the text left when it fires is searched by a
 * FindSchools task. A location fix arrives through a local broadcast receiver and starts a
 * LocationBasedSearch task. Both tasks turn their JSON results into a ResultsAdapter through
 * createAdapter. Tapping a row either opens its nested list of children, with districtAdapter
 * keeping the parent list for Back, or passes the row's virtual host to goToNextActivity. That
 * method hands control to the subclass's login or home screen hooks.
 */
package net.dorrilin.common;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.permission.PermissionListener;
import net.dorrilin.common.permission.TedPermission;
import net.dorrilin.common.services.FirebaseMessageServiceBase;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilFailureCallback;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the screen where the user can search for and select a school
 */
public abstract class ChooseDistrictBase extends PLRecyclerViewActivity implements TextWatcher, OnRecyclerViewItemSelectedListener {

    /**
     * districtAdapter is non-null only while a nested list of children is shown, and it holds the
     * parent list so Back can restore it. currentAdapter mirrors whatever setListAdapter last
     * attached.
     */
    protected ResultsAdapter districtAdapter, currentAdapter;

    /**
     * Holds the pending debounce timer for typed searches. It is cancelled on each keystroke and
     * cleared to null when it fires.
     */
    protected Timer fastTypingTimer;

    protected EditText searchField;

    protected ScheduledFuture stopLocationListener;

    protected ScheduledExecutorService loader = Executors.newScheduledThreadPool(1);

    /**
     * At most one search task of each kind is kept. A new search cancels the previous task and
     * drops it before starting, so a slow earlier response cannot replace newer results.
     */
    protected LocationBasedSearch locationSearchTask;
    protected FindSchools schoolSearchTask;

    /**
     * Registered only after a login-required organization is chosen, and unregistered when the
     * login broadcast arrives or the activity is destroyed.
     */
    protected LoginSuccessfulReceiver loginReceiver = new LoginSuccessfulReceiver();


    /**
     * Both menu items stay null on devices without the location feature, because
     * onCreateOptionsMenu adds them only when that feature is present.
     */
    private MenuItem loadingMenuItem;
    private MenuItem locationMenuItem;

    private boolean mAccessLocation = false;
    private BroadcastReceiver mLocationReceiver = null;
    private PermissionListener permissionlistener = null;

    /**
     * Turns search results into display rows of string maps and returns null when searchResults is
     * null, which the task callbacks treat as a failure. A "moreRow" entry becomes a
     * non-selectable "more matches" row.
     */
    protected ResultsAdapter createAdapter(JSONArray searchResults) {

        List<Map<String, String>> providers = new ArrayList<>();
        ResultsAdapter adapter = null;
        Map<String, String> map;

        if (searchResults != null) {
            JSONObject entry;

            for (int j = 0; j < searchResults.length(); j++) {
                entry = searchResults.optJSONObject(j);
                map = new HashMap<>();

                if (entry.has("moreRow")) {
                    map.put("moreRow", "true");
                    map.put("name", getString(R.string.more_matches));
                } else {
                    map.put("name", entry.optString("name"));

                    // Joins city and state with ", " only when both are present. For example
                    // "Springfield" and "IL" give "Springfield, IL", state alone gives "IL", city
                    // alone gives "Springfield", and neither gives an empty string.
                    String citystate = "";

                    String city = entry.optString("city");
                    String state = entry.optString("state");

                    if (city != null && city.length() != 0) {
                        citystate += city;

                        if (state != null && state.length() != 0) {
                            citystate += ", ";
                        }
                    }

                    if (state != null && state.length() != 0) {
                        citystate += state;
                    }

                    map.put("citystate", citystate);
                    map.put("virtualHost", entry.optString("virtualHost"));

                    // Children are kept as JSON text so the row map stays String-valued, and
                    // onItemSelected parses them back when the row is tapped.
                    if (entry.has("children")) {
                        map.put("children", entry.optJSONArray("children").toString());
                    }
                }

                providers.add(map);
            }

            // A non-null districtAdapter means a nested list is being built. That list gets an
            // extra catch-all row with no virtualHost and uses the one-line layout. Tapping the
            // catch-all row falls into the school variant of the not-subscribed dialog in
            // onItemSelected.
            if (districtAdapter != null) {
                map = new HashMap<>();
                map.put("name", getString(R.string.all_other_schools_in_district));
                providers.add(map);

                adapter = new ResultsAdapter(providers, true);
            } else {
                adapter = new ResultsAdapter(providers, false);
            }
        }

        return adapter;
    }

    public ResultsAdapter getListAdapter() {
        return (ResultsAdapter) getAdapter();
    }

    /**
     * Records the adapter in currentAdapter and also attaches it to the list. A null adapter
     * empties the list.
     */
    public void setListAdapter(ResultsAdapter adapter) {
        currentAdapter = adapter;
        setAdapter(adapter);
    }

    /**
     * Stops location listening and hides the keyboard, then stores the virtual host before
     * requesting the organization's anonymous info and setting up push notifications. The UI
     * outcome is posted with runOnUiThread, so callers run this method through PLUtil.execute
     * rather than calling it directly.
     */
    protected void goToNextActivity(final String virtualHost, final String name) {
        clearLocationReceiver();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

        PLUtil.setVirtualHost(virtualHost);
        FirebaseMessageServiceBase.setupPushNotifications(this);

        JSONObject org = Api.OrganizationAnonymousInfoGet(new VolleyFuture<JSONObject>()).getOrNull();

        Data.processOrgAnonInfo(org);

        // The organization name comes from the response when present. Otherwise it falls back to
        // the tapped row's name, for example when the request returned null or an empty orgName.
        String orgName = "";

        if (org != null) {
            orgName = org.optString("orgName");
        }

        if (orgName.length() == 0) {
            orgName = name;
        }

        // One specific all-uppercase organization name is stored in mixed case. Every other name
        // is stored unchanged.
        PLUtil.setOrgName("MAPLE VALLEY UNIFIED".equals(orgName) ? "Maple Valley Unified" : orgName);

        final Boolean loginRequired = organizationRequiresLogin();

        runOnUiThread(new Runnable() {
            public void run() {
                // A null result from organizationRequiresLogin means the settings could not be
                // read. The error dialog then closes this screen. When login is required, this
                // activity stays open until the login broadcast finishes it.
                if (loginRequired == null) {
                    PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this).setTitle(R.string.error).setMessage(getString(R.string.unable_to_retrieve, "organization settings")).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                } else if (loginRequired) {
                    goToLogin();
                    PLUtil.registerReceiver(loginReceiver, "BROADCAST_LOG_IN");
                } else {
                    goToHomescreen();
                    finish();
                }

                // Hides the loading indicator on every outcome. It was made visible just before
                // this method was queued.
                if (loadingMenuItem != null) {
                    loadingMenuItem.setVisible(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While a nested list is showing, Back restores the parent list and the search field
        // instead of leaving the screen. Clearing districtAdapter makes later createAdapter calls
        // produce two-line top-level lists again.
        if (districtAdapter != null && !districtAdapter.equals(getListAdapter())) {
            setListAdapter(districtAdapter);

            districtAdapter = null;

            searchField.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.choose_district_v2);

        ActionBar ab = getActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setHomeButtonEnabled(false);

            ab.setLogo(R.drawable.powered_by_blackboard);
            ab.setDisplayUseLogoEnabled(true);
        }

        searchField = findViewById(R.id.search_field);

        // The loading overlay is made visible here. The offline warning is informational only, and
        // the rest of setup still runs.
        findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

        if (!PLUtil.isNetworkOn()) {
            PLUtil.getAlertDialogBuilder(this).setMessage(getString(R.string.network_required)).setNegativeButton(android.R.string.ok, null).create().show();
        }

        searchField.addTextChangedListener(this);

        showStartingImage();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both the loading indicator and the location toggle depend on the location feature, so
        // other code checks loadingMenuItem and locationMenuItem for null.
        if(getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LOCATION)) {

            loadingMenuItem = menu.add(Menu.NONE, R.id.menu_refresh, 0, R.string.loading).setIcon(R.drawable.ic_menu_refresh).setVisible(false).setActionView(R.layout.abs_refresh);
            loadingMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            locationMenuItem = menu.add(Menu.NONE, R.id.menu_local, 0, "").setIcon(R.drawable.ic_menu_local_turn_on).setCheckable(true).setChecked(false);
            locationMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // Also stops any location updates still running, so leaving the screen does not keep the
        // location provider active.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);

        clearLocationReceiver();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        // Reads the row from whichever adapter is attached to the tapped list, so taps work in
        // both top-level and nested lists.
        Map<String, String> organization = ((ResultsAdapter) parent.getAdapter()).rows.get(position);

        if (organization.containsKey("moreRow")) {
            return;
        }

        if (organization.containsKey("children")) {
            JSONArray providers = PLUtil.parseJsonArray(organization.get("children"));

            // The parent adapter must be saved before createAdapter runs, because createAdapter
            // checks districtAdapter to add the catch-all row and pick the one-line layout.
            districtAdapter = getListAdapter();
            setListAdapter(createAdapter(providers));

            searchField.setVisibility(View.GONE);
        } else if (PLUtil.validateString(organization.get("virtualHost"))) {
            if (loadingMenuItem != null) {
                loadingMenuItem.setVisible(true);
            }
            PLUtil.execute(new Runnable() {
                public void run() {
                    goToNextActivity(organization.get("virtualHost"), organization.get("name"));
                }
            });
        } else {
            PLUtil.getAlertDialogBuilder(this).setMessage(districtAdapter == null ? R.string.not_subscribed_error_district : R.string.not_subscribed_error_school).setPositiveButton(android.R.string.ok, null).create().show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if(item.getItemId() == R.id.menu_local) {
            // super is still called for every item, including the location toggle.
            handleLocationButtonClicked();
       }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to PermissionUtil, which keeps the permission listeners registered by
        // TedPermission.
        PermissionUtil.getInstance().processPermissionsResult(permissions,grantResults);


    }


    /**
     * Starts a one-shot location search. A receiver is created only if none is pending, and either
     * callback clears it once a result or failure is handled. Location permission is then checked,
     * and only a granted permission starts location updates.
     */
    private void handleLocationButtonClicked() {

        PLUtil.analyticsTrackEvent(this, "Current location");
        if(mLocationReceiver == null) {
            mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
                                                                         @Override
                                                                         public void run(Location location) {
                                                                             // Cancels any earlier location search so that only
                                                                             // the newest fix fills the list. Clearing the
                                                                             // receiver right after stops further updates, so one
                                                                             // tap yields one search.
                                                                             if (locationSearchTask != null) {
                                                                                 locationSearchTask.cancel(true);
                                                                                 locationSearchTask = null;
                                                                             }

                                                                             (locationSearchTask = new LocationBasedSearch()).execute(location);
                                                                             Log.d("LocationUpdate", "ILocationUtilSuccessCallback called ");
                                                                             clearLocationReceiver();
                                                                         }
                                                                     },
                    new ILocationUtilFailureCallback() {
                        @Override
                        public void run() {

                            Log.d("LocationUpdate", "ILocationUtilFailureCallback called ");
                            // When a fresh fix fails, the last known location is used if one
                            // exists. Otherwise a toast reports the error and the list is left
                            // unchanged.
                            if (LocationUtil.hasLastKnownLocation()) {
                                if (locationSearchTask != null) {
                                    locationSearchTask.cancel(true);
                                    locationSearchTask = null;
                                }

                                (locationSearchTask = new LocationBasedSearch()).execute(LocationUtil.getLastKnownLocation());
                            } else {
                                ToastUtil.showToastOnCenter(ChooseDistrictBase.this, R.string.location_error);
                            }
                            setLoadingItemVisible(false);
                            clearLocationReceiver();
                        }
                    });
        }
        // Unregistering before registering keeps repeated taps from registering the same receiver
        // twice with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));


        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // On grant the toggle is checked, the spinner shows, and updates start. The result
                // then arrives through the broadcast receiver registered above.
                locationMenuItem.setChecked(true);
                Log.d("LocationUpdate", "onPermissionGranted is called");
                              ToastUtil.showToastOnCenter(ChooseDistrictBase.this, R.string.Getting_User_Location);
                              setLoadingItemVisible(true);
                              LocationUtil.startLocationUpdates(getApplicationContext());

            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.d("LocationUpdate", "onPermissionDenied is called");

                locationMenuItem.setChecked(false);
                ToastUtil.showToastOnCenter(ChooseDistrictBase.this, R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE);
                locationMenuItem.setIcon(R.drawable.ic_menu_local_turn_on);
            }
        };

        TedPermission.create() .setPermissionListener(permissionlistener)  .setRationaleTitle(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC)) .setRationaleMessage(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE)).setRationaleConfirmText(getResources().getString(R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC)) .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).setDeniedMessage(getResources().getString(R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE)) .check();

    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Runs on every edit of the search field. With no network it returns before touching any
     * pending search or timer.
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (!PLUtil.isNetworkOn()) {
            return;
        }

        final int MIN_LENGTH = 2;
        final int TYPING_DELAY = 500;

        int delay = TYPING_DELAY;
        // The query is lowercased, so backdoorVHs lookups and the "vh:" prefix test are
        // case-insensitive with respect to what the user typed.
        final String searchStr = searchField.getText().toString().toLowerCase();

        // Cancelling the in-flight task and the pending timer on each keystroke means only the
        // last text typed within 500 ms is searched. For example, typing "ab" and then "abc" 300
        // ms later drops "ab" and searches "abc" 500 ms after the last keystroke.
        if (schoolSearchTask != null) {
            schoolSearchTask.cancel(true);
            schoolSearchTask = null;
        }

        if (fastTypingTimer != null) {
            fastTypingTimer.cancel();
        }

        if (searchStr.length() >= MIN_LENGTH) {
            // An exact match in backdoorVHs skips searching and goes straight to that virtual
            // host, using it as both host and name.
            final String vh = PLUtil.backdoorVHs.get(searchStr);

            if (vh != null) {
                if (loadingMenuItem != null) {
                    loadingMenuItem.setVisible(true);
                }
                PLUtil.execute(new Runnable() {
                    public void run() {
                        goToNextActivity(vh, vh);
                    }
                });
            } else {
                // A "vh:" query is searched with no delay and without the loading view. Other
                // queries switch to the loading view at once.
                if (searchStr.startsWith("vh:")) {
                    delay = 0;
                } else {
                    showLoading();
                }

                fastTypingTimer = new Timer();
                fastTypingTimer.schedule(new TimerTask() {
                    public void run() {
                        // The Timer fires on its own thread, but AsyncTask.execute must be called
                        // on the main thread, so the task is started through runOnUiThread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                fastTypingTimer = null;
                                (schoolSearchTask = new FindSchools()).execute(searchStr);
                            }
                        });
                    }
                }, delay);
            }
        } else {
            // Fewer than two characters, including an empty field, return to the starting image
            // without searching.
            showStartingImage();
        }
    }

    /**
     * The viewFlipper children used by this screen are 0 for the starting image, 1 for results, 2
     * for the empty message, and 3 for loading. Only the empty state shows emptyTextView.
     */
    protected void showEmpty() {
        viewFlipper.setDisplayedChild(2);
        emptyTextView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        viewFlipper.setDisplayedChild(3);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showResults() {
        viewFlipper.setDisplayedChild(1);
        emptyTextView.setVisibility(View.GONE);
    }

    protected void showStartingImage() {
        viewFlipper.setDisplayedChild(0);
        emptyTextView.setVisibility(View.GONE);
    }


    /**
     * Can be called repeatedly. Location updates are stopped even when no receiver is registered,
     * and the null field lets the next location tap build a fresh receiver.
     */
    private void clearLocationReceiver(){
        if(mLocationReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        }
        mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }

    /**
     * Posts to the main thread because LocationBasedSearch calls this from doInBackground.
     */
    private void setLoadingItemVisible(final boolean state){
        PLUtil.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingMenuItem.setVisible(state);
            }
        });
    }

    /**
     * Returns true when login is required, false when it is not, and null when the setting could
     * not be determined. Because goToNextActivity calls it, it can run off the main thread.
     */
    protected abstract Boolean organizationRequiresLogin();

    protected abstract void goToHomescreen();

    protected abstract void goToLogin();

    @Override
    protected String getAnalyticsViewTitle(){
        return "Login - Find District";
    }

    /**
     * Closes this screen once the login flow broadcasts success. It also unregisters itself and
     * stops location listening, so it acts only once.
     */
    protected class LoginSuccessfulReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("BROADCAST_LOG_IN")) {
                    // Finish this activity after successfully login
                    finish();
                    PLUtil.unregisterReceiver(this);
                    clearLocationReceiver();
                }
            }
        }
    }

    /**
     * Shows result rows either as a single name line for nested lists or as a name plus "city,
     * state" for top-level results. The layout choice and the binding both follow oneLine.
     */
    protected class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {

        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        boolean oneLine;

        public ResultsAdapter(List<Map<String, String>> rows, boolean oneLine) {
            super();

            this.rows = rows;
            this.oneLine = oneLine;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            Map<String, String> data = rows.get(i);
            viewHolder.text1.setText(data.get("name"));
            if (!oneLine) {
                viewHolder.text2.setText(data.get("citystate"));
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            if (oneLine) {
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline, viewGroup, false));
            } else {
                return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline, viewGroup, false));
            }
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView text1;
            TextView text2;

            /**
             * In one-line mode the inflated row itself is the TextView and text2 stays null. For
             * that reason onBindViewHolder sets only text1 when oneLine is true.
             */
            public ViewHolder(View v) {
                super(v);

                if (oneLine) {
                    text1 = (TextView) v;
                } else {
                    text1 = (TextView) v.findViewById(android.R.id.text1);
                    text2 = (TextView) v.findViewById(android.R.id.text2);
                }
            }
        }
    }


    /**
     * Searches by a single Location passed to execute. A null adapter result, from cancellation or
     * a failed request, ends in an error dialog on the main thread.
     */
    protected class LocationBasedSearch extends AsyncTask<Location, Void, ResultsAdapter> {

        @Override
        protected ResultsAdapter doInBackground(Location... params) {
            Location location = params[0];
            JSONArray searchResults = Api.SearchForSchools(location, new VolleyFuture()).getOrNull();

            // After cancellation nothing is built or shown, and the spinner is left for the newer
            // task to hide.
            if (!isCancelled()) {
                setLoadingItemVisible(false);
                if(searchResults == null){
                    return null;
                }
                return createAdapter(searchResults);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            setListAdapter(adapter);

            Log.d("LocationUpdate", "onPostExecute called ");
            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    setEmptyText(R.string.No_results);
                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                PLUtil.getAlertDialogBuilder(ChooseDistrictBase.this).setTitle("Error").setMessage(R.string.location_error).setNeutralButton(android.R.string.ok, null).show();
                // Resets the location toggle so the user can try again.
                action_menu.findItem(R.id.menu_local).setChecked(false).setIcon(R.drawable.ic_menu_local_turn_on);
            }
        }
    }

    /**
     * Searches by the typed term, where params[0] is the lowercased text. A term starting with
     * "vh:" skips the network and builds one synthetic result for that virtual host.
     */
    protected class FindSchools extends AsyncTask<String, Void, ResultsAdapter> {

        @Override
        protected ResultsAdapter doInBackground(String... params) {
            final String searchTerm = params[0];
            JSONArray searchResults = new JSONArray();

            if (searchTerm.startsWith("vh:")) {
                // Every "vh:" is removed, so "vh:" alone leaves an empty host and produces a null
                // adapter, which is shown as no results.
                String vh = searchTerm.replace("vh:", "");

                if (vh.length() == 0) {
                    return null;
                } else {
                    // A bare host name gets the default domain appended. For example "vh:demo"
                    // becomes "demo.schoolportal.example", while a host containing a dot is used
                    // as typed.
                    if (!vh.contains(".")) {
                        vh += ".schoolportal.example";
                    }

                    Map<String,String> data = new HashMap<String,String>();
                    data.put("city", "");
                    data.put("state", "");
                    data.put("virtualHost", vh);
                    data.put("name", vh);

                    JSONObject json = null;
                    json = new JSONObject(data);

                    searchResults.put(json);
                }
            } else {


                // A null response makes createAdapter return null, which onPostExecute shows as no
                // results.
                searchResults = Api.SearchForSchools(searchTerm, new VolleyFuture()).getOrNull();

            }

            if (!isCancelled()) {
                return createAdapter(searchResults);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ResultsAdapter adapter) {
            setListAdapter(adapter);

            if (adapter != null) {
                // The field is checked again because it may have been shortened while the search
                // ran. Text under two characters shows the prompt to type more even if results
                // arrived.
                if (adapter.getItemCount() == 0 || searchField.getText().toString().length() < 2) {
                    if (searchField.getText().toString().length() >= 2) {
                        setEmptyText(R.string.No_results);
                    } else {
                        setEmptyText(R.string.Enter_at_least_2_characters);
                    }

                    showEmpty();
                } else {
                    showResults();
                }
            } else {
                setEmptyText(R.string.No_results);
                showEmpty();
            }
        }
    }
}
