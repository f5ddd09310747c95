package com.evlavan.SmartCalculator.util;

/**
 * Converts dates between the Gregorian (solar, 양력) calendar and the Korean lunisolar
 * (음력) calendar for the years 1900 to 2100.
 * <p>
 * Lunar dates are given and returned as year, month (1 to 12), day (1 to 30) and a leap flag.
 * A leap month (윤달) carries the number of the month it follows, so a year with leap month 2
 * runs 1, 2, leap 2, 3 and so on. Both methods return {@code null} for a date they cannot
 * convert instead of throwing.
 * <p>
 * Static helpers only; not instantiable.
 */
public class LunarSolarConverter {

    ////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////

    /** First lunar and solar year handled. */
    private static final int MIN_YEAR = 1900;

    /** Last lunar and solar year handled. */
    private static final int MAX_YEAR = 2100;

    /**
     * One entry per lunar year from 1900 to 2100, each describing that year's months:
     * <ul>
     * <li>bits 0 to 3: the number of the month followed by a leap month, or 0 if the year has
     * none;</li>
     * <li>bits 4 to 15: the lengths of months 1 to 12, month m at bit (16 - m), so month 1 is
     * 0x8000 and month 12 is 0x10; a set bit means 30 days, a clear bit 29 days;</li>
     * <li>bit 16: the length of the leap month, set for 30 days.</li>
     * </ul>
     * The data follow the Korean calendar: each month starts on the date of the new moon in Korea
     * Standard Time (UTC+9; UTC+8 before 1912, as the Korean reference tables reckon those years),
     * and in a year of 13 months between two winter-solstice months the first month holding no
     * principal solar term is the leap month. Because of the time difference the table differs
     * from the Chinese calendar in many months, for example leap month 3 instead of 4 in 2012,
     * leap month 5 instead of 6 in 2017, and lunar new year on 1997-02-08 and 2027-02-07 instead of
     * a day earlier.
     */
    private static final int[] LUNAR_INFO = {
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, // 1900-1904
        0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1905-1909
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x0da95, // 1910-1914
        0x0b550, 0x056a0, 0x0ada2, 0x095d0, 0x04bb7, // 1915-1919
        0x049b0, 0x0a4b0, 0x0b4b5, 0x06a90, 0x0ad40, // 1920-1924
        0x0bb54, 0x02b60, 0x095b0, 0x05372, 0x04970, // 1925-1929
        0x06566, 0x0e4a0, 0x0ea50, 0x16a95, 0x05b50, // 1930-1934
        0x02b60, 0x18ae3, 0x092e0, 0x1c8d7, 0x0c950, // 1935-1939
        0x0d4a0, 0x1d8a6, 0x0b690, 0x056d0, 0x125b4, // 1940-1944
        0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0d557, // 1945-1949
        0x0b4a0, 0x0b550, 0x15555, 0x04db0, 0x025b0, // 1950-1954
        0x18573, 0x052b0, 0x0a9b8, 0x06950, 0x06aa0, // 1955-1959
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, // 1960-1964
        0x05270, 0x07263, 0x0d950, 0x06b57, 0x056a0, // 1965-1969
        0x09ad0, 0x04dd5, 0x04ae0, 0x0a4e0, 0x0d4d4, // 1970-1974
        0x0d250, 0x0d598, 0x0b540, 0x0d6a0, 0x195a6, // 1975-1979
        0x095b0, 0x049b0, 0x0a9b4, 0x0a4b0, 0x0b27a, // 1980-1984
        0x06a50, 0x06d40, 0x0b756, 0x02b60, 0x095b0, // 1985-1989
        0x04b75, 0x04970, 0x064b0, 0x074a3, 0x0ea50, // 1990-1994
        0x06d98, 0x05ad0, 0x02b60, 0x096e5, 0x092e0, // 1995-1999
        0x0c960, 0x0e954, 0x0d4a0, 0x0da50, 0x07552, // 2000-2004
        0x056c0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2005-2009
        0x0a950, 0x0b4a0, 0x1b4a3, 0x0b550, 0x055d9, // 2010-2014
        0x04ba0, 0x0a5b0, 0x05575, 0x052b0, 0x0a950, // 2015-2019
        0x0b954, 0x06aa0, 0x0ad50, 0x06b52, 0x04b60, // 2020-2024
        0x0a6e6, 0x0a570, 0x05270, 0x06a65, 0x0d930, // 2025-2029
        0x05aa0, 0x0b6a3, 0x096d0, 0x04afb, 0x04ae0, // 2030-2034
        0x0a4d0, 0x1d0d6, 0x0d250, 0x0d520, 0x0dd45, // 2035-2039
        0x0b6a0, 0x096d0, 0x055b2, 0x049b0, 0x0a577, // 2040-2044
        0x0a4b0, 0x0b250, 0x1b255, 0x06d40, 0x0ada0, // 2045-2049
        0x18b63, 0x09570, 0x14978, 0x04970, 0x064b0, // 2050-2054
        0x168a6, 0x0ea50, 0x06b20, 0x1aac4, 0x0ab60, // 2055-2059
        0x09370, 0x052e3, 0x0c960, 0x0d557, 0x0d4a0, // 2060-2064
        0x0da50, 0x05d55, 0x056a0, 0x0aad0, 0x095d4, // 2065-2069
        0x092d0, 0x0c9b8, 0x0a950, 0x0b4a0, 0x0b6a6, // 2070-2074
        0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2075-2079
        0x0b2b3, 0x0a930, 0x07557, 0x06aa0, 0x0ad50, // 2080-2084
        0x14b55, 0x04b60, 0x0a570, 0x054f4, 0x05260, // 2085-2089
        0x0e968, 0x0d530, 0x05aa0, 0x1aaa6, 0x096d0, // 2090-2094
        0x04ae0, 0x0aad4, 0x0a4d0, 0x0d260, 0x0f253, // 2095-2099
        0x0d520 // 2100
    };

