/*
 * Lays out one week of day cells and keeps their dates, selection, event dots, zone and listener
 * in step. The cells are its own child views, collected only when it is attached to a window and
 * keyed by their integer tag, which serves as the day offset from the week's first day. Setters
 * called before attachment only store their values; onAttachedToWindow then re-applies the stored
 * start date, selection and zone to the collected cells. Whether weeks begin on Sunday or Monday
 * comes from the default Calendar locale.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.dorrilin.common.DateUtil;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalSpinnerWeekView extends LinearLayout {

    private HorizontalDateSpinnerDayView.OnDateClickedListener mListener;
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();
    /**
     * Day cells keyed by their tag offset; this stays empty until onAttachedToWindow runs.
     */
    private SparseArray<HorizontalDateSpinnerDayView> days = new SparseArray<>();
    private LocalDate startDate;
    private LocalDate selectedDate;
    private HorizontalDateSpinner.DataSource dataSource;
    /**
     * Read once per instance from the default locale's Calendar.
     */
    private boolean weekStartsOnSunday = Calendar.getInstance().getFirstDayOfWeek() == Calendar.SUNDAY;

    public HorizontalSpinnerWeekView(Context context) {
        this(context, null);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalSpinnerWeekView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
    }

    private LocalDate firstDayOfWeek(LocalDate date) {
        if (weekStartsOnSunday) {
            if (date.getDayOfWeek() == DateTimeConstants.SUNDAY) {
                return date;
            } else {
                // Joda numbers days Monday 1 to Sunday 7, so this steps back by the weekday number
                // itself: Wednesday 3 goes back three days to Sunday, and Monday goes back one.
                return date.plusDays(DateTimeConstants.MONDAY - date.getDayOfWeek() - 1);
            }
        }

        // Steps back by the weekday number minus one: Sunday 7 goes back six days to Monday, and
        // Monday stays put.
        return date.plusDays(DateTimeConstants.MONDAY - date.dayOfWeek().get());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Gotta get all the children
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof HorizontalDateSpinnerDayView) {
                HorizontalDateSpinnerDayView dayView = (HorizontalDateSpinnerDayView) child;
                // A listener set before attachment is applied here, because
                // setOnDateClickedListener found no cells at that time.
                if (mListener != null) {
                    dayView.setOnDateClickedListener(mListener);
                }
                // The tag must hold an integer string, or parseInt throws; a cell tagged "2" shows
                // the start date plus two days.
                int dayValue = Integer.parseInt((String) dayView.getTag());
                days.put(dayValue, dayView);
            }
        }

        // Now it's done we can update. We do this because this function can get
        // called any old time by the system and date == null may not be set by outside
        // functions yet. We need the views when it's done
        if (startDate != null) {
            // Re-applying the stored start date skips rounding, because it equals itself and is
            // already a week's first day.
            setStartDate(startDate);
        }

        if (selectedDate != null) {
            setSelectedDate(selectedDate);
        }

        setTimeZone(timeZone);
    }

    public void setDataSource(HorizontalDateSpinner.DataSource dataSource) {
        // Takes effect only at the next setStartDate, which is where events are queried.
        this.dataSource = dataSource;
    }

    /**
     * Sets the listener for when a day is clicked in this spinner.
     *
     * @param listener - listener
     */
    public void setOnDateClickedListener(HorizontalDateSpinnerDayView.OnDateClickedListener listener) {
        mListener = listener;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView dayView = days.valueAt(i);
            dayView.setOnDateClickedListener(this.mListener);
        }
    }

    /**
     * Sets the date that is currently selected in the spinner.
     *
     * @param date - date
     */
    public void setSelectedDate(LocalDate date) {
        selectedDate = date;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView dayView = days.valueAt(i);
            // A cell is selected only if its own date matches, so a date outside this week leaves
            // every cell unselected.
            dayView.setDateSelected(dayView.dateIsEqual(date));
        }
    }

    public void setStartDate(LocalDate date) {
        // A date equal to the stored start is treated as already rounded; any other date is
        // rounded back to its week's first day, so a Wednesday becomes that week's Monday or
        // Sunday.
        if (startDate == null || !startDate.equals(date)) {
            startDate = firstDayOfWeek(date);
        }

        for (int i = 0; i < days.size(); i++) {
            int offset = days.keyAt(i);
            // Offsets come from the tags, so each cell's date follows its tag value rather than
            // its place in the layout.
            LocalDate localDate = startDate.plusDays(offset);

            HorizontalDateSpinnerDayView day = days.valueAt(i);
            day.setDate(localDate);

            if (dataSource != null) {
                // Without a data source every cell loses its event dot.
                day.setHasEvents(dataSource.dateHasEvents(localDate));
            } else {
                day.setHasEvents(false);
            }
        }
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        for (int i = 0; i < days.size(); i++) {
            HorizontalDateSpinnerDayView day = days.valueAt(i);
            day.setTimeZone(timeZone);
        }
    }
}
