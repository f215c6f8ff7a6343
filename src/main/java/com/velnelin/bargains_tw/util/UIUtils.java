/*
 * Offers presentation helpers: colour brightness, platform and screen-size checks, locale-based
 * string choice, dp and pixel conversion, opening links, and turning sale start and end timestamps
 * into a start state or a countdown label. Timestamps are seconds since the epoch, and -1 marks a
 * missing value. The bargain methods compare whole calendar days by formatting through ParserUtils
 * and parsing back. The e-shopping methods pick their state by exact instants, and both countdowns
 * build their labels from day counts.
 */
package com.velnelin.bargains_tw.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

/**
 * An assortment of UI helpers.
 */
public class UIUtils {
    private static final String LOG_TAG = UIUtils.class.getSimpleName();
    private static final int BRIGHTNESS_THRESHOLD = 130;

    /**
     * Calculate whether a color is light or dark, based on a commonly known
     * brightness formula.
     * 
     * @return {@code true} if rgb is dark.
     */
    public static boolean isColorDark(int rgb) {
        // Weights of 30, 59 and 11 percent with integer division and an inclusive threshold: pure
        // red gives 76 and is dark, white gives 255 and is light, and grey 130 gives exactly 130
        // and counts as dark.
        return ((30 * Color.red(rgb) + 59 * Color.green(rgb) + 11 * Color
                .blue(rgb)) / 100) <= BRIGHTNESS_THRESHOLD;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Only the XLARGE size bucket counts as a tablet; LARGE screens return false.
     */
    public static boolean isTablet(Context context) {
        int screenSize =
                context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb() && isTablet(context);
    }

    public static boolean isICSTablet(Context context) {
        return isIceCreamSandwich() && isTablet(context);
    }
    
    /**
     * Returns the raw size bucket bits, for comparison with the Configuration.SCREENLAYOUT_SIZE_*
     * constants.
     */
    public static int getScreenSize(Context context) {
        return context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Return current epoch time.
     */
    public static long getCurrentTime(Context context) {
        // The context argument is not used.
        return System.currentTimeMillis();
    }

    /**
     * Locale equality covers language and country, so only zh_TW and zh_CN pick a Chinese string.
     * Each prefers its own variant and falls back to the other Chinese one when empty. Any other
     * locale, or two empty Chinese strings, yields en, which may itself be null or empty.
     */
    public static String getBestLocaleString(Locale locale, String en,
            String zh_TW, String zh_CN) {
        String localeString = null;
        if (Locale.TRADITIONAL_CHINESE.equals(locale)) {
            localeString = zh_TW;
            if (TextUtils.isEmpty(localeString))
                localeString = zh_CN;
        }
        if (Locale.SIMPLIFIED_CHINESE.equals(locale)) {
            localeString = zh_CN;
            if (TextUtils.isEmpty(localeString))
                localeString = zh_TW;
        }
        if (TextUtils.isEmpty(localeString))
            localeString = en;

        return localeString;
    }

    public static String getDateString(long time) {
        String date_string = "";
        // time is in seconds and is scaled to milliseconds below; -1 is treated as no date and
        // gives an empty string.
        if (time == -1)
            return "";

        Date date = new Date(time * 1000L);
        date_string = ParserUtils.formatDate(date);
        return date_string;
    }

    public static String getDateTimeString(long time) {
        String dateTime_string = "";
        if (time == -1)
            return "";

        Date date = new Date(time * 1000L);
        dateTime_string = ParserUtils.formatDateTime(date);
        return dateTime_string;
    }

    /**
     * Day granularity comes from formatting each instant as yyyy-MM-dd in the local zone and
     * parsing it back to that day's midnight. So a sale starting at 23:00 today is already
     * ALREADY_START at 09:00, and one ending today stays ALREADY_START until the date changes.
     */
    public static Configs.IS_START isBargainStart(long batch_start, long batch_end) {
        Date now = new Date();
        Configs.IS_START isStart;
        Date date_start;
        Date date_end;

        try {
            date_start = new Date(batch_start * 1000L);
            date_end = new Date(batch_end * 1000L);

            Date nowDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(now));
            Date startDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(date_start));
            Date endDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(date_end));

            // The start day is on or before today; the sale counts as ended only when its end day
            // is strictly earlier than today.
            if (!startDate_without_time.after(nowDate_without_time)) {
                if (endDate_without_time.before(nowDate_without_time)) {
                    isStart = Configs.IS_START.ALREADY_END;
                }
                else {
                    isStart = Configs.IS_START.ALREADY_START;
                }
            }
            else {
                isStart = Configs.IS_START.NOT_START;
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            isStart = Configs.IS_START.NOT_START;
        }

        return isStart;
    }

