package com.drariren.nojavan.Tools;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Solar Hijri (Jalali) <-> Gregorian conversion by day numbers, in the Asia/Tehran zone.
 * Leap years follow the 33-year cycle (year % 33 in 1, 5, 9, 13, 17, 22, 26, 30), which matches
 * the official calendar from 1210 to 1634. Day numbers are counted from 1 Farvardin 1403, which
 * is 20 March 2024.
 */
public class PersianCalendar {
    private static final TimeZone TEHRAN = TimeZone.getTimeZone("Asia/Tehran");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final int[] LEAP_RESIDUES = {1, 5, 9, 13, 17, 22, 26, 30};
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int ANCHOR_YEAR = 1403;
    private static final long ANCHOR_EPOCH_DAY = epochDay(2024, 3, 20);

    /**
     * Midnight in Tehran of the Gregorian day matching the Persian date; month is 1-based.
     * A month past the end rolls over into the next year; a day past the month's end is its last day.
     */
    public static Calendar getGregorianCalendar(int year, int month, int day) {
        int shift = (int) floorDiv(month - 1, 12);
        year += shift;
        month -= shift * 12;
        // Esfand has the days left of the year after the first eleven months (336 days).
        day = (int) Math.min(day, month <= 6 ? 31 : month <= 11 ? 30 : daysBeforeYear(year + 1) - daysBeforeYear(year) - 336);
        long days = daysBeforeYear(year) - daysBeforeYear(ANCHOR_YEAR) + dayOfYear(month, day);
        Calendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis((ANCHOR_EPOCH_DAY + days) * DAY_MS);
        Calendar calendar = new GregorianCalendar(TEHRAN);
        calendar.clear();
        calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return calendar;
    }

    public static int getPersianYear(Date date) {
        return toPersian(date)[0];
    }

    /** 1..12 */
    public static int getPersianMonth(Date date) {
        return toPersian(date)[1];
    }

    public static int getPersianDayOfMonth(Date date) {
        return toPersian(date)[2];
    }

    /** For example "1403/05/12". */
    public static String getPersianDate(Date date) {
        int[] p = toPersian(date);
        return String.format(Locale.US, "%04d/%02d/%02d", p[0], p[1], p[2]);
    }

    private static int[] toPersian(Date date) {
        Calendar calendar = new GregorianCalendar(TEHRAN);
        calendar.setTime(date);
        long days = epochDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)) - ANCHOR_EPOCH_DAY + daysBeforeYear(ANCHOR_YEAR);
        // 12053 days in every 33 years.
        int year = (int) floorDiv(days * 33, 12053) + 1;
        while (daysBeforeYear(year + 1) <= days) year++;
        while (daysBeforeYear(year) > days) year--;
        int rest = (int) (days - daysBeforeYear(year));
        if (rest < 186) {
            return new int[]{year, rest / 31 + 1, rest % 31 + 1};
        }
        rest -= 186;
        return new int[]{year, rest / 30 + 7, rest % 30 + 1};
    }

    /** Days from 1 Farvardin of year 1 to 1 Farvardin of the given year. */
    private static long daysBeforeYear(int year) {
        long n = year - 1;
        long cycles = floorDiv(n, 33);
        long leaps = cycles * 8;
        long r = n - cycles * 33;
        for (int residue : LEAP_RESIDUES) {
            if (residue <= r) leaps++;
        }
        return n * 365 + leaps;
    }

    /** 0-based day of the year; the first six months have 31 days, the next five 30. */
    private static long dayOfYear(int month, int day) {
        return (month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30) + day - 1;
    }

    private static long epochDay(int year, int month, int day) {
        Calendar utc = new GregorianCalendar(UTC);
        utc.clear();
        utc.set(year, month - 1, day);
        return floorDiv(utc.getTimeInMillis(), DAY_MS);
    }

    /** Division rounding toward negative infinity (Math.floorDiv needs API 24). */
    private static long floorDiv(long a, long b) {
        long q = a / b;
        return (a % b != 0 && (a < 0) != (b < 0)) ? q - 1 : q;
    }
}
