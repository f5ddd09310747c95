/*
 * Runs a tip calculator screen. It reads a bill amount, a tip percent and a head count from three
 * editable fields, writes tip, total and per-person split into three locked fields, and saves the
 * inputs in default shared preferences so the next start restores them. Setup follows the fragment
 * lifecycle: onViewCreated loads preferences and the locale number formatter, registers the
 * options menu and queues the banner; onStart binds the views, fills the inputs and points click
 * and editor-action listeners back at this class. Plus and minus buttons, the Done key and the
 * calculate button all lead to updateResult, which parses text through the locale formatter,
 * writes the results, saves the inputs and shows a throttled toast. The menu offers PDF export of
 * the capture layout, a world tip info screen, an ads-removal purchase screen and app sharing.
 */
package com.evlavan.SmartCalculator.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.WorldTipsInfoActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.DSFontFitEditText;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * TIP CALCULATOR MAIN CLASS
 */
public class TipCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Debug & Log
     */
    private static final String LOG_TAG1 = "TipCalculatorFragment";
    /**
     * Every Logger call passes both tags, and onResume joins them as CALC_TipCalculatorFragment to
     * form the analytics screen name.
     */
    private static final String LOG_TAG2 = "CALC";

    // Menu item id
    private static final int MENU_REMOVE_ADS = 11002;
    /**
     * These are the item ids for the menu built in setupMenu. onMenuItemSelected dispatches on
     * these values, so each id it checks must stay distinct.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_GLOBAL_TIP_INFO = 11004;
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;

    /**
     * AdMob Banner
     */
    private FrameLayout adContainerView;
    /**
     * Created lazily by whichever posted banner call runs first, then reused. onPause, onResume
     * and onDestroy forward to it only when it exists.
     */
    private AdmobBannerManager bannerAdManager;

    /**
     * Toast
     */
    private static final long TOAST_INTERVAL = 2000; // 2 second between toasts
    /**
     * Time in milliseconds of the last toast shown by showDebouncedToast. Because it starts at 0,
     * the first toast always passes the interval check.
     */
    private long lastToastTime = 0;

    /**
     * TipCalculatorFragment
     */
    // Preferences ------------------------------------------------------------------------------
    SharedPreferences prefsDefault;
    /**
     * Set in onViewCreated to the application context, not the activity. It is used for the
     * no-data toast and for the input method service.
     */
    Context mContext = null;
    /**
     * Tip percent string read in onStart from PREFERENCE_TIP_PERCENT, defaulting to 15. It is used
     * when no positive saved percent exists and when the clear button resets the percent field.
     */
    String preferenceTipPercent;
    ImageButton imageButtonTipHelp;
    /**
     * Obtained in onCreate. Here it is only queried for consent state that is written to the log.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // Pdf capture area ---------------------------------------------------------------------------
    private LinearLayout capture_linear_layout02;

    // UI (Button, EditText, TextView, Toast, UI)------------------------------------------------
    DSFontFitEditText editText01, editText02, editText03, editText04, editText05, editText06;
    /**
     * The minus, plus and clear buttons are numbered after the field they act on: 01 is the
     * amount, 02 the tip percent and 05 the people count.
     */
    ImageButton imageButtonMinus01, imageButtonMinus02, imageButtonMinus05;
    ImageButton imageButtonPlus01, imageButtonPlus02, imageButtonPlus05;
    ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear05;
    /**
     * btnCalculate runs updateResult, buttonClear resets all six fields, and buttonSend shares
     * them as plain text.
     */
    Button buttonSend, buttonClear, btnCalculate;

    // 유틸리티 클래스들
    private LocaleNumberFormatter localeFormatter;
    /**
     * Decimal separator of the default locale, set in initLocaleFormatters. onStart uses it to
     * show a restored percent with a comma in locales that expect one.
     */
    private char decimalSep;

    // UNIT CONVERSION -------------------------------------------------------------------------
    @SuppressLint("defaultLocale")
    private void changeEditViewValue(EditText editText, int sign, String infoType) {
        // Steps a field by one: sign 1 subtracts and any other value adds. The text is parsed with
        // safeParseDouble, narrowed to the chosen type, changed and written back, and then
        // updateResult recalculates. A parse failure is logged and the step starts from 0.
        int intValue;
        long longValue;
        float floatValue;
        // 1: Del
        // otherwise: Add

        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() sign : " + sign);

        // Get String Value
        String strValue = editText.getText().toString().trim();

        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() strValue : " + strValue);

        // infoType picks the numeric width. onClick passes float for the amount and percent and
        // int for people. An unknown type name falls into the int branch through the shared
        // default label.
        switch (infoType) {
            case "int":
            default:
                intValue = 0;
                try {
                    if (!strValue.isEmpty()) {
                        // The cast truncates any fraction, so 7.9 becomes 8 after plus and 6 after
                        // minus.
                        intValue = (int) safeParseDouble(strValue);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                // Change Value
                if (sign == 1) {
                    // Minus subtracts only from a positive value, so 0 stays at 0.
                    if (intValue > 0) intValue -= 1;
                    else intValue = 0;
                } else {
                    intValue += 1;
                }

                // The new value is converted to locale digits before display. Reading it again
                // later depends on toInternal inside safeParseDouble.
                editText.setText(localeFormatter.toLocale(String.valueOf(intValue)));

                // Result Update
                updateResult();
                break;
            case "long":
                longValue = 0L;
                try {
                    if (!strValue.isEmpty()) {
                        longValue = (long) safeParseDouble(strValue);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                // Change Value
                if (sign == 1) {
                    if (longValue > 0) longValue -= 1;
                    else longValue = 0L;
                } else {
                    // Works like the int branch, except that plus stops at 999999999999999; at
                    // that value an increment leaves it unchanged.
                    if (longValue < 999999999999999L)
                        longValue += 1;
                }

                editText.setText(localeFormatter.toLocale(String.valueOf(longValue)));

                // Result Update
                updateResult();
                break;
            case "float":
                floatValue = 0;

                try {
                    if (!strValue.isEmpty()) {
                        floatValue = (float) safeParseDouble(strValue);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                // 서양식 숫자 포맷으로 표시
                NumberFormat westernFormat = localeFormatter.createWesternNumberFormat();
                // The value is always shown with exactly two fraction digits and no grouping, so
                // 1234.5 after plus shows as 1235.50 with no thousands separator.
                westernFormat.setMinimumFractionDigits(2);
                westernFormat.setMaximumFractionDigits(2);
                westernFormat.setGroupingUsed(false);

                // Change Value
                if (sign == 1) {
                    // Minus subtracts 1 only when the value is above 0: 12.5 becomes 11.5, and 0
                    // or a negative value is set to 0. Plus has no upper limit in this branch.
                    if (floatValue > 0) floatValue -= 1;
                    else floatValue = 0;
                } else {
                    floatValue += 1;
                }

                // 서양식 숫자로 변환하여 표시
                String formattedValue = westernFormat.format(floatValue);
                // RTL 언어에서 숫자 표시를 위해 LTR 마크 추가
                editText.setText("\u200E" + formattedValue);
                
                // Result Update
                updateResult();
                break;
        }
    }

    /**
     * Turns a field's text into a float for updateResult. Null or empty text gives 0. Any
     * exception from safeParseDouble or the formatter is logged and also gives 0, so a bad field
     * counts as zero and the calculation still finishes.
     */
    private float checkStr(String str) {
        Logger.d(LOG_TAG1, LOG_TAG2, "checkStr() str : " + str);
        float resultInt = 0;
        try{
            resultInt = 0;
            if (!TextUtils.isEmpty(str)) {
                resultInt = (float) safeParseDouble(str);
            }
        }catch (Exception e){
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        return resultInt;
    }

    // 아라비아 숫자를 서양식 숫자로 변환하는 헬퍼 메서드
    private String convertToWesternDigits(String input) {
        // Maps Arabic-Indic digits U+0660 to U+0669 and Extended Arabic-Indic digits U+06F0 to
        // U+06F9 to ASCII 0 to 9. It subtracts the start of each block and adds '0', so U+0663
        // becomes '3'. Every other character, including separators, is copied unchanged, and null
        // or empty input is returned as it is.
        if (input == null || input.isEmpty()) {
            return input;
        }
        
        StringBuilder result = new StringBuilder(input.length());
        
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            
            // 아라비아 숫자 (٠-٩, U+0660-U+0669) -> 서양식 숫자 (0-9, U+0030-U+0039)
            if (c >= '\u0660' && c <= '\u0669') {
                result.append((char) (c - '\u0660' + '0'));
            }
            // 페르시아 숫자 (۰-۹, U+06F0-U+06F9) -> 서양식 숫자 (0-9, U+0030-U+0039)
            else if (c >= '\u06F0' && c <= '\u06F9') {
                result.append((char) (c - '\u06F0' + '0'));
            }
            // 기타 문자는 그대로 추가
            else {
                result.append(c);
            }
        }
        
        return result.toString();
    }

    // AD Mob ---------------------------------------------------------------------------------------
    private void runOnStartBanner() {
        // Posted from onStart. It creates the banner manager on first use, then calls
        // showBannerIfAllowed on it.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * Takes the same steps as runOnStartBanner but is posted from setupAdMob during onViewCreated.
     * Whichever post runs first creates the manager, so both share one instance.
     */
    private void runSetupAdMobBanner() {
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * 안전한 숫자 파싱을 위한 헬퍼 메서드
     */
    private double safeParseDouble(String number) {
        // Converts locale text to the internal form with localeFormatter.toInternal, then calls
        // Double.parseDouble. Null or blank input, or an empty converted string, yields 0.0. A
        // NumberFormatException is logged and yields 0.0. Other exceptions are not caught here and
        // reach the callers, which catch Exception.
        if (number == null || number.trim().isEmpty()) {
            return 0.0;
        }
        
        try {
            // 로케일에 맞는 문자열을 내부 형식으로 변환 후 파싱
            String internalFormat = localeFormatter.toInternal(number);
            
            if (internalFormat == null || internalFormat.isEmpty()) {
                return 0.0;
            }
            
            return Double.parseDouble(internalFormat);
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    /**
     * Called from onViewCreated, where requireView already works. Posting to the container queues
     * the banner call on the UI thread, after the fragment's layout pass, as the existing Korean
     * comment intends.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // 에드 배너 fragment 에 먼저 그리고 그 다음에 런타임 로드 시키기
        adContainerView.post(this::runSetupAdMobBanner);
    }

    // Setup input fields with CustomEditText and formatters
    private void setupAmountInput(DSFontFitEditText editText) {
        // Amount and percent both get the two-decimal amount format, while the people count gets
        // the integer format.
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

    private void setupPercentInput(DSFontFitEditText editText) {
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

    private void setupIntegerInput(DSFontFitEditText editText) {
        EditTextLocaleHelper.applyIntegerFormat(editText);
    }

    // Menu -------------------------------------------------------------------------------------
    private void setupMenu() {
        // A new provider is built for each view. It is tied to that view's lifecycle through
        // addMenuProvider below.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first removes every item already in the menu before this screen's items
                // are added.
                menu.clear();

                try{
                    // PDF download is offered only on API 29 (Android 10, Q) and later.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        // Download PDF
                        MenuItem downloadMenuItem = menu.add(
                                0, //ID
                                MENU_DOWNLOAD,// Item Id
                                0, // Order
                                CommonUtils.stringFirstUpper(getString(R.string.text_download))
                        ).setIcon(R.drawable.ic_picture_as_pdf_24px);
                        downloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    // Global Tip Info 메뉴 추가
                    MenuItem globalTipInfoMenuItem = menu.add(
                            0, //ID
                            MENU_GLOBAL_TIP_INFO,// Item Id
                            0, // Order
                            CommonUtils.stringFirstUpper(getString(R.string.text_tip_info))
                    ).setIcon(R.drawable.ic_restaurant_24px);
                    globalTipInfoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // inAppAdsfreePurchaseState
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                    // The remove-ads item is hidden only when the stored purchase state is exactly
                    // "0"; a missing key reads as "NULL" and shows it. Any exception while
                    // building is logged, and the menu keeps whatever items were already added.
                    if(!inAppAdsfreePurchaseState.equals("0")){
                        menu.add(
                                0, //ID
                                MENU_REMOVE_ADS,// Item Id
                                0, // Order
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads))
                        );
                    }

                    // Share
                    menu.add(
                            0, //ID
                            MENU_RECOMMEND,// Item Id
                            0, // Order
                            CommonUtils.stringFirstUpper(getString(R.string.text_recom))
                    );
                }catch (Exception e){
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Each handled id returns true to mark the selection as consumed. Errors from PDF
                // creation or from starting the info screen are logged, and those branches still
                // return true.
                int itemId = menuItem.getItemId();

                if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent i = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(i);
                    return true;
                } else if (itemId == MENU_DOWNLOAD) {
                    try {
                        PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
                    }catch (Exception e){
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_GLOBAL_TIP_INFO) {
                    // Global Tip Info 액티비티 실행
                    try {
                        Intent i = new Intent(requireContext(), WorldTipsInfoActivity.class);
                        startActivity(i);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                }
                // Unrecognised ids return false so other menu handlers can process them.
                return false;
            }
        };
        // The items show and respond only while the view lifecycle is at least RESUMED, and they
        // are removed when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    // RecalculateBtn Event ----------------------------------------------------------------------------------------------------
    private boolean onEditorActionRecalculateLogged(TextView v, int actionId, KeyEvent event) {
        // Three editor listeners recalculate on the Done action, one for each input field. They
        // return false so the action is not consumed and the default Done handling still runs.
        // This one, for the amount field, also logs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Logger.d(LOG_TAG1, LOG_TAG2, "setOnEditorActionListener() 1");
            updateResult();
        }
        return false;
    }

    /**
     * Listener for the percent field.
     */
    private boolean onEditorActionRecalculateTwo(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updateResult();
        }
        return false;
    }

    /**
     * Listener for the people field.
     */
    private boolean onEditorActionRecalculateThree(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            updateResult();
        }
        return false;
    }

    /**
     * Tip Result Update
     */
    @SuppressLint("DefaultLocale")
    private void updateResult() {
        // total = tip + base
        // tip = (percent * base) / 100
        // split = total / people
        Logger.d(LOG_TAG1, LOG_TAG2, "updateResult()");

        // Get Input
        String strAmount = Objects.requireNonNull(editText01.getText()).toString();
        // Fields 01, 02 and 05 supply amount, percent and people; 03, 04 and 06 receive tip, total
        // and split. requireNonNull throws NullPointerException if getText returns null.
        String strPercent = Objects.requireNonNull(editText02.getText()).toString();
        String strPeople = Objects.requireNonNull(editText05.getText()).toString();

        // Check input
        float inputAmount = checkStr(strAmount);
        float inputPercent = checkStr(strPercent);
        float inputPeople = checkStr(strPeople);

        // Compute
        float tip = (inputAmount * inputPercent) / 100;
        // Worked example with amount 100, percent 15 and 4 people: tip = 100 * 15 / 100 = 15,
        // total = 115, split = 28.75. A people count that is 0, empty or unparsable leaves split
        // at 0 instead of dividing.
        float total = inputAmount + tip;
        float split = 0;
        // 0으로 나눠지는 것을 방지하기 위해 예외처리
        if(inputPeople > 0) split = total / inputPeople;

        // Result
        editText03.setText(localeFormatter.toLocale(String.format(Locale.US,"%.3f", tip)));
        // Results are formatted to three decimals in Locale.US, which fixes the dot separator, and
        // then localized by toLocale. The example shows 15.000, 115.000 and 28.750 before
        // conversion.
        editText04.setText(localeFormatter.toLocale(String.format(Locale.US,"%.3f", total)));
        editText06.setText(localeFormatter.toLocale(String.format(Locale.US,"%.3f", split)));

        // Update Preference
        SharedPreferences.Editor prefEdit = prefsDefault.edit();
        // The inputs are saved on every calculation so that onStart can restore them. People is
        // stored as an int, which drops any fraction, and apply writes asynchronously.
        prefEdit.putFloat("PREFERENCE_INPUT_TIP_AMOUNT", inputAmount);
        prefEdit.putFloat("PREFERENCE_INPUT_TIP_PERCENT", inputPercent);
        prefEdit.putInt("PREFERENCE_INPUT_TIP_PEOPLE", (int)inputPeople);
        prefEdit.apply();

        // Toast ui
        showDebouncedToast(getString(R.string.text_done));

        // The split field's text colour runs from red to blue and back every 2 seconds without
        // end, blended by ArgbEvaluator. Each call starts another animator.
        try {
            int fromColor = Color.RED;       // 시작 색상
            int toColor = Color.BLUE;        // 끝 색상

            //ObjectAnimator 를 사용하여 textColor 속성 애니메이션 생성
            ObjectAnimator animator = ObjectAnimator.ofInt(editText06, "textColor", fromColor, toColor);
            animator.setDuration(2000);  // 애니메이션 유지 시간 (2초)
            animator.setEvaluator(new ArgbEvaluator());  // 애니메이션의 속성 값을 색상 보간으로 계산
            animator.setRepeatCount(ValueAnimator.INFINITE);  // 애니메이션 무한 반복
            animator.setRepeatMode(ValueAnimator.REVERSE);  // 반복 시 애니메이션을 역방향으로 재생

            // 애니메이션 시작
            animator.start();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Shows the toast only when more than TOAST_INTERVAL ms have passed since the last one shown.
     * After a toast at 10000 ms, a call at 11500 is skipped and a call at 12600 is shown. Skipped
     * calls do not move lastToastTime.
     */
    private void showDebouncedToast(String text) {
        long now = System.currentTimeMillis();
        if (now - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            lastToastTime = now;
        }
    }

    // onClick Event ----------------------------------------------------------------------------------------------------
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View v) {
        // One click handler for every button wired in onStart, dispatched by view id.
        int viewid = v.getId();

        if (viewid == R.id.btnCalculate) {
            // Recalculate Btn OnClick
            updateResult();
        } else if (viewid == R.id.buttonClear) {
            // Clear
            try {
                // Clear empties the amount and all results, sets the percent to
                // preferenceTipPercent exactly as stored and sets people to 1. Nothing is
                // recalculated or saved.
                editText01.setText("");
                editText02.setText(preferenceTipPercent);
                editText03.setText("");
                editText04.setText("");
                editText05.setText("1");
                editText06.setText("");
                editText01.setFocusable(true);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (viewid == R.id.buttonSend) {
            // Send Button
            try {
                Editable editSendAmount = editText01.getText();
                String strSendAmount = Objects.requireNonNull(editSendAmount).toString();

                Editable editSendPercent = editText02.getText();
                String strSendPercent = Objects.requireNonNull(editSendPercent).toString();

                Editable editSendTip = editText03.getText();
                String strSendTip = Objects.requireNonNull(editSendTip).toString();

                Editable editSendTotal = editText04.getText();
                String strSendTotal = Objects.requireNonNull(editSendTotal).toString();

                Editable editSendPeople = editText05.getText();
                String strSendPeople = Objects.requireNonNull(editSendPeople).toString();

                Editable editSendSplit = editText06.getText();
                String strSendSplit = Objects.requireNonNull(editSendSplit).toString();

                // An empty amount stops sharing and shows a toast. Otherwise each field becomes
                // its localized label, " : ", its current text and a newline.
                if (strSendAmount.isEmpty()) {
                    Toast.makeText(mContext, "No data!", Toast.LENGTH_SHORT).show();
                } else {
                    strSendAmount = getString(R.string.text_tip_text01) + " : " + strSendAmount + "\n";
                    strSendPercent = getString(R.string.text_tip_text02) + " : " + strSendPercent + "\n";
                    strSendTip = getString(R.string.text_tip_text03) + " : " + strSendTip + "\n";
                    strSendTotal = getString(R.string.text_tip_text04) + " : " + strSendTotal + "\n";
                    strSendPeople = getString(R.string.text_tip_text05) + " : " + strSendPeople + "\n";
                    strSendSplit = getString(R.string.text_tip_text06) + " : " + strSendSplit + "\n";

                    // The same six-line text goes into the subject, title and body extras, and the
                    // system chooser lets the user pick the target app.
                    final String strSendData = strSendAmount + strSendPercent + strSendTip + strSendTotal + strSendPeople + strSendSplit;

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSendData);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, strSendData);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, strSendData);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.text_menu_send)));
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (viewid == R.id.buttonInput) {
            // The input button focuses the amount field and asks the input method service to show
            // the soft keyboard as an implicit request.
            editText01.setKeyListener(editText01.getKeyListener());
            editText01.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editText01, InputMethodManager.SHOW_IMPLICIT);
        } else if (viewid == R.id.imageButtonMinus01) {
            // Base value
            changeEditViewValue(editText01, 1, "float");
        } else if (viewid == R.id.imageButtonMinus02) {
            // Tip Percent value
            changeEditViewValue(editText02, 1, "float");
        } else if (viewid == R.id.imageButtonMinus05) {
            // People steps use the int branch, so these buttons always write a whole number.
            changeEditViewValue(editText05, 1, "int");
        } else if (viewid == R.id.imageButtonPlus01) {
            // Base value
            changeEditViewValue(editText01, 2, "float");
        } else if (viewid == R.id.imageButtonPlus02) {
            // Tip Percent value
            changeEditViewValue(editText02, 2, "float");
        } else if (viewid == R.id.imageButtonPlus05) {
            changeEditViewValue(editText05, 2, "int");
        } else if (viewid == R.id.imageButtonTipHelp) {
            // Show World Tips Info Activity
            startActivity(new Intent(requireContext(), WorldTipsInfoActivity.class));
        } else if (viewid == R.id.imageButtonClear01) {
            // Each clear button empties one input and does not recalculate.
            editText01.setText("");
        } else if (viewid == R.id.imageButtonClear02) {
            editText02.setText("");
        } else if (viewid == R.id.imageButtonClear05) {
            editText05.setText("");
        }
    }

    // Fragment Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The consent manager needs only the activity, so it is fetched here before any view
        // exists. Its three queries only produce log output.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // AdMob Setting
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // Inflates without attaching to the container. Views are looked up later, in onViewCreated
        // and onStart.
        return inflater.inflate(R.layout.fragment_tip_calculator, container, false);
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner manager is destroyed only when the fragment itself is destroyed;
        // onDestroyView leaves it in place.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before the superclass call, and onResume resumes it after its own.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        // The casts require the host activity to be a MainActivity. On every resume the code
        // resets the theme, logs the screen view, and sets the action bar title and drawer
        // selection.
        super.onResume();
        // Check Theme
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        // Firebase Analytics Screen View
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView(LOG_TAG2 + "_" + LOG_TAG1, LOG_TAG2 + "_" + LOG_TAG1);
        // ActionBar Icon & Title
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_02));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_02);
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        // onStart depends on onViewCreated having set prefsDefault, localeFormatter and
        // decimalSep. Because it runs on every start, it looks up the views, refills the inputs
        // from preferences and sets the listeners again each time the fragment becomes visible.
        super.onStart();

        // Default tip percent
        preferenceTipPercent = prefsDefault.getString("PREFERENCE_TIP_PERCENT", "15");

        // Init
        editText01 = requireView().findViewById(R.id.editText01);
        editText02 = requireView().findViewById(R.id.editText02);
        editText03 = requireView().findViewById(R.id.editText03);
        editText04 = requireView().findViewById(R.id.editText04);
        editText05 = requireView().findViewById(R.id.editText05);
        editText06 = requireView().findViewById(R.id.editText06);

        // Setup input fields with appropriate formatting
        setupAmountInput(editText01);     // Amount input with decimal support
        setupPercentInput(editText02);    // Percentage input with decimal support
        setupIntegerInput(editText05);    // People count input (integer only, decimal disabled)
        
        // Note: Read-only result fields (editText03, editText04, editText06) keep default keypad
        // to avoid interfering with LocaleNumberFormatter's internal dot format processing

        // Values Setting
        try {
            // The defaults of 100, 15 and 1 apply before any calculation has been saved.
            float fAmount = prefsDefault.getFloat("PREFERENCE_INPUT_TIP_AMOUNT", 100.0F);
            float fPercent = prefsDefault.getFloat("PREFERENCE_INPUT_TIP_PERCENT", 15.0F);
            int fPeople = prefsDefault.getInt("PREFERENCE_INPUT_TIP_PEOPLE", 1);
            editText01.setText(localeFormatter.toLocale(String.format(Locale.US,"%.2f", fAmount)));
            // A positive saved percent is formatted to two decimals, then trailing zeros and a
            // bare dot are removed: 15.50 becomes 15.5 and 15.00 becomes 15. In a comma locale the
            // field then shows 15,5.
            if(fPercent > 0){
                String formattedPercent = String.format(Locale.US,"%.2f", fPercent);
                // Remove unnecessary zeros after decimal point for better UX
                if (formattedPercent.contains(".")) {
                    // The dot check means the regex strips only fractional zeros and never touches
                    // a whole number such as 150.
                    formattedPercent = formattedPercent.replaceAll("0+$", "").replaceAll("\\.$", "");
                }
                // Display with locale-specific decimal separator (dot + replacement strategy)
                String displayPercent = formattedPercent;
                if (decimalSep == ',') {
                    displayPercent = formattedPercent.replace('.', ',');
                }
                editText02.setText(displayPercent);
            } else {
                // Use default percent with locale-specific decimal separator
                String displayDefaultPercent = preferenceTipPercent;
                // A zero or negative saved percent falls back to preferenceTipPercent, with its
                // dot replaced by a comma in comma locales.
                if (decimalSep == ',') {
                    displayDefaultPercent = preferenceTipPercent.replace('.', ',');
                }
                editText02.setText(displayDefaultPercent);
            }
            // People is localized the same way as the amount but has no fraction digits.
            editText05.setText(localeFormatter.toLocale(String.valueOf(fPeople)));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        // Input Lock
        editText03.setFocusable(false);
        // The three result fields take neither focus nor clicks, so users cannot edit them; only
        // code sets their text.
        editText03.setClickable(false);
        editText04.setFocusable(false);
        editText04.setClickable(false);
        editText06.setFocusable(false);
        editText06.setClickable(false);

        // onClick Listener setting
        imageButtonMinus01 = requireView().findViewById(R.id.imageButtonMinus01);
        // All six step buttons and the help button share this fragment's onClick.
        imageButtonMinus02 = requireView().findViewById(R.id.imageButtonMinus02);
        imageButtonMinus05 = requireView().findViewById(R.id.imageButtonMinus05);
        imageButtonPlus01 = requireView().findViewById(R.id.imageButtonPlus01);
        imageButtonPlus02 = requireView().findViewById(R.id.imageButtonPlus02);
        imageButtonPlus05 = requireView().findViewById(R.id.imageButtonPlus05);
        imageButtonMinus01.setOnClickListener(this);
        imageButtonMinus02.setOnClickListener(this);
        imageButtonMinus05.setOnClickListener(this);
        imageButtonPlus01.setOnClickListener(this);
        imageButtonPlus02.setOnClickListener(this);
        imageButtonPlus05.setOnClickListener(this);
        imageButtonTipHelp = requireView().findViewById(R.id.imageButtonTipHelp);
        imageButtonTipHelp.setOnClickListener(this);

        // Clear Buttons
        imageButtonClear01 = requireView().findViewById(R.id.imageButtonClear01);
        imageButtonClear02 = requireView().findViewById(R.id.imageButtonClear02);
        imageButtonClear05 = requireView().findViewById(R.id.imageButtonClear05);
        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear05.setOnClickListener(this);

        // RecalculateBtn Event
        editText01.setOnEditorActionListener(this::onEditorActionRecalculateLogged);
        editText02.setOnEditorActionListener(this::onEditorActionRecalculateTwo);
        editText05.setOnEditorActionListener(this::onEditorActionRecalculateThree);

        buttonSend = requireView().findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(this);
        buttonClear = requireView().findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(this);
        btnCalculate = requireView().findViewById(R.id.btnCalculate);
        btnCalculate.setOnClickListener(this);

        // Pdf save
        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);

        // AdBanner
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // 에드 배너 fragment 에 먼저 그리고 그 다음에 런타임 로드 시키기
        adContainerView.post(this::runOnStartBanner);
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        // Runs before onStart. mContext is assigned inside the call argument, so the preferences
        // come from the application context.
        super.onViewCreated(view, savedInstanceState);
        // Preference
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext = requireActivity().getApplicationContext());

        // 로케일 포매터 초기화
        initLocaleFormatters();

        // Menu
        setupMenu();

        // AdMob
        setupAdMob();
    }

    /**
     * 로케일 포매터 초기화
     */
    private void initLocaleFormatters() {
        // The formatter is a shared instance, re-initialized from the current system locale each
        // time the view is created, so a changed locale applies to the next view.
        localeFormatter = LocaleNumberFormatter.getInstance();
        localeFormatter.initFromSystemLocale();
        // decimalSep comes from Locale.getDefault, read separately from the formatter's own
        // initialization.
        decimalSep = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
        
        Logger.d(LOG_TAG1, LOG_TAG2, "initLocaleFormatters() - decimalSep: '" + decimalSep + "'");
    }
}