    /** Day number (days since 1970-01-01) of lunar 1900/1/1, which is solar 1900-01-31. */
    private static final int EPOCH_DAY = daysFromCivil(1900, 1, 31);

    /**
     * Days from lunar 1900/1/1 to the first day of each lunar year; the extra last entry is the
     * day after the end of lunar 2100.
     */
    private static final int[] YEAR_START = new int[LUNAR_INFO.length + 1];

    static {
        for (int i = 0; i < LUNAR_INFO.length; i++) {
            YEAR_START[i + 1] = YEAR_START[i] + yearDays(LUNAR_INFO[i]);
        }
    }

    private LunarSolarConverter() {
    }

    ////////////////////////////////////////////////////////
    // Functions
    ////////////////////////////////////////////////////////

    /**
     * Converts a solar date to the Korean lunar calendar.
     * <p>
     * For example, 2024-02-10 gives {2024, 1, 1, 0} and 2023-03-22 gives {2023, 2, 1, 1}, the
     * first day of leap month 2.
     *
     * @param year  solar year
     * @param month solar month, 1 to 12
     * @param day   solar day of month, starting at 1
     * @return {lunar year, lunar month (1 to 12), lunar day (1 to 30), leap flag (1 for a leap
     * month, 0 otherwise)}, or {@code null} if the solar date does not exist or falls outside
     * 1900-01-31 (lunar 1900/1/1) to 2100-12-31
     */
    public static int[] solarToLunar(int year, int month, int day) {
        if (year < MIN_YEAR || year > MAX_YEAR || month < 1 || month > 12
                || day < 1 || day > solarMonthDays(year, month)) {
            return null;
        }
        int offset = daysFromCivil(year, month, day) - EPOCH_DAY;
        if (offset < 0 || offset >= YEAR_START[LUNAR_INFO.length]) {
            return null;
        }

        // Finds the lunar year, then walks its months in order, each leap month right after the
        // month it repeats.
        int index = 0;
        while (offset >= YEAR_START[index + 1]) {
            index++;
        }
        int info = LUNAR_INFO[index];
        int leapMonth = info & 0xf;
        int remaining = offset - YEAR_START[index];
        for (int m = 1; m <= 12; m++) {
            int length = monthDays(info, m);
            if (remaining < length) {
                return new int[]{MIN_YEAR + index, m, remaining + 1, 0};
            }
            remaining -= length;
            if (m == leapMonth) {
                length = leapDays(info);
                if (remaining < length) {
                    return new int[]{MIN_YEAR + index, m, remaining + 1, 1};
                }
                remaining -= length;
            }
        }
        // Not reached: YEAR_START guarantees the offset lies inside the year.
        return null;
    }

