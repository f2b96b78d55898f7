/*
 * CalendarEvent is an ORMLite-persisted calendar event that is built from server JSON, laid out
 * across days for display, exported to the device calendar and formatted as text. Start and end
 * are kept as epoch milliseconds. Local dates and times are read in UTC for all-day events and in
 * the login org timezone otherwise. For all-day events stored through the main parse path, start
 * is UTC midnight and end is one second before the UTC midnight after the last day, so the end
 * date is inclusive. populateEventMap places the event on each day it spans, using withDisplayDate
 * copies for days after the first.
 */
package net.dorrilin.common.model;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.util.ComparisonChain;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

@DatabaseTable(tableName = "CalendarEvent")
public class CalendarEvent implements PLFilter.PLFilterable, Comparable<CalendarEvent>, Serializable {

    /**
     * Matches trailing whitespace only; updateFromJSON strips it from date strings before parsing.
     */
    private static String REGEX_SPACE = "\\s+$";
    @DatabaseField
    private String accounts;
    @DatabaseField
    private boolean allDay;
    @DatabaseField(columnName = "calendarID", foreign = true, foreignAutoRefresh = true)
    private Cal calendar;
    @DatabaseField
    private String description;

    /**
     * The date this instance is displayed on when it differs from the event's start date,
     * as for the later days of a multi-day event; null otherwise.
     */
    public LocalDate displayDate;
    @DatabaseField
    private String documents;
    /**
     * Epoch milliseconds; getEnd wraps it as a UTC DateTime, and for all-day events it normally
     * sits at 23:59:59 UTC of the last day.
     */
    @DatabaseField
    private long end;
    @DatabaseField
    private String eventUrl;
    /**
     * equals and hashCode both dereference this, so it must be set before events are compared or
     * hashed.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;
    @DatabaseField
    private String location;
    @DatabaseField
    private String notes;
    @DatabaseField
    private String rrule;
    @DatabaseField
    private long start;
    @DatabaseField
    private String summary;

    /**
     * Orders by local start date-time, then by summary when two events start at the same moment.
     */
    public int compareTo(CalendarEvent another) {
        return ComparisonChain.start()
                .compare(getLocalStartDateTime(), another.getLocalStartDateTime())
                .compare(getSummary(), another.getSummary())
                .result();
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by id alone, so a withDisplayDate copy equals its original; populateEventMap
        // relies on this to skip duplicates.
        return ((o instanceof CalendarEvent) && this.id.equals(((CalendarEvent) o).id));
    }

    public String getAccounts() {
        return accounts;
    }

