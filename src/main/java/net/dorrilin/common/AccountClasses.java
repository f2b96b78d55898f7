/*
 * Shows an account's classes grouped by term, optionally with standards-grade rows under each
 * class. When the account loads, it either reuses the classes JSON cached on the account or runs a
 * background task that fetches it through Api and stores it on the account. In both cases
 * getClassesRows flattens that JSON into header, class and standards rows for a single adapter,
 * which picks a layout per row type through the enum ordinal. Tapping a class row opens the
 * assignments or class screen depending on the app kind, while tapping a row in a nested standards
 * list toggles its expansion. The help menu item depends on hasStandards, which is only known
 * after rows are built, so the fetch task re-requests the menu when it finishes.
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

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountClasses extends PLAccountActivity implements OnRecyclerViewItemSelectedListener {

    /**
     * Ordinals double as RecyclerView view types: getItemViewType returns the ordinal and
     * onCreateViewHolder maps it back, so a new constant needs a case in both switch statements.
     */
    private enum ClassListRowType {HEADER, CLASS, STANDARDS};

    /**
     * Read from the launching intent; when false, getClassesRows adds no standards rows at all.
     */
    private boolean showStandards;
    /**
     * Set to true by getClassesRows once any class carries a standards array; the shown code never
     * sets it back to false.
     */
    private boolean hasStandards;
    protected ListRecyclerView listView;
    protected ClassListAdapter listAdapter;
    /**
     * Kept so onDestroy can cancel a fetch that is still running.
     */
    private LoadClassesTask loadClassesTask;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_list);
    	
        Intent intent = getIntent();
        
        showStandards = intent.getBooleanExtra("showStandards", false);
        listView = (ListRecyclerView)findViewById(android.R.id.list);

        if (showStandards) {
        	listView.setAddDividers(true);
        } else {
            listView.setAddDividers(true);
        }
        
        listAdapter = new ClassListAdapter();
        listView.setAdapter(listAdapter);
        
        // The flipper field comes from the parent activity; the list gets it as its empty-view
        // flipper, and showLoadingChild keeps it on the loading child until rows arrive.
        viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        TextView emptyListView = (TextView)findViewById(android.R.id.empty);
        emptyListView.setText(R.string.No_classes);
        
        listView.setEmptyViewFlipper(viewFlipper);
        listView.setOnItemSelectedListener(this);
        
        showLoadingChild();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Cancelling means AsyncTask skips onPostExecute, so no dialog or adapter update happens
        // after the activity is gone.
        if (PLUtil.asyncTaskIsRunning(loadClassesTask)) {
            loadClassesTask.cancel(true);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // All four conditions must hold; hasStandards is only set while building rows, so this is
        // evaluated again after invalidateOptionsMenu in the fetch task.
        if (showStandards && hasStandards && listAdapter != null && !listAdapter.isEmpty()) {
            menu.add(Menu.NONE, R.id.menu_help, 0, R.string.Help).setIcon(R.drawable.ic_menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        
        switch (item.getItemId()) {
        case R.id.menu_help:
        	// The help screen receives the account ID under the "personID" key.
        	Intent intent = new Intent(this, StandardsBasedGradesHelpActivity.class);
        	intent.putExtra("personID", accountID);
        	startActivity(intent);
            consumed = true;
            break;
        }
        
        // Short-circuit: super is only consulted when the help item was not handled here.
        consumed = consumed || super.onOptionsItemSelected(item);
        
        return consumed;
    }
    
    @Override
    protected void accountLoaded() {
        
        // Fetch the class list if we don't have it yet or it is stale
        if (!PLUtil.validateString(account.getClasses()) || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT_CLASSES, accountID)) {
        	
        	// Fetches when the cached classes string is missing or invalid, or when PLUtil reports
        	// the resource stale for this account.
        	loadClassesTask = new LoadClassesTask();
        	PLUtil.executeSerialAsyncTask(loadClassesTask);
        	
        } else {
        	
        	// Cached path: rows are built from the stored JSON with saveTime false, so nothing is
        	// stamped or saved back.
        	listAdapter.setRows(getClassesRows(false));
        	
        }
        
    }
    
    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder holder, int position, long id) {

        // Each STANDARDS holder registers this activity as its nested list's listener, so the
        // holder class tells whether the event came from a nested standards list or from the main
        // class list.
        if (holder instanceof StandardsGradesViewHolder) {

            StandardsGradesAdapter standardsListAdapter = (StandardsGradesAdapter)recyclerView.getAdapter();
            RecyclerViewRow<StandardsGradesListRowType> row = (RecyclerViewRow<StandardsGradesListRowType>)standardsListAdapter.getRow(position);
            // Expansion state lives on the row object; notifyItemChanged rebinds only that row so
            // it redraws in its new state.
            row.toggleExpanded();

            standardsListAdapter.notifyItemChanged(position);

        } else if (holder instanceof ViewHolder) {

            ClassListAdapter classListAdapter = (ClassListAdapter)recyclerView.getAdapter();
            RecyclerViewRow<ClassListRowType> row = (RecyclerViewRow<ClassListRowType>)classListAdapter.getRow(position);

            // Header and standards rows in the main list are ignored; isRowEnabled likewise
            // reports only CLASS rows as enabled.
            if (row.type == ClassListRowType.CLASS) {

                Intent intent;
                JSONObject classJSONObject = row.getAsJSONObject();

                // If this user is a parent, go to the class assignments activity
                if (PLUtil.isParentApp()) {
                    intent = getAccountIntent(AccountAssignments.class);
                    // optInt yields 0 for a missing key; termID is present because getClassesRows
                    // put it on every class object.
                    intent.putExtra("classID", classJSONObject.optInt("classID"));
                    intent.putExtra("termID", classJSONObject.optInt("termID"));

                    // other users go to the class activity
                } else {
                    intent = getAccountIntent(AccountClass.class);
                    // Other users get the whole class object as a string, including the injected
                    // termID and, after a fetch, lastFetched.
                    intent.putExtra("class", classJSONObject.toString());
                }

                startActivity(intent);
            }

        }

    }
    
    private class ViewHolder extends PLRecyclerViewHolder {
    	
    	/**
    	 * Only the fields for this row type are assigned; the others stay null and must not be
    	 * touched when binding.
    	 */
    	ClassListRowType rowType;
    	
    	// TYPE: ClassListRowType.HEADER
    	TextView text1;
    	
    	// TYPE: ClassListRowType.CLASS
    	TextView text2;
    	TextView detailText;
    	
    	// TYPE: ClassListRowType.STANDARDS
    	ListRecyclerView standardsListView;
    	StandardsGradesAdapter standardsAdapter;
    	
    	public ViewHolder(View holder, ClassListRowType type) {
    		super(holder);

    		rowType = type;

            switch (type) {

                case HEADER:
                    // The header layout's root view is itself the TextView, so the inflated view
                    // is cast directly.
                    text1 = (TextView)holder;
                    break;

                case CLASS:
                    text1 = (TextView)holder.findViewById(android.R.id.text1);
                    text2 = (TextView)holder.findViewById(android.R.id.text2);
                    detailText = (TextView)holder.findViewById(R.id.detailText);
                    break;

                case STANDARDS:
                    standardsListView = (ListRecyclerView)holder.findViewById(android.R.id.list);
                    // Each STANDARDS holder owns its nested adapter, which is refilled on every
                    // bind.
                    standardsAdapter = new StandardsGradesAdapter();
                    standardsListView.setAdapter(standardsAdapter);
                    standardsListView.setOnItemSelectedListener(AccountClasses.this);
                    break;

            }
    		
    	}

        @Override
        public boolean shouldDecorate() {
            // Returns false when the following row is a STANDARDS row, so no decoration is drawn
            // between a class and its standards.
            RecyclerViewRow<ClassListRowType> nextRow = getNextItem(listAdapter);

            if (nextRow != null && nextRow.type == ClassListRowType.STANDARDS) {
                return false;
            }

            return true;
        }

    }
    
    private class ClassListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<ClassListRowType>, ViewHolder> {
    	
    	public ClassListAdapter() {
    		super();
    	}
    	
    	@Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    		// viewType is the ordinal produced by getItemViewType.
    		ClassListRowType type = PLUtil.enumFromOrdinal(viewType, ClassListRowType.class);
    		
    		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    		
    		switch (type) {

    			case HEADER:
    				return new ViewHolder(inflater.inflate(R.layout.new_list_header_light, parent, false), type);
    			case CLASS:
    				return new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_rightdetail, parent, false), type);
    			case STANDARDS:
    				return new ViewHolder(inflater.inflate(R.layout.list_row_standards, parent, false), type);

    		}
    		return null;
    		
    	}

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RecyclerViewRow<ClassListRowType> row = getRow(position);

            switch (row.type) {

                case HEADER: {

                    // Header data is the term name, possibly followed by a second line with its
                    // date range.
                    holder.text1.setText((String)row.data);

                } break;

                case CLASS: {

                    JSONObject classJSONObject = (JSONObject)row.data;

                    holder.text1.setText(classJSONObject.optString("courseName"));

                    // optString gives an empty string for a missing key, so each value below is
                    // checked with validateString.
                    String instructorName = classJSONObject.optString("teacherName");
                    String roomNumber = classJSONObject.optString("room");
                    String gradeDisplay = classJSONObject.optString("gradeDisplay");

                    // Example: instructor "A. Teacher" and room "204" give "A. Teacher (204)";
                    // with only one of them it appears alone; with neither, the second line is
                    // hidden.
                    if (PLUtil.validateString(instructorName) && PLUtil.validateString(roomNumber)) {

                        holder.text2.setText(instructorName + " (" + roomNumber + ")");
                        holder.text2.setVisibility(View.VISIBLE);

                    } else {

                        if (PLUtil.validateString(instructorName)) {
                            holder.text2.setText(instructorName);
                            holder.text2.setVisibility(View.VISIBLE);
                        } else if (PLUtil.validateString(roomNumber)) {
                            holder.text2.setText(roomNumber);
                            holder.text2.setVisibility(View.VISIBLE);
                        } else {
                            holder.text2.setVisibility(View.GONE);
                        }

                    }

                    // Set even when empty because recycled holders would otherwise keep the
                    // previous class's grade.
                    holder.detailText.setText(PLUtil.validateString(gradeDisplay) ? gradeDisplay : "");

                } break;

                case STANDARDS: {

                    JSONObject standardsJSONObject = row.getAsJSONObject();
                    // The nested adapter is rebuilt from this row's standard JSON on each bind,
                    // since the holder may have shown another standard before.
                    holder.standardsAdapter.buildRows(standardsJSONObject);

                } break;

            }

        }

        @Override
        public int getItemViewType(int position) {
            RecyclerViewRow<ClassListRowType> row = getRow(position);
            return row.type.ordinal();
        }

        @Override
        public boolean isRowEnabled(int position) {
            RecyclerViewRow<ClassListRowType> row = getRow(position);
            return (row.type == ClassListRowType.CLASS);
        }

    }
    
    private class LoadClassesTask extends AsyncTask<Void, Void, List<RecyclerViewRow<ClassListRowType>>> {
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Runs on the UI thread before the fetch starts, switching the flipper to its loading
    		// child.
    		showLoadingChild();
    	}

    	@Override
    	protected List<RecyclerViewRow<ClassListRowType>> doInBackground(Void... params) {
            VolleyFuture<JSONObject> future = new VolleyFuture<>();
            // Waits on the future on the worker thread; a null response is treated as failure and
            // reported in onPostExecute.
            JSONObject response = Api.accountClasses(accountID, future).getOrNull();

            if (response == null) {
                return null;
            }

            // The raw response is stored first because getClassesRows parses account.getClasses();
            // saveTime true then stamps and persists it.
            account.setClasses(response.toString());
            return getClassesRows(true);
    	}
    	
    	@Override
    	protected void onPostExecute(List<RecyclerViewRow<ClassListRowType>> classesRows) {

            // null means the request failed; an empty list from a parse error or an empty response
            // is not an error here and just shows the empty view.
            if (classesRows == null) {
                // if the resource request was null, then tell the user and stop the loader
                PLUtil.getAlertDialogBuilder(AccountClasses.this)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.unable_to_retrieve, "class information"))
                    .setNeutralButton(android.R.string.ok, null)
                    .show()
                ;
                showContentChild();
                
            } else {

                listAdapter.setRows(classesRows);
            }
    		
    		// Re-evaluates the help item, since hasStandards may have changed while building rows.
    		invalidateOptionsMenu();
    		
    	}

    }

    /**
     * Expects an object with a "terms" array and a "classes" object keyed by term id. Per term it
     * adds a header (unless the id is 0), then each class row followed by its standards rows when
     * showStandards is set. With saveTime, each class gets a lastFetched time in epoch
     * milliseconds and the modified JSON is written back to the account and database. Any
     * JSONException discards all rows built so far and yields an empty list.
     */
    private List<RecyclerViewRow<ClassListRowType>> getClassesRows(boolean saveTime) {
        List<RecyclerViewRow<ClassListRowType>> rows = new ArrayList<RecyclerViewRow<ClassListRowType>>();
        
        if (PLUtil.validateString(account.getClasses())) {

            try {
                JSONObject classesJSONObject = new JSONObject(account.getClasses());
                JSONObject itemsJSONObject = classesJSONObject.getJSONObject("classes");
                JSONArray termsJSONArray = classesJSONObject.getJSONArray("terms");
                
                if (termsJSONArray != null) {
                	
                	for (int i = 0; i < termsJSONArray.length(); i++) {
                		
                		// A term with id 0 gets no header row, so its classes follow the previous
                		// section directly.
                		JSONObject termJSONObject = termsJSONArray.getJSONObject(i);
                		
                		// add a header for the term
                        if (termJSONObject.getInt("id") != 0) {
                            String termName = termJSONObject.getString("name");

                            // add the date range to the term name
                            if (termJSONObject.has("startDate") || termJSONObject.has("endDate")) {
                                // Dates are formatted as Joda medium dates in the login
                                // organization's timezone; with only a start date the line ends in
                                // " - ", with only an end date it shows that date alone.
                                DateTimeFormatter formatter = DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone());
                                termName += "\n" +
                                        (termJSONObject.has("startDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(termJSONObject.optString("startDate")), formatter) + " - " : "") +
                                        (termJSONObject.has("endDate") ? DateUtil.formatDateTime(DateUtil.parseDateTime(termJSONObject.optString("endDate")), formatter) : "")
                                ;
                            }
                            rows.add(RecyclerViewRow.wrap(ClassListRowType.HEADER, termName));
                        }

                        // Classes are keyed by the term id as a string; a missing key throws and
                        // the whole result becomes empty.
                        JSONArray classesJSONArray = itemsJSONObject.getJSONArray(termJSONObject.getString("id"));

                        for (int classesIdx = 0; classesIdx < classesJSONArray.length(); classesIdx++) {

                            JSONObject classTermJSONObject = classesJSONArray.getJSONObject(classesIdx);
                            // Injected so the parent-app tap handler can pass the term along with
                            // the class.
                            classTermJSONObject.put("termID", termJSONObject.getInt("id"));

                            if (saveTime) {
                                classTermJSONObject.put("lastFetched", DateTime.now().getMillis());
                            }

                            rows.add(RecyclerViewRow.wrap(ClassListRowType.CLASS, classTermJSONObject));

                            // build the standards rows
                            if (showStandards && classTermJSONObject.has("standards")) {
                                // has() can be true while the value is not an array; optJSONArray
                                // then returns null and no standards rows are added.
                                JSONArray standardsJSONArray = classTermJSONObject.optJSONArray("standards");
                                if (standardsJSONArray != null) {
                                    hasStandards = true;
                                    for (int standardsIdx = 0; standardsIdx < standardsJSONArray.length(); standardsIdx++) {
                                        JSONObject standardGradeJSONObject = standardsJSONArray.getJSONObject(standardsIdx);
                                        rows.add(RecyclerViewRow.wrap(ClassListRowType.STANDARDS, standardGradeJSONObject));
                                    }
                                }
                            }
                        }
                    }
                	
                	// The saved JSON includes the injected termID and lastFetched values; the
                	// updated time is recorded only when the database update succeeds, so a failed
                	// save does not mark the resource fresh.
                	if (saveTime) {
                		account.setClasses(classesJSONObject.toString());
                		
                		if (DatabaseUtil.update(account)) {
                			PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT_CLASSES, accountID);
                		}
                	}
                }
                
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
                // Returns an empty list rather than the partial rows, so the caller shows the
                // empty view instead of the error dialog.
                return new ArrayList<RecyclerViewRow<ClassListRowType>>();
            }
        }

        return rows;
    }
    
    @Override
    protected String getAnalyticsViewTitle() {
    	// Title reported for this screen's analytics view.
    	return "Classes";
    }
    
}
