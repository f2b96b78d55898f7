/*
 * Shows one class of an account: its profile, links to assignments, attendance and the class
 * website, standards-based grades and when grades were last updated, all built from a class JSON
 * string passed in the launching intent. Once the account loads, accountLoaded either refreshes
 * the class from the server in a background task, which also writes the new JSON back into the
 * account's stored classes, or uses the passed JSON as it is. Either path ends in setupPage, which
 * fetches the teacher account and turns classObj into ClassInfoRow values shown by
 * ClassInfoAdapter. Each ClassInfoRowType ordinal doubles as the RecyclerView view type. classObj
 * is shared state: set in onCreate, possibly replaced by the task, and read by the menus and row
 * builders.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The raw List and AsyncTask types used below are what raise the unchecked warnings suppressed
 * here.
 */
@SuppressWarnings("unchecked")
public class AccountClass extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

	private ClassInfoAdapter mAdapter;
	/**
	 * Kept so onDestroy can cancel a refresh that is still running.
	 */
	private AsyncTask loadClassTask;
	/**
	 * Stays null when the intent JSON fails to parse; LoadClassTask may replace it with the
	 * server's copy.
	 */
	private JSONObject classObj;
	/**
	 * optInt yields 0 when the key is absent, so classID and termID fall back to 0.
	 */
	private int classID;
	private int termID;
	/**
	 * When true, accountLoaded never refreshes and always uses the passed JSON.
	 */
	private boolean fromAlert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recycler_list);
		String classString = getIntent().getStringExtra("class");
		fromAlert = getIntent().getBooleanExtra("fromAlert", false);
		try {
			classObj = new JSONObject(classString);
			classID = classObj.optInt("classID");
			termID = classObj.optInt("termID");
		} catch (JSONException e) {
			PLLog.printStackTrace(e);
		}
		if (classObj == null) {
			showError(getString(R.string.unable_to_retrieve, "class information"));
		}
		ListRecyclerView recyclerView = (ListRecyclerView) findViewById(android.R.id.list);
		recyclerView.setAddDividers(true);
		mAdapter = new ClassInfoAdapter();
		recyclerView.setAdapter(mAdapter);
		recyclerView.setOnItemSelectedListener(this);
		// Loading stays visible until setupPage finishes or the task shows its failure dialog.
		showLoading(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling also ends the class-matching loop in LoadClassTask, which checks isCancelled
		// on each pass.
		if (PLUtil.asyncTaskIsRunning(loadClassTask)) {
			loadClassTask.cancel(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, R.id.menu_send, 0, R.string.Email_teacher)
				.setIcon(R.drawable.ic_message_unread)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Help is only offered for standards-based classes; setupPage calls invalidateOptionsMenu,
		// so this runs again after a refresh changes classObj.
		if (classObj != null && classObj.has("standards")) {
			menu.add(0, R.id.menu_help, 0, R.string.Help)
					.setIcon(R.drawable.ic_menu_help)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sendAsEmail = menu.findItem(R.id.menu_send);
		if (sendAsEmail != null) {
			// With no contact email the item is both hidden and disabled, so it cannot be reached
			// through a shortcut either.
			boolean hasEmail = classObj != null && PLUtil.validateString(classObj.optString("teacherContactEmail"));
			sendAsEmail.setEnabled(hasEmail);
			sendAsEmail.setVisible(hasEmail);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		if (itemID == R.id.menu_send) {
			// The dialog has a single Email entry, so the chosen index is not checked.
			PLUtil.getAlertDialogBuilder(this)
					.setTitle(R.string.Contact_teacher)
					.setItems(new String[] {getString(R.string.Email)}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PLUtil.analyticsTrackEvent(AccountClass.this, "Email");
							PLUtil.sendEmail(classObj.optString("teacherContactEmail"), AccountClass.this);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return true;
		} else if (itemID == R.id.menu_help) {
			Intent helpIntent = new Intent(this, StandardsBasedGradesHelpActivity.class);
			helpIntent.putExtra("classID", classID);
			startActivity(helpIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void accountLoaded() {
		// optLong returns 0 when the class has never been fetched. For example, lastFetched 0 with
		// fromAlert false always starts a refresh, while fromAlert true always skips straight to
		// setupPage.
		long lastFetched = classObj.optLong("lastFetched");
		if (!fromAlert && (lastFetched == 0 || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASS, new DateTime(lastFetched)))) {
			loadClassTask = PLUtil.executeSerialAsyncTask(new LoadClassTask());
		} else {
			setupPage();
		}
	}

	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder view, int position, long id) {
		// Standards rows hold nested lists that report to this same listener (see
		// onBindViewHolder). In that case parent is the nested list and its adapter is a
		// StandardsGradesAdapter, so that case is checked first.
		if (view instanceof StandardsGradesViewHolder) {
			StandardsGradesAdapter adapter = (StandardsGradesAdapter) parent.getAdapter();
			adapter.getRow(position).toggleExpanded();
			adapter.notifyItemChanged(position);
		} else if (view instanceof ClassInfoViewHolder) {
			ClassInfoAdapter adapter = (ClassInfoAdapter) parent.getAdapter();
			ClassInfoRow row = (ClassInfoRow) adapter.getRow(position);
			// Only drawable rows carry a listener; isRowEnabled also limits selection to those
			// rows.
			if (row.onClickListener != null) {
				row.onClickListener.onClick(view.itemView);
			}
		}
	}

	private void setupPage() {
		// When teacherAccountID is missing, the id 0 is looked up. A null teacher leaves imageURL
		// null, so the profile row shows the default picture.
		Account.loadAccountWithCompletion(classObj.optInt("teacherAccountID", 0), new PLUtil.Callback<Account>() {
			@Override
			public void onSuccess(Account teacher) {
				super.onSuccess(teacher);
				String imageURL = teacher != null ? teacher.getProfilePicUrl() : null;
				// Rows are added in display order: profile, optional Assignments, Attendance and
				// Class Website links, then the standards block, then the last-updated footer.
				List rows = new ArrayList<>();
				rows.add(ClassInfoRow.profileRow(classObj, imageURL));
				if (account.canViewAssignments()) {
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_assignments, getString(R.string.Assignments), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							launchAssignments(view);
						}
					}));
				}
				if (account.canViewAttendance()) {
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_attendance, getString(R.string.Attendance), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							launchAttendance(view);
						}
					}));
				}
				if (PLUtil.validateString(classObj.optString("url"))) {
					rows.add(ClassInfoRow.drawableRow(R.drawable.account_globe, getString(R.string.Class_Website), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							launchClassWebsite(view);
						}
					}));
				}
				if (classObj.has("standards")) {
					rows.add(ClassInfoRow.headerRow(getString(R.string.standards_grades_header)));
					// An overall rating is only shown inside the standards block, even if classObj
					// has one without standards.
					if (classObj.has("overallRating")) {
						rows.add(ClassInfoRow.overallStandardsRow(classObj));
					}
					JSONArray standards = classObj.optJSONArray("standards");
					// Each standard becomes its own STANDARDS row with its own nested grade list.
					for (int i=0;i<standards.length();i++) {
						rows.add(ClassInfoRow.standardsRow(standards.optJSONObject(i)));
					}
				}
				if (PLUtil.validateString(classObj.optString("gradeLastUpdated"))) {
					// The timestamp is shown in the short date-time style of the login
					// organization's timezone.
					rows.add(ClassInfoRow.lastUpdatedRow(DateUtil.formatDateTime(
									DateUtil.parseDateTime(classObj.optString("gradeLastUpdated")),
									DateTimeFormat.shortDateTime().withZone(PLUtil.getLoginOrgTimezone())
					)));
				}
				mAdapter.setRows(rows);
				// Re-runs onCreateOptionsMenu and onPrepareOptionsMenu so Help and Email match the
				// classObj just rendered.
				invalidateOptionsMenu();
				showLoading(false);
			}
		});
	}

	public void launchAssignments(View v) {
		Intent assignmentsIntent = getAccountIntent(AccountAssignments.class);
		// Both ids go along so the assignments screen is scoped to this class and term;
		// launchAttendance does the same.
		assignmentsIntent.putExtra("classID", classID);
		assignmentsIntent.putExtra("termID", termID);
		startActivity(assignmentsIntent);
	}

	public void launchAttendance(View v) {
		Intent attendanceIntent = getAccountIntent(AccountAttendance.class);
		attendanceIntent.putExtra("classID", classID);
		attendanceIntent.putExtra("termID", termID);
		startActivity(attendanceIntent);
	}

	public void launchClassWebsite(View v) {
		PLUtil.visitWebsite(classObj.optString("url"), this);
	}

	@Override
	protected String getAnalyticsViewTitle() {
		return "Class Info";
	}

	private class LoadClassTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			VolleyFuture<JSONObject> future = new VolleyFuture<>();
			// The call blocks this background thread on the future. A null result skips all
			// storage, and classObj keeps the value parsed from the intent.
			JSONObject result = Api.accountClass(accountID, classID, termID, future).getOrNull();
			if (result != null) {
				DatabaseUtil.executeTransactionBlock(new DatabaseUtil.DatabaseBlock<Object>() {
					@Override
					public Object databaseTransaction(Data data) throws SQLException {
						Dao<Account, Integer> accountDao = data.getAccounts();
						try {
							// A not-found reply leaves both classObj and the stored account
							// untouched.
							if (result.has("RecordNotFound")) {
								return null;
							}
							// classObj is replaced before the stored copy is searched, so
							// onPostExecute renders the fresh data even when no stored class
							// matches.
							classObj = result;
							JSONObject classesObj = new JSONObject(account.getClasses());
							// Stored classes are grouped under "classes" by term id as a string
							// key, e.g. termID 5 reads classes["5"]; the matching entry is swapped
							// for the new result in place.
							JSONArray termsArray = classesObj.getJSONObject("classes").getJSONArray(String.valueOf(termID));
							for (int i=0;i<termsArray.length() && !isCancelled();i++) {
								JSONObject oldClass = termsArray.getJSONObject(i);
								if (oldClass.getInt("classID") == classID) {
									// result is the same object as classObj, so the in-memory copy
									// gets the lastFetched stamp too, and the next staleness check
									// in accountLoaded sees it.
									result.put("lastFetched", DateTime.now().getMillis());
									termsArray.put(i, result);
									account.setClasses(classesObj.toString());
									accountDao.update(account);
									break;
								}
							}
						} catch (JSONException e) {
							PLLog.printStackTrace(e);
							// Rethrowing as SQLException lets a JSON failure go through the
							// database block's own error path, since databaseTransaction may only
							// throw SQLException.
							throw new SQLException("JSONException", e);
						}
						return null;
					}
				});
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// classObj is null here only when the intent JSON failed to parse and the refresh did
			// not replace it.
			if (classObj == null) {
				PLUtil.getAlertDialogBuilder(AccountClass.this)
						.setTitle(R.string.error)
						.setMessage(getString(R.string.unable_to_retrieve, "class information"))
						.setNeutralButton(android.R.string.ok, null)
						.show();
				showLoading(false);
			} else {
				setupPage();
			}
		}
	}

	private class ClassInfoAdapter extends PLRecyclerViewAdapter<ClassInfoRow, ClassInfoViewHolder> {

		@Override
		public void onBindViewHolder(ClassInfoViewHolder holder, int position) {
			ClassInfoRow row = getRow(position);
			// Each case fills only the views its holder looked up for that type; the other holder
			// fields are null.
			switch (row.rowType) {
				case HEADER:
					holder.textView.setText(row.text);
					break;
				case PROFILE:
					if (PLUtil.validateString(row.imageUrl)) {
						holder.networkImageView.setImageUrl(row.imageUrl, NetworkUtil.getSharedImageLoader());
					} else {
						holder.networkImageView.setImageUrl(null, null);
					}
					holder.textView.setText(row.text);
					break;
				case CLASS_INFO:
					holder.imageView.setImageResource(row.drawableRes);
					holder.textView.setText(row.text);
					break;
				case STANDARDS_OVERALL:
					holder.textView.setText(row.text);
					holder.abbreviationTextView.setText(row.overallRating);
					PLUtil.setTextViewBackgroundDrawableColor(holder.abbreviationTextView, row.overallRatingColor);
					break;
				case STANDARDS:
					// Rows are rebuilt on every bind because recycled holders may have shown
					// another standard. The listener routes taps in the nested list back to
					// onItemSelected.
					holder.standardsGradesAdapter.buildRows(row.standards);
					holder.standardsRecyclerView.setOnItemSelectedListener(AccountClass.this);
					break;
				case UPDATED:
					holder.textView.setText(row.updated);
					break;
			}
		}

		@Override
		public ClassInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// viewType is the ordinal from getItemViewType, mapped back to its constant, e.g. 4
			// gives STANDARDS.
			ClassInfoRowType type = PLUtil.enumFromOrdinal(viewType, ClassInfoRowType.class);
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			switch (type) {
				case HEADER:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), type);
				case PROFILE:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_profileheader, parent, false), type);
				case CLASS_INFO:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.new_list_row_drawable, parent, false), type);
				case STANDARDS_OVERALL:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_standards_overall, parent, false), type);
				case STANDARDS:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_standards, parent, false), type);
				case UPDATED:
					return new ClassInfoViewHolder(inflater.inflate(R.layout.list_row_centered_wrap, parent, false), type);
			}
			return null;
		}

		@Override
		public int getItemViewType(int position) {
			ClassInfoRow row = getRow(position);
			return row.rowType.ordinal();
		}

		@Override
		public boolean isRowEnabled(int position) {
			ClassInfoRow row = getRow(position);
			// Only CLASS_INFO rows, the ones with click listeners, respond to selection.
			return row.rowType == ClassInfoRowType.CLASS_INFO;
		}
	}

	/**
	 * Holds only the views its rowType needs, looked up once when created.
	 */
	private class ClassInfoViewHolder extends PLRecyclerViewHolder {

		ClassInfoRowType rowType;
		TextView textView;
		TextView abbreviationTextView;
		NetworkImageView networkImageView;
		ImageView imageView;
		ListRecyclerView standardsRecyclerView;
		StandardsGradesAdapter standardsGradesAdapter;

		ClassInfoViewHolder(View itemView, ClassInfoRowType rowType) {
			super(itemView);
			this.rowType = rowType;
			switch (rowType) {
				case CLASS_INFO:
					imageView = (ImageView) itemView.findViewById(R.id.image);
					textView = (TextView) itemView.findViewById(android.R.id.text1);
					break;
				case PROFILE:
					networkImageView = (NetworkImageView) itemView.findViewById(R.id.profileImage);
					// The same fallback picture is shown while loading, when there is no URL and
					// when the load fails.
					networkImageView.setDefaultImageResId(R.drawable.account_default_full);
					networkImageView.setErrorImageResId(R.drawable.account_default_full);
					textView = (TextView) itemView.findViewById(R.id.headerText);
					break;
				case HEADER:
					// The header layout's root view is itself the TextView.
					textView = (TextView) itemView;
					break;
				case UPDATED:
					textView = (TextView) itemView.findViewById(android.R.id.text1);
					break;
				case STANDARDS_OVERALL:
					textView = (TextView) itemView.findViewById(R.id.label);
					abbreviationTextView = (TextView) itemView.findViewById(R.id.abbreviation);
					break;
				case STANDARDS:
					standardsRecyclerView = (ListRecyclerView) itemView.findViewById(android.R.id.list);
					StandardsGradesAdapter subAdapter = new StandardsGradesAdapter();
					standardsRecyclerView.setAdapter(subAdapter);
					standardsRecyclerView.setBackgroundResource(android.R.color.transparent);
					// Each STANDARDS holder owns one nested adapter, refilled on every bind.
					standardsGradesAdapter = subAdapter;
					break;
			}
		}

		@Override
		public boolean shouldDecorate() {
			boolean isUpdated = rowType == ClassInfoRowType.UPDATED;
			boolean isHeader = rowType == ClassInfoRowType.HEADER;
			// Asks the shared adapter for the following row, so a row knows whether a header
			// follows it.
			ClassInfoRow nextRow = getNextItem(mAdapter);
			boolean nextIsHeader = nextRow != null && nextRow.rowType == ClassInfoRowType.HEADER;
			// No divider is drawn under a header, under a row directly above a header, or under
			// the footer; e.g. the Class Website row followed by the standards header gets none.
			return !isHeader && !nextIsHeader && !isUpdated;
		}
	}

	/**
	 * Plain value object; which fields are set depends on rowType, and the static builders below
	 * are the only places that fill them.
	 */
	private static class ClassInfoRow {

		final ClassInfoRowType rowType;
		String overallRatingColor;
		String overallRating;
		JSONObject standards;
		View.OnClickListener onClickListener;
		int drawableRes;
		CharSequence text;
		String updated;
		String imageUrl;

		ClassInfoRow(ClassInfoRowType rowType) {
			this.rowType = rowType;
		}

		static ClassInfoRow drawableRow(int resId, String text, View.OnClickListener onClickListener) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.CLASS_INFO);
			row.drawableRes = resId;
			row.text = text;
			row.onClickListener = onClickListener;
			return row;
		}

		static ClassInfoRow profileRow(JSONObject classObj, String imageUrl) {
			Context context = PLApplication.getContext();
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.PROFILE);
			String teacher = classObj.optString("teacherName");
			String grade = classObj.optString("grade");
			String score = classObj.optString("score");
			String percent = classObj.optString("percent");
			String room = classObj.optString("room");
			// Subtitle lines are joined with newlines under the course name, which apply2LineStyle
			// sets as the first line.
			List subtitle = new ArrayList();
			if (PLUtil.validateString(teacher)) {
				subtitle.add(teacher);
			}
			if (PLUtil.validateString(room)) {
				subtitle.add(context.getString(R.string.Room_placeholder, room));
			}
			if (PLUtil.validateString(grade)) {
				// The grade label depends on whether the class uses mastery levels.
				boolean standardsBased = classObj.optBoolean("masteryLevelGrades", false);
				subtitle.add((standardsBased ? context.getString(R.string.Grade_Mastery_Level_colon) : context.getString(R.string.Overall_Grade_colon))
						+ " " + grade);
			}
			// A score is only shown together with a percent, e.g. score 45/50 and percent 90% give
			// "<Score label> 45/50 (90%)". A score with no percent adds no line, and a percent
			// alone shows just the percent.
			if (PLUtil.validateString(score)) {
				if (PLUtil.validateString(percent)) {
					subtitle.add(String.format("%1$s %2$s (%3$s)", context.getString(R.string.Score_colon), score, percent));
				}
			} else if (PLUtil.validateString(percent)) {
				subtitle.add(String.format("%1$s %2$s", context.getString(R.string.Score_colon), percent));
			}
			row.text = PLUtil.apply2LineStyle(classObj.optString("courseName"), Joiner.on("\n").join(subtitle));
			row.imageUrl = imageUrl;
			return row;
		}

		static ClassInfoRow lastUpdatedRow(String dateString) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.UPDATED);
			row.updated = PLApplication.getContext().getString(R.string.Updated_placeholder, dateString);
			return row;
		}

		static ClassInfoRow headerRow(CharSequence text) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.HEADER);
			row.text = text;
			return row;
		}

		static ClassInfoRow overallStandardsRow(JSONObject classObj) {
			// Fully transparent ARGB, used when the JSON has no rating color, so no badge color
			// shows.
			String emptyColor = "#00000000";
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS_OVERALL);
			row.text = PLApplication.getContext().getString(R.string.Overall);
			row.overallRating = classObj.optString("overallRating");
			row.overallRatingColor = classObj.optString("overallRatingColor", emptyColor);
			return row;
		}

		static ClassInfoRow standardsRow(JSONObject standards) {
			ClassInfoRow row = new ClassInfoRow(ClassInfoRowType.STANDARDS);
			row.standards = standards;
			return row;
		}
	}

	/**
	 * Ordinals serve as RecyclerView view types and are mapped back in onCreateViewHolder.
	 */
	private enum ClassInfoRowType {
		HEADER,
		PROFILE,
		CLASS_INFO,
		STANDARDS_OVERALL,
		STANDARDS,
		UPDATED
	}
}
