/*
 * Static helpers that format and parse Joda DateTime values against fixed API patterns and report
 * whether the device uses a 24-hour clock. The shorter overloads fill in a default pattern or the
 * zone from PLUtil.getLoginOrgTimezone and then delegate to the three-argument forms. When the
 * full pattern matches, a parsed value is returned in UTC.
 */
package net.dorrilin.common;

import android.content.Context;
import android.text.format.DateFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DateUtil {
    private DateUtil(){}

    public static final String apiDateFormat = "yyyy-MM-dd";
    public static final String apiDateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * The trailing Z makes Joda print or read a numeric offset such as +0100 after the time.
     */
    public static final String apiDateTimeTimezoneFormat = apiDateTimeFormat + " Z";

    public static String formatDateTime(DateTime dt, String format) {
        return formatDateTime(dt, format, PLUtil.getLoginOrgTimezone());
    }
    public static String formatDateTime(DateTime dt, DateTimeFormatter formatter){
        return dt.toString(formatter);
    }
    public static String formatDateTime(DateTime dt, String format, DateTimeZone timezone) {
        return formatDateTime(dt, DateTimeFormat.forPattern(format).withZone(timezone));
    }

    /**
     * Reads the stored Timezone setting and falls back to the device default zone when
     * PLUtil.validateString rejects it. DateTimeZone.forID throws IllegalArgumentException for an
     * unknown ID.
     */
    public static DateTimeZone getLoginOrgTimezone(){
        String tz = SettingsManager.getString(Setting.Timezone, "");
        if(PLUtil.validateString(tz))
            return DateTimeZone.forID(tz);
        return DateTimeZone.getDefault();
    }

    /**
     * Compares calendar days, not instants. Both values are moved to the given zone, or kept in
     * their own zones when it is null, and then truncated to start of day. Example: 23:30 UTC and
     * 00:30 UTC the next day become 00:30 and 01:30 on the same day in a zone one hour ahead, so
     * they match.
     */
    public static boolean isSameDate(DateTime dt1, DateTime dt2, DateTimeZone timezone){
        if(timezone != null){
            dt1 = dt1.withZone(timezone);
            dt2 = dt2.withZone(timezone);
        }
        return dt1.withTimeAtStartOfDay().isEqual(dt2.withTimeAtStartOfDay());
    }

    public static DateTime parseDateTime(String dt, String format) {
        return parseDateTime(dt, format, PLUtil.getLoginOrgTimezone());
    }
    public static DateTime parseDateTime(String dt, DateTimeZone timezone) {
        return parseDateTime(dt, DateUtil.apiDateTimeFormat, timezone);
    }
    /**
     * Reads dt as wall time in the given zone and converts it to UTC. On any failure it retries
     * with only the text before the first space as a yyyy-MM-dd date and returns midnight in the
     * given zone rather than UTC. If that retry also fails, its exception propagates.
     */
    public static DateTime parseDateTime(String dt, String format, DateTimeZone timezone) {
        try{
            return DateTimeFormat.forPattern(format).withZone(timezone).parseDateTime(dt).withZone(DateTimeZone.UTC);
        } catch(Exception e) {
            return DateTimeFormat.forPattern(apiDateFormat).withZone(timezone)
                    .parseLocalDate(dt.split(" ")[0]).toDateTimeAtStartOfDay(timezone);
        }
    }
    public static DateTime parseDateTime(String dt){ return parseDateTime(dt, apiDateTimeFormat, PLUtil.getLoginOrgTimezone()); }

    /**
     * Only IllegalArgumentException, which Joda throws for text that does not match the pattern,
     * triggers the retry with alt_format. That retry goes through parseDateTime and so also gets
     * its date-only fallback.
     */
    public static DateTime parseDateTimeFallback(String dt, String format, DateTimeZone timezone, String alt_format) {
        try {
            return DateTimeFormat.forPattern(format).withZone(timezone).parseDateTime(dt).withZone(DateTimeZone.UTC);
        } catch(IllegalArgumentException e) {
            return parseDateTime(dt, alt_format, timezone);
        }
    }

    /**
     * Uses the application context from PLApplication, so it can be called without an activity.
     */
    public static boolean shouldUse24HourFormat(){
        return shouldUse24HourFormat(PLApplication.getContext());
    }
    public static boolean shouldUse24HourFormat(Context context){
        return DateFormat.is24HourFormat(context);
    }
}
