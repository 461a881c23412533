/*
 * Converts between the comma-joined category string kept in storage and a list of ids, and turns a
 * WordPress date string into epoch milliseconds.
 */
package com.symeria.wp_api_v2_client_android.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Codecs of stored values: category ids as "3,7", and WordPress dates.
 */
public class DataConverters {

    /**
     * The ids of a stored category string; empty (and open to additions) for null or "".
     */
    public static List<Long> makeCategoryIdList(String categories) {
        List<Long> ids = new ArrayList<>();
        if (!TextUtils.isEmpty(categories)) {
            for (String id : categories.split(",")) {
                // trim lets "3, 7" read as 3 and 7; an empty or non-numeric piece, as in "3,,7",
                // throws NumberFormatException.
                ids.add(Long.parseLong(id.trim()));
            }
        }
        return ids;
    }

    public static String makeCategoryString(List<Long> categoryIds) {
        // An empty list gives "", which makeCategoryIdList reads back as an empty list.
        return TextUtils.join(",", categoryIds);
    }

    /**
     * Milliseconds of a WordPress date ("2018-05-01T10:00:00", taken as UTC), or -1 when there
     * is none or it can't be read.
     */
    public static long convertWpDateToLong(String date) {
        if (TextUtils.isEmpty(date)) {
            return -1;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Fixed to UTC, so "2018-05-01T10:00:00" gives 1525168800000 whatever the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
