/*
 * Formats dates and durations for display, using one lazily created SimpleDateFormat per supported
 * pattern, in the China locale and the default time zone. getFriendlyTime picks a relative or
 * absolute label by comparing a date with the starts of the current year, today and yesterday. The
 * year and day starts are cached in static fields and recomputed once the cached midnight is 24
 * hours old. formatDuration turns milliseconds into a zero-padded minutes:seconds string.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.weibo.cd.base.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static SimpleDateFormat timeFormat;
    private static SimpleDateFormat monthDayFormat;
    private static SimpleDateFormat shortDateFormat;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat minuteFormat;
    private static SimpleDateFormat millisDateFormat;
    private static SimpleDateFormat fullDateFormat;

    public static String formatDate(String format, long unixTime) {
        Date date = new Date(unixTime);
        return formatDate(format, date);
    }

    public static String formatDate(String format, Date date) {
        // Only these seven exact patterns are supported; any other string returns Date.toString()
        // of the current time, not of the given date.
        switch (format) {
            case "HH:mm":
                return getTimeFormat().format(date);
            case "MM-dd":
                return getMonthDayFormat().format(date);
            case "MM-dd HH:mm":
                return getShortDateFormat().format(date);
            case "yyyy-MM-dd":
                return getDateFormat().format(date);
            case "yyyy-MM-dd HH:mm":
                return getMinuteFormat().format(date);
            case "yyyy-MM-dd HH:mm:ss":
                return getFullDateFormat().format(date);
            case "yyyy-MM-dd_HH:mm:ss:SSS":
                return getMillisDateFormat().format(date);
            default:
                return new Date().toString();
        }
    }

    public static String getFriendlyTime(Context context, Date d) {
        String time = "";
        if (d != null) {
            // getYearStartMillis must run before getTodayStartMillis, because it decides whether
            // to recompute by checking todayStart for expiry. If today's start were refreshed
            // first, a stale year start would be kept after New Year.
            long yearStart = getYearStartMillis();
            long todayStart = getTodayStartMillis();
            long yesterdayStart = getYesterdayStartMillis();

            long millis = d.getTime();
            final Date now = new Date();
            long nowMillis = now.getTime();

            boolean thisYear = millis >= yearStart;
            // thisDay is true for times before today's start; older times are handled by the
            // branches above it, so here it selects yesterday.
            boolean thisDay = millis < todayStart;

            // Checked from oldest to newest: before this year shows full date and minute, before
            // yesterday shows month-day and minute, and yesterday shows the localized label plus
            // time. Today falls through to the hour and minute checks.
            if (!thisYear) {
                time = DateUtil.formatDate("yyyy-MM-dd HH:mm", d);
            } else if (millis < yesterdayStart) {
                time = DateUtil.formatDate("MM-dd HH:mm", d);
            } else if (thisDay) {
                time = context.getString(R.string.yesterday) + " " + DateUtil.formatDate("HH:mm", d);
            } else {
                // A time earlier today and more than an hour ago shows only HH:mm; exactly one
                // hour ago falls through to the minute branch and shows 60.
                if (nowMillis - millis > DateUtils.HOUR_IN_MILLIS) {
                    time = DateUtil.formatDate("HH:mm", d);
                } else {
                    long diff = nowMillis - millis;
                    if (diff > DateUtils.MINUTE_IN_MILLIS) {
                        // For example, 30.5 minutes ago gives diff 1,830,000 ms, minute 30, and 30
                        // followed by the plural minute label. 90 seconds gives minute 1, which
                        // shows the moment label, and so does a future date, whose diff is
                        // negative.
                        long minute = diff / DateUtils.MINUTE_IN_MILLIS;
                        if (minute > 1) {
                            time = String.format(Locale.CHINA, "%d%s", minute, context.getString(R.string.minute_label_plural));
                        } else {
                            time = context.getString(R.string.moment);
                        }
                    } else {
                        time = context.getString(R.string.moment);
                    }
                }
            }
        }
        return time;
    }

    private static long todayStart;
    private static long yearStart;

    private static boolean isExpired(long start) {
        long now = System.currentTimeMillis();
        // A cached midnight is stale when it is unset, when 24 hours or more have passed since it,
        // or when it lies in the future, for example after the clock was set back.
        return start == 0 || start <= (now - 1000 * 60 * 60 * 24) || start >= now;
    }

    public static long getTodayStartMillis() {
        if (isExpired(todayStart)) {
            // Calendar.getInstance uses the default time zone, so the result is local midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            todayStart = calendar.getTimeInMillis();
        }
        return todayStart;
    }

    public static long getYesterdayStartMillis() {
        // Yesterday is taken as exactly 24 hours before today's cached midnight.
        return getTodayStartMillis() - 1000 * 60 * 60 * 24;
    }

    private static long getYearStartMillis() {
        if (yearStart == 0 || isExpired(todayStart)) {
            Calendar calendar = Calendar.getInstance();
            // Day 1 of the current year at local midnight.
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            yearStart = calendar.getTimeInMillis();
        }
        return yearStart;
    }

    public static SimpleDateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        }
        return fullDateFormat;
    }

    private static SimpleDateFormat getMillisDateFormat() {
        if (millisDateFormat == null) {
            millisDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss:SSS", Locale.CHINA);
        }
        return millisDateFormat;
    }

    private static SimpleDateFormat getMinuteFormat() {
        if (minuteFormat == null) {
            minuteFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        }
        return minuteFormat;
    }

    private static SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        return dateFormat;
    }

    private static SimpleDateFormat getShortDateFormat() {
        if (shortDateFormat == null) {
            shortDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        }
        return shortDateFormat;
    }

    private static SimpleDateFormat getMonthDayFormat() {
        if (monthDayFormat == null) {
            monthDayFormat = new SimpleDateFormat("MM-dd", Locale.CHINA);
        }
        return monthDayFormat;
    }

    private static SimpleDateFormat getTimeFormat() {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
        }
        return timeFormat;
    }

    public static String formatDuration(int duration) {
        // Milliseconds are truncated to whole seconds: 125,999 gives total 125, minute 2, second 5
        // and "02:05". Minutes are padded to two digits but not capped, so 6,000,000 gives
        // "100:00".
        int total = duration / 1000;
        long minute = total / 60;
        long second = total % 60;
        StringBuilder sb = new StringBuilder();
        if (minute < 10) {
            sb.append("0").append(minute).append(":");
        } else {
            sb.append(minute).append(":");
        }
        if (second < 10) {
            sb.append("0").append(second);
        } else {
            sb.append(second);
        }
        return sb.toString();
    }

}
