/*
 * Lets the user pick a target date, with an optional time, and shows a D-Day label for days left
 * or passed, a live days/hours/minutes/seconds countdown, and a month grid where tapping a day
 * makes it the new target. Dates come in through three paths: the date spinners, a grid cell click
 * and the Today button. Each path writes the shared target fields, brings the spinner positions
 * and the recorded last positions into step, redraws the grid and countdown, and saves the target
 * to default shared preferences. The time spinners and the include-time checkbox change only the
 * countdown and the saved values. The spinner listeners are attached only after the saved target
 * is loaded, and a main-thread handler refreshes the countdown once a second while the fragment is
 * resumed.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import unnamed.FragmentTaskRunnable;
import unnamed.LeapMonthChangeListener;

/**
 * Handles clicks for the previous-month, next-month, Today and Send buttons, which initViews
 * registers with this fragment as their listener.
 */
public class DdayCalculatorFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "DdayCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Item ids for the options menu built in setupMenu; onMenuItemSelected switches on them, so
     * each must be distinct.
     */
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;

    // Day spinner item selection (for correct init)
    private int lastDayPos = -1;
    /**
     * Together with lastDayPos and lastYearPos, these hold the spinner positions last handled, and
     * are -1 until loadSavedDday records real ones. The listeners compare the current positions
     * with them, so a selection callback that reports positions already handled does nothing.
     */
    private int lastHourPos = -1;
    private int lastMinutePos = -1;
    private int lastMonthPos = -1;
    private int lastSecondPos = -1;
    // Year spinner item selection (for correct init)
    private int lastYearPos = -1;
    /**
     * Target fields use calendar numbering: month runs 1..12 and day starts at 1. Hour, minute and
     * second equal their spinner positions, so hour 13 is hour-spinner position 13.
     */
    private int targetYear;
    private int targetMonth;
    private int targetDay;
    private int targetHour;
    private int targetMinute;
    private int targetSecond;

    // Calendar adapter
    private CalendarAdapter calendarAdapter;
    private AdmobBannerManager bannerAdManager;
    private AdapterView.OnItemSelectedListener dateSpinnerListener;
    private AdapterView.OnItemSelectedListener timeSpinnerListener;
    /**
     * Set by startCountdown and cleared by stopCountdown; onResume reads it so a second update
     * loop is never started on top of a running one.
     */
    private boolean isCountdownRunning = false;

    // Countdown handler (auto-updates every second)
    private Handler countdownHandler;
    /**
     * Replaced with a new instance on every startCountdown, so stopCountdown removes only the loop
     * that was started last.
     */
    private Runnable countdownRunnable;

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private FrameLayout adContainerView;
    // UI Components
    Context mContext = null;

    private Spinner spinnerYear, spinnerMonth, spinnerDay;
    private Spinner spinnerHour, spinnerMinute, spinnerSecond;
    private CheckBox checkBoxIncludeTime;
    private LinearLayout layoutTimeRow;

    // Displays
    private TextView textViewDdayLabel, textViewDdayNumber;
    private TextView textViewCountdownDays, textViewCountdownHours;
    private TextView textViewCountdownMinutes, textViewCountdownSeconds;
    private TextView textViewTargetDate, textViewCalendarTitle;

    // Calendar
    private ImageButton btnPrevMonth, btnNextMonth;
    private RecyclerView recyclerViewCalendar;
    /**
     * Year and 1-based month currently shown in the grid. The previous and next buttons can move
     * these away from the target month; every date-changing path sets them back to the target.
     */
    private int displayYear, displayMonth;

    // Buttons
    private Button buttonToday, buttonSend;

    /**
     * Layout handed to PdfHelper when the download menu item is chosen.
     */
    private LinearLayout captureLinearLayout;

    /**
     * Default shared preferences, assigned in onCreateView; they store the dday_* keys and are
     * read for the ads purchase state when the menu is built.
     */
    SharedPreferences prefsDefault;

    /**
     * Static bridge that forwards to the private toggle handler, so code outside this class can
     * reach it with only a fragment reference.
     */
    public static void onIncludeTimeToggled(DdayCalculatorFragment dDayCalculatorFragment, CompoundButton compoundButton, boolean z) {
        dDayCalculatorFragment.onIncludeTimeToggled(compoundButton, z);
    }

    /**
     * Static bridge to the private showBannerAd, for callers that hold only a fragment reference.
     */
    public static void showBannerAd(DdayCalculatorFragment dDayCalculatorFragment) {
        dDayCalculatorFragment.showBannerAd();
    }


    /**
     * Inner (non-static) class, so it reads the fragment's target fields to mark the selected day
     * and calls onCalendarDayClicked directly when a cell is tapped.
     */
    public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

        /**
         * Rebuilt on each updateCalendar call; after a rebuild it always holds a multiple of 7
         * cells and at least 42, laid out row by row for a 7-column grid.
         */
        private final java.util.List<DayItem> dayItems = new java.util.ArrayList<>();
        private int calYear, calMonth;

        /**
         * One grid cell. A day of 0 marks a padding cell before the 1st or after the last day;
         * dayOfWeek runs 0 for Sunday to 6 for Saturday.
         */
        public class DayItem {
            int day;
            boolean isToday;
            boolean isSelected;
            int dayOfWeek;

            public DayItem(int day, boolean isToday, boolean isSelected, int dayOfWeek) {
                this.day = day;
                this.isToday = isToday;
                this.isSelected = isSelected;
                this.dayOfWeek = dayOfWeek;
            }
        }

        /**
         * Builds the cells for one 1-based month: leading blanks up to the weekday of the 1st,
         * then one cell per day flagged as today or as the target, then trailing blanks. It stores
         * the year and month so the click handlers bound later report the month that is shown.
         */
        public void updateCalendar(int year, int month) {
            calYear = year;
            calMonth = month;
            dayItems.clear();

            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence month - 1; the time fields keep the current time,
            // which does not affect the weekday or the day count.
            calendar.set(year, month - 1, 1);

            // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so subtracting 1 gives the
            // number of blank cells before the 1st, with Sunday as the first column.
            int firstDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            // Empty cells for days before 1st
            for (int i = 0; i < firstDayOfWeek; i++) {
                dayItems.add(new DayItem(0, false, false, i));
            }

            // Add days (today detection)
            Calendar today = Calendar.getInstance();
            int todayYear = today.get(Calendar.YEAR);
            int todayMonth = today.get(Calendar.MONTH) + 1;
            int todayDay = today.get(Calendar.DAY_OF_MONTH);

            for (int day = 1; day <= daysInMonth; day++) {
                boolean isToday = (year == todayYear && month == todayMonth && day == todayDay);
                boolean isSelected = (year == targetYear && month == targetMonth && day == targetDay);
                // Weekday of each day counted from the 1st; if the 1st falls on Wednesday (3), day
                // 5 gives (3 + 5 - 1) % 7 = 0, a Sunday.
                int dayOfWeek = (firstDayOfWeek + day - 1) % 7;
                dayItems.add(new DayItem(day, isToday, isSelected, dayOfWeek));
            }

            // Fill to complete weeks, padded to 6 weeks (42 cells)
            int totalCells = firstDayOfWeek + daysInMonth;
            // Trailing blanks first finish the last week, then pad to six rows. A 31-day month
            // starting Wednesday has 3 + 31 = 34 cells, remainder 6, so 1 blank makes 5 weeks; 7
            // more bring it to 42. A 28-day February starting Sunday has 28 cells, 0 blanks, 4
            // weeks, then 14 blanks make 42.
            int remainder = totalCells % 7;
            int trailingEmpty = (remainder == 0) ? 0 : (7 - remainder);
            int totalWeeks = (totalCells + trailingEmpty) / 7;
            if (totalWeeks < 6) {
                trailingEmpty += (6 - totalWeeks) * 7;
            }
            for (int i = 0; i < trailingEmpty; i++) {
                dayItems.add(new DayItem(0, false, false, (totalCells + i) % 7));
            }

            // The whole cell list is replaced, so every visible cell is rebound rather than
            // updated one by one.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent; the RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_dday_calendar_day, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DayItem item = dayItems.get(position);

            // Holders are reused, so a blank cell must clear the text, the background and the
            // click listener a day cell may have left behind; otherwise tapping a blank could
            // select a date.
            if (item.day == 0) {
                holder.textViewDay.setText("");
                holder.layoutCalendarItem.setBackground(null);
                holder.itemView.setClickable(false);
                holder.itemView.setFocusable(false);
                holder.itemView.setOnClickListener(null);
                Logger.d("DdayCalculatorFragment", "CALC",
                        "[DEBUG] onBindViewHolder: position=" + position + ", EMPTY cell");
            } else {
                holder.textViewDay.setText(String.valueOf(item.day));

                // Sunday red, Saturday blue
                if (item.dayOfWeek == 0) {
                    // Sunday text is red, Saturday blue, other days dark; a selected cell
                    // overrides this with white below.
                    holder.textViewDay.setTextColor(0xFFEF5350);
                } else if (item.dayOfWeek == 6) {
                    holder.textViewDay.setTextColor(0xFF42A5F5);
                } else {
                    holder.textViewDay.setTextColor(0xFF1A3548);
                }

                // Background
                if (item.isSelected) {
                    // Selected wins over today when both are true; the today background shows only
                    // on an unselected cell.
                    holder.layoutCalendarItem.setBackgroundResource(R.drawable.calendar_selected_bg);
                    holder.textViewDay.setTextColor(0xFFFFFFFF);
                } else if (item.isToday) {
                    holder.layoutCalendarItem.setBackgroundResource(R.drawable.calendar_today_bg);
                } else {
                    holder.layoutCalendarItem.setBackground(null);
                }

                // Copies taken at bind time, so the click reports the year and month this cell was
                // drawn for, even if calYear and calMonth change later.
                int day = item.day;
                int year = calYear;
                int month = calMonth;

                holder.itemView.setClickable(true);
                holder.itemView.setFocusable(true);
                // Each tap goes to onCalendarDayClicked, which moves the target and redraws the
                // grid through updateCalendar.
                holder.itemView.setOnClickListener(v -> {
                    Logger.d("DdayCalculatorFragment", "CALC",
                            "[DEBUG] *** CLICK DETECTED *** " +
                                    "day=" + day + ", year=" + year + ", month=" + month);
                    onCalendarDayClicked(year, month, day);
                });

                Logger.d("DdayCalculatorFragment", "CALC",
                        "[DEBUG] onBindViewHolder: position=" + position +
                                ", day=" + item.day + ", isSelected=" + item.isSelected);
            }
        }


        @Override
        public int getItemCount() {
            return dayItems.size();
        }

        /**
         * Caches the cell's background layout and day text view, looked up once when the holder is
         * created.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutCalendarItem;
            TextView textViewDay;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                layoutCalendarItem = itemView.findViewById(R.id.layoutCalendarItem);
                textViewDay = itemView.findViewById(R.id.textViewDay);
            }
        }
    }

    /**
     * Listen to individual spinner changes with state tracking
     */
    private void attachSpinnerListeners() {
        // ✅ 날짜 스피너 리스너 (변경된 스피너만 감지)
        dateSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // All three date spinners share this listener, so any callback compares the whole
                // year/month/day triple with the last handled positions, not just the spinner that
                // fired.
                int currentYear = spinnerYear.getSelectedItemPosition();
                int currentMonth = spinnerMonth.getSelectedItemPosition();
                int currentDay = spinnerDay.getSelectedItemPosition();

                // 날짜 값이 변경된 경우만 처리 (시간은 무시)
                if (!(currentYear == lastYearPos)
                        || !(currentMonth == lastMonthPos)
                        || !(currentDay == lastDayPos)) {
                    // Reached only when at least one position differs, which keeps the initial
                    // callbacks after attaching, and callbacks for positions already recorded by
                    // another path, from saving and redrawing again.
                    onDateChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // ✅ 시간 스피너 리스너 (변경된 스피너만 감지)
        timeSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Hour, minute and second positions equal the time values, so they can be compared
                // and stored without conversion.
                int currentHour = spinnerHour.getSelectedItemPosition();
                int currentMinute = spinnerMinute.getSelectedItemPosition();
                int currentSecond = spinnerSecond.getSelectedItemPosition();

                // 시간 값이 변경된 경우만 처리
                if (!(currentHour == lastHourPos)
                        || !(currentMinute == lastMinutePos)
                        || !(currentSecond == lastSecondPos)) {
                    onTimeChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        // ✅ 날짜 스피너에 리스너 연결
        spinnerYear.setOnItemSelectedListener(dateSpinnerListener);
        // The year, month and day spinners share one listener object, and the hour, minute and
        // second spinners share the other.
        spinnerMonth.setOnItemSelectedListener(dateSpinnerListener);
        spinnerDay.setOnItemSelectedListener(dateSpinnerListener);

        // ✅ 시간 스피너에 리스너 연결
        spinnerHour.setOnItemSelectedListener(timeSpinnerListener);
        spinnerMinute.setOnItemSelectedListener(timeSpinnerListener);
        spinnerSecond.setOnItemSelectedListener(timeSpinnerListener);
    }

    /**
     * ✅ 날짜 변경 처리
     */
    private void onDateChanged() {
        // Year position 0 is 1900, so position 124 gives 2024; month and day positions are one
        // less than their values.
        int newYear = spinnerYear.getSelectedItemPosition() + 1900;
        int newMonth = spinnerMonth.getSelectedItemPosition() + 1;
        int newDay = spinnerDay.getSelectedItemPosition() + 1;

        int daysInMonth = getDaysInMonth(newYear, newMonth);
        // Clamps a day the new month lacks; moving from January 31 to February of 2023 gives 31 >
        // 28, so the target day becomes 28.
        if (newDay > daysInMonth) {
            newDay = daysInMonth;
        }

        // The grid jumps to the newly chosen month as well, so displayYear and displayMonth follow
        // the target.
        targetYear = newYear;
        targetMonth = newMonth;
        targetDay = newDay;

        displayYear = newYear;
        displayMonth = newMonth;

        // ✅ 현재 위치 저장
        lastYearPos = spinnerYear.getSelectedItemPosition();
        // Positions are recorded before the day spinner is rebuilt; updateDaySpinner then
        // overwrites lastDayPos with the clamped day, and the date listeners are cleared while it
        // changes the day spinner.
        lastMonthPos = spinnerMonth.getSelectedItemPosition();
        lastDayPos = spinnerDay.getSelectedItemPosition();

        // ✅ 리스너를 먼저 제거
        detachDateListeners();

        // Day spinner 업데이트
        updateDaySpinner();

        // ✅ 리스너 재부착
        reattachDateListeners();

        // ✅ 캘린더 및 카운트다운 업데이트
        updateCalendarDisplay();
        updateCountdownDisplay();
        // The date change is saved only after the countdown has been redrawn from the new target.
        saveDday();
    }

    /**
     * ✅ 시간 변경 처리
     */
    private void onTimeChanged() {
        // Only the time fields change here, so the grid and date spinners are left untouched and
        // the listeners stay attached.
        targetHour = spinnerHour.getSelectedItemPosition();
        targetMinute = spinnerMinute.getSelectedItemPosition();
        targetSecond = spinnerSecond.getSelectedItemPosition();

        // ✅ 현재 위치 저장
        lastHourPos = targetHour;
        lastMinutePos = targetMinute;
        lastSecondPos = targetSecond;

        // ✅ 시간만 업데이트 (리스너 제거 불필요, Spinner 텍스트는 변하지 않음)
        updateCountdownDisplay();

        // Saves every dday_* key, including the unchanged date and the checkbox state.
        saveDday();
    }

    /**
     * Reattach date listeners (after updating)
     */
    private void reattachDateListeners() {
        // Puts back the same listener objects built in attachSpinnerListeners, so the
        // last-position checks resume with the updated values.
        spinnerYear.setOnItemSelectedListener(dateSpinnerListener);
        spinnerMonth.setOnItemSelectedListener(dateSpinnerListener);
        spinnerDay.setOnItemSelectedListener(dateSpinnerListener);
    }

    /**
     * ✅ 시간 스피너 리스너 재부착
     */
    private void reattachTimeListeners() {
        // Restores the shared time listener on the hour, minute and second spinners.
        spinnerHour.setOnItemSelectedListener(timeSpinnerListener);
        spinnerMinute.setOnItemSelectedListener(timeSpinnerListener);
        spinnerSecond.setOnItemSelectedListener(timeSpinnerListener);
    }

    /**
     * ✅ 날짜 스피너에서 리스너 제거
     */
    private void detachDateListeners() {
        // With no listener set, selection callbacks from the date spinners are not handled until
        // reattachDateListeners runs.
        spinnerYear.setOnItemSelectedListener(null);
        spinnerMonth.setOnItemSelectedListener(null);
        spinnerDay.setOnItemSelectedListener(null);
    }

    /**
     * ✅ 시간 스피너에서 리스너 제거
     */
    private void detachTimeListeners() {
        // Clears the time spinners' listener, the counterpart of reattachTimeListeners.
        spinnerHour.setOnItemSelectedListener(null);
        spinnerMinute.setOnItemSelectedListener(null);
        spinnerSecond.setOnItemSelectedListener(null);
    }

    private int getDaysInMonth(int year, int month) {
        // Takes a 1-based month and returns its length, leap years included: (2024, 2) gives 29
        // and (2023, 2) gives 28.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private void initViews(View view) {
        // Date spinners
        spinnerYear = view.findViewById(R.id.spinnerYear);
        // Must run before the spinner, calendar and load steps in onCreateView, which all use
        // these references.
        spinnerMonth = view.findViewById(R.id.spinnerMonth);
        spinnerDay = view.findViewById(R.id.spinnerDay);

        // Time spinners
        spinnerHour = view.findViewById(R.id.spinnerHour);
        spinnerMinute = view.findViewById(R.id.spinnerMinute);
        spinnerSecond = view.findViewById(R.id.spinnerSecond);

        // Checkbox
        checkBoxIncludeTime = view.findViewById(R.id.checkBoxIncludeTime);
        layoutTimeRow = view.findViewById(R.id.layoutTimeRow);

        // Displays
        textViewDdayLabel = view.findViewById(R.id.textViewDdayLabel);
        textViewDdayNumber = view.findViewById(R.id.textViewDdayNumber);
        textViewCountdownDays = view.findViewById(R.id.textViewCountdownDays);
        textViewCountdownHours = view.findViewById(R.id.textViewCountdownHours);
        textViewCountdownMinutes = view.findViewById(R.id.textViewCountdownMinutes);
        textViewCountdownSeconds = view.findViewById(R.id.textViewCountdownSeconds);
        textViewTargetDate = view.findViewById(R.id.textViewTargetDate);

        // Calendar
        textViewCalendarTitle = view.findViewById(R.id.textViewCalendarTitle);
        btnPrevMonth = view.findViewById(R.id.btnPrevMonth);
        btnNextMonth = view.findViewById(R.id.btnNextMonth);
        recyclerViewCalendar = view.findViewById(R.id.recyclerViewCalendar);

        // Buttons
        buttonToday = view.findViewById(R.id.buttonToday);
        buttonSend = view.findViewById(R.id.buttonSend);
        captureLinearLayout = view.findViewById(R.id.capture_linear_layout);

        // Set listeners
        btnPrevMonth.setOnClickListener(this);
        btnNextMonth.setOnClickListener(this);
        buttonToday.setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        // The checkbox change listener is built from this fragment and a constant; its class is
        // defined elsewhere.
        checkBoxIncludeTime.setOnCheckedChangeListener(new LeapMonthChangeListener(this, 1));
    }

    /**
     * Include time checkbox toggle listener
     */
    private void onIncludeTimeToggled(CompoundButton buttonView, boolean isChecked) {
        // Showing or hiding the time row is followed by a countdown redraw, since the checkbox
        // decides whether the target time or midnight is used.
        setTimeSpinnersEnabled(isChecked);
        updateCountdownDisplay();
        saveDday();
    }

    private void showBannerAd() {
        // The banner manager is built once, on the first call, around the ad container that
        // setupAdMob found; later calls reuse it.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * Load saved D-Day from SharedPreferences, or set defaults
     */
    private void loadSavedDday() {
        // Without the dday_saved flag, the target falls back to today at midnight with the time
        // row hidden. Each stored key also falls back to today or to 0 if it is missing.
        boolean savedDdayExists = prefsDefault.getBoolean("dday_saved", false);
        if (savedDdayExists) {
            Calendar calendar = Calendar.getInstance();
            targetYear = prefsDefault.getInt("dday_year", calendar.get(Calendar.YEAR));
            targetMonth = prefsDefault.getInt("dday_month", calendar.get(Calendar.MONTH) + 1);
            targetDay = prefsDefault.getInt("dday_day", calendar.get(Calendar.DAY_OF_MONTH));
            targetHour = prefsDefault.getInt("dday_hour", 0);
            targetMinute = prefsDefault.getInt("dday_minute", 0);
            targetSecond = prefsDefault.getInt("dday_second", 0);

            boolean includeTime = prefsDefault.getBoolean("dday_include_time", false);
            // The time row is shown or hidden directly as well as through the checkbox state, so
            // the row matches the loaded value.
            checkBoxIncludeTime.setChecked(includeTime);
            setTimeSpinnersEnabled(includeTime);
        } else {
            // Default: today
            Calendar calendar = Calendar.getInstance();
            targetYear = calendar.get(Calendar.YEAR);
            targetMonth = calendar.get(Calendar.MONTH) + 1;
            targetDay = calendar.get(Calendar.DAY_OF_MONTH);
            targetHour = 0;
            targetMinute = 0;
            targetSecond = 0;
            checkBoxIncludeTime.setChecked(false);
            setTimeSpinnersEnabled(false);
        }

        // Sync calendar display with target
        displayYear = targetYear;
        // Spinner positions are set before the listeners are attached in onCreateView, so these
        // selections do not reach onDateChanged.
        displayMonth = targetMonth;

        // Set spinner positions
        spinnerYear.setSelection(targetYear - 1900);
        spinnerMonth.setSelection(targetMonth - 1);

        // Day spinner special handling
        updateDaySpinner();
        // updateDaySpinner sizes the day list for the target month before the saved day is
        // selected, so the position exists in the list.
        spinnerDay.setSelection(targetDay - 1);

        // Time positions equal the stored values, e.g. targetHour 9 selects position 9, showing
        // "09".
        spinnerHour.setSelection(targetHour);
        spinnerMinute.setSelection(targetMinute);
        spinnerSecond.setSelection(targetSecond);

        // ✅ Initialize tracking positions to current spinner positions
        lastYearPos = targetYear - 1900;
        // Recording the loaded positions lets the first callbacks after attachSpinnerListeners
        // find no change and skip the save.
        lastMonthPos = targetMonth - 1;
        lastDayPos = targetDay - 1;
        lastHourPos = targetHour;
        lastMinutePos = targetMinute;
        lastSecondPos = targetSecond;

        // Update calendar display
        updateCalendarDisplay();

        // Update countdown display
        updateCountdownDisplay();
    }

    /**
     * Save current D-Day to SharedPreferences
     */
    private void saveDday() {
        // Writes all target fields and the checkbox state in one editor, with the dday_saved flag
        // that loadSavedDday checks first.
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putBoolean("dday_saved", true);
        editor.putInt("dday_year", targetYear);
        editor.putInt("dday_month", targetMonth);
        editor.putInt("dday_day", targetDay);
        editor.putInt("dday_hour", targetHour);
        editor.putInt("dday_minute", targetMinute);
        editor.putInt("dday_second", targetSecond);
        editor.putBoolean("dday_include_time", checkBoxIncludeTime.isChecked());
        // apply writes the change asynchronously, so this call does not wait for storage.
        editor.apply();

        Logger.d("DdayCalculatorFragment", "CALC",
                "D-Day saved: " + targetYear + "/" + targetMonth + "/" + targetDay +
                        " " + targetHour + ":" + targetMinute + ":" + targetSecond);
    }

    /**
     * Send result via system share dialog
     */
    private void sendResults() {
        try {
            // Builds the share text with the same math as the countdown: the target with or
            // without its time, compared with the current moment.
            Calendar target = Calendar.getInstance();
            if (checkBoxIncludeTime.isChecked()) {
                target.set(targetYear, targetMonth - 1, targetDay, targetHour, targetMinute, targetSecond);
            } else {
                target.set(targetYear, targetMonth - 1, targetDay, 0, 0, 0);
            }

            Calendar now = Calendar.getInstance();
            // The absolute difference means a past target also yields a positive span; whether it
            // has passed is shown by the D-Day text added below.
            long diffInMillis = Math.abs(target.getTimeInMillis() - now.getTimeInMillis());

            long diffInSeconds = diffInMillis / 1000;
            // 93784 seconds splits into 1 day, 7384 % 86400 → 2 hours, 93784 % 3600 = 184 → 3
            // minutes, and 4 seconds.
            long days = diffInSeconds / 86400;
            long hours = (diffInSeconds % 86400) / 3600;
            long minutes = (diffInSeconds % 3600) / 60;
            long seconds = diffInSeconds % 60;

            String strTitle = getString(R.string.text_dday_calc_title);
            String strTargetDate = checkBoxIncludeTime.isChecked()
                    ? String.format(Locale.US, "%04d.%02d.%02d %02d:%02d:%02d",
                    targetYear, targetMonth, targetDay, targetHour, targetMinute, targetSecond)
                    : String.format(Locale.US, "%04d.%02d.%02d", targetYear, targetMonth, targetDay);

            // Reuses the label already on screen, so the shared D-Day text matches the last
            // countdown redraw.
            String strDday = textViewDdayNumber.getText().toString();
            String strRemaining = String.format(Locale.US, "%d%s %02d%s %02d%s %02d%s",
                    days, getString(R.string.text_dday_days),
                    hours, getString(R.string.text_dday_hours),
                    minutes, getString(R.string.text_dday_minutes),
                    seconds, getString(R.string.text_dday_seconds));

            StringBuilder strShareText = new StringBuilder();
            strShareText.append(strTitle).append("\n\n");
            strShareText.append(getString(R.string.text_dday_target_date)).append(": ").append(strTargetDate).append("\n");
            strShareText.append(strDday).append("\n");
            strShareText.append(strRemaining);

            // The same text fills the subject, title and body, and the chooser lets the user pick
            // the app that receives it.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Intent.EXTRA_SUBJECT, strShareText.toString());
            intent.putExtra(Intent.EXTRA_TITLE, strShareText.toString());
            intent.putExtra(Intent.EXTRA_TEXT, strShareText.toString());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.text_menu_send)));

        } catch (Exception e) {
            // Any failure while building or starting the share is logged and the click otherwise
            // does nothing.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Show/hide time spinners row
     */
    private void setTimeSpinnersEnabled(boolean enabled) {
        // Uses GONE rather than disabling, so the time row takes no space when time is not
        // included.
        layoutTimeRow.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setupAdMob() {
        Logger.d("DdayCalculatorFragment", "CALC", "setupAdMob()");
        // Needs the created view, which is why it runs from onViewCreated rather than
        // onCreateView.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // The task is posted to the container's message queue, so it runs later on the main thread
        // rather than during view creation.
        adContainerView.post(new FragmentTaskRunnable(this, 16));
    }

    private void setupCalendar() {
        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] setupCalendar() called");
        // Seven columns line up with the 7-cell weeks that updateCalendar produces, Sunday first.
        recyclerViewCalendar.setLayoutManager(new GridLayoutManager(mContext, 7));
        calendarAdapter = new CalendarAdapter();
        recyclerViewCalendar.setAdapter(calendarAdapter);
        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] CalendarAdapter set to RecyclerView");
    }

    private void setupMenu() {
        // The provider is bound to the view lifecycle at RESUMED, so its items exist only while
        // this fragment's view is resumed.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears every item already in the menu before adding this fragment's entries.
                menu.clear();
                try {
                    // The PDF download item is added only on Android 10 (API 29, Q) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // The remove-ads item is hidden only when the stored state is exactly "0"; a
                    // missing key reads as "NULL" and the item is shown.
                    String removeAdsState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    if (!removeAdsState.equals("0"))
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns true for each of the three items handled here and false for any other
                // id, so other handlers can process it.
                switch (menuItem.getItemId()) {
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                    case MENU_REMOVE_ADS:
                        Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent);
                        return true;
                    case MENU_DOWNLOAD: {
                        try {
                            // Hands the capture layout to PdfHelper; the item counts as handled
                            // even when this throws, and the error is only logged.
                            PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                            return true;
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                            return true;
                        }
                    }
                    default:
                        return false;
                }
            }
        };

        // Registering against the view lifecycle owner removes the provider automatically when the
        // view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Setup spinners WITHOUT attaching listeners
     */
    private void setupSpinnersWithoutListeners() {
        // Year spinner (1900-2100)
        List<String> yearList = new ArrayList<>();
        // 201 years, 1900 to 2100; year - 1900 is used as the spinner position throughout.
        for (int i = 1900; i <= 2100; i++) {
            yearList.add(String.valueOf(i));
        }
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, yearList);
        yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerYear.setAdapter(yearAdapter);

        // Month spinner (1-12)
        List<String> monthList = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            monthList.add(String.valueOf(i));
        }
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, monthList);
        monthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerMonth.setAdapter(monthAdapter);

        // Day spinner (1-31)
        List<String> dayList = new ArrayList<>();
        // Starts with 31 days; updateDaySpinner later cuts or refills this list to the length of
        // the target month.
        for (int i = 1; i <= 31; i++) {
            dayList.add(String.valueOf(i));
        }
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, dayList);
        dayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerDay.setAdapter(dayAdapter);

        // Hour spinner (00-23)
        List<String> hourList = new ArrayList<>();
        // Hours are zero-padded labels whose positions equal their values, 0 to 23.
        for (int i = 0; i <= 23; i++) {
            hourList.add(String.format(Locale.US, "%02d", i));
        }
        ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, hourList);
        hourAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerHour.setAdapter(hourAdapter);

        // Minute spinner (00-59)
        List<String> minuteList = new ArrayList<>();
        // Minutes and seconds both run 0 to 59, with positions equal to values.
        for (int i = 0; i <= 59; i++) {
            minuteList.add(String.format(Locale.US, "%02d", i));
        }
        ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, minuteList);
        minuteAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerMinute.setAdapter(minuteAdapter);

        // Second spinner (00-59)
        List<String> secondList = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            secondList.add(String.format(Locale.US, "%02d", i));
        }
        ArrayAdapter<String> secondAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, secondList);
        secondAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerSecond.setAdapter(secondAdapter);
    }

    /**
     * Start countdown timer
     */
    private void startCountdown() {
        // The handler is made once on the main looper and reused across restarts, so the loop
        // posts UI updates on the main thread.
        if (countdownHandler == null) {
            countdownHandler = new Handler(Looper.getMainLooper());
        }

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // ✅ Null + 생명주기 체크
                if (!isAdded() || getActivity() == null) {
                    // Once the fragment is detached the loop ends by not posting itself again.
                    return;
                }

                updateCountdownDisplay();
                // Each run queues the next about one second later, so the countdown keeps ticking
                // until stopCountdown removes it.
                countdownHandler.postDelayed(this, 1000);
            }
        };

        isCountdownRunning = true;
        // The first run is posted immediately, so the display refreshes without waiting a second.
        countdownHandler.post(countdownRunnable);
    }

    /**
     * Stop countdown timer
     */
    private void stopCountdown() {
        // Clearing the flag lets onResume start a fresh loop after a pause.
        isCountdownRunning = false;

        if (countdownHandler != null && countdownRunnable != null) {
            // removeCallbacks drops any queued run of the current runnable.
            countdownHandler.removeCallbacks(countdownRunnable);
        }
    }

    /**
     * Update calendar display
     */
    private void updateCalendarDisplay() {
        // The title joins the shown year and month with two resource strings, then the grid is
        // rebuilt for that month.
        String titleText = displayYear + getString(R.string.text_lunar_year) + " " +
                displayMonth + getString(R.string.text_lunar_month);
        textViewCalendarTitle.setText(titleText);
        calendarAdapter.updateCalendar(displayYear, displayMonth);
    }

    /**
     * Update D-Day countdown
     */
    private void updateCountdownDisplay() {
        // ✅ === Countdown calculation ===
        Calendar target = Calendar.getInstance();
        // Unchecked means the countdown aims at midnight that starts the target day; checked uses
        // the chosen time.
        if (checkBoxIncludeTime.isChecked()) {
            target.set(targetYear, targetMonth - 1, targetDay, targetHour, targetMinute, targetSecond);
        } else {
            target.set(targetYear, targetMonth - 1, targetDay, 0, 0, 0);
        }
        // The current millisecond is cleared so the target is exact; the remaining milliseconds of
        // now are dropped by the division below.
        target.set(Calendar.MILLISECOND, 0);  // ✅ 밀리초 0으로 고정

        Calendar now = Calendar.getInstance();
        // The absolute value keeps the fields positive for past targets, where the countdown
        // counts time since the target.
        long diffInMillis = Math.abs(target.getTimeInMillis() - now.getTimeInMillis());

        long diffInSeconds = diffInMillis / 1000;
        long days = diffInSeconds / 86400;
        long hours = (diffInSeconds % 86400) / 3600;
        long minutes = (diffInSeconds % 3600) / 60;
        long seconds = diffInSeconds % 60;

        // ✅ === Countdown UI update ===
        textViewCountdownDays.setText(String.format(Locale.US, "%03d", days));
        // Days are padded to three digits ("007") and the other fields to two; more than 999 days
        // simply shows more digits.
        textViewCountdownHours.setText(String.format(Locale.US, "%02d", hours));
        textViewCountdownMinutes.setText(String.format(Locale.US, "%02d", minutes));
        textViewCountdownSeconds.setText(String.format(Locale.US, "%02d", seconds));

        // ✅ === D-Day 계산 (날짜만 기반, 시간 무시) ===
        // 선택한 날짜의 자정 (00:00:00.000)
        Calendar targetMidnight = Calendar.getInstance();
        // The D-Day count compares midnight to midnight, so neither the chosen time nor the
        // current time moves it.
        targetMidnight.set(targetYear, targetMonth - 1, targetDay, 0, 0, 0);
        targetMidnight.set(Calendar.MILLISECOND, 0);

        // 오늘의 자정 (00:00:00.000)
        Calendar todayMidnight = Calendar.getInstance();
        // Today's midnight keeps the current date and zeroes only the time fields.
        todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
        todayMidnight.set(Calendar.MINUTE, 0);
        todayMidnight.set(Calendar.SECOND, 0);
        todayMidnight.set(Calendar.MILLISECOND, 0);

        // ✅ 날짜 차이 계산 (정수)
        long msDiff = targetMidnight.getTimeInMillis() - todayMidnight.getTimeInMillis();
        // Rounding absorbs days of 23 or 25 hours around daylight-saving changes; a 23-hour span
        // gives 0.958 and rounds to 1 day.
        long ddayCount = Math.round(msDiff / (double) (1000 * 60 * 60 * 24));  // 날짜 차이 (정수)

        String ddayText;
        String ddayLabelText;

        // 0 shows "D-Day", a future date "D-N" with days left, a past date "D+N" with days passed.
        if (ddayCount == 0) {
            // ✅ 오늘: D-Day
            ddayText = "D-Day";
            ddayLabelText = getString(R.string.text_dday_today);
        } else if (ddayCount > 0) {
            // ✅ D-DAY가 아닌 미래 날짜: D-N (남은 날짜)
            ddayText = "D-" + ddayCount;
            ddayLabelText = getString(R.string.text_dday_remaining);
        } else {
            // ✅ 과거 날짜: D+N (지난 날짜)
            ddayText = "D+" + Math.abs(ddayCount);
            // Math.abs turns a count of -3 into "D+3".
            ddayLabelText = getString(R.string.text_dday_passed);
        }

        textViewDdayNumber.setText(ddayText);
        textViewDdayLabel.setText(ddayLabelText);

        // ✅ Target date display
        String targetDateStr = checkBoxIncludeTime.isChecked()
                ? String.format(Locale.US, "%04d.%02d.%02d %02d:%02d:%02d",
                targetYear, targetMonth, targetDay, targetHour, targetMinute, targetSecond)
                : String.format(Locale.US, "%04d.%02d.%02d", targetYear, targetMonth, targetDay);
        // The date line follows the checkbox, adding the time only when time is included.
        textViewTargetDate.setText(targetDateStr);
    }

    /**
     * Update day spinner based on selected month/year
     */
    private void updateDaySpinner() {
        // Uses the target fields, so callers set targetYear and targetMonth before calling it.
        int daysInMonth = getDaysInMonth(targetYear, targetMonth);
        // The cast holds because setupSpinnersWithoutListeners gave the day spinner an
        // ArrayAdapter of strings.
        ArrayAdapter<String> dayAdapter = (ArrayAdapter<String>) spinnerDay.getAdapter();

        // The list is rebuilt only when its length differs, e.g. moving from a 31-day to a 30-day
        // month refills it with 30 entries.
        if (dayAdapter.getCount() != daysInMonth) {
            dayAdapter.clear();
            for (int i = 1; i <= daysInMonth; i++) {
                dayAdapter.add(String.valueOf(i));
            }
        }

        // Adjust selected day if invalid
        int selectedDay = Math.min(targetDay - 1, daysInMonth - 1);
        // Picks the target day, or the last day of a shorter month; Math.max keeps the position at
        // least 0.
        spinnerDay.setSelection(Math.max(0, selectedDay));

        // ✅ Update lastDayPos
        lastDayPos = Math.max(0, selectedDay);
    }

    /**
     * Calendar day click handler
     */
    public void onCalendarDayClicked(int selectedYear, int selectedMonth, int selectedDay) {
        // Runs when a grid day is tapped: the target and shown month move to that day, the date
        // spinners follow with their listeners cleared, then the grid, countdown and saved state
        // are refreshed.
        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] ======== onCalendarDayClicked START ========");
        Logger.d("DdayCalculatorFragment", "CALC",
                "[DEBUG] Received: year=" + selectedYear + ", month=" + selectedMonth + ", day=" + selectedDay);
        Logger.d("DdayCalculatorFragment", "CALC",
                "[DEBUG] Before update - targetYear=" + targetYear + ", targetMonth=" + targetMonth + ", targetDay=" + targetDay);

        // The time fields are left as they were; only the date moves.
        targetYear = selectedYear;
        targetMonth = selectedMonth;
        targetDay = selectedDay;

        displayYear = selectedYear;
        displayMonth = selectedMonth;

        Logger.d("DdayCalculatorFragment", "CALC",
                "[DEBUG] After assignment - targetYear=" + targetYear + ", targetMonth=" + targetMonth + ", targetDay=" + targetDay);

        // ✅ 리스너를 제거한 뒤 스피너 값 설정
        detachDateListeners();
        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] Listeners detached");

        // A grid day always exists in its month, so these positions are valid for the resized day
        // list.
        int yearPos = targetYear - 1900;
        int monthPos = targetMonth - 1;
        int dayPos = targetDay - 1;

        Logger.d("DdayCalculatorFragment", "CALC",
                "[DEBUG] Spinner positions - yearPos=" + yearPos + ", monthPos=" + monthPos + ", dayPos=" + dayPos);

        // Year and month are selected before updateDaySpinner, which resizes the day list from the
        // new target fields.
        spinnerYear.setSelection(yearPos);
        spinnerMonth.setSelection(monthPos);
        updateDaySpinner();
        spinnerDay.setSelection(dayPos);

        Logger.d("DdayCalculatorFragment", "CALC",
                "[DEBUG] After setSelection - spinnerYear.pos=" + spinnerYear.getSelectedItemPosition() +
                        ", spinnerMonth.pos=" + spinnerMonth.getSelectedItemPosition() +
                        ", spinnerDay.pos=" + spinnerDay.getSelectedItemPosition());

        // ✅ 현재 위치 저장
        lastYearPos = yearPos;
        // Recorded before the listeners return, so any callback for these selections finds no
        // change and does not run onDateChanged again.
        lastMonthPos = monthPos;
        lastDayPos = dayPos;

        // ✅ 리스너 재부착
        reattachDateListeners();
        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] Listeners reattached");

        // Redraw makes the tapped day the selected cell, since updateCalendar marks cells that
        // match the target.
        updateCalendarDisplay();
        updateCountdownDisplay();
        saveDday();

        Logger.d("DdayCalculatorFragment", "CALC", "[DEBUG] ======== onCalendarDayClicked END ========");
    }

    /**
     * Button click handler
     */
    @Override
    public void onClick(View v) {
        // Previous and next change only the shown month, not the target, so nothing is saved.
        if (v.getId() == R.id.btnPrevMonth) {
            displayMonth--;
            // Wraps the year, e.g. previous from January 2024 shows December 2023.
            if (displayMonth < 1) {
                displayMonth = 12;
                displayYear--;
            }
            updateCalendarDisplay();
        } else if (v.getId() == R.id.btnNextMonth) {
            displayMonth++;
            if (displayMonth > 12) {
                displayMonth = 1;
                displayYear++;
            }
            updateCalendarDisplay();
        } else if (v.getId() == R.id.buttonToday) {
            // ✅ Navigate to TODAY
            Calendar today = Calendar.getInstance();
            // Today moves only the date; any chosen time stays and still applies when time is
            // included.
            targetYear = today.get(Calendar.YEAR);
            targetMonth = today.get(Calendar.MONTH) + 1;
            targetDay = today.get(Calendar.DAY_OF_MONTH);

            // ✅ Sync calendar display
            displayYear = targetYear;
            displayMonth = targetMonth;

            // ✅ 리스너 제거하고 스피너 값 설정
            detachDateListeners();

            // Same order as a grid click: clear listeners, set year and month, resize the day
            // list, select the day, record positions, restore listeners.
            spinnerYear.setSelection(targetYear - 1900);
            spinnerMonth.setSelection(targetMonth - 1);

            updateDaySpinner();
            spinnerDay.setSelection(targetDay - 1);

            // ✅ 현재 위치 저장
            lastYearPos = targetYear - 1900;
            // These match what updateDaySpinner already recorded, since today's day always exists
            // in its own month.
            lastMonthPos = targetMonth - 1;
            lastDayPos = targetDay - 1;

            // ✅ 리스너 재부착
            reattachDateListeners();

            // Refreshes the grid, countdown and saved state in the same order as the other date
            // paths.
            updateCalendarDisplay();
            updateCountdownDisplay();
            saveDday();

        } else if (v.getId() == R.id.buttonSend) {
            // Shares the current result through the system chooser.
            sendResults();
        }
    }

    /**
     * Fragment create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // Gets the shared consent manager from the activity; the three log lines below only record
        // its state.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2,
                "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2,
                "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2,
                "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * Fragment view create
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // Not attached to the container; the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.fragment_dday_calculator, container, false);
        // mContext and prefsDefault must be set here because the steps that follow use both.
        mContext = requireActivity();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Order matters: views found, adapters set, grid adapter made, saved target loaded, and
        // only then listeners attached, so the initial selections are not handled as user changes.
        initViews(view);

        // Setup spinners
        setupSpinnersWithoutListeners();

        // Setup calendar
        setupCalendar();

        // Load saved D-Day
        loadSavedDday();

        // Attach listeners AFTER initialization
        attachSpinnerListeners();

        // Setup menu
        setupMenu();

        // Start countdown
        startCountdown();

        // The countdown is already running by now, so the first onResume sees the flag set and
        // does not start another loop.
        return view;
    }

    /**
     * Fragment destroy
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // Stops the countdown loop and releases the banner, if one was made, before the fragment
        // is destroyed.
        stopCountdown();
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fragment pause
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The countdown stops while paused and onResume restarts it.
        stopCountdown();
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    /**
     * Fragment resume
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        // Assumes the host is MainActivity; the casts below fail with any other activity.
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_DdayCalculatorFragment", "CALC_DdayCalculatorFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_23));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_23);

        // ✅ 광고 이어서 재개
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }

        // Restarts the loop only if a pause stopped it.
        if (!isCountdownRunning) {
            startCountdown();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Runs once the view exists, since setupAdMob looks up the ad container with requireView.
        setupAdMob();
    }


}
