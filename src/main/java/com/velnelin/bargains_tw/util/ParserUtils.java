/*
 * Provides static helpers that turn text into identifiers, split comma lists, convert between
 * dates and fixed text formats, join values with a separator and strip phonetic characters from
 * search queries. The date methods all go through a few SimpleDateFormat and Time instances held
 * in static fields. UIUtils formats and re-parses through the yyyy-MM-dd pair to drop the time of
 * day.
 */
package com.velnelin.bargains_tw.util;

import android.text.format.Time;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Various utilities for sanitizing input fields, parsing and formatting dates,
 * and joining strings.
 */
public class ParserUtils {
    private static final String LOG_TAG = ParserUtils.class.getSimpleName();

    // Static utilities and regex patterns

    private static final Pattern sSanitizePattern = Pattern
            .compile("[^a-z0-9-_]");
    private static final Pattern sParenPattern = Pattern.compile("\\(.*?\\)");
    private static final Pattern sCommaPattern = Pattern.compile("\\s*,\\s*");

    private static Time sTime = new Time();

    /**
     * Built without an explicit Locale or TimeZone, so parsing and formatting follow the device
     * defaults; formatting an instant and parsing the text back yields local midnight of that day.
     */
    private static SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private static SimpleDateFormat sDateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    private static SimpleDateFormat sDateTimeSecFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Remove all non-word characters, spaces, or URL-encoded characters from
     * the given string. Parenthesized parts are kept.
     */
    public static String sanitizeId(String input) {
        return sanitizeId(input, false);
    }

    /**
     * Remove all non-word characters, spaces, or URL-encoded characters from
     * the given string. Parenthesized parts are optionally stripped first.
     */
    public static String sanitizeId(String input, boolean stripParen) {
        if (input == null)
            return null;
        if (stripParen) {
            // The non-greedy match removes each parenthesised group on its own, so "a(b)c(d)"
            // becomes "ac" and the c between the groups survives.
            input = sParenPattern.matcher(input).replaceAll("");
        }
        input = input.toLowerCase();

        try {
            // Encoding comes after lowercasing, so its hex escapes are uppercase. The filter below
            // then leaves only their digits: "é" becomes "%C3%A9" and then "39". Without
            // stripping, "Foo Bar(x)" becomes "foo+bar%28x%29" and then "foobar28x29".
            input = URLEncoder.encode(input, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "sanitizeId failed!", e);
        }

        input = sSanitizePattern.matcher(input).replaceAll("");
        return input;
    }

    /**
     * Split the given string of comma-separated values, trimming any extra
     * spaces. Returns empty string array if given CSV string is null.
     */
    public static String[] splitComma(CharSequence input) {
        // Spaces are trimmed only next to commas and trailing empty pieces are dropped: "a , b,c"
        // gives ["a","b","c"], but " a" keeps its leading space.
        return (input == null) ? new String[0] : sCommaPattern.split(input);
    }

    /**
     * Convert a formal RFC 3339 string to milliseconds used internally by
     * {@link android.text.format.Time}.
     */
    public static long parseTime(String time) {
        // Reuses one static Time, so the result reflects the value just parsed; text that is not
        // RFC 3339 makes parse3339 throw.
        sTime.parse3339(time);
        return sTime.toMillis(false);
    }

    public static Date parseDate(String time) throws ParseException {
        return sDateFormat.parse(time);
    }

    public static String formatDate(Date time) {
        return sDateFormat.format(time);
    }

    public static Date parseDateTime(String time) throws ParseException {
        return sDateTimeFormat.parse(time);
    }

    public static String formatDateTime(Date time) {
        return sDateTimeFormat.format(time);
    }

    public static Date parseDateTimeSec(String time) throws ParseException {
        return sDateTimeSecFormat.parse(time);
    }

    public static String formatDateTimeSec(Date time) {
        return sDateTimeSecFormat.format(time);
    }

    /**
     * Places symbol only between elements, never after the last: ["a","b","c"] with ", " gives "a,
     * b, c", an empty array gives "", and a null element appears as "null".
     */
    public static String joinString(String[] args, String symbol) {
        StringBuffer str_buff = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            str_buff.append(String.valueOf(args[i]));
            if (i != args.length - 1)
                str_buff.append(symbol);
        }

        return str_buff.toString();
    }

    /**
     * Same joining rule as the array version, reading each element as text through optString.
     */
    public static String joinString(JSONArray args, String symbol) {
        StringBuffer str_buff = new StringBuffer();
        for (int i = 0; i < args.length(); i++) {
            str_buff.append(String.valueOf(args.optString(i)));
            if (i != args.length() - 1)
                str_buff.append(symbol);
        }

        return str_buff.toString();
    }

    public static String joinString(ArrayList<String> args, String symbol) {
        StringBuffer str_buff = new StringBuffer();
        for (int i = 0; i < args.size(); i++) {
            str_buff.append(String.valueOf(args.get(i)));
            if (i != args.size() - 1)
                str_buff.append(symbol);
        }

        return str_buff.toString();
    }

    /**
     * Removes every occurrence of each listed character, so "ㄅa ㄆ" becomes "a " with its space
     * kept; a null query throws NullPointerException.
     */
    public static String ignoreCharactersForSearchQuery(String searchQuery) {
        for (int i = 0; i < Configs.IGNORE_SEARCH_CHARACTER_LIST.length; i++) {
            searchQuery = searchQuery.replace(Configs.IGNORE_SEARCH_CHARACTER_LIST[i], "");
        }

        return searchQuery;
    }
}
