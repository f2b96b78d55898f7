/*
 * Adapts MonthView's year, month and day calls to Joda LocalDate. setMonth normalizes to the first
 * of the month, passes MonthView the month-of-year minus one, and asks the data source about each
 * day to mark the days that have events; setDataSource reruns that marking. The view listens to
 * its own day taps and forwards them to the delegate as a LocalDate. Callers must pair
 * registerLocaleChanged with unregisterLocaleChanged.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.dorrilin.widget.MonthView;

import org.joda.time.LocalDate;

/**
 * The month grid of the Calendar screen: a MonthView driven by LocalDates, a delegate and a data source
 */
public class CalendarMonthView extends MonthView implements MonthView.DaySelectionListener {

    public interface CalendarMonthViewDelegate {
        void dateSelected(LocalDate date);
    }

    public interface CalendarMonthViewDataSource extends HorizontalDateSpinner.DataSource {
    }

    private LocalDate month;
    private CalendarMonthViewDataSource dataSource;
    private CalendarMonthViewDelegate delegate;

    private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only redraws; the shown month and the event marks stay as they are.
            invalidate();
        }
    };

    public CalendarMonthView(Context context, LocalDate month) {
        super(context);
        setListener(this);
        setMonth(month);
    }

    public void setMonth(LocalDate firstDayOfMonth) {
        // Any day of the month works: the 17th of month 3 becomes the 1st, and MonthView receives
        // month index 2.
        month = firstDayOfMonth.withDayOfMonth(1);
        setMonth(month.getYear(), month.getMonthOfYear() - 1);
        // Without a data source no events are marked; setDataSource calls setMonth again to fill
        // them in.
        if (dataSource != null) {
            // The property's maximum is this month's own length, 28 or 29 for February, so every
            // real day is checked.
            for (int day = 1; day <= month.dayOfMonth().getMaximumValue(); day++) {
                if (dataSource.dateHasEvents(month.withDayOfMonth(day)))
                    addEventToDay(day);
            }
        }
    }

    public void setSelectedDate(LocalDate date) {
        // A date outside the shown month is ignored, and this call leaves the selection unchanged.
        if (date.getYear() == month.getYear() && date.getMonthOfYear() == month.getMonthOfYear())
            setSelectedDay(date.getDayOfMonth());
    }

    public void setDataSource(CalendarMonthViewDataSource dataSource) {
        this.dataSource = dataSource;
        setMonth(month);
    }

    public void setDelegate(CalendarMonthViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onDaySelected(int year, int month, int day) {
        if (delegate != null)
            delegate.dateSelected(new LocalDate(year, month, day));
    }

    public void registerLocaleChanged(Context context) {
        // Only local broadcasts with this action reach the receiver; the manager holds the
        // receiver, and through it this view, until unregisterLocaleChanged.
        LocalBroadcastManager.getInstance(context).registerReceiver(localeReceiver, new IntentFilter("PL_LOCALE_CHANGE"));
    }

    public void unregisterLocaleChanged(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localeReceiver);
    }
}
