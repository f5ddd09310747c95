/*
 * Computes and shows a menstrual-cycle forecast from a stored last period start date, cycle length
 * and period duration. onCreateView builds the views, fills the two spinners, creates the calendar
 * grid, loads the three values from default SharedPreferences and only then attaches listeners;
 * each change from the date picker or a spinner runs calculateAndUpdateUI and then saveSettings.
 * calculateAndUpdateUI zeroes the start date's time, lets updateCurrentStatus roll lastPeriodDate
 * forward into the cycle that contains today, then fills the detail panel and rebuilds dayItems,
 * which CalendarAdapter draws as a 42-cell Sunday-first grid. Month navigation rebuilds the grid
 * and shows the details of the cycle containing the displayed month's 15th, while the share text
 * always uses the current cycle. Banner ads follow the fragment lifecycle and the options menu
 * follows the view lifecycle.
 */
package com.evlavan.SmartCalculator.fragment;

import android.app.DatePickerDialog;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 생리 주기 계산 Fragment
 *
 * UI 구성:
 * - 현재 상태 영역 (현재 단계, 주기 경과일, 배란일/다음 생리까지 남은 일수)
 * - 선택한 월 캘린더 (생리/배란/가임기 색상 구분)
 * - 해당 주기 계산 결과 (생리예정, 배란일, 가임기, 안전기간)
 */
