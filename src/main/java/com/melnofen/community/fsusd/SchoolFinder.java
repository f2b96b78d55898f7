/*
 * Finds the schools whose area contains a location and shows them as a list or as map markers,
 * switching between loading, empty, list and map panes in one ViewFlipper. A search starts from a
 * device location fix, delivered through a local broadcast receiver, or from a typed address
 * resolved by Geocoder. Either path ends in searchLocation, which runs OrgSearchAsyncTask to fetch
 * matching organization ids in the background. On completion the ids go into schoolsList, the
 * adapter rows are rebuilt from a database query on those ids, and updateMap redraws every marker
 * and moves the camera. listSelected, usingCurrentLocation and locationEnabled decide which pane
 * shows, whether location is re-requested on resume and whether map features appear at all.
 */
package com.melnofen.community.fsusd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.OrganizationInfo;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.location.ILocationUtilSuccessCallback;
import net.dorrilin.common.util.location.LocationUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolFinder extends PLActivity
		implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener,
		           GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnInfoWindowClickListener {
	
	/**
	 * Positions of the ViewFlipper's children, so the layout must order them as loading, empty,
	 * list, map.
	 */
	public static final int LOADING_INDEX = 0;
	public static final int EMPTY_INDEX = 1;
	public static final int LIST_INDEX = 2;
	public static final int MAP_INDEX = 3;
	
	private SearchView searchView;
	private MenuItem searchItem;
	private MenuItem toggleMapList;
	private Geocoder geocoder;
	/**
	 * Holds at most the one chosen geocoder result, drawn as a blue marker; it is emptied when
	 * searching by the device location.
	 */
	private List<Address> geocodeResults;
	/**
	 * Every marker on the map, address markers included; orgMarkerMap covers only organization
	 * markers, so a marker missing from it is an address marker.
	 */
	private List<Marker> markers;
	private HashMap<Marker, Organization> orgMarkerMap;
	private LatLngBounds bounds;
	private SearchResultsAdapter orgAdapter;
	/**
	 * Ids returned by the last search; an empty list selects the empty pane in list mode and feeds
	 * getFoundOrgsQuery otherwise.
	 */
	private List<String> schoolsList;
	private Toast noResultsToast;
	
	private ViewFlipper viewFlipper;
	private ListRecyclerView resultsListView;
	private GoogleMap map;
	private SupportMapFragment mapFragment;
	private LatLng searchedLocation;
	private LatLng loginOrgLoc;
	private String searchQuery;
	/**
	 * True while the list pane is chosen; it picks the pane shown after a search and the toggle
	 * item's title.
	 */
	private boolean listSelected;
	/**
	 * While true, onResume requests a fresh location fix.
	 */
	private boolean usingCurrentLocation;
	/**
	 * Cleared when location permission is missing; it hides both geolocate buttons, the
	 * my-location layer and the map toggle.
	 */
	private boolean locationEnabled = true;
	
	/**
	 * Starts in onCreate at a value other than ConnectionResult.SUCCESS, so the first SUCCESS
	 * reported counts as newly gained and initializes the map.
	 */
	private int playServicesStatus;
	/**
	 * The search in flight, if any; searchLocation cancels it before starting a new one.
	 */
	private OrgSearchAsyncTask orgSearchTask;
	private BroadcastReceiver mLocationReceiver;
	
	/**
	 * Starts from searchedLocation, so the builder always has at least one point even with no
	 * markers. Example: search at (37.0, -122.0) with one marker at (37.1, -121.9) gives southwest
	 * (37.0, -122.0) and northeast (37.1, -121.9).
	 */
	private void calculateBoundsForMarkers() {
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		
		Iterator<Marker> markerIterator = markers.iterator();
		boundsBuilder.include(searchedLocation);
		
		while (markerIterator.hasNext()) {
			Marker marker = markerIterator.next();
			boundsBuilder.include(marker.getPosition());
		}
		
		bounds = boundsBuilder.build();
	}
	
	/**
	 * Returns a prepared query, not results: it selects organizations whose _id is in schoolsList
	 * and is run later by Organization.getSortedOrgList.
	 */
	private PreparedQuery<Organization> getFoundOrgsQuery() {
		
		return DatabaseUtil.<PreparedQuery<Organization>>executeBlock(
				new DatabaseUtil.DatabaseBlock<PreparedQuery<Organization>>() {

					@Override
					public PreparedQuery<Organization> databaseTransaction(Data data)
							throws SQLException {
						PreparedQuery<Organization> preparedQuery =
								data.getOrganizations().queryBuilder().where()
										.in("_id", schoolsList)
										.prepare();
						return preparedQuery;
					}
				});
	}
	
	/**
	 * The map arrives asynchronously, so map stays null until onMapReady and updateMap draws
	 * nothing before then; this is also re-run when Play services become available.
	 */
	private void initializeMap() {
		mapFragment =
				(SupportMapFragment) (getSupportFragmentManager().findFragmentById(R.id.map));
		
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (googleMap != null) {
					map = googleMap;
				}
				
				map.setOnInfoWindowClickListener(SchoolFinder.this);
				map.setInfoWindowAdapter(new CustomWindowAdapter());
				map.setOnMyLocationButtonClickListener(SchoolFinder.this);
				// The blue-dot layer follows the permission check made in onCreate.
				map.setMyLocationEnabled(locationEnabled);
				map.getUiSettings().setRotateGesturesEnabled(false);
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.school_finder);
		usingCurrentLocation = true;
		listSelected = false;
		searchedLocation = null;
		bounds = null;
		searchQuery = null;
		// Any value but SUCCESS would do here; see the field comment.
		playServicesStatus = 10;
		
		markers = new ArrayList<Marker>();
		geocoder = new Geocoder(this);
		orgMarkerMap = new HashMap<Marker, Organization>();
		geocodeResults = new ArrayList<Address>();
		schoolsList = new ArrayList<>();
		
		// Without permission the screen never uses the device location, so onResume skips
		// requestLocation and both geolocate buttons are hidden below.
		if (!PermissionUtil.hasLocationPermission(this)) {
			locationEnabled = false;
			usingCurrentLocation = false;
		}
		
		// Get the location of the login organization
		loginOrgLoc = null;
		// loginOrgLoc is the reference point for ranking geocoder results; it stays null without a
		// login organization, and then every distance is 0.
		Organization loginOrg = PLUtil.getLoginOrg();
		if (loginOrg != null) {
			Location orgLocation = loginOrg.getLocation();
			loginOrgLoc = new LatLng(orgLocation.getLatitude(), orgLocation.getLongitude());
		}
		
		orgAdapter = new SearchResultsAdapter();
		
		viewFlipper = (ViewFlipper)findViewById(R.id.map_list_container);
		
		resultsListView = (ListRecyclerView)findViewById(android.R.id.list);
		TextView emptyListText = findViewById(android.R.id.empty);
		emptyListText.setText(getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)));
		// Text for the loading pane, which stays shown until the first search completes.
		setSearchText(R.string.loading);
		
		resultsListView.setAdapter(orgAdapter);
		resultsListView.setOnItemSelectedListener(orgAdapter);
		
		viewFlipper.setDisplayedChild(LOADING_INDEX);
		
		Button geolocateButton = findViewById(R.id.geolocate_button);
		geolocateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByMyLocation();
			}
		});
		
		if (!locationEnabled) {
			geolocateButton.setVisibility(View.GONE);
		}
		
		Button geolocateEmptyButton = findViewById(R.id.geolocate_button_empty);
		geolocateEmptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByMyLocation();
			}
		});
		
		if (!locationEnabled) {
			geolocateEmptyButton.setVisibility(View.GONE);
		}
		
		// The receiver is registered before updates start so the first broadcast fix is not
		// missed.
		createLocationReceiver();
		
		initializeMap();
		LocationUtil.startLocationUpdates(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The SearchView is built in code and attached as the search item's action view.
		searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);
		
		searchItem = menu.add(0, R.id.menu_search, 0, R.string.search);
		searchItem.setOnActionExpandListener(this).setActionView(searchView);
		searchView.setQueryHint(getString(R.string.Enter_Address));
		
		// SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW keeps the item as an icon until tapped; expanding it
		// runs onMenuItemActionExpand, which restores the last query.
		searchItem.setIcon(R.drawable.ic_menu_search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		
		// The toggle names the pane it switches to: Map while the list is shown, List while the
		// map is shown.
		toggleMapList = menu.add(
				0, R.id.ab_switch, 0, listSelected ? getString(R.string.map)
						: getString(R.string.list));
		
		toggleMapList.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		// Reapplies the stored status now that toggleMapList exists, because setPlayServicesStatus
		// only sets the item's visibility when the item is non-null.
		setPlayServicesStatus(playServicesStatus);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		clearLocationReceiver();
		
		super.onDestroy();
	}
	
	/**
	 * Distance in meters from Location.distanceBetween, or 0 when either point is null, so a
	 * missing reference point ranks all candidates equally.
	 */
	public static float distanceBetween(LatLng one, LatLng two) {
		float dist = 0;
		if ((one != null) && (two != null)) {
			float[] results = new float[1];
			Location.distanceBetween(
					one.latitude, one.longitude, two.latitude, two.longitude, results);
			dist = results[0];
		}
		
		return dist;
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only organization markers open details; address markers are not in orgMarkerMap and do
		// nothing.
		if (orgMarkerMap.containsKey(marker)) {
			Organization org = orgMarkerMap.get(marker);
			
			Intent orgInfo = new Intent(this, OrganizationInfo.class);
			orgInfo.putExtra("org", org);
			
			startActivity(orgInfo);
		}
	}
	
	/**
	 * Linear scan comparing values by identity (==), returning the first matching key or null; the
	 * info-window adapter uses it to find an organization's marker.
	 */
	private static <K, V> K keyForValue(final HashMap<K, V> map, final V value) {
		for (K key : map.keySet()) {
			if (map.get(key) == value) {
				return key;
			}
		}
		
		return null;
		
	}
	
	/**
	 * Does nothing without permission. The receiver is created once and reused, and unregistering
	 * before registering keeps it registered only once. Each fix starts a search on the main
	 * thread and then clears the receiver, so one request yields one search.
	 */
	public void createLocationReceiver() {
		if (!locationEnabled) {
			return;
		}
		
		if (mLocationReceiver == null) {
			mLocationReceiver = LocationUtil.createBroadcastReceiver(new ILocationUtilSuccessCallback() {
				@Override
				public void run(final Location location) {
					com.melnofen.community.fsusd.PLUtil.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							PLLog.debug(SchoolFinder.this, "Location Update Received");
							searchLocation(new LatLng(location.getLatitude(), location.getLongitude()));
							clearLocationReceiver();
						}
					});
					// Also cleared here so further updates stop without waiting for the posted
					// runnable to run.
					clearLocationReceiver();
				}
			}, null);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver, new IntentFilter("LocationUtilBroadcastUpdate"));
	}
	
	/**
	 * Calling this again after the receiver is gone only stops location updates again.
	 */
	private void clearLocationReceiver() {
		if (mLocationReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		}
		mLocationReceiver = null;
		LocationUtil.stopLocationUpdates();
	}
	
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		
		return true;
	}
	
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		
		searchView = (SearchView)item.getActionView();
		// Restores the previous query without submitting it (the false argument).
		searchView.onActionViewExpanded();
		
		if(searchQuery != null) {
			searchView.setQuery(searchQuery, false);
		}
		
		return true;
	}
	
	@Override
	public boolean onMyLocationButtonClick() {
		
		searchByMyLocation();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Swaps panes; showMap and showList also retitle the toggle item.
		switch (item.getItemId()) {
			case R.id.ab_switch:
				if (listSelected) {
					showMap();
				} else {
					showList();
				}
				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Typing alone never searches; only onQueryTextSubmit does.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		
		return true;
	}
	
	/**
	 * Geocodes the text into up to 10 candidates and keeps the one nearest the login organization.
	 * Example: candidates 2 km and 40 km away pick the 2 km one. Clearing usingCurrentLocation
	 * stops onResume from replacing this search with a location fix.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		usingCurrentLocation = false;
		searchQuery = query;
		
		try {
			List<Address> searchResults = geocoder.getFromLocationName(query, 10);
			// Cleared before any result is added, so the old blue marker is gone at the next
			// redraw; when nothing is found it stays empty.
			geocodeResults.clear();
			
			if (searchResults.size() > 0) {
				// Collections.sort is stable, so with no login organization (all distances 0) the
				// geocoder's own order decides.
				Collections.sort(searchResults, new LoginOrgDistanceComparator());
				Address result = searchResults.get(0);
				geocodeResults.add(result);
				LatLng location = new LatLng(
						result.getLatitude(), result.getLongitude());
				searchLocation(location);
			} else {
				AlertDialog errorDialog = new AlertDialog.Builder(this).create();
				errorDialog.setMessage("No locations found for search.");
				errorDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (Message)null);
				errorDialog.show();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			PLUtil.getAlertDialogBuilder(SchoolFinder.this)
					.setMessage(
							"Error retrieving search coordinates from Google. Rebooting your device may solve the issue.")
					.setPositiveButton(R.string.ok, null).show();
		}
		
		// The search field collapses only in map mode, so the markers are visible; in list mode it
		// stays open.
		if (!listSelected) {
			searchItem.collapseActionView();
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		// Checked on each resume so that gaining or losing Play services updates the map and the
		// toggle item.
		setPlayServicesStatus(
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(this));
		
		if (usingCurrentLocation && locationEnabled) {
			requestLocation();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		// Cancels the no-results toast so it does not linger once the activity is no longer
		// visible.
		if (noResultsToast != null) {
			noResultsToast.cancel();
		}
		
		super.onStop();
	}
	
	/**
	 * Shows the loading pane and waits; the fix arrives through the receiver, which calls
	 * searchLocation.
	 */
	private void requestLocation() {
		setSearchText(R.string.Getting_User_Location);
		viewFlipper.setDisplayedChild(LOADING_INDEX);
		
		PLLog.debug(this, "Requesting location updates");
		createLocationReceiver();
		LocationUtil.startLocationUpdates(this);
	}
	
	public void searchByMyLocation() {
		usingCurrentLocation = true;
		// Dropping the geocoded address means no blue marker is drawn for a device-location
		// search.
		geocodeResults.clear();
		searchItem.collapseActionView();
		
		requestLocation();
	}
	
	/**
	 * searchedLocation is stored first because calculateBoundsForMarkers includes it. A cancelled
	 * AsyncTask calls onCancelled instead of onPostExecute, so an older search cannot overwrite a
	 * newer one.
	 */
	private void searchLocation(LatLng location) {
		searchedLocation = location;
		
		if (orgSearchTask != null) {
			removeTask(orgSearchTask);
			orgSearchTask.cancel(true);
		}
		
		orgSearchTask = new OrgSearchAsyncTask();
		addTask(orgSearchTask);
		PLUtil.executePooledAsyncTask(orgSearchTask, searchedLocation);
	}
	
	private void setOrgsFromQuery() {
		// getSortedOrgList yields a mix of Organization items and String headers; each becomes an
		// org row or a header row in the same order.
		List<Object> sortedList = Organization.getSortedOrgList(getFoundOrgsQuery());
		
		orgAdapter.clear();
		
		for (Object item : sortedList) {
			if (Organization.class.isInstance(item)) {
				orgAdapter.add(SearchResultRow.orgRow((Organization) item));
			} else {
				orgAdapter.add(SearchResultRow.headerRow((String) item));
			}
		}
		
		orgAdapter.notifyDataSetChanged();
	}
	
	/**
	 * When the status changes from non-SUCCESS to SUCCESS, the map is initialized and, if location
	 * is permitted and the map already exists, shown; without permission the list is shown. Any
	 * non-SUCCESS status shows the Play services error dialog and forces the list. Example: status
	 * going from 10 to SUCCESS with permission calls initializeMap, but map is usually still null
	 * then, so the current pane stays.
	 */
	private void setPlayServicesStatus(int status) {
		boolean showErrorDialog = false;
		
		if ((status == ConnectionResult.SUCCESS) && (playServicesStatus != ConnectionResult.SUCCESS)) {
			// We have gained the ability to use google play services, initialize Map if possible
			initializeMap();
			if (locationEnabled) {
				if (map != null) {
					showMap();
				}
			} else {
				showList();
			}
		}
		// Stored before the switch, because the error dialog reads playServicesStatus.
		playServicesStatus = status;
		
		switch (status) {
			case ConnectionResult.SUCCESS:
				break;
			default:
				showErrorDialog = true;
		}
		
		if (showErrorDialog) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 0);
			errorDialog.show();
			showList();
		}
		
		if (toggleMapList != null) {
			// The map toggle appears only with both location permission and Play services
			// available.
			boolean mapVisible = locationEnabled && (status == ConnectionResult.SUCCESS);
			toggleMapList.setVisible(mapVisible).setEnabled(mapVisible);
		}
	}
	
	private void setSearchText(final int stringId) {
		((TextView)findViewById(R.id.loadingText)).setText(getString(stringId));
	}
	
	/**
	 * Picks the empty pane when the last search found nothing.
	 */
	private void showList() {
		listSelected = true;
		
		if (!schoolsList.isEmpty()) {
			viewFlipper.setDisplayedChild(LIST_INDEX);
		} else {
			viewFlipper.setDisplayedChild(EMPTY_INDEX);
		}
		
		if (toggleMapList != null) {
			toggleMapList.setTitle(R.string.map);
		}
	}
	
	/**
	 * The map pane is shown even with no results; the no-results toast covers that case.
	 */
	private void showMap() {
		listSelected = false;
		viewFlipper.setDisplayedChild(MAP_INDEX);
		
		if (toggleMapList != null) {
			toggleMapList.setTitle(R.string.list);
		}
	}
	
	/**
	 * Does nothing until the map is ready. It removes every old marker, adds one per org row
	 * (header rows have a null org) and a blue marker per geocode result, then zooms. Rows come
	 * from the adapter, so setOrgsFromQuery or clear must run first.
	 */
	private void updateMap() {
		if (map == null) {
			return;
		}
		
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
		orgMarkerMap.clear();
		
		for (SearchResultRow row: orgAdapter.getRows()) {
			Organization org = row.org;
			if (org == null) {
				continue;
			}

			Location orgLocation = org.getLocation();
			// A location of exactly (0, 0) counts as unset and gets no marker; (0, 5) is still
			// drawn.
			if ((orgLocation.getLatitude() == 0) && (orgLocation.getLongitude() == 0)) {
				continue;
			}
			LatLng location = new LatLng(orgLocation.getLatitude(), orgLocation.getLongitude());
			
			// Types other than the three below keep the red blank icon.
			int markerIconId = R.drawable.ic_locmark_blank_red;
			switch (org.getType()) {
				case "ELEMENTARY":
					markerIconId = R.drawable.ic_locmark_elementary;
					break;
				case "MIDDLE":
					markerIconId = R.drawable.ic_locmark_middleschool;
					break;
				case "HIGH":
					markerIconId = R.drawable.ic_locmark_highschool;
					break;
			}
			
			Marker marker = map.addMarker(new MarkerOptions()
					               .icon(BitmapDescriptorFactory.fromResource(markerIconId))
					               .title(org.getName())
					               .snippet(org.getAddressLine1())
					               .position(location));
			
			markers.add(marker);
			orgMarkerMap.put(marker, org);
		}
		
		for (Address address : geocodeResults) {
			LatLng location = new LatLng(address.getLatitude(), address.getLongitude());
			// Address markers are left out of orgMarkerMap, so they show the default info window
			// and open nothing.
			Marker marker = map.addMarker(new MarkerOptions()
					                          .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_blue))
					                          .position(location)
					                          .title(address.getAddressLine(0))
					                          .snippet(address.getAddressLine(1)));
			markers.add(marker);
		}

		zoomMap();
	}
	
	/**
	 * With no organization markers, bounds hold only the searched point and perhaps its address
	 * marker, so the camera centers on the northeast corner at zoom 15. Otherwise it fits all
	 * markers with 150 px padding.
	 */
	private void zoomMap() {
		calculateBoundsForMarkers();
		
		CameraUpdate update;

		if (orgMarkerMap.isEmpty()) {
			update = CameraUpdateFactory.newLatLngZoom(bounds.northeast, 15);
		} else {
			int width = mapFragment.getView().getMeasuredWidth();
			int height = mapFragment.getView().getMeasuredHeight();
			// newLatLngBounds with explicit size avoids needing the map's layout, but a hidden map
			// measures 0, so the flipper's size is used instead.
			if ((width == 0) || (height == 0)) {
				// The map is hidden while the list is shown, so use the container size
				width = viewFlipper.getWidth();
				height = viewFlipper.getHeight();
			}
			update = CameraUpdateFactory.newLatLngBounds(bounds, width, height, 150);
		}
		
		// Animates over 1500 ms; the callbacks do nothing.
		map.animateCamera(update, 1500, new GoogleMap.CancelableCallback() {
			
			@Override
			public void onFinish() {
				
			}
			
			@Override
			public void onCancel() {
				
			}
		});
		
	}
	
	/**
	 * The factories set exactly one of header and org; a non-null header makes the row a header
	 * view type.
	 */
	public static class SearchResultRow {
		
		final String header;
		final Organization org;
		
		public static SearchResultRow headerRow(final String header) {
			return new SearchResultRow(header, null);
		}
		
		public static SearchResultRow orgRow(final Organization org) {
			return new SearchResultRow(null, org);
		}
		
		private SearchResultRow(final String header, final Organization org) {
			this.header = header;
			this.org = org;
		}
	}
	
	/**
	 * Orders addresses by ascending distance from loginOrgLoc; equal distances, including all of
	 * them when loginOrgLoc is null, compare as 0.
	 */
	private class LoginOrgDistanceComparator implements Comparator<Address> {
		@Override
		public int compare(Address lhs, Address rhs) {
			int result = 0;
			
			LatLng lhsLatLng = new LatLng(lhs.getLatitude(), lhs.getLongitude());
			float lhsDistance = distanceBetween(loginOrgLoc, lhsLatLng);
			
			LatLng rhsLatLng = new LatLng(rhs.getLatitude(), rhs.getLongitude());
			float rhsDistance = distanceBetween(loginOrgLoc, rhsLatLng);
			
			if (lhsDistance < rhsDistance) {
				result = -1;
			} else if (rhsDistance < lhsDistance) {
				result = 1;
			}
			
			return result;
		}
	}
	
	/**
	 * getRows returns the live list, which updateMap reads for markers; callers must call
	 * notifyDataSetChanged after add or clear.
	 */
	public static class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultViewHolder> implements OnRecyclerViewItemSelectedListener {
		private List<SearchResultRow> rows;
		
		private static final int HEADER = 0;
		private static final int ORG = 1;
		
		public SearchResultsAdapter() {
			super();
			rows = new ArrayList<SearchResultRow>();
		}
		
		public void add(SearchResultRow row) {
			rows.add(row);
		}
		
		public void clear() {
			rows.clear();
		}
		
		@Override
		public int getItemCount() {
			return rows.size();
		}
		
		@Override
		public int getItemViewType(int position) {
			return (rows.get(position).header != null) ? HEADER : ORG;
		}
		
		public List<SearchResultRow> getRows() {
			return rows;
		}
		
		@Override
		public void onBindViewHolder(SearchResultViewHolder holder, int position) {
			SearchResultRow row = rows.get(position);
			if (holder.header) {
				holder.headerTextView.setText(row.header);
			} else {
				String thumbnailUrl = row.org.getThumbnail();
				if (PLUtil.validateString(thumbnailUrl)) {
					holder.orgImageView.setImageUrl(row.org.getThumbnail(), NetworkUtil.getSharedImageLoader());
				} else {
					holder.orgImageView.setImageUrl(null, null);
				}
				holder.orgNameTextView.setText(row.org.getName());
				holder.orgAddressTextView.setText(row.org.getAddressLine1());
			}
		}
		
		@Override
		public SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			SearchResultViewHolder viewHolder = null;
			switch (viewType) {
				case HEADER:
					View header = inflater.inflate(R.layout.new_list_header, parent, false);
					viewHolder = new SearchResultViewHolder(header, true);
					break;
				case ORG:
					View row = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
					viewHolder = new SearchResultViewHolder(row, false);
				default:
					break;
				
			}
			return viewHolder;
		}
		
		@Override
		public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long itemId) {
			Organization org = rows.get(position).org;
			if (org != null) {
				Context context = recyclerView.getContext();
				if (context != null) {
					Intent orgInfo = new Intent(context, OrganizationInfo.class);
					orgInfo.putExtra("org", org);
					
					context.startActivity(orgInfo);
				}
			}
		}
	}
	
	public static class SearchResultViewHolder extends PLRecyclerViewHolder {
		boolean header;
		TextView headerTextView;
		NetworkImageView orgImageView;
		TextView orgNameTextView;
		TextView orgAddressTextView;
		
		public SearchResultViewHolder(View itemView, boolean header) {
			super(itemView);
			this.header = header;
			if (header) {
				// The header layout's root view is itself the TextView.
				headerTextView = (TextView) itemView;
			} else {
				orgImageView = itemView.findViewById(R.id.image);
				orgNameTextView = itemView.findViewById(android.R.id.text1);
				orgAddressTextView = itemView.findViewById(android.R.id.text2);

				// The default image shows while loading and when the URL is null; the error image
				// shows when loading fails.
				orgImageView.setDefaultImageResId(R.drawable.organization_default);
				orgImageView.setErrorImageResId(R.drawable.organization_default);
			}
		}
		
		@Override
		public boolean shouldDecorate() {
			return !header;
		}
	}
	
	private class OrgSearchAsyncTask extends AsyncTask<LatLng,Void,List<String>> {
		
		@Override
		protected List<String> doInBackground(LatLng... params) {
			JSONObject jsonResponse = Api.getSchoolsThatContainLocation(
					params[0].latitude, params[0].longitude, new VolleyFuture<JSONObject>())
					                          .getOrNull();
			
			List<String> schoolsFound = new ArrayList<>();
			try {
				JSONObject results = jsonResponse.getJSONObject("organizations");
				Iterator<String> iterator = results.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					try {
						JSONArray searchResults = results.getJSONArray(key);
						for (int index = 0; index < searchResults.length(); index++) {
							JSONObject jsonOrg = searchResults.getJSONObject(index);
							schoolsFound.add(jsonOrg.getString("id"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException | NullPointerException e) {
				e.printStackTrace();
			}
			
			return schoolsFound;
		}
		
		@Override
		protected void onPostExecute(List<String> schoolsList) {
			// The new list becomes the input to getFoundOrgsQuery and the empty-pane test in
			// showList.
			SchoolFinder.this.schoolsList = schoolsList;
			
			removeTask(orgSearchTask);
			// Cleared so the next searchLocation does not try to cancel a finished task.
			orgSearchTask = null;
			
			if (SchoolFinder.this.schoolsList.isEmpty()) {
				if (listSelected) {
					viewFlipper.setDisplayedChild(EMPTY_INDEX);
				} else {
					viewFlipper.setDisplayedChild(MAP_INDEX);
					noResultsToast = Toast.makeText(SchoolFinder.this, getString(R.string.no_orgs_found, PLUtil.getOrgLabel(true)), Toast.LENGTH_LONG);
					
					noResultsToast.show();
				}
				// Emptying the rows makes updateMap remove every organization marker.
				orgAdapter.clear();
			} else {
				setOrgsFromQuery();
				viewFlipper.setDisplayedChild(listSelected ? LIST_INDEX : MAP_INDEX);
			}
			
			// Runs for empty results too, leaving only the address marker and recentering.
			updateMap();
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the background work, replacing the loading text.
			setSearchText(R.string.searching);
			viewFlipper.setDisplayedChild(LOADING_INDEX);
		}
	}
	
	/**
	 * One inflated view is reused for every info window. getInfoWindow returns null so the map
	 * draws its default frame around getInfoContents; a null from getInfoContents, as for address
	 * markers, gives the default info window.
	 */
	private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private View infoView;
		private ImageView imageView;
		private Organization currentOrg;
		
		CustomWindowAdapter() {
			infoView = getLayoutInflater().inflate(R.layout.custom_map_infoview, null);
			
			currentOrg = null;
		}
		
		@Override
		public View getInfoContents(final Marker marker) {
			if (orgMarkerMap.containsKey(marker)) {
				TextView title = (TextView) (infoView.findViewById(R.id.popup_title));
				TextView snippet = (TextView) (infoView.findViewById(R.id.popup_subtitle));
				imageView = (ImageView) (infoView.findViewById(R.id.popup_image));
				
				// currentOrg names the organization whose window is open, so image callbacks for
				// any other organization are ignored.
				currentOrg = orgMarkerMap.get(marker);
				String thumbnail = currentOrg.getThumbnail();
				if ((thumbnail == null) || (thumbnail.length() == 0)) {
					imageView.setImageDrawable(PLUtil.getDrawable(R.drawable.organization_default));
				} else {
					// The map draws an info window as a snapshot, so an image that arrives later
					// is only visible if the window is shown again. fetchingOrgImage marks that
					// case; an image delivered before fetchingOrgImage is called is set into the
					// view before it is returned.
					currentOrg.fetchImage(true, new Organization.OrgImageLoadedCallback() {
						private boolean fetching = false;
						@Override
						public void orgImageLoaded(final Organization org, File imageFile, boolean b) {
							PLLog.debug(SchoolFinder.this, ">>> Fetched image for org: " + org.getName());
							if (org == currentOrg) {
								PLLog.debug(SchoolFinder.this, ">>> Updating imageView: " + imageView);
								// Decoded to a square of one list-row height to keep the bitmap
								// small.
								int targetSize = net.dorrilin.common.Constants.one_line_row_height;
								Bitmap imageBitmap = PLUtil.decodeFile(imageFile, targetSize, targetSize);
								imageView.setImageBitmap(imageBitmap);
								if (fetching) {
									// If show info view has been called, we need to reinvoke it to include the new contents
									keyForValue(orgMarkerMap, org).showInfoWindow();
								}
							}
						}
						
						@Override
						public void fetchingOrgImage(final Organization org, boolean isThumb) {
							fetching = true;
							PLLog.debug(SchoolFinder.this, ">>> Fetching image for org: " + org.getName() + " thumbnail: " + isThumb);
							imageView.setImageDrawable(PLUtil.getDrawable(R.drawable.organization_default));
						}
					});
				}
				title.setText(marker.getTitle());
				snippet.setText(marker.getSnippet());
				
				return infoView;
			} else {
				currentOrg = null;
				return null;
			}
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
		
	}
}
