/*
 * Draws one day cell (day number, weekday abbreviation, a circle behind the number and an event
 * dot) and reports taps on it. Each setter stores its value and redraws at once through
 * updateViews, which formats the date in the stored zone and picks the style by checking the
 * selected flag first, then whether the date is today, then falls back to the plain style. The
 * week view supplies the date, selection, event flag, zone and listener; the cell links back only
 * through that listener.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.innovattic.font.TypefaceManager;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinnerDayView extends RelativeLayout implements View.OnClickListener {

    private TextView dateLabel;
    private CircleView eventDot;
    private CircleView selectionBackground;
    private TextView weekdayLabel;

    private LocalDate date;
    private boolean hasEvents;
    private boolean selected;
    private OnDateClickedListener mListener;
    /**
     * Zone used both for formatting and for deciding which date counts as today.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    public HorizontalDateSpinnerDayView(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinnerDayView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates into this view itself; the four lookups below depend on those ids existing in
        // that layout.
        inflater.inflate(R.layout.horizontal_spinner_day_view, this, true);
        dateLabel = (TextView) findViewById(R.id.day_view_date);
        eventDot = (CircleView) findViewById(R.id.day_view_event_dot);
        selectionBackground = (CircleView) findViewById(R.id.day_view_selection);
        weekdayLabel = (TextView) findViewById(R.id.day_view_weekday);

        setOnClickListener(this);
        setSoundEffectsEnabled(false);
    }

    /**
     * Determines whether or not a specified date is equal to the one in this view.
     *
     * @param date other date to compare
     * @return true if one date is equal to other date
     */
    public boolean dateIsEqual(LocalDate date) {
        // With no date set, the view counts as equal only to null; otherwise the two calendar
        // dates are compared.
        return (this.date != null) ? this.date.isEqual(date) : date == null;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
        updateViews();
    }

    public boolean hasEvents() {
        return hasEvents;
    }

    public boolean isDateSelected() {
        return selected;
    }

    public void setDateSelected(boolean selected) {
        this.selected = selected;
        updateViews();
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            // Passes the cell's date, which stays null until setDate has been called.
            mListener.onDateClicked(date);
        }
    }

    public void setHasEvents(boolean hasEvents) {
        this.hasEvents = hasEvents;
        updateViews();
    }

    public void setOnDateClickedListener(OnDateClickedListener listener) {
        this.mListener = listener;
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;
        updateViews();
    }

    // ------------------------------------------------------------------------
    // Update views
    // ------------------------------------------------------------------------

    private void updateViews() {
        // A cell with no date clears its text and hides both circles, whatever the selected and
        // event flags say.
        if (date == null) {
            dateLabel.setText("");
            weekdayLabel.setText("");
            selectionBackground.setVisibility(INVISIBLE);
            eventDot.setVisibility(INVISIBLE);
            return;
        }

        // Start of the day in the stored zone, so formatting "d" and "E" in that same zone stays
        // on the same calendar day.
        DateTime dateTime = date.toDateTimeAtStartOfDay(timeZone);
        dateLabel.setText(DateUtil.formatDateTime(dateTime, "d", timeZone));
        weekdayLabel.setText(DateUtil.formatDateTime(dateTime, "E", timeZone));

        // Selection wins over today: a selected today gets the black circle, not the grey one.
        if (selected) {
            // Date selected
            selectionBackground.setVisibility(VISIBLE);
            selectionBackground.setColor(PLUtil.getColor(android.R.color.black));
            dateLabel.setTextColor(PLUtil.getColor(android.R.color.white));
            Typeface boldTypeface = TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD);
            dateLabel.setTypeface(boldTypeface);
        } else if (date.isEqual(LocalDate.now(timeZone))) {
            // Today
            selectionBackground.setVisibility(VISIBLE);
            selectionBackground.setColor(PLUtil.getColor(R.color.pl_light_gray));
            dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
            Typeface boldTypeface = TypefaceManager.getInstance().getTypeface("opensans", Typeface.BOLD);
            dateLabel.setTypeface(boldTypeface);
        } else {
            // Normal date
            selectionBackground.setVisibility(INVISIBLE);
            dateLabel.setTextColor(PLUtil.getColor(android.R.color.black));
            Typeface normalTypeface = TypefaceManager.getInstance().getTypeface("opensans", Typeface.NORMAL);
            dateLabel.setTypeface(normalTypeface);
        }
        // The dot does not depend on selection or today, so a selected day with events shows both.
        eventDot.setVisibility(hasEvents ? VISIBLE : INVISIBLE);
    }

    // ------------------------------------------------------------------------
    // Listener classes
    // ------------------------------------------------------------------------

    public interface OnDateClickedListener {

        /**
         * Gets called when a certain day view has been clicked
         *
         * @param date - The clicked day
         */
        void onDateClicked(LocalDate date);
    }
}
