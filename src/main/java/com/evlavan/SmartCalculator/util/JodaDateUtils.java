/*
 * Turns a stored date and the current date-time, both given as text in the app's date-time
 * pattern, into a countdown label, a signed day count and a target date, returned together in a
 * DDayCalc. The four public methods follow the same flow. They parse both strings, order them with
 * isFirstDate so the Interval start is never after its end, pick a plus or minus mark, then format
 * the gap according to the mode code. getDiffOfDateforDDay measures straight to the stored date,
 * while the monthly, weekly and yearly variants first move the stored date to its next occurrence
 * relative to now. In each recognised mode, a gap under one day yields the text_dday string.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.classes.DDayCalc;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.PeriodType;
import org.joda.time.base.AbstractInterval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Holds static helpers only; the private constructor blocks instantiation.
 */
public class JodaDateUtils {

	/**
	 * Passed to Logger as tag and message, so each line reads "CALC > JodaDateUtils  >>  <text> |
	 * " when logging is on.
	 */
	private static final String LOG_TAG1 = "JodaDateUtils";
	private static final String LOG_TAG2 = "CALC";

	private JodaDateUtils () {}

	/**
	 * _db is date-only, so " 00:00:00" is appended to let it parse with the same date-time pattern
	 * as _now, which must already carry a time. The result holds the label, then the day count
	 * (unsigned if the stored date is on or before now, otherwise prefixed "-"), then the parsed
	 * stored date. Modes D, W, M, OW and OM are handled, and any other mode leaves both strings
	 * empty.
	 */
	public static DDayCalc getDiffOfDateforDDay(Context _context, String _db, String _now, String _mode) {

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() ####################### _db, _now,  _mode : "+_db+", "+_now+", "+_mode);

		AbstractInterval _interval = null;
		String _mark = "";

		String[] _out = {"", ""};

		DateTimeFormatter _formatter = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _dDate = _formatter.parseDateTime(_db + " 00:00:00");

		DateTime _dNow = _formatter.parseDateTime(_now);

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - db : "+_dDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - now : "+_dNow);


		boolean _isDdateFirst = false;

		// Equal instants count as stored-first, so a stored date equal to now gets the plus mark.
		_isDdateFirst = isFirstDate(_dDate, _dNow);

		DateTime _dFirst = null;
		DateTime _dSecond = null;
		// A Joda Interval rejects an end before its start, so the earlier date always goes first
		// and the mark records which way round it was.
		if (_isDdateFirst) {

			_dFirst = _dDate;
			_dSecond = _dNow;

			_mark = _context.getString(R.string.text_plus);

		} else {

			_dFirst = _dNow;
			_dSecond = _dDate;

			_mark = _context.getString(R.string.text_minus);

		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - first : "+_dFirst);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - second : "+_dSecond);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforDDay() - mark : "+_mark);


		_interval = new Interval(_dFirst, _dSecond);

		if ("D".equals(_mode)) {

			// Counts whole days only, so a 23-hour gap gives 0 and shows text_dday.
			int _diff = _interval.toPeriod(PeriodType.days()).getDays();

			if (_diff < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff + _context.getString(R.string.text_day);
			}

			_out[1] = _isDdateFirst ? String.valueOf(_diff) : "-" + _diff;


		} else if ("W".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			// yearWeekDay splits the gap into years, weeks and leftover days, so a 10-day gap
			// gives 0 years, 1 week and 3 days. The plain day total is kept separately for the
			// second output.
			int _year = _interval.toPeriod(PeriodType.yearWeekDay()).getYears();
			int _week = _interval.toPeriod(PeriodType.yearWeekDay()).getWeeks();
			int _day = _interval.toPeriod(PeriodType.yearWeekDay()).getDays();


			String _diff = _year + _context.getString(R.string.text_year)
					+ _week + _context.getString(R.string.text_week)
					+ _day + _context.getString(R.string.text_day);

			// All three parts being zero means the gap is under one day.
			if (_year < 1 && _week < 1 && _day < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;


		} else if ("M".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			// yearMonthDay counts calendar months, so the leftover days depend on the month
			// lengths between the two dates.
			int _year = _interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int _month = _interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int _day = _interval.toPeriod(PeriodType.yearMonthDay()).getDays();


			String _diff = _year + _context.getString(R.string.text_year)
					+ _month + _context.getString(R.string.text_month)
					+ _day + _context.getString(R.string.text_day);

			if (_year < 1 && _month < 1 && _day < 1) {
				_out[0] =  _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}
			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;


		} else if ("OW".equals(_mode)) {



			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			// Plain division of the day total with no year part, so 17 days gives 2 weeks and 3
			// days.
			int _week = _dayDiff / 7;
			int _day = _dayDiff % 7;

			String _diff = _week + _context.getString(R.string.text_week)
					+ _day + _context.getString(R.string.text_day);

			if (_dayDiff < 1 ) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}
			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;


		} else if ("OM".equals(_mode)) {



			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			// A gap of 1 year 2 months 5 days is shown as 14 months and 5 days.
			int _year = _interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int _month = _interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int _day = _interval.toPeriod(PeriodType.yearMonthDay()).getDays();


			// years are folded into the month count
			String _diff = (_year * 12 + _month) + _context.getString(R.string.text_month)
					+ _day + _context.getString(R.string.text_day);

			if (_year < 1 && _month < 1 && _day < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}
			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;

		}

