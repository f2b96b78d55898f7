/*
 * Shows the standards-based grading scale as a list of group headings, each followed by its rating
 * rows. onCreate attaches an empty adapter and starts LoadRatingsTask, which builds request
 * parameters from the launching intent and fetches the ratings off the main thread. Back on the
 * main thread, it flattens the groups into header and item rows and stores the organisation's
 * default description language. The adapter then takes each rating's description in the user's
 * language, falls back to that default and then to the first non-blank translation. Destroying the
 * activity cancels a task that is still running.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardsBasedGradesHelpActivity extends PLRecyclerViewActivity  {
	private RatingsAdapter mAdapter;
	private LoadRatingsTask mLoadRatingsTask;

	/**
	 * Stays null until a result is parsed; the value is taken from the response, or "en-US" when
	 * the response lacks the key.
	 */
	private String mDefaultDescriptionLanguageID;

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
		//No interactions with the child elements
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.grades_help_title);

		mAdapter = new RatingsAdapter();
		listView.setAdapter(mAdapter);
		// The task is kept in a field so that onDestroy can cancel it.
		PLUtil.executePooledAsyncTask(mLoadRatingsTask = new LoadRatingsTask());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(PLUtil.asyncTaskIsRunning(mLoadRatingsTask)) {
			// Once cancelled, the task's onPostExecute is not called, so the adapter is not filled
			// after destruction.
			mLoadRatingsTask.cancel(true);
		}
	}

	/**
	 * A holder sets only the views for its own row type; the fields for the other type stay null.
	 */
	private class RatingsViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>> {
		TextView headerTextView;
		TextView abbreviationTextView;
		TextView labelTextView;
		TextView descriptionTextView;

		RatingsViewHolder(View itemView, HeaderItemRow.RowType viewType) {
			super(itemView);

			switch (viewType){
				case HEADER:
					// The header layout's root is itself the TextView.
					headerTextView = (TextView) itemView;
					break;
				case ITEM:
					abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
					labelTextView = (TextView) itemView.findViewById(R.id.label);
					descriptionTextView = (TextView) itemView.findViewById(android.R.id.text1);
					break;
			}
		}

		@Override
        protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter() {
			return mAdapter;
		}

		@Override
		protected boolean rowIsHeader(HeaderItemRow<JSONObject> row) {
			return row.isHeader();
		}
	}

	private class RatingsAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>,RatingsViewHolder> {

		@Override
		public void onBindViewHolder(RatingsViewHolder holder, int position) {
            HeaderItemRow<JSONObject> row = getRow(position);

			switch (row.type){
				case HEADER:
					holder.headerTextView.setText(row.getHeader());
					break;
				case ITEM:
					JSONObject item = row.getItem();

					// optString gives an empty string for a missing key, so absent fields show as
					// blank text.
					holder.abbreviationTextView.setText(item.optString("abbreviation"));
					PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, item.optString("color"));
					holder.labelTextView.setText(item.optString("name"));

					String descriptionText = null;

					JSONObject descriptionJSON = item.optJSONObject("description");
					if (descriptionJSON != null) {
						PLLog.debug(String.format("Rating: %s",item.optString("name")));
						{
							// try to get it in user's language
							descriptionText = descriptionJSON.optString(PLUtil.getLanguageID());
							PLLog.debug(String.format(" - User Language (%s): %s",PLUtil.getLanguageID(),descriptionText));
						}
						if(!PLUtil.validateString(descriptionText)) {
							// descriptionText empty, try to get it in the organization's default language
							descriptionText = descriptionJSON.optString(mDefaultDescriptionLanguageID);
							PLLog.debug(String.format(" - Org Language (%s): %s",mDefaultDescriptionLanguageID,descriptionText));
							if(!PLUtil.validateString(descriptionText)) {
								// STILL empty! try to go down the list of what we DO have - get the first thing that isn't blank
								for(Iterator<String> iter = descriptionJSON.keys(); iter.hasNext(); ) {
									String languageKey = iter.next();
									descriptionText = descriptionJSON.optString(languageKey);
									PLLog.debug(String.format(" - Fallback Language (%s): %s",languageKey,descriptionText));
									if (PLUtil.validateString(descriptionText)) {
										break;
									}
								}
							}
						}
					}

					// VISIBLE is set again because a recycled holder may have been hidden for an
					// earlier row.
					if(PLUtil.validateString(descriptionText)) {
						holder.descriptionTextView.setVisibility(View.VISIBLE);
						holder.descriptionTextView.setText(descriptionText);
						break;
					} else {
						holder.descriptionTextView.setVisibility(View.GONE);
					}

					break;
			}
		}

		@Override
		public RatingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The view type is read as the ordinal of a RowType.
			HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
			LayoutInflater from = LayoutInflater.from(parent.getContext());

			RatingsViewHolder viewHolder = null;

			switch (rowType){
				case HEADER:
					viewHolder = new RatingsViewHolder(from.inflate(R.layout.new_list_header_light, parent, false), rowType);
					break;
				case ITEM:
					viewHolder = new RatingsViewHolder(from.inflate(R.layout.list_row_standards_help, parent, false), rowType);
					break;
			}

			return viewHolder;
		}
	}


	private class LoadRatingsTask extends AsyncTask<Void,Void,JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading state is shown on the main thread before the request starts.
			showLoading(true);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			Intent intent = getIntent();
			Api.Parameters httpParams = new Api.Parameters();

			// The first match wins: personID, then classID, then sectionID together with
			// organizationID. The default of 0 is never used, because each extra is read only
			// after hasExtra.
			if (intent.hasExtra("personID")) {
				httpParams.add("limitToAccountID", Integer.valueOf(intent.getIntExtra("personID", 0)));
			} else if (intent.hasExtra("classID")) {
				httpParams.add("limitToClassID", Integer.valueOf(intent.getIntExtra("classID", 0)));
			} else if (intent.hasExtra("sectionID") && intent.hasExtra("organizationID")) {
				httpParams.add("limitToSectionID", intent.getStringExtra("sectionID"));
				httpParams.add("organizationID", Integer.valueOf(intent.getIntExtra("organizationID", 0)));
			} else {
				// With none of these, the extra is added to the intent and the request goes out
				// with no limit parameter.
				intent.putExtra("limitToUser", true);
			}

			VolleyFuture future = new VolleyFuture();
			// Blocks this background thread until getOrNull returns; a null result leaves the list
			// as it was.
			return Api.StandardsGradesRatingsGet(httpParams, future).getOrNull();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);

			if (result != null) {
				ArrayList<HeaderItemRow<JSONObject>> data = new ArrayList<>();

				try {
					// The expected shape is a "groups" array whose entries hold a "name" and a
					// "ratings" array.
					JSONArray standardsGroupsJSONArray = result.getJSONArray("groups");

					for (int i = 0; i < standardsGroupsJSONArray.length(); i++) {
						JSONObject groupDetailsJSONObject = standardsGroupsJSONArray.getJSONObject(i);
						// Each heading comes before its ratings, so a group with two ratings adds
						// three rows.
						data.add(HeaderItemRow.<JSONObject>headerRow(groupDetailsJSONObject.getString("name")));

						JSONArray ratingsJSONArray = groupDetailsJSONObject.getJSONArray("ratings");

						for (int j = 0; j < ratingsJSONArray.length(); j++) {
							JSONObject ratingJSONObject = ratingsJSONArray.getJSONObject(j);
							data.add(HeaderItemRow.itemRow(ratingJSONObject));
						}
					}

					// description language ID of last resort
					mDefaultDescriptionLanguageID = result.optString("default_language_id","en-US");
				} catch (JSONException e) {
					// The rows built before the error are still passed to setRows, and the default
					// language keeps its earlier value.
					PLLog.error("Error reading in standards ratings help", e);
				}

				mAdapter.setRows(data);
			}

			// Loading is hidden whether or not a result arrived.
			showLoading(false);
		}
	}
}
