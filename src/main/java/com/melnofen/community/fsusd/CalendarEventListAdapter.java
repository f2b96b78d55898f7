/*
 * Turns a date-keyed map of calendar events into a flat list of rows and binds each row to a view.
 * Rows are day or time headers, event rows, a today header and an optional trailing loading row. A
 * caller sets eventMap, and optionally loading, listView and restoreScrollPosition, then calls
 * update(). update() rebuilds the rows, notifies the list and scrolls to today's header or back to
 * the row that was first visible. onCreateViewHolder picks a layout from the row type, and
 * onBindViewHolder fills in header text or event fields.
 */
package com.melnofen.community.fsusd;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLRecyclerViewAdapter;
import net.dorrilin.common.Setting;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.CalendarEvent;
import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class CalendarEventListAdapter extends PLRecyclerViewAdapter<RecyclerViewRow<Calendar.CalendarEventRowType>, Calendar.CalendarEventViewHolder>
{
    private Context context;

    public boolean loading;
    /**
     * Row index of today's header, or -1 when update() has not placed one; update() scrolls here
     * unless it is restoring the scroll position.
     */
    public int todaysIndex = -1;
    /**
     * update() walks this map in its own iteration order without sorting. Placing the today header
     * before the first later date only works if keys come in ascending order.
     */
    public Map<LocalDate, List<CalendarEvent>> eventMap;
    public ListRecyclerView listView;
    /**
     * One-shot flag: update() reads it once and then sets it back to false.
     */
    public boolean restoreScrollPosition;
    /**
     * Read once when the adapter is built, so a later settings change needs a new adapter.
     */
    public boolean groupByTime = SettingsManager.getBoolean(Setting.GroupEventsByTime, false);
    public CalendarScrollObserver scrollObserver;

    public CalendarEventListAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(Calendar.CalendarEventViewHolder holder, int position)
    {
        // The observer is told the position and current row count before the row is bound.
        if (scrollObserver != null)
            scrollObserver.calendarEventListWillDisplayItem(this, position, getItemCount());

        RecyclerViewRow<Calendar.CalendarEventRowType> holderRow = getRow(position);

        switch (holderRow.type)
        {
            case HEADER:
            case HEADER_TODAY:
            {
                String trailingFormat = "MMM d yyyy";
                String leadingFormat = "EEE";

                // getBestDateTimePattern needs API 18; older devices keep the fixed pattern as
                // written.
                if (Build.VERSION.SDK_INT >= 18)
                    trailingFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), trailingFormat);

                DateTime datetime;

                // LocalDate data marks a whole-day header. Any other data is cast to DateTime, as
                // built for time headers when grouping by time.
                if (holderRow.data instanceof LocalDate)
                    datetime = ((LocalDate)holderRow.data).toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                else
                {
                    datetime = (DateTime)holderRow.data;

                    // A time header at midnight shows only the weekday, as all-day or carried-over
                    // events do. Otherwise the time is added, e.g. "Tue 14:30" or "Tue 2:30 PM".
                    if (!datetime.isEqual(datetime.withTimeAtStartOfDay()))
                        leadingFormat = DateUtil.shouldUse24HourFormat() ? "EEE HH:mm" : "EEE h:mm a";
                }

                holder.headerLeadingTextView.setText(DateUtil.formatDateTime(datetime, leadingFormat, PLUtil.getLoginOrgTimezone()));
                holder.headerTrailingTextView.setText(DateUtil.formatDateTime(datetime, trailingFormat, PLUtil.getLoginOrgTimezone()));
                holder.itemView.setBackgroundColor(PLUtil.getColor(holderRow.type == Calendar.CalendarEventRowType.HEADER_TODAY ? android.R.color.holo_blue_light : R.color.LightDarkerGrey));
                break;
            }
            case EVENT:
            {
                CalendarEvent event = (CalendarEvent)holderRow.data;

                // The circle is recolored only when the calendar color passes
                // PLUtil.validateInteger.
                if (PLUtil.validateInteger(event.getCalendarColor()))
                    holder.circle.setBackgroundColor(event.getCalendarColor());

                Calendar.setupEventTimes(holder, event, event.getDisplayDate());

                holder.summary.setText(event.getSummary());

                String location = event.getLocation();

                // Hiding the view for an empty or invalid location removes the space its row would
                // take.
                if (PLUtil.validateString(location))
                {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(location);
                }
                else
                    holder.location.setVisibility(View.GONE);

                break;
            }
            case LOADING:
            default:
                break;
        }
    }

    @Override
    public Calendar.CalendarEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // viewType is read as an ordinal of CalendarEventRowType, so a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        Calendar.CalendarEventRowType type = Calendar.CalendarEventRowType.values()[viewType];
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;

        switch (type)
        {
            case HEADER_TODAY:
            case HEADER:
            {
                view = inflater.inflate(R.layout.list_header_left_right, parent, false);

                if (type == Calendar.CalendarEventRowType.HEADER_TODAY)
                    view.setBackgroundColor(PLUtil.getColor(android.R.color.holo_blue_light));

                break;
            }
            case LOADING:
                view = inflater.inflate(R.layout.list_row_loading, parent, false);
                break;
            case EVENT:
                view = inflater.inflate(R.layout.event_row, parent, false);
                break;
            default:
                return null;
        }

        return new Calendar.CalendarEventViewHolder(view, type, this);
    }

    public void update()
    {
        // The first visible position must be read before rows are cleared and the list is
        // notified.
        int scrollPosition = restoreScrollPosition && listView != null ? listView.findFirstVisibleItemPosition() : -1;

        rows.clear();

        Set<Map.Entry<LocalDate, List<CalendarEvent>>> entries = eventMap.entrySet();

        todaysIndex = -1;

        LocalDate today = LocalDate.now(DateUtil.getLoginOrgTimezone());

        for (Map.Entry<LocalDate, List<CalendarEvent>> entry : entries)
        {
            LocalDate date = entry.getKey();

            // todaysIndex takes the row count before this date's rows are added, so it points at
            // the header placed for this date.
            if (date.isEqual(today))
                todaysIndex = getItemCount();
            else if (todaysIndex == -1 && date.compareTo(today) == 1)
            {
                // No events today: insert an empty header for today before the first later date
                todaysIndex = getItemCount();
                rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));
            }

            if (groupByTime)
            {
                TreeMap<DateTime, List<CalendarEvent>> timeMap = new TreeMap<>();

                for (CalendarEvent event : entry.getValue())
                {
                    DateTime datetime;
                    LocalDate localDate = event.getLocalStartDate();

                    // All-day events, and events that started on another day, go under midnight of
                    // the list date.
                    if (event.isAllDay() || !localDate.isEqual(date))
                        datetime = date.toDateTimeAtStartOfDay(PLUtil.getLoginOrgTimezone());
                    else
                    {
                        DateTime eventDatetime = event.getStart().withZone(DateUtil.getLoginOrgTimezone());
                        // Rebuilds the key on the list date from hour and minute only, so seconds
                        // are dropped. For example, events at 9:00:00 and 9:00:45 share the 9:00
                        // header.
                        datetime = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), eventDatetime.getHourOfDay(), eventDatetime.getMinuteOfHour(), DateUtil.getLoginOrgTimezone());
                    }

                    List<CalendarEvent> events = timeMap.get(datetime);

                    if (events == null)
                    {
                        events = new ArrayList<>();
                        timeMap.put(datetime, events);
                    }

                    events.add(event);
                }

                for (Map.Entry<DateTime, List<CalendarEvent>> timeEntry : timeMap.entrySet())
                {
                    rows.add(Calendar.CalendarEventRow.headerRow(timeEntry.getKey()));

                    List<CalendarEvent> events = timeEntry.getValue();

                    // Sorting uses CalendarEvent's natural ordering within each time group.
                    Collections.sort(events);

                    for (CalendarEvent event : events)
                        rows.add(Calendar.CalendarEventRow.eventRow(event));
                }
            }
            else
            {
                rows.add(Calendar.CalendarEventRow.headerRow(date));

                for (CalendarEvent event : entry.getValue())
                    rows.add(Calendar.CalendarEventRow.eventRow(event));
            }
        }

        // If every date is before today, today's header goes after them all. An empty map adds no
        // header and leaves todaysIndex at -1.
        if (todaysIndex == -1 && entries.size() > 0)
        {
            todaysIndex = getItemCount();
            rows.add(Calendar.CalendarEventRow.todayHeaderRow(today));
        }

        // The loading row is shown only when there are rows already.
        if (entries.size() > 0 && loading)
            rows.add(Calendar.CalendarEventRow.loadingRow());

        // Unless it is restoring the old position, update() scrolls to today's header.
        if (!restoreScrollPosition)
            scrollPosition = todaysIndex;

        restoreScrollPosition = false;
        notifyDataSetChanged();

        // The scroll runs after notifyDataSetChanged so the target refers to the new rows. With an
        // empty map the target is -1.
        if (listView != null)
            listView.scrollToPosition(scrollPosition);
    }

    public interface CalendarScrollObserver
    {
        void calendarEventListWillDisplayItem(CalendarEventListAdapter adapter, int index, int total);
    }

}
