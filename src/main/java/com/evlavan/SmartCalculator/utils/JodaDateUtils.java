/*
 * Computes how far a stored date lies from the current moment and turns the gap into label text
 * plus a day-count string, wrapped in a DDayCalc. Every public method parses both inputs with the
 * app's date-time pattern. It then orders the two instants so a Joda Interval can be built, and
 * measures that interval as days, weeks, months or years according to a mode code.
 * getDiffOfDateforDDay measures straight to the stored date. The monthly, weekly and yearly
 * variants first move the stored date onto its next recurrence relative to now. isFirstDate
 * supplies the ordering test for all of them.
 */
package com.evlavan.SmartCalculator.utils;

import android.content.Context;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.DDayCalc;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import unnamed.LogMessageBuilder;
import unnamed.TextJoiner;

public class JodaDateUtils {
	/**
	 * Both tags go with every Logger call below as the tag and category arguments.
	 */
	private static final String LOG_TAG1 = "DateUtils";
	private static final String LOG_TAG2 = "CALC";

	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private JodaDateUtils() {}

	/**
	 * _db is a date-only string to which midnight is appended, while _now must already match the
	 * full pattern. Mode D gives whole days, W splits into years, weeks and days, M into years,
	 * months and days, OW into weeks and leftover days from the day total, and OM into total
	 * months and leftover days. Any other mode leaves both result strings empty, and the DDayCalc
	 * carries the parsed stored date itself.
	 */
	public static DDayCalc getDiffOfDateforDDay(Context _context, String _db, String _now, String _mode) {
		Logger.i(LOG_TAG1, LOG_TAG2, TextJoiner
			.startBuilder("getDiffOfDateforDDay() ####################### _db, _now,  _mode : ", _db, ", ", _now, ", ")
			.append(_mode).toString());

		DateTimeFormatter format = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		// Appending the midnight time lets one pattern parse both inputs; Joda's parseDateTime
		// throws IllegalArgumentException when a string does not match it.
		DateTime _db_datetime = format.parseDateTime(_db + " 00:00:00");
		DateTime _now_datetime = format.parseDateTime(_now);

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - db : " + _db_datetime);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - now : " + _now_datetime);

		// Equal instants count as db-first, so a stored date equal to now takes the plus resource.
		boolean isDbFirst = isFirstDate(_db_datetime, _now_datetime);
		String mark;
		DateTime firstDate, secondDate;

