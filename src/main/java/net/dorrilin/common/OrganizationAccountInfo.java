/*
 * Shows one directory account: name, title and organization in the header, then email, phone, bio,
 * photo, class sections and upcoming events. onCreate reads the account from the local database by
 * id and shows it at once, unless it is missing or stale, in which case LoadAccountTask fetches it
 * from the server, saves it and then calls showInfo. showInfo builds each section only when its
 * stored value is present and shows an empty placeholder when none is. Tapping an event stores its
 * calendar and the event, then opens the event detail screen.
 */
package net.dorrilin.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import net.dorrilin.common.model.Cal;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.model.DirectoryAccount;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrganizationAccountInfo extends PLActivity {
    /**
     * Id from the intent extras; used for the database lookup, the server fetch and the staleness
     * timestamp.
     */
    private int accountID;
    private String orgName;
    /**
     * Holds the trimmed title with a trailing newline, or an empty string, so title + orgName puts
     * the organization on its own line.
     */
    private String title;
    protected DirectoryAccount person;
    protected Organization organization;
    /**
     * Kept so onDestroy can cancel the background load.
     */
    private AsyncTask loadAccountTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_directory_view);
        setTitle(R.string.Account_Info);

        Bundle extras = getIntent().getExtras();
        // Example: an accountTitle of " Principal " becomes "Principal\n"; one that validateString
        // rejects gives an empty string.
        title = PLUtil.validateString(extras.getString("accountTitle")) ?
                extras.getString("accountTitle", "").trim() + "\n" : "";
        orgName = getIntent().getStringExtra("orgName");
        String name = extras.getString("name");
        TextView userText = (TextView) findViewById(R.id.headerText);
        userText.setText(PLUtil.apply2LineStyle(name, title + orgName));
        accountID = extras.getInt("id");
        person = DatabaseUtil.queryForId(DirectoryAccount.class, accountID);
        // Staleness is judged by PLUtil.isResourceStale for the ACCOUNT resource under the
        // directory key; a missing record and a stale one both trigger a fetch.
        if (person == null || PLUtil.isResourceStale(PLUtil.Resource.ACCOUNT, accountID, "directory")) {
            // Reload in background behind the loading overlay
            findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);
            loadAccountTask = new LoadAccountTask().execute();
        } else {
            // Show what was in db
            showInfo();
        }
    }

    private class LoadAccountTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            VolleyFuture<JSONObject> future = new VolleyFuture<JSONObject>();
            Api.DirectoryStaffInfoGet(accountID, future);
            JSONObject json = future.getOrNull();
            // If the request yields no JSON, person is left as it was: a stale copy stays and is
            // shown, while null leads to the error dialog.
            if (json != null) {
                if (person != null) {
                    // We had an old version of the staffinfo, so just update its values
                    person.updateFromJson(json);
                } else {
                    // We didn't have anything in the database, so create a new DirectoryAccount
                    person = new DirectoryAccount(json);
                }
                // The update time is recorded only after a successful save, so a failed save
                // leaves the record stale and the next visit fetches again.
                boolean result = DatabaseUtil.createOrUpdate(person);
                if (result) {
                    PLUtil.setUpdatedTime(PLUtil.Resource.ACCOUNT, accountID, "directory");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Null here means there was neither a stored record nor a server response; OK on the
            // dialog closes the screen.
            if (person == null) {
                PLUtil.getAlertDialogBuilder(OrganizationAccountInfo.this)
                        .setMessage(R.string.error_occurred)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                finish();
                            }
                        }).show();
            } else {
                showInfo();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) may interrupt the fetch thread, and a cancelled task never runs
        // onPostExecute, so showInfo is not called on a destroyed screen.
        if (loadAccountTask != null) {
            loadAccountTask.cancel(true);
        }
    }

    public void callPhone(View view) {
        PLUtil.analyticsTrackEvent(this, "Call");
        PLUtil.callPhone(person.getPhone(), this);
    }

    public void sendEmail(View view) {
        PLUtil.analyticsTrackEvent(this, "Email");
        PLUtil.sendEmail(person.getEmail(), this);
    }

    /**
     * Does nothing until an account is loaded; the image is opened from its cached file instead of
     * the URL.
     */
    public void viewImage(View v) {
        if (person != null) {
            PLUtil.viewImage(this, PLUtil.getCachedFile(person.getImage()));
        }
    }

    /**
     * Expects person to be non-null; both callers reach it only with a loaded account.
     */
    protected void showInfo() {
        findViewById(R.id.loading_overlay).setVisibility(View.GONE);
        // If either passed subtitle is missing while the record has it, both title and orgName are
        // replaced from the record, even one that was passed in.
        if ((!PLUtil.validateString(title) && PLUtil.validateString(person.getTitle())) ||
                (!PLUtil.validateString(orgName) && PLUtil.validateString(person.getOrgName()))) {
            // Fill in the header subtitles from the stored account when they were not passed in
            TextView userText = (TextView) findViewById(R.id.headerText);
            title = PLUtil.validateString(person.getTitle()) ? person.getTitle().trim() + "\n" : "";
            orgName = person.getOrgName();
            userText.setText(PLUtil.apply2LineStyle(person.getName(), title + orgName));
        }
        // Set by email, phone, bio, sections and events; the photo alone does not count, so an
        // account with only a photo still shows the empty placeholder.
        boolean hasAnyContent = false;
        if (PLUtil.validateString(person.getEmail())) {
            hasAnyContent = true;
            TextView emailText = (TextView) findViewById(R.id.email);
            emailText.setVisibility(View.VISIBLE);
            findViewById(R.id.email_header).setVisibility(View.VISIBLE);
            emailText.setText(person.getEmail());
        }
        if (PLUtil.validateString(person.getPhone())) {
            hasAnyContent = true;
            TextView phoneText = (TextView) findViewById(R.id.phone);
            phoneText.setVisibility(View.VISIBLE);
            findViewById(R.id.phone_header).setVisibility(View.VISIBLE);
            phoneText.setText(person.getPhone());
        }
        if (PLUtil.validateString(person.getBio())) {
            hasAnyContent = true;
            TextView within = (TextView) findViewById(R.id.bio_content);
            within.setText(person.getBio());
            findViewById(R.id.bio_header).setVisibility(View.VISIBLE);
            findViewById(R.id.bio_content).setVisibility(View.VISIBLE);
        }
        if (PLUtil.validateString(person.getImage())) {
            NetworkImageView personPhoto = (NetworkImageView) findViewById(R.id.profileImage);
            personPhoto.setImageUrl(person.getImage(), NetworkUtil.getSharedImageLoader());
        }
        // A sections string that passes validateString counts as content even when it parses to
        // null or an empty array, which leaves the classes list hidden.
        if (PLUtil.validateString(person.getSections())) {
            JSONArray sections = PLUtil.parseJsonArray(person.getSections());
            if (sections != null && sections.length() != 0) {
                ViewGroup classes = (ViewGroup) findViewById(R.id.classes);
                LayoutInflater inflater = LayoutInflater.from(classes.getContext());
                for (int i = 0; i < sections.length(); i++) {
                    TextView sectionView = (TextView) inflater.inflate(R.layout.new_list_row_oneline, classes, false);
                    sectionView.setText(sections.optJSONObject(i).optString("name"));
                    classes.addView(sectionView);
                    // Dividers go between rows only: three sections give row, divider, row,
                    // divider, row.
                    if (i < sections.length() - 1) {
                        classes.addView(inflater.inflate(R.layout.list_divider_manual, classes, false));
                    }
                }
                classes.setVisibility(View.VISIBLE);
                findViewById(R.id.classes_header).setVisibility(View.VISIBLE);
            }
            hasAnyContent = true;
        }
        if (PLUtil.validateString(person.getCalendarEvents())) {
            JSONArray upcomingEvents = PLUtil.parseJsonArray(person.getCalendarEvents());
            // Unparseable events become an empty list, so the events header still shows with no
            // rows.
            if (upcomingEvents == null) {
                upcomingEvents = new JSONArray();
            }
            hasAnyContent = true;
            ViewGroup events = (ViewGroup) findViewById(R.id.events);
            // Event times are shown in the login organization's time zone, as weekday, month, day
            // and year, then hour, minutes and AM/PM.
            DateTimeFormatter eventDateFormat = DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(PLUtil.getLoginOrgTimezone());
            LayoutInflater inflater = LayoutInflater.from(events.getContext());
            for (int i = 0; i < upcomingEvents.length(); i++) {
                final JSONObject event = upcomingEvents.optJSONObject(i);
                if (event != null) {
                    TextView eventTextView = (TextView) inflater.inflate(R.layout.new_list_row_wrap, events, false);
                    String startDateTimeStr = DateUtil.formatDateTime(DateUtil.parseDateTime(event.optString("startDateTime")), eventDateFormat);
                    eventTextView.setText(PLUtil.apply2LineStyle(event.optString("summary"), startDateTimeStr));
                    eventTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONObject calendars = PLUtil.parseJsonObject(person.getCalendars());
                            // Nothing happens on tap when the account has no parseable calendars
                            // object.
                            if (calendars != null) {
                                PLUtil.analyticsTrackEvent(OrganizationAccountInfo.this, "View event");
                                // The event's calendarID selects its calendar from the stored
                                // calendars object, and the calendar is saved before the event
                                // that refers to it.
                                Cal cal = Cal.fromJSON(calendars.optJSONObject(event.optString("calendarID")));
                                cal.insertOrUpdate();
                                CalendarEvent upcomingEvent = CalendarEvent.fromJSON(event, cal);
                                // Store event
                                DatabaseUtil.createOrUpdate(upcomingEvent);

                                // Pop up the event details
                                Intent intent = new Intent(OrganizationAccountInfo.this, CalendarEventDetail.class);
                                // The detail screen receives only the id of the event saved just
                                // above.
                                intent.putExtra("eventID", upcomingEvent.getId());
                                startActivity(intent);
                            }
                        }
                    });
                    events.addView(eventTextView);
                    if (i < upcomingEvents.length() - 1) {
                        events.addView(inflater.inflate(R.layout.list_divider_manual, events, false));
                    }
                }
            }
            events.setVisibility(View.VISIBLE);
            findViewById(R.id.events_header).setVisibility(View.VISIBLE);
        }
        // android.R.id.empty is revealed only when no section set hasAnyContent.
        if (!hasAnyContent) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getAnalyticsViewTitle() {
        // Fixed name under which this screen is reported to analytics.
        return "Directory - Account Info";
    }
}
