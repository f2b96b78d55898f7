/*
 * Runs a three-page setup dialog: a welcome page, a school-selection page and a finish page,
 * hosted in a pager that the user cannot swipe. The activity hides the pager behind a loading
 * overlay until organizations have loaded. SchoolSelectFragment shows the schools as a list, as
 * search results or as a map of the closest ones, and starts loading an organization's sources as
 * soon as it is checked. Pressing Next waits until no source load is pending, saves the chosen
 * sources on a serial task, then moves to the finish page. Map mode requests location permission,
 * registers a broadcast receiver with LocationUtil and uses the first location fix to place the
 * user among the nearest schools. The static fields hasPlayServices and mapEnabled are state
 * shared by the activity and the fragment.
 */
package com.melnofen.community.fsusd;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.model.BasicInfo;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.permission.PermissionListener;
import net.dorrilin.common.permission.TedPermission;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.ToastUtil;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.NonSwipeViewPager;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

public class SetupWizard extends PLActivity implements View.OnClickListener
{
    /**
     * Page positions within the pager. SectionsPagerAdapter.getItem switches on these values and
     * getCount returns 3, so all three must stay in step.
     */
    public static final int FINISH_FRAGMENT_PAGE_INDEX = 2;
    public final static int SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX = 1;
    public final static int WELCOME_FRAGMENT_PAGE_INDEX = 0;

    /**
     * Upper limits for the dialog window, computed once when the class loads from 700dp and 400dp
     * using the application context. setupWindow applies them after subtracting its margins.
     */
    private static final float MAX_HEIGHT = PLUtil.dipsToPixels(PLApplication.getContext(), 700);
    private static final float MAX_WIDTH = PLUtil.dipsToPixels(PLApplication.getContext(), 400);

    /**
     * Static, so the value outlives a single activity instance. onResume refreshes it each time,
     * and segueToList reads it to decide whether to label the map/list switch.
     */
    public static boolean hasPlayServices = false;
    public static String locationProvider = null;
    /**
     * Read by setSearchBarActive: when false, the map/list switch stays hidden even after the
     * search bar collapses.
     */
    public static boolean mapEnabled = true;

    private ImageView abPrevious;
    private LinearLayout buttonBar;
    private Button closeButton;
    private TextView dialogTitle;
    private FinishedFragment finishedFragment;
    private LinearLayout loadingView;
    private BroadcastReceiver mLocationReceiver;
    private Button mapListSwitch;
    private Button nextButton;

    /**
     * onDestroy unregisters this receiver only when it is non-null.
     */
    private BroadcastReceiver onDataLoadedReceiver;

    /**
     * Holds the last Play services availability code. onCreate seeds it with 10, and onResume
     * replaces it through setPlayServicesStatus.
     */
    private int playServicesStatus;
    private SchoolSelectFragment schoolSelectFragment;
    private RelativeLayout searchBar;
    private ImageButton searchButton;
    private NonSwipeViewPager viewPager;
    private TextView vpi;
    private WelcomeFragment welcomeFragment;

    /**
     * Records the page the wizard last moved to. SchoolSelectFragment.showList reads it to restore
     * the search button only while the selection page is current.
     */
    private int currentFragmentIndex = WELCOME_FRAGMENT_PAGE_INDEX;

    /*
     * true once the user's current location was retrieved by the LocationUtil and
     * the map was populated with the closest orgs.
     */
    public boolean canShowMap = false;

    /**
     * Bound to the close button on every page. segueToFinish relabels that button, so on the last
     * page the same call ends the wizard.
     */
    public void exitSetupWizard(View v)
    {
        finish();
    }

    /**
     * Delegates to the fragment, which shows the search bar, focuses the text field and opens the
     * soft keyboard.
     */
    public void expandSearch()
    {
        schoolSelectFragment.expandSearch();
    }

    /**
     * Reads the pager itself rather than currentFragmentIndex, so it reports the page actually on
     * screen.
     */
    public int getCurrentPage()
    {
        return viewPager.getCurrentItem();
    }

    public boolean getHasPlayServices()
    {
        return hasPlayServices;
    }

    public Button getNextButton()
    {
        return nextButton;
    }