		// The third field is the parsed stored date itself, not a shifted occurrence.
		return new DDayCalc(_out[0], _out[1], _dDate);

	}

	/**
	 * Counts to the stored day of the month in the current or next month rather than to the stored
	 * date itself. The label puts "D" before the mark and, in D mode, has no day suffix. W and OW
	 * share the week/day split, and M and OM share the month-folded output.
	 */
	public static DDayCalc getDiffOfDateforMonthly(Context _context, String _db, String _now, String _mode) {

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() ####################### _db, _now,  _mode : "+_db+", "+_now+", "+_mode);

		AbstractInterval _interval = null;
		String _mark = "";

		String[] _out = {"",""};


		DateTimeFormatter _formatter = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _dDate = _formatter.parseDateTime(_db + " 00:00:00");

		DateTime _dNow = _formatter.parseDateTime(_now);


		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - db : "+_dDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - now : "+_dNow);


		boolean _isDdateFirst = false;


		_isDdateFirst = isFirstDate(_dDate, _dNow);


		DateTime _dFirst = null;
		DateTime _dSecond = null;
		if(_isDdateFirst){


			// The year and month tests always hold, since withYear and withMonthOfYear set now's.
			// So this is true when now falls on the stored day of month. That day's interval is
			// under 24 hours and shows text_dday.
			if(_dNow.getYear()==_dDate.withYear(_dNow.getYear()).getYear()
					&&_dNow.getMonthOfYear()==_dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).getMonthOfYear()
					&&_dNow.getDayOfMonth()==_dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).getDayOfMonth()){


				// Gives midnight of today, so the interval up to now is under 24 hours.
				_dFirst = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear());
				_dSecond = _dNow;
				_mark = "D" + _context.getString(R.string.text_plus);

			}else{

				// next monthly occurrence of the stored day, counted from now
				_dFirst = _dNow;
				// If the stored day is still ahead this month (day 20 with now on day 10), it is
				// used as is; if it has passed (day 5), it is pushed to next month.
				if(isFirstDate(_dNow,_dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()))){
					_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear());
				}else{
					_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).plusMonths(1);
				}
				_mark = "D" + _context.getString(R.string.text_minus);

			}



		}else{

			_dFirst = _dNow;
			// Reached when the stored date is after now. If its day of the month equals today's,
			// the shifted 00:00 is already behind now, so the target becomes the same day next
			// month.
			if(isFirstDate(_dNow,_dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()))){
				_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear());
			}else{
				_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).plusMonths(1);
			}

			_mark = "D" + _context.getString(R.string.text_minus);

		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - first : "+_dFirst);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - second : "+_dSecond);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforMonthly() - mark : "+_mark);

		_interval = new Interval(_dFirst, _dSecond);

		if ("D".equals(_mode)) {

			int _diff = _interval.toPeriod(PeriodType.days()).getDays();

			if (_diff < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			// The sign follows the original stored date, not the shifted target.
			_out[1] = _isDdateFirst ? String.valueOf(_diff) : "-" + _diff;


		} else if ("W".equals(_mode) || "OW".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			int _week = _dayDiff / 7;
			int _day = _dayDiff % 7;

			String _diff = _week + _context.getString(R.string.text_week)
					+ _day + _context.getString(R.string.text_day);

			if (_dayDiff < 1 ) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;


		} else if ("M".equals(_mode) || "OM".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			int _year = _interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int _month = _interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int _day = _interval.toPeriod(PeriodType.yearMonthDay()).getDays();


			String _diff = (_year * 12 + _month) + _context.getString(R.string.text_month)
					+ _day + _context.getString(R.string.text_day);

			if (_year < 1 && _month < 1 && _day < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;

		}

		// The third field is the target occurrence, or now when today is the stored day.
		return new DDayCalc(_out[0], _out[1], _dSecond);
	}

	/**
	 * Targets the next day that has the stored weekday. The output is always a plain day count,
	 * and the second field always carries a "-" prefix.
	 */
	public static DDayCalc getDiffOfDateforWeekly(Context _context, String _db, String _now, String _mode) {

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() ####################### _db, _now,  _mode : "+_db+", "+_now+", "+_mode);

		AbstractInterval _interval = null;
		String _mark = "";

		String[] _out = {"",""};


		DateTimeFormatter _formatter = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _dDate = _formatter.parseDateTime(_db + " 00:00:00");

		DateTime _dNow = _formatter.parseDateTime(_now);


		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - db : "+_dDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - now : "+_dNow);


		boolean _isDdateFirst = false;

		_isDdateFirst = isFirstDate(_dDate, _dNow);


		// Joda ISO weekdays run from 1 (Monday) to 7 (Sunday).
		int _dayOfWeekDb = _dDate.getDayOfWeek();
		int _dayOfWeekNow = _dNow.getDayOfWeek();

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - dayOfWeekDb : "+_dayOfWeekDb);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - dayOfWeekNow : "+_dayOfWeekNow);

		int _dateAdd = 0;

		DateTime _dFirst = null;
		DateTime _dSecond = null;
		if(_isDdateFirst){				
			// True only when the stored date shares today's month, day of month and weekday; the
			// interval then runs from today's midnight to now.
			if(_dNow.getYear()==_dDate.withYear(_dNow.getYear()).getYear()
					&&_dNow.getMonthOfYear()==_dDate.withYear(_dNow.getYear()).getMonthOfYear()
					&&_dNow.getDayOfMonth()==_dDate.withYear(_dNow.getYear()).getDayOfMonth()
					&&_dNow.getDayOfWeek()==_dDate.getDayOfWeek()){

				_dFirst = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).withDayOfMonth(_dNow.getDayOfMonth());
				_dSecond = _dNow;
				_mark = "D" + _context.getString(R.string.text_plus);

			}else{

				// days until the stored weekday comes around again
				_dateAdd = (_dayOfWeekDb>= _dayOfWeekNow) ? (_dayOfWeekDb-_dayOfWeekNow) : _dayOfWeekDb+(7-_dayOfWeekNow);
				// For example, stored weekday 2 and current weekday 5 give 2 + (7 - 5) = 4 days
				// ahead, and equal weekdays give 0.
				_dFirst = _dNow;
				_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).withDayOfMonth(_dNow.getDayOfMonth()).plusDays(_dateAdd);
				// With 0 days added, the target is today's midnight, already behind now. Swapping
				// keeps the Interval ordered and yields under one day, so text_dday shows.
				if(_dSecond.isBefore(_dNow)){
					_dFirst = _dSecond;
					_dSecond = _dNow;
				}
				_mark = "D" + _context.getString(R.string.text_minus);

			}
		}else{

			// Uses the same lookahead as the branch above, for a stored date after now.
			_dateAdd = (_dayOfWeekDb>= _dayOfWeekNow) ? (_dayOfWeekDb-_dayOfWeekNow) : _dayOfWeekDb+(7-_dayOfWeekNow);
			_dFirst = _dNow;
			_dSecond = _dDate.withYear(_dNow.getYear()).withMonthOfYear(_dNow.getMonthOfYear()).withDayOfMonth(_dNow.getDayOfMonth()).plusDays(_dateAdd);
			if(_dSecond.isBefore(_dNow)){
				_dFirst = _dSecond;
				_dSecond = _dNow;
			}
			_mark = "D" + _context.getString(R.string.text_minus);

		}


		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - first : "+_dFirst);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - second : "+_dSecond);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforWeekly() - mark : "+_mark);


		_interval = new Interval(_dFirst, _dSecond);

		int _diff = _interval.toPeriod(PeriodType.days()).getDays();
		if (_diff < 1) {
			_out[0] = _context.getString(R.string.text_dday);
		} else {
			_out[0] = _mark + _diff;
		}

		_out[1] = "-" + _diff;



		return new DDayCalc(_out[0], _out[1], _dSecond);
	}




	/**
	 * Works like the monthly variant, but moves the stored month and day to this year, or to next
	 * year once this year's has passed.
	 */
	public static DDayCalc getDiffOfDateforYearly(Context _context, String _db, String _now, String _mode) {

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() ####################### _db, _now,  _mode : "+_db+", "+_now+", "+_mode);

		AbstractInterval _interval = null;
		String _mark = "";

		String[] _out = {"",""};


		DateTimeFormatter _formatter = DateTimeFormat.forPattern(DateUtils.getDateTimeFormatString(_context));
		DateTime _dDate = _formatter.parseDateTime(_db + " 00:00:00");

		DateTime _dNow = _formatter.parseDateTime(_now);


		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - db : "+_dDate);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - now : "+_dNow);


		boolean _isDdateFirst = false;


		_isDdateFirst = isFirstDate(_dDate, _dNow);


		DateTime _dFirst = null;
		DateTime _dSecond = null;
		if(_isDdateFirst){

			// Only month and day can differ here, since withYear sets the year to now's, so a
			// match means today is the anniversary.
			if(_dNow.getYear()==_dDate.withYear(_dNow.getYear()).getYear()
					&&_dNow.getMonthOfYear()==_dDate.withYear(_dNow.getYear()).getMonthOfYear()
					&&_dNow.getDayOfMonth()==_dDate.withYear(_dNow.getYear()).getDayOfMonth()){


				_dFirst = _dDate.withYear(_dNow.getYear());
				_dSecond = _dNow;
				_mark = "D" + _context.getString(R.string.text_plus);
			}else{
				_dFirst = _dNow;
				// If this year's occurrence is still ahead it is the target; otherwise next year's
				// is.
				if(isFirstDate(_dNow,_dDate.withYear(_dNow.getYear()))){
					_dSecond = _dDate.withYear(_dNow.getYear());
				}else{
					_dSecond = _dDate.withYear(_dNow.getYear()+1);
				}
				_mark = "D" + _context.getString(R.string.text_minus);

			}




		}else{

			_dFirst = _dNow;
			// The shifted date sits at 00:00, so when it falls on today it is already behind now
			// and next year's occurrence is used.
			if(isFirstDate(_dNow,_dDate.withYear(_dNow.getYear()))){
				_dSecond = _dDate.withYear(_dNow.getYear());
			}else{
				_dSecond = _dDate.withYear(_dNow.getYear()).plusYears(1);
			}
			_mark = "D" + _context.getString(R.string.text_minus);



		}

		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - first : "+_dFirst);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - second : "+_dSecond);
		Logger.i(LOG_TAG1, LOG_TAG2, "getDiffOfDateforYearly() - mark : "+_mark);
		_interval = new Interval(_dFirst, _dSecond);

		if ("D".equals(_mode)) {

			int _diff = _interval.toPeriod(PeriodType.days()).getDays();

			if (_diff < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_diff) : "-" + _diff;


		} else if ("W".equals(_mode) || "OW".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			int _week = _dayDiff / 7;
			int _day = _dayDiff % 7;

			String _diff = _week + _context.getString(R.string.text_week)
					+ _day + _context.getString(R.string.text_day);

			if (_dayDiff < 1 ) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;


		} else if ("M".equals(_mode) || "OM".equals(_mode)) {

			int _dayDiff = _interval.toPeriod(PeriodType.days()).getDays();
			int _year = _interval.toPeriod(PeriodType.yearMonthDay()).getYears();
			int _month = _interval.toPeriod(PeriodType.yearMonthDay()).getMonths();
			int _day = _interval.toPeriod(PeriodType.yearMonthDay()).getDays();


			String _diff = (_year * 12 + _month) + _context.getString(R.string.text_month)
					+ _day + _context.getString(R.string.text_day);

			if (_year < 1 && _month < 1 && _day < 1) {
				_out[0] = _context.getString(R.string.text_dday);
			} else {
				_out[0] = _mark + _diff;
			}

			_out[1] = _isDdateFirst ? String.valueOf(_dayDiff) : "-" + _dayDiff;

		}

		return new DDayCalc(_out[0], _out[1], _dSecond);
	}

	/**
	 * Returns true when the first argument is not after the second, so equal instants return true.
	 * Callers pass either (stored, now) or (now, candidate target).
	 */
	private static boolean isFirstDate(DateTime _dDate, DateTime _dNow) {
		boolean _isDbFirst;
		_isDbFirst = !_dDate.isAfter(_dNow);

		Logger.i(LOG_TAG1, LOG_TAG2, "isFirstDate() - isDbFirst : "+_isDbFirst);

		return _isDbFirst;
	}
}
