/*
 * Shows an account's assignments in one of three modes taken from intent extras: upcoming,
 * missing, or one class and term. When the account is loaded, accountLoaded either builds rows
 * from JSON already cached on the account or, if that JSON is absent or stale, runs
 * LoadAssignmentsTask. The task fetches through Api, stores the result on the account, saves it
 * and records the update time. Both paths turn the JSON into HeaderItemRow lists: date headers for
 * upcoming or missing, and Upcoming, Missing and All sections for a class. The adapter draws these
 * rows, and tapping an item row opens AccountAssignment with that assignment's JSON.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignments extends PLAccountActivity
{
	@Override protected String getAnalyticsViewTitle()
	{
		// A nonzero classID wins over the missing flag here, while onCreate checks upcoming before
		// missing when choosing the screen title.
		if(classID != 0)
			return "Class Assignments";

		return missing ? "Missing Assignments" : "Upcoming Assignments";
	}

	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask loadAssignmentsTask;

	private boolean missing;
	private boolean upcoming;
	/**
	 * Persisted across screens through SettingsManager; only getCombinedRows applies it, so
	 * date-grouped lists keep their server order.
	 */
	private boolean reverseSort;

	/**
	 * Zero means no class is selected; onBindViewHolder also uses it to choose between showing
	 * score and due date or showing course name.
	 */
	private int classID;
	private int termID;

	private ListRecyclerView listView;
	private AssignmentsListAdapter adapter;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_list);

		missing = getIntent().getBooleanExtra("missing", false);
		upcoming = getIntent().getBooleanExtra("upcoming", false);
		reverseSort = SettingsManager.getBoolean(Setting.AssignmentsReverseSort, false);

		classID = getIntent().getIntExtra("classID", 0);
		termID = getIntent().getIntExtra("termID", 0);

		listView = findViewById(android.R.id.list);
		listView.setAddDividers(true);

		adapter = new AssignmentsListAdapter();
		listView.setAdapter(adapter);

		setTitle(upcoming ? R.string.Upcoming_Assignments :
		                 (missing ? R.string.Missing_Assignments : R.string.Assignments));
		((TextView) findViewById(android.R.id.empty)).setText(upcoming ? R.string.No_upcoming_assignments :
		                                                                 (missing ? R.string.No_missing_assignments : R.string.No_assignments));

		// viewFlipper is not declared in this class, so it comes from the superclass; the list is
		// given it to switch to the empty text when there are no rows.
		viewFlipper = findViewById(R.id.flipper);
		listView.setEmptyViewFlipper(viewFlipper);

		listView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
			public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id)
			{
				// Header rows are ignored on tap; the assignment is passed on as a JSON string.
				HeaderItemRow<JSONObject> headerItemRow = adapter.getRow(position);

				if(headerItemRow.isItem())
				{
					JSONObject assignment = headerItemRow.getItem();
					Intent intent = new Intent(AccountAssignments.this, AccountAssignment.class);
					intent.putExtra("assignment", assignment.toString());
					startActivity(intent);
				}
			}
		});

		// Loading stays visible until accountLoaded builds rows or the fetch task finishes.
		showLoading(true);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a late
		// result never touches this destroyed activity.
		if(loadAssignmentsTask != null)
			loadAssignmentsTask.cancel(true);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// The reverse option appears only outside the upcoming and missing modes, and only with
		// more than one row. A header plus one item gives a count of 2, which passes. The menu is
		// rebuilt after rows are set because invalidateOptionsMenu is called then.
		if(!upcoming && !missing && adapter != null && adapter.getItemCount() > 1)
			menu.add(Menu.NONE, R.id.menu_switch, Menu.NONE, R.string.Reverse_sort_order).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_switch)
		{
			// The flag is flipped and saved, and the rows are rebuilt from the cached account JSON
			// with no new request.
			reverseSort = !reverseSort;

			SettingsManager.setBoolean(Setting.AssignmentsReverseSort, reverseSort);

			List<HeaderItemRow<JSONObject>> assignments = (upcoming || missing) ?
			                                              getDaysRows(upcoming ? account.getUpcomingAssignments() : account.getMissingAssignments()) :
			                                              getCombinedRows();

			if(assignments != null)
				adapter.setRows(assignments);
		}

		return super.onOptionsItemSelected(item);
	}

	protected void accountLoaded()
	{
		// A fetch is needed when the cached JSON for the active mode fails validation, is missing,
		// or is stale by its own resource key. If none of the three modes applies, the else branch
		// builds combined rows from the cache.
		if((upcoming && (!PLUtil.validateString(account.getUpcomingAssignments()) ||
		                 PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS,
		                                        accountID, "upcoming"))) ||
		(missing && (!PLUtil.validateString(account.getMissingAssignments()) ||
		             PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS,
		                                    accountID, "missing"))) ||
		(classID != 0 && (account.getClassAssignment(classID, termID) == null ||
		                  PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ASSIGNMENTS,
		                                         accountID, classID, termID))))
			loadAssignmentsTask = new LoadAssignmentsTask().execute();
		else
		{
			List<HeaderItemRow<JSONObject>> assignments = (upcoming || missing) ?
			                                              getDaysRows(upcoming ? account.getUpcomingAssignments() : account.getMissingAssignments()) :
			                                              getCombinedRows();

			// A parse failure leaves assignments null, so the list stays empty and no error dialog
			// is shown on this path.
			showLoading(false);

			if(assignments != null)
			{
				adapter.setRows(assignments);
				invalidateOptionsMenu();
			}
		}
	}

	private List<HeaderItemRow<JSONObject>> getDaysRows(String assignmentsJSON)
	{
		try
		{
			// Parses the cached string and delegates to the JSONObject overload; malformed JSON
			// yields null.
			return getDaysRows(new JSONObject(assignmentsJSON));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Expects an "order" array of date strings and an "assignments" object keyed by those same
	 * strings. For example, order ["a","b"] produces header a, the items under a, header b, then
	 * the items under b. A key in order that is absent from assignments throws, and the whole
	 * result becomes null.
	 */
	private List<HeaderItemRow<JSONObject>> getDaysRows(JSONObject assignmentsJSON)
	{
		try
		{
			List<HeaderItemRow<JSONObject>> assignments = new ArrayList<>();

			JSONArray order = assignmentsJSON.getJSONArray("order");
			JSONObject assignmentsObject = assignmentsJSON.getJSONObject("assignments");

			for(int i = 0; i < order.length(); i++)
			{
				String date = order.getString(i);

				// Each header shows the date in the pattern "EEE, MMM d, yyyy", that is, weekday,
				// month, day and year.
				assignments.add(HeaderItemRow.<JSONObject>headerRow(DateUtil.formatDateTime(DateUtil.parseDateTime(date), "EEE, MMM d, yyyy")));

				JSONArray assignmentsArray = assignmentsObject.getJSONArray(date);
				for(int j = 0; j < assignmentsArray.length(); j++)
					assignments.add(HeaderItemRow.<JSONObject>itemRow(assignmentsArray.getJSONObject(j)));
			}

			return assignments;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private List<HeaderItemRow<JSONObject>> getCombinedRows()
	{
		JSONObject classAssignment = account.getClassAssignment(classID, termID);
		try
		{
			List<HeaderItemRow<JSONObject>> items = new ArrayList<>();

			JSONArray assignmentsArray = classAssignment.getJSONArray("all");
			JSONArray upcomingArray = classAssignment.getJSONArray("upcoming");
			JSONArray missingArray = classAssignment.getJSONArray("missing");

			// The Upcoming and Missing sections appear only when the account enables them and they
			// have entries.
			if(account.upcomingAssignmentsEnabled() && upcomingArray != null && upcomingArray.length() > 0)
			{
				items.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.Upcoming)));
				for(int i = 0; i < upcomingArray.length(); i++)
					items.add(HeaderItemRow.<JSONObject>itemRow(upcomingArray.getJSONObject(reverseSort ? upcomingArray.length() - 1 - i : i)));
			}

			if(account.missingAssignmentsEnabled() && missingArray != null && missingArray.length() > 0)
			{
				items.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.Missing)));
				for(int i = 0; i < missingArray.length(); i++)
					items.add(HeaderItemRow.<JSONObject>itemRow(missingArray.getJSONObject(reverseSort ? missingArray.length() - 1 - i : i)));
			}

			if(assignmentsArray != null && assignmentsArray.length() > 0)
			{
				// The All header is added only when another section precedes it, so a class with
				// only plain assignments shows items with no header.
				if(items.size() > 0)
					items.add(HeaderItemRow.<JSONObject>headerRow(getString(R.string.All)));

				for(int i = 0; i < assignmentsArray.length(); i++)
					items.add(HeaderItemRow.<JSONObject>itemRow(assignmentsArray.getJSONObject(reverseSort ? assignmentsArray.length() - 1 - i : i)));
			}

			return items;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return null;
	}


	private class LoadAssignmentsTask extends AsyncTask<Void, Void, List<HeaderItemRow<JSONObject>>>
	{
		protected void onPreExecute()
		{
			super.onPreExecute();

			showLoading(true);
		}

		protected List<HeaderItemRow<JSONObject>> doInBackground(Void... params)
		{
			// Runs off the main thread and blocks on the VolleyFuture; a failed request gives a
			// null result, and the task then returns null.
			JSONObject result = Api.accountAssignments(accountID, upcoming, missing,
			                                           classID, termID,
			                                           new VolleyFuture<JSONObject>()).getOrNull();

			if(result != null)
			{
				if(upcoming || missing)
				{
					List<HeaderItemRow<JSONObject>> assignments = getDaysRows(result);
					if(assignments != null)
					{
						// The raw JSON is cached on the account so that accountLoaded can later
						// rebuild rows without a request.
						if(upcoming)
							account.setUpcomingAssignments(result.toString());
						else if(missing)
							account.setMissingAssignments(result.toString());

						// The update time is recorded only when the save succeeds, so a failed
						// save leaves the data stale and it is fetched again next time.
						if(DatabaseUtil.update(account))
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, upcoming ? "upcoming" : "missing");

						return assignments;
					}
				}
				else
				{
					// The result must be stored on the account first, because getCombinedRows
					// reads the class data from the account rather than from the result.
					account.setClassAssignment(result, classID, termID);
					List<HeaderItemRow<JSONObject>> items = getCombinedRows();

					if(items != null)
					{
						if(DatabaseUtil.update(account))
							PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ASSIGNMENTS, accountID, classID, termID);

						return items;
					}
				}
			}

			return null;
		}

		@Override protected void onPostExecute(List<HeaderItemRow<JSONObject>> result)
		{
			showLoading(false);

			// A null result comes from a failed request or a parse failure. The dialog text names
			// class information in every mode.
			if(result == null)
				PLUtil.getAlertDialogBuilder(AccountAssignments.this)
					.setTitle(R.string.error)
					.setMessage(getString(R.string.unable_to_retrieve, "class information"))
					.setNeutralButton(android.R.string.ok, null).show();
			else
			{
				adapter.setRows(result);
				invalidateOptionsMenu();
			}
		}
	}

	private class AssignmentsListAdapter extends PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, AssignmentsListAdapter.ViewHolder>
	{
		/**
		 * Which views are bound depends on rowType: a header row's root view is itself the
		 * TextView, and an item row has two lines plus a right-hand detail.
		 */
		class ViewHolder extends PLHeaderItemRecyclerViewHolder<HeaderItemRow<JSONObject>>
		{
			final HeaderItemRow.RowType rowType;

			TextView text1;
			TextView text2;

			TextView detailText;

			public ViewHolder(View v, HeaderItemRow.RowType rowType)
			{
				super(v);

				this.rowType = rowType;

				switch(rowType)
				{
					case HEADER:
						text1 = (TextView) v;
						break;
					case ITEM:
						text1 = v.findViewById(android.R.id.text1);
						text2 = v.findViewById(android.R.id.text2);
						detailText = v.findViewById(R.id.detailText);
						break;
				}
			}

			@Override protected PLRecyclerViewAdapter<HeaderItemRow<JSONObject>, ?> getAdapter()
			{
				return adapter;
			}

			@Override protected boolean rowIsHeader(HeaderItemRow<JSONObject> item)
			{
				return item.isHeader();
			}
		}

		@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int typeInt)
		{
			// typeInt is turned back into a RowType by its ordinal; any other type falls through
			// and returns null.
			HeaderItemRow.RowType type = HeaderItemRow.rowTypeFromOrdinal(typeInt);

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			View v;

			switch(type)
			{
				case HEADER:
					v = inflater.inflate(R.layout.new_list_header_light, parent, false);
					return new ViewHolder(v, type);
				case ITEM:
					v = inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false);
					return new ViewHolder(v, type);
			}
			return null;
		}

		@Override public void onBindViewHolder(ViewHolder holder, int position)
		{
			HeaderItemRow<JSONObject> headerItemRow = getRow(position);

			switch(headerItemRow.type)
			{
				case HEADER:
					holder.text1.setText(headerItemRow.getHeader());
					break;
				case ITEM:
					JSONObject assignment = headerItemRow.getItem();

					// Falls back to the assignment's type when the description fails
					// validateString.
					String title = assignment.optString("description");
					if(PLUtil.validateString(title))
						holder.text1.setText(title);
					else
						holder.text1.setText(assignment.optString("type"));

					// Every branch sets text2's visibility and detailText, because recycled
					// holders would otherwise keep values from an earlier row.
					if(classID != 0) // assignments belong to one class
					{
						String score = assignment.optString("score");
						String dueDate = assignment.optString("dueDate");

						if(PLUtil.validateString(score))
						{
							holder.text2.setText(score);
							holder.text2.setVisibility(View.VISIBLE);
						}
						else
							holder.text2.setVisibility(View.GONE);

						if(PLUtil.validateString(dueDate))
						{
							DateTime dateTime = DateUtil.parseDateTime(assignment.optString("dueDate"));
							// The due date is shortened to the pattern "MMM d", month and day with
							// no year.
							holder.detailText.setText(DateUtil.formatDateTime(dateTime, "MMM d"));
						}
						else
							holder.detailText.setText("");
					}
					else // assignments belong to multiple classes
					{
						String course = assignment.optString("courseName");

						if(PLUtil.validateString(course))
						{
							holder.text2.setText(course);
							holder.text2.setVisibility(View.VISIBLE);
						}
						else
							holder.text2.setVisibility(View.GONE);

						holder.detailText.setText("");
					}
			}
		}
	}
}
