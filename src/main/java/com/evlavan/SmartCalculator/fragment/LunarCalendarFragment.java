/*
 * Lets the user pick a date as either a solar (Gregorian) date or a lunar date, keeps the two in
 * step through LunarSolarConverter, and draws a six-row month grid with a lunar label under each
 * solar day. All state lives in fields: the selected solar and lunar dates, the month shown in the
 * grid, and the last spinner positions the code itself wrote. Every entry point follows the same
 * path: a spinner change, a grid tap, the previous or next month buttons, or the today button.
 * Each one sets the selected date, converts it to the other calendar, rewrites both spinner sets
 * with their listeners detached, then rebuilds the grid and the result text. An options menu
 * offers PDF export, ad removal and app sharing, and a banner ad follows the fragment's lifecycle.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.RadioButton;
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
import com.evlavan.SmartCalculator.util.LunarSolarConverter;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 음력 달력 Fragment
 */
public class LunarCalendarFragment extends Fragment implements View.OnClickListener {
    /**
     * Read only in setupMenu, where a stored purchase-state string decides whether the remove-ads
     * item is added.
     */
    SharedPreferences prefsDefault;
    private static final String LOG_TAG1 = "LunarCalendarFragment";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Item ids passed to menu.add in onCreateMenu and matched again in onMenuItemSelected, so each
     * of the three must stay distinct.
     */
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;

    /**
     * Spinner positions map to values by fixed offsets: year position is year minus 1900, month
     * position is month minus 1, day position is day minus 1.
     */
    private Spinner spinnerSolarYear, spinnerSolarMonth, spinnerSolarDay;
    private Spinner spinnerLunarYear, spinnerLunarMonth, spinnerLunarDay;
    private RadioButton radioSolar, radioLunar;
    private LinearLayout layoutSolar, layoutLunar;
    private CheckBox checkBoxLeapMonth;
    private TextView textViewCalendarTitle;
    private ImageButton btnPrevMonth, btnNextMonth;
    private RecyclerView recyclerViewCalendar;
    private TextView textViewSelectedDate, textViewDateDiff;
    private Button buttonToday, buttonSend;
    private LinearLayout captureLinearLayout;
    private FrameLayout adContainerView;

    /**
     * Written by setMode along with the radio buttons and layout selection states; the date
     * conversion paths do not consult it.
     */
    private boolean isSolarMode = true; // TRUE: 양력 선택, FALSE: 음력 선택

    // 선택된 날짜 정보
    private int selectedSolarYear, selectedSolarMonth, selectedSolarDay;
    /**
     * Lunar counterpart of the selected solar date, with a 1-based month; these are copied from
     * the first three elements of a converter result.
     */
    private int selectedLunarYear, selectedLunarMonth, selectedLunarDay;
    /**
     * True when the converter's fourth element equals 1, or when the leap checkbox is ticked in
     * onLunarDateChanged.
     */
    private boolean selectedLunarLeap;

    // 달력 표시용
    private int displayYear, displayMonth;
    /**
     * displayYear and displayMonth choose the month drawn in the grid; this adapter is created in
     * setupCalendar and refilled through updateCalendar each time they change.
     */
    private CalendarAdapter calendarAdapter;

    /**
     * Assigned in onCreateView before setupSpinnersWithoutListeners, which passes it to every
     * ArrayAdapter constructor, so that assignment must stay ahead of the spinner setup.
     */
    Context mContext = null;
    /**
     * Fetched once per fragment instance in onCreate.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // 마지막 위치 저장 (변경 감지용)
    private int lastSolarYearPos = -1;
    /**
     * All six start at -1 and hold real positions once initializeToday runs; the spinner listeners
     * act only when a current position differs from these, so events for selections the code made
     * itself are ignored.
     */
    private int lastSolarMonthPos = -1;
    private int lastSolarDayPos = -1;
    private int lastLunarYearPos = -1;
    private int lastLunarMonthPos = -1;
    private int lastLunarDayPos = -1;
    /**
     * Compared with the checkbox state by both the lunar spinner listener and onLeapMonthChanged.
     */
    private boolean lastLeapChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // getInstance is handed the host activity; requireActivity throws if the fragment is not
        // attached, which it is by onCreate.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = layoutInflater.inflate(R.layout.fragment_lunar_calendar, container, false);

        // Must be set before setupSpinnersWithoutListeners and setupCalendar, both of which pass
        // mContext to adapter or layout manager constructors.
        mContext = requireActivity();

        // 기본 설정 파일에 접근하기 위한 정의
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // The order matters. initializeToday casts the solar day spinner's adapter and calls
        // updateCalendarDisplay, so the spinner adapters and calendarAdapter must exist first.
        // Listeners are attached last so the setSelection calls made during initialization do not
        // start a conversion.
        initViews(view);
        setupSpinnersWithoutListeners();
        setupCalendar();
        initializeToday();
        attachSpinnerListeners();

        // 메뉴 설정
        setupMenu();

