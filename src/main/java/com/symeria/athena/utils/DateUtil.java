/*
 * Formats and parses dates through one shared US-locale SimpleDateFormat and turns an
 * epoch-millisecond timestamp into a relative label. formatPrettyTime picks a label from the
 * elapsed whole minutes, then asks isToday, and only then falls back to formatDateToString with
 * PATTERN_FULL_DATE. The calendar checks use the device's default time zone.
 */
package com.symeria.athena.utils;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    public static final String PATTERN_FULL_DATE = "EE, d MMM yyyy";
    public static final String PATTERN_DATE_TIME = "h:mm a, d MMM yyyy";
    /**
     * Both methods share this one formatter and reapply their pattern and the device's time zone
     * before each use (parsing a zone, such as " UTC", leaves it on the formatter). The result
     * always follows the pattern passed in, never the one left by an earlier call.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("", Locale.US);

    public static String formatDateToString(Date date, @NonNull String pattern) {
        formatter.applyPattern(pattern);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }

    public static Date parseStringToDate(String string, @NonNull String pattern) throws ParseException {
        formatter.applyPattern(pattern);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.parse(string);
    }

    public static String formatPrettyTime(long timeMillis) {
        // Elapsed time is truncated to whole minutes, so 59 seconds gives 0 and "Less than a
        // minute ago", and 90 seconds gives 1 and "A minute ago".
        int relativeTime = (int) ((System.currentTimeMillis() - timeMillis) / 1000) / 60; // In minutes
        String formattedDate;
        final int GREATER_THAN_MINUTE = 1;
        final int ONE_HOUR = 60;

        if (relativeTime == 0) {
            formattedDate = "Less than a minute ago";
        } else if (relativeTime == GREATER_THAN_MINUTE) {
            formattedDate = "A minute ago";
        } else if (relativeTime > GREATER_THAN_MINUTE && relativeTime < ONE_HOUR) {
            formattedDate = relativeTime + " minutes ago";
        } else if (relativeTime / ONE_HOUR == GREATER_THAN_MINUTE) {
            // Reached for 60 to 119 minutes, because integer division by 60 gives 1; from 120
            // minutes on, the label is "Today" only if the time falls on the current calendar day,
            // otherwise it is the full date.
            formattedDate = "One hour ago";
        } else if (isToday(timeMillis)) {
            formattedDate = "Today";
        } else {
            formattedDate = formatDateToString(new Date(timeMillis), PATTERN_FULL_DATE);
        }

        return formattedDate;
    }

    public static boolean isToday(long timeMillis) {
        Calendar today = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(timeMillis));

        return today.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Calendar.add rolls back across the year, so on the first day of a year yesterday is the
     * previous year's last day, which is why YEAR and DAY_OF_YEAR must both match.
     */
    public static boolean isYesterday(long timeMillis) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar date = Calendar.getInstance();
        date.setTime(new Date(timeMillis));

        return yesterday.get(Calendar.YEAR) == date.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
    }
}