    public static String getBargainsDateCountdown(long batch_start, long batch_end) {
        Date now = new Date();
        String date_countdown;
        Date date_start;
        Date date_end;
        double countDown;
        double willStart;

        try {
            date_start = new Date(batch_start * 1000L);
            date_end = new Date(batch_end * 1000L);

            Date nowDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(now));
            Date startDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(date_start));
            Date endDate_without_time =
                    ParserUtils.parseDate(ParserUtils.formatDate(date_end));

            // The long difference is divided as integers before it is stored, so partial days are
            // dropped; with midnights two days apart the result is 2.
            countDown =
                    (endDate_without_time.getTime() - nowDate_without_time
                            .getTime()) / (1000 * 60 * 60 * 24);
            willStart =
                    (startDate_without_time.getTime() - nowDate_without_time
                            .getTime()) / (1000 * 60 * 60 * 24);

            if (!startDate_without_time.after(nowDate_without_time)) {
                if (endDate_without_time.before(nowDate_without_time)) {
                    // "已結束" means ended.
                    date_countdown = "已結束";
                }
                else if (endDate_without_time
                        .equals(nowDate_without_time)) {
                    // On the end day itself the difference is 0, so the label is fixed at one day
                    // left instead of showing zero.
                    date_countdown = "已開始 剩 1 天";
                }
                else {
                    // An end day two days after today gives "已開始 剩 2 天", meaning started with 2
                    // days left.
                    date_countdown = "已開始 剩 " + (int) countDown + " 天";
                }
            }
            else {
                // A start day three days ahead gives "未開始 再 3 天", meaning not started with 3 more
                // days.
                date_countdown = "未開始" + " 再 " + (int) willStart + " 天";
            }

        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            // Any failure yields an empty label rather than an exception.
            date_countdown = "";
        }

        return date_countdown;
    }

    /**
     * Two -1 timestamps mean no period and count as already started. Otherwise the state compares
     * exact instants with now, not calendar days, so a sale starting at 20:00 today is NOT_START
     * at 09:00.
     */
    public static Configs.IS_START isEShoppingStart(long batch_start,
            long batch_end) {
        Date now = new Date();
        Configs.IS_START isStart;
        Date date_start;
        Date date_end;

        try {
            if(batch_start == -1 && batch_end == -1) {
                isStart = Configs.IS_START.ALREADY_START;
            } else {
                date_start = new Date(batch_start * 1000L);
                date_end = new Date(batch_end * 1000L);

                if (!date_start.after(now)) {
                    if (date_end.before(now)) {
                        isStart = Configs.IS_START.ALREADY_END;
                    } else {
                        isStart = Configs.IS_START.ALREADY_START;
                    }
                }
                else {
                    isStart = Configs.IS_START.NOT_START;
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            isStart = Configs.IS_START.NOT_START;
        }

        return isStart;
    }

    /**
     * Uses the same labels and day counts as getBargainsDateCountdown, and two -1 timestamps give
     * "". The branch, though, is chosen by exact instants, as in isEShoppingStart.
     */
    public static String getEShoppingsDateCountdown(long batch_start, long batch_end) {
        Date now = new Date();
        String date_countdown = "";
        Date date_start;
        Date date_end;
        double countDown;
        double willStart;

        try {
            if(batch_start == -1 && batch_end == -1) {
                date_countdown = "";
            } else {
                date_start = new Date(batch_start * 1000L);
                date_end = new Date(batch_end * 1000L);

                Date nowDate_without_time =
                        ParserUtils.parseDate(ParserUtils.formatDate(now));
                Date startDate_without_time =
                        ParserUtils.parseDate(ParserUtils.formatDate(date_start));
                Date endDate_without_time =
                        ParserUtils.parseDate(ParserUtils.formatDate(date_end));

                countDown =
                        (endDate_without_time.getTime() - nowDate_without_time
                                .getTime()) / (1000 * 60 * 60 * 24);
                willStart =
                        (startDate_without_time.getTime() - nowDate_without_time
                                .getTime()) / (1000 * 60 * 60 * 24);

                // Because the branch uses instants while willStart counts midnights, a start at
                // 20:00 today seen at 09:00 gives "未開始 再 0 天".
                if (!date_start.after(now)) {
                    if (date_end.before(now)) {
                        date_countdown = "已結束";
                    }
                    else if (endDate_without_time
                            .equals(nowDate_without_time)) {
                        date_countdown = "已開始 剩 1 天";
                    }
                    else {
                        date_countdown = "已開始 剩 " + (int) countDown + " 天";
                    }
                }
                else {
                    date_countdown = "未開始" + " 再 " + (int) willStart + " 天";
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            date_countdown = "";
        }

        return date_countdown;
    }
    
    public static float convertDpToPixel(float dp,Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale factor: 10 dp on a 320 dpi screen gives 20 px, and on a
        // 160 dpi screen the value is unchanged.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
    
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 20 px at 320 dpi gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Opens the link in whichever app views it; when no app can, the tap is only logged.
     */
    public static void openLink(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "No app opens " + url);
        }
    }
}
