/*
 * Shows an account's attendance as a list of header and item rows, for one class and term when a
 * non-zero classID extra is given, otherwise for all classes. After the base activity loads the
 * account, accountLoaded takes a contact phone and email from its organizations for a menu item.
 * It then builds rows from cached attendance JSON unless that cache is missing or stale; in that
 * case a background task fetches attendance, stores it on the account, saves it and rebuilds the
 * rows. Summary totals come first, followed by one dated header per group of detail items, and the
 * adapter binds separate layouts for header and item rows.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAttendance extends PLAccountActivity {
	protected ListRecyclerView listView;
	protected AttendanceListAdapter listAdapter;

	/**
	 * Zero means no class was chosen, and this switches the analytics title, cache lookup,
	 * staleness key and storage between per-class and all-attendance.
	 */
	private int classID;
	/**
	 * Forms the per-class cache and staleness key together with classID, and is passed to the API
	 * call in both modes.
	 */
	private int termID;

	/**
	 * Stays null until accountLoaded fills it, which keeps the contact menu item out of the menu.
	 */
	private String schoolPhoneNumber;
	private String schoolEmailAddress;

	/**
	 * Kept so onDestroy can cancel a fetch that is still running.
	 */
	private AsyncTask loadAttendanceTask;

	@Override
	protected String getAnalyticsViewTitle() {
		if (classID != 0) {
			return "Class Attendance";
		} else {
			return "Attendance";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recycler_list);
		((TextView)findViewById(android.R.id.empty)).setText(R.string.No_attendance_events);

		listView = (ListRecyclerView)findViewById(android.R.id.list);
		listView.setAddDividers(true);
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		listView.setEmptyViewFlipper(viewFlipper);

		listAdapter = new AttendanceListAdapter();
		listView.setAdapter(listAdapter);

		classID = getIntent().getIntExtra("classID", 0);
		termID = getIntent().getIntExtra("termID", 0);

		// Loading stays visible until accountLoaded supplies cached rows or the fetch task
		// finishes.
		showLoading(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadAttendanceTask != null) {
			// A cancelled AsyncTask skips onPostExecute, so a late result never touches the
			// destroyed activity's views.
			loadAttendanceTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The menu is rebuilt by invalidateOptionsMenu in accountLoaded once the contact fields
		// are known, and the phone icon wins when both a phone and an email exist.
		if (PLUtil.validateString(schoolPhoneNumber) || PLUtil.validateString(schoolEmailAddress)) {
			MenuItem contactItem = menu.add(0, R.id.menu_send, 0,
					getString(R.string.Contact_the_placeholder, PLUtil.getOrgLabel(false)));
			contactItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			if (PLUtil.validateString(schoolPhoneNumber)) {
				contactItem.setIcon(R.drawable.cardtype_white_phone);
			} else {
				contactItem.setIcon(R.drawable.ic_message_unread);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_send) {
			// Options are added as Call and then Email, and the click handler matches by label
			// rather than index, so a missing option cannot shift the mapping.
			final List<String> contactOptions = new ArrayList<>();
			if (schoolPhoneNumber != null) {
				contactOptions.add(getString(R.string.Call));
			}
			if (schoolEmailAddress != null) {
				contactOptions.add(getString(R.string.Email));
			}
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(getString(R.string.Contact_the_placeholder, PLUtil.getOrgLabel(false)))
					.setItems(contactOptions.toArray(new String[contactOptions.size()]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (getString(R.string.Call).equals(contactOptions.get(which))) {
								PLUtil.analyticsTrackEvent(AccountAttendance.this, "Call");
								PLUtil.callPhone(schoolPhoneNumber, AccountAttendance.this);
							} else if (getString(R.string.Email).equals(contactOptions.get(which))) {
								PLUtil.analyticsTrackEvent(AccountAttendance.this, "Email");
								PLUtil.sendEmail(schoolEmailAddress, AccountAttendance.this);
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void accountLoaded() {
		// The first organization with a valid value wins for each field on its own, so the phone
		// can come from the second organization while the email comes from the first.
		List<Map<String, String>> orgs = account.getOrganizations();
		for (int i = 0; i < orgs.size(); i++) {
			Map<String, String> org = orgs.get(i);
			if (schoolPhoneNumber == null && PLUtil.validateString(org.get("phoneNumber"))) {
				schoolPhoneNumber = org.get("phoneNumber");
			}
			if (schoolEmailAddress == null && PLUtil.validateString(org.get("emailAddress"))) {
				schoolEmailAddress = org.get("emailAddress");
			}
		}
		invalidateOptionsMenu();

		// With the staleness check on, null means the cache is absent, stale or unparseable, and
		// any of these starts a network fetch instead of showing cached rows.
		List<HeaderItemRow<Map<String, String>>> rows = getAttendanceRows(true);
		if (rows == null) {
			loadAttendanceTask = new LoadAttendanceTask().execute();
		} else {
			showLoading(false);
			listAdapter.setRows(rows);
		}
	}

	/**
	 * Both "details" and "summary" must be present, because getJSONArray throws when a key is
	 * missing and that path returns null.
	 */
	private List<HeaderItemRow<Map<String, String>>> getAttendanceRows(boolean withCheckForUpdate) {
		JSONObject attendanceJSON = null;
		if (classID != 0) {
			if (!withCheckForUpdate || !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ATTENDANCE,
					accountID, classID, termID)) {
				attendanceJSON = account.getAttendanceForClass(classID, termID);
			}
		} else {
			if (!withCheckForUpdate || !PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_ATTENDANCE,
					accountID)) {
				attendanceJSON = account.getAllAttendance();
			}
		}

		if (attendanceJSON != null) {
			List<HeaderItemRow<Map<String, String>>> rows = new ArrayList<>();
			JSONArray detailsJSONArray, summaryJSONArray;
			try {
				detailsJSONArray = attendanceJSON.getJSONArray("details");
				summaryJSONArray = attendanceJSON.getJSONArray("summary");
				// Summary entries go under a Totals header, with the count shown in the right-hand
				// detail column.
				if (summaryJSONArray != null && summaryJSONArray.length() > 0) {
					rows.add(HeaderItemRow.<Map<String, String>>headerRow(getString(R.string.Totals)));
					for (int i = 0; i < summaryJSONArray.length(); i++) {
						JSONObject summaryItem = summaryJSONArray.getJSONObject(i);
						Map<String, String> row = new HashMap<>();
						row.put("text1", summaryItem.optString("description"));
						row.put("text2", summaryItem.optString("code"));
						row.put("detailText", summaryItem.optString("count"));
						rows.add(HeaderItemRow.itemRow(row));
					}
				}
				// Each element of details is an array of items forming one date group, and empty
				// groups add no rows.
				for (int j = 0; j < detailsJSONArray.length(); j++) {
					JSONArray dateArray = detailsJSONArray.getJSONArray(j);
					if (dateArray != null && dateArray.length() > 0) {
						for (int k = 0; k < dateArray.length(); k++) {
							JSONObject item = dateArray.getJSONObject(k);
							// Only the first item's date is formatted into the group header
							// (weekday, month, day, year), so later items in the same group add no
							// header.
							if (k == 0) {
								rows.add(HeaderItemRow.<Map<String, String>>headerRow(
										DateUtil.formatDateTime(DateUtil.parseDateTime(item.optString("date")),
												"EEE, MMM d, yyyy")));
							}
							// Detail rows put no detailText, so their right-hand column is left
							// blank.
							Map<String, String> row = new HashMap<>();
							row.put("text1", item.optString("description"));
							row.put("text2", item.optString("courseName"));
							rows.add(HeaderItemRow.itemRow(row));
						}
					}
				}
				return rows;
			} catch (JSONException e) {
				PLLog.printStackTrace(e);
			}
		}
		return null;
	}

	private class LoadAttendanceTask extends AsyncTask<Void, Void, List<HeaderItemRow<Map<String, String>>>> {
		@Override
		protected List<HeaderItemRow<Map<String, String>>> doInBackground(Void... args) {
			VolleyFuture<JSONObject> future = new VolleyFuture<>();
			// A failed request yields null here, which leads to the error dialog in onPostExecute.
			JSONObject attendanceJSON = Api.accountAttendance(accountID, classID, termID, future).getOrNull();
			if (attendanceJSON != null) {
				if (classID != 0) {
					account.setAttendanceForClass(attendanceJSON, classID, termID);
				} else {
					account.setAllAttendance(attendanceJSON);
				}
				// The update time is recorded only when the database save succeeds, so a failed
				// save leaves the resource stale and the next load fetches again.
				if (DatabaseUtil.update(account)) {
					if (classID != 0) {
						PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID, classID, termID);
					} else {
						PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_ATTENDANCE, accountID);
					}
				}
				// The staleness check is skipped because the fresh JSON is already on the account,
				// even if saving it failed.
				return getAttendanceRows(false);
			}

			return null;
		}

		@Override
		protected void onPostExecute(List<HeaderItemRow<Map<String, String>>> rows) {
			showLoading(false);
			if (rows == null) {
				PLUtil.getAlertDialogBuilder(AccountAttendance.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "attendance information"))
						.setNeutralButton(android.R.string.ok, null)
						.show();
			} else {
				listAdapter.setRows(rows);
			}
		}
	}

	private class AttendanceListAdapter
			extends PLRecyclerViewAdapter<HeaderItemRow<Map<String, String>>, AttendanceListAdapter.ViewHolder> {

		/**
		 * For header rows the inflated view is itself the TextView, and text2 and detailText stay
		 * null.
		 */
		class ViewHolder extends PLRecyclerViewHolder {
			final HeaderItemRow.RowType rowType;
			TextView text1;
			TextView text2;
			TextView detailText;
			public ViewHolder(View view, HeaderItemRow.RowType rowType) {
				super(view);
				this.rowType = rowType;
				switch (rowType) {
					case HEADER:
						text1 = (TextView)view;
						break;
					case ITEM:
						text1 = (TextView)view.findViewById(android.R.id.text1);
						text2 = (TextView)view.findViewById(android.R.id.text2);
						detailText = (TextView)view.findViewById(R.id.detailText);
						break;
				}
			}
		}

		@Override
		public AttendanceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The view type is a RowType ordinal, so each row kind gets its own layout and holder.
			HeaderItemRow.RowType rowType = HeaderItemRow.rowTypeFromOrdinal(viewType);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (rowType) {
				case HEADER:
					return new AttendanceListAdapter.ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), rowType);
				case ITEM:
					return new AttendanceListAdapter.ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), rowType);
			}
			// Only reached for a row type with no case above.
			return null;
		}

		@Override
		public void onBindViewHolder(AttendanceListAdapter.ViewHolder holder, int position) {
			HeaderItemRow<Map<String, String>> row = getRow(position);
			switch (row.type) {
				case HEADER:
					holder.text1.setText(row.getHeader());
					break;
				case ITEM:
					Map<String, String> rowItem = row.getItem();
					holder.text1.setText(rowItem.get("text1"));
					holder.text2.setText(rowItem.get("text2"));
					// The course name line collapses when it is empty, so the description sits
					// alone in the row.
					holder.text2.setVisibility(PLUtil.validateString(rowItem.get("text2")) ? View.VISIBLE : View.GONE);
					if (PLUtil.validateString(rowItem.get("detailText"))) {
						holder.detailText.setText(rowItem.get("detailText"));
					} else {
						// Holders are recycled, so the count left over from a summary row must be
						// cleared when a detail row is bound.
						holder.detailText.setText("");
					}
					break;
			}
		}
	}
}
