/*
 * Draws a six-week month calendar as a self-painted view and turns taps into day selections.
 * onDraw scales the canvas by the view size, so every coordinate in COLS, ROWS, DAYS and WEEKS is
 * a fraction of width or height; the text passes scale down by 1000 again so text sizes stay in
 * the tens. A MonthDisplayHelper holds the displayed month and maps days to grid cells, events
 * holds one flag per day of that month, and selected holds the chosen day or null. Taps reach
 * onSingleTapUp through a GestureDetector, which maps the point to a cell, updates selected and
 * reports year, 1-based month and day to the listener.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melnofen.community.fsusd.R;

import org.joda.time.DateTime;

public class MonthView extends View implements GestureDetector.OnGestureListener {
    /**
     * The displayed month, replaced whole by setMonth; its months are 0-based, as
     * MonthDisplayHelper uses Calendar months, so January is 0.
     */
    private MonthDisplayHelper helper;
    /**
     * One flag per day of the displayed month at index day - 1, reallocated whenever the month
     * changes so that flags never carry over.
     */
    private boolean[] events;

    private final float LEFT = .01f;
    private final float RIGHT = .99f;
    private final float TOP = .0f;
    private final float BOTTOM = 1.0f;
    /**
     * Eight vertical grid lines bounding seven day columns, as fractions of width; column c spans
     * COLS[c] to COLS[c + 1].
     */
    private final float[] COLS = {
            0.01f,
            0.143f,
            0.286f,
            0.428f,
            0.571f,
            0.714f,
            0.847f,
            0.99f
    };
    /**
     * Horizontal boundaries as fractions of height: ROWS[0] is the lower edge of the weekday
     * header, and row r of the helper spans ROWS[r] to ROWS[r + 1].
     */
    private final float[] ROWS = {
            0.07f,
            0.225f,
            0.38f,
            0.535f,
            0.69f,
            0.845f,
            1.0f
    };
    /**
     * Horizontal text centers of the seven columns, used with center-aligned paints.
     */
    private final float[] DAYS = {
            0.0714f,
            0.214f,
            0.357f,
            0.5f,
            0.643f,
            0.786f,
            0.918f
    };
    /**
     * Text baselines of the six week rows; event dots sit .03 below each one.
     */
    private final float[] WEEKS = {
            0.167f,
            0.322f,
            0.477f,
            0.632f,
            0.787f,
            0.942f
    };
    private Paint paintMediumBlack;
    private Paint paintThinBlack;
    private Paint paintGray;
    private Paint paintDaysOfTheWeek;
    private Paint paintDays;
    private Paint paintOutOfRange;
    private Paint paintSelectedText;
    private Paint paintToday;
    private Paint paintTodayBackground;
    private Paint paintSelectedBackground;
    private Paint paintEvent;
    private Bitmap ic_today;
    private Matrix mtx_today;
    private float ic_today_scale;
    /**
     * Day number within the displayed month that is highlighted, or null for none.
     */
    private Integer selected;
    private GestureDetector swipe_detector;
    /**
     * Midnight of the construction day; it is assigned only in the constructor and is never
     * refreshed.
     */
    private DateTime today;
    private DaySelectionListener listener;

    public MonthView(Context context) {
        this(context, null);
    }

    /**
     * Derived from today rather than from helper, so it returns the first day of the current
     * calendar month whatever setMonth has shown.
     */
    public DateTime getCurrentMonth()
    {
        return today.withDayOfMonth(1);
    }

    public void setListener(DaySelectionListener listener)
    {
        this.listener = listener;
    }
    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);

        swipe_detector = new GestureDetector(getContext(), this);
        today = DateTime.now().withTimeAtStartOfDay();
        // Decoded before initDrawingTools runs, because that method divides by the bitmap's width
        // to get ic_today_scale.
        ic_today = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.calendar_widget_today);
        mtx_today = new Matrix();
        // Joda months run 1 to 12 while MonthDisplayHelper expects 0 to 11, hence the - 1.
        helper = new MonthDisplayHelper(today.getYear(), today.getMonthOfYear() - 1);
        events = new boolean[helper.getNumberOfDaysInMonth()];

        initDrawingTools();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing goes into an offscreen layer; the restore at the end composites it and also
        // undoes the scale below.
        canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), null);
        // After this, (1, 1) is the bottom-right corner of the view, so all layout constants are
        // fractions.
        canvas.scale(getWidth(), getHeight());

        // The today and selection backgrounds are drawn before the day numbers so the text lands
        // on top of them.
        drawGrid(canvas);
        drawHeader(canvas);
        drawToday(canvas);
        drawSelected(canvas);
        drawDays(canvas);
        drawEventIndicators(canvas);

        canvas.restore();
    }

    private void drawEventIndicators(Canvas canvas) {
        for (int row = 0; row < 6; row++)
        {
            // Each row holds seven day numbers, including spill-over days of the adjacent months;
            // isWithinCurrentMonth skips those, which also keeps nums[day] - 1 inside events.
            int[] nums = helper.getDigitsForRow(row);
            for (int day = 0; day < nums.length; day++)
            {
                if (helper.isWithinCurrentMonth(row,day) && events[nums[day] - 1])
                {
                    // Small dot centered in the column, .03 of the height below the day's
                    // baseline.
                    canvas.drawCircle(DAYS[day], WEEKS[row] + .03f, .0075f, paintEvent);
                }
            }
        }
    }

    private void drawSelected(Canvas canvas)
    {
        if (selected != null)
        {
            // selected is a day of the displayed month; setMonth and spill-over taps reset it to
            // null.
            int row = helper.getRowOf(selected);
            int col = helper.getColumnOf(selected);
            // Because ROWS[0] is the header's lower edge, helper row r maps to ROWS[r] through
            // ROWS[r + 1].
            RectF rect = new RectF(COLS[col], ROWS[row], COLS[col + 1], ROWS[row + 1]);
            canvas.drawRect(rect, paintSelectedBackground);
        }
    }

    private void drawToday(Canvas canvas)
    {
        // Highlights only when the displayed month is today's month; both sides compare 0-based
        // months.
        if (helper.getYear() == today.getYear() && helper.getMonth() == today.getMonthOfYear() - 1)
        {
            int row = helper.getRowOf(today.getDayOfMonth());
            int col = helper.getColumnOf(today.getDayOfMonth());
            RectF rect = new RectF(COLS[col], ROWS[row], COLS[col + 1], ROWS[row + 1]);
            canvas.drawRect(rect, paintTodayBackground);
        }
    }

    private void drawDays(Canvas canvas)
    {
        // Text sizes are multiplied by 1000 while the canvas is scaled by .001, so a .05 size is
        // drawn as 50 in the shrunken space. The original sizes are restored afterwards because
        // the same paints are used on later frames.
        float oldTextSize = paintDays.getTextSize();
        float oldOutTextSize = paintOutOfRange.getTextSize();
        float oldSelTextSize = paintSelectedText.getTextSize();
        canvas.save();
        canvas.scale(.001f, .001f);
        paintDays.setTextSize(oldTextSize * 1000);
        paintOutOfRange.setTextSize(oldOutTextSize * 1000);
        paintSelectedText.setTextSize(oldSelTextSize * 1000);

        // Computed against the displayed month's layout, and only used below together with the
        // year and month check.
        int todayRow = helper.getRowOf(today.getDayOfMonth());
        int todayCol = helper.getColumnOf(today.getDayOfMonth());
        for (int row = 0; row < 6; row++)
        {
            int[] nums = helper.getDigitsForRow(row);
            for (int x = 0; x < nums.length; x++)
            {
                Paint paint = paintDays;
                // Spill-over days from adjacent months take the gray paint and are never
                // highlighted, even if their number equals selected.
                if (!helper.isWithinCurrentMonth(row, x))
                {
                    paint = paintOutOfRange;
                }
                else if (selected != null && nums[x] == selected ||
                        (todayRow == row &&
                                todayCol == x &&
                                helper.getMonth() == today.getMonthOfYear() - 1 &&
                                helper.getYear() == today.getYear()))
                {
                    // White text is used on both the selected cell and today's cell, to match the
                    // colored backgrounds drawn earlier.
                    paint = paintSelectedText;
                }
                // Positions are multiplied by 1000 to undo the .001 canvas scale.
                canvas.drawText(String.valueOf(nums[x]), DAYS[x] * 1000, WEEKS[row] * 1000, paint);
            }
        }

        canvas.restore();
        paintDays.setTextSize(oldTextSize);
        paintOutOfRange.setTextSize(oldOutTextSize);
        paintSelectedText.setTextSize(oldSelTextSize);
    }

    private void drawHeader(Canvas canvas)
    {
        float oldTextSize = paintDaysOfTheWeek.getTextSize();
        canvas.save();
        canvas.scale(.001f, .001f);
        paintDaysOfTheWeek.setTextSize(oldTextSize * 1000);
        // A baseline of 50 in the shrunken space is .05 of the height, just above the header line
        // at .07.
        canvas.drawText("Sun", DAYS[0] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Mon", DAYS[1] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Tues", DAYS[2] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Wed", DAYS[3] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Thur", DAYS[4] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Fri", DAYS[5] * 1000, 50, paintDaysOfTheWeek);
        canvas.drawText("Sat", DAYS[6] * 1000, 50, paintDaysOfTheWeek);
        canvas.restore();
        paintDaysOfTheWeek.setTextSize(oldTextSize);
        // Drawn after restore, so these are unit coordinates: one line along the top edge and one
        // at ROWS[0].
        canvas.drawLine(.01f, .0f, .99f, .0f, paintMediumBlack);
        canvas.drawLine(.01f, .07f, .99f, .07f, paintMediumBlack);
    }

    /**
     * Draws the eight column lines at full height, the row lines from ROWS[1] down, and the bottom
     * edge; the top edge and the ROWS[0] line come from drawHeader with the thicker paint.
     */
    private void drawGrid(Canvas canvas)
    {
        //columns
        canvas.drawLine(COLS[0], TOP, COLS[0], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[1], TOP, COLS[1], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[2], TOP, COLS[2], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[3], TOP, COLS[3], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[4], TOP, COLS[4], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[5], TOP, COLS[5], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[6], TOP, COLS[6], BOTTOM, paintThinBlack);
        canvas.drawLine(COLS[7], TOP, COLS[7], BOTTOM, paintThinBlack);


        //rows
        canvas.drawLine(LEFT, ROWS[1], RIGHT, ROWS[1], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[2], RIGHT, ROWS[2], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[3], RIGHT, ROWS[3], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[4], RIGHT, ROWS[4], paintThinBlack);
        canvas.drawLine(LEFT, ROWS[5], RIGHT, ROWS[5], paintThinBlack);

        //bottom
        canvas.drawLine(LEFT, BOTTOM, RIGHT, BOTTOM, paintThinBlack);
    }

    /**
     * Every touch goes to the detector, whose single-tap callback does the selection.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return swipe_detector.onTouchEvent(event);
    }

    /**
     * Returning true claims the gesture at ACTION_DOWN; without it the view would get no further
     * events and onSingleTapUp would not fire.
     */
    public boolean onDown(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) { }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) { }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        /** Get view size */
        float right = getWidth();
        float bottom = getHeight();
        // Normalizes the tap into the same unit space as the drawing constants.
        float x = motionEvent.getX() / right;
        float y = motionEvent.getY() / bottom;
        int col = -1;
        int row = -1;

        //Check if within the day grid (below the header)
        if (y < ROWS[0] || y > BOTTOM || x < LEFT || x > RIGHT)
        {
            // Taps on the weekday header or in the side margins are not handled.
            return false;
        }

        //Check which row
        for (int r = 0; r < ROWS.length; r++)
        {
            // The first boundary below the tap closes its row: y = 0.3 is not below 0.07 or 0.225
            // but is below 0.38 at r = 2, giving row 1.
            if (y < ROWS[r])
            {
                row = r - 1;
                break;
            }
        }

        //Check which column
        for (int c = 0; c < COLS.length; c++)
        {
            // Columns work the same way: x = 0.5 first falls below COLS[4] = 0.571, giving column
            // 3.
            if (x < COLS[c])
            {
                col = c - 1;
                break;
            }
        }

        // For a spill-over cell this is the adjacent month's day number, for example 30 in the
        // first row.
        int day = helper.getDayAt(row, col);
        int month = helper.getMonth();
        int year = helper.getYear();
        if (!helper.isWithinCurrentMonth(row, col))
        {
            // Spill-over cells in the first row belong to the previous month and later ones to the
            // next month. The helper is stepped there to read that month and year, then stepped
            // back, so the displayed month does not change.
            if (row == 0)
            {
                helper.previousMonth();
                month = helper.getMonth();
                year = helper.getYear();
                helper.nextMonth();
            }
            else
            {
                helper.nextMonth();
                month = helper.getMonth();
                year = helper.getYear();
                helper.previousMonth();
            }
            invalidate();
        }

        if (listener != null)
        {
            // month is 0-based from the helper, so + 1 reports January as 1.
            listener.onDaySelected(year, month + 1, day);
        }
        // A spill-over tap clears the selection instead of highlighting a number from another
        // month.
        selected = helper.isWithinCurrentMonth(row, col) ? day : null;
        invalidate();
        return true;
    }

    /**
     * Sizes and stroke widths are in unit coordinates because onDraw scales the canvas. Paints
     * built with the copy constructor inherit the bold, centered base and then override color or
     * size.
     */
    void initDrawingTools() {
        // Paint for a standard black fonts
        Paint paintFontBlack = new Paint();
        paintFontBlack.setColor(Color.BLACK);
        paintFontBlack.setAntiAlias(true);
        paintFontBlack.setTypeface(Typeface.DEFAULT_BOLD);
        paintFontBlack.setTextAlign(Paint.Align.CENTER);
        paintFontBlack.setTextSize(.06f);
        paintFontBlack.setTextScaleX(.8f);

        paintDaysOfTheWeek = new Paint(paintFontBlack);
        paintDaysOfTheWeek.setAntiAlias(true);
        paintDaysOfTheWeek.setTextAlign(Paint.Align.CENTER);
        paintDaysOfTheWeek.setColor(Color.rgb(102,102,102));
        paintDaysOfTheWeek.setTextSize(0.04f);
        paintDaysOfTheWeek.setLinearText(true);

        paintDays = new Paint(paintDaysOfTheWeek);
        paintDays.setTextSize(0.05f);
        paintDays.setLinearText(true);

        paintOutOfRange = new Paint(paintDays);
        paintOutOfRange.setColor(Color.rgb(170,170,170));
        paintOutOfRange.setLinearText(true);
        // Paint for medium grid line
        paintMediumBlack = new Paint();
        paintMediumBlack.setColor(Color.BLACK);
        paintMediumBlack.setAntiAlias(true);
        paintMediumBlack.setStrokeWidth(0.006f);
        paintMediumBlack.setStyle(Paint.Style.STROKE);
        paintMediumBlack.setStrokeCap(Paint.Cap.BUTT);
        // Paint for thin grid line
        paintThinBlack = new Paint(paintMediumBlack);
        paintThinBlack.setStrokeWidth(0.003f);
        // Paint for tinted mark
        paintGray = new Paint();
        paintGray.setAntiAlias(true);
        paintGray.setColor(Color.argb(68, 136, 136, 136));
        paintGray.setStyle(Paint.Style.FILL);

        paintToday = new Paint();
        paintToday.setAntiAlias(true);
        paintToday.setFilterBitmap(true);

        // Scales the icon so its width becomes .2 of the unit width; for example, a 100-pixel-wide
        // bitmap gives .002.
        ic_today_scale = (1.0f / ic_today.getWidth()) * 0.2f;

        mtx_today.setScale(ic_today_scale, ic_today_scale);

        paintSelectedText = new Paint(paintDays);
        paintSelectedText.setColor(Color.WHITE);

        paintTodayBackground = new Paint(paintGray);
        paintTodayBackground.setColor(getResources().getColor(android.R.color.holo_blue_light));

        paintSelectedBackground = new Paint(paintGray);
        paintSelectedBackground.setColor(getResources().getColor(R.color.LightDarkerGrey));

        paintEvent = new Paint();
        paintEvent.setColor(Color.argb(136,68,68,68));
        paintEvent.setStyle(Paint.Style.FILL_AND_STROKE);
        paintEvent.setAntiAlias(true);
    }

    /**
     * day is 1-based, and values above the month length are ignored; this does not invalidate, so
     * the dot appears on the next redraw.
     */
    public void addEventToDay(int day)
    {
        if (day <= helper.getNumberOfDaysInMonth())
            events[day - 1] = true;
    }

    /**
     * Clears every flag in place and redraws.
     */
    public void clearEvents()
    {
        for (int i = 0; i < events.length; i++)
        {
            events[i] = false;
        }
        invalidate();
    }

    /**
     * month is 0-based, as MonthDisplayHelper expects; the selection and all event flags are
     * dropped along with the old month.
     */
    public void setMonth(int year, int month)
    {
        helper = new MonthDisplayHelper(year, month);
        selected = null;
        events = new boolean[helper.getNumberOfDaysInMonth()];
        invalidate();
    }

    public String getMonthAndYear()
    {
        // Long localized month name followed by the year number; month 0 yields the long name for
        // January.
        return String.format("%1$s %2$s", DateUtils.getMonthString(helper.getMonth(), DateUtils.LENGTH_LONG), helper.getYear());
    }

    /**
     * day is a day of the displayed month, and it stays highlighted until the month changes or a
     * spill-over day is tapped.
     */
    public void setSelectedDay(int day)
    {
        selected = day;
        invalidate();
    }

    /**
     * Receives taps on any grid cell, spill-over days included, with a 1-based month.
     */
    public interface DaySelectionListener {
        public void onDaySelected(int year, int month, int day);
    }
}