		// The earlier instant always becomes firstDate because Joda's Interval throws
		// IllegalArgumentException when its end is before its start.
		if (isDbFirst) {
			firstDate = _db_datetime;
			secondDate = _now_datetime;

			StringBuilder plus = new StringBuilder("");
			mark = LogMessageBuilder.withResource(_context, R.string.text_plus, plus);
		}
		else {
			firstDate = _now_datetime;
			secondDate = _db_datetime;

			StringBuilder minus = new StringBuilder("");
			mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - first : " + firstDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - second : " + secondDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - mark : " + mark);

		int days = 0;
		String[] returnArray = { "", "" };
		Interval interval = new Interval(firstDate, secondDate);

		if ("D".equals(_mode)) {
			// Only complete days count, e.g. db 2024-05-01 00:00 and now 2024-05-01 15:30 give 0
			// and the D-day text, while now 2024-05-02 10:00 gives 1.
			days = interval.toPeriod(PeriodType.days()).getDays();
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = LogMessageBuilder.withResource(
					_context, R.string.text_day,
					new StringBuilder().append(mark).append(days));

			// The second slot is the plain day count when the stored date is past; when it lies
			// ahead, the count is routed through intWithText with "-" instead.
			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("W".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			// All three fields come from the same yearWeekDay split, so years are removed first,
			// then whole weeks, and any part below a day is dropped.
			int year = interval.toPeriod(PeriodType.yearWeekDay()).getYears();
			int week = interval.toPeriod(PeriodType.yearWeekDay()).getWeeks();
			int day = interval.toPeriod(PeriodType.yearWeekDay()).getDays();

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("").append(year)
				.append(_context.getString(R.string.text_year)).append(week).append(_context.getString(R.string.text_week))
				.append(day));

			// The D-day text appears only when every part is zero, that is when the two instants
			// are less than a day apart.
			if (year < 1 && week < 1 && day < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("M".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int year = interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int month = interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int day = interval.toPeriod(PeriodType.yearMonthDay()).getDays();

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("").append(year)
				.append(_context.getString(R.string.text_year)).append(month).append(_context.getString(R.string.text_month))
				.append(day));

			if (year < 1 && month < 1 && day < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("OW".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			// Weeks and days come from the day total alone, e.g. 400 days gives 57 weeks and 1
			// day, whereas W mode first takes out whole years.
			int week = days / 7;
			int day = days % 7;

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(week).append(_context.getString(R.string.text_week)).append(day));
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("OM".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int year = interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int month = interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int day = interval.toPeriod(PeriodType.yearMonthDay()).getDays();

			// Years are folded into months, e.g. a period of 1 year 2 months 3 days is shown as 14
			// months and 3 days.
			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(year * 12 + month).append(_context.getString(R.string.text_month)).append(day));
			if (year < 1 && month < 1 && day < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}

		DDayCalc dDayCalc = new DDayCalc(
			returnArray[0], returnArray[1], _db_datetime);
		return dDayCalc;
	}

	/**
	 * Measures from now to the stored day of month in the current month, or in the next month once
	 * that day has passed. Only D, W/OW and M/OM are handled, and W and OW both use the day-total
	 * split. The DDayCalc carries the projected target rather than the stored date.
	 */
	public static DDayCalc getDiffOfDateforMonthly(Context _context, String _db, String _now, String _mode) {
		Logger.i(LOG_TAG1, LOG_TAG2, TextJoiner
			.startBuilder("getDiffOfDateforMonthly() ####################### _db, _now,  _mode : ", _db, ", ", _now, ", ")
			.append(_mode).toString());

		DateTimeFormatter format = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _db_datetime = format.parseDateTime(_db + " 00:00:00");
		DateTime _now_datetime = format.parseDateTime(_now);

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - db : " + _db_datetime);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - now : " + _now_datetime);

		boolean isDbFirst = isFirstDate(_db_datetime, _now_datetime);
		String mark;
		DateTime firstDate, secondDate;

		if (isDbFirst) {
			firstDate = _now_datetime;

			// today is the monthly anniversary of the stored date
			if (_now_datetime.getYear() == _db_datetime.withYear(_now_datetime.getYear()).getYear() &&
				_now_datetime.getMonthOfYear() == _db_datetime.withYear(_now_datetime.getYear()).withMonthOfYear(_now_datetime.getMonthOfYear()).getMonthOfYear() &&
				_now_datetime.getDayOfMonth() == _db_datetime.withYear(_now_datetime.getYear()).withMonthOfYear(_now_datetime.getMonthOfYear()).getDayOfMonth()) {

				// withMonthOfYear clamps the day to the month's length, so a stored 31st matches
				// on the 30th of a 30-day month. The projected start is midnight of today, leaving
				// under a day to now, which yields the D-day text in every handled mode.
				firstDate = _db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear());
				secondDate = _now_datetime;

				StringBuilder plus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_plus, plus);
			}
			else {
				// Here the arguments are now and the projection. If now has not passed this
				// month's projection, that projection is the target; otherwise the same day next
				// month is. Example: stored 2024-01-15 and now 2024-03-20 10:00 give a target of
				// 2024-04-15 00:00, which is 25 full days ahead.
				boolean isDbFirst2 = isFirstDate(
					_now_datetime,
					_db_datetime
						.withYear(_now_datetime.getYear())
						.withMonthOfYear(_now_datetime.getMonthOfYear()));

				if (isDbFirst2)
					secondDate = _db_datetime
						.withYear(_now_datetime.getYear())
						.withMonthOfYear(_now_datetime.getMonthOfYear());
				else
					secondDate = _db_datetime
						.withYear(_now_datetime.getYear())
						.withMonthOfYear(_now_datetime.getMonthOfYear())
						.plusMonths(1);

				StringBuilder minus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
			}
		}
		else {
			// A stored date still ahead of now gets the same next-recurrence projection, without
			// the same-day check or a plus mark.
			boolean isDbFirst2 = isFirstDate(
				_now_datetime,
				_db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear()));

			firstDate = _now_datetime;
			if (isDbFirst2)
				secondDate = _db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear());
			else
				secondDate = _db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear())
					.plusMonths(1);

			StringBuilder minus = new StringBuilder("D");
			mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - first : " + firstDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - second : " + secondDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - mark : " + mark);

		int days = 0;
		String[] returnArray = { "", "" };
		// Both branches pick a target not before now, which keeps this Interval valid.
		Interval interval = new Interval(firstDate, secondDate);

		if ("D".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = mark + days;

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("W".equals(_mode) || "OW".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int week = days / 7;
			int day = days % 7;

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(week).append(_context.getString(R.string.text_week)).append(day));
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("M".equals(_mode) || "OM".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int year = interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int month = interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int day = interval.toPeriod(PeriodType.yearMonthDay()).getDays();

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(year * 12 + month).append(_context.getString(R.string.text_month)).append(day));

			if (year < 1 && month < 1 && day < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}

		DDayCalc dDayCalc = new DDayCalc(
			returnArray[0], returnArray[1], secondDate);
		return dDayCalc;
	}

	/**
	 * Measures from now to the next date sharing the stored date's weekday. _mode is only logged,
	 * so the result is always a plain day count, and the second slot always goes through
	 * intWithText.
	 */
	public static DDayCalc getDiffOfDateforWeekly(Context _context, String _db, String _now, String _mode) {
		Logger.i(LOG_TAG1, LOG_TAG2, TextJoiner
			.startBuilder("getDiffOfDateforWeekly() ####################### _db, _now,  _mode : ", _db, ", ", _now, ", ")
			.append(_mode).toString());

		DateTimeFormatter format = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _db_datetime = format.parseDateTime(_db + " 00:00:00");
		DateTime _now_datetime = format.parseDateTime(_now);

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - db : " + _db_datetime);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - now : " + _now_datetime);

		boolean isDbFirst = isFirstDate(_db_datetime, _now_datetime);

		// Joda numbers the weekdays from 1 for Monday to 7 for Sunday.
		int dayOfWeekDb = _db_datetime.getDayOfWeek();
		int dayOfWeekNow = _now_datetime.getDayOfWeek();

		Logger.i(LOG_TAG1, LOG_TAG2, LogMessageBuilder.intWithText(dayOfWeekDb, "getDiffOfDateforWeekly() - dayOfWeekDb : "));
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - dayOfWeekNow : " + dayOfWeekNow);

		String mark;
		DateTime firstDate, secondDate;

		if (isDbFirst) {
			firstDate = _now_datetime;

			// This matches only when today has the stored month, day of month and weekday; the
			// projected start is then midnight today, under a day before now.
			if (_now_datetime.getYear() == _db_datetime.withYear(_now_datetime.getYear()).getYear() &&
				_now_datetime.getMonthOfYear() == _db_datetime.withYear(_now_datetime.getYear()).getMonthOfYear() &&
				_now_datetime.getDayOfMonth() == _db_datetime.withYear(_now_datetime.getYear()).getDayOfMonth() &&
				_now_datetime.getDayOfWeek() == _db_datetime.getDayOfWeek()) {

				firstDate = _db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear())
					.withDayOfMonth(_now_datetime.getDayOfMonth());
				secondDate = _now_datetime;

				StringBuilder plus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_plus, plus);
			}
			else {
				// days until the next occurrence of the stored weekday
				int diffDays = dayOfWeekNow <= dayOfWeekDb ? dayOfWeekDb - dayOfWeekNow : dayOfWeekDb + (7 - dayOfWeekNow);

				// The chain moves the stored midnight onto today's calendar date before adding
				// diffDays; setting the day of month last overrides any clamping from the earlier
				// steps.
				secondDate = _db_datetime
					.withYear(_now_datetime.getYear())
					.withMonthOfYear(_now_datetime.getMonthOfYear())
					.withDayOfMonth(_now_datetime.getDayOfMonth())
					.plusDays(diffDays);
				// With diffDays 0 the target is midnight today, already behind now, so the ends
				// are swapped to keep the Interval ordered; this yields 0 days and the D-day text.
				if (secondDate.isBefore(_now_datetime)) {
					firstDate = secondDate;
					secondDate = _now_datetime;
				}

				StringBuilder minus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
			}
		}
		else {
			// A stored date still ahead of now is projected onto today in the same way, without
			// the anniversary check.
			int diffDays = dayOfWeekNow <= dayOfWeekDb ? dayOfWeekDb - dayOfWeekNow : dayOfWeekDb + (7 - dayOfWeekNow);

			firstDate = _now_datetime;
			secondDate = _db_datetime
				.withYear(_now_datetime.getYear())
				.withMonthOfYear(_now_datetime.getMonthOfYear())
				.withDayOfMonth(_now_datetime.getDayOfMonth())
				.plusDays(diffDays);
			if (secondDate.isBefore(_now_datetime)) {
				firstDate = secondDate;
				secondDate = _now_datetime;
			}

			StringBuilder minus = new StringBuilder("D");
			mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - first : " + firstDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - second : " + secondDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - mark : " + mark);

		String[] returnArray = { "", "" };
		Interval interval = new Interval(firstDate, secondDate);

		// The mode is not consulted; every case reports whole days only.
		int days = interval.toPeriod(PeriodType.days()).getDays();

		if (days < 1)
			returnArray[0] = _context.getString(R.string.text_dday);
		else
			returnArray[0] = mark + days;
		returnArray[1] = LogMessageBuilder.intWithText(days, "-");

		DDayCalc dDayCalc = new DDayCalc(
			returnArray[0], returnArray[1], secondDate);
		return dDayCalc;
	}

	/**
	 * Works like getDiffOfDateforMonthly, but the stored month and day recur yearly. The target is
	 * this year's anniversary if now has not passed it, otherwise next year's. The DDayCalc
	 * carries that target.
	 */
	public static DDayCalc getDiffOfDateforYearly(Context _context, String _db, String _now, String _mode) {
		Logger.i(LOG_TAG1, LOG_TAG2, TextJoiner
			.startBuilder("getDiffOfDateforYearly() ####################### _db, _now,  _mode : ", _db, ", ", _now, ", ")
			.append(_mode).toString());

		DateTimeFormatter format = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _db_datetime = format.parseDateTime(_db + " 00:00:00");
		DateTime _now_datetime = format.parseDateTime(_now);

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - db : " + _db_datetime);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - now : " + _now_datetime);

		boolean isDbFirst = isFirstDate(_db_datetime, _now_datetime);
		String mark;
		DateTime firstDate, secondDate;

		if (isDbFirst) {
			firstDate = _now_datetime;

			if (_now_datetime.getYear() == _db_datetime.withYear(_now_datetime.getYear()).getYear() &&
				_now_datetime.getMonthOfYear() == _db_datetime.withYear(_now_datetime.getYear()).getMonthOfYear() &&
				_now_datetime.getDayOfMonth() == _db_datetime.withYear(_now_datetime.getYear()).getDayOfMonth()) {

				// withYear keeps month and day, except that a stored 29 February becomes the 28th
				// in a non-leap year, which is also the date the check above matches on.
				firstDate = _db_datetime.withYear(_now_datetime.getYear());
				secondDate = _now_datetime;

				StringBuilder plus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_plus, plus);
			}
			else {
				// next anniversary: this year if still ahead, else next year
				boolean isDbFirst2 = isFirstDate(
					_now_datetime,
					_db_datetime.withYear(_now_datetime.getYear()));

				// Example: stored 2020-07-01 and now 2024-09-15 12:00 put this year's date behind
				// now, so the target becomes 2025-07-01 00:00.
				if (isDbFirst2)
					secondDate = _db_datetime.withYear(_now_datetime.getYear());
				else
					secondDate = _db_datetime.withYear(_now_datetime.getYear() + 1);

				StringBuilder minus = new StringBuilder("D");
				mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
			}
		}
		else {
			// A stored date still ahead of now gets the same this-year-or-next choice, with the
			// plus-one year applied after moving to the current year.
			boolean isDbFirst2 = isFirstDate(
				_now_datetime,
				_db_datetime.withYear(_now_datetime.getYear()));

			firstDate = _now_datetime;
			if (isDbFirst2)
				secondDate = _db_datetime.withYear(_now_datetime.getYear());
			else
				secondDate = _db_datetime.withYear(_now_datetime.getYear()).plusYears(1);

			StringBuilder minus = new StringBuilder("D");
			mark = LogMessageBuilder.withResource(_context, R.string.text_minus, minus);
		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - first : " + firstDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - second : " + secondDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - mark : " + mark);

		int days;
		String[] returnArray = { "", "" };
		Interval interval = new Interval(firstDate, secondDate);

		if ("D".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = mark + days;

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("W".equals(_mode) || "OW".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int week = days / 7;
			int day = days % 7;

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(week).append(_context.getString(R.string.text_week)).append(day));
			if (days < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}
		else if ("M".equals(_mode) || "OM".equals(_mode)) {
			days = interval.toPeriod(PeriodType.days()).getDays();
			int year = interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int month = interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int day = interval.toPeriod(PeriodType.yearMonthDay()).getDays();

			String value = LogMessageBuilder.withResource(_context, R.string.text_day, new StringBuilder("")
				.append(year * 12 + month).append(_context.getString(R.string.text_month)).append(day));

			// For yearly targets the years part is usually zero, so the label is mostly months and
			// days.
			if (year < 1 && month < 1 && day < 1)
				returnArray[0] = _context.getString(R.string.text_dday);
			else
				returnArray[0] = TextJoiner.joinPair(mark, value);

			returnArray[1] = isDbFirst ? String.valueOf(days) : LogMessageBuilder.intWithText(days, "-");
		}

		DDayCalc dDayCalc = new DDayCalc(
			returnArray[0], returnArray[1], secondDate);
		return dDayCalc;
	}

	// true when the first date is not after the second one
	private static boolean isFirstDate(DateTime _db_datetime, DateTime _now_datetime) {
		// This serves both to order the parsed inputs and to test whether now has passed a
		// projected recurrence; in those later calls the first argument is now, so the parameter
		// names do not match their roles there.
		boolean isDbFirst = !_db_datetime.isAfter(_now_datetime);
		Logger.i(LOG_TAG1, LOG_TAG2, "isFirstDate() - isDbFirst : " + isDbFirst);
		return isDbFirst;
	}
}