    /**
     * Converts a Korean lunar date to the solar calendar.
     * <p>
     * For example, lunar 2025/8/15 (not leap) gives {2025, 10, 6}. The date is refused with
     * {@code null} when {@code isLeap} is set but the year has no leap month after that month
     * (2024 has no leap month at all), when the day is past the end of a 29-day month, or when
     * the result would fall after 2100-12-31.
     *
     * @param year   lunar year, 1900 to 2100
     * @param month  lunar month, 1 to 12
     * @param day    lunar day, 1 to 29 or 30 depending on the month
     * @param isLeap {@code true} for the leap month that follows {@code month}
     * @return {solar year, solar month (1 to 12), solar day}, or {@code null} if the lunar date
     * does not exist or is out of range
     */
    public static int[] lunarToSolar(int year, int month, int day, boolean isLeap) {
        if (year < MIN_YEAR || year > MAX_YEAR || month < 1 || month > 12 || day < 1) {
            return null;
        }
        int index = year - MIN_YEAR;
        int info = LUNAR_INFO[index];
        int leapMonth = info & 0xf;
        if (isLeap && leapMonth != month) {
            return null;
        }
        int length = isLeap ? leapDays(info) : monthDays(info, month);
        if (day > length) {
            return null;
        }

        // Days before the month: the earlier regular months, plus the leap month when it comes
        // before this one or this is the leap month itself.
        int offset = YEAR_START[index];
        for (int m = 1; m < month; m++) {
            offset += monthDays(info, m);
        }
        if (leapMonth != 0 && leapMonth < month) {
            offset += leapDays(info);
        }
        if (isLeap) {
            offset += monthDays(info, month);
        }
        offset += day - 1;

        int[] solar = civilFromDays(EPOCH_DAY + offset);
        if (solar[0] > MAX_YEAR) {
            return null;
        }
        return solar;
    }

    /**
     * Length of a regular month of a lunar year.
     *
     * @param info  the year's {@link #LUNAR_INFO} entry
     * @param month month 1 to 12
     * @return 29 or 30
     */
    private static int monthDays(int info, int month) {
        return (info & (0x10000 >> month)) != 0 ? 30 : 29;
    }

    /**
     * Length of a lunar year's leap month.
     *
     * @param info the year's {@link #LUNAR_INFO} entry
     * @return 29 or 30, or 0 if the year has no leap month
     */
    private static int leapDays(int info) {
        if ((info & 0xf) == 0) {
            return 0;
        }
        return (info & 0x10000) != 0 ? 30 : 29;
    }

    /**
     * Total length of a lunar year, leap month included.
     *
     * @param info the year's {@link #LUNAR_INFO} entry
     * @return 353 to 385 days
     */
    private static int yearDays(int info) {
        int days = leapDays(info);
        for (int m = 1; m <= 12; m++) {
            days += monthDays(info, m);
        }
        return days;
    }

    /**
     * Length of a Gregorian month.
     *
     * @param year  solar year
     * @param month month 1 to 12
     * @return 28 to 31
     */
    private static int solarMonthDays(int year, int month) {
        switch (month) {
            case 2:
                boolean leapYear = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leapYear ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Day number of a Gregorian date, counted from 1970-01-01 (valid for years from 1 on).
     *
     * @param year  solar year
     * @param month month 1 to 12
     * @param day   day of month
     * @return days since 1970-01-01, negative before it
     */
    private static int daysFromCivil(int year, int month, int day) {
        // Counts from a year that starts on March 1, so the leap day is the year's last day.
        int y = month <= 2 ? year - 1 : year;
        int era = y / 400;
        int yearOfEra = y - era * 400;
        int dayOfYear = (153 * (month + (month > 2 ? -3 : 9)) + 2) / 5 + day - 1;
        int dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear;
        return era * 146097 + dayOfEra - 719468;
    }

    /**
     * Gregorian date of a day number; the inverse of {@link #daysFromCivil(int, int, int)}.
     *
     * @param dayNumber days since 1970-01-01 (from year 1 on)
     * @return {year, month (1 to 12), day}
     */
    private static int[] civilFromDays(int dayNumber) {
        int z = dayNumber + 719468;
        int era = z / 146097;
        int dayOfEra = z - era * 146097;
        int yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365;
        int dayOfYear = dayOfEra - (365 * yearOfEra + yearOfEra / 4 - yearOfEra / 100);
        int monthIndex = (5 * dayOfYear + 2) / 153;
        int day = dayOfYear - (153 * monthIndex + 2) / 5 + 1;
        int month = monthIndex < 10 ? monthIndex + 3 : monthIndex - 9;
        int year = yearOfEra + era * 400 + (month <= 2 ? 1 : 0);
        return new int[]{year, month, day};
    }
}