    /**
     * The fragment starts saving first; its collapseSearch call sets header visibilities of its
     * own. The lines after it then override those values, so the title and page indicator show
     * while the search and map controls stay hidden during the save.
     */
    public void nextButtonClicked(View v)
    {
        schoolSelectFragment.onNextButtonClicked(v);
        dialogTitle.setVisibility(View.VISIBLE);
        vpi.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.GONE);
        mapListSwitch.setVisibility(View.GONE);
        abPrevious.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view ID. onCreate registers exactly these four buttons with this listener.
        switch(v.getId())
        {
            case(R.id.close):
            {
                exitSetupWizard(v);
                break;
            }
            case(R.id.search_button):
            {
                expandSearch();
                break;
            }
            case(R.id.map_list_switch):
            {
                onSwitchButtonClicked(v);
                break;
            }
            case(R.id.next):
            {
                nextButtonClicked(v);
                break;
            }
        }
    }

    /**
     * Builds the header, the button bar and the pager, then keeps the pager hidden until
     * organizationsLoaded is called. The window is sized last, in setupWindow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Placeholder until onResume runs the real Play services check.
        playServicesStatus = 10;
        setContentView(R.layout.setup_wizard_main);
        nextButton = (Button) findViewById(R.id.next);
        closeButton= (Button) findViewById(R.id.close);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        searchBar = (RelativeLayout) findViewById(R.id.dialog_search_bar);
        mapListSwitch = (Button) findViewById(R.id.map_list_switch);
        dialogTitle = (TextView) findViewById(R.id.dialog_action_bar_title);
        vpi = (TextView) findViewById(R.id.vpi);
        viewPager = (NonSwipeViewPager) findViewById(R.id.pager);
        loadingView = (LinearLayout) findViewById(R.id.loading_overlay);
        buttonBar = (LinearLayout) findViewById(R.id.button_bar);
        abPrevious = ((ImageView) findViewById(R.id.ab_previous));

        mapListSwitch.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        searchBar.setVisibility(View.GONE);
        searchButton.setVisibility(View.INVISIBLE);

        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_1_of_3));

        mapListSwitch.setVisibility(View.GONE);

        // getItem returns the fragment fields assigned just below. They must be set before the
        // pager first populates its pages, which cannot happen while the pager is GONE.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        welcomeFragment = new WelcomeFragment();
        schoolSelectFragment = new SchoolSelectFragment();
        finishedFragment = new FinishedFragment();

        // Wait for orgs/sources to load
        loadingView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        buttonBar.setVisibility(View.GONE);

        // The activity itself is the callback, registered under the tag "SetupWizard". onDestroy
        // cancels that same tag, so a destroyed activity is not called back.
        Organization.loadOrganizationsWithCompletion("SetupWizard", this);

        // Sizing runs after setContentView so that it applies to the inflated dialog window.
        setupWindow();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the pending organization callback first, so the callback cannot touch views
        // while they are being torn down.
        Organization.cancelOrgLoadedCallback("SetupWizard");

        if(onDataLoadedReceiver != null)
        {
            PLUtil.unregisterReceiver(onDataLoadedReceiver);
        }

        // Also stops LocationUtil updates, even when no receiver is registered.
        clearLocationReceiver();

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-checked on every resume, so the static hasPlayServices flag reflects the current
        // state of the device.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
    }

    public void onSwitchButtonClicked(View v)
    {
        schoolSelectFragment.onSwitchButtonClicked(v, dialogTitle);
    }

    @Override
    public void organizationsLoaded(List<Organization> organizations)
    {
        // The list passed in is ignored. SchoolSelectFragment registers its own load callback and
        // keeps its own copy of the organizations.
        loadingView.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
        buttonBar.setVisibility(View.VISIBLE);
    }

    /**
     * SchoolSelectFragment calls this with null once the save task completes. Hiding Next and
     * renaming close to "finish" leaves closing the activity as the only way forward.
     */
    public void segueToFinish(View v)
    {
        currentFragmentIndex = FINISH_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);
        dialogTitle.setText(getString(R.string.app_setup));
        vpi.setText(getString(R.string.setup_wizard_page_3_of_3));
        nextButton.setVisibility(View.GONE);
        closeButton.setText(R.string.finish);

    }

    /**
     * Moves to the selection page in list mode. The switch is given the "map" label only when Play
     * services are available. showList only records list mode until the fragment's organizations
     * have arrived.
     */
    public void segueToList(View v)
    {
        mapListSwitch.setVisibility(View.VISIBLE);

        currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
        viewPager.setCurrentItem(currentFragmentIndex);
        dialogTitle.setText(getString(R.string.Select));
        vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
        nextButton.setVisibility(View.VISIBLE);

        if (hasPlayServices)
        {
            mapListSwitch.setVisibility(View.VISIBLE);
            mapListSwitch.setText(R.string.map);
        }

        schoolSelectFragment.showList();
    }

    /**
     * Passes no button, so when the location fix arrives no switch label is changed by the
     * callback.
     */
    public void createMapListener()
    {
        createMapListener(null);
    }

    /**
     * Builds the location receiver on first use and keeps it until clearLocationReceiver nulls it.
     * Each call re-registers the receiver for the "LocationUtilBroadcastUpdate" action. The
     * fragment is captured in a final local so that the anonymous callbacks below can reach its
     * private members.
     */
    public void createMapListener(final View v)
    {
        final SchoolSelectFragment selectFragment = schoolSelectFragment;
        if(mLocationReceiver == null)
        {
            mLocationReceiver = net.dorrilin.common.util.location.LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
                @Override
                public void run(Location location) {
                    // The fragment's private fields are reachable here because
                    // SchoolSelectFragment is nested in this class.
                    selectFragment.currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    PLUtil.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable runs only after showMap obtains a GoogleMap. If orgs
                            // have not loaded, showMap returns early and this block never runs for
                            // that fix.
                            selectFragment.showMap(new Runnable() {
                                @Override
                                public void run() {
                                    currentFragmentIndex = SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX;
                                    viewPager.setCurrentItem(currentFragmentIndex);
                                    dialogTitle.setText(getString(R.string.Location));
                                    vpi.setText(getString(R.string.setup_wizard_page_2_of_3));
                                    nextButton.setVisibility(View.VISIBLE);
                                    mapListSwitch.setText(R.string.list);

                                    selectFragment.mapVisible = true;
                                    dialogTitle.setText(R.string.Location);
                                    // v is the switch button when the fragment starts map mode,
                                    // and null when segueToMap does, through the no-argument
                                    // overload.
                                    if (v != null) {
                                        Button b = (Button) v;
                                        b.setVisibility(View.VISIBLE);
                                        b.setText(R.string.list);
                                    }

                                    // getClosestOrgs returns up to two schools of each type in
                                    // distance order. Collections.sort then reorders them by
                                    // Organization's natural ordering, and that order drives the
                                    // map list.
                                    List<Organization> closestOrgs = selectFragment.getClosestOrgs(selectFragment.currentLocation);
                                    Collections.sort(closestOrgs);
                                    canShowMap = true;
                                    selectFragment.mapSearchResults.clear();
                                    selectFragment.mapSearchResults.addAll(closestOrgs);

                                    // refresh map
                                    selectFragment.updateMarkers();
                                    // zoomMap relies on updateMarkers having just rebuilt the
                                    // markers list, because the camera bounds are computed from
                                    // it.
                                    selectFragment.zoomMap(selectFragment.currentLocation);

                                    selectFragment.mapList.getAdapter().notifyDataSetChanged();
                                }
                            });
                            // Runs on the main thread after showMap is called.
                            // clearLocationReceiver checks for null, so it is fine if the outer
                            // call below has already run.
                            clearLocationReceiver();
                        }
                    });
                    // Runs right after the main-thread work is posted, so the receiver is
                    // unregistered and updates stop after the first fix. Later fixes do nothing
                    // until createMapListener registers a new receiver.
                    clearLocationReceiver();
                }
            }, null);
        }

        // Unregistering first means a second call, with the receiver already registered, does not
        // leave it registered twice for the same action.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));
    }

    /**
     * The receiver is registered before permission is requested, because location updates start
     * inside the grant callback and their first broadcast must find a listener.
     */
    public void segueToMap(View v)
    {
        createMapListener();
        mapListSwitch.setVisibility(View.VISIBLE);
        callTedLocationPermission(v);

    }

    /**
     * On grant, relabels the welcome page's location button when it was the caller, shows a toast
     * and starts location updates; the receiver from createMapListener handles the fix. On denial,
     * the result is only logged and the wizard stays on the current page. v must not be null,
     * because getId is called on it.
     */
    public void callTedLocationPermission(final View v) {

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d("LocationUpdate", "onPermissionGranted is called");

                if(v.getId() == R.id.find_by_my_location)
                {
                    Button b = (Button) v;
                    b.setText(R.string.Getting_User_Location);
                }

                ToastUtil.showToast(SetupWizard.this, R.string.Getting_User_Location);
                LocationUtil.startLocationUpdates(getApplicationContext());

            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Log.d("LocationUpdate", "onPermissionDenied is called");
            }
        };

        TedPermission.create().setPermissionListener(permissionlistener)
                .setRationaleTitle(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                .setRationaleMessage(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                .setRationaleConfirmText(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                .setPermissions(
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                .setDeniedMessage(getResources().getString(net.dorrilin.common.R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                .check();
    }
    /**
     * Nulls the field so that the next createMapListener builds a fresh receiver. LocationUtil
     * updates are stopped whether or not a receiver existed.
     */
    private void clearLocationReceiver()
    {
        if(mLocationReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
        }
        mLocationReceiver = null;
        LocationUtil.stopLocationUpdates();
    }

    public void setAbPreviousVisibility(int visibility)
    {
        abPrevious.setVisibility(visibility);
    }

    public void setDialogTitleVisibility(int visibility)
    {
        dialogTitle.setVisibility(visibility);
    }

    public void setPagerVisibility(int visibility)
    {
        vpi.setVisibility(visibility);
    }

    /**
     * Only ConnectionResult.SUCCESS counts as having Play services; every other status code clears
     * the flag.
     */
    private void setPlayServicesStatus(int status) {
        playServicesStatus = status;
        hasPlayServices = playServicesStatus == ConnectionResult.SUCCESS;
    }

    /**
     * Dims what lies behind the dialog to 75% and sizes the window to the screen minus 60dp of
     * width and 120dp of height, capped at MAX_WIDTH and MAX_HEIGHT. For a 1080x1920 px screen at
     * density 3, the margins are 180 and 360 px, giving 900x1560 px, which is below the caps of
     * 1200x2100 px.
     */
    private void setupWindow()
    {
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.75f;
        getWindow().setAttributes(params);

        Point canvas = PLUtil.getScreenSize();
        float width = canvas.x;
        float height = canvas.y;

        float widthMargin = PLUtil.dipsToPixels(this, 60);
        float heightMargin = PLUtil.dipsToPixels(this, 120);

        width -= widthMargin;
        height -= heightMargin;

        if (width > MAX_WIDTH)
        {
            width = (int) MAX_WIDTH;
        }
        if (height > MAX_HEIGHT)
        {
            height = (int) MAX_HEIGHT;
        }

        getWindow().setLayout((int) width, (int) height);
        // Touches outside the dialog do not finish the activity, so close and finish stay the only
        // ways out.
        setFinishOnTouchOutside(false);

    }

    /**
     * Returns the distance in meters as computed by Location.distanceBetween. A null point yields
     * 0, so OrgDistanceComparator treats every org as equally far when the user location is
     * missing.
     */
    public static float distanceBetween(LatLng latLng1, LatLng latLng2) {
        if (latLng1 == null || latLng2 == null) {
            return 0;
        }

        float result[] = new float[1];
        Location.distanceBetween(latLng1.latitude,latLng1.longitude,
                latLng2.latitude, latLng2.longitude, result);
        return result[0];
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results to PermissionUtil rather than to the superclass.
        PermissionUtil.getInstance().processPermissionsResult(permissions, grantResults);
    }

    /**
     * Static nested fragment so the pager can recreate it without an enclosing activity instance.
     * It shows the welcome text and holds the button that starts the location lookup.
     */
    public static class WelcomeFragment extends Fragment
    {
        private Button findByMapButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.setup_wizard_welcome, container, false);
            if (v != null)
            {
                TextView text = (TextView) v.findViewById(R.id.frag_text);
                // The organization label is inserted in lower case into the to_get_started string
                // resource.
                text.setText(getString(R.string.to_get_started, PLUtil.getOrgLabel(true).toLowerCase()));
                findByMapButton = ((Button) v.findViewById(R.id.find_by_my_location));
            }
            return v;
        }

        @Override
        public void onResume()
        {
            super.onResume();

        }
    }

    /**
     * Owns the selection page. A ViewFlipper switches between loading, empty, search-result, map
     * and list children, and selectedOrgIDs holds the checked schools across all three lists. It
     * borrows the activity's search bar and search button, and calls back into SetupWizard for
     * navigation and header visibility, so it must be attached to a SetupWizard.
     */
    public static class SchoolSelectFragment extends Fragment implements OnRecyclerViewItemSelectedListener, TextView.OnEditorActionListener, TextWatcher, View.OnClickListener
    {
        /**
         * Per-type cap for the map. At most two elementary, two middle and two high schools are
         * shown, six in all.
         */
        private static final int NUM_CLOSEST_SCHOOLS = 2;

        private ImageButton clearSearchButton;
        private TextView emptyText;
        private ListRecyclerView listView;
        private TextView loadingText;
        private LinearLayout logoButton;
        /**
         * List shown beside the map, bound to mapSearchResults.
         */
        private ListRecyclerView mapList;
        private ListRecyclerView searchResultsList;
        /**
         * Both search views belong to the activity's layout and are fetched from it in
         * onCreateView.
         */
        private RelativeLayout searchBar;
        private ImageButton searchButton;
        private EditText searchEditText;
        private ViewFlipper viewFlipper;

        // Google Maps
        private SupportMapFragment mapFragment;
        private GoogleMap map;
        /**
         * Set by the activity's location callback before showMap runs. zoomMap and getClosestOrgs
         * use it.
         */
        private LatLng currentLocation;
        private int markerWidth;
        private int markerHeight;

        /**
         * Every loaded organization except the login org, sorted by natural ordering. It backs
         * ListAdapter, searching and the map filter.
         */
        private List<Organization> allOrgs = new ArrayList<>();
        /*
         * true if the user clicked the Next button.  The fragment will remain in a loading state while
         * it waits for the organizations' sources to finish loading.
         */
        private boolean isNextButtonClicked = false;

        // Source loaders for each selected org
        private SparseArray<PLUtil.LoadOrgSourcesAsyncTask> loadingTasks = new SparseArray<>();

        // Closest orgs shown with the map
        private List<Organization> mapSearchResults = new ArrayList<>();

        // Currently displaying the map view or the list view
        private boolean mapVisible = false;

        /**
         * Markers currently on the map, used by calculateBoundsForMarkers. Orgs without a location
         * get no marker, so this list can be shorter than mapSearchResults.
         */
        private List<Marker> markers = new ArrayList<>();

        /**
         * Backs SearchResultsAdapter. SearchTask replaces its contents only when a search finds
         * something.
         */
        private List<Organization> orgSearchResults = new ArrayList<>();

        /**
         * Set once the organization callback has filled allOrgs. Until then, showList and showMap
         * only record the requested mode.
         */
        private boolean orgsLoaded = false;

        private SearchTask searchTask;

        // Is the search bar currently active
        private boolean searchBarActive = false;

        // Delays the search until the user pauses typing
        private Timer searchTimer;

        /**
         * Shared by all three adapters through SetupListViewHolder, so an org checked in one list
         * also shows as checked in the others when they rebind.
         */
        private Set<Integer> selectedOrgIDs = new HashSet<>();

        /**
         * Kept so that onDestroyView can cancel a save that is still running.
         */
        private PLUtil.SelectOrgsSourcesTask selectTask;

        /**
         * Expands the bounds by the given padding, in meters, on each side.
         * @return The padded bounds
         */
        private LatLngBounds addPaddingToBounds(LatLngBounds bounds, double minPaddingNorth, double minPaddingEast, double minPaddingSouth, double minPaddingWest)
        {
            // Meters are turned into degrees with the factor at each edge's latitude. The north
            // edge's factor is used for both north and east padding, and the south edge's factor
            // for south and west. At latitude 60 the factor is about 55660 m, so 600 m of padding
            // adds about 0.0108 degrees.
            double mPerDegreeN = metersPerDegreeAtDegreesLatitude(bounds.northeast.latitude);
            double mPerDegreeS = metersPerDegreeAtDegreesLatitude(bounds.southwest.latitude);
            double degreePaddingN = minPaddingNorth / mPerDegreeN;
            double degreePaddingE = minPaddingEast / mPerDegreeN;
            LatLng padded_ne = new LatLng(
                    bounds.northeast.latitude + degreePaddingN,
                    bounds.northeast.longitude + degreePaddingE);
            double degreePaddingS = minPaddingSouth / mPerDegreeS;
            double degreePaddingW = minPaddingWest/ mPerDegreeS;
            LatLng padded_sw = new LatLng(
                    bounds.southwest.latitude - degreePaddingS,
                    bounds.southwest.longitude - degreePaddingW);
            return new LatLngBounds(padded_sw, padded_ne);
        }

        /**
         * Includes every marker and curLoc, so the user's position is always inside the bounds.
         * With no markers, the bounds collapse to curLoc alone, which is why zoomMap falls back to
         * a fixed zoom in that case. curLoc must not be null.
         */
        private LatLngBounds calculateBoundsForMarkers(LatLng curLoc)
        {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker m : markers)
            {
                builder.include(m.getPosition());
            }
            builder.include(curLoc);
            return builder.build();
        }

        public void collapseSearch()
        {
            setSearchBarActive(false);
        }

        public void expandSearch()
        {
            setSearchBarActive(true);
        }

        /**
         * validMapOrgs returns a new list, so sorting it by distance leaves allOrgs in its own
         * order. For a sorted sequence H1, E1, H2, H3, M1, E2, the result is H1, E1, H2, M1, E2:
         * H3 is skipped because the high-school quota is already full. Types other than the three
         * listed are never taken.
         */
        private List<Organization> getClosestOrgs(LatLng currentLocation) {
            // number of orgs added so far for each school type
            int elemCount = 0;
            int middleCount = 0;
            int highCount = 0;

            // This is a list of organizations that meet the location filters
            List<Organization> validOrgs = validMapOrgs();

            Collections.sort(validOrgs, new OrgDistanceComparator(currentLocation));

            // The closest orgs, at most NUM_CLOSEST_SCHOOLS of each type
            List<Organization> closest = new ArrayList<>();

            // At this point we can just take every org and add it to the output list,
            //  until we've added the correct number of each type
            for(Organization org : validOrgs)
            {
                // Stops scanning once all three quotas are full, instead of walking the rest of
                // the sorted list.
                if (elemCount >= NUM_CLOSEST_SCHOOLS && middleCount >= NUM_CLOSEST_SCHOOLS && highCount >= NUM_CLOSEST_SCHOOLS)
                {
                    break;
                }
                switch(org.getType())
                {
                    case "ELEMENTARY":
                    {
                        if (elemCount < NUM_CLOSEST_SCHOOLS)
                        {
                            closest.add(org);
                            elemCount++;
                        }
                        break;
                    }
                    case "MIDDLE":
                    {
                        if (middleCount < NUM_CLOSEST_SCHOOLS)
                        {
                            closest.add(org);
                            middleCount++;
                        }
                        break;
                    }
                    case "HIGH":
                    {
                        if (highCount < NUM_CLOSEST_SCHOOLS)
                        {
                            closest.add(org);
                            highCount++;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            return closest;
        }

        /**
         * If it's not already loading, loads sources for the specified organization.
         * @param orgID The organization's ID
         */
        private void loadOrgSources(Integer orgID)
        {
            // loadingTasks holds only pending loads, keyed by org ID, so an org that is already
            // loading is not loaded again. Each task removes itself on completion. If Next was
            // pressed and this was the last pending load, the save starts here, which pairs with
            // the immediate path in onNextButtonClicked.
            if(loadingTasks.get(orgID) == null)
            {
                // Requests every source type, because runSelectOrgsSourcesTask later gathers IDs
                // for each type.
                EnumSet<SourceSelection.SourceType> sources = EnumSet.allOf(SourceSelection.SourceType.class);
                PLUtil.LoadOrgSourcesAsyncTask task = PLUtil.loadOrgSources(orgID, sources, new PLCallback<Void, Void>() {
                    @Override
                    public void onPostExecute(Void result) {
                        loadingTasks.remove(orgID);
                        if(loadingTasks.size() == 0 && isNextButtonClicked)
                        {
                            runSelectOrgsSourcesTask();
                        }
                    }
                });
                loadingTasks.put(orgID, task);
            }
        }

        // Approximate meters per degree of longitude at the given latitude
        private double metersPerDegreeAtDegreesLatitude(double latitude)
        {
            // 111319.9 m is roughly one degree of longitude at the equator, scaled by the cosine
            // of the latitude. At 45 degrees this gives about 78715 m, and at the poles it
            // approaches 0.
            return 111319.9 * Math.cos(Math.toRadians(latitude));
        }

        /**
         * Clearing the text fires onTextChanged with an empty string, which returns to the list.
         * The search then collapses if its field is showing. The logo only collapses the search.
         */
        public void onClick(View v)
        {
            if (v == clearSearchButton)
            {
                searchEditText.setText("");
                if (searchEditText.getVisibility() == View.VISIBLE)
                {
                    collapseSearch();
                }
            }
            else if (v == logoButton)
            {
                if (searchEditText.getVisibility() == View.VISIBLE)
                {
                    collapseSearch();
                }
            }
        }

        /**
         * Wires the three lists and the borrowed search views, then shows the loading child until
         * the organization callback fills allOrgs. The show* methods use these flipper children: 0
         * loading, 1 empty, 2 search results, 3 map, 4 list.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.setup_wizard_map, container, false);

            viewFlipper = (ViewFlipper) v.findViewById(R.id.setup_map_list_flipper);
            loadingText = (TextView) v.findViewById(R.id.loadingText);
            emptyText = (TextView) v.findViewById(android.R.id.empty);
            searchResultsList = (ListRecyclerView) v.findViewById(R.id.results_list);
            mapList = (ListRecyclerView) v.findViewById(R.id.closest_schools_list);
            listView = (ListRecyclerView) v.findViewById(R.id.setup_list);

            listView.setAdapter(new ListAdapter());
            mapList.setAdapter(new MapListAdapter());
            searchResultsList.setAdapter(new SearchResultsAdapter());

            listView.setOnItemSelectedListener(this);
            mapList.setOnItemSelectedListener(this);
            searchResultsList.setOnItemSelectedListener(this);

            // The search bar, the search button and the logo belong to the activity's layout, not
            // this fragment's, so they are looked up through the parent.
            SetupWizard parent = (SetupWizard) getActivity();
            searchBar = parent.searchBar;
            searchButton = parent.searchButton;

            searchEditText = (EditText) searchBar.findViewById(R.id.pl__searchbar_textview);
            clearSearchButton = (ImageButton) searchBar.findViewById(R.id.pl__searchbar_clear_btn);
            logoButton = (LinearLayout) parent.findViewById(R.id.dialog_logo_button);

            logoButton.setOnClickListener(this);
            clearSearchButton.setOnClickListener(this);
            searchEditText.setOnEditorActionListener(this);
            // Each edit to the field reaches onQueryTextChange through onTextChanged.
            searchEditText.addTextChangedListener(this);

            // Show the loading view until the organizations are loaded
            showLoading(getString(R.string.Getting_User_Location));

            // Uses a tag different from the activity's, so each registration is cancelled on its
            // own in onDestroyView.
            Organization.loadOrganizationsWithCompletion("SetupWizard.SchoolSelectFragment", new Organization.OrganizationsLoadedCallback() {
                @Override
                public void organizationsLoaded(List<Organization> organizations) {
                    allOrgs.addAll(organizations);

                    // Hide the login org
                    Organization loginOrg = PLUtil.getLoginOrg();
                    if (loginOrg != null)
                    {
                        // Removal relies on Organization.equals matching the login org against the
                        // loaded list.
                        allOrgs.remove(loginOrg);
                    }
                    Collections.sort(allOrgs);
                    // The list refreshes before orgsLoaded, so the list is already up to date when
                    // that call shows it.
                    listView.getAdapter().notifyDataSetChanged();
                    orgsLoaded();
                }
            });

            return v;
        }

        @Override
        public void onDestroyView() {
            // Cancels everything that could call back into this view after it is gone: the
            // organization callback, pending source loads, the search debounce timer, a running
            // search and a running save.
            Organization.cancelOrgLoadedCallback("SetupWizard.SchoolSelectFragment");
            if(loadingTasks.size() != 0)
            {
                for(int i = 0; i < loadingTasks.size(); i++)
                {
                    PLUtil.LoadOrgSourcesAsyncTask task = loadingTasks.valueAt(i);
                    task.cancel(true);
                }
            }
            if(searchTimer != null)
            {
                searchTimer.cancel();
            }
            if(searchTask != null)
            {
                searchTask.cancel(true);
            }
            if(selectTask != null)
            {
                selectTask.cancel(true);
            }
            super.onDestroyView();
        }

        /**
         * Works by the holder's org ID rather than its position, so one handler serves all three
         * adapters. The first selection starts that org's source load; deselecting does not cancel
         * it. Next is enabled while at least one org is checked. Only the tapped list is notified;
         * the other lists rebind when they are shown next.
         */
        public void onItemSelected(RecyclerView parent,
                                   final RecyclerView.ViewHolder holder, int position, long id) {
            SetupListViewHolder h = (SetupListViewHolder) holder;
            final Integer orgID = h.orgID;
            boolean selected = selectedOrgIDs.contains(orgID);

            if(selected)
            {
                selectedOrgIDs.remove(orgID);
            }
            else
            {
                selectedOrgIDs.add(orgID);
                loadOrgSources(orgID);
            }
            ((SetupWizard) getActivity()).nextButton.setEnabled(!selectedOrgIDs.isEmpty());
            parent.getAdapter().notifyItemChanged(position);
        }

        /**
         * Saves the user's selected sources
         * @param v The activity's next button
         */
        public void onNextButtonClicked(View v)
        {
            // Disabling the button prevents a second save. When no source load is pending, the
            // save starts at once; otherwise the completion callback in loadOrgSources starts it
            // after the last load.
            collapseSearch();
            showLoading(getString(R.string.saving_settings));
            v.setEnabled(false);
            isNextButtonClicked = true;
            if(loadingTasks.size() == 0)
            {
                runSelectOrgsSourcesTask();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Debounces the search by 500 ms: each change cancels the pending timer and any running
         * search. An empty term returns to the list at once. A one-character term shows a
         * minimum-length message once the delay ends. Typing "ab" quickly schedules one timer for
         * "a", cancels it, and runs a single search for "ab".
         */
        public boolean onQueryTextChange(String newText)
        {
            final String searchTerm = newText.trim();
            if(searchTimer != null)
            {
                searchTimer.cancel();
            }
            if(searchTask != null)
            {
                searchTask.cancel(true);
            }
            if(searchTerm.length() == 0)
            {
                showList();
                return true;
            }

            showLoading(getString(R.string.searching));

            searchTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the UI work is posted back to
                    // the main thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchTimer = null;

                            if(searchTerm.length() < 2)
                            {
                                showEmpty(getString(R.string.Please_enter_at_least_2_characters));
                                return;
                            }

                            // SearchTask reads the text field itself when it runs, rather than
                            // using searchTerm. AsyncTask.execute returns the task, so it can be
                            // kept for cancellation.
                            searchTask = (SearchTask) new SearchTask().execute();
                        }
                    });
                }
            };

            searchTimer.schedule(task, 500L);
            return true;
        }

        @Override
        public void onResume()
        {
            super.onResume();

        }

        /**
         * Switches between map ond select mode
         * @param v The view
         * @param dialogTitle Dialog Title to Change for Select or Map
         */
        public void onSwitchButtonClicked(View v, View dialogTitle)
        {

            // Going from map to list happens at once. Going from list to map happens only after
            // permission is granted and a location fix arrives, when the activity's listener calls
            // showMap and relabels this button.
            Button b = (Button) v;
            TextView tv = (TextView) dialogTitle;
            if (mapVisible)
            {
                // Showing the map, so switch to list
                mapVisible = mapVisible ? false : true;
                tv.setText(R.string.Select);
                b.setText(R.string.map);
                showList();
            }
            else
            {
                // Showing the list, so switch to map
                callTedLocationPermission(b);
            }
        }
        /**
         * Hands the button to createMapListener, so the location callback can relabel it "list".
         * The listener is registered before location updates start, so the first broadcast is not
         * missed. On denial, the result is only logged.
         */
        public void callTedLocationPermission(final Button b) {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    Log.d("LocationUpdate", "onPermissionGranted is called");

                    ToastUtil.showToast(getActivity(), R.string.Getting_User_Location);
                    ((SetupWizard) getActivity()).createMapListener(b);
                    LocationUtil.startLocationUpdates(getActivity());
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                    Log.d("LocationUpdate", "onPermissionDenied is called");
                }
            };

            TedPermission.create().setPermissionListener(permissionlistener)
                    .setRationaleTitle(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_TITLE_GENERIC))
                    .setRationaleMessage(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_MESSAGE_LOCATIONSERVICE))
                    .setRationaleConfirmText(getResources().getString(net.dorrilin.common.R.string.PERMISSION_REQUEST_PROMPT_POSITIVEBUTTON_GENERIC))
                    .setPermissions(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    .setDeniedMessage(getResources().getString(net.dorrilin.common.R.string.PERMISSION_DENIED_PROMPT_MESSAGE_LOCATIONSERVICE))
                    .check();
        }

        /**
         * Reports every editor action as handled. Searching is driven only by text changes, so the
         * IME action key starts nothing.
         */
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            return true;
        }


        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * Only this TextWatcher hook does anything; the before and after hooks are empty.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int count, int after) {
            onQueryTextChange(s.toString());
        }

        private void orgsLoaded()
        {

            // Shows the mode that was last requested: showList and showMap record mapVisible even
            // when they return early. Calling showMap with a null callback only sets up the map;
            // no markers are placed.
            orgsLoaded = true;
            if (mapVisible)
            {
                showMap(null);
            }
            else
            {
                showList();
            }
        }

        /**
         * For each source type, starts from type.getSelectedIDs(). Singleton types add the
         * selected org IDs themselves; other types add every source ID the selected orgs have for
         * that type. Each set becomes a list in the map handed to a serial save task, and
         * completion moves the activity to the finish page. It runs only once no source load is
         * pending.
         */
        private void runSelectOrgsSourcesTask()
        {
            Map<SourceSelection.SourceType, List<Integer>> map = new HashMap<>();

            for(SourceSelection.SourceType type : SourceSelection.SourceType.values())
            {
                Set<Integer> selectedSourceIDs = type.getSelectedIDs();
                // sourceIDsForOrgsSourceType throws for types outside its switch, so every type
                // that is not a singleton must have a case there.
                if(SourceSelection.SingletonSourceTypes.contains(type))
                {
                    // If the source type can only have a single source selected, that source ID actually represents an org.
                    selectedSourceIDs.addAll(selectedOrgIDs);
                }
                else
                {
                    // If many sources can be selected, add all sources from the selected orgs.
                    selectedSourceIDs.addAll(sourceIDsForOrgsSourceType(selectedOrgIDs, type));
                }
                List<Integer> sourceIDs = new ArrayList<>(selectedSourceIDs);
                map.put(type, sourceIDs);
            }

            PLCallback<Void, Void> callback = new PLCallback<Void, Void>() {
                @Override
                public void onPostExecute(Void result) {
                    ((SetupWizard) getActivity()).segueToFinish(null);
                }
            };

            selectTask = new PLUtil.SelectOrgsSourcesTask(map, callback);
            PLUtil.executeSerialAsyncTask(selectTask);
        }

        /**
         * Switches the header between search mode and normal mode. Active mode shows the search
         * bar and the back arrow, and hides the title, page indicator, search button and map
         * switch. Inactive mode reverses this; the map switch returns only when mapEnabled is
         * true.
         */
        private void setSearchBarActive(boolean active)
        {
            SetupWizard parent = (SetupWizard) getActivity();

            searchBarActive = active;
            PLUtil.setSoftKeyboardVisible(searchEditText, active);
            int searchBarVis = active ? View.VISIBLE : View.GONE;
            parent.mapListSwitch.setVisibility(mapEnabled ? (active ? View.GONE : View.VISIBLE) : View.GONE);

            searchButton.setVisibility(active ? View.GONE : View.VISIBLE);
            parent.setDialogTitleVisibility(active ? View.GONE : View.VISIBLE);
            parent.setPagerVisibility(active ? View.GONE : View.VISIBLE);
            parent.setAbPreviousVisibility(active ? View.VISIBLE : View.GONE);

            searchBar.setVisibility(searchBarVis);
            if (active)
            {
                searchEditText.requestFocus();
            }
            else
            {
                // Clearing the text fires the text watcher with an empty term, which returns the
                // flipper to the list.
                searchEditText.setText("");
                searchEditText.clearFocus();
            }
        }

        /**
         * @param emptyMessage The message to display if no results occur, showEmpty(null) reuses the old emptytext
         */
        public void showEmpty(CharSequence emptyMessage)
        {
            if(emptyMessage != null)
            {
                emptyText.setText(emptyMessage);
            }
            // Child 1 is the empty view. Its previous message stays when emptyMessage is null.
            viewFlipper.setDisplayedChild(1);
        }

        public void showList()
        {
            // Set before the orgsLoaded check, so orgsLoaded later shows the list even if this
            // call returned early.
            mapVisible = false;
            if(!orgsLoaded)
            {
                return;
            }
            viewFlipper.setDisplayedChild(4);
            listView.getAdapter().notifyDataSetChanged();

            // Redo the searchButton invisibility
            SetupWizard parent = (SetupWizard) getActivity();
            // The search button is restored only on the selection page and only while the search
            // bar is closed; an open search keeps its own header.
            if(parent.currentFragmentIndex == SetupWizard.SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX)
            {
                if(searchBarActive)
                {
                    return;
                }
                searchButton.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.GONE);
            }



        }

        public void showLoading(CharSequence loadingMessage)
        {
            if(loadingMessage != null)
            {
                loadingText.setText(loadingMessage);
            }
            // Child 0 is the loading view. A null message keeps the text shown before.
            viewFlipper.setDisplayedChild(0);
        }

        /**
         * @param callback A Runnable to run once the map has been obtained. null is okay.
         */
        public void showMap(final Runnable callback)
        {
            // Set before the orgsLoaded check, so orgsLoaded can reopen the map once organizations
            // arrive.
            mapVisible = true;
            if(!orgsLoaded)
            {
                return;
            }
            viewFlipper.setDisplayedChild(3);
            mapList.getAdapter().notifyDataSetChanged();
            searchButton.setVisibility(View.INVISIBLE);
            searchBar.setVisibility(View.GONE);
            // The map fragment lives in this fragment's layout, so it is found through the child
            // fragment manager and cached after the first lookup.
            if(mapFragment == null)
            {
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.setup_map);
            }
            if (mapFragment != null)

            {
                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if(googleMap != null)
                        {
                            map = googleMap;
                            map.setMyLocationEnabled(true);
                            UiSettings settings = map.getUiSettings();
                            settings.setMyLocationButtonEnabled(false);
                            settings.setRotateGesturesEnabled(false);
                            settings.setTiltGesturesEnabled(false);
                            settings.setZoomControlsEnabled(false);
                            // Marker size is measured from the high-school icon. zoomMap compares
                            // it with the map view to choose padding.
                            Drawable marker = getResources().getDrawable(R.drawable.ic_locmark_highschool);

                            if (marker != null)
                            {
                                markerWidth = marker.getIntrinsicWidth();
                                markerHeight = marker.getIntrinsicHeight();
                            }

                            // callback runs only after map is set, because updateMarkers and
                            // zoomMap in the activity's callback use map.
                            if(callback != null)
                            {
                                callback.run();
                            }
                        }
                    }
                });
            }
        }

        public void showSearchResults()
        {
            searchResultsList.getAdapter().notifyDataSetChanged();
            // Child 2 holds the search results. The adapter is notified before the child is shown.
            viewFlipper.setDisplayedChild(2);
        }

        /**
         * Each non-singleton type maps to one DatabaseUtil query over orgIDs: CAFETERIA and
         * CALENDAR both use getCalendars with a different last flag, and NEWS and SPORTS both use
         * getFeedsInMash with a different first argument. The IDs are collected into a set, so
         * duplicates collapse.
         */
        private Set<Integer> sourceIDsForOrgsSourceType(Set<Integer> orgIDs, SourceSelection.SourceType type) {
            Set<Integer> sourceIDs = new HashSet<>();
            List<? extends BasicInfo> sources;

            switch (type)
            {
                case CAFETERIA:
                {
                    sources = DatabaseUtil.getCalendars(true, orgIDs, true);
                    break;
                }
                case CALENDAR:
                {
                    sources = DatabaseUtil.getCalendars(true, orgIDs, false);
                    break;
                }
                case MEDIA:
                {
                    sources = DatabaseUtil.getMediaSources(orgIDs);
                    break;
                }
                case MENUS:
                {
                    sources = DatabaseUtil.getCafeteriaMenus(orgIDs);
                    break;
                }
                case NEWS:
                {
                    sources = DatabaseUtil.getFeedsInMash(1, orgIDs);
                    break;
                }
                case SPORTS:
                {
                    sources = DatabaseUtil.getFeedsInMash(2, orgIDs);
                    break;
                }
                default:
                {
                    throw new IllegalArgumentException("Unexpected source type");
                }
            }

            for(BasicInfo source : sources)
            {
                sourceIDs.add(source.getId());
            }
            return sourceIDs;
        }

        private void updateMarkers()
        {
            // map must already be set by onMapReady. The map and the markers list are cleared
            // together, so calculateBoundsForMarkers sees only current markers.
            map.clear();
            markers.clear();
            int markerRscID;


            for (Organization org : mapSearchResults)
            {

                switch (org.getType())
                {
                    case "ELEMENTARY":
                    {
                        markerRscID = R.drawable.ic_locmark_elementary;
                        break;
                    }
                    case "MIDDLE":
                    {
                        markerRscID = R.drawable.ic_locmark_middleschool;
                        break;
                    }
                    case "HIGH":
                    {
                        markerRscID = R.drawable.ic_locmark_highschool;
                        break;
                    }
                    // Any type other than the three school types gets the blank red marker.
                    default:
                    {
                        markerRscID = R.drawable.ic_locmark_blank_red;
                        break;
                    }
                }
                // Orgs without a location get no marker, but they stay in mapSearchResults and its
                // list.
                if (org.getLocation() != null) {
                    Location location = org.getLocation();
                    LatLng orgLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                    MarkerOptions mo = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(markerRscID))
                            .title(org.getName())
                            .snippet(org.getAddressLine1())
                            .position(orgLatLng);
                    Marker marker = map.addMarker(mo);
                    markers.add(marker);
                }
            }
        }

        /**
         *
         * @return List of organizations with valid latitude and longitudes
         */
        private List<Organization> validMapOrgs()
        {
            // Drops orgs with no location, with coordinates outside latitude -90..90 or longitude
            // -180..180, or at exactly (0, 0). For example, (0, 0) is dropped while (0, 10) is
            // kept. This filter lets OrgDistanceComparator call getLocation without a null check.
            List<Organization> filteredList = new ArrayList<>();
            for (Organization org : allOrgs)
            {
                double latitude;
                double longitude;
                if (org.getLocation() != null)
                {
                    latitude = org.getLocation().getLatitude();
                    longitude = org.getLocation().getLongitude();
                    if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180))
                    {
                        continue;
                    }
                    if (latitude == 0 && longitude == 0)
                    {
                        continue;
                    }
                    filteredList.add(org);
                }
            }
            return filteredList;
        }

        private void zoomMap(LatLng currentLoc)
        {
            // Falls back to 1x1 when the map view is missing. The marker ratios then exceed 0.06,
            // so the larger padding is chosen.
            int viewW = 1;
            int viewH = 1;
            View v = mapFragment.getView();
            if(v != null)
            {
                viewW = v.getMeasuredWidth();
                viewH = v.getMeasuredHeight();
            }

            LatLngBounds bounds = calculateBoundsForMarkers(currentLoc);
            CameraUpdate cu;
            // With no markers, the bounds hold only the user's position, so the camera centers
            // there at zoom 15.
            if(markers.isEmpty())
            {
                cu = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15.0f);
            }
            else
            {
                // If the marker images take up more than 6% of the width or height, use more padding
                float ratioW = markerWidth/(float)viewW;
                float ratioH = markerHeight/(float)viewH;
                float paddingYMeters;
                float paddingXMeters;

                // Example: a 60 px marker in an 800 px map is 0.075 of its height, above 0.06, so
                // the north padding is 1000 m instead of 600. The south padding is a fixed 500 m,
                // and east and west use the same value.
                float threshold = 0.06f;
                if (ratioH > threshold)
                {
                    paddingYMeters = 1000;
                }
                else
                {
                    paddingYMeters = 600;
                }
                if (ratioW > threshold)
                {
                    paddingXMeters = 400;
                }
                else
                {
                    paddingXMeters = 300;
                }

                bounds = addPaddingToBounds(bounds, paddingYMeters, paddingXMeters, 500, paddingXMeters);
                // This form of newLatLngBounds is given the view size, so it can be built before
                // the map has been laid out. Padding 0 is used because the space is already added
                // in meters.
                cu = CameraUpdateFactory.newLatLngBounds(bounds, viewW, viewH, 0);
            }
            map.animateCamera(cu, 1500, null);
        }

        /**
         * Orders orgs nearest first by meters from location. Both orgs must have a non-null
         * location, which validMapOrgs ensures. A null location makes every comparison 0.
         */
        class OrgDistanceComparator implements Comparator<Organization>
        {
            private LatLng location;

            public OrgDistanceComparator(LatLng location)
            {
                this.location = location;
            }
            @Override
            public int compare(Organization org1, Organization org2) {

                LatLng orgLatLon = new LatLng(org1.getLocation().getLatitude(), org1.getLocation().getLongitude());
                float org1DistanceToUser = distanceBetween(location, orgLatLon);
                orgLatLon = new LatLng(org2.getLocation().getLatitude(), org2.getLocation().getLongitude());
                float org2DistanceToUser = distanceBetween(location, orgLatLon);

                if (org1DistanceToUser < org2DistanceToUser) {
                    return -1;
                } else if (org2DistanceToUser < org1DistanceToUser) {
                    return 1;
                }
                return 0;
            }
        }

        /**
         * Filters allOrgs in the background by a case-insensitive substring match on the name.
         * When nothing matches, the empty message shows and the earlier orgSearchResults stay as
         * they were. A cancelled task gets no onPostExecute call from AsyncTask, so a superseded
         * search never changes the display.
         */
        class SearchTask extends AsyncTask<Void, Void, List<Organization>>
        {
            @Override
            protected List<Organization> doInBackground(Void... params)
            {
                List<Organization> filteredOrgList = new ArrayList<>();
                Editable s = searchEditText.getText();
                if(s != null)
                {
                    String searchTerm = s.toString().toLowerCase().trim();
                    for(Organization org : allOrgs)
                    {
                        if(org.getName().toLowerCase().contains(searchTerm))
                        {
                            filteredOrgList.add(org);
                        }
                    }
                }
                return filteredOrgList;
            }

            @Override
            protected void onPostExecute(List<Organization> organizationList)
            {
                // Cleared so that onQueryTextChange does not cancel a search that has already
                // finished.
                searchTask = null;
                if(organizationList.isEmpty())
                {
                    showEmpty(getString(R.string.No_results));
                    return;
                }
                orgSearchResults.clear();
                orgSearchResults.addAll(organizationList);
                Collections.sort(orgSearchResults);
                showSearchResults();
            }
        }

        /**
         * Keeps the bound org's ID so onItemSelected can toggle it regardless of which list the
         * holder belongs to. The checked state is read from selectedOrgIDs on every bind.
         */
        class SetupListViewHolder extends RecyclerView.ViewHolder
        {
            private CheckedTextView checkedTextView;
            private Integer orgID;

            public SetupListViewHolder(View itemView)
            {
                super(itemView);
                this.checkedTextView = (CheckedTextView)itemView;
            }

            public void setOrganization(Organization org)
            {
                orgID = org.getId();
                checkedTextView.setText(org.getName());
                boolean checked = selectedOrgIDs.contains(orgID);
                checkedTextView.setChecked(checked);
            }
        }

        /**
         * Shows the search results. All three adapters use the same checkable row and holder over
         * different lists that are changed in place and then refreshed with notifyDataSetChanged.
         */
        class SearchResultsAdapter extends RecyclerView.Adapter<SetupListViewHolder>
        {
            @Override
            public int getItemCount() {
                return orgSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position)
            {
                viewHolder.setOrganization(orgSearchResults.get(position));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView list_item = (CheckedTextView)LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(list_item);
            }
        }

        /**
         * Shows every selectable org, in allOrgs order.
         */
        class ListAdapter extends RecyclerView.Adapter<SetupListViewHolder>
        {
            @Override
            public int getItemCount() {
                return allOrgs.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position)
            {
                viewHolder.setOrganization(allOrgs.get(position));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView list_item = (CheckedTextView)LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(list_item);
            }
        }

        /**
         * Shows the closest orgs next to the map, in the order set by the activity's location
         * callback.
         */
        class MapListAdapter extends RecyclerView.Adapter<SetupListViewHolder>
        {
            @Override
            public int getItemCount() {
                return mapSearchResults.size();
            }

            @Override
            public void onBindViewHolder(SetupListViewHolder viewHolder, int position)
            {
                viewHolder.setOrganization(mapSearchResults.get(position));
            }

            @Override
            public SetupListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CheckedTextView list_item = (CheckedTextView)LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.new_list_row_checkable_right, parent, false);
                return new SetupListViewHolder(list_item);
            }
        }

    }

    /**
     * Static page with only the finish layout; the activity's close button ends the wizard from
     * here.
     */
    public static class FinishedFragment extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.setup_wizard_done, container, false);
        }
    }

    /**
     * Returns the fragment instances created in onCreate instead of new ones, so the activity's
     * fields and the pager share the same fragments. Any position other than the three page
     * indices yields null.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            switch(position)
            {
                case WELCOME_FRAGMENT_PAGE_INDEX:
                {
                    return welcomeFragment;
                }
                case SELECT_SCHOOLS_FRAGMENT_PAGE_INDEX:
                {
                    return schoolSelectFragment;
                }
                case FINISH_FRAGMENT_PAGE_INDEX:
                {
                    return finishedFragment;
                }
                default:
                {
                    return null;
                }
            }
        }

        @Override
        public int getCount()
        {
            // Must equal the number of page index constants handled in getItem.
            return 3;
        }
    }
}
