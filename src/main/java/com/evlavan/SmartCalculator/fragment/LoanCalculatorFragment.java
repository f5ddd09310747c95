/*
 * Loan repayment calculator screen. It reads a principal, an annual rate in percent, a term and a
 * start date from text fields. It then builds a month-by-month table for one of three repayment
 * schedules chosen in a spinner, and shows total interest and total repayment above the table.
 * onViewCreated prepares the number formatter, options menu and banner, while onStart looks up and
 * wires the views anew each time and restores saved inputs once per view. The calculate and step
 * buttons, the spinner and the keyboard Done action all lead to calculateLoan, which saves the
 * inputs to default shared preferences and replaces the table adapter when it succeeds. The
 * options menu can export the table area as a PDF by briefly unpinning the table's height.
 */
package com.evlavan.SmartCalculator.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.DatePicker;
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
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.adapter.LoanDetailAdapter;
import com.evlavan.SmartCalculator.classes.LoanDetail;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 대출 계산 및 상환 플랜 확인을 지원하는 메인 프래그먼트
 * Google Mobile Ads 배너 지원
 */
public class LoanCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Passed with LOG_TAG2 as the first two arguments of each Logger call in this class.
     */
    private static final String LOG_TAG1 = "LoanCalculatorFragment";
    /**
     * Obtained in onCreate, where its consent state is written to the log.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private LocaleNumberFormatter localeFormatter;
    /**
     * Read once per view in onViewCreated, right after the formatter is set from the system
     * locale; rate text swaps '.' for this character, so 5.25 shows as 5,25 where the separator is
     * a comma.
     */
    private char decimalSep;

    // 토스트 쿨다운
    private long lastToastTime = 0;
    /**
     * Minimum gap in milliseconds between two toasts. Because lastToastTime starts at 0, the first
     * toast always passes; a second call 1500 ms later is dropped, while one at 2001 ms is shown.
     */
    private static final long TOAST_INTERVAL = 2000;

    /**
     * Application context assigned in onViewCreated, so it is not tied to the activity; it is null
     * before that and is only used to open the default preferences.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;
    private static final String LOG_TAG2 = "CALC";

    // 메뉴 아이템 ID 상수
    private static final int MENU_RECOMMEND = 10008;
    /**
     * Item IDs added in group 0 by onCreateMenu and matched in onMenuItemSelected; they must
     * differ, because duplicate case labels in that switch would not compile.
     */
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_WORLD_BANK_INFO = 11004;

    /**
     * Inputs read by calculateLoan: editText01 is the principal, editText02 the annual rate in
     * percent, editText03 the term, and editText04 the start date as yyyy-MM-dd.
     */
    private EditText editText01, editText02, editText03, editText04;
    private Spinner spinnerLoanType;
    /**
     * Checked means editText03 counts months; unchecked means years, which calculateLoan
     * multiplies by 12.
     */
    private ToggleButton togglePeriodType;
    /**
     * Summary, table header and table are shown together after a calculation and hidden together
     * by onStart and the clear button.
     */
    LinearLayout linearSummary, linearPlan, linearHeader;
    /**
     * text11 receives the total interest and text12 the total repayment, which also gets the
     * blinking colour animation.
     */
    DSFontFitTextView text11, text12;
    private Button btnClear, btnCalculate;
    ImageButton imageButtonMinus01;
    ImageButton imageButtonMinus02;
    ImageButton imageButtonMinus03;
    ImageButton imageButtonPlus01;
    ImageButton imageButtonPlus02;
    ImageButton imageButtonPlus03;
    ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03;

    /**
     * Its height is pinned to 400dp in onStart and opened to WRAP_CONTENT only while the PDF is
     * captured.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on each calculation that reaches the table step; onStart starts
     * it with an empty list.
     */
    private LoanDetailAdapter adapter;
    /**
     * Kept so the next calculation can cancel the running infinite animation before starting
     * another on text12.
     */
    private ObjectAnimator blinkAnimator;
    /**
     * Per-view flag: reset in onViewCreated and set in onStart right after loadPreferences runs.
     */
    private boolean inputsLoaded = false;

    /**
     * Spinner position of the loan type; written to preferences both when the spinner changes and
     * after each calculation.
     */
    int preferenceSelectLoanType;

    // PDF 캡처용 레이아웃
    private LinearLayout capture_linear_layout01, capture_linear_layout02;

    // AdMob 관련 변수
    private AdmobBannerManager bannerAdManager;
    /**
     * Found in setupAdMob and handed to AdmobBannerManager as the banner's parent.
     */
    private FrameLayout adContainerView;

    /**
     * Only inflates the layout, with attachToRoot false because the fragment framework adds the
     * returned view to the container itself; views are looked up later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_loan_calculator,
                container, false);

        return rootView;
    }

    /**
     * Runs once per new view, before onStart; the formatter and decimal separator must be ready
     * here because loadPreferences in onStart formats with them.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // 애플리케이션 context 사용
        this.mContext = requireActivity().getApplicationContext();
        // Default preferences hold the saved inputs, the loan type and the ad-free purchase state
        // read by this class.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        inputsLoaded = false;

        // 로케일 기반 숫자 포맷터 초기화
        localeFormatter = LocaleNumberFormatter.getInstance();
        // Re-reads the system locale for each new view, so getDecimalSeparator on the next line
        // reflects the current locale.
        localeFormatter.initFromSystemLocale();
        decimalSep = localeFormatter.getDecimalSeparator();

        // 메뉴 제공자 설정
        setupMenu();

        // AdMob 초기화
        setupAdMob();

    }

    /**
     * Reads the inputs, builds one LoanDetail per month for the schedule picked by the spinner,
     * fills the two totals, saves the inputs, installs a new table adapter and starts the blink.
     * Any exception, including an unparsable start date, is caught at the end and only logged, so
     * a failed run shows no done toast.
     */
    @SuppressLint("DefaultLocale")
    private void calculateLoan() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateLoan()");

        try {
            // 입력값 파싱
            double loanAmount = safeParseDouble(editText01.getText().toString());
            // Empty or unparsable text becomes 0.0 through safeParseDouble, so a blank rate leads
            // to the zero-interest paths below.
            double interestRateOrigin = safeParseDouble(editText02.getText().toString());
            // Converts the annual percentage to a monthly fraction: 6 becomes 6 / 100 / 12 = 0.005
            // per month.
            double interestRate = interestRateOrigin / 100.0 / 12.0; // 1년에 12개월
            double loanTerm = safeParseDouble(editText03.getText().toString());
            // The spinner lists loan_types_name while the switch reads codes from loan_types, so
            // both arrays must keep the same order and length for this index to pick the matching
            // code.
            int selectedLoanTypeIndex = spinnerLoanType.getSelectedItemPosition();
            String[] loanTypes = getResources().getStringArray(R.array.loan_types);
            String loanType = loanTypes[selectedLoanTypeIndex];
            // Parsed further down with the yyyy-MM-dd pattern that the date picker and onStart
            // write.
            String startDate = editText04.getText().toString();
            ArrayList<LoanDetail> loanDetails = new ArrayList<LoanDetail>();

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");


            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateLoan() - loanAmount:" + loanAmount);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateLoan() - interestRateOrigin:" + interestRateOrigin);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateLoan() - interestRate:" + interestRate);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateLoan() - loanTerm:" + loanTerm);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateLoan() - loanType:" + loanType);

            // A loanTerm of 3 gives 3 periods when checked and 36 when unchecked.
            boolean isMonths = togglePeriodType.isChecked();
            double totalPeriods = isMonths ? loanTerm : loanTerm * 12; // 체크 해제 시 12배 계산

            // Zero, negative or blank terms end here with an error toast; nothing is saved and the
            // table is left untouched.
            if (totalPeriods <= 0) {
                showDebouncedToast(getString(R.string.text_error));
                return;
            }

            // 시작 날짜
            Locale locale = Locale.getDefault(); // 시스템 로케일
            // Same pattern that showDatePickerDialog, onDatePicked and getTodayDate write, so
            // their output parses; other text throws ParseException into the outer catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
            // Rows show only year and month, so the day of the start date does not appear in the
            // table.
            SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", locale);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(startDate));
            // The first row is dated one month after the start date.
            calendar.add(Calendar.MONTH, 1); // 시작 날짜 바로 다음 달부터 상환

            // 대출 계산
            switch (loanType) {
                // Equal total payment each month. Example: 1000 at 12% a year (0.01 monthly) over
                // 2 periods pays 507.51 per month. Row 1 has interest 10.00, principal 497.51 and
                // balance 502.49. Row 2 has interest 5.02, principal 502.49 and balance 0.00.
                // Total interest is 15.02 and the total repaid is 1015.02.
                case "1": // 원리금 균등 상환
                    // The zero-rate branch is needed because the formula's denominator (1+0)^n - 1
                    // is 0; instead the principal is split evenly, such as 1000 / 4 = 250.
                    double monthlyPayment = (interestRate == 0) ? (loanAmount / totalPeriods) :
                            (loanAmount * interestRate * Math.pow(1 + interestRate, totalPeriods)) /
                                    (Math.pow(1 + interestRate, totalPeriods) - 1);
                    // remainingPrincipal and totalInterest share the switch's scope, so later
                    // cases reuse them; each case must assign them first, since this case's
                    // assignments do not run when another is chosen.
                    double remainingPrincipal = loanAmount;
                    double totalInterest = 0;

                    // The counter is compared with a double, so a term of 2.5 months produces rows
                    // 1 and 2; a whole number n produces n rows.
                    for (int i = 1; i <= totalPeriods; i++) {
                        double interestForPeriod = remainingPrincipal * interestRate;
                        double principalForPeriod = monthlyPayment - interestForPeriod;

                        remainingPrincipal -= principalForPeriod;
                        // Repeated subtraction leaves tiny residues such as 0.0001 on the last
                        // row; snapping them to 0 makes the balance print as 0.00.
                        if (Math.abs(remainingPrincipal) < 0.01) remainingPrincipal = 0.0;

                        totalInterest += interestForPeriod;

                        // Row values are formatted with Locale.US, so they carry '.' and two
                        // decimals whatever the device locale; the adapter receives the locale
                        // separately.
                        loanDetails.add(new LoanDetail(
                                "" + i,
                                "" + monthFormat.format(calendar.getTime()),
                                String.format(Locale.US, "%.2f", monthlyPayment),
                                String.format(Locale.US, "%.2f", principalForPeriod),
                                String.format(Locale.US, "%.2f", interestForPeriod),
                                String.format(Locale.US, "%.2f", remainingPrincipal)
                        ));

                        // Advances the date shown on the next row by one month.
                        calendar.add(Calendar.MONTH, 1);
                    }

                    // formatDecimal drops trailing zeros (15.00 becomes 15) before toLocale adapts
                    // the text for display.
                    text11.setText(localeFormatter.toLocale(formatDecimal(totalInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal((totalInterest + loanAmount), 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);

                    break;

                // Equal principal each month. Example: 1200 at 0.01 monthly over 3 periods repays
                // 400 each time, with interest 12, 8 and 4. The payments are therefore 412, 408
                // and 404, and total interest is 24.
                case "2": { // 원금 균등 상환
                    // 계산 로직
                    double constantPrincipal = loanAmount / totalPeriods;
                    // Reuses the variable declared in case "1", assigning it here before the loop
                    // reads it.
                    remainingPrincipal = loanAmount;
                    double totalInterest1 = 0;

                    for (int i = 1; i <= totalPeriods; i++) {
                        double interestForPeriod = remainingPrincipal * interestRate;
                        // The payment shrinks each month because interest is charged on the
                        // falling balance while the principal part stays fixed.
                        double repayment = constantPrincipal + interestForPeriod;

                        remainingPrincipal -= constantPrincipal; // 원금 균등 상환
                        if (Math.abs(remainingPrincipal) < 0.01) remainingPrincipal = 0.0; // 오차 보정

                        totalInterest1 += interestForPeriod; // 총 이자 합산

                        // 추가 모델 정보
                        loanDetails.add(new LoanDetail(
                                "" + i,
                                "" + monthFormat.format(calendar.getTime()),
                                String.format(Locale.US, "%.2f", repayment),
                                String.format(Locale.US, "%.2f", constantPrincipal),
                                String.format(Locale.US, "%.2f", interestForPeriod),
                                String.format(Locale.US, "%.2f", remainingPrincipal)
                        ));

                        calendar.add(Calendar.MONTH, 1); // 다음 달로 이동
                    }

                    text11.setText(localeFormatter.toLocale(formatDecimal(totalInterest1, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal((totalInterest1 + loanAmount), 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);

                }
                break;

                // Interest only, with the principal repaid at the end. Example: 1000 at 0.01
                // monthly over 3 periods shows interest of 10 on each row and payments of 10, 10
                // and 1010. The balance stays 1000 until the last row shows 0, and total interest
                // is 30.
                case "3":
                    // Interest is fixed on the full principal because nothing is repaid before the
                    // last period.
                    double msMonthlyInterest = loanAmount * interestRate;
                    totalInterest = 0;

                    for (int i = 1; i <= totalPeriods; i++) {
                        double monthlyInterest = msMonthlyInterest; // 매달 고정된 이자
                        // Only the row whose number equals totalPeriods adds the principal to the
                        // payment.
                        double repayment1 = (i == totalPeriods) ? loanAmount + monthlyInterest : monthlyInterest;
                        double principal = (i == totalPeriods) ? loanAmount : 0; // 마지막 달에 원금 상환
                        remainingPrincipal = (i == totalPeriods) ? 0 : loanAmount;

                        totalInterest += monthlyInterest; // 총 이자 합산

                        // 추가 모델 정보
                        loanDetails.add(new LoanDetail(
                                "" + i,
                                "" + monthFormat.format(calendar.getTime()),
                                String.format(Locale.US, "%.2f", repayment1),
                                String.format(Locale.US, "%.2f", principal),
                                String.format(Locale.US, "%.2f", monthlyInterest),
                                String.format(Locale.US, "%.2f", remainingPrincipal)));

                        calendar.add(Calendar.MONTH, 1); // 다음 달로 이동
                    }

                    text11.setText(localeFormatter.toLocale(formatDecimal(totalInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal((totalInterest + loanAmount), 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);

                    break;
            }

            // 입력값 저장
            SharedPreferences.Editor editor = prefsDefault.edit();
            // The casts truncate: a principal of 1500.75 is stored as 1500 and a term of 2.5 as 2,
            // so reloaded fields can differ from the values just calculated.
            editor.putLong("PREFERENCE_INPUT_LOAN_PRINCIPAL", (long) loanAmount);
            // Stored as a float, so loadPreferences reads back a nearby float value that
            // formatDecimal rounds to two decimals.
            editor.putFloat("PREFERENCE_INPUT_LOAN_INTEREST", (float) interestRateOrigin);
            editor.putInt("PREFERENCE_INPUT_LOAN_PERIOD", (int) loanTerm);
            // Saved with the term so the reloaded number is read in the same unit.
            editor.putBoolean("PREFERENCE_INPUT_LOAN_PERIOD_TYPE", isMonths);
            // Saved again here, although the spinner listener also saves it on each change.
            editor.putInt("PREFERENCE_SELECT_LOAN_TYPE", preferenceSelectLoanType);
            editor.apply();

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateLoan() - SAVED: principal=" + (long) loanAmount +
                    ", interest=" + (float) interestRateOrigin +
                    ", period=" + (int) loanTerm);

            // 어댑터에 데이터 설정 및 갱신
            adapter = new LoanDetailAdapter(loanDetails, locale);
            // A new adapter replaces the old one rather than updating it, so the table shows only
            // this run's rows.
            recyclerView.setAdapter(adapter);

            // 텍스트 뷰 색상 애니메이션
            try {
                // ARGB values cycled from red to white and back.
                int blink_colors[] = {0xFFFF0000, 0xFFFFFFFF};
                // Without this cancel, each calculation would add another infinite animator
                // driving the same textColor property.
                if (blinkAnimator != null) {
                    blinkAnimator.cancel();
                }
                // ArgbEvaluator interpolates each colour channel separately; plain int
                // interpolation between the two values would pass through unrelated colours.
                ObjectAnimator animator = ObjectAnimator.ofInt(text12, "textColor", blink_colors);
                blinkAnimator = animator;
                animator.setDuration(2000);
                animator.setEvaluator(new ArgbEvaluator());
                // Runs until the next calculation cancels it; REVERSE makes each 2000 ms leg go
                // red to white, then white to red.
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.start();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            // Goes through the debounce, so quick repeated taps on the step buttons do not stack
            // toasts.
            showDebouncedToast(getString(R.string.text_done));

        } catch (Exception e) {
            // Catches parse errors and any other failure; the inputs are then not saved and no
            // done toast appears.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Registers an options menu tied to the view lifecycle: its items are present while the view
     * is RESUMED, and the provider is removed when the view is destroyed. Items are rebuilt in
     * onCreateMenu from the current purchase state each time the menu is created.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // 기존 메뉴 아이템 제거하여 중복 방지
                menu.clear();

                try {
                    // PDF
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The PDF item is offered only on API 29 (Q) and later.
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    // World Bank
                    menu.add(0, MENU_WORLD_BANK_INFO, 0, CommonUtils.stringFirstUpper(getString(R.string.text_world_bank)))
                            .setIcon(R.drawable.ic_account_balance_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    // 인앱 광고 구매여부 메뉴
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // Any state other than "0", including the "NULL" default when nothing is
                    // stored, shows the remove-ads item.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Each handled ID returns true to consume the selection; unknown IDs fall through
                // to false so other providers can handle them.
                switch (menuItem.getItemId()) {
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                    case MENU_REMOVE_ADS:
                        Intent intentInApp = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intentInApp);
                        return true;
                    case MENU_DOWNLOAD:
                        try {
                            // 너비 고정, 높이 WRAP_CONTENT로 변경
                            ViewGroup.LayoutParams params = getRecyclerView(LoanCalculatorFragment.this).getLayoutParams();
                            // Holds the pinned 400dp height set in onStart so it can be put back
                            // after the PDF is made.
                            int originalHeight = params.height; // 원래 높이 저장
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 전체 데이터 표시를 위해 높이만 변경
                            getRecyclerView(LoanCalculatorFragment.this).setLayoutParams(params);

                            // Captures the layout held in capture_linear_layout01 while the table
                            // is expanded.
                            PdfHelper.createPdfAndDownload(requireContext(), getCaptureLinearLayout01(LoanCalculatorFragment.this)); // PDF 생성

                            // 원래 레이아웃 설정으로 복원
                            params.height = originalHeight;
                            // Puts the pinned height back so the on-screen table scrolls within
                            // its 400dp again.
                            getRecyclerView(LoanCalculatorFragment.this).setLayoutParams(params);

                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;
                    case MENU_WORLD_BANK_INFO:
                        try {
                            // World Bank 정보 액티비티로 이동
                            Intent intent = new Intent(requireContext(), WorldBankInfoActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;
                }
                // Lets other menu providers handle the event.
                return false;
            }
        };

        // 뷰 생명주기에 맞춰 메뉴 제공자 등록
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Single click handler registered in onStart for the buttons and the date field, dispatching
     * on view ID.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCalculate) {
            calculateLoan();
        } else if (v.getId() == R.id.btnClear) {
            try {
                // Clear empties principal, rate and term but leaves the date, term unit and loan
                // type, and saves nothing.
                editText01.setText("");
                editText02.setText("");
                editText03.setText("");

                linearSummary.setVisibility(View.INVISIBLE);
                linearPlan.setVisibility(View.INVISIBLE);
                linearHeader.setVisibility(View.INVISIBLE);

                // Detaching the adapter empties the table; the next calculation sets a fresh one.
                recyclerView.setAdapter(null);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

        } else if (v.getId() == R.id.editText04) {
            // Tapping the date field opens a picker rather than relying on typed text.
            showDatePickerDialog();
        } else if (v.getId() == R.id.imageButtonMinus01) {
            // changeValue 1 steps down and 2 steps up; the type string picks the parse and format
            // branch in changeEditViewValue.
            changeEditViewValue(editText01, 1, "long");
        } else if (v.getId() == R.id.imageButtonMinus02) {
            changeEditViewValue(editText02, 1, "float");
        } else if (v.getId() == R.id.imageButtonMinus03) {
            changeEditViewValue(editText03, 1, "int");
        } else if (v.getId() == R.id.imageButtonPlus01) {
            changeEditViewValue(editText01, 2, "long");
        } else if (v.getId() == R.id.imageButtonPlus02) {
            changeEditViewValue(editText02, 2, "float");
        } else if (v.getId() == R.id.imageButtonPlus03) {
            changeEditViewValue(editText03, 2, "int");
        } else if (v.getId() == R.id.imageButtonClear01) {
            editText01.setText("");
        } else if (v.getId() == R.id.imageButtonClear02) {
            editText02.setText("");
        } else if (v.getId() == R.id.imageButtonClear03) {
            editText03.setText("");
        }
    }

    /**
     * Shows a picker preset to today, not to the date already in editText04, and writes the choice
     * back in yyyy-MM-dd form.
     */
    private void showDatePickerDialog() {
        Logger.d(LOG_TAG1, LOG_TAG2, "showDatePickerDialog()");

        // 현재 날짜 가져오기
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months are 0-based, as DatePickerDialog expects, so no offset is needed here or
        // in the callback.
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // DatePickerDialog 생성
        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(),
                (view, year1, month1, dayOfMonth) -> {
                    // 선택된 날짜를 yyyy-MM-dd 형식으로 설정
                    Calendar selectedDate = Calendar.getInstance();
                    // Passes the picker's 0-based month straight to Calendar.set.
                    selectedDate.set(year1, month1, dayOfMonth);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String formattedDate = dateFormat.format(selectedDate.getTime());

                    // 선택된 날짜를 editText04에 설정
                    editText04.setText(formattedDate);
                }, year, month, day);

        datePickerDialog.show();
    }

    // changeValue: 1이면 감소, 그 외에는 증가
    private void changeEditViewValue(EditText eView, int changeValue, String valueType) {
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() sign : " + changeValue);

        // Trimmed text; blank input becomes 0 through safeParseDouble in each branch.
        String strValue = eView.getText().toString().trim();

        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() strValue : " + strValue);

        // "float" is used for the rate, "long" for the principal and "int" for the term; an
        // unknown type falls into the int branch.
        switch (valueType) {
            case "float":
                double doubleValue = 0;

                try {
                    // safeParseDouble 사용하여 로케일 대응
                    doubleValue = safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                // The rate steps by a whole 1.0. A decrease stops at 0, so 0.50 becomes 0 instead
                // of -0.50.
                if (changeValue == 1) {
                    doubleValue = Math.max(0, doubleValue - 1);
                } else {
                    doubleValue = doubleValue + 1;
                }

                // Locale-aware formatting (Italian: "0,00")
                eView.setText(String.format(Locale.US, "%.2f", doubleValue).replace('.', decimalSep));
                // Each step recalculates at once, and that calculation also saves the inputs.
                calculateLoan();
                break;
            case "long":
                long longValue = 0;

                try {
                    // safeParseDouble 사용하여 로케일 대응
                    longValue = (long) safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                if (changeValue == 1) {
                    // The principal follows the same rule as the rate and the term: at or below
                    // zero gives 0, otherwise it drops by 1.
                    longValue = (longValue > 0) ? (longValue - 1) : 0;
                } else {
                    // Once this cap is reached, stepping up leaves the value unchanged.
                    longValue = (longValue < 999999999999999L) ? (longValue + 1) : longValue;
                }
                // EditText 표시 업데이트 시 자동 구분 기호 추가
                eView.setText(localeFormatter.toLocale(String.valueOf(longValue)));
                calculateLoan();
                break;
            case "int":
            default:
                int intValue = 0;

                try {
                    // safeParseDouble 사용하여 로케일 대응
                    intValue = (int) safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                if (changeValue == 1) {
                    // Floors at 0: 0 stays 0 and 3 becomes 2.
                    intValue = (intValue > 0) ? (intValue - 1) : 0;
                } else {
                    intValue = intValue + 1;
                }

                // Plain digits, as loadPreferences writes them: the left-to-right mark of toLocale
                // would take one of the term's 3 characters and cut 100 to 10.
                eView.setText(String.valueOf(intValue));
                // Recalculates with the new term; a term stepped down to 0 ends in the error
                // toast.
                calculateLoan();
                break;
        }

    }

    /**
     * Copies the last saved inputs into the fields and the term unit toggle. Exceptions are
     * logged, and any fields not yet written keep their current text.
     */
    private void loadPreferences() {
        try {
            // 마지막 입력값 불러오기 (preferenceXxx는 DB 표준 형식으로 저장됨: 123, 5.25)
            long lastInputLoanPrincipal = prefsDefault.
                    getLong("PREFERENCE_INPUT_LOAN_PRINCIPAL", 1000);
            // Defaults apply when nothing is stored: principal 1000, rate 5, term 0, and the
            // months toggle checked.
            float lastInputLoanInterest = prefsDefault.
                    getFloat("PREFERENCE_INPUT_LOAN_INTEREST", 5);
            // With the default term of 0, a calculation ends in the error toast until a term is
            // entered.
            int lastInputLoanPeriod = prefsDefault.
                    getInt("PREFERENCE_INPUT_LOAN_PERIOD", 0);
            boolean lastInputLoanPeriodType = prefsDefault.
                    getBoolean("PREFERENCE_INPUT_LOAN_PERIOD_TYPE", true);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: principal=" + lastInputLoanPrincipal +
                    ", interest=" + lastInputLoanInterest + ", period=" + lastInputLoanPeriod);

            // 간단한 로케일 포맷 사용
            editText01.setText(localeFormatter.toLocale(String.valueOf(lastInputLoanPrincipal)));
            // The float widens to double before formatting: 5.1f becomes 5.0999999..., which %.2f
            // rounds to 5.10 and formatDecimal trims to 5.1, before '.' turns into the locale
            // separator.
            String interestText = formatDecimal( lastInputLoanInterest,2).replace('.', decimalSep);
            editText02.setText(interestText);
            // Written as plain digits, matching the int step branch.
            editText03.setText(String.valueOf(lastInputLoanPeriod));
            // Restores the unit so the saved term keeps its meaning.
            togglePeriodType.setChecked(lastInputLoanPeriodType);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED: principal=" + editText01.getText() +
                    ", interest=" + interestText + ", period=" + editText03.getText());
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * safeParseDouble 헬퍼 메서드 - 사용자 입력값을 Double로 안전하게 변환
     *
     * @param value EditText에서 읽은 사용자 입력 문자열
     * @return double 값 (파싱 실패 시 0.0)
     */
    private double safeParseDouble(String value) {
        // Null, empty or whitespace-only input returns 0.0 without calling the formatter.
        if (value == null || value.trim().isEmpty()) {
            return 0.0;
        }

        try {
            // toInternal()로 로케일 형식 → DB 표준 형식 변환
            String internalValue = localeFormatter.toInternal(value);
            // A formatter result of null or empty also counts as 0.0.
            if (internalValue == null || internalValue.isEmpty()) {
                return 0.0;
            }
            // parseDouble accepts only the '.'-separated internal form, which is why toInternal
            // runs first.
            return Double.parseDouble(internalValue);
        } catch (NumberFormatException e) {
            // A NumberFormatException is turned into 0.0 here, so callers treat unparsable text
            // like a blank field.
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Fixed-decimal text with trailing zeros removed: 15.20 becomes 15.2, 100.00 becomes 100 and
     * 0.00 becomes 0. Locale.US keeps '.' as the separator, so the regexes below can find it.
     */
    private String formatDecimal(double value, int decimals) {
        String format = "%." + decimals + "f";
        String formatted = String.format(Locale.US, format, value);

        // 소수점이 있는 경우에만 불필요한 0 제거
        if (formatted.contains(".")) {
            // Runs only when a '.' is present; without that check, a call with 0 decimals would
            // turn 100 into 1.
            formatted = formatted.replaceAll("0+$", ""); // 끝의 0 제거
            // Removes a dot left bare once the zeros are gone, as in "100." becoming "100".
            formatted = formatted.replaceAll("\\.$", ""); // 끝의 '.' 제거
        }
        return formatted;
    }

    /**
     * Today's date in the yyyy-MM-dd pattern that calculateLoan parses; onStart writes it into
     * editText04 each time.
     */
    private String getTodayDate() {
        Logger.d(LOG_TAG1, LOG_TAG2, "getTodayDate()");

        Calendar today = Calendar.getInstance();

        // SimpleDateFormat을 사용하여 원하는 형식으로 변환
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(today.getTime());
    }

    /**
     * Static wrappers hand a fragment instance to its private members; in this class the spinner
     * listener uses runCalculateLoan, and the PDF menu item uses the two getters.
     */
    public static void runSetupAdMob(LoanCalculatorFragment fragment) {
        fragment.showBannerAd();
    }

    /**
     * Forwards to onEditText01Action and returns its consumed flag.
     */
    public static boolean handleEditText01Action(LoanCalculatorFragment fragment, TextView textView, int actionId, KeyEvent keyEvent) {
        return fragment.onEditText01Action(textView, actionId, keyEvent);
    }

    public static boolean handleEditText02Action(LoanCalculatorFragment fragment, TextView textView, int actionId, KeyEvent keyEvent) {
        return fragment.onEditText02Action(textView, actionId, keyEvent);
    }

    public static boolean handleEditText03Action(LoanCalculatorFragment fragment, TextView textView, int actionId, KeyEvent keyEvent) {
        return fragment.onEditText03Action(textView, actionId, keyEvent);
    }

    /**
     * Forwards to onDatePicked, which formats the date the same way as the picker callback.
     */
    public static void handleDatePicked(LoanCalculatorFragment fragment, DatePicker view, int datePickerYear, int datePickerMonth, int datePickerDay) {
        fragment.onDatePicked(view, datePickerYear, datePickerMonth, datePickerDay);
    }

    public static void runCalculateLoan(LoanCalculatorFragment fragment) {
        fragment.calculateLoan();
    }

    /**
     * Returns null until onStart has run for the instance.
     */
    public static RecyclerView getRecyclerView(LoanCalculatorFragment fragment) {
        return fragment.recyclerView;
    }

    /**
     * Also assigned in onStart, so it is null before then.
     */
    public static LinearLayout getCaptureLinearLayout01(LoanCalculatorFragment fragment) {
        return fragment.capture_linear_layout01;
    }

    /**
     * Done on the principal keyboard hides the keyboard and recalculates. It returns true to
     * consume Done; other actions return false and keep their default handling.
     */
    private boolean onEditText01Action(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                // The edited view's window token tells the input method which window's keyboard to
                // close.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateLoan();
            return true;
        }
        return false;
    }

    /**
     * Same as onEditText01Action, for the rate field.
     */
    private boolean onEditText02Action(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateLoan();
            return true;
        }
        return false;
    }

    /**
     * Same as onEditText01Action, for the term field.
     */
    private boolean onEditText03Action(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            calculateLoan();
            return true;
        }
        return false;
    }

    /**
     * The month is 0-based as Calendar expects; the result goes into editText04 in the pattern
     * calculateLoan parses. The view argument is not read.
     */
    private void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {
        // Calendar 객체를 생성하여 선택된 날짜 설정
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(year, month, dayOfMonth);

        // 선택된 날짜를 yyyy-MM-dd 형식으로 저장
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormat.format(selectedDate.getTime());

        // 선택한 날짜를 editText04에 설정
        editText04.setText(formattedDate);
    }

    /**
     * AdMob 광고 초기화 설정 메서드
     */
    private void setupAdMob() {
        // Looks up the banner container and queues showBannerAd with post, so it runs after
        // onViewCreated has returned.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // requireView succeeds here because setupAdMob is called from onViewCreated.
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // 레이아웃이 그려진 후 광고를 표시
        adContainerView.post(() -> showBannerAd());
    }

    /**
     * 실제 배너 광고 표시 로직
     * AdmobBannerManager를 사용하여 배너 광고 표시
     */
    private void showBannerAd() {
        // AdmobBannerManager 인스턴스 생성 (최초 1회만)
        if (bannerAdManager == null) {
            // 광고 단위 ID 전달
            String adUnitId = "ca-app-pub-0000000000000000/0000000000";
            // Built once per fragment instance and reused by later calls; onResume, onPause and
            // onDestroy null-check it because it exists only after the posted call has run.
            bannerAdManager = new AdmobBannerManager(this, adContainerView, adUnitId);
        }
        // 배너 광고 표시
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * 토스트 메시지 쿨다운 (2초)
     * 쿨다운 기간 내의 호출은 무시
     */
    private void showDebouncedToast(String message) {
        long now = System.currentTimeMillis();
        // The comparison is strictly greater, so a call exactly 2000 ms after the last toast is
        // still dropped; only a shown toast moves lastToastTime.
        if (now - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            lastToastTime = now;
        }
    }

    /**
     * Attaches EditTextLocaleHelper formatting to the principal, rate and term fields; it runs on
     * each onStart because the fields are looked up again there.
     */
    private void setupLocaleAwareInput() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");
        EditTextLocaleHelper.applyIntegerFormat(editText01);
        EditTextLocaleHelper.applyAmountFormat(editText02, 2);
        EditTextLocaleHelper.applyPeriodFormat(editText03, 120);
    }

    /**
     * Everything here runs again on every start, not just once, except that the saved inputs are
     * loaded only on the first start of a view. Returning to the fragment re-finds the views,
     * resets the start date to today, keeps any unsaved edits and hides the results again.
     */
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
        // init1_1. 입력 뷰 참조
        editText01 = (EditText) requireView().findViewById(R.id.editText01);
        editText02 = (EditText) requireView().findViewById(R.id.editText02);
        editText03 = (EditText) requireView().findViewById(R.id.editText03);
        // 로케일별 실시간 포맷팅 설정
        setupLocaleAwareInput();
        // Done on each of the three fields goes to its matching handler, which recalculates.
        editText01.setOnEditorActionListener((v, actionId, event) -> onEditText01Action(v, actionId, event));
        editText02.setOnEditorActionListener((v, actionId, event) -> onEditText02Action(v, actionId, event));
        editText03.setOnEditorActionListener((v, actionId, event) -> onEditText03Action(v, actionId, event));

        editText04 = (EditText) requireView().findViewById(R.id.editText04);
        editText04.setOnClickListener(this);

        // editText04에 오늘 날짜를 설정
        String todayDate = getTodayDate();
        // Replaces any earlier start date on each start, because the date is not saved to
        // preferences.
        editText04.setText(todayDate);

        // init1_2. 기간 단위 토글
        togglePeriodType = (ToggleButton) requireView().findViewById(R.id.togglePeriodType);

        // init2. Preferences 불러오기
        if (!inputsLoaded) {
            // Runs after editText01 to editText03 and togglePeriodType are found, since it writes
            // into all four.
            loadPreferences();
            inputsLoaded = true;
        }

        // init3. 초기화 및 계산 버튼 셋팅
        btnClear = (Button) requireView().findViewById(R.id.btnClear);
        // Both buttons route to onClick.
        btnClear.setOnClickListener(this);

        btnCalculate = (Button) requireView().findViewById(R.id.btnCalculate);
        btnCalculate.setOnClickListener(this);

        // init5. 증감 버튼 셋팅
        imageButtonMinus01 = (ImageButton) requireView().findViewById(R.id.imageButtonMinus01);
        imageButtonMinus02 = (ImageButton) requireView().findViewById(R.id.imageButtonMinus02);
        imageButtonMinus03 = (ImageButton) requireView().findViewById(R.id.imageButtonMinus03);
        imageButtonPlus01 = (ImageButton) requireView().findViewById(R.id.imageButtonPlus01);
        imageButtonPlus02 = (ImageButton) requireView().findViewById(R.id.imageButtonPlus02);
        imageButtonPlus03 = (ImageButton) requireView().findViewById(R.id.imageButtonPlus03);

        imageButtonMinus01.setOnClickListener(this);
        imageButtonMinus02.setOnClickListener(this);
        imageButtonMinus03.setOnClickListener(this);
        imageButtonPlus01.setOnClickListener(this);
        imageButtonPlus02.setOnClickListener(this);
        imageButtonPlus03.setOnClickListener(this);

        imageButtonClear01 = (ImageButton) requireView().findViewById(R.id.imageButtonClear01);
        imageButtonClear02 = (ImageButton) requireView().findViewById(R.id.imageButtonClear02);
        imageButtonClear03 = (ImageButton) requireView().findViewById(R.id.imageButtonClear03);

        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear03.setOnClickListener(this);

        // init6. 대출타입 스피너 셋팅
        spinnerLoanType = requireView().findViewById(R.id.spinnerLoanType);

        // 초기 visible 변경
        linearSummary = (LinearLayout) requireView().findViewById(R.id.linearSummary);
        linearPlan = (LinearLayout) requireView().findViewById(R.id.linearPlan);
        linearHeader = (LinearLayout) requireView().findViewById(R.id.linearHeader);

        // Results stay hidden until the next calculation.
        linearSummary.setVisibility(View.INVISIBLE);
        linearPlan.setVisibility(View.INVISIBLE);
        linearHeader.setVisibility(View.INVISIBLE);

        // init7. 결과 화면 셋팅
        text11 = (DSFontFitTextView) requireView().findViewById(R.id.text11);
        text12 = (DSFontFitTextView) requireView().findViewById(R.id.text12);

        // recyclerView must be found before the spinner listener below can call calculateLoan.
        recyclerView = (RecyclerView) requireView().findViewById(R.id.recyclerView);

        // 스피너에 어댑터 설정
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                requireContext(), R.array.loan_types_name, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        // loan_types_name feeds the spinner; calculateLoan maps its position onto loan_types.
        spinnerLoanType.setAdapter(adapter);

        // Preferences에서 마지막 선택된 대출 타입 불러오기
        preferenceSelectLoanType = prefsDefault.getInt("PREFERENCE_SELECT_LOAN_TYPE", 0);
        // The false argument turns off the selection animation; the stored default of 0 selects
        // the first loan type.
        spinnerLoanType.setSelection(preferenceSelectLoanType, false);

        // 스피너 선택 변경 이벤트 리스너 설정
        spinnerLoanType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection is saved and then recalculated at once.
                preferenceSelectLoanType = position;

                // 선택된 대출 타입 저장
                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putInt("PREFERENCE_SELECT_LOAN_TYPE", preferenceSelectLoanType);
                editor.apply();

                Logger.d(LOG_TAG1, LOG_TAG2, "spinnerLoanType.setOnItemSelectedListener() onItemSelected() - preferenceSelectLoanType :" + preferenceSelectLoanType);

                // 대출 계산 실행
                runCalculateLoan(LoanCalculatorFragment.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // 선택 안됨 시 처리 없음
            }
        });

        // 레이아웃매니져 설정 및 어댑터 설정
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false);
        // Vertical list, not reversed.
        recyclerView.setLayoutManager(layoutManager);

        // Starts empty; this call passes no locale, while calculateLoan passes one.
        this.adapter = new LoanDetailAdapter(new ArrayList<>());
        recyclerView.setAdapter(this.adapter);
        // Tells RecyclerView that adapter changes do not alter its own size, which holds while the
        // height is pinned below.
        recyclerView.setHasFixedSize(true);

        // 높이 고정 (400dp)
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // Converts 400dp to pixels: at density 2.0 this is 800 px. The PDF menu item temporarily
        // swaps it for WRAP_CONTENT.
        params.height = (int) (400 * density); // 리싸이클러뷰 높이 고정
        recyclerView.setLayoutParams(params);

        // PDF 캡쳐를 위한 레이아웃 설정
        capture_linear_layout01 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout01);
        // Both capture layouts are looked up; the PDF item captures capture_linear_layout01.
        capture_linear_layout02 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout02);
    }

    /**
     * Runs each time the fragment returns to the foreground: it resets the theme, logs the screen
     * view, sets the title and drawer item, and resumes the banner. The casts require the host
     * activity to be MainActivity.
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        FirebaseAnalyticsManager.getInstance(requireContext())
                .logScreenView("CALC_LoanCalculatorFragment", "CALC_LoanCalculatorFragment");

        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_10));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_10);

        // AdMob 배너 광고 재개
        if (bannerAdManager != null) {
            // bannerAdManager stays null until showBannerAd has run.
            bannerAdManager.resume();
        }
    }

    /**
     * Destroys the banner before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

        // AdMob 배너 광고 정리
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // Fetched from the activity; its GDPR, ad-request and privacy-options states are only
        // logged here.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * Only logs; inputs survive through preferences, not through this bundle.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    /**
     * Pauses the banner before the framework pause.
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        // AdMob 배너 광고 정지
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }

        super.onPause();
    }

    /**
     * Only logs.
     */
    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    /**
     * Only logs; the view fields keep their references until onStart assigns them again for a new
     * view.
     */
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        super.onDestroyView();
    }

    /**
     * Only logs.
     */
    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

}