public class PeriodCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags go into every Logger call here and are joined as LOG_TAG2_LOG_TAG1 to form the
     * analytics screen name in onResume.
     */
    private final String LOG_TAG1 = PeriodCalculatorFragment.class.getSimpleName();
    private final String LOG_TAG2 = "CALC";
    private Context mContext;
    /**
     * Default SharedPreferences, holding period_last_date as yyyy-MM-dd text, period_cycle_length
     * and period_duration, plus the ad-free purchase state read by the menu.
     */
    private SharedPreferences prefsDefault;
    /**
     * Created lazily in the posted setupAdMob task, so it can still be null in onPause, onResume
     * or onDestroy; hence the null checks there.
     */
    private AdmobBannerManager bannerAdManager;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private FrameLayout adContainerView;

    // ─── 상수 ───
    private static final int DEFAULT_CYCLE_LENGTH = 28;
    private static final int DEFAULT_PERIOD_DURATION = 5;
    /**
     * Ovulation is placed this many days before the next start: with a 28-day cycle it falls on
     * day 28 − 14 = 14 after the start, and with a 32-day cycle on day 18.
     */
    private static final int LUTEAL_PHASE_DAYS = 14; // 황체기 기본 14일
    /**
     * The fertile window runs from ovulation − 5 to ovulation + 1 inclusive, seven days; with
     * ovulation on day 14 that is days 9 to 15.
     */
    private static final int FERTILE_WINDOW_BEFORE = 5; // 배란일 이전 5일
    private static final int FERTILE_WINDOW_AFTER = 1;  // 배란일 이후 1일

    // 메뉴 아이템 ID
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_RECOMMEND = 10008;

    // 캘린더 날짜 타입
    private static final int DAY_TYPE_NORMAL = 0;
    /**
     * getDayType stores these in DayItem.type and onBindViewHolder switches on them; today is
     * marked by the separate DayItem.isToday flag.
     */
    private static final int DAY_TYPE_PERIOD = 1;
    private static final int DAY_TYPE_OVULATION = 2;
    private static final int DAY_TYPE_FERTILE = 3;
    private static final int DAY_TYPE_TODAY = 4;

    // 생리주기 단계
    private static final int PHASE_MENSTRUAL = 0;   // 생리기
    private static final int PHASE_FOLLICULAR = 1;  // 난포기
    private static final int PHASE_OVULATION = 2;   // 배란기
    private static final int PHASE_LUTEAL = 3;       // 황체기

    // ─── 설정 변수 ───
    private Calendar lastPeriodDate;       // 마지막 생리 시작일
    /**
     * Spinner range is 21–45 days, and the spinner index is always cycleLength − 21 in both
     * directions.
     */
    private int cycleLength = DEFAULT_CYCLE_LENGTH;
    /**
     * Spinner range is 3–10 days, and the spinner index is periodDuration − 3.
     */
    private int periodDuration = DEFAULT_PERIOD_DURATION;

    // ─── UI 요소 ───
    // 상태 영역
    private TextView textViewCurrentPhase;
    private TextView textViewPhaseDay;
    private TextView textViewToOvulation;
    private TextView textViewToNextPeriod;

    // 날짜 선택
    private LinearLayout layoutDatePicker;
    private TextView textViewLastPeriodDate;

    // 주기 길이 Spinner
    private Spinner spinnerCycleLength;
    private Spinner spinnerPeriodDuration;

    // 캘린더
    private TextView buttonPrevMonth;
    private TextView buttonNextMonth;
    private TextView textViewCurrentMonth;
    private RecyclerView recyclerViewCalendar;
    private CalendarAdapter calendarAdapter;

    // 상세 결과
    private TextView textViewNextPeriodDate;
    private TextView textViewOvulationDate;
    private TextView textViewFertileWindow;
    private TextView textViewSafePeriod;

    // 하단 버튼
    private TextView buttonReset;
    private TextView buttonShare;

    // ─── 캘린더 데이터 ───
    private Calendar displayMonth; // 현재 표시 중인 캘린더 월
    /**
     * Rebuilt in place by updateCalendar and read directly by CalendarAdapter; after each rebuild
     * it holds exactly 42 cells, six Sunday-first weeks.
     */
    private List<DayItem> dayItems = new ArrayList<>();
    /**
     * The same pattern formats the shown start date, writes the stored preference text and parses
     * it back in loadSavedSettings, so the three must stay in step.
     */
    private SimpleDateFormat sdfDisplay = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Short month/day form for the detail panel and share text; it carries no year.
     */
    private SimpleDateFormat sdfMonthDay = new SimpleDateFormat("M/d", Locale.getDefault());

    // 코드에서 Spinner 값을 설정하는 동안 리스너 동작 방지 플래그
    private boolean isUpdatingUI = false;

    // PDF 저장용 루트 레이아웃
    private LinearLayout captureLinearLayout;

    // ─── 내부 클래스: DayItem ───
    public class DayItem {
        /**
         * 0 marks a padding cell before or after the month; any other value is the 1-based day of
         * the month.
         */
        int day;
        int type; // DAY_TYPE_*
        /**
         * Takes precedence over type when binding, so today's cell shows the today style even
         * inside a period or fertile range.
         */
        boolean isToday;

        public DayItem(int day, int type, boolean isToday) {
            this.day = day;
            this.type = type;
            this.isToday = isToday;
        }
    }

    // ─── 내부 클래스: CalendarAdapter ───
    public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.ViewHolder> {

        /**
         * Holds the day number view and the indicator, which onBindViewHolder always hides.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewDay;
            View viewIndicator;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                textViewDay = itemView.findViewById(R.id.textViewDay);
                viewIndicator = itemView.findViewById(R.id.viewIndicator);
            }
        }

        /**
         * Cached cell width; it stays 0, and is computed again on the next inflate, if the parent
         * had not been measured yet.
         */
        private int itemWidth = 0;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_period_calendar_day, parent, false);
            // 아이템 너비를 동적으로 계산 (7칸 균등 배분)
            if (itemWidth == 0) {
                int parentWidth = parent.getMeasuredWidth();
                itemWidth = parentWidth / 7;
            }
            // The width is forced either way so the column decides it, not the item XML; if the
            // root has no layout params, new ones are made with the computed width.
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                lp.width = itemWidth;
            }
            view.setLayoutParams(lp);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // position indexes the shared 42-cell dayItems list.
            DayItem dayItem = dayItems.get(position);

            // Padding cells clear their text and background and stop here, because a recycled
            // holder may still show a previous day's styling.
            if (dayItem.day == 0) {
                // 빈 칸 (해당 월 이전/이후 날짜)
                holder.textViewDay.setText("");
                holder.textViewDay.setBackground(null);
                holder.viewIndicator.setVisibility(View.GONE);
                return;
            }

            holder.textViewDay.setText(String.valueOf(dayItem.day));

            // 배경색 설정
            if (dayItem.isToday) {
                holder.textViewDay.setBackgroundResource(R.drawable.period_calendar_today_bg);
                holder.textViewDay.setTextColor(0xFF3B82F6); // 파란색 글씨
            } else {
                switch (dayItem.type) {
                    case DAY_TYPE_PERIOD:
                        holder.textViewDay.setBackgroundResource(R.drawable.period_calendar_period_bg);
                        holder.textViewDay.setTextColor(0xFFEF4444); // 빨간색 글씨
                        break;
                    case DAY_TYPE_OVULATION:
                        holder.textViewDay.setBackgroundResource(R.drawable.period_calendar_ovulation_bg);
                        holder.textViewDay.setTextColor(0xFFF59E0B); // 노란색 글씨
                        break;
                    case DAY_TYPE_FERTILE:
                        holder.textViewDay.setBackgroundResource(R.drawable.period_calendar_fertile_bg);
                        holder.textViewDay.setTextColor(0xFF22C55E); // 녹색 글씨
                        break;
                    default:
                        holder.textViewDay.setBackground(null);
                        // The column comes from the position because updateCalendar starts every
                        // grid on Sunday: positions 0, 7, 14… are Sundays and 6, 13… Saturdays.
                        int dayOfWeek = position % 7;
                        if (dayOfWeek == 0) {
                            // 일요일
                            holder.textViewDay.setTextColor(0xFFEF4444);
                        } else if (dayOfWeek == 6) {
                            // 토요일
                            holder.textViewDay.setTextColor(0xFF3B82F6);
                        } else {
                            holder.textViewDay.setTextColor(0xFF374151); // 진한 회색
                        }
                        break;
                }
            }

            // 하단 인디케이터 (사용하지 않음 - 숨김 처리)
            holder.viewIndicator.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return dayItems.size();
        }
    }

    // ─── Fragment 생명주기 ───

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        View root = inflater.inflate(R.layout.fragment_period_calculator, container, false);
        // Kept in a field because the adapter, spinners and date picker all need it.
        mContext = requireContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Order matters: setupCalendar must create displayMonth and calendarAdapter before
        // loadSavedSettings runs calculateAndUpdateUI, which rebuilds the calendar, and the
        // listeners are attached only after the loaded values are in the views.
        initViews(root);
        setupSpinners();
        setupCalendar();
        loadSavedSettings();
        attachListeners();
        // 3-dot 메뉴 설정
        setupMenu();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        // setupAdMob calls requireView, so it can only run here, once onCreateView has returned
        // the root.
        super.onViewCreated(view, savedInstanceState);
        // 제일 하단에서 ADMOB 배너 설정 호출 수행
        setupAdMob();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner is released when the fragment itself is destroyed, not when its view is.
        if (bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each resume casts the host to MainActivity to reapply its default theme, title and
        // drawer checkmark; any other host throws ClassCastException.
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        // Firebase Analytics - track screen
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView(LOG_TAG2 + "_" + LOG_TAG1, LOG_TAG2 + "_" + LOG_TAG1);
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_26));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_26);
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // UMP SDK 결과 초기화
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // The consent manager is fetched in onCreate, before any view exists, and the three values
        // are only logged here.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public void onClick(View v) {
        // A single handler serves all five views registered in attachListeners, dispatched by view
        // id.
        int id = v.getId();
        if (id == R.id.layoutDatePicker) {
            showDatePicker();
        } else if (id == R.id.buttonPrevMonth) {
            navigateMonth(-1);
        } else if (id == R.id.buttonNextMonth) {
            navigateMonth(1);
        } else if (id == R.id.buttonReset) {
            resetAll();
        } else if (id == R.id.buttonShare) {
            shareResult();
        }
    }

    // ─── 초기화 메서드들 ───

    private void initViews(View root) {
        // 상태 영역
        textViewCurrentPhase = root.findViewById(R.id.textViewCurrentPhase);
        textViewPhaseDay = root.findViewById(R.id.textViewPhaseDay);
        textViewToOvulation = root.findViewById(R.id.textViewToOvulation);
        textViewToNextPeriod = root.findViewById(R.id.textViewToNextPeriod);

        // 날짜 선택
        layoutDatePicker = root.findViewById(R.id.layoutDatePicker);
        textViewLastPeriodDate = root.findViewById(R.id.textViewLastPeriodDate);

        // Spinner
        spinnerCycleLength = root.findViewById(R.id.spinnerCycleLength);
        spinnerPeriodDuration = root.findViewById(R.id.spinnerPeriodDuration);

        // 캘린더 - 월 이동 버튼
        buttonPrevMonth = root.findViewById(R.id.buttonPrevMonth);
        buttonNextMonth = root.findViewById(R.id.buttonNextMonth);
        textViewCurrentMonth = root.findViewById(R.id.textViewCurrentMonth);
        recyclerViewCalendar = root.findViewById(R.id.recyclerViewCalendar);

        // 상세 결과
        textViewNextPeriodDate = root.findViewById(R.id.textViewNextPeriodDate);
        textViewOvulationDate = root.findViewById(R.id.textViewOvulationDate);
        textViewFertileWindow = root.findViewById(R.id.textViewFertileWindow);
        textViewSafePeriod = root.findViewById(R.id.textViewSafePeriod);

        // 하단 버튼
        buttonReset = root.findViewById(R.id.buttonReset);
        buttonShare = root.findViewById(R.id.buttonShare);

        // PDF 저장용
        captureLinearLayout = root.findViewById(R.id.captureLinearLayout);
    }

    /**
     * Item index maps to a value by a fixed offset: cycle index i means i + 21 days and period
     * index i means i + 3 days, and loadSavedSettings, resetAll and the listeners all rely on
     * these offsets.
     */
    private void setupSpinners() {
        // 주기 길이: 21~45일
        String[] cycleItems = new String[25];
        // 25 entries cover 21 through 45 inclusive.
        for (int i = 0; i < 25; i++) {
            cycleItems[i] = (i + 21) + " " + getString(R.string.text_period_label_days_suffix);
        }
        ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, cycleItems);
        cycleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerCycleLength.setAdapter(cycleAdapter);

        // 생리 기간: 3~10일
        String[] periodItems = new String[8];
        // 8 entries cover 3 through 10 inclusive.
        for (int i = 0; i < 8; i++) {
            periodItems[i] = (i + 3) + " " + getString(R.string.text_period_label_days_suffix);
        }
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<>(mContext,
                R.layout.spinner_item_center, periodItems);
        periodAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerPeriodDuration.setAdapter(periodAdapter);
    }

    /**
     * displayMonth starts at now and keeps today's day and time, which the ±6-month range checks
     * in navigateMonth compare against.
     */
    private void setupCalendar() {
        displayMonth = Calendar.getInstance();

        // Seven columns match the Sunday-first week that updateCalendar lays out.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 7);
        recyclerViewCalendar.setLayoutManager(gridLayoutManager);
        recyclerViewCalendar.setNestedScrollingEnabled(false);
        // The grid always holds 42 cells, so its size does not change with content.
        recyclerViewCalendar.setHasFixedSize(true);

        calendarAdapter = new CalendarAdapter();
        recyclerViewCalendar.setAdapter(calendarAdapter);
    }

    /**
     * Restores the three inputs and pushes them into the views while isUpdatingUI is set, then
     * runs one full calculation.
     */
    private void loadSavedSettings() {
        isUpdatingUI = true;
        // 설정처럼 SharedPreferences에 저장된 값 로드
        String savedDate = prefsDefault.getString("period_last_date", "");

        lastPeriodDate = Calendar.getInstance();
        // A missing or unparsable stored date falls back to today.
        if (!savedDate.isEmpty()) {
            try {
                // A parsed date has midnight time fields; the today fallback keeps the current
                // time until calculateAndUpdateUI zeroes it.
                Date parsed = sdfDisplay.parse(savedDate);
                if (parsed != null) {
                    lastPeriodDate.setTime(parsed);
                }
            } catch (Exception e) {
                lastPeriodDate = Calendar.getInstance();
            }
        }

        cycleLength = prefsDefault.getInt("period_cycle_length", DEFAULT_CYCLE_LENGTH);
        periodDuration = prefsDefault.getInt("period_duration", DEFAULT_PERIOD_DURATION);

        // UI 반영
        textViewLastPeriodDate.setText(sdfDisplay.format(lastPeriodDate.getTime()));
        // Stored values map straight to indexes, e.g. 28 → index 7 and 5 → index 2.
        spinnerCycleLength.setSelection(cycleLength - 21);
        spinnerPeriodDuration.setSelection(periodDuration - 3);
        isUpdatingUI = false;

        // 계산 및 UI 업데이트
        calculateAndUpdateUI();
    }

    private void attachListeners() {
        // 날짜 선택 - 전체 영역 클릭
        layoutDatePicker.setOnClickListener(this);

        // 캘린더 월 네비게이션
        buttonPrevMonth.setOnClickListener(this);
        buttonNextMonth.setOnClickListener(this);

        // 하단 버튼
        buttonReset.setOnClickListener(this);
        buttonShare.setOnClickListener(this);

        // 주기 길이 Spinner
        spinnerCycleLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipped while isUpdatingUI is set; otherwise position + 21 becomes the cycle
                // length (position 9 → 30 days), and the result is recalculated and persisted.
                if (!isUpdatingUI) {
                    cycleLength = position + 21;
                    calculateAndUpdateUI();
                    saveSettings();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // 생리 기간 Spinner
        spinnerPeriodDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same pattern with offset 3: position 2 → 5 days.
                if (!isUpdatingUI) {
                    periodDuration = position + 3;
                    calculateAndUpdateUI();
                    saveSettings();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    // ─── 날짜 선택 다이얼로그 ───

    private void showDatePicker() {
        // Opens on the stored start date; Calendar and DatePicker both use 0-based months, so the
        // values pass through unchanged.
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                mContext,
                (view, year, month, dayOfMonth) -> {
                    // selectedDate keeps the current time of day; calculateAndUpdateUI zeroes it
                    // later.
                    Calendar selectedDate = Calendar.getInstance();
                    selectedDate.set(year, month, dayOfMonth);

                    // 미래 날짜 방어
                    if (selectedDate.after(Calendar.getInstance())) {
                        // A later date is dropped here as a second check beside setMaxDate, with
                        // nothing recalculated or saved.
                        return;
                    }

                    // The pick replaces lastPeriodDate outright; updateCurrentStatus may then move
                    // it forward: picking 40 days ago with a 28-day cycle stores a start 12 days
                    // ago.
                    lastPeriodDate = selectedDate;
                    textViewLastPeriodDate.setText(sdfDisplay.format(lastPeriodDate.getTime()));

                    calculateAndUpdateUI();
                    saveSettings();
                },
                lastPeriodDate.get(Calendar.YEAR),
                lastPeriodDate.get(Calendar.MONTH),
                lastPeriodDate.get(Calendar.DAY_OF_MONTH)
        );

        // 최대 날짜는 오늘
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The dialog result arrives later through the listener above; nothing changes if it is
        // cancelled.
        datePickerDialog.show();
    }

    // ─── 계산 로직 ───

    /**
     * 전체 계산 후 UI 업데이트
     */
    private void calculateAndUpdateUI() {
        // The start counts from its midnight, so the start day itself is a period day.
        clearTimeFields(lastPeriodDate);
        // updateCurrentStatus runs after these and may move lastPeriodDate forward; the detail
        // panel and the calendar built after it read lastPeriodDate again, so both reflect the
        // cycle containing today.
        Calendar ovulationDate = getOvulationDate();
        Calendar nextPeriodDate = getNextPeriodDate();
        Calendar fertileStart = getFertileWindowStart();
        Calendar fertileEnd = getFertileWindowEnd();

        // 현재 상태 업데이트 (오늘 기준)
        updateCurrentStatus();

        // 캘린더 상단 상세 결과 (lastPeriodDate 기준)
        updateDetailResults(ovulationDate, nextPeriodDate, fertileStart, fertileEnd);

        // 캘린더 업데이트 (표시 월 기준)
        updateCalendar();
    }

    /**
     * Each getter clones lastPeriodDate, so callers can shift the result without touching the
     * stored start.
     */
    private Calendar getOvulationDate() {
        Calendar ov = (Calendar) lastPeriodDate.clone();
        ov.add(Calendar.DAY_OF_MONTH, cycleLength - LUTEAL_PHASE_DAYS);
        return ov;
    }

    /**
     * The next start is exactly one cycle later: day 28 for a 28-day cycle.
     */
    private Calendar getNextPeriodDate() {
        Calendar np = (Calendar) lastPeriodDate.clone();
        np.add(Calendar.DAY_OF_MONTH, cycleLength);
        return np;
    }

    /**
     * Built from a fresh ovulation date, so it never changes another caller's value: day 14 − 5 =
     * day 9.
     */
    private Calendar getFertileWindowStart() {
        Calendar fs = getOvulationDate();
        fs.add(Calendar.DAY_OF_MONTH, -FERTILE_WINDOW_BEFORE);
        return fs;
    }

    /**
     * Day 14 + 1 = day 15; the window includes both ends.
     */
    private Calendar getFertileWindowEnd() {
        Calendar fe = getOvulationDate();
        fe.add(Calendar.DAY_OF_MONTH, FERTILE_WINDOW_AFTER);
        return fe;
    }

    /**
     * Works in whole days: today and the start both have zeroed time fields, so the before/after
     * checks compare dates only.
     */
    private void updateCurrentStatus() {
        Calendar today = Calendar.getInstance();
        clearTimeFields(today);

        // The last period day is start + duration − 1: a 5-day period starting on day 0 ends on
        // day 4.
        Calendar periodEnd = (Calendar) lastPeriodDate.clone();
        periodEnd.add(Calendar.DAY_OF_MONTH, periodDuration - 1);

        Calendar ovulationDate = getOvulationDate();
        Calendar nextPeriodDate = getNextPeriodDate();
        Calendar fertileStart = getFertileWindowStart();
        Calendar fertileEnd = getFertileWindowEnd();

        // Whole days from the start to today; negative if the stored start lies after today.
        long daysSinceStart = getDaysBetween(lastPeriodDate, today);

        // 오늘이 속한 주기가 되도록 lastPeriodDate 갱신
        while (daysSinceStart >= cycleLength) {
            // Each pass advances by one whole cycle, then shows and persists it, until today falls
            // within start to start + cycleLength − 1: a start 60 days back with cycle 28 moves
            // twice, to 4 days back.
            lastPeriodDate.add(Calendar.DAY_OF_MONTH, cycleLength);
            daysSinceStart = getDaysBetween(lastPeriodDate, today);
            textViewLastPeriodDate.setText(sdfDisplay.format(lastPeriodDate.getTime()));
            saveSettings();

            // Ranges are recomputed from the moved start so the phase checks below use the current
            // cycle.
            periodEnd = (Calendar) lastPeriodDate.clone();
            periodEnd.add(Calendar.DAY_OF_MONTH, periodDuration - 1);

            ovulationDate = getOvulationDate();
            nextPeriodDate = getNextPeriodDate();
            fertileStart = getFertileWindowStart();
            fertileEnd = getFertileWindowEnd();
        }

        // 현재 단계 판단
        String phase;
        // The checks run in this order, so any overlap goes to menstruation first and then to the
        // fertile window: with cycle 28 and duration 5, day 3 is menstrual, day 7 follicular, day
        // 12 fertile, day 14 ovulation and day 20 luteal.
        if (!today.before(lastPeriodDate) && !today.after(periodEnd)) {
            phase = getString(R.string.text_period_phase_menstrual);
        } else if (!today.before(fertileStart) && !today.after(fertileEnd)) {
            if (isSameDay(today, ovulationDate)) {
                phase = getString(R.string.text_period_phase_ovulation);
            } else {
                phase = getString(R.string.text_period_phase_fertile);
            }
        } else if (today.after(periodEnd) && today.before(fertileStart)) {
            phase = getString(R.string.text_period_phase_follicular);
        } else {
            // Every remaining day, from after the fertile window up to the next start, counts as
            // luteal.
            phase = getString(R.string.text_period_phase_luteal);
        }
        textViewCurrentPhase.setText(phase);

        // 생리 시작과 경과일 표시
        long dayOfCycle = daysSinceStart + 1;
        // The start day itself is day 1, so 4 days since the start shows D+5.
        textViewPhaseDay.setText("D+" + dayOfCycle);

        // 배란일까지
        long toOvulation = getDaysBetween(today, ovulationDate);
        // Positive counts are days left, zero is D-Day, and negative counts show days since
        // ovulation: today on day 20 with ovulation on day 14 gives D+6.
        if (toOvulation > 0) {
            textViewToOvulation.setText("D-" + toOvulation);
        } else if (toOvulation == 0) {
            textViewToOvulation.setText("D-Day");
        } else {
            textViewToOvulation.setText("D+" + Math.abs(toOvulation));
        }

        // 다음 생리까지
        long toNextPeriod = getDaysBetween(today, nextPeriodDate);
        // After the loop daysSinceStart is below cycleLength, so this count is at least 1; the
        // D-Day branch covers zero or less.
        if (toNextPeriod > 0) {
            textViewToNextPeriod.setText("D-" + toNextPeriod);
        } else {
            textViewToNextPeriod.setText("D-Day");
        }
    }

    private void updateDetailResults(Calendar ovulationDate, Calendar nextPeriodDate,
                                     Calendar fertileStart, Calendar fertileEnd) {
        // Shows the cycle starting at lastPeriodDate; month navigation passes the cycle found by
        // findCycleForDisplayMonth instead.
        updateDetailResultsWithCycle(lastPeriodDate);
    }

    /**
     * 표시 월에 맞는 주기의 생리 시작일을 찾는다.
     * displayMonth의 15일이 속하는 주기를 찾는다.
     */
    private Calendar findCycleForDisplayMonth() {
        // The 15th stands for the whole month, so a cycle that only touches the month's edges is
        // not chosen.
        Calendar monthCenter = (Calendar) displayMonth.clone();
        monthCenter.set(Calendar.DAY_OF_MONTH, 15);
        clearTimeFields(monthCenter);

        // 현재 lastPeriodDate로부터 역산하여 monthCenter가 속하는 주기 찾기
        Calendar cycleStart = (Calendar) lastPeriodDate.clone();
        // Working on a clone leaves lastPeriodDate itself unchanged.
        clearTimeFields(cycleStart);

        // monthCenter가 후보 주기 범위 내인지 확인하며 스캔
        for (int i = 0; i < 12; i++) {
            // Each step moves one cycle toward the 15th: with cycle 28 and the 15th 40 days after
            // the start, days 0–27 miss, the start moves to day 28, and days 28–55 contain day 40.
            Calendar cycleEnd = (Calendar) cycleStart.clone();
            cycleEnd.add(Calendar.DAY_OF_MONTH, cycleLength - 1);

            if (!monthCenter.before(cycleStart) && !monthCenter.after(cycleEnd)) {
                return cycleStart;
            }

            // 다음/이전 주기로
            if (monthCenter.before(cycleStart)) {
                // Twelve checks reach up to eleven cycles from the start, 231 days at the 21-day
                // minimum; beyond that the current cycle is returned.
                cycleStart.add(Calendar.DAY_OF_MONTH, -cycleLength);
            } else {
                cycleStart.add(Calendar.DAY_OF_MONTH, cycleLength);
            }
        }

        // 기본값: 현재 lastPeriodDate
        return (Calendar) lastPeriodDate.clone();
    }

    /**
     * 특정 lastPeriodDate를 기준으로 상세 결과 표시
     */
    private void updateDetailResultsWithCycle(Calendar cycleLastPeriod) {
        // Uses the same offsets as the getters but from the given start, so any cycle can be
        // described: for start day 0, cycle 28 and duration 5, ovulation is day 14, the fertile
        // window days 9–15 and the next period days 28–32.
        Calendar cycleOvulation = (Calendar) cycleLastPeriod.clone();
        cycleOvulation.add(Calendar.DAY_OF_MONTH, cycleLength - LUTEAL_PHASE_DAYS);

        Calendar cycleNextPeriod = (Calendar) cycleLastPeriod.clone();
        cycleNextPeriod.add(Calendar.DAY_OF_MONTH, cycleLength);

        Calendar cycleFertileStart = (Calendar) cycleOvulation.clone();
        cycleFertileStart.add(Calendar.DAY_OF_MONTH, -FERTILE_WINDOW_BEFORE);

        Calendar cycleFertileEnd = (Calendar) cycleOvulation.clone();
        cycleFertileEnd.add(Calendar.DAY_OF_MONTH, FERTILE_WINDOW_AFTER);

        // 다음 생리
        Calendar nextPeriodEnd = (Calendar) cycleNextPeriod.clone();
        // The end is inclusive: duration 5 gives next start + 4.
        nextPeriodEnd.add(Calendar.DAY_OF_MONTH, periodDuration - 1);
        textViewNextPeriodDate.setText(sdfMonthDay.format(cycleNextPeriod.getTime()) + " ~ " +
                sdfMonthDay.format(nextPeriodEnd.getTime()));

        // 배란일
        textViewOvulationDate.setText(sdfMonthDay.format(cycleOvulation.getTime()));

        // 가임기
        textViewFertileWindow.setText(sdfMonthDay.format(cycleFertileStart.getTime()) + " ~ " +
                sdfMonthDay.format(cycleFertileEnd.getTime()));

        // 안전기간
        Calendar safe1Start = (Calendar) cycleLastPeriod.clone();
        // The safe period is two inclusive ranges: after the period to the day before the fertile
        // window, and from the day after the window to the day before the next start; with the
        // numbers above, days 5–8 and 16–27.
        safe1Start.add(Calendar.DAY_OF_MONTH, periodDuration);
        Calendar safe1End = (Calendar) cycleFertileStart.clone();
        safe1End.add(Calendar.DAY_OF_MONTH, -1);

        Calendar safe2Start = (Calendar) cycleFertileEnd.clone();
        safe2Start.add(Calendar.DAY_OF_MONTH, 1);
        Calendar safe2End = (Calendar) cycleNextPeriod.clone();
        safe2End.add(Calendar.DAY_OF_MONTH, -1);

        String safePeriodText = sdfMonthDay.format(safe1Start.getTime()) + "~" +
                sdfMonthDay.format(safe1End.getTime()) + ", " +
                sdfMonthDay.format(safe2Start.getTime()) + "~" +
                sdfMonthDay.format(safe2End.getTime());
        textViewSafePeriod.setText(safePeriodText);
    }

    /**
     * 표시 월에 맞는 주기의 상세 결과 표시
     */
    private void updateDetailResultsForDisplayMonth() {
        // Reached only through month navigation; calculateAndUpdateUI shows the current cycle
        // instead.
        Calendar cycle = findCycleForDisplayMonth();
        updateDetailResultsWithCycle(cycle);
    }

    /**
     * Compares date fields only, so time of day never affects the result.
     */
    private boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
                && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Clones before zeroing, so the caller's dates keep their time fields.
     */
    private long getDaysBetween(Calendar start, Calendar end) {
        Calendar s = (Calendar) start.clone();
        Calendar e = (Calendar) end.clone();
        clearTimeFields(s);
        clearTimeFields(e);

        long diffMillis = e.getTimeInMillis() - s.getTimeInMillis();
        // Rounding absorbs daylight-saving shifts: a span containing a 23-hour day is 23/24 ≈ 0.96
        // days and rounds to 1, where plain division would give 0.
        return Math.round((double) diffMillis / (1000L * 60 * 60 * 24));
    }

    /**
     * Changes the argument in place; callers clone first when the original must keep its time,
     * while calculateAndUpdateUI zeroes lastPeriodDate directly.
     */
    private void clearTimeFields(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    // ─── 캘린더 업데이트 ───

    private void updateCalendar() {
        int year = displayMonth.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, hence + 1 for the header.
        int month = displayMonth.get(Calendar.MONTH) + 1;
        textViewCurrentMonth.setText(year + ". " + month);

        // 네비게이션 버튼 활성화/비활성화
        updateNavigationButtons();

        // Refilled in place; the adapter reads this same list, so it must be notified after the
        // rebuild.
        dayItems.clear();

        // 해당 월의 첫 날
        Calendar firstDayOfMonth = (Calendar) displayMonth.clone();
        firstDayOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so a month starting on a Wednesday (4)
        // gets 3 leading blanks.
        int firstDayOfWeek = firstDayOfMonth.get(Calendar.DAY_OF_WEEK); // 1=Sunday

        // 빈 칸 채우기 (일요일 시작 기준)
        int emptyDays = firstDayOfWeek - 1;
        for (int i = 0; i < emptyDays; i++) {
            dayItems.add(new DayItem(0, DAY_TYPE_NORMAL, false));
        }

        // getActualMaximum gives 28–31 for this month, including leap-year February.
        int daysInMonth = firstDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

        // 배란일, 가임기 등 계산 (lastPeriodDate 기반)
        Calendar ovulationDate = getOvulationDate();
        Calendar nextPeriodDate = getNextPeriodDate();
        Calendar fertileStart = getFertileWindowStart();
        Calendar fertileEnd = getFertileWindowEnd();
        Calendar today = Calendar.getInstance();
        clearTimeFields(today);

        for (int day = 1; day <= daysInMonth; day++) {
            Calendar dayDate = (Calendar) firstDayOfMonth.clone();
            dayDate.set(Calendar.DAY_OF_MONTH, day);
            clearTimeFields(dayDate);

            // getDayType classifies each day against cycles around lastPeriodDate, not only the
            // current one.
            int type = getDayType(dayDate, ovulationDate, nextPeriodDate, fertileStart, fertileEnd);
            boolean isToday = isSameDay(dayDate, today);

            dayItems.add(new DayItem(day, type, isToday));
        }

        // 나머지 빈 칸 채우기
        int remaining = 42 - dayItems.size();
        // Pads to 42 cells, six full weeks; a month fills at most 6 blanks + 31 days = 37, so the
        // count is never negative.
        for (int i = 0; i < remaining; i++) {
            dayItems.add(new DayItem(0, DAY_TYPE_NORMAL, false));
        }

        // 어댑터 업데이트
        recyclerViewCalendar.post(() -> {
            // Posted to the RecyclerView, so the refresh runs in a later pass of the main message
            // loop rather than during the current call.
            calendarAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Returns the first match while scanning cycles from oldest to newest; within one cycle a
     * period day beats ovulation, which beats the fertile window.
     */
    private int getDayType(Calendar day, Calendar ovulationDate, Calendar nextPeriodDate,
                           Calendar fertileStart, Calendar fertileEnd) {
        // lastPeriodDate 기준 주기를 여러 개 검사 (과거/미래 포함)
        int cycleRange = 8; // 과거 8주기 + 현재 + 미래 8주기
        // Checks offsets −8 to +8; days farther away (224 days each way with a 28-day cycle) stay
        // normal.
        for (int offset = -cycleRange; offset <= cycleRange; offset++) {
            Calendar cycleStart = (Calendar) lastPeriodDate.clone();
            // Moves by offset × cycleLength days: offset −2 with cycle 30 goes 60 days back.
            cycleStart.add(Calendar.DAY_OF_MONTH, offset * cycleLength);

            // 생리 기간
            Calendar pStart = (Calendar) cycleStart.clone();
            Calendar pEnd = (Calendar) cycleStart.clone();
            pEnd.add(Calendar.DAY_OF_MONTH, periodDuration - 1);

            // 배란일
            Calendar ov = (Calendar) cycleStart.clone();
            ov.add(Calendar.DAY_OF_MONTH, cycleLength - LUTEAL_PHASE_DAYS);

            // 가임기
            Calendar fs = (Calendar) ov.clone();
            fs.add(Calendar.DAY_OF_MONTH, -FERTILE_WINDOW_BEFORE);
            Calendar fe = (Calendar) ov.clone();
            fe.add(Calendar.DAY_OF_MONTH, FERTILE_WINDOW_AFTER);

            // The ranges include both ends: a day equal to the start or the end counts.
            if (!day.before(pStart) && !day.after(pEnd)) {
                return DAY_TYPE_PERIOD;
            }
            if (isSameDay(day, ov)) {
                return DAY_TYPE_OVULATION;
            }
            if (!day.before(fs) && !day.after(fe)) {
                return DAY_TYPE_FERTILE;
            }
        }

        return DAY_TYPE_NORMAL;
    }

    /**
     * Limits the displayed month to six months either side of now; the check compares full
     * instants, including the day and time that displayMonth carries.
     */
    private void navigateMonth(int direction) {
        // 이전/다음 달로 이동 가능 범위 계산 (최대 6개월 전후)
        Calendar minMonth = Calendar.getInstance();
        minMonth.add(Calendar.MONTH, -6); // 6개월 전
        Calendar maxMonth = Calendar.getInstance();
        maxMonth.add(Calendar.MONTH, 6); // 6개월 후

        // 탐색하려는 월
        Calendar targetMonth = (Calendar) displayMonth.clone();
        targetMonth.add(Calendar.MONTH, direction);

        // When displayMonth is already six months ahead, one more month lands after maxMonth, so
        // the move is refused and nothing is redrawn.
        if (targetMonth.before(minMonth) || targetMonth.after(maxMonth)) {
            return; // 이동 범위 초과
        }

        displayMonth.add(Calendar.MONTH, direction);

        // 캘린더와 상세 결과 함께 업데이트
        updateCalendarAndDetails();
    }

    /**
     * 네비게이션 버튼 활성화/비활성화
     */
    private void updateNavigationButtons() {
        // Applies the same ±6-month test as navigateMonth, dimming and disabling a button whose
        // move would be refused.
        Calendar minMonth = Calendar.getInstance();
        minMonth.add(Calendar.MONTH, -6);
        Calendar maxMonth = Calendar.getInstance();
        maxMonth.add(Calendar.MONTH, 6);

        // 이전 월 버튼
        Calendar prevMonth = (Calendar) displayMonth.clone();
        prevMonth.add(Calendar.MONTH, -1);
        if (prevMonth.before(minMonth)) {
            buttonPrevMonth.setAlpha(0.3f);
            buttonPrevMonth.setEnabled(false);
        } else {
            buttonPrevMonth.setAlpha(1.0f);
            buttonPrevMonth.setEnabled(true);
        }

        // 다음 월 버튼
        Calendar nextMonth = (Calendar) displayMonth.clone();
        nextMonth.add(Calendar.MONTH, 1);
        if (nextMonth.after(maxMonth)) {
            buttonNextMonth.setAlpha(0.3f);
            buttonNextMonth.setEnabled(false);
        } else {
            buttonNextMonth.setAlpha(1.0f);
            buttonNextMonth.setEnabled(true);
        }
    }

    /**
     * 캘린더와 상세 결과 모두 업데이트 (월 변경 시 호출)
     */
    private void updateCalendarAndDetails() {
        // Calendar first, then the detail panel for the cycle containing the month's 15th.
        updateCalendar();
        updateDetailResultsForDisplayMonth();
    }

    // ─── 설정 저장/불러오기 ───

    private void saveSettings() {
        // Writes all three inputs together; apply() updates memory at once and writes to disk in
        // the background, and the date text uses sdfDisplay to match the parse in
        // loadSavedSettings.
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putString("period_last_date", sdfDisplay.format(lastPeriodDate.getTime()));
        editor.putInt("period_cycle_length", cycleLength);
        editor.putInt("period_duration", periodDuration);
        editor.apply();
    }

    // ─── 초기화 기능 ───

    private void resetAll() {
        // Restores today as the start, with the default 28-day cycle and 5-day period, returns the
        // calendar to the current month with the spinner listeners muted, then recalculates and
        // saves.
        isUpdatingUI = true;

        lastPeriodDate = Calendar.getInstance();
        cycleLength = DEFAULT_CYCLE_LENGTH;
        periodDuration = DEFAULT_PERIOD_DURATION;
        displayMonth = Calendar.getInstance();

        textViewLastPeriodDate.setText(sdfDisplay.format(lastPeriodDate.getTime()));
        // Indexes 7 and 2 for the defaults 28 and 5.
        spinnerCycleLength.setSelection(cycleLength - 21);
        spinnerPeriodDuration.setSelection(periodDuration - 3);

        isUpdatingUI = false;

        calculateAndUpdateUI();
        saveSettings();
    }

    // ─── 공유 기능 ───

    private void shareResult() {
        // The share text always describes the cycle at lastPeriodDate, whatever month is on
        // screen, and leaves out the safe-period ranges.
        Calendar ovulationDate = getOvulationDate();
        Calendar nextPeriodDate = getNextPeriodDate();
        Calendar fertileStart = getFertileWindowStart();
        Calendar fertileEnd = getFertileWindowEnd();

        Calendar nextPeriodEndDate = (Calendar) nextPeriodDate.clone();
        nextPeriodEndDate.add(Calendar.DAY_OF_MONTH, periodDuration - 1);

        String shareText = getString(R.string.text_period_share_title) + "\n\n"
                + getString(R.string.text_period_share_label_last_period) + ": " + sdfDisplay.format(lastPeriodDate.getTime()) + "\n"
                + getString(R.string.text_period_share_label_cycle_length) + ": " + cycleLength + " " + getString(R.string.text_period_label_days_suffix) + "\n\n"
                + getString(R.string.text_period_share_label_next_period) + ": " + sdfMonthDay.format(nextPeriodDate.getTime()) + " ~ " + sdfMonthDay.format(nextPeriodEndDate.getTime()) + "\n"
                + getString(R.string.text_period_share_label_ovulation_day) + ": " + sdfMonthDay.format(ovulationDate.getTime()) + "\n"
                + getString(R.string.text_period_share_label_fertile_window) + ": " + sdfMonthDay.format(fertileStart.getTime()) + " ~ " + sdfMonthDay.format(fertileEnd.getTime());

        // ACTION_SEND inside a chooser lets the user pick any app that accepts plain text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_period_share)));
    }

    // ─── AdMob 설정 ───

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Deferred with post until after the container's layout pass; the manager is built once
        // per fragment instance and reused on later calls.
        adContainerView.post(() -> {
            if (bannerAdManager == null) {
                String bannerUnitId = "ca-app-pub-0000000000000000/0000000000";
                bannerAdManager = new AdmobBannerManager(this, adContainerView, bannerUnitId);
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }

    // ─── 메뉴 설정 ───

    /**
     * 3-dot 메뉴 설정: 다운로드(Android 10+), In-App 구매, 추천 메뉴
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first keeps items from piling up when the host rebuilds the menu.
                menu.clear();
                try {
                    // Download menu (Android 10+ only for PDF generation)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE,
                                CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    // IN APP 구매 메뉴
                    String isAdsFreeState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    // The remove-ads entry is hidden only when the stored state is exactly "0"; a
                    // missing key reads as "NULL" and shows it.
                    if (!isAdsFreeState.equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE,
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    // 추천 메뉴
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE,
                            CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                // Returning true marks the item handled; unknown ids return false so the activity
                // or other providers can handle them.
                int itemId = item.getItemId();
                if (itemId == MENU_DOWNLOAD) {
                    try {
                        // Exports captureLinearLayout to PDF; failures are only logged.
                        PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }
                return false;
            }
        };
        // Bound to the view lifecycle at RESUMED: the items are added while the view is resumed
        // and removed when it leaves that state or is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }
}
