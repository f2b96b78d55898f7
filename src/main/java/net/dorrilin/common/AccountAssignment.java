/*
 * Shows the details of one assignment, which arrives as a JSON string in the "assignment" intent
 * extra. onCreate parses it and fills an adapter with an ordered list of rows: a heading, then
 * dates, grade, score or possible points, standards, weight, comments, notes and a web link, each
 * shown only when its value passes PLUtil validation. Each row kind becomes a view type through
 * its enum ordinal. The options menu reads fields set during parsing, so it is invalidated
 * afterwards. Taps either toggle a row in the nested standards list or open a row's link.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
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

import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAssignment extends PLRecyclerViewActivity {

    /**
     * Set only after the extra parses, so it stays null on a parse failure; onCreateOptionsMenu
     * checks for that before reading standards.
     */
    private JSONObject mAssignment;
    /**
     * optString yields an empty string when the key is absent, and the email menu item appears
     * only when PLUtil.validateString accepts this value.
     */
    private String teacherEmail;
    private AssignmentInfoAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the try block so setAdapter still receives an adapter, empty or partly
        // filled, when parsing throws.
        mAdapter = new AssignmentInfoAdapter();
        try {
            JSONObject assignment = new JSONObject(getIntent().getStringExtra("assignment"));
            mAssignment = assignment;
            teacherEmail = assignment.optString("teacherContactEmail");

            final String assignedDate = assignment.optString("assignedDate");
            final String dueDate = assignment.optString("dueDate");
            final boolean isMasteryLevelGrades = assignment.optBoolean("masteryLevelGrades", false);
            final String grade = assignment.optString("grade");
            final String score = assignment.optString("score");
            final String possible = assignment.optString("possible");
            final String weight = assignment.optString("weight");
            final String comments = assignment.optString("comments");
            final String notes = assignment.optString("notes");
            final String url = assignment.optString("url");

            // The heading is added first, so it always sits at position 0 above every optional
            // row.
            mAdapter.add(AssignmentInfoRow.headingRow(assignment));

            if (PLUtil.validateString(assignedDate)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Assigned),
                        getDate(assignedDate)));
            }
            if (PLUtil.validateString(dueDate)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Due), getDate(dueDate)));
            }
            // The label switches to the mastery-level wording when masteryLevelGrades is true; the
            // grade text itself is shown unchanged.
            if (PLUtil.validateString(grade)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE,
                        (isMasteryLevelGrades ? getString(R.string.Grade_Mastery_Level) : getString(R.string.Grade)), grade));
            }
            // Mastery-level assignments show neither score nor possible. Otherwise a valid score
            // wins, and possible points appear only when both score and grade are missing: grade
            // "B", score "", possible "10" adds nothing, while grade "", score "", possible "10"
            // adds a Possible row of "10".
            if (!isMasteryLevelGrades) {
                if (PLUtil.validateString(score)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Score), score));
                } else if (!PLUtil.validateString(grade) && PLUtil.validateString(possible)) {
                    mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Possible), possible));
                }
            }
            // The whole array becomes one STANDARDS row, which its view holder renders through a
            // nested list.
            if (PLUtil.validateJsonArray(assignment.optJSONArray("standards"))) {
                JSONArray standards = assignment.optJSONArray("standards");
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.STANDARDS, standards));
            }
            if (PLUtil.validateString(weight)) {
                // The raw weight gets a percent sign appended, so "25" is shown as "25%".
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Weight), weight + "%"));
            }
            if (PLUtil.validateString(comments)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Comments), comments));
            }
            if (PLUtil.validateString(notes)) {
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY, getString(R.string.Notes), notes));
            }
            if (PLUtil.validateString(url)) {
                // The url is passed as both detail and url, so the row displays the address and
                // isRowEnabled treats it as tappable.
                mAdapter.add(new AssignmentInfoRow(AssignmentInfoRowType.ONE_LINE, getString(R.string.Web_Reference), url, url));
            }

        } catch (JSONException e) {
            // Rows added before the failing step stay in the adapter and are still shown.
            PLLog.error("Error reading assignment from intent.", e);
        }

        setAdapter(mAdapter);

        // Rebuilds the menu now that teacherEmail and mAssignment hold the parsed values that
        // onCreateOptionsMenu checks.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (PLUtil.validateString(teacherEmail)) {
            menu.add(Menu.NONE, R.id.menu_send, Menu.NONE, R.string.Email_teacher).setIcon(R.drawable.ic_message_unread)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        if(mAssignment != null && PLUtil.validateJsonArray(mAssignment.optJSONArray("standards"))) {
            menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, R.string.Help).setIcon(R.drawable.ic_menu_help)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.menu_send) {
            // The dialog offers a single Email choice, so its click handler ignores which and
            // always sends the email.
            PLUtil.getAlertDialogBuilder(this).setTitle(R.string.Contact_teacher)
                    .setItems(new String[]{getString(R.string.Email)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PLUtil.analyticsTrackEvent(AccountAssignment.this, "Email");
                            PLUtil.sendEmail(teacherEmail, AccountAssignment.this);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
        if (itemId == R.id.menu_help) {
            Intent intent = new Intent(this, StandardsBasedGradesHelpActivity.class);
            // optString and optInt fall back to an empty string and 0 when the assignment lacks
            // these keys.
            intent.putExtra("sectionID", mAssignment.optString("sectionID"));
            intent.putExtra("organizationID", mAssignment.optInt("organizationID"));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int position, long id) {
        // The activity receives selections from both the outer list and each nested standards
        // list, since the STANDARDS holder registers it. The holder type tells which list was
        // tapped. A nested tap toggles that standard's expansion and rebinds only that item.
        if(viewHolder instanceof StandardsGradesViewHolder) {
            StandardsGradesAdapter adapter = (StandardsGradesAdapter) recyclerView.getAdapter();
            adapter.getRow(position).toggleExpanded();
            adapter.notifyItemChanged(position);
        } else {
            // Outer rows act only when they carry a url, which only the web reference row sets.
            AssignmentInfoRow row = mAdapter.getRow(position);
            if (PLUtil.validateString(row.url)) {
                PLUtil.visitWebsite(row.url, this);
            }
        }
    }

    /**
     * Parses the raw date string and formats it as a medium-style date in the logged-in
     * organization's time zone.
     */
    private String getDate(String dateString) {
        return DateUtil.formatDateTime(DateUtil.parseDateTime(dateString),DateTimeFormat.mediumDate().withZone(PLUtil.getLoginOrgTimezone()));
    }

    @Override
    protected String getAnalyticsViewTitle() {
        return "Assignment Info";
    }

    /**
     * Which fields are filled depends on rowType: ONE_LINE and LABEL_BODY use label, detail and
     * optionally url, while STANDARDS uses only standards.
     */
    private static class AssignmentInfoRow {
        final AssignmentInfoRowType rowType;
        String label;
        String detail;
        String url;
        JSONArray standards;

        AssignmentInfoRow(AssignmentInfoRowType rowType) {
            this.rowType = rowType;
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, String label, String detail) {
            this(rowType, label, detail, null);
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, String label, String detail, String url) {
            this.rowType = rowType;
            this.label = label;
            this.detail = detail;
            this.url = url;
        }

        AssignmentInfoRow(AssignmentInfoRowType rowType, JSONArray standards) {
            this.rowType = rowType;
            this.standards = standards;
        }

        /**
         * The label is the description, or the type when there is no description. Detail joins,
         * with newlines, the type (only when the description was used as label), the course and
         * the teacher. For example, description "Quiz 3", type "Test", course "Biology" and no
         * teacher give label "Quiz 3" and detail "Test\nBiology". Without the description they
         * give label "Test" and detail "Biology". Detail stays null when no part is valid.
         */
        static AssignmentInfoRow headingRow(JSONObject assignment) {
            AssignmentInfoRow headingRow = new AssignmentInfoRow(AssignmentInfoRowType.LABEL_BODY);
            String name = assignment.optString("description");
            String category = assignment.optString("type");
            String course = assignment.optString("courseName");
            String teacher = assignment.optString("teacherName");

            List<String> detailParts = new ArrayList<>();

            if (PLUtil.validateString(name)) {
                // Use category as part of details.
                headingRow.label = name;
                if(PLUtil.validateString(category)) {
                    detailParts.add(category);
                }
            } else {
                // If there's no name, use category as title.
                headingRow.label = category;
            }
            if (PLUtil.validateString(course)) {
                detailParts.add(course);
            }
            if (PLUtil.validateString(teacher)) {
                detailParts.add(teacher);
            }

            if (PLUtil.validateCollection(detailParts)) {
                headingRow.detail = Joiner.on("\n").join(detailParts);
            }

            return headingRow;
        }
    }

    /**
     * Constant ordinals serve as RecyclerView view types and are turned back into constants in
     * onCreateViewHolder.
     */
    private enum AssignmentInfoRowType { ONE_LINE, STANDARDS, LABEL_BODY }

    private class AssignmentInfoAdapter extends PLRecyclerViewAdapter<AssignmentInfoRow, AssignmentInfoViewHolder> {
        @Override
        public void onBindViewHolder(AssignmentInfoViewHolder holder, int position) {
            AssignmentInfoRow row = getRow(position);

            switch (row.rowType) {
                case ONE_LINE:
                case LABEL_BODY:
                    holder.labelTextView.setText(row.label);
                    holder.detailTextView.setText(row.detail);
                    break;
                case STANDARDS:
                    // Each bind rebuilds the nested adapter's rows from the array; the holder's
                    // title text is not set here.
                    holder.standardsGradesAdapter.buildRows(row.standards);
                    break;
                default:
                    break;
            }
        }

        @Override
        public AssignmentInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // viewType is the ordinal returned by getItemViewType, so it maps back to the row's
            // own type.
            AssignmentInfoRowType type = PLUtil.enumFromOrdinal(viewType, AssignmentInfoRowType.class);
            switch (type) {
                case ONE_LINE:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.new_list_row_oneline_rightdetail, parent, false), type);
                case LABEL_BODY:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.label_content_row, parent, false), type);
                case STANDARDS:
                    return new AssignmentInfoViewHolder(inflater.inflate(R.layout.list_row_standards, parent, false), type);
                default:
                    // Unreachable for the three constants, all of which are handled above.
                    return null;
            }
        }

        @Override
        public boolean isRowEnabled(int position) {
            AssignmentInfoRow row = getRow(position);
            // Only rows with a valid url count as enabled, which matches the url check in
            // onItemSelected.
            return PLUtil.validateString(row.url);
        }

        @Override
        public int getItemViewType(int position) {
            return getRow(position).rowType.ordinal();
        }
    }

    private class AssignmentInfoViewHolder extends PLRecyclerViewHolder {
        TextView labelTextView;
        TextView detailTextView;
        ListRecyclerView standardsRecyclerView;
        StandardsGradesAdapter standardsGradesAdapter;

        /**
         * The view IDs depend on the layout: the ONE_LINE detail uses R.id.detailText, while
         * LABEL_BODY uses text2. The STANDARDS branch leaves detailTextView null, which is
         * harmless because binding never touches the text views for that type.
         */
        AssignmentInfoViewHolder(View itemView, AssignmentInfoRowType type) {
            super(itemView);

            switch (type) {
                case ONE_LINE:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.text1);
                    detailTextView = (TextView) itemView.findViewById(R.id.detailText);
                    break;
                case LABEL_BODY:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.text1);
                    detailTextView = (TextView) itemView.findViewById(android.R.id.text2);
                    break;
                case STANDARDS:
                    labelTextView = (TextView) itemView.findViewById(android.R.id.title);
                    standardsRecyclerView = (ListRecyclerView) itemView.findViewById(android.R.id.list);
                    // Each standards holder owns its own nested adapter, which onItemSelected
                    // reaches later through recyclerView.getAdapter().
                    standardsGradesAdapter = new StandardsGradesAdapter();
                    standardsRecyclerView.setAdapter(standardsGradesAdapter);
                    // Routes taps on nested standards rows back into onItemSelected, where the
                    // StandardsGradesViewHolder check separates them from outer rows.
                    standardsRecyclerView.setOnItemSelectedListener(AccountAssignment.this);
                    labelTextView.setVisibility(View.VISIBLE);
                    standardsRecyclerView.setBackgroundResource(android.R.color.transparent);
                    break;
                default:
                    break;
            }
        }
    }
}
