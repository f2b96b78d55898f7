/*
 * Shows a list of bus stops, passed in the "busRoutes" intent extra as a JSON array of String
 * maps, and shows the same stops as map markers when Google Play services is available. Stops with
 * nonzero coordinates get a marker once the map is ready. Stops with a zero coordinate and an
 * address are sent to a background geocoding task, which adds their markers later. The markers
 * list and the marker-to-route map tie the two views together: selecting a row moves the camera to
 * its marker, opening an info window scrolls the list to its row, and tapping the info window
 * opens the address. Without Play services the map is hidden and selecting a row opens the address
 * directly.
 */
package net.dorrilin.common;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.PermissionUtil;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account bus routes activity, showing the stops in a list and on a map.
 */
public class AccountBusRoutes extends PLActivity implements GoogleMap.OnInfoWindowClickListener {

    private ListRecyclerView listView;
    private boolean hasGooglePlayServices;
    private GoogleMap map;
    private SupportMapFragment supportMapFragment;
    /**
     * Markers in the order they were added, used for camera fitting and for row lookup. It is
     * created only when Play services was available in onCreate.
     */
    private List<Marker> markers;
    /**
     * Links each marker back to its route map so that list selection, info windows and clicks can
     * find each other; map equality compares contents.
     */
    private Map<Marker, Map<String, String>> markerBusRouteMap;
    /**
     * Filled on the UI thread inside the map-ready callback before GeocodeAsyncTask starts, then
     * only read by that task's background loop.
     */
    private List<Map<String, String>> addressesToGeocode;
    private BusRouteListAdapter listAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bus_routes);
        // The extra must parse as a JSON array of objects; anything else ends the activity with an
        // AssertionError rather than showing a partial screen.
        String busRoutesString = getIntent().getStringExtra("busRoutes");
        List<Map<String, String>> busRoutes;
        try {
            busRoutes = PLUtil.stringMapFromJSONArray(new JSONArray(busRoutesString));
        } catch (JSONException e) {
            throw new AssertionError("busRoutes must be a JSONArray of String->String objects");
        }

        setTitle(R.string.Bus_Info);

        // Checked once here; markers, markerBusRouteMap and the listener's behavior all depend on
        // this value, so it is not refreshed later in onCreate.
        hasGooglePlayServices = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AccountBusRoutes.this) == ConnectionResult.SUCCESS);

        listView = (ListRecyclerView) findViewById(android.R.id.list);
        listAdapter = new BusRouteListAdapter(busRoutes);
        listView.setAdapter(listAdapter);

        listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
            @SuppressWarnings("SuspiciousMethodCalls")
            @Override
            public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
                // Positions map straight into the adapter's rows, so the row map is the same kind
                // of content that was stored against each marker.
                Map<String, String> busRoute = listAdapter.getItem(position);
                if (hasGooglePlayServices) {
                    for (Marker m : markers) {
                        // Matching is by map contents, so if two rows are identical then every
                        // marker for either of them matches and is animated to in turn.
                        if (busRoute.equals(markerBusRouteMap.get(m))) {
                            // Zoom only ever increases: at zoom 10 the camera goes to 14, at 16 it
                            // stays at 16, over a 500 ms animation.
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), Math.max(map.getCameraPosition().zoom, 14)), 500, null);
                            m.showInfoWindow();
                        }
                    }
                } else {
                    // Without a map, the row's address, or a "lat,lng" text built from its
                    // coordinates, is handed straight to the address viewer.
                    PLUtil.viewAddress(getAddressToView(busRoute), null, AccountBusRoutes.this);
                }
            }
        });

        if (hasGooglePlayServices) {
            markers = new ArrayList<Marker>();
            markerBusRouteMap = new HashMap<Marker, Map<String, String>>();
            addressesToGeocode = new ArrayList<Map<String, String>>();

            // Markers can only be added once getMapAsync delivers the map, so all marker setup
            // runs in this callback.
            initializeMap(new Runnable() {
                @Override
                public void run() {
                    for (Map<String, String> busRoute : busRoutes) {
                        String address = busRoute.get("address");
                        Float latitude = Float.parseFloat(busRoute.get("latitude"));
                        Float longitude = Float.parseFloat(busRoute.get("longitude"));
                        // Parsed as floats, a stop whose latitude or longitude is exactly 0 counts
                        // as unplaced. For example, latitude "0" with address "12 Main St" is
                        // queued for geocoding. A zero coordinate with no address gets no marker.
                        if (latitude == 0 || longitude == 0) { //Invalid coordinates
                            if (PLUtil.validateString(address)) { //If there is an address, geocode it
                                addressesToGeocode.add(busRoute);
                            }
                        } else { //Valid coordinates
                            // A placed stop without an address still needs snippet text. The stop
                            // description is used first; otherwise the fields present are joined,
                            // so busID "12" and pickUpTime "7:15" give "12, 7:15".
                            if (!PLUtil.validateString(address)) {
                                if (PLUtil.validateString(busRoute.get("stopDescription"))) {
                                    address = busRoute.get("stopDescription");
                                } else {
                                    List<String> joins = new ArrayList<String>();
                                    if (PLUtil.validateString(busRoute.get("busID"))) {
                                        joins.add(busRoute.get("busID"));
                                    }
                                    if (PLUtil.validateString(busRoute.get("pickUpTime"))) {
                                        joins.add(busRoute.get("pickUpTime"));
                                    }
                                    if (PLUtil.validateString(busRoute.get("dropOffTime"))) {
                                        joins.add(busRoute.get("dropOffTime"));
                                    }
                                    address = Joiner.on(", ").skipNulls().join(joins);
                                }
                            }
                            LatLng point = new LatLng(latitude, longitude);
                            Marker marker = map.addMarker(new MarkerOptions().
                                    icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red)).
                                    snippet(address).
                                    position(point));
                            markers.add(marker);
                            // Recorded in both structures so that list selection and info-window
                            // lookups can reach this stop.
                            markerBusRouteMap.put(marker, busRoute);
                        }
                    }
                    // When geocoding is pending, zooming to fit waits until the task has added the
                    // geocoded markers; otherwise it happens now.
                    if (!addressesToGeocode.isEmpty()) {
                        addTask(new GeocodeAsyncTask().execute());
                    } else {
                        View view = supportMapFragment.getView();
                        if (view != null) {
                            // Posted to the map view's queue so the fit runs on the UI thread
                            // after the current callback has finished.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            // The fragment still exists in the layout, so its view is hidden to give the list the
            // whole screen.
            View view = getSupportFragmentManager().findFragmentById(R.id.map).getView();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        // Rechecked on every resume so that a change in Play services availability is noticed and
        // reported.
        setPlayServicesStatus(GooglePlayServicesUtil.isGooglePlayServicesAvailable(AccountBusRoutes.this));
        super.onResume();
    }

    private void initializeMap(final Runnable onPostInitialize) {
        // Try to obtain the map from the SupportMapFragment.
        supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback may run later, so map stays null until then; all map use in this class
        // happens inside or after this callback.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Listeners are attached before any marker exists, so every marker added later
                // uses the custom contents and the click handler.
                map.setOnInfoWindowClickListener(AccountBusRoutes.this);
                map.setInfoWindowAdapter(new AccountBusRoutes.CustomWindowAdapter());
                // The my-location layer is turned on only when location permission has already
                // been granted.
                map.setMyLocationEnabled(PermissionUtil.hasLocationPermission(AccountBusRoutes.this));
                map.getUiSettings().setRotateGesturesEnabled(false);
                // Starts at a fixed wide view at zoom 2 until the markers are fitted.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(39.833322799504, -98.583068847656), 2.0f));
                if (onPostInitialize != null) {
                    onPostInitialize.run();
                }
            }
        });
    }


    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping an info window opens the stop's address, or its coordinates when no address is
        // present.
        PLUtil.viewAddress(getAddressToView(markerBusRouteMap.get(marker)), null, this);
    }

    private String getAddressToView(Map<String, String> busRoute) {
        String address = busRoute.get("address");
        if (!PLUtil.validateString(address)) {
            // Fallback text such as "40.1,-75.2", built from the raw string values without parsing
            // them.
            address = busRoute.get("latitude") + "," + busRoute.get("longitude");
        }
        return address;
    }

    /**
     * Starts at zero, which equals ConnectionResult.SUCCESS, so the first successful resume does
     * not re-initialize the map.
     */
    private int playServicesStatus;

    private void setPlayServicesStatus(int status) {
        // The map is re-initialized only on a change from a failing status to success. The null
        // callback sets up listeners and the camera but adds no markers.
        if (status == ConnectionResult.SUCCESS && playServicesStatus != ConnectionResult.SUCCESS) {
            initializeMap(null);
        }
        playServicesStatus = status;
        if (status != ConnectionResult.SUCCESS) {
            // Each resume with a failing status shows Play services' own error dialog again.
            GooglePlayServicesUtil.getErrorDialog(status, AccountBusRoutes.this, 0).show();
        }
    }


    private class BusRouteListAdapter extends RecyclerView.Adapter<BusRouteListAdapter.ViewHolder> {

        /**
         * Holds the same list object parsed in onCreate; the adapter never changes it.
         */
        private List<Map<String, String>> rows;

        private BusRouteListAdapter(List<Map<String, String>> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public Map<String, String> getItem(int position) {
            return rows.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.bus_route, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Map<String, String> rowItem = getItem(position);
            // Rows are recycled, so every field is hidden first and only fields with data are
            // shown again; otherwise values from an earlier row would stay visible.
            holder.busNumber.setVisibility(View.GONE);
            holder.pickupTime.setVisibility(View.GONE);
            holder.dropoffTime.setVisibility(View.GONE);
            holder.address.setVisibility(View.GONE);
            holder.stopDescription.setVisibility(View.GONE);
            holder.routeDescription.setVisibility(View.GONE);
            int valueColor = android.R.color.black;
            int labelColor = R.color.Gray;
            int valueSize = R.dimen.text_size_detail;
            int labelSize = R.dimen.text_size_medium;
            // Records whether the first slot is taken, so a later field can move up into it.
            boolean twoRowTextView1HasData = PLUtil.validateString(rowItem.get("busID"));
            if (twoRowTextView1HasData) {
                holder.busNumber.setText(PLUtil.apply2LineStyle(getString(R.string.Bus), rowItem.get("busID"), labelColor, valueColor, valueSize, labelSize));
                holder.busNumber.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(rowItem.get("pickUpTime"))) {
                // With no busID, the pick-up time goes into the first slot. For example, a row
                // with only pickUpTime "7:15" shows it in busNumber and leaves pickupTime hidden.
                TextView v = twoRowTextView1HasData ? holder.pickupTime : holder.busNumber;
                v.setText(PLUtil.apply2LineStyle(getString(R.string.Pick_up), rowItem.get("pickUpTime"), labelColor, valueColor, valueSize, labelSize));
                v.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(rowItem.get("dropOffTime"))) {
                holder.dropoffTime.setText(PLUtil.apply2LineStyle(getString(R.string.Drop_off), rowItem.get("dropOffTime"), labelColor, valueColor, valueSize, labelSize));
                holder.dropoffTime.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(rowItem.get("address"))) {
                holder.address.setText(rowItem.get("address"));
                holder.address.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(rowItem.get("stopDescription"))) {
                holder.stopDescription.setText(rowItem.get("stopDescription"));
                holder.stopDescription.setVisibility(View.VISIBLE);
            }
            if (PLUtil.validateString(rowItem.get("routeDescription"))) {
                holder.routeDescription.setText(rowItem.get("routeDescription"));
                holder.routeDescription.setVisibility(View.VISIBLE);
            }
        }

        class ViewHolder extends PLRecyclerViewHolder {
            TextView address;
            TextView busNumber;
            TextView pickupTime;
            TextView dropoffTime;
            TextView stopDescription;
            TextView routeDescription;
            public ViewHolder(View itemView) {
                super(itemView);
                address = (TextView) itemView.findViewById(R.id.address);
                busNumber = (TextView) itemView.findViewById(R.id.busNumber);
                pickupTime = (TextView) itemView.findViewById(R.id.pickupTime);
                dropoffTime = (TextView) itemView.findViewById(R.id.dropoffTime);
                stopDescription = (TextView) itemView.findViewById(R.id.stopDescription);
                routeDescription = (TextView) itemView.findViewById(R.id.routeDescription);
            }
        }
    }

    /**
     * Supplies only the inner contents of the info window and reuses one inflated view for every
     * marker.
     */
    private class CustomWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View infoView;

        CustomWindowAdapter() {
            // Inflated once with no parent; each call to getInfoContents overwrites its text and
            // returns this same view.
            infoView = getLayoutInflater().inflate(R.layout.bus_route_map_callout, null);
        }

        @Override
        public View getInfoWindow(Marker markerWrapper) {
            // default info window
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Opening a marker's window also scrolls the list to every row whose contents equal
            // this marker's route.
            Map<String, String> busRoute = markerBusRouteMap.get(marker);
            for (int i=0; i<listAdapter.getItemCount(); i++) {
                if (listAdapter.getItem(i).equals(busRoute)) {
                    listView.smoothScrollToPosition(i);
                }
            }
            TextView v = (TextView) infoView.findViewById(R.id.address);
            v.setText(marker.getSnippet());

            return infoView;
        }
    }


    private class GeocodeAsyncTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {

        private String readStream(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            // Lines are appended without separators, so the newlines between them are dropped.
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
            in.close();
            return sb.toString();
        }


        @Override
        protected List<Map<String, Object>> doInBackground(Void... params) {
            List<Map<String, Object>> addressCoordinates = new ArrayList<Map<String, Object>>();
            // Runs off the UI thread and makes one HTTPS request to the Google Geocoding service
            // for each queued route, in queue order.
            for (Map<String, String> busRoute : addressesToGeocode) {
                try {
                    String address = busRoute.get("address");
                    HttpsURLConnection con = (HttpsURLConnection) new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(address, "utf-8") + "&sensor=false").openConnection();
                    try {
                        InputStream in = new BufferedInputStream(con.getInputStream());
                        JSONObject result = new JSONObject(readStream(in));
                        JSONArray locations = result.getJSONArray("results");
                        // Only the first result's geometry location is used. A response with an
                        // empty "results" array adds nothing, and that stop gets no marker.
                        if (locations != null && locations.length() != 0) {
                            JSONObject location = locations.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                            Map<String, Object> addressCoordinate = new HashMap<String, Object>();
                            addressCoordinate.put("address", address);
                            addressCoordinate.put("coordinate", new LatLng(location.getDouble("lat"), location.getDouble("lng")));
                            addressCoordinate.put("busRoute", busRoute);
                            addressCoordinates.add(addressCoordinate);
                        }
                    } catch (JSONException e) {
                        // A malformed response skips only this route; the loop goes on to the next
                        // one.
                        e.printStackTrace();
                    } finally {
                        // Runs whether parsing succeeded or failed, so each connection is released
                        // before the next request.
                        con.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any I/O failure discards the whole batch, including coordinates already
                    // found, and returns null, which onPostExecute reports with an alert.
                    return null;
                }
            }
            return addressCoordinates;
        }

        @Override
        protected void onPostExecute(List<Map<String, Object>> addressCoordinates) {
            // Runs on the UI thread, so it can touch the map and the shared markers lists
            // directly.
            if (addressCoordinates == null) {
                PLUtil.getAlertDialogBuilder(AccountBusRoutes.this).
                        setMessage("Error retrieving address coordinates from Google. Rebooting your device may solve the issue.").
                        setPositiveButton(R.string.ok, null).
                        show();
            } else {
                for (Map<String, Object> addressCoordinate : addressCoordinates) {
                    Marker marker = map.addMarker(new MarkerOptions().
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_locmark_blank_red)).
                            snippet((String) addressCoordinate.get("address")).
                            position((LatLng) addressCoordinate.get("coordinate")));
                    markers.add(marker);
                    // The route map was stored under Object, so it is converted back to a
                    // String-to-String map before being keyed by its marker.
                    markerBusRouteMap.put(marker, PLUtil.typeSafeCast((Map<?, ?>) addressCoordinate.get("busRoute"), String.class, String.class, PLUtil.TypeCheck.FIRST));
                }
                // The fit runs after all geocoded markers are added, so it covers both the placed
                // stops and the geocoded stops.
                View view = supportMapFragment.getView();
                if (view != null) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            PLUtil.zoomMapToFitMarkers(supportMapFragment, markers);
                        }
                    });
                }
            }
        }
    }
}
