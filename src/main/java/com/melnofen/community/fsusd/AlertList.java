/*
 * Shows the alerts of one type named in the launching intent, each as a one-, two- or three-line
 * row, and reports how many remain unviewed to the caller through the result intent. onCreate runs
 * initialize, which reads the extras, sets the title and starts LoadAlertsTask. The task fetches
 * rows off the UI thread, builds the adapter, then installs it and rebuilds the menu. Tapping a
 * row or confirming a menu action marks alerts viewed both in the row JSON and on the server, and
 * updates the reported count.
 */
package com.melnofen.community.fsusd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.AccountAssignment;
import net.dorrilin.common.AccountClass;
import net.dorrilin.common.AccountInfo;
import net.dorrilin.common.PLRecyclerViewActivity;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.model.StreamItem;
import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertList extends PLRecyclerViewActivity {
	private String mAlertType;
	private LoadAlertsTask mLoadAlertsTask;
	private AlertListAdapter mAlertListAdapter;
	private String cafeteriaLink;
	/**
	 * -1 means the count is unknown: it is only put in the result when not -1, and a tap only
	 * decrements it while it is positive.
	 */
	private int mUnviewedCount = -1;
	private boolean isCafeteriaBalance;
	private int mStudentPersonID;
	private String mSectionID;
	private int mOrganizationID;

	@Override
	protected String getAnalyticsViewTitle() {
		// An unknown alert type leaves this empty, giving a title that ends in "Alert List - ".
		String alertType = "";
		switch (mAlertType) {
		case "LowAssignmentScore":
			alertType = "Low score";
			break;
		case "CafeteriaBalance":
			alertType = "Cafeteria balance";
			break;
		case "MissingAssignment":
			alertType = "Missing assignment";
			break;
		case "ClassGradeUpdate":
			alertType = "Class grade update";
			break;
		case "ClassGradeDropped":
			alertType = "Class grade drop";
			break;
		case "AssignmentGraded":
			alertType = "Assignment update";
			break;
		default:
			break;
		}
		return "Alert List - " + alertType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		RecyclerView.Adapter a = getAdapter();
		// The bulk actions appear only once rows exist; onPostExecute calls invalidateOptionsMenu
		// so this runs again after loading.
		if (a != null && a.getItemCount() > 0) {
			menu.add(0, R.id.menu_trash, 0, R.string.Delete_all_alerts).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			menu.add(0, R.id.menu_edit, 0, R.string.Mark_all_alerts_as_read).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With the task cancelled, AsyncTask does not run onPostExecute, so no adapter is
		// installed on a destroyed activity.
		if (mLoadAlertsTask != null)
			mLoadAlertsTask.cancel(true);
	}

	@Override
	public void onItemSelected(RecyclerView rv, RecyclerView.ViewHolder vh, int position, long id) {
		// get alert row item
		JSONObject alertObject = mAlertListAdapter.getRow(position);
		// Without an id the server update and count change are skipped, but the row still opens
		// below.
		long alertID = alertObject.optLong("id", -1);
		// Defaults to true so a row with no flag never lowers the unviewed count.
		boolean wasViewed = alertObject.optBoolean("viewed", true);
		if (alertID != -1) {
			try {
				// The row object itself is changed, so the notifyItemChanged rebind draws it in
				// the normal typeface.
				alertObject.put("viewed", true);
			} catch (JSONException alwaysIgnored) {
			}
			Api.AlertSetViewed(alertID, true, VolleyListener.stringNoop);
			// Example: with 3 unviewed, tapping an unviewed row reports 2; tapping it again
			// reports 2 still, because wasViewed is now true.
			if (mUnviewedCount > 0 && !wasViewed)
				setUnviewedCountResult(--mUnviewedCount);
			mAlertListAdapter.notifyItemChanged(position);
		}
		// Cafeteria rows open the link when present, else the account screen; assignment rows pass
		// the whole row JSON to the assignment screen; others open the class screen.
		if (isCafeteriaBalance) {
			if (PLUtil.validateString(cafeteriaLink)) {
				PLUtil.visitWebsite(cafeteriaLink, this);
			} else {
				Intent i = new Intent(this, AccountInfo.class);
				i.putExtra("accountID", Integer.valueOf(alertObject.optInt("studentAccountID")));
				startActivity(i);
			}
		} else if (alertObject.optBoolean("isAssignment", false)) {
			Intent i = new Intent(this, AccountAssignment.class);
			i.putExtra("assignment", alertObject.toString());
			startActivity(i);
		} else {
			Intent i = new Intent(this, AccountClass.class);
			i.putExtra("accountID", Integer.valueOf(alertObject.optInt("studentAccountID")));
			i.putExtra("class", alertObject.toString());
			i.putExtra("fromAlert", true);
			startActivity(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_trash:
			new AlertDialog.Builder(this).setMessage(R.string.Confirm_delete_alerts).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PLUtil.analyticsTrackEvent(AlertList.this, "Delete alert type", mAlertType);
					Api.AlertTypeDelete(mAlertType, VolleyListener.stringNoop);
					StreamItem.deleteItemsForAlertType(mAlertType);
					// After deleting everything of this type the caller gets -1 for it and the
					// screen closes.
					setUnviewedCountResult(-1);
					finish();
				}
			}).show();
			break;
		case R.id.menu_edit:
			new AlertDialog.Builder(this).setMessage(R.string.Confirm_mark_alerts_read).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Api.AlertsSetViewed(mAlertType, true, mStudentPersonID, mSectionID, mOrganizationID, VolleyListener.stringNoop);
					// Local state is updated at once without waiting for the server reply; every
					// loaded row is flagged viewed so the rebind clears the bold styling.
					mUnviewedCount = 0;
					setUnviewedCountResult(mUnviewedCount);
					try {
						for (JSONObject o : mAlertListAdapter.getRows()) {
							o.put("viewed", true);
						}
					} catch (JSONException alwaysIgnored) {
					}
					mAlertListAdapter.notifyDataSetChanged();
				}
			}).show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void initialize() {
		Intent thisIntent = getIntent();
		mAlertType = thisIntent.getStringExtra("alertType");
		mStudentPersonID = thisIntent.getIntExtra("studentPersonID", 0);
		mSectionID = thisIntent.getStringExtra("sectionID");
		mOrganizationID = thisIntent.getIntExtra("organizationID", 0);
		// With no alert type the method returns before the title, the load and setResult, so the
		// list stays empty.
		if (mAlertType == null)
			return;
		isCafeteriaBalance = "CafeteriaBalance".equals(mAlertType);
		String title = "";
		switch (mAlertType) {
		case "LowAssignmentScore":
			title = getString(R.string.alert_description_low_score);
			break;
		case "CafeteriaBalance":
			title = getString(R.string.alert_description_cafeteria_balance);
			break;
		case "MissingAssignment":
			title = getString(R.string.alert_description_missing_assignment);
			break;
		case "ClassGradeUpdate":
			title = getString(R.string.alert_description_class_grade_update);
			break;
		case "ClassGradeDropped":
			title = getString(R.string.alert_description_class_grade_drop);
			break;
		case "AssignmentGraded":
			title = getString(R.string.alert_description_assignment_graded);
			break;
		default:
			break;
		}
		setTitle(title);
		mLoadAlertsTask = new LoadAlertsTask();
		PLUtil.executeSerialAsyncTask(mLoadAlertsTask);
		// Sets an OK result with no data, so the caller gets OK even when no count is ever
		// reported.
		setResult(Activity.RESULT_OK);
	}

	private void setUnviewedCountResult(int unviewedCount) {
		Intent data = new Intent();
		// The extra's key is the alert type string, so the caller can tell which type's count this
		// is.
		data.putExtra(mAlertType, unviewedCount);
		setResult(Activity.RESULT_OK, data);
	}

	private class LoadAlertsTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			showLoading(true);
		}

		@Override
		protected Void doInBackground(Void... nothing) {

			ArrayList<JSONObject> arrList = new ArrayList<>();
			ApiJsonObjectRequest json = Api.AlertsGet(mAlertType, mStudentPersonID, mSectionID, mOrganizationID, new VolleyFuture<JSONObject>());
			try {
				// Blocks this background thread until the request completes; an interruption or
				// request failure is swallowed and leaves an empty list.
				JSONObject jObj = json.get();
				try {
					// Rows come from alerts.<alertType>; a JSONException part-way keeps the rows
					// already added and can leave cafeteriaLink and the count unset.
					JSONArray jsonMainArr = jObj.getJSONObject("alerts").getJSONArray(mAlertType);
					for (int i = 0; i < jsonMainArr.length(); i++) {
						arrList.add(jsonMainArr.getJSONObject(i));
					}

					// Only the first alertDetail entry is read, for the cafeteria link and the
					// unviewed count.
					JSONObject jsonDetail = jObj.getJSONArray("alertDetail").getJSONObject(0);
					cafeteriaLink = jsonDetail.optString("cafeteriaLink", null);
					mUnviewedCount = jsonDetail.optInt("unviewedCount", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (InterruptedException | ExecutionException e) {
			}
			// Created here in the background but only attached to the view in onPostExecute on the
			// UI thread.
			mAlertListAdapter = new AlertListAdapter(arrList);
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			if (mUnviewedCount != -1)
				setUnviewedCountResult(mUnviewedCount);
			setAdapter(mAlertListAdapter);
			showLoading(false);
			invalidateOptionsMenu();
		}
	}

	class AlertListAdapter extends PLRecyclerViewAdapter<JSONObject, AlertListAdapter.ViewHolder> {

		class ViewHolder extends PLRecyclerViewHolder {
			TextView mainText, detail, secondLine, thirdLine;

			public ViewHolder(View view, int viewType) {
				super(view);
				// The cases fall through on purpose: type 3 finds all four views, type 2 skips
				// text3, type 1 finds only the main and detail text; views not looked up stay
				// null.
				switch (viewType) {
				case 3:
					thirdLine = view.findViewById(R.id.text3);
				case 2:
					secondLine = view.findViewById(android.R.id.text2);
				case 1:
					mainText = view.findViewById(android.R.id.text1);
					detail = view.findViewById(R.id.detailText);
				}
			}
		}

		public AlertListAdapter(List<JSONObject> rows) {
			super(rows);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// getItemViewType only returns 1 to 3, so the null branch is not reached.
			switch (viewType) {
			case 1:
				return new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), viewType);
			case 2:
				return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), viewType);
			case 3:
				return new ViewHolder(inflater.inflate(R.layout.new_list_row_threeline_rightdetail, parent, false), viewType);
			default:
				return null;
			}
		}

		@Override
		public void onBindViewHolder(ViewHolder vh, int position) {
			JSONObject item = getRow(position);
			// 1 when the alert belongs to the signed-in account; such rows omit the student name
			// and use one fewer line.
			int myChild = PLUtil.getMyAccountID() == item.optInt("studentAccountID") ? 1 : 0;
			boolean isAssignment = item.optBoolean("isAssignment", false);
			// Holders are recycled, so leftover text from an earlier row is cleared first.
			if (vh.thirdLine != null)
				vh.thirdLine.setText("");
			if (vh.secondLine != null)
				vh.secondLine.setText("");
			String studentName = item.optString("studentName");
			if (isCafeteriaBalance) {
				// cafeteria balance info
				String orgName = item.optString("orgName");
				if (myChild == 1) {
					vh.mainText.setText(orgName);
				} else {
					vh.mainText.setText(studentName);
					vh.secondLine.setText(orgName);
				}
			} else {
				// grade or assignment info
				String courseName = item.optString("courseName");
				if (isAssignment) {
					String assignment = item.optString("description");
					if (!PLUtil.validateString(assignment))
						assignment = item.optString("type");
					if (myChild == 1) {
						vh.mainText.setText(courseName);
						vh.secondLine.setText(assignment);
					} else {
						vh.mainText.setText(studentName);
						vh.secondLine.setText(courseName);
						vh.thirdLine.setText(assignment);
					}
				} else {
					if (myChild == 1) {
						vh.mainText.setText(courseName);
					} else {
						vh.mainText.setText(studentName);
						vh.secondLine.setText(courseName);
					}
				}
			}

			// score, grade or balance info
			String detailInfo;
			// Balances get a dollar prefix; assignments show the score, or the grade when the
			// score is empty; other rows show gradeDisplay.
			if (isCafeteriaBalance)
				detailInfo = "$" + item.optString("balance");
			else if (isAssignment)
				detailInfo = item.optString(!PLUtil.validateString(item.optString("score")) ? "grade" : "score");
			else
				detailInfo = item.optString("gradeDisplay");
			// An empty value hides the detail view with GONE so it takes no space.
			if (PLUtil.validateString(detailInfo)) {
				vh.detail.setText(detailInfo);
				vh.detail.setVisibility(View.VISIBLE);
			} else {
				vh.detail.setVisibility(View.GONE);
			}
			// Unviewed rows are bold on white; a missing flag counts as viewed.
			if (item.optBoolean("viewed", true)) {
				vh.mainText.setTypeface(null, Typeface.NORMAL);
				vh.itemView.setBackgroundColor(PLUtil.getColor(R.color.InboxReadRowColor));
			} else {
				vh.mainText.setTypeface(null, Typeface.BOLD);
				vh.itemView.setBackgroundColor(PLUtil.getColor(R.color.White));
			}
		}

		@Override
		public int getItemViewType(int position) {
			JSONObject item = getRow(position);
			int myChild = PLUtil.getMyAccountID() == item.optInt("studentAccountID") ? 1 : 0;
			// Examples: own non-assignment (1^1)+1 = 1 line; own assignment 0+2 = 2; another
			// student's non-assignment 1+1 = 2; another student's assignment 1+2 = 3, matching the
			// lines that onBindViewHolder fills.
			return (myChild ^ 1) + (item.optBoolean("isAssignment", false) ? 2 : 1);
		}
	}
}
