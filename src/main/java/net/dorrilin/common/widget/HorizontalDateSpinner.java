/*
 * Shows a swipeable month strip above a swipeable week strip, both centred on one current date,
 * and reports date changes to a delegate. Each pager has seven pages, and each page's content is
 * worked out from the current date: page p shows the current date moved by p minus three months or
 * weeks. When a swipe settles on another page, the current date moves by that offset and the pager
 * jumps back to the middle page without animation, so the middle page always shows the current
 * date. Day taps, settled swipes and a double tap on the month label all end in onDateClicked,
 * which stores the date, redraws every live page and notifies the delegate.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.innovattic.font.FontTextView;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class HorizontalDateSpinner extends RelativeLayout implements HorizontalDateSpinnerDayView.OnDateClickedListener {

    /**
     * Pages per pager; with MIDDLE_PAGE at 3 this leaves three pages of room on each side of the
     * current date.
     */
    private static final int NUM_PAGES = 7;
    private static final int MIDDLE_PAGE = 3;

    /**
     * The single date both pagers are centred on; every month label and week page is derived from
     * it in updateMonthLabel and updateWeekView.
     */
    private LocalDate currentDate;
    /**
     * Live month labels keyed by pager position, added in instantiateItem and removed in
     * destroyItem, so redraws only reach pages that exist.
     */
    private SparseArray<FontTextView> monthLabels = new SparseArray<>();
    /**
     * Live week pages keyed by pager position, kept the same way as the month labels.
     */
    private SparseArray<HorizontalSpinnerWeekView> weeks = new SparseArray<>();
    private ViewPager monthPager;
    private ViewPager weekPager;
    private DataSource dataSource;
    private Delegate delegate;
    /**
     * Zone used to format month labels and handed to every week view; the constructor assigns it
     * again when it picks today's date.
     */
    private DateTimeZone timeZone = DateUtil.getLoginOrgTimezone();

    public HorizontalDateSpinner(Context context) {
        this(context, null);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDateSpinner(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        // The starting date is today in the login organisation's zone, and the field is assigned
        // once more inside the call.
        this.currentDate = LocalDate.now(timeZone = DateUtil.getLoginOrgTimezone());

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.horizontal_date_spinner, this, true);

        this.monthPager = (ViewPager) this.findViewById(R.id.horizontal_date_spinner_month_pager);
        this.weekPager = (ViewPager) this.findViewById(R.id.horizontal_date_spinner_week_pager);
        this.monthPager.setAdapter(new MonthPagerAdapter());
        this.weekPager.setAdapter(new WeekPagerAdapter());
        // An offscreen limit of seven exceeds the six pages that can lie on one side of any
        // position, so the pager keeps all seven pages alive and the SparseArrays hold every page.
        this.monthPager.setOffscreenPageLimit(NUM_PAGES);
        this.weekPager.setOffscreenPageLimit(NUM_PAGES);
        // Both pagers start on the middle page so the current date has three pages of room in
        // either direction.
        this.monthPager.setCurrentItem(MIDDLE_PAGE);
        this.weekPager.setCurrentItem(MIDDLE_PAGE);

        // The listeners are attached after the initial setCurrentItem calls, so the starting
        // position is set before any listener can react to it.
        this.monthPager.addOnPageChangeListener(new PageChangeListener(true));
        this.weekPager.addOnPageChangeListener(new PageChangeListener(false));
    }

    /**
     * The date that this component is currently displaying.
     *
     * @return the date
     */
    public LocalDate getCurrentDate() {
        return currentDate;
    }

    /**
     * Sets the date that the calendar shows
     */
    public void setCurrentDate(LocalDate date) {
        // The pagers are not moved; the pages are relabelled around the new date instead.
        currentDate = date;
        updateViews();
    }

    /**
     * Should be called if something has changed/loaded in the data source.
     */
    public void notifyDataSetChanged() {
        updateViews();
    }

    @Override
    public void onDateClicked(LocalDate date) {
        // Taps, settled swipes and the month double tap all come through here, so the delegate
        // hears about each of them, after the views are already redrawn.
        setCurrentDate(date);

        if (delegate != null) {
            delegate.onDateClicked(date);
        }
    }

    /**
     * This contains whether or not days have events.
     * <p>
     * If null, then no days will show they have events.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // Redraws at once so each week view holds the new source before it asks its days for
        // events.
        updateViews();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setTimeZone(DateTimeZone timeZone) {
        this.timeZone = timeZone;

        // Existing week views get the zone first so their day cells re-render with it; pages
        // created later receive it in instantiateItem.
        for (int i = 0; i < weeks.size(); i++) {
            HorizontalSpinnerWeekView weekView = weeks.valueAt(i);
            weekView.setTimeZone(timeZone);
        }

        // Setting the same date again only redraws; the stored date itself is not converted to the
        // new zone.
        setCurrentDate(currentDate);
    }

    private void updateMonthLabel(TextView monthLabel, int position) {
        // Position 3 shows the current month, position 0 three months back and position 6 three
        // months ahead.
        LocalDate localDate = currentDate.plusMonths(position - MIDDLE_PAGE);
        DateTime dateTime = localDate.toDateTimeAtStartOfDay(timeZone);
        String label = DateUtil.formatDateTime(dateTime, "MMM yyyy", timeZone);
        monthLabel.setText(label);
    }

    private void updateMonthLabelColors(int position, float offset) {
        // The pager's fractional scroll point, e.g. 3.4 when page 3 is 40% of the way toward page
        // 4.
        float adjustedPos = position + offset;
        for (int i = 0; i < monthLabels.size(); i++) {
            int monthLabelPos = monthLabels.keyAt(i);
            TextView monthLabel = monthLabels.valueAt(i);
            // How far this label sits from the scroll point, in pages, in either direction.
            float monthPosWithOffset = Math.abs(monthLabelPos - adjustedPos);
            // The scale factor is here so that a distance of 0 is black (0x00) and 1.5 is white (0xFF).
            // Making the range smaller gives the user a better sense of progress.
            int scaleFactor = 2; // used on monthPosWithOffset
            int limit = 3;
            // With scale 2 and limit 3 the grey level is floor(distance * 2 / 3 * 255): a distance
            // of 0.5 gives 85 and 1 gives 170.
            int color = (int) Math.floor((scaleFactor * monthPosWithOffset) / (float) limit * 0xFF);
            monthLabel.setTextColor(Color.rgb(color, color, color));
        }
    }

    private void updateViews() {
        // Only positions present in the arrays are updated; pages created later get their labels
        // in instantiateItem.
        for (int i = 0; i < monthLabels.size(); i++) {
            int position = monthLabels.keyAt(i);
            FontTextView monthLabel = monthLabels.valueAt(i);
            updateMonthLabel(monthLabel, position);
        }

        for (int i = 0; i < weeks.size(); i++) {
            int position = weeks.keyAt(i);
            HorizontalSpinnerWeekView weekView = weeks.valueAt(i);
            updateWeekView(weekView, position);
        }
    }

    private void updateWeekView(HorizontalSpinnerWeekView weekView, int position) {
        // Any day inside the target week will do, because setStartDate rounds it back to that
        // week's first day; position 5 passes the date two weeks ahead.
        LocalDate date = currentDate.plusWeeks(position - MIDDLE_PAGE);      // Start from beginning
        // The source is set before the start date because the week view only queries it while
        // assigning dates to its days.
        weekView.setDataSource(dataSource);
        weekView.setStartDate(date);
        // Set after the start date so each day compares the selection against its new date.
        weekView.setSelectedDate(currentDate);
    }

    // ------------------------------------------------------------------------
    // Pager adapters
    // ------------------------------------------------------------------------

    private class MonthPagerAdapter extends PagerAdapter implements View.OnClickListener {

        /**
         * Time of the previous click in milliseconds; it is zero until the first click, which
         * therefore never counts as a double tap.
         */
        private long lastClick = 0;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Removes the page from the array so later redraws skip a removed view.
            monthLabels.delete(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            FontTextView monthLabel = (FontTextView) inflater.inflate(R.layout.horizontal_month_label, container, false);
            monthLabel.setOnClickListener(this);
            monthLabel.setSoundEffectsEnabled(false);
            // The label text comes from this page's position relative to the current date at
            // creation time.
            updateMonthLabel(monthLabel, position);

            container.addView(monthLabel);
            monthLabels.put(position, monthLabel);

            return monthLabel;
        }

        @Override
        public void onClick(View v) {
            // Every click on this view also appears to be considered a click on it's
            // parent view: the view pager. So we need to manually implement our own
            // double-click here. If the user double-clicks, jump to today and don't
            // animate it.
            long curTime = System.currentTimeMillis();
            long timeDiff = curTime - lastClick;
            // Clicks at 1000 and 1400 ms give a gap of 400 and jump to today; since lastClick is
            // updated on every click, a third click within 500 ms jumps again.
            if (lastClick != 0 && timeDiff <= 500) {        // .5 seconds between clicks to fire double-click
                onDateClicked(LocalDate.now(timeZone));
            }
            lastClick = curTime;
        }

        @Override
        public float getPageWidth(int position) {
            return 1f;      // Each view takes up all the width
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's object is the view itself, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    private class WeekPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            weeks.delete(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            HorizontalSpinnerWeekView week = (HorizontalSpinnerWeekView) inflater.inflate(R.layout.horizontal_week_view, container, false);
            // The spinner is the listener, so day taps reach onDateClicked; the week view only
            // hands the listener to its days once it is attached.
            week.setOnDateClickedListener(HorizontalDateSpinner.this);
            week.setTimeZone(timeZone);
            updateWeekView(week, position);
            // Once the container is attached to a window, the week view collects its day children
            // and re-applies the dates set above.
            container.addView(week);
            weeks.put(position, week);

            return week;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        private boolean mMonths;                // Whether this is for the month view or week view
        private boolean mSettling = false;      // Whether the pager is settling to its final position

        PageChangeListener(boolean months) {
            this.mMonths = months;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Any state other than settling, idle included, clears the flag, so only the end of a
            // fling or release can change the date.
            mSettling = (state == ViewPager.SCROLL_STATE_SETTLING);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Label colours follow every scroll frame, dragging included, while the date only
            // changes at the end.
            if (mMonths) {
                updateMonthLabelColors(position, positionOffset);
            }

            if (!mSettling) {
                return;
            }

            // A pixel offset of zero means the pager rests exactly on a page.
            if (positionOffsetPixels == 0) {
                ViewPager pager;
                if (mMonths) {
                    pager = monthPager;
                } else {
                    pager = weekPager;
                }

                // A week swipe that settles on page 4 gives offset 1, moves the current date one
                // week ahead and redraws every page around it, then the pager jumps back to page
                // 3, which now shows that week.
                int offset = pager.getCurrentItem() - MIDDLE_PAGE;
                if (offset != 0) {
                    LocalDate date;
                    if (mMonths) {
                        date = currentDate.plusMonths(offset);
                    } else {
                        date = currentDate.plusWeeks(offset);
                    }
                    // Because updateViews redraws both arrays, a month swipe also moves the week
                    // strip, and a week swipe can change the month labels.
                    HorizontalDateSpinner.this.onDateClicked(date);

                    // Jump immediately shouldn't cause an infinite loop since offsetPixels is 0
                    pager.setCurrentItem(MIDDLE_PAGE, false);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    // ------------------------------------------------------------------------
    // Listener classes
    // ------------------------------------------------------------------------

    public interface DataSource {

        /**
         * Asks whether a certain date has events
         *
         * @param date - date
         * @return whether or not there are events on this date
         */
        boolean dateHasEvents(LocalDate date);
    }

    /**
     * Receives date changes from day taps, settled swipes and the month double tap; setCurrentDate
     * does not call it.
     */
    public interface Delegate {

        /**
         * Gets called when user clicked a date
         *
         * @param date - picked date
         */
        void onDateClicked(LocalDate date);
    }
}