    public Intent getAddToDeviceIntent() {
        DateTime start_dt_normalized = getStart().withZone(DateTimeZone.UTC);
        DateTime end_dt_normalized = getEnd().withZone(DateTimeZone.UTC);

        DateTime beginTime;
        DateTime endTime;

        if (this.allDay) {
            // All-day event times are set to midnight (UTC)
            beginTime = start_dt_normalized.withTimeAtStartOfDay();
            // Example: a stored end of 2014-10-06T23:59:59Z becomes 23:59:58, then
            // 2014-10-06T00:00Z. The extra second pulls an end that falls exactly on midnight back
            // into the previous day.
            endTime = end_dt_normalized.minusSeconds(1).withTimeAtStartOfDay();

            // Stored end times are inclusive; for a native calendar an all-day
            // event ends on the day after its last day.
            endTime = endTime.plusDays(1);

            // All-day events need to span midnight to midnight in the same time zone as the device.
            beginTime = beginTime.withZoneRetainFields(DateTimeZone.getDefault());
            // Keeps the 00:00 wall-clock fields but moves them into the device zone, so the device
            // sees local midnights rather than UTC midnights.
            endTime = endTime.withZoneRetainFields(DateTimeZone.getDefault());
        } else {
            beginTime = start_dt_normalized;
            endTime = end_dt_normalized;
        }

        // These locals shadow the start and end fields and hold the adjusted instants in
        // milliseconds.
        long start = beginTime.getMillis();
        long end = endTime.getMillis();
        // The org timezone is sent for both all-day and timed events.
        DateTimeZone timezone = DateUtil.getLoginOrgTimezone();
        String title = getSummary();
        String description = getDescription();
        String eventLocation = getLocation();

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, this.allDay);
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
        intent.putExtra(CalendarContract.Events.TITLE, title);
        intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, timezone.getID());

        // Add recurrence rule
        if (PLUtil.validateString(rrule)) {
            intent.putExtra(CalendarContract.Events.RRULE, rrule);
        }
        return intent;
    }

    public Cal getCalendar() {
        return calendar;
    }

    public void setCalendar(Cal calendar) {
        this.calendar = calendar;
    }

    /**
     * Dereferences calendar, so this requires a calendar to have been set or loaded.
     */
    public int getCalendarColor() {
        return calendar.getColor();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDate getDisplayDate() {
        // Null displayDate means the event is shown on its own local start date.
        return this.displayDate == null ? getLocalStartDate() : this.displayDate;
    }

    public String getDocuments() {
        return documents;
    }

    public DateTime getEnd() {
        return new DateTime(this.end, DateTimeZone.UTC);
    }

    public String getEventUrl() {
        return eventUrl;
    }

    public void setEventUrl(String eventUrl) {
        this.eventUrl = eventUrl;
    }

    @Override
    public String getFilterString() {
        return this.summary;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocalDate getLocalEndDate() {
        return getLocalEndDateTime().toLocalDate();
    }

    /**
     * All-day events are read in UTC because their fields are stored as UTC midnights. Example: an
     * end of 2014-10-06T23:59:59Z gives local end date 2014-10-06, so the last day is included.
     */
    public LocalDateTime getLocalEndDateTime() {
        DateTimeZone tz;
        if (this.isAllDay()) {
            tz = DateTimeZone.UTC;
        } else {
            tz = DateUtil.getLoginOrgTimezone();
        }
        DateTime dt = this.getEnd().withZone(tz);
        return dt.toLocalDateTime();
    }

    public LocalDate getLocalStartDate() {
        return getLocalStartDateTime().toLocalDate();
    }

    public LocalDateTime getLocalStartDateTime() {
        DateTimeZone tz;
        if (this.isAllDay()) {
            tz = DateTimeZone.UTC;
        } else {
            tz = DateUtil.getLoginOrgTimezone();
        }
        DateTime dt = this.getStart().withZone(tz);
        return dt.toLocalDateTime();
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Produces the summary, then the date and time strings on one line, then a blank line, then
     * the notes. Notes are left empty unless validateString accepts them.
     */
    public String getNotesShareString(Context context, String noteString) {
        String date = CalendarEvent.getStreamDateString(context, this.getStart(), this.getEnd(), this.isAllDay());
        String time = CalendarEvent.getStreamTimeString(context, this.getStart(), this.getEnd(), this.isAllDay());
        String notesAppend = "";
        if (PLUtil.validateString(noteString)) {
            notesAppend = noteString;
        }
        return String.format(Locale.US, "%1$s\n%2$s %3$s\n\n%4$s", this.getSummary(), date, time, notesAppend);
    }

    public String getNotesShareString(Context context) {
        return getNotesShareString(context, this.notes);
    }

    public String getRrule() {
        return rrule;
    }

    public void setRrule(String rrule) {
        this.rrule = rrule;
    }

    public DateTime getStart() {
        return new DateTime(this.start, DateTimeZone.UTC);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    /**
     * Walks every local date from the start date through the end date inclusive. The start date is
     * always added, even if end precedes start, because the break test runs only after the first
     * pass. Example: an all-day event stored as 2014-10-05T00:00Z to 2014-10-06T23:59:59Z adds
     * this event under 2014-10-05 and a copy under 2014-10-06. A timed event ending exactly at org
     * midnight also lands on the following date.
     */
    public void populateEventMap(Map<LocalDate, List<CalendarEvent>> eventMap) {
        LocalDate start = this.getLocalStartDate();
        LocalDate end = this.getLocalEndDate();
        LocalDate date = start;
        while (true) {
            if (!eventMap.containsKey(date)) {
                eventMap.put(date, new ArrayList<CalendarEvent>());
            }
            List<CalendarEvent> dayEvents = eventMap.get(date);

            // contains uses id equality, so calling this again with the same map adds nothing
            // twice.
            if (!dayEvents.contains(this)) {
                if (!start.isEqual(date)) {
                    dayEvents.add(this.withDisplayDate(date));
                } else {
                    // The original event represents its start day, so any display date left from
                    // earlier use is cleared.
                    this.displayDate = null;
                    dayEvents.add(this);
                }
            }

            date = date.plusDays(1);
            if (date.isAfter(end)) {
                break;
            }
        }
    }

    @Override
    public String toString() {
        return String.format("<CalendarEvent:%s>", this.id);
    }

    public void updateFromJSON(JSONObject json) {
        updateFromJSON(json, null);
    }

    /**
     * With a null cal, the calendar is looked up by calendarID. If none exists, a Cal holding only
     * that id is created and persisted, so later lookups find it.
     */
    public void updateFromJSON(JSONObject json, Cal cal) {
        DateTime start;
        DateTime end;

        // optString returns an empty string for a missing key, so id is never null after this
        // line.
        this.id = json.optString("eventInstanceID");

        if (cal == null) {
            this.calendar = DatabaseUtil.queryForId(Cal.class, json.optInt("calendarID"));
            if (this.calendar == null) {
                this.calendar = new Cal();
                this.calendar.setId(json.optInt("calendarID"));
                DatabaseUtil.create(this.calendar);
            }
        } else {
            this.calendar = cal;
        }

        this.allDay = json.optBoolean("allDay");

        try {
            DateTimeZone dateTimeZone = this.allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

            // The first attempt parses in UTC for all-day events and in the org timezone
            // otherwise. Any IllegalArgumentException switches to the explicit-offset pattern in
            // the catch block.
            start = DateUtil.parseDateTime(json.optString("startDateTime").replaceAll(REGEX_SPACE, ""), dateTimeZone);
            end = DateUtil.parseDateTime(json.optString("endDateTime").replaceAll(REGEX_SPACE, ""), dateTimeZone);

            // All day events are stored as ending one second before midnight.
            if (this.allDay) {
                // Example: an all-day end parsed as 2014-10-07T00:00Z becomes
                // 2014-10-06T23:59:59Z, making the end date inclusive.
                end = end.minusSeconds(1);
            }
        } catch (IllegalArgumentException ex) {
            start = DateUtil.parseDateTime(json.optString("startDateTime").replaceAll(REGEX_SPACE, ""), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);
            end = DateUtil.parseDateTime(json.optString("endDateTime").replaceAll(REGEX_SPACE, ""), "yyyy-MM-dd HH:mm:ss Z", DateTimeZone.UTC);

            // All day events not starting at 00:00 UTC are moved to the org's local date, kept as UTC.
            if (this.allDay && (start.getHourOfDay() != 0)) {
                // Example with an org zone of UTC-5: a start of 2014-10-05T05:00Z becomes 00:00 in
                // the org zone, then 2014-10-05T00:00Z. An end of 2014-10-06T05:00Z becomes
                // 2014-10-06T00:00Z, then 2014-10-05T23:59:59Z after subtracting a second.
                start = start.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC);
                end = end.withZone(PLUtil.getLoginOrgTimezone()).withZoneRetainFields(DateTimeZone.UTC).minusSeconds(1);
            }
        }

        this.start = start.getMillis();
        this.end = end.getMillis();
        // Missing keys become empty strings rather than nulls, because optString is used.
        this.summary = json.optString("summary");
        this.description = json.optString("description");
        this.location = json.optString("location");
        this.rrule = json.optString("rrule");
        this.accounts = json.optString("accounts");
        this.documents = json.optString("documents");
        this.eventUrl = json.optString("eventUrl");
    }

    /**
     * Copies every persisted field plus the given date, so later days of a multi-day event can
     * carry their own display date without changing the original.
     */
    public CalendarEvent withDisplayDate(LocalDate date) {
        CalendarEvent newInstance = new CalendarEvent();
        newInstance.id = this.id;
        newInstance.calendar = this.calendar;
        newInstance.start = this.start;
        newInstance.end = this.end;
        newInstance.allDay = this.allDay;
        newInstance.summary = this.summary;
        newInstance.description = this.description;
        newInstance.location = this.location;
        newInstance.eventUrl = this.eventUrl;
        newInstance.rrule = this.rrule;
        newInstance.accounts = this.accounts;
        newInstance.documents = this.documents;
        newInstance.notes = this.notes;
        newInstance.displayDate = date;
        return newInstance;
    }

    public static CalendarEvent fromJSON(JSONObject json) {
        return CalendarEvent.fromJSON(json, null);
    }

    /**
     * A null calendar sends updateFromJSON down its database lookup or creation path.
     */
    public static CalendarEvent fromJSON(JSONObject json, Cal calendar) {
        CalendarEvent newInstance = new CalendarEvent();
        newInstance.updateFromJSON(json, calendar);
        return newInstance;
    }

    public static Set<String> getMyEvents() {
        return SettingsManager.getStringSet(Setting.MyEvents);
    }

    public static void setMyEvents(Set<String> events) {
        SettingsManager.setStringSet(Setting.MyEvents, events);
    }

    /**
     * Subtracting one minute from end makes an event ending exactly at midnight, or an all-day end
     * of 23:59:59, count as a single date. Single-date events get one full date. Multi-day all-day
     * events get a range of dates. Multi-day timed events get a range of dates with times.
     */
    public static String getStreamDateString(Context context, DateTime start, DateTime end, boolean allDay) {
        String date;
        DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

        if (DateUtil.isSameDate(start, end.minusMinutes(1), tz)) {
            String startString = DateUtil.formatDateTime(start, "EEEE, MMMM d, yyyy", tz);
            date = startString;
        } else if (allDay) {
            DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
            date = context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), DateUtil.formatDateTime(end, dtf));
        } else {
            DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("EEEE, MMMM d, yyyy - h:mm a").withZone(tz);
            date = context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), DateUtil.formatDateTime(end, dtf));
        }
        return date;
    }

    public static String getStreamTimeString(Context context, DateTime start, DateTime end, boolean allDay) {
        DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();

        // This uses the same one-minute rule as getStreamDateString. Example: 14:00 to 00:00 the
        // next day, in the org zone, counts as the same date and is shown as a range of two times.
        if (DateUtil.isSameDate(start, end.minusMinutes(1), tz)) {
            if (allDay) {
                // e.g. "All Day"
                return context.getString(R.string.all_day);
            } else {
                // e.g. "2:00 PM" or a range of two times
                DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("h:mm a").withZone(tz);
                // A zero-length event shows a single time instead of a range.
                if (start.getMillis() == end.getMillis()) {
                    return DateUtil.formatDateTime(start, dtf);
                } else {
                    return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), DateUtil.formatDateTime(end, dtf));
                }
            }
        } else {
            if (allDay) {
                // e.g. "All Day"
                return context.getString(R.string.all_day);
            } else {
                // A range of two dates, e.g. "Sunday, October 5, 2014" to "Monday, October 6, 2014"
                DateTimeFormatter dtf = org.joda.time.format.DateTimeFormat.forPattern("EEEE, MMMM d, yyyy").withZone(tz);
                return context.getString(R.string.time_range, DateUtil.formatDateTime(start, dtf), DateUtil.formatDateTime(end, dtf));
            }
        }
    }

    /**
     * Returns the day of month of start, e.g. "5" for October 5. It is formatted in UTC for
     * all-day events and in the org timezone otherwise.
     */
    public static String getStreamStartDateNumberString(DateTime start, DateTime end, boolean allDay) {
        DateTimeZone tz = allDay ? DateTimeZone.UTC : PLUtil.getLoginOrgTimezone();
        if (DateUtil.isSameDate(start, end.minusMinutes(1), tz)) {
            return DateUtil.formatDateTime(start, "d", tz);
        } else {
            //e.g. "1"
            if (allDay) {
                return DateUtil.formatDateTime(start, "d", tz);
            } else {
                return DateUtil.formatDateTime(start, "d", tz);
            }
        }
    }
}
