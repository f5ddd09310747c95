/*
 * Compares up to five offers, each a quantity and a price typed into a row of decimal fields, to
 * show which costs least and most per unit. While the user types, a text watcher on all ten fields
 * reruns a live analysis that labels the rows with the largest and smallest quantity and price.
 * The calculate button divides price by quantity per row, shows the per-unit and per-ten-unit
 * costs, colours the cheapest row blue and the dearest red, reveals the result area and saves all
 * ten fields to the default shared preferences. The fields are refilled from those preferences
 * once per view. The options menu offers a PDF export of the capture layout, a shop, ad removal
 * and sharing, and a banner ad is shown in its container.
 */
package com.evlavan.SmartCalculator.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activities.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.FontFitEditText;
import com.evlavan.SmartCalculator.utils.FontFitTextView;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.PdfHelper;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements View.OnClickListener for the five per-row clear buttons only; the calculate and
 * clear-all buttons use their own lambdas.
 */
public class QuantityCalculatorFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "QuantityCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Application context, set in onViewCreated and used only to get the default shared
     * preferences.
     */
    Context mContext = null;

    /**
     * Row i (1 to 5) is the pair quantityi/pricei; the index-based loops below map array slot i-1
     * to these fields in the same order.
     */
    private FontFitEditText quantity1, quantity2, quantity3, quantity4, quantity5;
    private FontFitEditText price1, price2, price3, price4, price5;

    /**
     * Per-row outputs: inputN gets the live quantity/price labels from analyzeInputs, price1unitN
     * and price10unitN the per-unit and per-ten-unit costs, and analysisN the cheapest/dearest
     * label from calculatePrices.
     */
    private FontFitTextView input1, input2, input3, input4, input5;
    private FontFitTextView price1unit1, price1unit2, price1unit3, price1unit4, price1unit5;
    private FontFitTextView price10unit1, price10unit2, price10unit3, price10unit4, price10unit5;
    private FontFitTextView analysis1, analysis2, analysis3, analysis4, analysis5;

    private LinearLayout capture_linear_layout02;
    /**
     * Result area: GONE when a new view first starts, VISIBLE after each calculation, INVISIBLE
     * after clear-all.
     */
    private LinearLayout linearLayoutResult;

    private ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03, imageButtonClear04, imageButtonClear05;
    SharedPreferences prefsDefault;

    /**
     * Stateless static filter, so one instance is shared by all ten fields; see filterDecimalInput
     * for the accepted text shape.
     */
    InputFilter decimal2Filter = QuantityCalculatorFragment::filterDecimalInput;

    /**
     * Item ids matched in onMenuItemSelected; any other id returns false there.
     */
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;

    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_ONLINE_SHOP = 11004;

    private FrameLayout adContainerView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private LocaleNumberFormatter localeFormatter;
    private AdmobBannerManager bannerAdManager;

    /**
     * Recreated on every onStart and removed from all ten fields in onStop, so stop/start cycles
     * do not stack watchers on a field.
     */
    private TextWatcher textWatcher;
    /**
     * True once the fields have been filled from preferences for the current view; onDestroyView
     * resets it so the next view reloads them, while a plain stop/start keeps the typed text.
     */
    private boolean preferencesLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        return inflater.inflate(R.layout.fragment_quantity_calculator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        this.mContext = requireActivity().getApplicationContext();
        // prefsDefault is read by the menu and by load/save, so it is set before setupMenu runs.
        this.prefsDefault = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        // Both need the view: the menu provider is bound to getViewLifecycleOwner and setupAdMob
        // calls requireView, so these cannot move to onCreate.
        setupMenu();
        setupAdMob();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Fetched before the watchers and loadPreferences below, because loading text fires
        // analyzeInputs, which parses through this formatter.
        localeFormatter = LocaleNumberFormatter.getInstance();

        // All views are looked up again on each onStart, so the fields always point at the current
        // view.
        quantity1 = requireView().findViewById(R.id.quantity1);
        quantity2 = requireView().findViewById(R.id.quantity2);
        quantity3 = requireView().findViewById(R.id.quantity3);
        quantity4 = requireView().findViewById(R.id.quantity4);
        quantity5 = requireView().findViewById(R.id.quantity5);

        price1 = requireView().findViewById(R.id.price1);
        price2 = requireView().findViewById(R.id.price2);
        price3 = requireView().findViewById(R.id.price3);
        price4 = requireView().findViewById(R.id.price4);
        price5 = requireView().findViewById(R.id.price5);

        // Filter阻擋 2位小數
        quantity1.setFilters(new InputFilter[]{ decimal2Filter });
        quantity2.setFilters(new InputFilter[]{ decimal2Filter });
        quantity3.setFilters(new InputFilter[]{ decimal2Filter });
        quantity4.setFilters(new InputFilter[]{ decimal2Filter });
        quantity5.setFilters(new InputFilter[]{ decimal2Filter });

        price1.setFilters(new InputFilter[]{ decimal2Filter });
        price2.setFilters(new InputFilter[]{ decimal2Filter });
        price3.setFilters(new InputFilter[]{ decimal2Filter });
        price4.setFilters(new InputFilter[]{ decimal2Filter });
        price5.setFilters(new InputFilter[]{ decimal2Filter });

        // 套用全局 NumberInputFilter
        setupNumberInputFilter(quantity1);
        setupNumberInputFilter(quantity2);
        setupNumberInputFilter(quantity3);
        setupNumberInputFilter(quantity4);
        setupNumberInputFilter(quantity5);

        setupNumberInputFilter(price1);
        setupNumberInputFilter(price2);
        setupNumberInputFilter(price3);
        setupNumberInputFilter(price4);
        setupNumberInputFilter(price5);

        input1 = requireView().findViewById(R.id.input1);
        input2 = requireView().findViewById(R.id.input2);
        input3 = requireView().findViewById(R.id.input3);
        input4 = requireView().findViewById(R.id.input4);
        input5 = requireView().findViewById(R.id.input5);

        price1unit1 = requireView().findViewById(R.id.price1unit1);
        price1unit2 = requireView().findViewById(R.id.price1unit2);
        price1unit3 = requireView().findViewById(R.id.price1unit3);
        price1unit4 = requireView().findViewById(R.id.price1unit4);
        price1unit5 = requireView().findViewById(R.id.price1unit5);

        price10unit1 = requireView().findViewById(R.id.price10unit1);
        price10unit2 = requireView().findViewById(R.id.price10unit2);
        price10unit3 = requireView().findViewById(R.id.price10unit3);
        price10unit4 = requireView().findViewById(R.id.price10unit4);
        price10unit5 = requireView().findViewById(R.id.price10unit5);

        analysis1 = requireView().findViewById(R.id.analysis1);
        analysis2 = requireView().findViewById(R.id.analysis2);
        analysis3 = requireView().findViewById(R.id.analysis3);
        analysis4 = requireView().findViewById(R.id.analysis4);
        analysis5 = requireView().findViewById(R.id.analysis5);

        imageButtonClear01 = requireView().findViewById(R.id.imageButtonClear01);
        imageButtonClear02 = requireView().findViewById(R.id.imageButtonClear02);
        imageButtonClear03 = requireView().findViewById(R.id.imageButtonClear03);
        imageButtonClear04 = requireView().findViewById(R.id.imageButtonClear04);
        imageButtonClear05 = requireView().findViewById(R.id.imageButtonClear05);

        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear03.setOnClickListener(this);
        imageButtonClear04.setOnClickListener(this);
        imageButtonClear05.setOnClickListener(this);

        linearLayoutResult = requireView().findViewById(R.id.linearLayoutResult);
        // Hidden only on the first start of a view; after a stop/start the area keeps whatever
        // visibility the last calculate or clear set.
        if (!preferencesLoaded)
            linearLayoutResult.setVisibility(View.GONE); // 初始隱藏結果區塊

        // Each keystroke in any of the ten fields reruns analyzeInputs, which re-parses all ten;
        // beforeTextChanged and afterTextChanged do nothing.
        textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                analyzeInputs();
            }
            @Override public void afterTextChanged(Editable s) {}
        };

        // Attached before loadPreferences runs, so the restored values fire the watcher and the
        // live labels appear without typing.
        quantity1.addTextChangedListener(textWatcher);
        quantity2.addTextChangedListener(textWatcher);
        quantity3.addTextChangedListener(textWatcher);
        quantity4.addTextChangedListener(textWatcher);
        quantity5.addTextChangedListener(textWatcher);

        price1.addTextChangedListener(textWatcher);
        price2.addTextChangedListener(textWatcher);
        price3.addTextChangedListener(textWatcher);
        price4.addTextChangedListener(textWatcher);
        price5.addTextChangedListener(textWatcher);

        ((Button) requireView().findViewById(R.id.btnCalculate))
                .setOnClickListener(v -> calculatePrices());
        ((Button) requireView().findViewById(R.id.btnClear))
                .setOnClickListener(v -> ClearAll());

        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);

        if (!preferencesLoaded) {
            loadPreferences();
            preferencesLoaded = true;
        }
    }

    //設定ADMOB TYPE
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // post queues showBannerAd on the UI thread to run after the current work instead of
        // inside onViewCreated.
        adContainerView.post(this::showBannerAd);
    }

    /**
     * Called after setFilters in onStart; the 2 passed to the helper matches the two-decimal limit
     * enforced by filterDecimalInput.
     */
    private void setupNumberInputFilter(FontFitEditText editText) {
        EditTextLocaleHelper.applyAmountFormat(editText, 2); // 每個輸入框只允許 2 小數位
    }

    // 計算每單位與每10單位的價格，並標示最高與最低
    private void calculatePrices() {
        // Reads all ten fields again instead of reusing analyzeInputs' results; both parse the
        // same way but differ in which rows they accept.
        Logger.d(LOG_TAG1, LOG_TAG2, "calculatePrices()");

        // 用來儲存每個輸入的有效性
        boolean[] isQuantityValid = new boolean[5];
        boolean[] isPriceValid = new boolean[5];

        // 解析數量與價格，並更新有效性
        float[] quantities = new float[5];
        float[] prices = new float[5];

        // Each call writes the validity of its own slot; a blank or unparsable field leaves NaN in
        // quantities or prices and false in the matching slot.
        quantities[0] = parseFloatWithCheck(quantity1.getText().toString(), isQuantityValid, 0);
        quantities[1] = parseFloatWithCheck(quantity2.getText().toString(), isQuantityValid, 1);
        quantities[2] = parseFloatWithCheck(quantity3.getText().toString(), isQuantityValid, 2);
        quantities[3] = parseFloatWithCheck(quantity4.getText().toString(), isQuantityValid, 3);
        quantities[4] = parseFloatWithCheck(quantity5.getText().toString(), isQuantityValid, 4);

        prices[0] = parseFloatWithCheck(price1.getText().toString(), isPriceValid, 0);
        prices[1] = parseFloatWithCheck(price2.getText().toString(), isPriceValid, 1);
        prices[2] = parseFloatWithCheck(price3.getText().toString(), isPriceValid, 2);
        prices[3] = parseFloatWithCheck(price4.getText().toString(), isPriceValid, 3);
        prices[4] = parseFloatWithCheck(price5.getText().toString(), isPriceValid, 4);

        // 根據有效性計算最大與最小單價
        float maxPrice1Unit = Float.MIN_VALUE, minPrice1Unit = Float.MAX_VALUE;
        // An index stays -1 when no row qualifies, so the tagging loop below then matches no row
        // and every analysis cell shows "-".
        int maxPrice1UnitIndex = -1, minPrice1UnitIndex = -1;

        // 每單位與每10單位的價格
        float[] price1Units = new float[5];
        float[] price10Units = new float[5];

        for (int i = 0; i < 5; i++) {
            // A row is used only when both its quantity and its price parse and the quantity is
            // not zero. A row with just one of the two filled counts as empty and shows "-".
            if (isQuantityValid[i] && isPriceValid[i] && quantities[i] != 0) {
                // 只有當輸入值有效時才進行計算
                float price1Unit = prices[i] / quantities[i];
                // Example: quantity 4 and price 10 give 2.5 per unit and 25 per ten units;
                // quantity 5 and price 10 give 2.0 and 20, so the second row would be the cheaper
                // one.
                price1Units[i] = price1Unit;
                price10Units[i] = price1Unit * 10;

                // 找出最大與最小價格
                if (price1Unit > maxPrice1Unit) {
                    maxPrice1Unit = price1Unit;
                    maxPrice1UnitIndex = i;
                }

                // Both comparisons are strict, so among rows with equal unit price the first one
                // keeps the tag.
                if (price1Unit < minPrice1Unit) {
                    minPrice1Unit = price1Unit;
                    minPrice1UnitIndex = i;
                }
            } else {
                // 無效的輸入設為 NaN，這樣後續的顯示會跳過這些數字
                price1Units[i] = Float.NaN;
                price10Units[i] = Float.NaN;
            }
        }

        // 設定分析標籤與顏色
        String[] priceTags = new String[5];
        String[] analysisTexts = new String[5];

        for (int i = 0; i < 5; i++) {
            priceTags[i] = "";
            analysisTexts[i] = "";

            if (i == maxPrice1UnitIndex) {
                priceTags[i] = "Highest";  // 表示最貴
                analysisTexts[i] = getString(R.string.text_quantity_21); // 最貴
            }

            // Checked after the highest case, so when only one row is valid it is both max and min
            // and ends tagged Lowest with the cheapest text; with two rows of equal unit price the
            // first row is both and shows Lowest, and the other is untagged.
            if (i == minPrice1UnitIndex) {
                priceTags[i] = "Lowest";   // 表示最便宜
                analysisTexts[i] = getString(R.string.text_quantity_22); // 最便宜
            }

            // Rows that are neither extreme, including rows skipped as invalid, show "-" in black.
            if (analysisTexts[i].isEmpty()) {
                analysisTexts[i] = "-";
            }
        }

        // 設定標籤與顏色
        setPriceText(price1unit1, price1Units[0], priceTags[0]);
        // Each row passes the same tag to its three cells, so the per-unit cost, the per-ten cost
        // and the label share one colour.
        setPriceText(price10unit1, price10Units[0], priceTags[0]);
        setAnalysisText(analysis1, analysisTexts[0], priceTags[0]);

        setPriceText(price1unit2, price1Units[1], priceTags[1]);
        setPriceText(price10unit2, price10Units[1], priceTags[1]);
        setAnalysisText(analysis2, analysisTexts[1], priceTags[1]);

        setPriceText(price1unit3, price1Units[2], priceTags[2]);
        setPriceText(price10unit3, price10Units[2], priceTags[2]);
        setAnalysisText(analysis3, analysisTexts[2], priceTags[2]);

        setPriceText(price1unit4, price1Units[3], priceTags[3]);
        setPriceText(price10unit4, price10Units[3], priceTags[3]);
        setAnalysisText(analysis4, analysisTexts[3], priceTags[3]);

        setPriceText(price1unit5, price1Units[4], priceTags[4]);
        setPriceText(price10unit5, price10Units[4], priceTags[4]);
        setAnalysisText(analysis5, analysisTexts[4], priceTags[4]);

        // 顯示結果區塊
        linearLayoutResult.setVisibility(View.VISIBLE);

        // Saving after every calculation is what lets loadPreferences restore the rows in a later
        // view; the row clear buttons also reach this through calculatePrices.
        savePreferences();
    }
    /**無效的值通常出現在輸入欄位中沒有填寫或填寫了非數字的值。如果你嘗試解析這些值，parseFloat 會丟出
     NumberFormatException。你不能真正「忽略」部分數字，但你可以選擇不對無效的輸入進行計算或顯示，
     這樣最終結果將只會針對有效輸入進行計算。
     在這個方法中，我們會對每個輸入欄位進行檢查，確保輸入有效，若無效則跳過該輸入進行計算，
     這樣不會因為無效數據而中斷整個計算過程，也能提供相對應的顯示結果。
     透過 isValid 陣列追蹤哪個數字是有效的。
     對於無效的數字，我們設為 Float.NaN，這樣在後續計算時不會影響到結果。
     顯示時，我們只會顯示有效數字，並確保外觀的一致性。**/
    private float parseFloatWithCheck(String input, boolean[] isValid, int index) {
        Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() value=" + input);
        // Blank covers whitespace-only text; the field is then invalid and NaN is returned without
        // reaching the formatter.
        if (input == null || input.trim().isEmpty()) {
            isValid[index] = false;
            return Float.NaN;
        }
        try {
            // The locale text is converted by toInternal first, and its result is what
            // Float.parseFloat sees; only a NumberFormatException from either step is caught
            // below.
            input = localeFormatter.toInternal(input);
            Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() internal=" + input);
            // A lone "." passes filterDecimalInput but, if it reaches Float.parseFloat unchanged,
            // throws and marks the field invalid; "5." and ".5" parse as 5 and 0.5.
            float value = Float.parseFloat(input);
            isValid[index] = true;
            return value;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() NumberFormatException: " + e.getMessage());
            isValid[index] = false;
            return Float.NaN;
        }
    }

    /**
     * Ranks quantities and prices independently of each other, so a row with only a quantity
     * filled still gets quantity labels, and a zero quantity counts as the smallest instead of
     * being skipped as in calculatePrices.
     */
    private void analyzeInputs() {
        Logger.d(LOG_TAG1, LOG_TAG2, "analyzeInputs()");
        // 解析數量與價格，並更新有效性
        boolean[] isQuantityValid = new boolean[5];
        boolean[] isPriceValid = new boolean[5];

        float[] quantities = new float[5];
        float[] prices = new float[5];

        quantities[0] = parseFloatWithCheck(quantity1.getText().toString(), isQuantityValid, 0);
        quantities[1] = parseFloatWithCheck(quantity2.getText().toString(), isQuantityValid, 1);
        quantities[2] = parseFloatWithCheck(quantity3.getText().toString(), isQuantityValid, 2);
        quantities[3] = parseFloatWithCheck(quantity4.getText().toString(), isQuantityValid, 3);
        quantities[4] = parseFloatWithCheck(quantity5.getText().toString(), isQuantityValid, 4);

        prices[0] = parseFloatWithCheck(price1.getText().toString(), isPriceValid, 0);
        prices[1] = parseFloatWithCheck(price2.getText().toString(), isPriceValid, 1);
        prices[2] = parseFloatWithCheck(price3.getText().toString(), isPriceValid, 2);
        prices[3] = parseFloatWithCheck(price4.getText().toString(), isPriceValid, 3);
        prices[4] = parseFloatWithCheck(price5.getText().toString(), isPriceValid, 4);

        // 初始化最大與最小值
        float maxQuantity = -Float.MAX_VALUE;
        // Starting from -Float.MAX_VALUE and Float.MAX_VALUE lets the first valid value win both
        // comparisons, including zero.
        float minQuantity = Float.MAX_VALUE;
        float maxPrice = -Float.MAX_VALUE;
        float minPrice = Float.MAX_VALUE;

        int maxQuantityIndex = -1;
        int minQuantityIndex = -1;
        int maxPriceIndex = -1;
        int minPriceIndex = -1;

        // 找出最大與最小數量和價格
        for (int i = 0; i < 5; i++) {
            // Strict comparisons: on ties the earliest row keeps the label, and a lone valid value
            // is both max and min, so its row gets both labels.
            if (isQuantityValid[i] && quantities[i] > maxQuantity) {
                maxQuantity = quantities[i];
                maxQuantityIndex = i;
            }

            if (isQuantityValid[i] && quantities[i] < minQuantity) {
                minQuantity = quantities[i];
                minQuantityIndex = i;
            }

            if (isPriceValid[i] && prices[i] > maxPrice) {
                maxPrice = prices[i];
                maxPriceIndex = i;
            }

            if (isPriceValid[i] && prices[i] < minPrice) {
                minPrice = prices[i];
                minPriceIndex = i;
            }
        }

        // 分析結果字串
        FontFitTextView[] inputTextViews = {input1, input2, input3, input4, input5};

        // Labels accumulate in a fixed order (largest quantity, smallest quantity, highest price,
        // lowest price), so one row can show up to four; example: quantities 3 and 5 with prices 6
        // and 6 give row 2 the largest-quantity label and row 1 the smallest-quantity label plus
        // both price labels, since equal prices leave row 1 holding max and min.
        for (int i = 0; i < inputTextViews.length; i++) {
            String analysisText = "";

            // 根據各種條件累加分析文字
            if (i == maxQuantityIndex) {
                // Large quantity and low price are shown in blue, small quantity and high price in
                // red, matching the cheap/dear colours used by setPriceText.
                analysisText += "<font color=\"#2196F3\">" + getString(R.string.text_quantity_12) + " </font>";
            }
            if (i == minQuantityIndex) {
                analysisText += "<font color=\"#F44336\">" + getString(R.string.text_quantity_11) + " </font>";
            }
            if (i == maxPriceIndex) {
                analysisText += "<font color=\"#F44336\">" + getString(R.string.text_quantity_13) + " </font>";
            }
            if (i == minPriceIndex) {
                analysisText += "<font color=\"#2196F3\">" + getString(R.string.text_quantity_14) + " </font>";
            }

            if (analysisText.isEmpty()) {
                analysisText = "-";
            }

            // Html.fromHtml turns the font tags into coloured spans for the text view.
            Spanned spannedHtml = Html.fromHtml(analysisText, Html.FROM_HTML_MODE_LEGACY);
            inputTextViews[i].setText(spannedHtml);
        }
    }

    /*** 儲存Preferences ***/
    private void savePreferences() {
        // Stores the raw field text, not parsed numbers, under one key per field; the keys must
        // match those read in loadPreferences.
        Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");
        SharedPreferences.Editor editor = prefsDefault.edit();

        editor.putString("preference_input_pq_quantity1", quantity1.getText().toString());
        editor.putString("preference_input_pq_quantity2", quantity2.getText().toString());
        editor.putString("preference_input_pq_quantity3", quantity3.getText().toString());
        editor.putString("preference_input_pq_quantity4", quantity4.getText().toString());
        editor.putString("preference_input_pq_quantity5", quantity5.getText().toString());

        editor.putString("preference_input_pq_price1", price1.getText().toString());
        editor.putString("preference_input_pq_price2", price2.getText().toString());
        editor.putString("preference_input_pq_price3", price3.getText().toString());
        editor.putString("preference_input_pq_price4", price4.getText().toString());
        editor.putString("preference_input_pq_price5", price5.getText().toString());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no success result is reported here.
        editor.apply();
    }

    /*** 載入Preferences ***/
    private void loadPreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");
        // Missing keys default to empty text. Each setText fires the text watcher added in
        // onStart, so analyzeInputs runs once per field as values are restored.
        quantity1.setText(prefsDefault.getString("preference_input_pq_quantity1", ""));
        quantity2.setText(prefsDefault.getString("preference_input_pq_quantity2", ""));
        quantity3.setText(prefsDefault.getString("preference_input_pq_quantity3", ""));
        quantity4.setText(prefsDefault.getString("preference_input_pq_quantity4", ""));
        quantity5.setText(prefsDefault.getString("preference_input_pq_quantity5", ""));

        price1.setText(prefsDefault.getString("preference_input_pq_price1", ""));
        price2.setText(prefsDefault.getString("preference_input_pq_price2", ""));
        price3.setText(prefsDefault.getString("preference_input_pq_price3", ""));
        price4.setText(prefsDefault.getString("preference_input_pq_price4", ""));
        price5.setText(prefsDefault.getString("preference_input_pq_price5", ""));
    }

    /*** OptionsMenu 涵式By的對象執行 ***/
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears the whole menu before adding this screen's items, so rebuilding it does
                // not duplicate them.
                menu.clear();

                try {
                    // The PDF download item is only offered on Android 10 (API 29) and later.
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    menu.add(0, MENU_ONLINE_SHOP, 0, CommonUtils.stringFirstUpper(getString(R.string.text_online_shop)))
                            .setIcon(R.drawable.ic_shopping_cart_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // 尚未購買免廣告時才顯示移除廣告選單
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // The stored state defaults to "NULL", so the remove-ads item is shown unless
                    // the preference holds exactly "0".
                    if(!inAppAdsfreePurchaseState.equals("0"))
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();

                if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;

                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;

                } else if (itemId == MENU_DOWNLOAD) {
                    try {
                        // Exports capture_linear_layout02 through PdfHelper; an exception is
                        // logged and the item still counts as handled.
                        PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;

                } else if (itemId == MENU_ONLINE_SHOP) {
                    Intent intent = new Intent(requireActivity(), WorldOnlineShopActivity.class);
                    startActivity(intent);
                    return true;

                }
                // Unhandled ids return false so the activity or other providers can handle them.
                return false;
            }
        };
        // Bound to the view lifecycle at RESUMED, so the items are added while this view is
        // resumed and removed when it drops below that state.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    private void ClearAll() {
        Logger.d(LOG_TAG1, LOG_TAG2, "ClearAll()");
        try {
            // Each setText("") fires the watcher, so analyzeInputs runs ten times and leaves every
            // input label at "-".
            quantity1.setText("");
            quantity2.setText("");
            quantity3.setText("");
            quantity4.setText("");
            quantity5.setText("");

            price1.setText("");
            price2.setText("");
            price3.setText("");
            price4.setText("");
            price5.setText("");
            // Saving the empty fields means the next view also starts empty; the result area then
            // becomes INVISIBLE, which keeps its space, unlike the GONE used on a view's first
            // start.
            savePreferences();

            // 隱藏結果區塊
            linearLayoutResult.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        ((MainActivity)requireActivity()).resetToDefaultTheme();
        // Runs on every resume, so the screen view is logged each time the user returns, along
        // with resetting the theme, title and drawer selection.
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_QuantityCalculatorFragment", "CALC_QuantityCalculatorFragment");
        ((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_15));
        ((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_15);

        // The banner manager exists only once the posted showBannerAd has run, hence the null
        // checks here and in onPause and onDestroy.
        if(bannerAdManager != null)
            bannerAdManager.resume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clears one row and recalculates at once, which also shows the result area and saves the
        // now-empty row.
        if (id == R.id.imageButtonClear01) {
            quantity1.setText("");
            price1.setText("");
            calculatePrices();

        } else if (id == R.id.imageButtonClear02) {
            quantity2.setText("");
            price2.setText("");
            calculatePrices();

        } else if (id == R.id.imageButtonClear03) {
            quantity3.setText("");
            price3.setText("");
            calculatePrices();

        } else if (id == R.id.imageButtonClear04) {
            quantity4.setText("");
            price4.setText("");
            calculatePrices();

        } else if (id == R.id.imageButtonClear05) {
            quantity5.setText("");
            price5.setText("");
            calculatePrices();

        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        // Null until the first onStart; removing it here pairs with the fresh watcher added in
        // each onStart.
        if (textWatcher != null)
            for (FontFitEditText field : new FontFitEditText[]{quantity1, quantity2, quantity3, quantity4, quantity5, price1, price2, price3, price4, price5})
                field.removeTextChangedListener(textWatcher);
        super.onStop();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if(bannerAdManager != null)
            bannerAdManager.pause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        preferencesLoaded = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if(bannerAdManager != null)
            bannerAdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    // 設置格式化的文本
    private void setPriceText(FontFitTextView textView, float value, String tag) {
        Logger.d(LOG_TAG1, LOG_TAG2, "setPriceText()");
        String formattedText;
        String color = "#000000"; // 預設顏色

        // Colour comes from the tag: "Highest" red, "Lowest" blue, anything else black.
        if ("Highest".equals(tag)) {
            color = "#F44336"; // 紅色
        } else if ("Lowest".equals(tag)) {
            color = "#2196F3"; // 藍色
        }

        // 設置格式化文本
        if (Float.isNaN(value)) {
            formattedText = "-"; // 如果是無效值，則顯示為"-"

        } else {
            // Fixed at two decimals in the device locale; example: 2.5 becomes "2.50" in an
            // English locale and "2,50" in a German one.
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            formattedText = numberFormat.format(value);
        }

        // The number is wrapped in a font tag and parsed with Html.fromHtml to colour it.
        textView.setText(Html.fromHtml("<font color=\"" + color + "\">" + formattedText + "</font>", Html.FROM_HTML_MODE_LEGACY));
    }

    // 設置分析文本
    private void setAnalysisText(FontFitTextView textView, String analysisText, String tag) {
        Logger.d(LOG_TAG1, LOG_TAG2, "setAnalysisText()");
        String color = "#000000"; // 預設顏色

        // Same colour rule as setPriceText; the text is already resolved by calculatePrices to a
        // string resource or "-".
        if ("Highest".equals(tag)) {
            color = "#F44336"; // 紅色
        } else if ("Lowest".equals(tag)) {
            color = "#2196F3"; // 藍色
        }

        textView.setText(Html.fromHtml("<font color=\"" + color + "\">" + analysisText + "</font>", Html.FROM_HTML_MODE_LEGACY));
    }

    private void showBannerAd() {
        // Created on the first call only; later calls reuse the same manager and just ask it to
        // show the banner again.
        if(bannerAdManager == null)
            bannerAdManager = new AdmobBannerManager(this, adContainerView,
                    "ca-app-pub-0000000000000000/0000000000");
        bannerAdManager.showBannerIfAllowed();
    }

    /**
     * InputFilter contract: returning null keeps the edit as typed, returning "" drops the
     * inserted text.
     */
    private static CharSequence filterDecimalInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Builds the text the field would hold after the edit by splicing the whole source between
        // dstart and dend; example: dest "12.3" with "4" typed at the end gives "12.34", accepted,
        // while a further "5" gives "12.345", rejected.
        String inputText = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());

        // The comma test looks at the whole source, so pasting "1,5" is dropped entirely.
        if (source.toString().contains(",")) {
            // 如果用戶嘗試輸入 "," 則禁止
            return "";
        }

        // The pattern allows ASCII digits with at most one point and up to two digits after it,
        // and ".5" passes; empty text matches, so clearing a field always passes, and there is no
        // sign, so negative numbers cannot be typed.
        if (!inputText.matches("^\\d*(\\.\\d{0,2})?$")) {
            // 僅允許整數或小數，且小數點後不超過兩位
            return "";
        }

        if ((inputText.length() - inputText.replace(".", "").length()) > 1) {
            // 只允許一個小數點
            return "";
        }
        return null;
    }

}
