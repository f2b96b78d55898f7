/*
 * Shows the events of one calendar track. A background task takes the track's JSON from the API
 * when the cached copy is stale, or from settings otherwise. Inside one database transaction it
 * upserts each calendar and event, keeps notes already stored on an event, and fills a sorted
 * event map that the adapter renders. Back on the UI thread, a null adapter shows an error and
 * anything else becomes the list. Tapping an event row opens its detail screen.
 */
package com.melnofen.community.fsusd;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.CalendarEventDetail;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalendarTracksEvents extends PLRecyclerViewActivity {
	private int trackID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setEmptyText(R.string.No_events);
		// The value is -1 when the extra is missing, and it goes unchanged to the staleness check
		// and the API call.
		trackID = getIntent().getIntExtra("trackID", -1);
		addTask(PLUtil.executePooledAsyncTask(new LoadEvents()));
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder v, int position, long id) {
		CalendarEventListAdapter adapter = (CalendarEventListAdapter)parent.getAdapter();
		RecyclerViewRow row = (RecyclerViewRow)adapter.getRow(position);
		// Only EVENT rows open a detail screen; rows of any other type do nothing when tapped.
		if(row.type == Calendar.CalendarEventRowType.EVENT) {
			Intent intent = new Intent(this, CalendarEventDetail.class);
			CalendarEvent event = (CalendarEvent)row.data;
			intent.putExtra("eventID", event.getId());
			startActivity(intent);
		}
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Tracks - Events";
	}

	private class LoadEvents extends AsyncTask<Integer, List, CalendarEventListAdapter> {
		@Override
		protected CalendarEventListAdapter doInBackground(Integer... args) {
			return DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<CalendarEventListAdapter>() {
				@Override
				public CalendarEventListAdapter databaseTransaction(Data data) throws SQLException {
					CalendarEventListAdapter adapter = null;
					JSONObject json;
					// Staleness is tracked per track id, so each track has its own cache
					// timestamp.
					if(PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID)) {
						ApiJsonObjectRequest request = Api.CalendarTracksEventsGet(trackID, new VolleyFuture<JSONObject>());
						try {
							// This blocks the background thread until the request finishes or
							// fails.
							json = request.get();
							// The cache and the update time are written only after a successful
							// response, so a failed request leaves the track stale for the next
							// load.
							SettingsManager.setJsonObjectV(Setting.TracksEventsV, trackID, json);
							PLUtil.setUpdatedTime(net.dorrilin.common.PLUtil.Resource.CALENDAR_TRACKS_EVENTS, trackID);
						}
						catch(InterruptedException | ExecutionException ex) {
							// A failed request does not fall back to the cached copy; a null json
							// leads to a null adapter and the error message.
							json = null;
						}
					}
					else {
						json = SettingsManager.getJsonObjectV(Setting.TracksEventsV, trackID);
					}

					if(json != null) {
						JSONObject calendars = json.optJSONObject("calendars");
						JSONArray calendarEvents = json.optJSONArray("calendarEvents");

						// Both keys must be present; otherwise the adapter stays null.
						if(calendars != null && calendarEvents != null) {
							Dao<Cal, Integer> dao = data.getCalendars();
							Dao<CalendarEvent, String> eventDao = data.getEvents();
							// Each calendar id is upserted once per load. For example, 5 events
							// spread over 2 calendars cause 2 insertOrUpdate calls.
							Map<String, Cal> calendarMap = new HashMap<String, Cal>();
							adapter = new CalendarEventListAdapter(CalendarTracksEvents.this);
							TreeMap eventMap = new TreeMap();
							// The map is attached before it is filled, and the adapter builds its
							// rows from it in update().
							adapter.eventMap = eventMap;
							for(int i = 0; i < calendarEvents.length(); i++) {
								JSONObject calendarEvent = calendarEvents.optJSONObject(i);
								if (calendarEvent != null) {
									String calendarID = calendarEvent.optString("calendarID");
									Cal calendar = calendarMap.get(calendarID);
									if (calendar == null) {
										calendar = Cal.insertOrUpdate(calendars.optJSONObject(calendarID), dao);
										calendarMap.put(calendarID, calendar);
									}

									CalendarEvent event = CalendarEvent.fromJSON(calendarEvent, calendar);
									CalendarEvent eventInDatabase;
									// Notes exist only locally, so they are copied from the stored
									// row before createOrUpdate overwrites it with the server's
									// data.
									if ((eventInDatabase = eventDao.queryForId(event.getId())) != null) {
										event.setNotes(eventInDatabase.getNotes());
									}

									eventDao.createOrUpdate(event);
									event.populateEventMap(eventMap);
								}
							}
							// update runs once, after every event has been added to the map.
							adapter.update();
						}
					}
					return adapter;
				}
			});
		}

		@Override
		protected void onPostExecute(CalendarEventListAdapter adapter) {
			if(adapter == null) {
				showError(getString(R.string.error_occurred));
			}
			else {
				setAdapter(adapter);
			}
			// The loader is hidden on both the error path and the success path.
			showLoading(false);
		}
	}
}
