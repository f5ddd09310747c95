/*
 * Date helpers that pick a date pattern from a stored preference or, when that is set to follow
 * the device, from the first locale's country, then use it to format and parse dates and to feed
 * the D-day calculations. ddayCalculator renders both dates with that pattern and hands the
 * strings to JodaDateUtils according to a type code. The date and date-time pattern getters read
 * the same preference key, so they must map each option to the same day order.
 */
package com.evlavan.SmartCalculator.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.LocaleList;
import android.text.format.DateFormat;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.classes.DDayCalc;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import unnamed.MessageFormatter;

public class DateUtils {
    private DateUtils() {
    }

    ////////////////////////////////////////////////////////
    // Variables
    ////////////////////////////////////////////////////////
    private static final String LOG_TAG1 = "DateUtils";
    private static final String LOG_TAG2 = "CALC";

    ////////////////////////////////////////////////////////
    // Functions
    ////////////////////////////////////////////////////////

    public static DDayCalc ddayCalculator(Context context, String typeCode, DateTime dateFrom, DateTime dateTo, String ddayDisplay) {
        Logger.i(LOG_TAG1, LOG_TAG2, MessageFormatter.format("ddayCalculator() - _typeCode : ", typeCode));
        Logger.i(LOG_TAG1, LOG_TAG2, "ddayCalculator() - _dateFrom : " + dateFrom);
        Logger.i(LOG_TAG1, LOG_TAG2, "ddayCalculator() - _dateTo : " + dateTo);
        Logger.i(LOG_TAG1, LOG_TAG2, "ddayCalculator() - _ddayDisplay : " + ddayDisplay);

        String startDateString;
        String endDateString;
        // Both strings use the same user pattern; in the end pattern the added digits are literal
        // text, so the end string is the date followed by " 00:00:00".
        startDateString = dateFrom.toString(getDateFormatString(context));
        endDateString = dateTo.toString(getDateFormatString(context) + " 00:00:00");

        try {
            // "1000" goes to the day-difference calculation, "1010" through "1040" share the
            // yearly one, "1050" is monthly and "1060" weekly; any other code gives null. A null
            // code throws inside the try and also yields null, as does any exception from the
            // calculators.
            switch (typeCode) {
                case "1000":
                    return JodaDateUtils.getDiffOfDateforDDay(context, startDateString, endDateString, ddayDisplay);
                case "1010":
                case "1020":
                case "1030":
                case "1040":
                    return JodaDateUtils.getDiffOfDateforYearly(context, startDateString, endDateString, ddayDisplay);
                case "1050":
                    return JodaDateUtils.getDiffOfDateforMonthly(context, startDateString, endDateString, ddayDisplay);
                case "1060":
                    return JodaDateUtils.getDiffOfDateforWeekly(context, startDateString, endDateString, ddayDisplay);
                default:
                    return null;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            return null;
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat getBestDateFormat(Locale locale) {
        // Formatter built from the locale's preferred arrangement of month, day, year and 12-hour
        // time with an AM/PM marker.
        return new SimpleDateFormat(getDateFormat(locale));
    }

    public static String getDateFormat(Locale locale) {
        return DateFormat.getBestDateTimePattern(locale, "MM/dd/yyyy hh:mm:ss aa");
    }

    public static String getDateFormatKind(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        // Only the first configured locale's country counts; an empty country falls through to
        // "2".
        String currentRegion = locales.get(0).getCountry().toUpperCase(Locale.ROOT);

        switch (currentRegion) {
            // regions using month/day/year
            case "US":
            case "CA":
            case "FM":
            case "PW":
            case "PH":
                return "1"; //US style
            // regions using year/month/day
            case "SE":
            case "CN":
            case "TW":
            case "MO":
            case "NP":
            case "JP":
            case "MN":
            case "KR":
            case "DK":
            case "HU":
            case "LT":
            case "LV":
            case "ZA":
                return "3"; //yyyy mm dd
        }
        // This switch has only a default, so every region not matched above gets "2".
        switch (currentRegion) {
            // All other regions get dd:mm:yyyy
            default:
                return "2";
        }
    }

    public static String getDateFormatString(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "0" follows the region through getDateFormatKind; "1" to "3" force month-first,
        // day-first or year-first; unknown values fall back to month-first.
        String option_date_format = prefs.getString("PREFERENCE_DATE_FORMAT", "0");

        switch (option_date_format) {
            case "0":
                switch (getDateFormatKind(context)) {
                    case "1":
                        return "MM/dd/yyyy";
                    case "2":
                        return "dd/MM/yyyy";
                    case "3":
                        return "yyyy/MM/dd";
                    default:
                        return "MM/dd/yyyy";
                }
            case "1":
                return "MM/dd/yyyy";
            case "2":
                return "dd/MM/yyyy";
            case "3":
                return "yyyy/MM/dd";
            default:
                return "MM/dd/yyyy";
        }
    }

    public static String getDateTimeFormatString(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String option_date_format = prefs.getString("PREFERENCE_DATE_FORMAT", "0");

        // Mirrors getDateFormatString with HH:mm:ss added, so getDatetimeFromDbToUserFormat can
        // reparse text produced from the date pattern plus a midnight time.
        switch (option_date_format) {
            case "0":
                switch (getDateFormatKind(context)) {
                    case "1":
                        return "MM/dd/yyyy HH:mm:ss";
                    case "2":
                        return "dd/MM/yyyy HH:mm:ss";
                    case "3":
                        return "yyyy/MM/dd HH:mm:ss";
                    default:
                        return "MM/dd/yyyy HH:mm:ss";
                }
            case "1":
                return "MM/dd/yyyy HH:mm:ss";
            case "2":
                return "dd/MM/yyyy HH:mm:ss";
            case "3":
                return "yyyy/MM/dd HH:mm:ss";
            default:
                return "MM/dd/yyyy HH:mm:ss";
        }
    }

    public static DateTime getDatetimeFromDbToUserFormat(Context context, String from_date) {
        DateTime dbDate = DateTime.now();
        try {
            // The stored value is a yyyy/MM/dd date; midnight is appended to match the parse
            // pattern, and the result is rendered in the user's date order.
            String from_dateTemp = DateTimeFormat
                    .forPattern("yyyy/MM/dd HH:mm:ss")
                    .parseDateTime(from_date + " 00:00:00")
                    .toString(getDateFormatString(context));
            // Reparsed with the user's date-time pattern plus midnight again, so the result is
            // that day at 00:00:00.
            dbDate = DateTimeFormat
                    .forPattern(getDateTimeFormatString(context))
                    .parseDateTime(from_dateTemp + " 00:00:00");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        // If either parse fails, the exception is logged and the current date and time is returned
        // instead.
        return dbDate;
    }


}
