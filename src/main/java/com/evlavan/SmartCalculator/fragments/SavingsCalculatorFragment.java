/*
 * Implements a savings calculator screen. It turns a monthly deposit, an annual rate in percent, a
 * term in months or years and a start date into a month-by-month schedule, using the simple or
 * compound method chosen in a spinner. onViewCreated prepares the preferences, the locale number
 * formatter, the menu and the ad container. onStart then binds the views and listeners and, once
 * per view, restores the last inputs. Plus and minus taps, the editor Done key, spinner changes
 * and the Calculate button all lead to calculateSavings, which fills the summary texts and the
 * schedule list and writes the inputs back to the default SharedPreferences.
 */
package com.evlavan.SmartCalculator.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activities.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.adapters.SavingsDetailAdapter;
import com.evlavan.SmartCalculator.classes.SavingsDetail;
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
import java.util.Locale;

/**
 * The fragment is its own click listener, so onClick tells the buttons and the date field apart by
 * view id.
 */
public class SavingsCalculatorFragment extends Fragment
        implements View.OnClickListener{
    /**
     * Both tags are passed as the first two arguments of every Logger call in this class.
     */
    private static final String LOG_TAG1="SavingsCalculatorFragment";
    private static final String LOG_TAG2="CALC";
    /**
     * Application context, set in onViewCreated and used to obtain the default SharedPreferences.
     */
    Context mContext = null;

    /**
     * Ids of the options menu items; onMenuItemSelected switches on exactly these values.
     */
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_WORLD_BANK_INFO = 11004;

    /**
     * The suffixes 01 to 03 pair each minus, plus and clear button with editText01 to editText03,
     * and onClick maps each button to its field.
     */
    ImageButton  imageButtonMinus01 ,  imageButtonMinus02 , imageButtonMinus03;
    ImageButton  imageButtonPlus01 ,  imageButtonPlus02 , imageButtonPlus03;
    ImageButton  imageButtonClear01 ,  imageButtonClear02 , imageButtonClear03;
    /**
     * Result panels; onStart and the Clear button hide them, and a calculation with savings type
     * "1" or "2" shows them.
     */
    LinearLayout linearSummary,linearPlan,linearHeader;

    /**
     * text11 receives the total interest and text12 the final amount after a calculation.
     */
    FontFitTextView text11,text12;
    /**
     * editText01 holds the deposit, editText02 the annual rate in percent, editText03 the term and
     * editText04 the start date as yyyy-MM-dd.
     */
    private EditText editText01, editText02, editText03, editText04;
    private Button btnCalculate, btnClear;
    private Spinner spinnerSavingsType;
    private ToggleButton togglePeriodType;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on every calculation rather than updated in place.
     */
    private SavingsDetailAdapter adapter;

    /**
     * Spinner position, restored from preferences in onStart and written back by the spinner
     * listener and by calculateSavings.
     */
    int preferenceSelectSavingsType=0;

    /**
     * capture_linear_layout01 is the view the download menu item renders into a PDF.
     */
    private LinearLayout capture_linear_layout01,capture_linear_layout02;

    /**
     * Assigned in onViewCreated; every method that reads or writes stored inputs relies on that
     * having run first.
     */
    SharedPreferences prefsDefault;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Toast debounce window in milliseconds, compared against lastToastTime.
     */
    private static final long TOAST_INTERVAL = 2000;
    private long lastToastTime = 0;

    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;
    /**
     * At most one result-colour animation is kept; it is cancelled before being replaced and when
     * the view is destroyed.
     */
    private ObjectAnimator colorAnimator;
    /**
     * Reset to false for each new view in onViewCreated and set to true in onStart after the first
     * load of preferences.
     */
    private boolean inputsLoaded = false;

    /**
     * Singleton formatter initialised from the system locale in onViewCreated; decimalSep caches
     * its decimal separator for writing decimals back into fields.
     */
    private LocaleNumberFormatter localeFormatter;
    private char decimalSep;

    /**
     * Every numeric field goes through safeParseDouble, so a blank or unparsable field counts as
     * 0. The spinner position picks an entry of savings_types, whose value "1" or "2" selects the
     * method. For any other value no rows are built, yet the inputs are still saved and the toast
     * shown.
     */
    private void calculateSavings() {
        Logger.d(LOG_TAG1,LOG_TAG2,"calculateSavings()");
        try {
            double savingsAmount = safeParseDouble(editText01.getText().toString());
            // The percent becomes a fraction, so 5 becomes 0.05.
            double interestRateOrigin = safeParseDouble(editText02.getText().toString()) / 100.0;
            double interestRate = safeParseDouble(editText02.getText().toString()) / 100.0 / 12.0;
            double savingsTerm = safeParseDouble(editText03.getText().toString());
            int selectedPosition = spinnerSavingsType.getSelectedItemPosition();
            String[] savingsTypesNameArray = getResources().getStringArray(R.array.savings_types);
            // The spinner lists savings_types_name, while this lookup uses savings_types at the
            // same position, so the two arrays must keep the same order.
            String savingsType = savingsTypesNameArray[selectedPosition];

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsAmount:" + savingsAmount);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - interestRateOrigin:" + interestRateOrigin);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - interestRate:" + interestRate);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsTerm:" + savingsTerm);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsType:" + savingsType);

            String startDateStr = editText04.getText().toString();


            ArrayList<SavingsDetail> details = new ArrayList<>();
            double totalInterest = 0.0;
            double totalAmount = 0.0;
            boolean isMonths = togglePeriodType.isChecked();
            // A checked toggle means the term is in months; otherwise it is years times 12, so a
            // term of 2 yields 24 rows.
            double termInMonths = isMonths ? savingsTerm : savingsTerm * 12.0;

            Locale locale = Locale.getDefault();
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
            SimpleDateFormat paymentDateFormat = new SimpleDateFormat("yyyy-MM", locale);

            Calendar calendar = Calendar.getInstance();
            // parse throws if the field does not match yyyy-MM-dd, for example when it is empty;
            // the outer catch then skips everything below, leaving the previous results on screen.
            calendar.setTime(inputDateFormat.parse(startDateStr));

            switch (savingsType){
                case "1":
                    // 단리
                    double totalPayment = 0.0;
                    double totalInterestSum = 0.0;
                    // The int counter is compared with a double, so a term of 2.5 months gives 2
                    // rows and a term of 0 gives none, with totals of 0.
                    for (int i = 1; i <= termInMonths; i++) {
                        // Row i earns the annual rate times i/12 on a single deposit. For 100 at
                        // 12 percent, row 1 earns 1 (payment 101) and row 2 earns 2 (payment 102),
                        // so the totals are interest 3 and amount 203.
                        double interest = savingsAmount * interestRateOrigin * i / 12.0;
                        double payment = savingsAmount + interest;
                        totalPayment += payment;
                        // Each row holds its number, the yyyy-MM month label, the payment, the
                        // deposit, the interest and the running total; the calendar then moves
                        // forward one month.
                        details.add(new SavingsDetail(String.valueOf(i), paymentDateFormat.format(calendar.getTime()), payment, savingsAmount, interest, totalPayment));
                        calendar.add(Calendar.MONTH, 1);
                        totalInterestSum += interest;
                    }
                    // Totals are rounded to at most two decimals and then converted to the
                    // locale's number format for display.
                    text11.setText(localeFormatter.toLocale(formatDecimal(totalInterestSum, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(totalPayment, 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    // 복리
                    for (int i = 1; i <= termInMonths; i++) {
                        // Interest is one month's rate on the balance before this month's deposit,
                        // so the first month always earns 0.
                        double interest = (interestRateOrigin / 12.0) * totalAmount;
                        double payment = savingsAmount + interest;
                        totalInterest += interest;
                        totalAmount += payment;
                        details.add(new SavingsDetail(String.valueOf(i), paymentDateFormat.format(calendar.getTime()), payment, savingsAmount, interest, totalAmount));
                        calendar.add(Calendar.MONTH, 1);
                    }

                    // One more month of interest is added on the final balance. For 100 at 12
                    // percent over 2 months: month 1 gives 0 interest and a balance of 100, month
                    // 2 gives 1 and a balance of 201, and the final step adds 2.01, giving 203.01
                    // with 3.01 interest.
                    double finalInterest = (interestRateOrigin / 12.0) * totalAmount;
                    totalInterest += finalInterest;
                    totalAmount += finalInterest;
                    text11.setText(localeFormatter.toLocale(formatDecimal(totalInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(totalAmount, 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    break;
            }

            // Values are narrowed for storage, so a deposit of 1500.75 is saved as 1500 and a term
            // of 2.5 as 2; the rate is stored back as a percent.
            SharedPreferences.Editor editor = prefsDefault.edit();
            long savedPrincipal = (long) savingsAmount;
            editor.putLong("PREFERENCE_INPUT_SAVINGS_PRINCIPAL", savedPrincipal);
            float savedInterest = (float) (interestRateOrigin * 100.0);
            editor.putFloat("PREFERENCE_INPUT_SAVINGS_INTEREST", savedInterest);
            int savedPeriod = (int) savingsTerm;
            editor.putInt("PREFERENCE_INPUT_SAVINGS_PERIOD", savedPeriod);
            editor.putBoolean("PREFERENCE_INPUT_SAVINGS_PERIOD_TYPE", isMonths);
            // The spinner position is stored, not the savings_types value.
            editor.putInt("PREFERENCE_SELECT_SAVINGS_TYPE", preferenceSelectSavingsType);

            editor.apply();
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - SAVED: principal=" + savedPrincipal + ", interest=" + savedInterest + ", period=" + savedPeriod);

            adapter = new SavingsDetailAdapter(details, locale);
            recyclerView.setAdapter(adapter);

            // 최종금액
            try {
                // Makes text12 pulse between red and white every 2 seconds, reversing without end;
                // ArgbEvaluator makes the ints interpolate as colours rather than as plain
                // numbers.
                int fromColor = Color.RED;
                int toColor = Color.WHITE;

                // Cancelling first keeps repeated calculations from stacking endless animations on
                // the same view.
                if (colorAnimator != null) colorAnimator.cancel();
                colorAnimator = ObjectAnimator.ofInt(text12, "textColor", fromColor, toColor);
                colorAnimator.setDuration(2000);
                colorAnimator.setEvaluator(new ArgbEvaluator());
                colorAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                colorAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                colorAnimator.start();

            }catch (Exception e){
                // Caught separately so that an animation failure does not skip the confirmation
                // toast.
                Logger.e(LOG_TAG1,LOG_TAG2,e);
            }

            // Debounced because a run of plus or minus taps triggers one calculation per tap.
            showDebouncedToast(getString(R.string.text_done));

        } catch (Exception e) {
            Logger.e(LOG_TAG1,LOG_TAG2,e);
        }
    }

    /**
     * sign 1 decrements and any other value increments. valueType chooses how the text is parsed,
     * bounded and written back, and every branch finishes by recalculating.
     */
    private void changeEditViewValue(EditText inputEdittext, int sign, String valueType) {
        Logger.d(LOG_TAG1,LOG_TAG2,"changeEditViewValue() sign : " + sign);
        String strValue = inputEdittext.getText().toString().trim();
        Logger.d(LOG_TAG1,LOG_TAG2, "changeEditViewValue() strValue : " + strValue);

        switch (valueType) {
            case "long":
                long longValue = 0;
                try {
                    // Parsed as a double and then truncated, so "12.7" becomes 12 before stepping.
                    longValue = (long) safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1,LOG_TAG2,e);
                }
                if( sign == 1){
                    // The value stays between 0 and 999999999999999 at both ends.
                    if( longValue > 0 ) longValue--;
                }else{
                    if( longValue < 999999999999999L ) longValue++;
                }
                // Converted to the locale's number format before writing, so the field keeps the
                // form it would have when typed.
                inputEdittext.setText(localeFormatter.toLocale(String.valueOf(longValue)));
                calculateSavings();
                break;

            case "int":
            // Any unknown valueType is handled as an int; this branch has a floor of 0 and no
            // ceiling.
            default:
                int intValue = 0;
                try {
                    intValue = (int) safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1,LOG_TAG2,e);
                }
                if( sign == 1){
                    intValue = (intValue > 0) ? intValue - 1 : 0;
                }else{
                    intValue++;
                }
                inputEdittext.setText(localeFormatter.toLocale(String.valueOf(intValue)));
                calculateSavings();
                break;
            case "float":
                double floatValue = 0;
                try {
                    floatValue = safeParseDouble(strValue);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1,LOG_TAG2,e);
                }
                if( sign == 1){
                    // The floor is 0, so minus on 0.5 gives 0.00 rather than a negative rate.
                    floatValue = Math.max(0, floatValue - 1);
                }else{
                    floatValue++;
                }
                // With Locale.US, %.2f always uses '.', which is then swapped for the locale
                // separator; for example 5.25 plus one becomes "6.25", or "6,25" where the
                // separator is a comma.
                String temp = String.format(Locale.US, "%.2f", floatValue);
                inputEdittext.setText(temp.replace('.', decimalSep));
                calculateSavings();
                break;
        }


    }

    /**
     * Rounds with Locale.US so the point is always '.', then strips trailing zeros and a bare
     * point: 12.50 gives "12.5", 100.00 gives "100" and 3.456 gives "3.46". The zero-stripping
     * stops at the point, so integer digits survive. Callers convert the result to the locale's
     * format themselves.
     */
    private String formatDecimal(double value, int decimalPlaces) {
        // 숫자를 포맷팅하고 소수점 자릿수를 조정
        String formattedValue = String.format(Locale.US, "%." + decimalPlaces + "f", value);

        // 소수점이 붙어 있는 경우에만 처리
        if (formattedValue.contains(".")) {
            // 끝에서 0을 제거
            formattedValue = formattedValue.replaceAll("0+$", "");
            // 소수점이 남아 있는 경우에만 처리
            if (formattedValue.endsWith(".")) {
                formattedValue = formattedValue.replaceAll("\\.$", "");
            }
        }

        return formattedValue;
    }

    /**
     * Uses the same yyyy-MM-dd pattern that calculateSavings parses.
     */
    private String getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Only the Done action hides the keyboard and recalculates; returning true consumes it, and
     * false leaves other actions to the default handling.
     */
    private boolean onEditorAction1(TextView view, int actionId, KeyEvent event) {
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            calculateSavings();
            return true;
        }
        return false;
    }

    /**
     * Same handling as onEditorAction1, attached to the rate field.
     */
    private boolean onEditorAction2( TextView view, int actionId, KeyEvent event) {
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            calculateSavings();
            return true;
        }
        return false;
    }

    /**
     * Same handling as onEditorAction1, attached to the term field.
     */
    private boolean onEditorAction3( TextView view, int actionId, KeyEvent event) {
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            calculateSavings();
            return true;
        }
        return false;
    }
    private void setupAdMobBanner() {
        // The banner manager is created once per view and reused. onPause, onResume and onDestroy reach it
        // only when it exists.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(
                    this,
                    adContainerView,
                    "ca-app-pub-0000000000000000/0000000000"
            );
        }

        // Whether a banner is actually loaded is decided inside the manager.
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * monthOfYear is zero-based, as Calendar.set expects. Picking a date only updates the field;
     * the next calculation reads it.
     */
    private void onDatePicked(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        String selectedDate = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        editText04.setText(selectedDate);
    }

    /**
     * Reads the same keys calculateSavings writes, with defaults of 1000, 5 percent, a term of 0
     * and months when nothing is stored yet.
     */
    private void loadPreferences() {
        try {
            long principal = prefsDefault.getLong("PREFERENCE_INPUT_SAVINGS_PRINCIPAL", 1000);
            float interest = prefsDefault.getFloat("PREFERENCE_INPUT_SAVINGS_INTEREST", 5.0f);
            int period = prefsDefault.getInt("PREFERENCE_INPUT_SAVINGS_PERIOD", 0);
            boolean isMonths = prefsDefault.getBoolean("PREFERENCE_INPUT_SAVINGS_PERIOD_TYPE", true);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: principal=" + principal + ", interest=" + interest + ", period=" + period);

            editText01.setText(localeFormatter.toLocale(String.valueOf(principal)));
            // 5.0 is shown as "5" and 5.25 as "5.25", with the point replaced by the locale
            // separator.
            String interestStr = formatDecimal(interest, 2).replace('.', decimalSep);
            editText02.setText(interestStr);
            editText03.setText(String.valueOf(period));
            togglePeriodType.setChecked(isMonths);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED: principal=" + editText01.getText()
                    + ", interest=" + interestStr + ", period=" + editText03.getText());

        } catch (Exception e) {
            Logger.e(LOG_TAG1,LOG_TAG2,e);
        }
    }

    /**
     * Blank input, an empty converted string or a NumberFormatException all yield 0.0; toInternal
     * turns locale-formatted text into a form Double.parseDouble accepts.
     */
    private double safeParseDouble(String value) {
        if (value == null || value.trim().isEmpty()) return 0.0;
        try {
            String cleanValue = localeFormatter.toInternal(value);
            return (cleanValue == null || cleanValue.isEmpty()) ? 0.0 : Double.parseDouble(cleanValue);
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Uses requireView, so it must run after the view exists; posting delays banner setup until
     * the container has been laid out.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1,LOG_TAG2,"setupAdMob()");
        // 광고 컨테이너 초기화
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // 레이아웃이 끝난 뒤 배너 설정
        adContainerView.post(this::setupAdMobBanner);
    }
    /**
     * Runs on every onStart against the freshly looked-up fields; the helper formats decide what
     * each field accepts.
     */
    private void setupLocaleAwareInput() {
        Logger.d(LOG_TAG1,LOG_TAG2,"setupLocaleAwareInput() using EditTextLocaleHelper");

        // 원금: 정수만 허용
        EditTextLocaleHelper.applyIntegerFormat(editText01);

        // 이자율: 소수 2자리
        EditTextLocaleHelper.applyAmountFormat(editText02, 2);

        // 기간
        EditTextLocaleHelper.applyPeriodFormat(editText03, 120);
    }

    /**
     * The provider is bound to the view lifecycle and to RESUMED, so the items appear only while
     * this screen is resumed and are dropped with its view.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears the whole menu first, so only this screen's entries are shown.
                menu.clear();
                try {
                    // PDF download is offered only on Android 10 (API 29) and above.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menu.add(Menu.NONE, MENU_WORLD_BANK_INFO, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_world_bank)))
                            .setIcon(R.drawable.ic_account_balance_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // IN-APP BILLING
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // The remove-ads entry is hidden only when the stored state is "0"; the "NULL"
                    // default shows it.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                }catch (Exception e){
                    Logger.e(LOG_TAG1,LOG_TAG2,e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                Intent intent = null;
                switch (item.getItemId()) {
                    case MENU_DOWNLOAD:
                        try {
                            // Renders capture_linear_layout01 into a PDF.
                            PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout01);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1,LOG_TAG2,e);
                        }
                        return true;

                    case MENU_WORLD_BANK_INFO:
                        try {
                            intent = new Intent(requireContext(), WorldBankInfoActivity.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1,LOG_TAG2,e);
                        }
                        return true;

                    case MENU_REMOVE_ADS:
                        intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent);
                        return true;

                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                }
                // Unknown ids return false so other menu handlers can take them.
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * The dialog always opens on today's date, not on the date already in the field.
     */
    private void showDatePickerDialog() {
        Logger.d(LOG_TAG1,LOG_TAG2,"showDatePickerDialog()");
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), (view, year1, month1, dayOfMonth) -> {
            onDatePicked(view, year1, month1, dayOfMonth);
        }, year, month, day);
        datePickerDialog.show();
    }

    // 2초 내 여러 개 띄우면 1개만 사용
    private void showDebouncedToast(String text) {
        long currentTime = System.currentTimeMillis();
        // The comparison is strict: after a toast at 0 ms, a call at 1500 ms is dropped and one at
        // 2500 ms is shown.
        if (currentTime - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            lastToastTime = currentTime;
        }
    }

    /**
     * Each branch returns after handling its id, so at most one action runs per click.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnCalculate) {
            calculateSavings();
            return;
        }

        // Empties the three numeric fields, hides the results and detaches the list; the date and
        // the spinner are left as they are.
        if (id == R.id.btnClear) {
            try {
                editText01.setText("");
                editText02.setText("");
                editText03.setText("");

                linearSummary.setVisibility(View.INVISIBLE);
                linearPlan.setVisibility(View.INVISIBLE);
                linearHeader.setVisibility(View.INVISIBLE);
                recyclerView.setAdapter(null);
            } catch (Exception e) {
                Logger.e(LOG_TAG1,LOG_TAG2,e);
            }
            return;
        }

        if (id == R.id.editText04) {
            showDatePickerDialog();
            return;
        }

        // Minus buttons pass sign 1 and plus buttons pass sign 2, with the value type matching
        // each field.
        if (id == R.id.imageButtonMinus01) {
            changeEditViewValue(editText01, 1, "long");
            return;
        }

        if (id == R.id.imageButtonMinus02) {
            changeEditViewValue(editText02, 1, "float");
            return;
        }

        if (id == R.id.imageButtonMinus03) {
            changeEditViewValue(editText03, 1, "int");
            return;
        }

        if (id == R.id.imageButtonPlus01) {
            changeEditViewValue(editText01, 2, "long");
            return;
        }

        if (id == R.id.imageButtonPlus02) {
            changeEditViewValue(editText02, 2, "float");
            return;
        }

        if (id == R.id.imageButtonPlus03) {
            changeEditViewValue(editText03, 2, "int");
            return;
        }

        // Clear icons only empty their field and do not recalculate.
        if (id == R.id.imageButtonClear01) {
            editText01.setText("");
            return;
        }

        if (id == R.id.imageButtonClear02) {
            editText02.setText("");
            return;
        }

        if (id == R.id.imageButtonClear03) {
            editText03.setText("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate()");
        // The consent manager is obtained here, before any view exists; its state is only logged
        // in this method.
        super.onCreate(savedInstanceState);
        // ADMOB consent (Google UMP SDK)
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // Log the consent state.
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isGDPR()->"+ googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:canRequestAds()->"+ googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->"+ googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreateView()");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_savings_calculator, container, false);
    }
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1,LOG_TAG2,"onDestroy()");
        // The banner is released here if it was not already released with its view.
        if (bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1,LOG_TAG2,"onDestroyView()");
        // The animation repeats without end, so it is stopped here rather than left running
        // against a destroyed view.
        if (colorAnimator != null) {
            colorAnimator.cancel();
            colorAnimator = null;
        }
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
            // Nulling it stops onDestroy from releasing it again and lets the next view's
            // setupAdMobBanner create a new manager.
            bannerAdManager = null;
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1,LOG_TAG2,"onPause()");
        // AdMob
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        Logger.d(LOG_TAG1,LOG_TAG2,"onResume()");
        super.onResume();
        ((MainActivity)requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_SavingsCalculatorFragment", "CALC_SavingsCalculatorFragment");
        // ToolBar
        ((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_11));
        // Drawer Menu
        ((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_11);

        if (bannerAdManager != null) bannerAdManager.resume();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1,LOG_TAG2,"onStart()");
        super.onStart();

        // onStart looks up and wires every view again on each start and relies on prefsDefault and
        // localeFormatter from onViewCreated.
        editText01 = requireView().findViewById(R.id.editText01);
        editText02 = requireView().findViewById(R.id.editText02);
        editText03 = requireView().findViewById(R.id.editText03);
        setupLocaleAwareInput();
        editText01.setOnEditorActionListener((v, actionId, event) -> onEditorAction1(v, actionId, event));
        editText02.setOnEditorActionListener((v, actionId, event) -> onEditorAction2(v, actionId, event));
        editText03.setOnEditorActionListener((v, actionId, event) -> onEditorAction3(v, actionId, event));
        editText04 = requireView().findViewById(R.id.editText04);
        editText04.setOnClickListener(this);// 클릭 시 DatePickerDialog 띄우기
        String today = getTodayDate();// 오늘 날짜 설정
        // The date is reset to today on every start, so a picked date is replaced after leaving
        // and returning.
        editText04.setText(today);
        togglePeriodType = requireView().findViewById(R.id.togglePeriodType);
        // Only on the first start of a view, so unsaved edits survive a restart.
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
        spinnerSavingsType = requireView().findViewById(R.id.spinnerSavingsType);
        linearSummary = requireView().findViewById(R.id.linearSummary);
        linearPlan = requireView().findViewById(R.id.linearPlan);
        linearHeader = requireView().findViewById(R.id.linearHeader);
        // Results stay hidden after each start until the next calculation.
        linearSummary.setVisibility(View.INVISIBLE);
        linearPlan.setVisibility(View.INVISIBLE);
        linearHeader.setVisibility(View.INVISIBLE);
        text11= requireView().findViewById(R.id.text11);
        text12= requireView().findViewById(R.id.text12);
        recyclerView = requireView().findViewById(R.id.recyclerView);

        /*
            savings_types
            1 : 단리
            2 : 복리
        */
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.savings_types_name,
                R.layout.spinner_item
        );
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerSavingsType.setAdapter(adapter);
        // The stored position is applied before the listener is attached, without animation.
        preferenceSelectSavingsType = prefsDefault.getInt("PREFERENCE_SELECT_SAVINGS_TYPE", 0);
        spinnerSavingsType.setSelection(preferenceSelectSavingsType, false);
        spinnerSavingsType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user selection is stored right away and triggers a recalculation with the new
                // method.
                preferenceSelectSavingsType = position;
                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putInt("PREFERENCE_SELECT_SAVINGS_TYPE", preferenceSelectSavingsType);
                editor.apply();
                Logger.d(LOG_TAG1,LOG_TAG2,"spinnerSavingsType.setOnItemSelectedListener() onItemSelected() - preferenceSelectSavingsType :" + preferenceSelectSavingsType);
                calculateSavings();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // RecyclerView 초기화
        Locale locale = Locale.getDefault();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // this.adapter is needed because the local ArrayAdapter named adapter hides the field. The
        // list starts empty until the first calculation.
        this.adapter = new SavingsDetailAdapter(new ArrayList<>(), locale); // 초기 빈 데이터 설정
        recyclerView.setAdapter(this.adapter);

        capture_linear_layout01 = requireView().findViewById(R.id.capture_linear_layout01);
        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);
    }
    @Override
    public void onStop() {
        Logger.d(LOG_TAG1,LOG_TAG2,"onStop()");
        super.onStop();
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1,LOG_TAG2,"onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onStart and sets up the context, preferences and formatter
        // that onStart and the calculations use.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Reset for each new view so that onStart loads the stored inputs again.
        inputsLoaded = false;
        localeFormatter = LocaleNumberFormatter.getInstance();
        localeFormatter.initFromSystemLocale();
        decimalSep = localeFormatter.getDecimalSeparator();
        // Both calls need the view; setupAdMob also needs it laid out, which its post takes care
        // of.
        setupMenu();
        setupAdMob();
    }

}
