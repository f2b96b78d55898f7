// Stand-in for the device's geocoding service (android.location.Geocoder's look-up by name) under Robolectric, for every
// run: Robolectric's ShadowGeocoder answers only the listener form, and the blocking form that SchoolFinder calls waits,
// under SDK 35, on a location service that never answers. This one asks the geocoding endpoint that AccountBusRoutes
// also calls, served here by the stand-in server from the addresses the seed knows.
package stubhost;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class GeocodingService {

	@Implementation
	protected List<Address> getFromLocationName(String name, int max, double lowerLat, double lowerLng, double upperLat, double upperLng)
			throws IOException {
		URL url = new URL("https://maps.googleapis.com/maps/api/geocode/json?address=" + URLEncoder.encode(name, "utf-8"));
		try (InputStream in = ((HttpsURLConnection) url.openConnection()).getInputStream()) {
			JSONArray results = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
			List<Address> found = new ArrayList<>();
			for (int i = 0; i < results.length() && found.size() < max; i++) {
				JSONObject location = results.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
				Address address = new Address(Locale.getDefault());
				address.setAddressLine(0, results.getJSONObject(i).getString("formatted_address"));
				address.setLatitude(location.getDouble("lat"));
				address.setLongitude(location.getDouble("lng"));
				found.add(address);
			}
			return found;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