        // The view returned here is the one the widget fields found in initViews point into.
        return view;
    }

    /**
     * 위젯 초기화
     */
    private void initViews(View view) {
        // 스피너
        spinnerSolarYear = view.findViewById(R.id.spinnerSolarYear);
        // Every findViewById here must match an id in fragment_lunar_calendar; a missing id gives
        // null and a crash at the listener setup below.
        spinnerSolarMonth = view.findViewById(R.id.spinnerSolarMonth);
        spinnerSolarDay = view.findViewById(R.id.spinnerSolarDay);
        spinnerLunarYear = view.findViewById(R.id.spinnerLunarYear);
        spinnerLunarMonth = view.findViewById(R.id.spinnerLunarMonth);
        spinnerLunarDay = view.findViewById(R.id.spinnerLunarDay);

        // 라디오버튼
        radioSolar = view.findViewById(R.id.radioSolar);
        radioLunar = view.findViewById(R.id.radioLunar);

        // 항목 레이아웃
        layoutSolar = view.findViewById(R.id.layoutSolar);
        // These two rows are clickable as a whole, in addition to their radio buttons.
        layoutLunar = view.findViewById(R.id.layoutLunar);

        // 윤달 체크박스
        checkBoxLeapMonth = view.findViewById(R.id.checkBoxLeapMonth);

        // 달력
        textViewCalendarTitle = view.findViewById(R.id.textViewCalendarTitle);
        btnPrevMonth = view.findViewById(R.id.btnPrevMonth);
        btnNextMonth = view.findViewById(R.id.btnNextMonth);
        recyclerViewCalendar = view.findViewById(R.id.recyclerViewCalendar);

        // 결과 표시
        textViewSelectedDate = view.findViewById(R.id.textViewSelectedDate);
        textViewDateDiff = view.findViewById(R.id.textViewDateDiff);

        // 버튼
        buttonToday = view.findViewById(R.id.buttonToday);
        buttonSend = view.findViewById(R.id.buttonSend);

        captureLinearLayout = view.findViewById(R.id.capture_linear_layout);

        // 이벤트 리스너 설정
        btnPrevMonth.setOnClickListener(this);
        // All four buttons share the fragment's own onClick, which tells them apart by view id.
        btnNextMonth.setOnClickListener(this);
        buttonToday.setOnClickListener(this);
        buttonSend.setOnClickListener(this);

        // Type codes 0 to 3 pick the handler in ModeClickListener; the row and the radio button of
        // the same calendar both end in setMode with the same argument.
        layoutSolar.setOnClickListener(new ModeClickListener(this, 0));
        layoutLunar.setOnClickListener(new ModeClickListener(this, 1));
        radioSolar.setOnClickListener(new ModeClickListener(this, 2));
        radioLunar.setOnClickListener(new ModeClickListener(this, 3));

        // Add the banner ads
        adContainerView = view.findViewById(R.id.ad_view_container);
        // post puts the banner request on a later turn of the UI thread, after this setup returns;
        // showBannerAd creates the manager only on its first run.
        adContainerView.post(this::showBannerAd);
    }

    /**
     * 현재 날짜로 초기화
     */
    private void initializeToday() {
        // Reads the device clock and zone once, so all three fields come from the same instant.
        Calendar today = Calendar.getInstance();
        selectedSolarYear = today.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the plus one; for example, May reads as 4 and is
        // stored as 5.
        selectedSolarMonth = today.get(Calendar.MONTH) + 1;
        selectedSolarDay = today.get(Calendar.DAY_OF_MONTH);

        // The grid opens on the month that contains today.
        displayYear = selectedSolarYear;
        displayMonth = selectedSolarMonth;

        // 음력으로 변환
        int[] lunarDate = LunarSolarConverter.solarToLunar(selectedSolarYear, selectedSolarMonth, selectedSolarDay);
        // On a null result the lunar fields keep their previous values, which on the first call
        // are still the int default of zero.
        if (lunarDate != null) {
            selectedLunarYear = lunarDate[0];
            selectedLunarMonth = lunarDate[1];
            selectedLunarDay = lunarDate[2];
            selectedLunarLeap = (lunarDate[3] == 1);
        }

        // 스피너 설정 (리스너 없이)
        int solarYearPos = selectedSolarYear - 1900;
        // For example, 2024-05-17 gives year position 124 and month position 4.
        int solarMonthPos = selectedSolarMonth - 1;
        spinnerSolarYear.setSelection(solarYearPos);
        spinnerSolarMonth.setSelection(solarMonthPos);

        // The solar day list is rebuilt to the real month length before the day is selected, so
        // the index selectedSolarDay minus 1 is inside the list; February 2024 gives 29 entries.
        int daysInMonth = getDaysInMonth(selectedSolarYear, selectedSolarMonth);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> dayAdapter = (ArrayAdapter<String>) spinnerSolarDay.getAdapter();
        dayAdapter.clear();
        for (int i = 1; i <= daysInMonth; i++) {
            dayAdapter.add(String.valueOf(i));
        }
        int solarDayPos = selectedSolarDay - 1;
        spinnerSolarDay.setSelection(solarDayPos);

        int lunarYearPos = selectedLunarYear - 1900;
        int lunarMonthPos = selectedLunarMonth - 1;
        // The lunar day spinner holds 30 entries (index 0 to 29), so the index is capped at 29.
        int lunarDayPos = Math.min(selectedLunarDay - 1, 29);
        spinnerLunarYear.setSelection(lunarYearPos);
        spinnerLunarMonth.setSelection(lunarMonthPos);
        spinnerLunarDay.setSelection(lunarDayPos);
        // This runs before attachSpinnerListeners, so the checkbox has no listener yet and nothing
        // reacts.
        checkBoxLeapMonth.setChecked(selectedLunarLeap);

        // 마지막 위치 저장
        lastSolarYearPos = solarYearPos;
        // Storing the positions just set means that any selection callback arriving after the
        // listeners are attached sees no change and returns at once.
        lastSolarMonthPos = solarMonthPos;
        lastSolarDayPos = solarDayPos;
        lastLunarYearPos = lunarYearPos;
        lastLunarMonthPos = lunarMonthPos;
        lastLunarDayPos = lunarDayPos;
        lastLeapChecked = selectedLunarLeap;

        // Both redraws read the selected and display fields set above, so they must come after
        // them.
        updateCalendarDisplay();
        updateResultDisplay();
    }

    /**
     * 스피너 설정
     */
    private void setupSpinnersWithoutListeners() {
        // 201 year entries, 1900 to 2100 inclusive; position 0 is 1900 and position 200 is 2100.
        List<String> years = new ArrayList<>();
        for (int i = 1900; i <= 2100; i++) {
            years.add(String.valueOf(i));
        }

        // 양력 연도
        ArrayAdapter<String> solarYearAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, new ArrayList<>(years));
        // Each spinner gets its own adapter over its own copy of the list, so refilling one list
        // cannot alter another spinner.
        solarYearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerSolarYear.setAdapter(solarYearAdapter);

        // 음력 연도
        ArrayAdapter<String> lunarYearAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, new ArrayList<>(years));
        lunarYearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerLunarYear.setAdapter(lunarYearAdapter);

        // 양력 월
        List<String> months = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        ArrayAdapter<String> solarMonthAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, new ArrayList<>(months));
        solarMonthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerSolarMonth.setAdapter(solarMonthAdapter);

        // 음력 월
        ArrayAdapter<String> lunarMonthAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, new ArrayList<>(months));
        lunarMonthAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerLunarMonth.setAdapter(lunarMonthAdapter);

        // 양력 일 (31일)
        List<String> days31 = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            days31.add(String.valueOf(i));
        }
        // This adapter is cleared and refilled to the month's length in initializeToday and
        // updateSolarSpinners, so its count ranges from 28 to 31 rather than staying at 31.
        ArrayAdapter<String> solarDayAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, days31);
        solarDayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerSolarDay.setAdapter(solarDayAdapter);

        // 음력 일 (30일)
        List<String> days30 = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            days30.add(String.valueOf(i));
        }
        // The lunar day list stays at 30 entries; it is never resized, so day 30 can be picked
        // even for a 29-day lunar month and is left to the converter.
        ArrayAdapter<String> lunarDayAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, days30);
        lunarDayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerLunarDay.setAdapter(lunarDayAdapter);
    }

    /**
     * The listeners are kept in fields so the detach and reattach helpers can put back the same
     * instances.
     */
    private AdapterView.OnItemSelectedListener solarSpinnerListener;
    private AdapterView.OnItemSelectedListener lunarSpinnerListener;
    private CompoundButton.OnCheckedChangeListener leapMonthListener;

    /**
     * 스피너 리스너 연결 (초기화 완료 후 호출)
     */
    private void attachSpinnerListeners() {
        // One listener instance serves all three solar spinners, so it reads all three positions
        // instead of relying on the position argument of whichever spinner fired.
        solarSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int currentYearPos = spinnerSolarYear.getSelectedItemPosition();
                int currentMonthPos = spinnerSolarMonth.getSelectedItemPosition();
                int currentDayPos = spinnerSolarDay.getSelectedItemPosition();

                // Because the code stores the positions every time it sets the spinners, a
                // callback for a programmatic selection finds nothing changed and stops here; only
                // a real user change reaches onSolarDateChanged.
                if (currentYearPos != lastSolarYearPos ||
                    currentMonthPos != lastSolarMonthPos ||
                    currentDayPos != lastSolarDayPos) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "solarSpinnerListener: pos changed");
                    onSolarDateChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        // Same scheme for the lunar side, with the leap checkbox included in the comparison so a
        // differing checkbox state also counts as a change.
        lunarSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int currentYearPos = spinnerLunarYear.getSelectedItemPosition();
                int currentMonthPos = spinnerLunarMonth.getSelectedItemPosition();
                int currentDayPos = spinnerLunarDay.getSelectedItemPosition();
                boolean currentLeapChecked = checkBoxLeapMonth.isChecked();

                if (currentYearPos != lastLunarYearPos ||
                    currentMonthPos != lastLunarMonthPos ||
                    currentDayPos != lastLunarDayPos ||
                    currentLeapChecked != lastLeapChecked) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "lunarSpinnerListener: pos changed");
                    onLunarDateChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };

        // Uses the same last-state check as the spinner listeners, but only on the checkbox value.
        leapMonthListener = this::onLeapMonthChanged;

        // Attached only after initializeToday has stored the last positions, which is what lets
        // the first callbacks be ignored.
        spinnerSolarYear.setOnItemSelectedListener(solarSpinnerListener);
        spinnerSolarMonth.setOnItemSelectedListener(solarSpinnerListener);
        spinnerSolarDay.setOnItemSelectedListener(solarSpinnerListener);

        spinnerLunarYear.setOnItemSelectedListener(lunarSpinnerListener);
        spinnerLunarMonth.setOnItemSelectedListener(lunarSpinnerListener);
        spinnerLunarDay.setOnItemSelectedListener(lunarSpinnerListener);

        checkBoxLeapMonth.setOnCheckedChangeListener(leapMonthListener);
    }

    /**
     * Spinner의 OnItemSelectedListener를 제거한다.
     */
    private void detachLunarListeners() {
        // The checkbox is detached together with the lunar spinners because updateLunarSpinners
        // also calls setChecked on it.
        spinnerLunarYear.setOnItemSelectedListener(null);
        spinnerLunarMonth.setOnItemSelectedListener(null);
        spinnerLunarDay.setOnItemSelectedListener(null);
        checkBoxLeapMonth.setOnCheckedChangeListener(null);
    }

    /**
     * Spinner의 OnItemSelectedListener를 제거한다.
     */
    private void detachSolarListeners() {
        // Paired with reattachSolarListeners; every caller detaches, updates the spinners, and
        // then reattaches in that order.
        spinnerSolarYear.setOnItemSelectedListener(null);
        spinnerSolarMonth.setOnItemSelectedListener(null);
        spinnerSolarDay.setOnItemSelectedListener(null);
    }

    /**
     * 음력 스피너 리스너를 다시 연결한다.
     */
    private void reattachLunarListeners() {
        // Puts back the instances built in attachSpinnerListeners; calling this before that method
        // would set null listeners.
        spinnerLunarYear.setOnItemSelectedListener(lunarSpinnerListener);
        spinnerLunarMonth.setOnItemSelectedListener(lunarSpinnerListener);
        spinnerLunarDay.setOnItemSelectedListener(lunarSpinnerListener);
        checkBoxLeapMonth.setOnCheckedChangeListener(leapMonthListener);
    }

    /**
     * 양력 스피너 리스너를 다시 연결한다.
     */
    private void reattachSolarListeners() {
        // Must run after updateSolarSpinners has stored the new last positions, so a callback
        // arriving later matches and is ignored.
        spinnerSolarYear.setOnItemSelectedListener(solarSpinnerListener);
        spinnerSolarMonth.setOnItemSelectedListener(solarSpinnerListener);
        spinnerSolarDay.setOnItemSelectedListener(solarSpinnerListener);
    }

    /**
     * 음력 날짜 스피너 업데이트 (리스너 해제 상태에서 호출)
     */
    private void updateLunarSpinners() {
        // For example, lunar year 2023 gives position 123; the month goes to position
        // selectedLunarMonth minus 1 whatever the leap flag, which is shown only by the checkbox.
        int lunarYearPos = selectedLunarYear - 1900;
        spinnerLunarYear.setSelection(lunarYearPos);

        int lunarMonthPos = selectedLunarMonth - 1;
        spinnerLunarMonth.setSelection(lunarMonthPos);

        // 음력 일 범위 확보 (29~30일)
        int lunarDayPos = Math.min(selectedLunarDay - 1, 29);
        // min keeps the index within the 30 entries and max keeps a day of zero or below from
        // giving a negative index.
        spinnerLunarDay.setSelection(Math.max(0, lunarDayPos));

        // Called while the checkbox listener is detached, so this does not reach
        // onLeapMonthChanged.
        checkBoxLeapMonth.setChecked(selectedLunarLeap);

        // 마지막 위치 업데이트
        lastLunarYearPos = lunarYearPos;
        lastLunarMonthPos = lunarMonthPos;
        // Stores the clamped index, the same one passed to setSelection, so the listener's
        // comparison matches the spinner.
        lastLunarDayPos = Math.max(0, lunarDayPos);
        lastLeapChecked = selectedLunarLeap;
    }

    /**
     * 양력 날짜 스피너 업데이트 (리스너 해제 상태에서 호출)
     */
    private void updateSolarSpinners() {
        // Same offset rule as the lunar side: position equals year minus 1900.
        int solarYearPos = selectedSolarYear - 1900;
        spinnerSolarYear.setSelection(solarYearPos);

        int solarMonthPos = selectedSolarMonth - 1;
        spinnerSolarMonth.setSelection(solarMonthPos);

        // The day list is rebuilt only when its length differs: January to March keeps the 31
        // entries, while January to February 2023 rebuilds to 28.
        int daysInMonth = getDaysInMonth(selectedSolarYear, selectedSolarMonth);
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> dayAdapter = (ArrayAdapter<String>) spinnerSolarDay.getAdapter();
        if (dayAdapter.getCount() != daysInMonth) {
            dayAdapter.clear();
            for (int i = 1; i <= daysInMonth; i++) {
                dayAdapter.add(String.valueOf(i));
            }
        }

        // Caps the index at the last entry of the list just built; a day of 31 for April gives
        // index 29, which is day 30.
        int solarDayPos = Math.min(selectedSolarDay - 1, daysInMonth - 1);
        spinnerSolarDay.setSelection(Math.max(0, solarDayPos));

        // 마지막 위치 업데이트
        lastSolarYearPos = solarYearPos;
        lastSolarMonthPos = solarMonthPos;
        // Matches the clamped index actually selected, not the raw day.
        lastSolarDayPos = Math.max(0, solarDayPos);
    }

    /**
     * 윤달 체크박스 변경 리스너
     */
    private void onLeapMonthChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox also fires when setChecked is called, so the comparison with
        // lastLeapChecked keeps an unchanged value from converting again.
        if (isChecked != lastLeapChecked) {
            Logger.d(LOG_TAG1, LOG_TAG2, "leapMonthListener: changed to " + isChecked);
            onLunarDateChanged();
        }
    }

    /**
     * 달력 설정
     */
    private void setupCalendar() {
        // 7열 그리드 설정
        recyclerViewCalendar.setLayoutManager(new GridLayoutManager(mContext, 7));

        // Seven columns put Sunday in the first column, to match the 0-for-Sunday day-of-week
        // index used in updateCalendar.
        calendarAdapter = new CalendarAdapter();
        recyclerViewCalendar.setAdapter(calendarAdapter);
    }

    // 양력 레이아웃 클릭
    private void onSolarLayoutClicked(View v) {
        // The row and radio handlers for each calendar do the same thing; they are kept apart only
        // because ModeClickListener dispatches on four type codes.
        setMode(true);
    }

    // 음력 레이아웃 클릭
    private void onLunarLayoutClicked(View v) {
        setMode(false);
    }

    // 양력 라디오 버튼 클릭
    private void onSolarRadioClicked(View v) {
        setMode(true);
    }

    // 음력 라디오 버튼 클릭
    private void onLunarRadioClicked(View v) {
        setMode(false);
    }

    private void showBannerAd() {
        // The manager is built once and reused, so later calls only ask it to show the banner;
        // showBannerIfAllowed makes the final decision.
        if(bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * 모드 설정 (양력/음력)
     */
    private void setMode(boolean isSolar) {
        // Updates only the mode flag and the radio and row highlight states; no dates are
        // converted and nothing is redrawn.
        isSolarMode = isSolar;
        radioSolar.setChecked(isSolar);
        radioLunar.setChecked(!isSolar);
        layoutSolar.setSelected(isSolar);
        layoutLunar.setSelected(!isSolar);
    }

    /**
     * 양력 날짜 변경 처리
     */
    private void onSolarDateChanged() {
        // Turns the three positions back into a 1-based date with the offsets used when filling
        // the spinners.
        int year = spinnerSolarYear.getSelectedItemPosition() + 1900;
        int month = spinnerSolarMonth.getSelectedItemPosition() + 1;
        int day = spinnerSolarDay.getSelectedItemPosition() + 1;

        // 월에 따른 최대 일자 확인
        int maxDays = getDaysInMonth(year, month);
        // The day list may still hold the previous month's length when only the month changed; for
        // example, day 31 with February 2023 is cut to 28.
        if (day > maxDays) {
            day = maxDays;
        }
        // Guards a day below 1, which getSelectedItemPosition can give as -1 when nothing is
        // selected.
        if (day < 1) {
            day = 1;
        }

        // The clamped date becomes the selection, and the grid follows it to the same month.
        selectedSolarYear = year;
        selectedSolarMonth = month;
        selectedSolarDay = day;
        displayYear = year;
        displayMonth = month;

        // 마지막 위치 업데이트
        lastSolarYearPos = spinnerSolarYear.getSelectedItemPosition();
        // Recorded first, then replaced by updateSolarSpinners with the clamped positions it
        // actually selects.
        lastSolarMonthPos = spinnerSolarMonth.getSelectedItemPosition();
        lastSolarDayPos = spinnerSolarDay.getSelectedItemPosition();

        // The solar spinners are rewritten too, because the day list may need resizing and the
        // clamped day reselecting; the listener is detached so this does not call back into this
        // method.
        detachSolarListeners();
        updateSolarSpinners();
        reattachSolarListeners();

        // 음력으로 변환
        int[] lunarDate = LunarSolarConverter.solarToLunar(year, month, day);
        // When the converter returns null, the lunar fields keep their previous values but the
        // lunar spinners are still rewritten from them below.
        if (lunarDate != null) {
            selectedLunarYear = lunarDate[0];
            selectedLunarMonth = lunarDate[1];
            selectedLunarDay = lunarDate[2];
            selectedLunarLeap = (lunarDate[3] == 1);
        }

        // 음력 스피너 업데이트 (리스너 일시 제거)
        detachLunarListeners();
        // Writes the converted lunar date and the leap flag into the lunar spinners and checkbox
        // while their listeners are off.
        updateLunarSpinners();
        reattachLunarListeners();

        // Redraws come last, after both the solar and lunar fields are final.
        updateCalendarDisplay();
        updateResultDisplay();

        // Logs the requested solar date and the lunar date that resulted from it.
        Logger.d(LOG_TAG1, LOG_TAG2,
            new StringBuilder()
                .append("onSolarDateChanged completed: ").append(year).append("/").append(month).append("/").append(day)
                .append(" → 음력 ").append(selectedLunarYear).append("/").append(selectedLunarMonth).append("/").append(selectedLunarDay)
                .toString()
        );
    }

    /**
     * 음력 날짜 변경 처리
     */
    private void onLunarDateChanged() {
        // The lunar spinners have no dependent lists, so year, month and day read straight from
        // their positions.
        int year = spinnerLunarYear.getSelectedItemPosition() + 1900;
        int month = spinnerLunarMonth.getSelectedItemPosition() + 1;
        int day = spinnerLunarDay.getSelectedItemPosition() + 1;
        // The leap flag is part of the lunar date handed to the converter, so ticking or clearing
        // it alone triggers a new conversion.
        boolean isLeap = checkBoxLeapMonth.isChecked();

        // 최대 30일로 제한
        if (day > 30) {
            // The day position is at most 29, so the day is at most 30; both checks only keep the
            // value within the spinner's range.
            day = 30;
        }
        if (day < 1) {
            day = 1;
        }

        // The lunar fields take the spinner values before conversion, so they hold the user's
        // choice even if conversion then fails.
        selectedLunarYear = year;
        selectedLunarMonth = month;
        selectedLunarDay = day;
        selectedLunarLeap = isLeap;

        // 마지막 위치 업데이트
        lastLunarYearPos = spinnerLunarYear.getSelectedItemPosition();
        // Recorded before conversion, so a repeated callback with the same values does nothing
        // whether or not conversion succeeds.
        lastLunarMonthPos = spinnerLunarMonth.getSelectedItemPosition();
        lastLunarDayPos = spinnerLunarDay.getSelectedItemPosition();
        lastLeapChecked = isLeap;

        // 양력으로 변환
        int[] solarDate = LunarSolarConverter.lunarToSolar(year, month, day, isLeap);
        // When the converter returns null, the solar date, solar spinners, calendar and result
        // text all stay as they were, and the lunar fields are reset from the solar date.
        if (solarDate != null) {
            // The converter result is taken as a valid solar date and written without clamping.
            selectedSolarYear = solarDate[0];
            selectedSolarMonth = solarDate[1];
            selectedSolarDay = solarDate[2];
            // The grid jumps to the month that holds the converted solar date.
            displayYear = selectedSolarYear;
            displayMonth = selectedSolarMonth;

            // 양력 스피너 업데이트 (리스너 일시 제거)
            detachSolarListeners();
            // Only the solar side is rewritten here; the lunar spinners already show what the user
            // picked.
            updateSolarSpinners();
            reattachSolarListeners();

            // Redrawn only on a successful conversion.
            updateCalendarDisplay();
            updateResultDisplay();
            Logger.d(LOG_TAG1, LOG_TAG2,
                new StringBuilder()
                    .append("onLunarDateChanged completed: 음력 ").append(year).append("/").append(month).append("/").append(day)
                    .append(" → ").append(selectedSolarYear).append("/").append(selectedSolarMonth).append("/").append(selectedSolarDay)
                    .toString()
            );
        } else {
            int[] lunarDate = LunarSolarConverter.solarToLunar(selectedSolarYear, selectedSolarMonth, selectedSolarDay);
            // If converting the unchanged solar date also returns null, the lunar fields keep the
            // values just read from the spinners.
            if (lunarDate != null) {
                selectedLunarYear = lunarDate[0];
                selectedLunarMonth = lunarDate[1];
                selectedLunarDay = lunarDate[2];
                selectedLunarLeap = (lunarDate[3] == 1);
            }
        }
    }

    /**
     * 해당 월의 일수 반환
     */
    private int getDaysInMonth(int year, int month) {
        // getInstance starts at the current date and time; set replaces year, month and day with
        // the first of the wanted month, so the current day cannot roll it into the next month.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, 1);
        // Month is 1-based on input; for example, (2024, 2) gives 29 and (2023, 2) gives 28.
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 달력 표시 업데이트
     */
    private void updateCalendarDisplay() {
        // The title appends localized year and month strings to the numbers; the adapter rebuilds
        // all 42 cells for the same month.
        textViewCalendarTitle.setText(displayYear + getString(R.string.text_lunar_year) + " " + displayMonth + getString(R.string.text_lunar_month));
        calendarAdapter.updateCalendar(displayYear, displayMonth);
    }

    /**
     * 결과 표시 업데이트
     */
    private void updateResultDisplay() {
        // Any exception is logged, and both result views keep their previous text.
        try {
            // 선택된 양력 날짜의 Calendar 생성
            Calendar selectedCal = Calendar.getInstance();
            // The selected date is pinned to local midnight; MILLISECOND is cleared separately
            // because getInstance carries the current milliseconds.
            selectedCal.set(selectedSolarYear, selectedSolarMonth - 1, selectedSolarDay, 0, 0, 0);
            selectedCal.set(Calendar.MILLISECOND, 0);

            // 오늘 날짜
            Calendar todayCal = Calendar.getInstance();
            // Today is truncated to local midnight the same way, so the difference is a whole
            // number of days apart from daylight-saving shifts.
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);

            long diffMillis = selectedCal.getTimeInMillis() - todayCal.getTimeInMillis();
            // Rounded to the nearest whole day, so a 23- or 25-hour day still counts as one.
            long diffDays = Math.round(diffMillis / (1000.0 * 60 * 60 * 24));

            // The leap suffix is a localized word in parentheses, and is empty for a normal lunar
            // month.
            String leapStr = selectedLunarLeap ? " (" + getString(R.string.text_lunar_leap_month) + ")" : "";
            // The lunar date is shown as year.month.day with no zero padding, for example
            // 2024.4.10.
            String lunarDate = selectedLunarYear + "." + selectedLunarMonth + "." + selectedLunarDay + leapStr;

            // Shows the solar and lunar dates side by side, each followed by its localized short
            // label.
            String selectedText = getString(R.string.text_lunar_selected_date) + ": " +
                    selectedSolarYear + "." + selectedSolarMonth + "." + selectedSolarDay +
                    " (" + getString(R.string.text_lunar_solar_short) + ") / " +
                    lunarDate + " (" + getString(R.string.text_lunar_lunar_short) + ")";

            textViewSelectedDate.setText(selectedText);

            // 날짜 차이 표시
            String diffText;
            // A zero difference skips the breakdown and shows only the localized "today" string.
            if (diffDays == 0) {
                diffText = getString(R.string.text_lunar_today_is);
            } else {
                // The sign picks the order of the two dates and the days-later or days-ago label.
                boolean isFuture = diffDays > 0;

                // 앞선 날짜와 나중 날짜 결정
                Calendar earlierCal, laterCal;
                // Always subtracts the earlier date from the later one, so after the borrows below
                // the parts are not negative.
                if (isFuture) {
                    // 미래 날짜: 오늘(earlier) ~ 선택날짜(later)의 차이
                    earlierCal = (Calendar) todayCal.clone();
                    laterCal = (Calendar) selectedCal.clone();
                } else {
                    // 과거 날짜: 선택날짜(earlier) ~ 오늘(later)의 차이
                    earlierCal = (Calendar) selectedCal.clone();
                    laterCal = (Calendar) todayCal.clone();
                }

                // 단순 계산 방식으로 년월일 차이 구하기
                int years = laterCal.get(Calendar.YEAR) - earlierCal.get(Calendar.YEAR);
                int months = laterCal.get(Calendar.MONTH) - earlierCal.get(Calendar.MONTH);
                int days = laterCal.get(Calendar.DAY_OF_MONTH) - earlierCal.get(Calendar.DAY_OF_MONTH);

                // 일수가 음수인 경우 월을 하나 빼고 일수 조정
                if (days < 0) {
                    // In the example, months becomes -10 and the month before February 2024 is
                    // January, so days becomes -15 + 31 = 16.
                    months--;
                    // The borrowed length is that of the month before the later date's month,
                    // reached by cloning and subtracting one month.
                    Calendar prevMonthCal = (Calendar) laterCal.clone();
                    prevMonthCal.add(Calendar.MONTH, -1);
                    days += prevMonthCal.getActualMaximum(Calendar.DAY_OF_MONTH);
                }

                // 월이 음수인 경우 년을 하나 빼고 월 조정
                if (months < 0) {
                    // In the example, years becomes 0 and months -10 + 12 = 2, which gives 2
                    // months 16 days.
                    years--;
                    months += 12;
                }

                // Zero parts are left out, so the detail lists only the non-zero units.
                StringBuilder diffDetailBuilder = new StringBuilder();
                // The day count shown comes from the rounded millisecond difference, not from the
                // year, month and day breakdown.
                long absDays = Math.abs(diffDays);

                if (years > 0) {
                    diffDetailBuilder.append(years).append(getString(R.string.text_lunar_year)).append(" ");
                }
                if (months > 0) {
                    diffDetailBuilder.append(months).append(getString(R.string.text_lunar_month)).append(" ");
                }
                // The day part is also written when years and months are both zero, so the
                // parentheses are never left empty.
                if (days > 0 || (years == 0 && months == 0)) {
                    diffDetailBuilder.append(days).append(getString(R.string.text_lunar_day));
                }

                // trim removes the trailing space left when the last unit added is a year or a
                // month.
                String diffDetail = diffDetailBuilder.toString().trim();

                // Format: absolute day count, the localized direction label, then the breakdown in
                // parentheses.
                if (isFuture) {
                    diffText = absDays + " " + getString(R.string.text_lunar_label_days_later) +
                            " (" + diffDetail + ")";
                } else {
                    diffText = absDays + " " + getString(R.string.text_lunar_label_days_ago) +
                            " (" + diffDetail + ")";
                }
            }

            // Only reached on success; the catch below leaves this view unchanged.
            textViewDateDiff.setText(diffText);

        } catch (Exception e) {
            // Swallowing the exception keeps a bad date from ending the screen; only the log
            // records it.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 달력 날짜 클릭 시 호출되는 메소드
     */
    public void onCalendarDayClicked(int year, int month, int day) {
        // Called by both grid click handlers with a 1-based month taken from the tapped cell; the
        // values are used as given.
        Logger.d(LOG_TAG1, LOG_TAG2,
            new StringBuilder()
                .append("onCalendarDayClicked: ").append(year).append("/").append(month).append("/").append(day)
                .toString()
        );

        // 선택된 양력 날짜 저장
        selectedSolarYear = year;
        // The solar fields are set before any redraw, because the grid marks the selected cell by
        // comparing against them.
        selectedSolarMonth = month;
        selectedSolarDay = day;

        // 디스플레이 년월도 업데이트
        displayYear = year;
        // Tapping a grey cell from a neighbouring month moves the grid to that month.
        displayMonth = month;

        // 양력 -> 음력 변환
        int[] lunarDate = LunarSolarConverter.solarToLunar(year, month, day);
        // On a null result the lunar fields keep their previous values.
        if (lunarDate != null) {
            selectedLunarYear = lunarDate[0];
            selectedLunarMonth = lunarDate[1];
            selectedLunarDay = lunarDate[2];
            selectedLunarLeap = (lunarDate[3] == 1);
        }

        // 스피너 업데이트 (리스너 일시 제거)
        detachSolarListeners();
        // Both sets are detached before either is updated, so no listener can start a conversion
        // halfway through.
        detachLunarListeners();
        updateSolarSpinners();
        updateLunarSpinners();
        reattachSolarListeners();
        reattachLunarListeners();

        // 달력과 결과 업데이트
        updateCalendarDisplay();
        // Redraws the grid with the new selection highlighted and recomputes the day difference.
        updateResultDisplay();
    }

    /**
     * RecyclerView CalendarAdapter
     */
    public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {
        /**
         * updateCalendar always fills exactly 42 cells in six rows: leading days of the previous
         * month, the month's own days, then days of the next month.
         */
        private final List<DayItem> dayItems = new ArrayList<>();
        /**
         * Written on each updateCalendar call; the shown code does not read them afterwards.
         */
        private int calYear, calMonth;

        /**
         * Private, so only this fragment creates the adapter; as an inner class it reaches the
         * fragment's selected fields and onCalendarDayClicked.
         */
        private CalendarAdapter() {}

        /**
         * Caches the three child views of item_calendar_day so binding does not search for them
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutCalendarItem;
            TextView textViewSolarDay;
            TextView textViewLunarDay;

            public ViewHolder(View itemView) {
                super(itemView);
                // The ids must exist in item_calendar_day, or the fields are null and binding
                // fails.
                layoutCalendarItem = itemView.findViewById(R.id.layoutCalendarItem);
                textViewSolarDay = itemView.findViewById(R.id.textViewSolarDay);
                textViewLunarDay = itemView.findViewById(R.id.textViewLunarDay);
            }
        }

        /**
         * One grid cell. day belongs to actualMonth of actualYear, which differs from the grid
         * month for the grey cells.
         */
        public class DayItem {
            int day;
            String lunarStr;
            boolean isToday;
            boolean isSelected;
            /**
             * Column index matching the grid's Sunday-first order, used to color weekend days.
             */
            int dayOfWeek; // 0: Sunday, 6: Saturday
            boolean isOtherMonth; // 이전 달이거나 다음 달의 날짜인 경우 true
            /**
             * Carried by every cell so a tap on a grey cell selects a date in the right month and
             * year.
             */
            int actualYear; // 실제 년도 (이전/다음 달의 경우에도 정확한 년월 정보 필요)
            int actualMonth; // 실제 월 (이전/다음 달의 경우에도 정확한 년월 정보 필요)

            public DayItem(int day, String lunarStr, boolean isToday, boolean isSelected, int dayOfWeek, boolean isOtherMonth, int actualYear, int actualMonth) {
                this.day = day;
                this.lunarStr = lunarStr;
                this.isToday = isToday;
                this.isSelected = isSelected;
                this.dayOfWeek = dayOfWeek;
                this.isOtherMonth = isOtherMonth;
                this.actualYear = actualYear;
                this.actualMonth = actualMonth;
            }
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot must be false; RecyclerView adds the item view itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_calendar_day, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // dayItems is rebuilt only inside updateCalendar, which then calls
            // notifyDataSetChanged, so the position is always in range here.
            DayItem item = dayItems.get(position);

            holder.textViewSolarDay.setText(String.valueOf(item.day));
            holder.textViewLunarDay.setText(item.lunarStr);

            // Grey cells never show the today or selected styling, because those flags are always
            // false for them.
            if (item.isOtherMonth) {
                // 이전 달이거나 다음 달의 날짜 처리 - 연한 회색으로 표시하되 클릭 가능
                holder.textViewSolarDay.setTextColor(0xFFBDBDBD);
                holder.textViewLunarDay.setTextColor(0xFFD0D0D0);
                // Holders are recycled, so the background is cleared explicitly; otherwise a
                // holder last used for the selected or today cell would keep that drawable.
                holder.layoutCalendarItem.setBackground(null);

                // 이전/다음 달 날짜도 클릭 가능하도록 설정
                holder.itemView.setClickable(true);
                // A new listener is made on each bind so it holds this position's item and not one
                // from an earlier use of the holder.
                holder.itemView.setOnClickListener(new DayClickListener(item, 0));
            } else {
                // 현재 달의 날짜 처리
                holder.textViewLunarDay.setTextColor(0xFF9CA3AF);

                // 일요일은 빨간색, 토요일은 파란색으로 표시
                if (item.dayOfWeek == 0) { // 일요일
                    // Weekend colors come from the column index; these are ARGB literals.
                    holder.textViewSolarDay.setTextColor(0xFFEF5350);
                } else if (item.dayOfWeek == 6) { // 토요일
                    holder.textViewSolarDay.setTextColor(0xFF42A5F5);
                } else {
                    holder.textViewSolarDay.setTextColor(0xFF1A3548);
                }

                // 배경 설정
                if (item.isSelected) {
                    // 선택된 날짜
                    holder.layoutCalendarItem.setBackgroundResource(R.drawable.calendar_selected_bg);
                    // Set after the weekday colors so the selected cell overrides them, with both
                    // texts drawn over the selected background.
                    holder.textViewSolarDay.setTextColor(0xFFFFFFFF);
                    holder.textViewLunarDay.setTextColor(0xFFFFFFFF);
                } else if (item.isToday) {
                    // 오늘 날짜
                    holder.layoutCalendarItem.setBackgroundResource(R.drawable.calendar_today_bg);
                } else {
                    // Cleared for the same recycling reason as the grey cells.
                    holder.layoutCalendarItem.setBackground(null);
                }

                // Item 클릭 리스너 추가
                holder.itemView.setClickable(true);
                // Type 1 routes to onDayItemClicked; both types end in onCalendarDayClicked.
                holder.itemView.setOnClickListener(new DayClickListener(item, 1));
            }
        }

        @Override
        public int getItemCount() {
            // Always 42 after the first updateCalendar; zero before it.
            return dayItems.size();
        }

        /**
         * 달력 업데이트
         */
        public void updateCalendar(int year, int month) {
            // Rebuilds the whole cell list from scratch on each call.
            calYear = year;
            calMonth = month;
            dayItems.clear();

            // 해당 월의 1일 요일 확인
            Calendar cal = Calendar.getInstance();
            // Setting the day to 1 keeps the current day from pushing the date into the next
            // month.
            cal.set(year, month - 1, 1);
            // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday; minus 1 gives the number of leading
            // cells, so a month that starts on Wednesday gets 3.
            int firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // 0: Sunday, 1: Monday, ..., 6: Saturday
            // The month's length, from 28 to 31.
            int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

            // 오늘 날짜
            Calendar today = Calendar.getInstance();
            // Read once per rebuild to mark today's cell.
            int todayYear = today.get(Calendar.YEAR);
            int todayMonth = today.get(Calendar.MONTH) + 1;
            int todayDay = today.get(Calendar.DAY_OF_MONTH);

            // 이전 달의 마지막 날짜들을 첫 주 앞부분에 표시
            if (firstDayOfWeek > 0) {
                // Wraps January back to December of the previous year.
                int prevYear = year;
                int prevMonth = month - 1;
                if (prevMonth < 1) {
                    prevMonth = 12;
                    prevYear--;
                }

                // 이전 달의 전체 일수 계산
                Calendar prevCal = Calendar.getInstance();
                prevCal.set(prevYear, prevMonth - 1, 1);
                int daysInPrevMonth = prevCal.getActualMaximum(Calendar.DAY_OF_MONTH);

                // 첫 요일부터 필요로 한 날짜 표시 (이전 달의 마지막 날부터)
                int startDay = daysInPrevMonth - firstDayOfWeek + 1;

                // startDay counts back from the previous month's last day; a 30-day previous month
                // with 3 leading cells gives 28, 29 and 30. The loop index is also the column.
                for (int i = 0; i < firstDayOfWeek; i++) {
                    int day = startDay + i;
                    String lunarStr = getLunarDisplayString(prevYear, prevMonth, day);
                    // Leading cells are never today or selected and are marked as other-month with
                    // their real year and month.
                    dayItems.add(new DayItem(day, lunarStr, false, false, i, true, prevYear, prevMonth));
                }
            }

            // 현재 달의 날짜 추가
            for (int day = 1; day <= daysInMonth; day++) {
                // Each call runs one or two solar-to-lunar conversions, so a full rebuild runs at
                // most 84 of them.
                String lunarStr = getLunarDisplayString(year, month, day);
                // Matches only inside the grid month, so today in a neighbouring month's grey cell
                // is not highlighted.
                boolean isToday = (year == todayYear && month == todayMonth && day == todayDay);
                // Compares with the selected solar fields, so callers must update those before
                // calling updateCalendarDisplay.
                boolean isSelected = (year == selectedSolarYear && month == selectedSolarMonth && day == selectedSolarDay);

                // dayOfWeek 계산: 요일 인덱스 (0: Sunday, 1: Monday, ..., 6: Saturday)
                int dayOfWeek = (firstDayOfWeek + day - 1) % 7;
                // Column is offset by the leading cells; in a month starting Wednesday, day 1 gets
                // 3 and day 5 gets (3 + 4) % 7 = 0, a Sunday.
                dayItems.add(new DayItem(day, lunarStr, isToday, isSelected, dayOfWeek, false, year, month));
            }

            // 다음 달의 처음 날부터 필요로 한 날짜 표시
            int totalCells = firstDayOfWeek + daysInMonth;
            // totalCells is from 28 to 37. For example, a Wednesday start and 31 days give 34,
            // remainder 6, so 1 cell completes the row.
            int remainder = totalCells % 7;
            int paddingDays = 0;

            // 마지막 주를 7개로 맞추기 위해 필요한 날짜 계산
            if (remainder != 0) {
                // Fills the last partial row up to 7 cells.
                paddingDays = 7 - remainder;
            }

            // 총 셀 개수가 6주(42개) 미만인 경우 추가로 다음 달 날짜 추가
            int rows = (totalCells + paddingDays) / 7;
            // Continuing the example, 35 cells make 5 rows, so 7 more are added; padding becomes 8
            // and the total 42.
            if (rows < 6) {
                int additionalDays = (6 - rows) * 7;
                paddingDays += additionalDays;
            }

            if (paddingDays > 0) {
                // Wraps December forward to January of the next year.
                int nextYear = year;
                int nextMonth = month + 1;
                if (nextMonth > 12) {
                    nextMonth = 1;
                    nextYear++;
                }

                // Trailing cells count from day 1 of the next month; at most 14 are needed, for a
                // 28-day February starting on a Sunday.
                for (int day = 1; day <= paddingDays; day++) {
                    String lunarStr = getLunarDisplayString(nextYear, nextMonth, day);
                    // dayOfWeek 계산: totalCells + day - 1을 7로 나눈 나머지
                    int dayOfWeek = (totalCells + day - 1) % 7;
                    // Trailing cells, like leading ones, are never today or selected.
                    dayItems.add(new DayItem(day, lunarStr, false, false, dayOfWeek, true, nextYear, nextMonth));
                }
            }

            // Every cell may change, so the whole set is rebound rather than single items.
            notifyDataSetChanged();
        }

        /**
         * 음력 표시 문자열 반환
         * - 1일이면 "월/1" 형식 (예: 1/1, 12/1, 윤6/1)
         * - 15일이면 "월/15" 형식 (예: 1/15, 12/15, 윤6/15)
         * - 월말일(30일 또는 29일)이면 "월/일" 형식 (예: 12/30, 12/29, 윤4/30)
         * - 나머지는 "일" 형식 (예: 2, 3, 4, 5, ..., 26, 27, 28, 29)
         * - 윤달은 앞에 "윤" 붙임
         */
        private String getLunarDisplayString(int year, int month, int day) {
            // Converts the solar cell date; month here is 1-based like the grid.
            int[] lunarDate = LunarSolarConverter.solarToLunar(year, month, day);
            // A date the converter cannot handle gets a blank label rather than an error.
            if (lunarDate == null) return "";

            int lunarDay = lunarDate[2];
            int lunarMonth = lunarDate[1];
            boolean isLeap = (lunarDate[3] == 1);

            // 음력 1일이거나 15일이면 "월/일" 형식 (1/1, 1/15, 12/1, 12/15, 윤6/1 등)
            if (lunarDay == 1 || lunarDay == 15) {
                // The leap prefix is a literal Hangul string, not a string resource, so it is not
                // localized.
                String prefix = isLeap ? "윤" : "";
                return prefix + lunarMonth + "/" + lunarDay;
            }

            // 음력 말일 판단: 다음 날이 음력 1일이면 "월/일" 형식 (12/30, 12/29, 윤4/30 등)
            Calendar nextDay = Calendar.getInstance();
            // Calendar.add rolls over month and year ends, so a December 31 cell checks January 1
            // of the next year.
            nextDay.set(year, month - 1, day);
            nextDay.add(Calendar.DAY_OF_MONTH, 1);

            // A second conversion is needed because the last lunar day can be 29 or 30 and is only
            // known by seeing the next day start a new month.
            int[] nextLunarDate = LunarSolarConverter.solarToLunar(
                nextDay.get(Calendar.YEAR),
                nextDay.get(Calendar.MONTH) + 1,
                nextDay.get(Calendar.DAY_OF_MONTH)
            );

            // 다음 날이 음력 1일이면 이 날이 음력 말일임
            if (nextLunarDate != null && nextLunarDate[2] == 1) {
                // A null result for the next day falls through to the plain day number.
                String prefix = isLeap ? "윤" : "";
                return prefix + lunarMonth + "/" + lunarDay;
            }

            // 평소: 그냥 "일" 형식 (2, 3, 4, ..., 26, 27, 28, 29)
            return String.valueOf(lunarDay);
        }

        /**
         * 날짜 클릭 리스너 클래스
         */
        public class DayClickListener implements View.OnClickListener {
            /**
             * Holds the bound item so the tap reports its own year, month and day.
             */
            private DayItem dayItem;
            /**
             * The type only picks which handler runs; both handlers currently call the same
             * fragment method.
             */
            private int type; // 0: Other month, 1: Current month

            public DayClickListener(DayItem item, int type) {
                this.dayItem = item;
                this.type = type;
            }

            @Override
            public void onClick(View view) {
                // Type 0 is set for grey cells and type 1 for cells of the grid month.
                if (type == 0) {
                    // 다른 달의 날짜 클릭
                    onOtherMonthDayClicked(dayItem, view);
                } else {
                    // 현재 달의 날짜 클릭
                    onDayItemClicked(dayItem, view);
                }
            }
        }

        /**
         * 다른 달의 날짜 클릭 처리 (이전/다음 달 날짜)
         */
        private void onOtherMonthDayClicked(DayItem item, View view) {
            // Passes the cell's actual year and month, so a tap on a grey cell selects that
            // neighbouring month.
            onCalendarDayClicked(item.actualYear, item.actualMonth, item.day);
        }

        /**
         * 날짜 항목 클릭 처리 (현재 달의 날짜)
         */
        private void onDayItemClicked(DayItem item, View view) {
            // Uses actualYear and actualMonth too, which for these cells equal the grid month.
            onCalendarDayClicked(item.actualYear, item.actualMonth, item.day);
        }
    }

    /**
     * 결과 전송
     */
    private void sendResults() {
        // Builds the share text from the selected fields and the current difference text; any
        // exception is logged and nothing is sent.
        try {
            // Same leap suffix as the on-screen result.
            String leapStr = selectedLunarLeap ? " (" + getString(R.string.text_lunar_leap_month) + ")" : "";
            String lunarDate = selectedLunarYear + getString(R.string.text_lunar_year) + " " +
                              selectedLunarMonth + getString(R.string.text_lunar_month) + " " +
                              selectedLunarDay + getString(R.string.text_lunar_day) + leapStr;

            String solarDate = selectedSolarYear + getString(R.string.text_lunar_year) + " " +
                              selectedSolarMonth + getString(R.string.text_lunar_month) + " " +
                              selectedSolarDay + getString(R.string.text_lunar_day);

            // Reuses textViewDateDiff's current text, so it relies on updateResultDisplay having
            // run for the current selection.
            String sendText = getString(R.string.text_lunar_calc_title) + "\n\n" +
                             getString(R.string.text_lunar_solar_date) + ": " + solarDate + "\n" +
                             getString(R.string.text_lunar_lunar_date) + ": " + lunarDate + "\n\n" +
                             textViewDateDiff.getText().toString();

            // A plain-text ACTION_SEND shown through a chooser, so the user picks the receiving
            // app.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same text goes into subject, title and body so apps that read only one of these
            // still get it.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, sendText);
            sendIntent.putExtra(Intent.EXTRA_TITLE, sendText);
            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
            sendIntent.setType("text/plain");

            // Titled with the localized send string; startActivity throws if the fragment is not
            // attached.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.text_menu_send)));

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 메뉴 설정
     */
    private void setupMenu() {
        // Menu contents are built each time the host asks for them, so the remove-ads item
        // reflects the stored state at that moment.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Cleared first so the items are not stacked on any the host activity has already
                // added.
                menu.clear();
                try {
                    // PDF 다운로드 (API 29+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Added only on API level 29 (Q) and above; the item shows as an icon in
                        // the action bar when there is room.
                        menu.add(0, MENU_DOWNLOAD, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    // 광고 제거
                    String isAdMobs = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    // Only the stored value "0" hides the remove-ads item; a missing key reads as
                    // "NULL" and shows it.
                    if (!isAdMobs.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    // 공유
                    menu.add(0, MENU_RECOMMEND, 0,
                            CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    // Any failure while adding items is logged and leaves whatever items were
                    // already added.
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Dispatches on the ids added in onCreateMenu; other ids fall through to false.
                int menuItemId = menuItem.getItemId();
                switch (menuItemId) {
                    case MENU_DOWNLOAD:
                        try {
                            // Passes the capture layout so the PDF is made from that section of
                            // the screen; failures are only logged.
                            PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        // Returns true even when the export threw, so no other handler receives
                        // this item.
                        return true;

                    case MENU_REMOVE_ADS:
                        // Opens the purchase screen as a separate activity.
                        Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent);
                        return true;

                    case MENU_RECOMMEND:
                        // 앱 공유
                        SmartAppsUtils.linkAppShare(requireActivity());
                        // Sharing is delegated to SmartAppsUtils with the host activity.
                        return true;
                }
                // false lets the activity or other providers handle items this fragment did not
                // add.
                return false;
            }
        };
        // Tied to the view lifecycle at RESUMED, so the items appear only while this view is
        // resumed and the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onClick(View v) {
        // Handles the four buttons registered in initViews; any other id does nothing.
        if (v.getId() == R.id.btnPrevMonth) {
            // 이전 달로 이동
            displayMonth--;
            // Wraps January back to December of the previous year, for example 2024-01 to 2023-12.
            if (displayMonth < 1) {
                displayMonth = 12;
                displayYear--;
            }

            // 선택된 날짜를 새로운 표시되는 달의 1일로 변경
            selectedSolarYear = displayYear;
            // Moving months also moves the selection to day 1 of the new month, so the spinners
            // and the result text follow the grid.
            selectedSolarMonth = displayMonth;
            selectedSolarDay = 1;

            // 음력 변환
            int[] lunarDate = LunarSolarConverter.solarToLunar(selectedSolarYear, selectedSolarMonth, selectedSolarDay);
            // On a null result the lunar fields keep their previous values.
            if (lunarDate != null) {
                selectedLunarYear = lunarDate[0];
                selectedLunarMonth = lunarDate[1];
                selectedLunarDay = lunarDate[2];
                selectedLunarLeap = (lunarDate[3] == 1);
            }

            // 스피너 업데이트 (리스너 일시 제거)
            detachSolarListeners();
            // Same detach, update and reattach order as the other entry points, so no listener
            // fires during the rewrite.
            detachLunarListeners();
            updateSolarSpinners();
            updateLunarSpinners();
            reattachSolarListeners();
            reattachLunarListeners();

            // 달력 업데이트
            updateCalendarDisplay();
            // Redraws after every field has been set.
            updateResultDisplay();

        } else if (v.getId() == R.id.btnNextMonth) {
            // 다음 달로 이동
            displayMonth++;
            // Wraps December forward to January of the next year.
            if (displayMonth > 12) {
                displayMonth = 1;
                displayYear++;
            }

            // 선택된 날짜를 새로운 표시되는 달의 1일로 변경
            selectedSolarYear = displayYear;
            // As with the previous button, the selection jumps to day 1 of the newly shown month.
            selectedSolarMonth = displayMonth;
            selectedSolarDay = 1;

            // 음력 변환
            int[] lunarDate = LunarSolarConverter.solarToLunar(selectedSolarYear, selectedSolarMonth, selectedSolarDay);
            // On a null result the lunar fields keep their previous values.
            if (lunarDate != null) {
                selectedLunarYear = lunarDate[0];
                selectedLunarMonth = lunarDate[1];
                selectedLunarDay = lunarDate[2];
                selectedLunarLeap = (lunarDate[3] == 1);
            }

            // 스피너 업데이트 (리스너 일시 제거)
            detachSolarListeners();
            // Detaches both sets before updating either one.
            detachLunarListeners();
            updateSolarSpinners();
            updateLunarSpinners();
            reattachSolarListeners();
            reattachLunarListeners();

            // 달력 업데이트
            updateCalendarDisplay();
            // Grid and result are redrawn for the new first-of-month selection.
            updateResultDisplay();

        } else if (v.getId() == R.id.buttonToday) {
            // 오늘 버튼
            // 현재 날짜로 초기화
            Calendar today = Calendar.getInstance();
            // Same fields as initializeToday, but the spinners go through updateSolarSpinners,
            // which resizes the day list only when needed.
            selectedSolarYear = today.get(Calendar.YEAR);
            selectedSolarMonth = today.get(Calendar.MONTH) + 1;
            selectedSolarDay = today.get(Calendar.DAY_OF_MONTH);

            displayYear = selectedSolarYear;
            displayMonth = selectedSolarMonth;

            // 음력 변환
            int[] lunarDate = LunarSolarConverter.solarToLunar(selectedSolarYear, selectedSolarMonth, selectedSolarDay);
            // On a null result the lunar fields keep their previous values.
            if (lunarDate != null) {
                selectedLunarYear = lunarDate[0];
                selectedLunarMonth = lunarDate[1];
                selectedLunarDay = lunarDate[2];
                selectedLunarLeap = (lunarDate[3] == 1);
            }

            // 스피너 업데이트 (리스너 일시 제거)
            detachSolarListeners();
            // Detaches both sets before updating either one.
            detachLunarListeners();
            updateSolarSpinners();
            updateLunarSpinners();
            reattachSolarListeners();
            reattachLunarListeners();

            // 달력 업데이트
            updateCalendarDisplay();
            // Grid and result text are rebuilt for today.
            updateResultDisplay();

        } else if (v.getId() == R.id.buttonSend) {
            // 전송 버튼
            sendResults();
        }
    }

    /**
     * 양력/음력 모드 선택 클릭 리스너
     */
    private class ModeClickListener implements View.OnClickListener {
        /**
         * Holds the fragment explicitly and calls its private handlers, which an inner class may
         * reach.
         */
        private LunarCalendarFragment lunarCalendarFragment;
        /**
         * The code is fixed at construction in initViews; a value outside 0 to 3 makes onClick do
         * nothing.
         */
        private int type; // 0: 양력 클릭, 1: 음력 클릭, 2: 양력 라디오 클릭, 3: 음력 라디오 클릭

        public ModeClickListener(LunarCalendarFragment lunarCalendarFragment, int type) {
            this.lunarCalendarFragment = lunarCalendarFragment;
            this.type = type;
        }

        @Override
        public void onClick(View v) {
            // The view that was clicked is passed on, though each handler only calls setMode.
            if(type == 0) {
                // 레이아웃 양력 클릭
                lunarCalendarFragment.onSolarLayoutClicked(v);
            } else if(type == 1) {
                // 레이아웃 음력 클릭
                lunarCalendarFragment.onLunarLayoutClicked(v);
            } else if(type == 2) {
                // 양력 라디오 클릭
                lunarCalendarFragment.onSolarRadioClicked(v);
            } else if(type == 3) {
                // 음력 라디오 클릭
                lunarCalendarFragment.onLunarRadioClicked(v);
            }
        }
    }

    /**
     * Called when leaving the fragment
     */
    @Override
    public void onPause() {
        // The banner is paused before super.onPause; the null check covers a pause that comes
        // before the posted showBannerAd has run.
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    /**
     * Called before the fragment is destroyed
     */
    @Override
    public void onDestroy() {
        // Releases the banner when the fragment itself is destroyed, not merely its view.
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when returning to the fragment
     */
    @Override
    public void onResume() {
        // Runs on every return to the screen, so the theme, title, drawer check and analytics
        // event are set again each time.
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // 테마 설정
        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Analytics
        FirebaseAnalyticsManager analyticsManager = FirebaseAnalyticsManager.getInstance(requireContext());
        // Logs a screen-view event with a fixed name used as both name and class.
        analyticsManager.logScreenView("CALC_LunarCalendarFragment", "CALC_LunarCalendarFragment");

        // 액션바 제목
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_22));

        // 메뉴체크
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_22);

        // Resumes the banner paused in onPause, if the manager has been created.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    // AdManager
    private AdmobBannerManager bannerAdManager;
}
