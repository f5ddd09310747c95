/*
 * Runs a chained percentage calculator. A starting value is changed by up to three steps, and each
 * step adds or subtracts either a percentage of the running total or a plain number; the fragment
 * then shows every step and the final value. Button clicks route through onClick to calculate,
 * adjustValue, clearAll or sendResults, while the spinners and calculate persist inputs through
 * savePreferences and onCreateView restores them with loadPreferences. All number text passes
 * through the shared LocaleNumberFormatter, which converts between the locale form shown in fields
 * and the internal form kept in preferences. The fragment also hosts a banner ad and an options
 * menu with search, PDF export and ad removal, and it forwards search results to MainActivity.
 */
package com.evlavan.SmartCalculator.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activities.SearchActivity;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.FontFitEditText;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.PdfHelper;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

import java.util.Locale;
import java.util.Objects;

/**
 * The fragment registers itself as the click listener for every button wired in initViews, so a
 * single onClick dispatches on the view id.
 */
public class PercentCalculatorFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "PercentCalcFragment";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Holds the host activity, set in onCreateView and used for toasts and the spinner adapters.
     */
    Context mContext = null;
    //personal variables
    SharedPreferences prefsDefault;
    private FrameLayout adContainerView;
    private ActivityResultLauncher<Intent> searchActivityLauncher;
    /**
     * Order matters: calculate treats spinner position 0 as subtraction and position 1 as
     * addition, so reordering this array would flip the sign of every step.
     */
    private static final String[] OPERATOR_OPTIONS = {"-", "+"};
    /**
     * Position 0 means a percentage of the running total and position 1 a plain number; calculate
     * reads these positions, not the displayed text.
     */
    private static final String[] TYPE_OPTIONS = {"%", "Num"};
    /**
     * Preference keys for the four input fields, written in internal number form by
     * savePreferences and read back by loadPreferences.
     */
    public static final String PERCENT_CALC_ORIGINAL = "percent_calc_original";
    public static final String PERCENT_CALC_VALUE1 = "percent_calc_value1";
    public static final String PERCENT_CALC_VALUE2 = "percent_calc_value2";
    public static final String PERCENT_CALC_VALUE3 = "percent_calc_value3";
    /**
     * Keys holding the selected spinner position of each step's operator and type, stored as ints.
     */
    public static final String PERCENT_CALC_OP1 = "percent_calc_op1";
    public static final String PERCENT_CALC_OP2 = "percent_calc_op2";
    public static final String PERCENT_CALC_OP3 = "percent_calc_op3";
    public static final String PERCENT_CALC_TYPE1 = "percent_calc_type1";
    public static final String PERCENT_CALC_TYPE2 = "percent_calc_type2";
    public static final String PERCENT_CALC_TYPE3 = "percent_calc_type3";

    /**
     * Menu item ids that onMenuItemSelected dispatches on; they must stay distinct from each
     * other.
     */
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_IMAGE_SEARCH = 11103;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;

    /**
     * Shared formatter obtained in onCreate and used for every parse and display conversion in
     * this fragment.
     */
    private LocaleNumberFormatter mFormatter;

    FontFitEditText editTextOriginalValue;
    FontFitEditText editTextValue1;
    FontFitEditText editTextValue2;
    FontFitEditText editTextValue3;
    Spinner spinnerOp1;
    Spinner spinnerOp2;
    Spinner spinnerOp3;
    Spinner spinnerType1;
    Spinner spinnerType2;
    Spinner spinnerType3;
    TextView textViewSteps;
    FontFitEditText editTextFinalResult;
    ImageButton btnClearOriginal;
    ImageButton btnMinusOriginal;
    ImageButton btnPlusOriginal;
    ImageButton btnClear1;
    ImageButton btnMinus1;
    ImageButton btnPlus1;
    ImageButton btnClear2;
    ImageButton btnMinus2;
    ImageButton btnPlus2;
    ImageButton btnClear3;
    ImageButton btnMinus3;
    ImageButton btnPlus3;
    Button buttonClear;
    Button buttonSend;
    Button btnCalculate;
    /**
     * Layout region that the download menu item renders into a PDF.
     */
    private LinearLayout captureLinearLayout;
    /**
     * True only while loadPreferences is writing restored values into the views; savePreferences
     * returns early meanwhile, so a save requested in the middle does not store a half-restored
     * form.
     */
    private boolean isLoading = false;

    /**
     * Runs the chain in order: each filled step uses the result of the previous one, and empty
     * steps are skipped without breaking the chain. For example, original 200 with step 1 minus 10
     * percent gives an adjustment of 20 and a total of 180; step 2 plus 5 as a number gives 185;
     * an empty step 3 leaves 185. Output goes to the steps text and the final field.
     */
    private void calculate() {
        try {
            String originalStr = editTextOriginalValue.getText().toString().trim();
            // An empty starting value stops the run with a toast and leaves the previous steps and
            // result untouched.
            if (originalStr.isEmpty()) {
                Toast.makeText(mContext, R.string.text_percent_enter_original, Toast.LENGTH_SHORT).show();
                return;
            }
            double currentResult = mFormatter.parseToDouble(originalStr);
            StringBuilder steps = new StringBuilder();
            // Each step line is built from formatted values, so the shown text uses the same
            // locale form as the input fields.
            steps.append(getString(R.string.text_percent_step_original)).append(": ").append(formatForDisplay(currentResult)).append("\n");

// 실행함수 1/3
            String value1Str = editTextValue1.getText().toString().trim();
            // Percentage steps take the percentage of the current running total, not of the
            // original value, so percentages compound across steps.
            if (!value1Str.isEmpty()) {
                double value1 = mFormatter.parseToDouble(value1Str);
                boolean isPercent1 = spinnerType1.getSelectedItemPosition() == 0;
                boolean isMinus1 = spinnerOp1.getSelectedItemPosition() == 0;
                // Example: a running total of 180 with 10 percent gives an adjustment of 18; with
                // type Num the value 10 is used as is.
                double adjustment = isPercent1 ? (currentResult * value1 / 100.0) : value1;
                String op1 = isMinus1 ? "-" : "+";
                double newResult = isMinus1 ? (currentResult - adjustment) : (currentResult + adjustment);
                String typeSymbol1 = isPercent1 ? "%" : "";
                steps.append(getString(R.string.text_percent_step_1)).append(": ")
                        .append(formatForDisplay(currentResult)).append(" ").append(op1).append(" ")
                        .append(formatForDisplay(value1)).append(typeSymbol1);
                // Only percentage steps show the computed amount in parentheses, as in "180 - 10%
                // (18) = 162".
                if (isPercent1) {
                    steps.append(" (").append(formatForDisplay(adjustment)).append(")");
                }
                steps.append(" = ").append(formatForDisplay(newResult)).append("\n");
                currentResult = newResult;
            }

// 실행함수 2/3
            String value2Str = editTextValue2.getText().toString().trim();
            // Same logic as step 1, applied to whatever step 1 left in currentResult.
            if (!value2Str.isEmpty()) {
                double value2 = mFormatter.parseToDouble(value2Str);
                boolean isPercent2 = spinnerType2.getSelectedItemPosition() == 0;
                boolean isMinus2 = spinnerOp2.getSelectedItemPosition() == 0;
                double adjustment = isPercent2 ? (currentResult * value2 / 100.0) : value2;
                String op2 = isMinus2 ? "-" : "+";
                double newResult = isMinus2 ? (currentResult - adjustment) : (currentResult + adjustment);
                String typeSymbol2 = isPercent2 ? "%" : "";
                steps.append(getString(R.string.text_percent_step_2)).append(": ")
                        .append(formatForDisplay(currentResult)).append(" ").append(op2).append(" ")
                        .append(formatForDisplay(value2)).append(typeSymbol2);
                if (isPercent2) {
                    steps.append(" (").append(formatForDisplay(adjustment)).append(")");
                }
                steps.append(" = ").append(formatForDisplay(newResult)).append("\n");
                currentResult = newResult;
            }

// 실행함수 3/3
            String value3Str = editTextValue3.getText().toString().trim();
            // Same logic as step 1, applied to the total left after steps 1 and 2.
            if (!value3Str.isEmpty()) {
                double value3 = mFormatter.parseToDouble(value3Str);
                boolean isPercent3 = spinnerType3.getSelectedItemPosition() == 0;
                boolean isMinus3 = spinnerOp3.getSelectedItemPosition() == 0;
                double adjustment = isPercent3 ? (currentResult * value3 / 100.0) : value3;
                String op3 = isMinus3 ? "-" : "+";
                double newResult = isMinus3 ? (currentResult - adjustment) : (currentResult + adjustment);
                String typeSymbol3 = isPercent3 ? "%" : "";
                steps.append(getString(R.string.text_percent_step_3)).append(": ")
                        .append(formatForDisplay(currentResult)).append(" ").append(op3).append(" ")
                        .append(formatForDisplay(value3)).append(typeSymbol3);
                if (isPercent3) {
                    steps.append(" (").append(formatForDisplay(adjustment)).append(")");
                }
                steps.append(" = ").append(formatForDisplay(newResult)).append("\n");
                currentResult = newResult;
            }

            // trim drops the newline appended after the last step line.
            textViewSteps.setText(steps.toString().trim());
            editTextFinalResult.setText(formatForDisplay(currentResult));

            // Inputs are saved only after a full successful run, so the stored values are exactly
            // those that produced the displayed result.
            savePreferences();
        } catch (NumberFormatException e) {
            Toast.makeText(mContext, R.string.text_percent_invalid_input, Toast.LENGTH_SHORT).show();
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Steps a field up or down by delta, treating an empty field as 0 and never going below 0. For
     * example, 2.5 with plus gives 3.5, 0.4 with minus gives 0, and -5 with plus gives 0 because
     * the result of -4 is clamped.
     */
    private void adjustValue(FontFitEditText et, int delta) {
        try {
            String input = Objects.requireNonNull(et.getText()).toString().trim();
            double value = input.isEmpty() ? 0.0 : mFormatter.parseToDouble(input);
            value = Math.max(0, value + delta);
            // Whole numbers are written through the long form so no decimal point appears; for
            // example, 3.0 shows as 3.
            if (value == (long) value) {
                et.setText(mFormatter.toLocale(String.valueOf((long) value)));
            } else {
                et.setText(formatForDisplay(value));
            }
        } catch (Exception e) {
            et.setText("0");
            Logger.e(LOG_TAG1, LOG_TAG2, "adjustValue error", e);
        }
    }

    /**
     * Empties every field and puts all spinners on position 0, which calculate reads as subtract
     * and percentage. It does not write preferences itself, though a changed spinner position can
     * trigger the save listener.
     */
    private void clearAll() {
        editTextOriginalValue.setText("");
        editTextValue1.setText("");
        editTextValue2.setText("");
        editTextValue3.setText("");

        spinnerOp1.setSelection(0);
        spinnerOp2.setSelection(0);
        spinnerOp3.setSelection(0);

        spinnerType1.setSelection(0);
        spinnerType2.setSelection(0);
        spinnerType3.setSelection(0);

        textViewSteps.setText(getString(R.string.text_percent_steps_placeholder));
        editTextFinalResult.setText("");
    }

    /**
     * Whole values within long range are shown without decimals, so 185.0 becomes 185. Other
     * values are printed with ten decimals in US format, so the separator is always a dot, and
     * trailing zeros are then cut: 2.5 gives 2.5000000000 and then 2.5, and 1/3 gives
     * 0.3333333333. The result is converted to the locale form last.
     */
    private String formatForDisplay(double value) {
        // The bound keeps the long cast exact: values of magnitude 2^63 or more, where the cast
        // saturates, take the decimal path instead.
        if (value == (long) value && Math.abs(value) < 9.223372036854776E18) {
            return mFormatter.toLocale(String.valueOf((long) value));
        }
        String formatted = String.format(Locale.US, "%.10f", value);
        // Stripping trailing zeros only removes fractional digits, because %.10f prints a decimal
        // point for finite values. A value like 2.00000000001 becomes 2.0000000000, then 2., then
        // 2.
        formatted = formatted.replaceAll("0+$", "");
        formatted = formatted.replaceAll("\\.$", "");
        return mFormatter.toLocale(formatted);
    }

    /**
     * Binds every view from the inflated layout and registers this fragment as the click handler.
     * It must run before setupSpinners and loadPreferences, which use these fields.
     */
    private void initViews(View view) {
        editTextOriginalValue = view.findViewById(R.id.editTextOriginalValue);
        editTextValue1 = view.findViewById(R.id.editTextValue1);
        editTextValue2 = view.findViewById(R.id.editTextValue2);
        editTextValue3 = view.findViewById(R.id.editTextValue3);

        spinnerOp1 = view.findViewById(R.id.spinnerOp1);
        spinnerOp2 = view.findViewById(R.id.spinnerOp2);
        spinnerOp3 = view.findViewById(R.id.spinnerOp3);

        spinnerType1 = view.findViewById(R.id.spinnerType1);
        spinnerType2 = view.findViewById(R.id.spinnerType2);
        spinnerType3 = view.findViewById(R.id.spinnerType3);

        textViewSteps = view.findViewById(R.id.textViewSteps);
        editTextFinalResult = view.findViewById(R.id.editTextFinalResult);

        btnClearOriginal = view.findViewById(R.id.btnClearOriginal);
        btnMinusOriginal = view.findViewById(R.id.btnMinusOriginal);
        btnPlusOriginal = view.findViewById(R.id.btnPlusOriginal);

        btnClear1 = view.findViewById(R.id.btnClear1);
        btnMinus1 = view.findViewById(R.id.btnMinus1);
        btnPlus1 = view.findViewById(R.id.btnPlus1);

        btnClear2 = view.findViewById(R.id.btnClear2);
        btnMinus2 = view.findViewById(R.id.btnMinus2);
        btnPlus2 = view.findViewById(R.id.btnPlus2);

        btnClear3 = view.findViewById(R.id.btnClear3);
        btnMinus3 = view.findViewById(R.id.btnMinus3);
        btnPlus3 = view.findViewById(R.id.btnPlus3);

        buttonClear = view.findViewById(R.id.buttonClear);
        buttonSend = view.findViewById(R.id.buttonSend);
        btnCalculate = view.findViewById(R.id.btnCalculate);
        captureLinearLayout = view.findViewById(R.id.capture_linear_layout);

        btnClearOriginal.setOnClickListener(this);
        btnMinusOriginal.setOnClickListener(this);
        btnPlusOriginal.setOnClickListener(this);

        btnClear1.setOnClickListener(this);
        btnMinus1.setOnClickListener(this);
        btnPlus1.setOnClickListener(this);

        btnClear2.setOnClickListener(this);
        btnMinus2.setOnClickListener(this);
        btnPlus2.setOnClickListener(this);

        btnClear3.setOnClickListener(this);
        btnMinus3.setOnClickListener(this);
        btnPlus3.setOnClickListener(this);

        buttonClear.setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        btnCalculate.setOnClickListener(this);

        // Only the four input fields get locale amount formatting; the final result field is
        // written only by calculate.
        applyLocaleFormatting(editTextOriginalValue);
        applyLocaleFormatting(editTextValue1);
        applyLocaleFormatting(editTextValue2);
        applyLocaleFormatting(editTextValue3);
    }

    private void applyLocaleFormatting(EditText editText) {
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

    /**
     * Restores saved inputs and converts stored strings to locale form; missing keys give empty
     * fields and spinner position 0. isLoading is reset in finally so that an exception here
     * cannot leave saving disabled.
     */
    private void loadPreferences() {
        isLoading = true;
        try {
            String original = prefsDefault.getString(PERCENT_CALC_ORIGINAL, "");
            editTextOriginalValue.setText(toLocaleFormat(original));

            String value1 = prefsDefault.getString(PERCENT_CALC_VALUE1, "");
            editTextValue1.setText(toLocaleFormat(value1));

            String value2 = prefsDefault.getString(PERCENT_CALC_VALUE2, "");
            editTextValue2.setText(toLocaleFormat(value2));

            String value3 = prefsDefault.getString(PERCENT_CALC_VALUE3, "");
            editTextValue3.setText(toLocaleFormat(value3));

            // These positions only take effect because setupSpinners has already attached the
            // adapters.
            spinnerOp1.setSelection(prefsDefault.getInt(PERCENT_CALC_OP1, 0));
            spinnerOp2.setSelection(prefsDefault.getInt(PERCENT_CALC_OP2, 0));
            spinnerOp3.setSelection(prefsDefault.getInt(PERCENT_CALC_OP3, 0));

            spinnerType1.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE1, 0));
            spinnerType2.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE2, 0));
            spinnerType3.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE3, 0));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } finally {
            isLoading = false;
        }
    }

    /**
     * Accepts only digits, dots and minus signs, so "1234.5" counts as internal while text with
     * grouping separators or a decimal comma does not; null and empty also count as internal.
     */
    private boolean isInternalFormat(String str) {
        if (str == null || str.isEmpty()) return true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the field's value in internal form for storage. It returns an empty string when the
     * field is empty or conversion throws, so a bad field is stored as empty instead of failing
     * the whole save.
     */
    private String toInternalFormat(FontFitEditText editText) {
        try {
            String input = Objects.requireNonNull(editText.getText()).toString().trim();
            if (input.isEmpty()) return "";
            return mFormatter.toInternal(input);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Internal text is converted straight to locale form, and any other stored text is first
     * normalised through toInternal; if either step throws, the raw stored text is returned
     * unchanged.
     */
    private String toLocaleFormat(String value) {
        try {
            if (value == null || value.trim().isEmpty()) return "";
            String trimmed = value.trim();
            if (isInternalFormat(trimmed)) {
                return mFormatter.toLocale(trimmed);
            } else {
                String intl = mFormatter.toInternal(trimmed);
                // A null or empty internal result yields an empty field.
                return intl != null && !intl.isEmpty() ? mFormatter.toLocale(intl) : "";
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "toLocaleFormat error: " + value, e);
            return value;
        }
    }

    /**
     * Only an OK result with data and a menu_id extra other than the -1 default is forwarded to
     * MainActivity; a cancelled search does nothing.
     */
    private void onSearchResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            int menuId = result.getData().getIntExtra("menu_id", -1);
            if (menuId != -1) {
                ((MainActivity) requireActivity()).handleSearchResult(menuId);
            }
        }
    }

    /**
     * Writes all four fields in internal form plus the six spinner positions through one editor,
     * committed with apply, which writes asynchronously.
     */
    private void savePreferences() {
        if (isLoading) {
            return;
        }

        try {
            SharedPreferences.Editor editor = prefsDefault.edit();
            editor.putString(PERCENT_CALC_ORIGINAL, toInternalFormat(editTextOriginalValue));
            editor.putString(PERCENT_CALC_VALUE1, toInternalFormat(editTextValue1));
            editor.putString(PERCENT_CALC_VALUE2, toInternalFormat(editTextValue2));
            editor.putString(PERCENT_CALC_VALUE3, toInternalFormat(editTextValue3));

            editor.putInt(PERCENT_CALC_OP1, spinnerOp1.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_OP2, spinnerOp2.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_OP3, spinnerOp3.getSelectedItemPosition());

            editor.putInt(PERCENT_CALC_TYPE1, spinnerType1.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_TYPE2, spinnerType2.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_TYPE3, spinnerType3.getSelectedItemPosition());

            editor.apply();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Needs a non-empty starting value and final result. The final result is filled only by
     * calculate and is not restored by loadPreferences, so sending after a fresh start or clearAll
     * shows the no-data toast. The message joins a title, the steps text and the final result.
     */
    private void sendResults() {
        try {
            String originalStr = Objects.requireNonNull(editTextOriginalValue.getText()).toString();
            String finalResultStr = Objects.requireNonNull(editTextFinalResult.getText()).toString();
            if (originalStr.isEmpty() || finalResultStr.isEmpty()) {
                Toast.makeText(mContext, R.string.text_percent_no_data, Toast.LENGTH_SHORT).show();
                return;
            }
            String steps = textViewSteps.getText().toString();
            String messageBody = getString(R.string.text_percent_calc_title) + "\n\n" +
                    steps + "\n" +
                    getString(R.string.text_percent_final_result) + ": " + finalResultStr;
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The same message goes into the subject, title and text, so a receiving app that
            // reads any one of them gets the full content.
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, messageBody);
            shareIntent.putExtra(Intent.EXTRA_TITLE, messageBody);
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.text_menu_send)));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * The container is looked up through requireView, so this must run in onViewCreated or later.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Posting defers banner creation to a later turn of the UI thread, after the view is
        // attached, so the container is in place when the banner manager receives it.
        adContainerView.post(this::showAdMobBanner);
    }

    // Creates the banner manager on first use, then shows the banner if ads are allowed
    private void showAdMobBanner() {
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * Menu items are supplied through a MenuProvider bound to the view lifecycle, so they are
     * present only while the view is resumed and are removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first leaves only the items added below in the menu.
                menu.clear();
                try {
                    // The PDF download item is offered only on API level Q and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE,
                                        CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menu.add(Menu.NONE, MENU_IMAGE_SEARCH, Menu.NONE,
                                    getString(R.string.text_search))
                            .setIcon(R.drawable.ic_search_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // The remove-ads item is hidden only when the stored purchase state is exactly
                    // "0"; a missing key reads as "NULL" and the item is shown.
                    if (!prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL").equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE,
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE,
                            CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                } else if (id == MENU_IMAGE_SEARCH) {
                    try {
                        Intent searchIntent = new Intent(requireActivity(), SearchActivity.class);
                        searchActivityLauncher.launch(searchIntent);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (id == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;
                } else if (id == MENU_DOWNLOAD) {
                    try {
                        PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                }
                // Unknown ids return false so the activity or other providers can handle them.
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * All three operator spinners share one adapter and all three type spinners share another. The
     * adapters are attached here, before loadPreferences restores positions.
     */
    private void setupSpinners() {
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, OPERATOR_OPTIONS);
        operatorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerOp1.setAdapter(operatorAdapter);
        spinnerOp2.setAdapter(operatorAdapter);
        spinnerOp3.setAdapter(operatorAdapter);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, TYPE_OPTIONS);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerType1.setAdapter(typeAdapter);
        spinnerType2.setAdapter(typeAdapter);
        spinnerType3.setAdapter(typeAdapter);
        spinnerOp1.setSelection(0);
        spinnerOp2.setSelection(0);
        spinnerOp3.setSelection(0);
        spinnerType1.setSelection(0);
        spinnerType2.setSelection(0);
        spinnerType3.setSelection(0);
        // Any operator or type change saves the whole form, not just the spinner that changed.
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                savePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        spinnerOp1.setOnItemSelectedListener(spinnerListener);
        spinnerOp2.setOnItemSelectedListener(spinnerListener);
        spinnerOp3.setOnItemSelectedListener(spinnerListener);
        spinnerType1.setOnItemSelectedListener(spinnerListener);
        spinnerType2.setOnItemSelectedListener(spinnerListener);
        spinnerType3.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * Dispatches on the view id: clear buttons empty one field, minus and plus buttons step a
     * field by one through adjustValue, and the three bottom buttons clear everything, share, or
     * calculate.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClearOriginal) {
            editTextOriginalValue.setText("");
        } else if (id == R.id.btnMinusOriginal) {
            adjustValue(editTextOriginalValue, -1);
        } else if (id == R.id.btnPlusOriginal) {
            adjustValue(editTextOriginalValue, 1);
        } else if (id == R.id.btnClear1) {
            editTextValue1.setText("");
        } else if (id == R.id.btnMinus1) {
            adjustValue(editTextValue1, -1);
        } else if (id == R.id.btnPlus1) {
            adjustValue(editTextValue1, 1);
        } else if (id == R.id.btnClear2) {
            editTextValue2.setText("");
        } else if (id == R.id.btnMinus2) {
            adjustValue(editTextValue2, -1);
        } else if (id == R.id.btnPlus2) {
            adjustValue(editTextValue2, 1);
        } else if (id == R.id.btnClear3) {
            editTextValue3.setText("");
        } else if (id == R.id.btnMinus3) {
            adjustValue(editTextValue3, -1);
        } else if (id == R.id.btnPlus3) {
            adjustValue(editTextValue3, 1);
        } else if (id == R.id.buttonClear) {
            clearAll();
        } else if (id == R.id.buttonSend) {
            sendResults();
        } else if (id == R.id.btnCalculate) {
            calculate();
        }
    }

    /**
     * The result launcher is registered during creation, as the activity result API requires, and
     * the formatter is fetched once for the fragment's lifetime.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // The consent manager is only queried for logging here; the banner manager decides later
        // whether to show ads.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        searchActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onSearchResult);
        mFormatter = LocaleNumberFormatter.getInstance();
    }

    /**
     * Inflates the layout, then binds views, attaches adapters, restores saved input and adds the
     * menu, in an order where views exist before the adapters and the adapters exist before saved
     * positions are restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_percent_calculator, container, false);
        mContext = requireActivity();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        initViews(view);
        setupSpinners();
        loadPreferences();
        setupMenu();

        return view;
    }

    /**
     * The banner manager is created lazily in a posted callback, so it can still be null here.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    /**
     * Each resume re-applies the activity's default theme, title and drawer selection for this
     * screen and logs a screen view before resuming the banner.
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView(
                "CALC_PercentCalcFragment", "CALC_PercentCalcFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_20));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_20);
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    /**
     * Ad setup runs here rather than in onCreateView because setupAdMob reads the container
     * through requireView.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        setupAdMob();
    }
}
