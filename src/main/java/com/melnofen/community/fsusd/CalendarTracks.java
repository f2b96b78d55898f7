/*
 * Lists the calendar tracks stored as a JSON array in settings, one two-line row per track showing
 * its name and event count. The rows are built synchronously in onCreate with no network call.
 * Tapping a row opens CalendarTracksEvents with that track's name and id.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracks extends PLRecyclerViewActivity {
	/**
	 * Holds the two standard text views, text1 and text2, found once in the inflated row layout.
	 */
	private static class TrackViewHolder extends PLRecyclerViewHolder {
		TextView line1;
		TextView line2;

		public TrackViewHolder(View v) {
			super(v);
			line1 = (TextView)v.findViewById(android.R.id.text1);
			line2 = (TextView)v.findViewById(android.R.id.text2);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This text is shown when the adapter ends up with no rows.
		setEmptyText(getString(R.string.No_calendar_tracks_found));

		List<JSONObject> listRows = new ArrayList<JSONObject>();
		// A null array means nothing is stored, so the list stays empty and the empty text
		// appears.
		JSONArray tracks = SettingsManager.getJsonArray(Setting.CalendarTracks);
		if(tracks != null) {
			for (int i = 0; i < tracks.length(); ++i) {
				// Every entry is added as optJSONObject returns it, so the list has as many rows
				// as the array has entries.
				listRows.add(tracks.optJSONObject(i));
			}
		}

		setAdapter(new TracksListAdapter(listRows));
		// The loader can be hidden at once because the rows come from local settings.
		showLoading(false);
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
		TracksListAdapter adapter = (TracksListAdapter)getAdapter();
		// The position indexes the same list that was built in onCreate.
		JSONObject row = adapter.getRow(position);

		Intent i = new Intent(this, CalendarTracksEvents.class);
		i.putExtra("title", row.optString("name"));
		// optInt gives 0 when "id" is absent; CalendarTracksEvents reads this extra as "trackID".
		i.putExtra("trackID", row.optInt("id"));
		startActivity(i);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Tracks";
	}

	private class TracksListAdapter extends PLRecyclerViewAdapter<JSONObject, TrackViewHolder> {
		public TracksListAdapter(List<JSONObject> itemList) {
			super(itemList);
		}

		@Override
		public void onBindViewHolder(TrackViewHolder holder, int position) {
			JSONObject row = getRow(position);
			holder.line1.setText(row.optString("name"));
			// The event count is read as a string and put into the events_placeholder format
			// resource.
			holder.line2.setText(getString(R.string.events_placeholder, row.optString("eventCount")));
		}

		@Override
		public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// attachToRoot is false because RecyclerView attaches each row view itself.
			return new TrackViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false));
		}
	}
}
