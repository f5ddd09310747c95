/*
 * Deposit interest calculator screen. It reads a principal, an annual percent rate, a term in
 * months or years and a start date, then builds a month-by-month schedule and shows the totals, a
 * table and a blinking final amount. Inputs flow from the EditTexts through safeParseDouble into
 * calculateDeposit, which picks simple or compound growth by the code string at the spinner's
 * position, fills a new DepositDetailAdapter and writes the inputs back to the default
 * SharedPreferences. loadPreferences reads those same keys on the first onStart of each view, so
 * the last computed inputs return on the next visit. The plus and minus buttons, IME Done, spinner
 * changes and the Calculate button all end in calculateDeposit, and an options menu and an ad
 * banner are wired to the view and fragment lifecycles.
 */
package com.evlavan.SmartCalculator.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activities.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.adapters.DepositDetailAdapter;
import com.evlavan.SmartCalculator.classes.DepositDetail;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.FontFitTextView;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.PdfHelper;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the one click listener for the buttons and the date field, and onClick dispatches by
 * view id.
 */
public class DepositCalculatorFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "DepositCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * By how calculateDeposit reads them, editText01 is the principal, 02 the annual rate in
     * percent, 03 the term and 04 the start date as yyyy-MM-dd text.
     */
    private EditText editText01, editText02, editText03, editText04;
    private Button btnClear;
    private Button btnCalculate;
    /**
     * Checked means the term is in months and unchecked means years. calculateDeposit multiplies a
     * year term by 12.
     */
    private ToggleButton togglePeriodType;
    /**
     * Its position indexes two parallel string arrays: display names for the list, and codes that
     * calculateDeposit switches on.
     */
    private Spinner spinnerDepositType;
    /**
     * These panels start INVISIBLE and are shown only after a calculation whose type code matches
     * a known case.
     */
    LinearLayout linearSummary, linearHeader, linearPlan;
    /**
     * text11 shows the total interest and text12 the final amount; the color animation runs on
     * text12.
     */
    FontFitTextView text11, text12;

    ImageButton imageButtonMinus01, imageButtonMinus02, imageButtonMinus03;
    ImageButton imageButtonPlus01, imageButtonPlus02, imageButtonPlus03;
    ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03;

    private RecyclerView recyclerView;
    /**
     * Replaced by a fresh instance on each calculation rather than updated in place.
     */
    private DepositDetailAdapter adapter;
    /**
     * capture_linear_layout01 is the view handed to PdfHelper by the download menu action.
     */
    private LinearLayout capture_linear_layout01;
    private LinearLayout capture_linear_layout02;

    // Locale별 숫자 포맷 처리
    private LocaleNumberFormatter localeFormatter;
    private char decimalSep; // '.' 또는 ',' - SharedPreferences 값 로드시 파싱 용이

    // Adaptive Banner (Only UMP SDK)
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Looked up in setupAdMob and passed to AdmobBannerManager when the manager is first built.
     */
    private FrameLayout adContainerView;
    /**
     * Built lazily on first use and released in onDestroy, so it lives as long as the fragment,
     * not as long as its view.
     */
    private AdmobBannerManager bannerAdManager;

    /**
     * Application context, so the preferences handle does not hold on to the activity.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;
    /**
     * Spinner position, written to PREFERENCE_SELECT_DEPOSIT_TYPE on every selection and again on
     * every calculation.
     */
    int preferenceSelectDepositType;

    private static final int MENU_CLEAR = 10007;           // 전체 삭제
    private static final int MENU_RECOMMEND = 10008;       // 친구 추천
    private static final int MENU_REMOVE_ADS = 11002;      // 광고 제거
    private static final int MENU_DOWNLOAD = 11003;        // PDF 다운로드
    private static final int MENU_WORLD_BANK_INFO = 11004; // 세계은행 데이터

    /**
     * With lastToastTime this gates showDebouncedToast. The initial 0 lets the first toast
     * through.
     */
    private static final long TOAST_INTERVAL = 2000; // 2초
    private long lastToastTime = 0;

    /**
     * Kept so a new calculation or onDestroyView can cancel the running blink; at most one is
     * started at a time.
     */
    private ObjectAnimator objectAnimator;

    /**
     * Reset in onViewCreated so each new view hierarchy loads the saved inputs exactly once.
     */
    private boolean inputsLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // UMP 동의 관리자 (Only UMP SDK)
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());

        // These calls only log the consent state; nothing here decides whether ads load.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->"+googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->"+googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->"+googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedinstancestate) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutinflater.inflate(R.layout.fragment_deposit_calculator, viewgroup, false);
    }

    @Override
    public void onStart() {
        // Runs on every start, not once per view, so views are looked up and listeners attached
        // again each time.
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Input EditText 초기화
        editText01 = requireView().findViewById(R.id.editText01);
        editText02 = requireView().findViewById(R.id.editText02);
        editText03 = requireView().findViewById(R.id.editText03);

        // Locale-aware EditText 설정
        setupLocaleAwareInput();

        // On IME Done each field hides the keyboard and recalculates through its own
        // handle*EditorAction method.
        editText01.setOnEditorActionListener((v, actionId, event) -> {
            return handleFirstEditorAction(v, actionId, event);
        });
        editText02.setOnEditorActionListener((v, actionId, event) -> {
            return handleSecondEditorAction(v, actionId, event);
        });
        editText03.setOnEditorActionListener((v, actionId, event) -> {
            return handleThirdEditorAction(v, actionId, event);
        });
        editText04 = requireView().findViewById(R.id.editText04);
        // A click on the date field goes through onClick to showDatePickerDialog.
        editText04.setOnClickListener(this);

        // The start date resets to today on every start, even when other inputs are kept, because
        // it is never saved to preferences.
        String todayDate = getTodayDate();
        editText04.setText(todayDate);
        togglePeriodType = requireView().findViewById(R.id.togglePeriodType);
        // Must run after togglePeriodType is bound, because loadPreferences sets its checked
        // state. Any failure inside is swallowed there, leaving later fields unset. It runs only
        // on the first start of a view, so unsaved edits survive a restart.
        if (!inputsLoaded) {
            loadPreferences();
            inputsLoaded = true;
        }

        btnClear = requireView().findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);
        btnCalculate = requireView().findViewById(R.id.btnCalculate);
        btnCalculate.setOnClickListener(this);

        imageButtonMinus01 = requireView().findViewById(R.id.imageButtonMinus01);
        imageButtonMinus02 = requireView().findViewById(R.id.imageButtonMinus02);
        imageButtonMinus03 = requireView().findViewById(R.id.imageButtonMinus03);
        imageButtonPlus01 = requireView().findViewById(R.id.imageButtonPlus01);
        imageButtonPlus02 = requireView().findViewById(R.id.imageButtonPlus02);
        imageButtonPlus03 = requireView().findViewById(R.id.imageButtonPlus03);

        imageButtonMinus01.setOnClickListener(this);
        imageButtonMinus02.setOnClickListener(this);
        imageButtonMinus03.setOnClickListener(this);
        imageButtonPlus01.setOnClickListener(this);
        imageButtonPlus02.setOnClickListener(this);
        imageButtonPlus03.setOnClickListener(this);

        imageButtonClear01 = requireView().findViewById(R.id.imageButtonClear01);
        imageButtonClear02 = requireView().findViewById(R.id.imageButtonClear02);
        imageButtonClear03 = requireView().findViewById(R.id.imageButtonClear03);
        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear03.setOnClickListener(this);

        spinnerDepositType = requireView().findViewById(R.id.spinnerDepositType);
        linearSummary = requireView().findViewById(R.id.linearSummary);
        linearPlan = requireView().findViewById(R.id.linearPlan);
        linearHeader = requireView().findViewById(R.id.linearHeader);
        linearSummary.setVisibility(View.INVISIBLE);
        linearPlan.setVisibility(View.INVISIBLE);
        linearHeader.setVisibility(View.INVISIBLE);

        text11 = requireView().findViewById(R.id.text11);
        text12 = requireView().findViewById(R.id.text12);
        recyclerView = requireView().findViewById(R.id.recyclerView);

        // Names come from deposit_types_name, while calculateDeposit reads codes from
        // deposit_types at the same position, so both arrays must keep the same order and length.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.deposit_types_name, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerDepositType.setAdapter(spinnerAdapter);
        // Position 0 is used when nothing has been saved yet.
        preferenceSelectDepositType = prefsDefault.getInt("PREFERENCE_SELECT_DEPOSIT_TYPE", 0);
        // false turns off the selection animation, and the listener is attached only after this
        // call.
        spinnerDepositType.setSelection(preferenceSelectDepositType, false);
        spinnerDepositType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Persists the choice at once, then recalculates with the current inputs, which
                // also rewrites the saved input values.
                preferenceSelectDepositType = position;

                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putInt("PREFERENCE_SELECT_DEPOSIT_TYPE", preferenceSelectDepositType);
                editor.apply();
                Logger.d(LOG_TAG1, LOG_TAG2, "spinnerDepositType.setOnItemSelectedListener() onItemSelected() - preferenceSelectDepositType :"+preferenceSelectDepositType);

                calculateDeposit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Starts with an empty list so the RecyclerView has an adapter before the first
        // calculation.
        adapter = new DepositDetailAdapter(new ArrayList<>(), Locale.getDefault());
        recyclerView.setAdapter(adapter);
        capture_linear_layout01 = requireView().findViewById(R.id.capture_linear_layout01);
        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Preferences
        mContext = requireActivity().getApplicationContext();
        // Must be set before onStart, where loadPreferences and the spinner setup read it.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A new view needs its inputs loaded again, so the flag is cleared here and set once the
        // load has run in onStart.
        inputsLoaded = false;

        // Locale 감지 초기화
        localeFormatter = LocaleNumberFormatter.getInstance();
        // decimalSep is assigned only here, from the formatter after it has read the system
        // locale.
        localeFormatter.initFromSystemLocale();
        decimalSep = localeFormatter.getDecimalSeparator();

        // Both need the view: the menu provider is bound to the view lifecycle, and the ad
        // container is looked up inside the view.
        setupMenu();
        setupAdMob();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        // Theme, title and drawer highlight are applied on every resume. The banner manager may
        // still be null here if the posted setup from setupAdMob has not run yet.
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Firebase Analytics - Screen View
        FirebaseAnalyticsManager.getInstance(requireContext())
                .logScreenView("CALC_DepositCalculatorFragment", "CALC_DepositCalculatorFragment");

        // Toolbar Title
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_12));

        // Setting Navigation Drawer Bar
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_12);

        // Google Mobile Ads SDK (Only UMP SDK)
        if(bannerAdManager != null) {bannerAdManager.resume();}
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        // Google Mobile Ads SDK (Only UMP SDK)
        if(bannerAdManager != null) {bannerAdManager.pause();}
        // The banner is paused before super.onPause, the mirror of resuming it after
        // super.onResume.
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        // The blink repeats forever, so it is stopped here to stop it from running on against
        // text12 while that view is torn down.
        if (objectAnimator != null) {
            objectAnimator.cancel();
            objectAnimator = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The banner manager is released with the fragment, not with its view, and
        // initAndShowAdBanner reuses one that already exists.
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // Google Mobile Ads SDK (Only UMP SDK)
        if(bannerAdManager != null) {bannerAdManager.destroy();}
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    // Locale별 입력 필드 설정
    private void setupLocaleAwareInput() {
        // Runs on every onStart, after the three inputs are bound and before loadPreferences sets
        // any text on them.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");

        // 정수 형식 (원금)
        EditTextLocaleHelper.applyIntegerFormat(editText01);
        // 금액 형식 (이자율 - 소수점 허용)
        EditTextLocaleHelper.applyAmountFormat(editText02, 2);
        // 기간 형식 (개월/년)
        EditTextLocaleHelper.applyPeriodFormat(editText03, 120);
    }

    // Locale별 double 파싱
    private double safeParseDouble(String s) {
        // Null or blank text reads as 0, so an empty field yields a principal, rate or term of 0
        // instead of an error.
        if (s == null || s.trim().isEmpty()) return 0.0;
        try {
            // An empty converted result also counts as 0.
            String internalFormat = localeFormatter.toInternal(s);
            if (internalFormat == null || internalFormat.isEmpty()) return 0.0;

            return Double.parseDouble(internalFormat);
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    private String getTodayDate() {
        Logger.d(LOG_TAG1, LOG_TAG2, "getTodayDate()");

        String strDate = "";
        Calendar now = Calendar.getInstance();

        // This is the same yyyy-MM-dd pattern the picker writes and calculateDeposit parses. The
        // field must keep this form, or the calculation fails at parsing.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        strDate = dateFormatter.format(now.getTime());
        return strDate;
    }

    private void showDatePickerDialog() {
        Logger.d(LOG_TAG1, LOG_TAG2, "showDatePickerDialog()");

        // The picker always opens on today, not on the date currently in the field.
        Calendar today = Calendar.getInstance();

        int currentYear = today.get(Calendar.YEAR);
        int currentMonth = today.get(Calendar.MONTH);
        int currentDate = today.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(requireContext(), (view, year, month, dayOfMonth) -> {
            Calendar date = Calendar.getInstance();
            // month from the picker is zero-based like Calendar.MONTH, so it is passed on
            // unchanged.
            date.set(year, month, dayOfMonth);
            String strDate = "";
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            strDate = dateFormatter.format(date.getTime());
            editText04.setText(strDate);
        }, currentYear, currentMonth, currentDate)
                .show();
    }

    /**
     * Fills the inputs from the values calculateDeposit last saved. When nothing was saved, the
     * defaults are a principal of 1000, a rate of 5.0, a term of 0 and months.
     */
    private void loadPreferences() {
        // Keys and types must match the putLong, putFloat, putInt and putBoolean calls in
        // calculateDeposit. Reading a key stored with another type throws, the catch below logs
        // it, and the fields after that point stay unset.
        try {
            // SharedPreferences에서 직접 값 로드
            long amount = prefsDefault.getLong("PREFERENCE_INPUT_DEPOSIT_PRINCIPAL", 1000L);
            float rate = prefsDefault.getFloat("PREFERENCE_INPUT_DEPOSIT_INTEREST", 5.0f);
            int period = prefsDefault.getInt("PREFERENCE_INPUT_DEPOSIT_PERIOD", 0);
            boolean periodType = prefsDefault.getBoolean("PREFERENCE_INPUT_DEPOSIT_PERIOD_TYPE", true);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: principal=" + amount + ", interest=" + rate + ", period=" + period);

            // UI 업데이트 (Locale별 포맷)
            editText01.setText(localeFormatter.toLocale(String.valueOf(amount)));

            // 이자율은 Locale 소수점 기호로 표시
            String formattedRate = formatDecimal(rate, 2);
            // Example: 5.0 becomes "5" and 5.25 stays "5.25", which shows as "5,25" where the
            // separator is a comma.
            String displayRate = formattedRate.replace('.', decimalSep);
            editText02.setText(displayRate);

            // The term is shown as a plain integer without locale formatting.
            editText03.setText(String.valueOf(period));
            // true means months, matching the default read above.
            togglePeriodType.setChecked(periodType);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED: principal=" + editText01.getText() +
                    ", interest=" + displayRate + ", period=" + editText03.getText());

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Reads all inputs, builds one DepositDetail per month, updates the summary and table, saves
     * the inputs, starts the blink and shows a debounced toast. Everything sits in one try, so an
     * unparsable date or a bad spinner index is logged before any UI change or save happens.
     */
    @SuppressLint("DefaultLocale")
    private void calculateDeposit() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit()");
        try {
            double depositAmount = safeParseDouble(editText01.getText().toString());
            double interestRateOrigin = safeParseDouble(editText02.getText().toString());
            // Percent to fraction, so 12 becomes 0.12.
            interestRateOrigin = interestRateOrigin/100;
            double depositTerm = safeParseDouble(editText03.getText().toString());

            boolean periodType = true; //true: month, false: year
            // Mirrors the toggle; the same boolean is saved as
            // PREFERENCE_INPUT_DEPOSIT_PERIOD_TYPE.
            if(togglePeriodType.isChecked()){
                periodType = true;
            }else{
                periodType = false;
            }

            double realPeriod;
            if(periodType) {
                realPeriod = depositTerm;
            }else{
                // Years become months, so a term of 2 years gives 24 periods.
                realPeriod = depositTerm * 12;
            }

            // The code string at the spinner position picks a case below. Any code other than "1"
            // or "2" hides the result panels.
            String depositType = getResources().getStringArray(R.array.deposit_types)[spinnerDepositType.getSelectedItemPosition()];

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - depositAmount:"+depositAmount);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - interestRateOrigin:"+interestRateOrigin);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - depositTerm:"+depositTerm);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - realPeriod:"+realPeriod);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - depositType:"+depositType);

            String startDateStr = editText04.getText().toString();
            double accuInterest, monthlyInterest;
            double accuInterestAndPrincipal;
            double principalCell;

            List<DepositDetail> depositDetails = new ArrayList<>();
            Locale locale = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
            SimpleDateFormat sdfCell = new SimpleDateFormat("yyyy-MM", locale);
            Calendar calendarDeposit = Calendar.getInstance();

            String periodCell;
            String dateCell;
            double balanceCell;
            // Throws ParseException if the text is not yyyy-MM-dd, and the outer catch then skips
            // every step after this one.
            calendarDeposit.setTime(sdf.parse(startDateStr));

            switch (depositType) {
                case "1": // 단리 (원금 기준 월 이자)
                    accuInterest = 0;
                    accuInterestAndPrincipal = 0;
                    // i is compared with a double, so a fractional term rounds down: 2.5 gives
                    // rows 1 and 2, and a term of 0 gives no rows and totals of 0.
                    for(int i = 1; i <= realPeriod; i++)
                    {
                        // Interest is always on the original principal. Example: 1000 at 12% for 3
                        // months gives 10 per month, and text11 ends at 30 and text12 at 1030.
                        monthlyInterest = depositAmount * (interestRateOrigin / 12);
                        // Only the first row carries the principal. Later rows add just that
                        // month's interest, so the running totals in the example are 1010, 1020
                        // and 1030.
                        if (i == 1) {
                            balanceCell = depositAmount + monthlyInterest;
                            principalCell = depositAmount;
                        } else {
                            balanceCell = monthlyInterest;
                            principalCell = 0;
                        }
                        accuInterestAndPrincipal += balanceCell;
                        accuInterest += monthlyInterest;

                        periodCell = String.valueOf(i);
                        // Each row is labeled with its month as yyyy-MM, starting from the start
                        // date's month and moving ahead one month per row.
                        dateCell = sdfCell.format(calendarDeposit.getTime());

                        // Row values are stored as raw String.valueOf doubles, not in locale form.
                        depositDetails.add(new DepositDetail(
                                periodCell, dateCell, String.valueOf(balanceCell), String.valueOf(principalCell), String.valueOf(monthlyInterest), String.valueOf(accuInterestAndPrincipal)
                        ));

                        calendarDeposit.add(Calendar.MONTH, 1);
                    }

                    // formatDecimal yields a dot-decimal string with at most 2 places, and
                    // toLocale then renders it for display.
                    text11.setText(localeFormatter.toLocale(formatDecimal(accuInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(accuInterestAndPrincipal, 2)));
                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);

                    break;
                case "2": // 복리 (누적 잔액 기준 월 이자)
                    accuInterest = 0;
                    accuInterestAndPrincipal = 0;
                    for(int i = 1; i <= realPeriod; i++)
                    {
                        // Interest is charged on the running total before this month's row, so the
                        // first row earns 0 because the total starts at 0. Example: 1000 at 12%
                        // for 3 months gives interest 0, 10 and 10.1, with totals 1000, 1010 and
                        // 1020.1.
                        monthlyInterest = accuInterestAndPrincipal * (interestRateOrigin / 12);
                        if (i == 1) {
                            balanceCell = depositAmount + monthlyInterest;
                            principalCell = depositAmount;
                        } else {
                            balanceCell = monthlyInterest;
                            principalCell = 0;
                        }
                        accuInterestAndPrincipal += balanceCell;
                        accuInterest += monthlyInterest;

                        periodCell = String.valueOf(i);
                        dateCell = sdfCell.format(calendarDeposit.getTime());

                        depositDetails.add(new DepositDetail(
                                periodCell, dateCell, String.valueOf(balanceCell), String.valueOf(principalCell), String.valueOf(monthlyInterest), String.valueOf(accuInterestAndPrincipal)
                        ));

                        calendarDeposit.add(Calendar.MONTH, 1);
                    }
                    // One more month of interest on the final total goes into the summary only,
                    // not into a row. In the example 1020.1 * 0.01 = 10.201, so text11 shows 30.3
                    // and text12 shows 1030.3 after trimming.
                    monthlyInterest = accuInterestAndPrincipal * (interestRateOrigin / 12);

                    text11.setText(localeFormatter.toLocale(formatDecimal(accuInterest + monthlyInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(accuInterestAndPrincipal + monthlyInterest, 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);

                    break;
                default:
                    // An unmatched code leaves the summary hidden, but the inputs below are still
                    // saved.
                    linearSummary.setVisibility(View.INVISIBLE);
                    linearPlan.setVisibility(View.INVISIBLE);
                    linearHeader.setVisibility(View.INVISIBLE);

                    break;
            }

            // The casts truncate what is saved: 1234.9 saves as 1234 and a 2.5 term saves as 2, so
            // the next load shows whole numbers.
            long preferenceInputDepositAmount = (long) depositAmount;
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (long) depositAmount :"+preferenceInputDepositAmount);
            // Stored back as a percent so loadPreferences can show it without converting.
            float preferenceInputDepositRate = (float) (interestRateOrigin*100);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (float) (interestRateOrigin * 100) :"+preferenceInputDepositRate);
            int preferenceInputDepositDuration = (int) depositTerm;
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (int) depositTerm) :"+preferenceInputDepositDuration);

            SharedPreferences.Editor editor = prefsDefault.edit();
            editor.putLong("PREFERENCE_INPUT_DEPOSIT_PRINCIPAL", preferenceInputDepositAmount);
            editor.putFloat("PREFERENCE_INPUT_DEPOSIT_INTEREST", preferenceInputDepositRate);
            editor.putInt("PREFERENCE_INPUT_DEPOSIT_PERIOD", preferenceInputDepositDuration);
            editor.putBoolean("PREFERENCE_INPUT_DEPOSIT_PERIOD_TYPE", periodType);
            editor.putInt("PREFERENCE_SELECT_DEPOSIT_TYPE", preferenceSelectDepositType);
            // apply writes in the background. The spinner position saved here is the same value
            // its listener already stored.
            editor.apply();

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - SAVED: principal=" + preferenceInputDepositAmount +
                    ", interest=" + preferenceInputDepositRate + ", period=" + preferenceInputDepositDuration);

            // A new adapter replaces the list rather than updating the old one; the Clear button
            // detaches it by setting null.
            adapter = new DepositDetailAdapter(depositDetails, Locale.getDefault());
            recyclerView.setAdapter(adapter);

            try {
                // The previous blink is cancelled first, so repeated calculations do not stack
                // animators on text12.
                if (objectAnimator != null) {
                    objectAnimator.cancel();
                }
                // Cycles text12's textColor between red and white over 2 seconds, reversing
                // forever until cancelled. ArgbEvaluator blends the colors channel by channel
                // rather than as plain integers.
                objectAnimator = ObjectAnimator.ofInt(text12, "textColor", new int[]{Color.RED, Color.WHITE});
                objectAnimator.setDuration(2000);
                objectAnimator.setEvaluator(new ArgbEvaluator());
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                objectAnimator.start();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            // Debounced because plus and minus taps can trigger several calculations a second.
            String strMsg = getString(R.string.text_done);
            showDebouncedToast(strMsg);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Steps a field by one unit: signNum 1 subtracts and any other value adds. dataType picks how
     * the text is read and written back. Every step ends in calculateDeposit, which also saves the
     * inputs and may show a toast.
     */
    private void changeEditViewValue(EditText editText, int signNum, String dataType) {
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() sign : "+signNum);

        String strValue = editText.getText().toString().trim();
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() strValue : "+strValue);

        switch (dataType) {
            case "long":
                long longValue;
                try {
                    // Parsed as a double and then truncated, so 12.7 becomes 12 before stepping to
                    // 13 or 11.
                    longValue = (long) safeParseDouble(strValue);  // locale별 파싱
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                    longValue = 0L;
                }

                if (signNum == 1) { //Minus
                    // The minus side never goes below 0. The plus side stops at 999999999999999.
                    longValue = (longValue > 0) ? longValue - 1 : 0;
                } else {
                    longValue = (longValue < 999999999999999L) ? longValue + 1 : longValue;
                }

                // Written back through toLocale so the field keeps its locale display form.
                editText.setText(localeFormatter.toLocale(String.valueOf(longValue)));
                calculateDeposit();
                break;

            case "int":
            // default shares the int branch. A "float" dataType still reaches its own case,
            // because Java matches case labels before default wherever default is placed.
            default:
                int intValue;
                try {
                    intValue = (int) safeParseDouble(strValue);  // locale별 파싱
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                    intValue = 0;
                }

                if (signNum == 1) { //Minus
                    intValue = (intValue > 0) ? intValue - 1 : 0;
                } else {
                    // The int branch has no upper cap.
                    intValue = intValue + 1;
                }

                editText.setText(localeFormatter.toLocale(String.valueOf(intValue)));
                calculateDeposit();
                break;

            case "float":
                double doubleValue;
                try {
                    doubleValue = safeParseDouble(strValue);  // locale별 파싱
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                    doubleValue = 0.0;
                }

                if (signNum == 1) { //Minus
                    // The value never goes below 0, so 0.50 becomes 0 instead of -0.50.
                    doubleValue = Math.max(0.0, doubleValue - 1.0);
                } else {
                    doubleValue = doubleValue + 1.0;
                }

                // ✅ Locale별 소수점 기호 적용
                String formatted = String.format(Locale.US, "%.2f", doubleValue);
                // The Locale.US format above fixes '.' as the separator before decimalSep is
                // swapped in. Example: 4.5 stepped up gives "5.50", shown as "5,50" where the
                // separator is a comma.
                String displayed = formatted.replace('.', decimalSep);
                editText.setText(displayed);
                calculateDeposit();
                break;
        }
    }

    // 소수점 자리수 포맷 후 불필요한 0 제거
    private String formatDecimal(double value, int decimalPlaces) {
        // Locale.US keeps '.' as the decimal point, so the trimming below can rely on it. Example:
        // 1000 with 2 places goes "1000.00", then "1000.", then "1000"; 30.301 goes "30.30", then
        // "30.3".
        String pattern = "%." + decimalPlaces + "f";
        String raw = String.format(Locale.US, pattern, value);

        // 불필요한 0 제거
        if (raw.contains(".")) {
            // The contains check keeps a result with no decimal part, such as "1000" with 0
            // places, from losing its trailing zeros.
            raw = raw.replaceAll("0+$", "");  // 끝의 0 제거
            raw = raw.replaceAll("\\.$", ""); // 끝의 소수점 제거
        }

        return raw;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Plus and minus map to the long, float and int stepping modes for
        // principal, rate and term.
        if(view.getId() == R.id.btnCalculate) {
            calculateDeposit();
        } else if(view.getId() == R.id.btnClear) {
            try {
                // Clears the three inputs and hides the results, but leaves the date and the saved
                // preferences alone, so the last calculated values return on the next new view.
                editText01.setText("");
                editText02.setText("");
                editText03.setText("");

                linearSummary.setVisibility(View.INVISIBLE);
                linearPlan.setVisibility(View.INVISIBLE);
                linearHeader.setVisibility(View.INVISIBLE);

                recyclerView.setAdapter(null);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if(view.getId() == R.id.editText04) {
            showDatePickerDialog();
        } else if(view.getId() == R.id.imageButtonMinus01) {
            changeEditViewValue(editText01, 1, "long");
        }  else if(view.getId() == R.id.imageButtonMinus02) {
            changeEditViewValue(editText02, 1, "float");
        } else if(view.getId() == R.id.imageButtonMinus03) {
            changeEditViewValue(editText03, 1, "int");
        } else if(view.getId() == R.id.imageButtonPlus01) {
            changeEditViewValue(editText01, 2, "long");
        } else if(view.getId() == R.id.imageButtonPlus02) {
            changeEditViewValue(editText02, 2, "float");
        } else if(view.getId() == R.id.imageButtonPlus03) {
            changeEditViewValue(editText03, 2, "int");
        } else if(view.getId() == R.id.imageButtonClear01) {
            // The single-field clears only change the text; unlike plus and minus, no
            // recalculation follows.
            editText01.setText("");
        } else if(view.getId() == R.id.imageButtonClear02) {
            editText02.setText("");
        } else if(view.getId() == R.id.imageButtonClear03) {
            editText03.setText("");
        }
    }

    private void showDebouncedToast(String message) {
        long currentTime = System.currentTimeMillis();
        // The gap must be strictly greater than 2000 ms. A message inside the window is dropped,
        // not queued.
        if (currentTime - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            lastToastTime = currentTime;
        }
    }

    // Google Mobile Ads SDK (Only UMP SDK)
    @SuppressLint({"MissingInflatedId", "LocalSuppress"})
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // Google Mobile Ads SDK (Only UMP SDK)
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // post defers banner setup to a later run of the main thread queue, so it does not run
        // inside onViewCreated.
        adContainerView.post(() -> initAndShowAdBanner());
    }

    // Adaptive Banner (Only UMP SDK)
    private void initAndShowAdBanner() {
        // The manager is built only once and then reused; each call still asks it to show a banner
        // if it allows one.
        if(bannerAdManager == null) {
            String adUnitId = "ca-app-pub-0000000000000000/0000000000";

            bannerAdManager = new AdmobBannerManager(this, adContainerView, adUnitId);
        }
        bannerAdManager.showBannerIfAllowed();
    }

    private void setupMenu() {
        // Items are rebuilt from scratch on each onCreateMenu, so the ads-free check below
        // reflects the current preference.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                try {
                    // Android 10 (API level 29)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The PDF action is offered only on API 29 and above.
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    menu.add(0, MENU_WORLD_BANK_INFO, 0, CommonUtils.stringFirstUpper(getString(R.string.text_world_bank)))
                            .setIcon(R.drawable.ic_account_balance_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // "0" marks a completed ads-free purchase. Any other stored value, including
                    // the default "NULL", keeps the remove-ads item.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // "0": 광고 제거 구매 완료
                    if(!inAppAdsfreePurchaseState.equals("0")){
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == MENU_DOWNLOAD) {
                    // PDF Download - PdfHelper 사용
                    try {
                        // Captures capture_linear_layout01. Errors are logged, and the item still
                        // counts as handled.
                        PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout01);
                        return true;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                        return true;
                    }
                } else if (itemId == MENU_WORLD_BANK_INFO) {
                    // 세계은행 데이터 Activity로 이동
                    try {
                        Intent intent = new Intent(requireContext(), WorldBankInfoActivity.class);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                        return true;
                    }
                } else if (itemId == MENU_RECOMMEND) {
                    // Share App - SmartAppsUtils 사용
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }
                // false lets other menu providers or the activity handle ids not listed here.
                return false;
            }
        };
        // Tied to the view lifecycle and shown only while RESUMED, so the items go away when the
        // view leaves that state and are not added twice after the view is recreated.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private boolean handleFirstEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME Done is consumed. Other actions return false, so their default behavior, such
        // as moving to the next field, still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateDeposit();
            return true;
        }
        return false;
    }

    private boolean handleSecondEditorAction(TextView v, int actionId, KeyEvent event) {
        // Same handling as for the principal field, here for the rate field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateDeposit();
            return true;
        }
        return false;
    }

    private boolean handleThirdEditorAction(TextView v, int actionId, KeyEvent event) {
        // Same handling again, here for the term field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateDeposit();
            return true;
        }
        return false;
    }

}
