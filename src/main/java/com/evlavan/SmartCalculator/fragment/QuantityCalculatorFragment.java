/*
 * Compares up to five quantity and price pairs: each row's price divided by its quantity gives a
 * per-unit and a ten-unit price, and the rows with the highest and lowest unit price are tagged in
 * color. Typing in any field reruns analyzeInputs, which tags the largest and smallest quantity
 * and the dearest and cheapest price. The calculate and row-clear buttons run calculatePrices,
 * which fills the result columns, evens out their font sizes after layout and saves the raw input
 * text to default SharedPreferences. Views are bound again in every onStart, but the watchers and
 * the saved values are attached once per view, guarded by inputsSetUp, which onDestroyView resets.
 * The fragment also builds an options menu for PDF export, shop, ad removal and sharing, and
 * drives a banner manager from its resume, pause and destroy callbacks.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.DSFontFitEditText;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements View.OnClickListener so the five row clear buttons can share onClick, which tells
 * them apart by view id; the host activity must be MainActivity, since onResume casts it.
 */
public class QuantityCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags are passed to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "QuantityCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Set in onViewCreated, so it is null before the view exists; the menu reads the purchase
     * state from it, and the ten inputs are saved to and loaded from it.
     */
    SharedPreferences prefsDefault;

    /**
     * Application context taken in onViewCreated; its only use here is opening prefsDefault.
     */
    Context mContext = null;

    // Banner ad
    private FrameLayout adContainerView;
    /**
     * Created lazily in showBannerAdIfAllowed from a posted runnable, so each lifecycle callback
     * that uses it checks for null first.
     */
    private AdmobBannerManager bannerAdManager;

    // UMP
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // ===================== Menu =====================
    private static final int MENU_DOWNLOAD = 11003;
    /**
     * Menu item ids that onMenuItemSelected switches on; they must stay distinct from each other.
     */
    private static final int MENU_ONLINE_SHOP = 11004;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_CLEAR = 10007;

    // =================================================
    // UI variables: inputs / labels / buttons / output area
    // =================================================
    private DSFontFitEditText quantity1;
    private DSFontFitEditText quantity2;
    private DSFontFitEditText quantity3;
    private DSFontFitEditText quantity4;
    private DSFontFitEditText quantity5;

    /**
     * The quantity and price fields with the same number form one row; index i in calculatePrices
     * and analyzeInputs maps to field number i + 1.
     */
    private DSFontFitEditText price1;
    private DSFontFitEditText price2;
    private DSFontFitEditText price3;
    private DSFontFitEditText price4;
    private DSFontFitEditText price5;

    /**
     * Per-row tag lines that analyzeInputs fills while the user types.
     */
    private DSFontFitTextView input1;
    private DSFontFitTextView input2;
    private DSFontFitTextView input3;
    private DSFontFitTextView input4;
    private DSFontFitTextView input5;

    /**
     * Per-row unit price column, written by setPriceText during calculatePrices.
     */
    private TextView price1unit1;
    private TextView price1unit2;
    private TextView price1unit3;
    private TextView price1unit4;
    private TextView price1unit5;

    /**
     * Per-row price for ten units, which is the unit price times 10.
     */
    private TextView price10unit1;
    private TextView price10unit2;
    private TextView price10unit3;
    private TextView price10unit4;
    private TextView price10unit5;

    /**
     * Per-row verdict column, showing one of two resource strings for the highest and lowest unit
     * price, or a dash.
     */
    private TextView analysis1;
    private TextView analysis2;
    private TextView analysis3;
    private TextView analysis4;
    private TextView analysis5;

    /**
     * Row clear buttons; each empties its own row and recalculates through onClick.
     */
    private ImageButton imageButtonClear01;
    private ImageButton imageButtonClear02;
    private ImageButton imageButtonClear03;
    private ImageButton imageButtonClear04;
    private ImageButton imageButtonClear05;

    /**
     * Result block, hidden on a fresh view until the first calculation makes it visible.
     */
    private LinearLayout linearLayoutResult;
    /**
     * Layout handed to PdfHelper when the download menu item is picked.
     */
    private LinearLayout capture_linear_layout02;

    // =================================================
    // Formatter utility for Locale/digits/format control
    // =================================================
    private LocaleNumberFormatter localeFormatter;
    // Whether the watchers and the saved inputs are already on the current view
    private boolean inputsSetUp = false;

    // =================================================
    // Lifecycle (onCreate)
    // =================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // requireActivity is valid here because onCreate runs while the fragment is attached; the
        // three flags are only written to the log in this method.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    // =================================================
    // Lifecycle (onCreateView)
    // =================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_quantity_calculator, container, false);
    }

    // =================================================
    // Lifecycle (onViewCreated)
    // =================================================
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Load default preferences (DefaultSharedPreferences)
        mContext = requireActivity().getApplicationContext();
        // Must be set before setupMenu, since the menu provider reads the purchase state from this
        // object when the menu is built.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Setup menu
        setupMenu();

        // Setup AdMob banner (only if consent allows)
        setupAdMob();
    }

    // =================================================
    // Lifecycle (onStart)
    // =================================================
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Initialize number formatter (locale-aware digits/format control)
        localeFormatter = LocaleNumberFormatter.getInstance();

        // Bind UI widgets by id
        quantity1 = requireView().findViewById(R.id.quantity1);
        // Views are looked up again on every onStart, including a restart of the same view, so
        // these fields point at the view currently shown.
        quantity2 = requireView().findViewById(R.id.quantity2);
        quantity3 = requireView().findViewById(R.id.quantity3);
        quantity4 = requireView().findViewById(R.id.quantity4);
        quantity5 = requireView().findViewById(R.id.quantity5);

        price1 = requireView().findViewById(R.id.price1);
        price2 = requireView().findViewById(R.id.price2);
        price3 = requireView().findViewById(R.id.price3);
        price4 = requireView().findViewById(R.id.price4);
        price5 = requireView().findViewById(R.id.price5);

        // Applies the amount format, with 2 as its argument, to all ten input fields; this runs on
        // each onStart, not once per view like the watchers below.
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
        // Hidden only on the first start of a view, so results shown before a stop stay visible
        // when the fragment restarts.
        if (!inputsSetUp) {
            linearLayoutResult.setVisibility(View.GONE);
        }

        // Analyze while typing
        TextWatcher analysisWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //Do Nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character change in any of the ten fields reruns the full analysis,
                // including changes made from code by setText in loadPreferences, ClearAll and
                // onClick.
                analyzeInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {
                //Do Nothing
            }
        };

        // Attached once per view; adding the watcher again on each onStart would stack duplicates
        // on the same fields and run analyzeInputs several times per keystroke.
        if (!inputsSetUp) {
        quantity1.addTextChangedListener(analysisWatcher);
        quantity2.addTextChangedListener(analysisWatcher);
        quantity3.addTextChangedListener(analysisWatcher);
        quantity4.addTextChangedListener(analysisWatcher);
        quantity5.addTextChangedListener(analysisWatcher);
        price1.addTextChangedListener(analysisWatcher);
        price2.addTextChangedListener(analysisWatcher);
        price3.addTextChangedListener(analysisWatcher);
        price4.addTextChangedListener(analysisWatcher);
        price5.addTextChangedListener(analysisWatcher);
        }

        // Click Listeners
        Button btnCalculate = requireView().findViewById(R.id.btnCalculate);
        // Reassigned on every start; setOnClickListener replaces the earlier listener, so no
        // duplicates build up.
        btnCalculate.setOnClickListener(v -> calculatePrices());

        Button btnClear = requireView().findViewById(R.id.btnClear);
        // ClearAll empties and saves all ten fields and hides the result block.
        btnClear.setOnClickListener(v -> ClearAll());

        // Linear Layout for PDF
        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);

        // Load previous values
        if (!inputsSetUp) {
            // Runs after the watchers are attached, so restoring the saved text also fills the tag
            // lines through analyzeInputs, while the result columns stay hidden until a
            // calculation; the flag is set only after both steps.
            loadPreferences();
            inputsSetUp = true;
        }
    }

    // =================================================
    // Lifecycle (onStop)
    // =================================================
    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");

        super.onStop();
    }

    // =================================================
    // Lifecycle (onDestroyView)
    // =================================================
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");

        // Clearing the flag lets the next view get fresh watchers, a hidden result block and the
        // saved inputs in onStart.
        inputsSetUp = false;
        super.onDestroyView();
    }

    // =================================================
    // Lifecycle (onDestroy)
    // =================================================
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

        // Null when the posted banner setup never ran.
        if (bannerAdManager != null) bannerAdManager.destroy();

        super.onDestroy();
    }

    // =================================================
    // Lifecycle (onDetach)
    // =================================================
    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");

        super.onDetach();
    }

    // =================================================
    // Lifecycle (onSaveInstanceState)
    // =================================================
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    // =================================================
    // Lifecycle (onResume)
    // =================================================
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

        super.onResume();

        // Reset theme to default
        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Firebase Analytics: screen view
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_QuantityCalculatorFragment", "CALC_QuantityCalculatorFragment");

        // Change Title Menu
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_15));

        // Set the corresponding item checked in the drawer menu
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_15);

        // Guarded because the manager only exists once the posted setup has run, which can be
        // after the first onResume.
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    // =================================================
    // Lifecycle (onPause)
    // =================================================
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        if (bannerAdManager != null) bannerAdManager.pause();

        super.onPause();
    }

    // =================================================
    // Setup AdMob
    // =================================================
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // Posting puts banner creation on the view's message queue, so it runs on the main thread
        // after the current view setup finishes rather than inside onViewCreated.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        adContainerView.post(() -> showBannerAdIfAllowed());
    }

    // =================================================
    // Helper: show banner ad when allowed by UMP/consent
    // =================================================
    private void showBannerAdIfAllowed() {
        // One manager is kept for the fragment's life and is destroyed in onDestroy.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "YOUR_AD_UNIT_ID");
        }
        bannerAdManager.showBannerIfAllowed();
    }

    // =================================================
    // Menu items
    // =================================================
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear(); // Clear previous menu items (static ones from XML, if any)

                try {
                    // The PDF item is added only on Android 10 (API 29) and newer, so
                    // MENU_DOWNLOAD can only be selected there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_download))).setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); // Icon for PDF
                    }
                    menu.add(Menu.NONE, MENU_ONLINE_SHOP, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_online_shop))).setIcon(R.drawable.ic_shopping_cart_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM); // Shopping cart icon

                    // The remove-ads entry is shown for any stored state other than "0", including
                    // when the key is missing and the default "NULL" comes back.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        // No need to set an icon
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    // No need to set an icon
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    // A failure while building stops at that point, leaving only the items added
                    // before it.
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();

                switch (id) {
                    case MENU_ONLINE_SHOP:
                        Intent intentOnlineShop = new Intent(requireActivity(), WorldOnlineShopActivity.class);
                        startActivity(intentOnlineShop);
                        return true;
                    case MENU_DOWNLOAD:
                        try {
                            // Captures capture_linear_layout02, which onStart binds; a failure is
                            // logged, and the selection still counts as handled.
                            PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;
                    case MENU_REMOVE_ADS:
                        // Create an Intent to launch the InAppPurchaseActivity
                        Intent intentRemoveAds = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intentRemoveAds); // Launch the InAppPurchaseActivity
                        return true;
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                }
                // Unmatched ids return false so other menu providers or the activity can handle
                // them.
                return false;
            }
        };
        // Tied to the view lifecycle and the RESUMED state, so the items appear while this view is
        // resumed and are removed when it pauses or is destroyed; getViewLifecycleOwner needs a
        // view, which is why this runs from onViewCreated.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }


    // =================================================
    // Number input helpers / parsing / UI update
    // =================================================
    private void setupNumberInputFilter(DSFontFitEditText editText) {
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

    // =================================================
    // Parsing & validation helpers (Locale -> internal parse)
    // =================================================
    private float parseFloatWithCheck(String input, boolean[] validArray, int index) {
        Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() value=" + input);

        // Returns NaN and writes false to validArray[index] for null, empty or blank text; callers
        // must check the flag, not the returned value, to know whether the field is usable.
        if (input == null || input.trim().isEmpty()) {
            validArray[index] = false;
            return Float.NaN;
        }
        try {
            // The locale-formatted text goes through localeFormatter.toInternal and only its
            // result reaches Float.parseFloat; text that still cannot be parsed falls into the
            // catch below with the same NaN and false result.
            String internal = localeFormatter.toInternal(input);
            Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() internal=" + internal);

            float value = Float.parseFloat(internal);
            validArray[index] = true;
            return value;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() NumberFormatException: " + e.getMessage());
            validArray[index] = false;
            return Float.NaN;
        }
    }

    // =================================================
    // Calculation + Analysis
    // =================================================
    private void calculatePrices() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculatePrices()");

        // Re-enables auto-sizing on all fifteen result views first, so each one fits its new text
        // before the layout callback evens out the columns; sizes fixed by an earlier run would
        // otherwise stay.
        resetAllAutoSize();

        float[] price1Unit = new float[5];
        float[] price10Unit = new float[5];

        boolean[] quantityValid = new boolean[5];
        boolean[] priceValid = new boolean[5];

        // Each call fills one slot of quantityValid or priceValid as a side effect, so both flag
        // arrays are complete before the loop below reads them.
        float[] quantities = new float[]{
                parseFloatWithCheck(quantity1.getText().toString(), quantityValid, 0),
                parseFloatWithCheck(quantity2.getText().toString(), quantityValid, 1),
                parseFloatWithCheck(quantity3.getText().toString(), quantityValid, 2),
                parseFloatWithCheck(quantity4.getText().toString(), quantityValid, 3),
                parseFloatWithCheck(quantity5.getText().toString(), quantityValid, 4)
        };

        float[] prices = new float[]{
                parseFloatWithCheck(price1.getText().toString(), priceValid, 0),
                parseFloatWithCheck(price2.getText().toString(), priceValid, 1),
                parseFloatWithCheck(price3.getText().toString(), priceValid, 2),
                parseFloatWithCheck(price4.getText().toString(), priceValid, 3),
                parseFloatWithCheck(price5.getText().toString(), priceValid, 4)
        };

        // maxUnit starts at Float.MIN_VALUE, the smallest positive float, and minUnit at the
        // largest finite float, so the first usable row with a positive unit price sets both.
        float maxUnit = Float.MIN_VALUE;
        float minUnit = Float.MAX_VALUE;
        int maxIndex = -1, minIndex = -1;

        for (int i = 0; i < 5; i++) {
            // A row counts only when both fields parse and the quantity is above zero, which keeps
            // zero and negative quantities out of the division; skipped rows get NaN and later
            // show a dash.
            if (!quantityValid[i] || !priceValid[i] || !(quantities[i] > 0)) {
                price1Unit[i] = Float.NaN;
                price10Unit[i] = Float.NaN;
                continue;
            }

            // Example: price 300 and quantity 2 give a unit price of 150 and a ten-unit price of
            // 1500.
            float unit = prices[i] / quantities[i];
            price1Unit[i] = unit;
            price10Unit[i] = unit * 10;

            // Strict comparisons keep the first row on ties: unit prices 150, 90 and 150 in rows 1
            // to 3 give maxIndex 0 and minIndex 1. With no usable row both indexes stay -1 and
            // nothing is tagged.
            if (unit > maxUnit) {
                maxUnit = unit;
                maxIndex = i;
            }
            if (unit < minUnit) {
                minUnit = unit;
                minIndex = i;
            }
        }

        // Highest and Lowest are plain keys that setPriceText and setAnalysisText match to pick a
        // color; the key itself is never shown.
        String[] highlight = new String[5];
        String[] analysisText = new String[5];

        for (int i = 0; i < 5; i++) {
            highlight[i] = "";
            analysisText[i] = "";

            if (i == maxIndex) {
                highlight[i] = "Highest";
                analysisText[i] = getString(R.string.text_quantity_21);
            }
            // When only one row is usable it is both maxIndex and minIndex, and this second check
            // overwrites the first, so that row is tagged Lowest.
            if (i == minIndex) {
                highlight[i] = "Lowest";
                analysisText[i] = getString(R.string.text_quantity_22);
            }
            if (analysisText[i].isEmpty()) {
                analysisText[i] = "-"; // Display default value
            }
        }

        // A row's unit, ten-unit and verdict cells share one tag, so all three are colored alike.
        setPriceText(price1unit1, price1Unit[0], highlight[0]);
        setPriceText(price10unit1, price10Unit[0], highlight[0]);
        setAnalysisText(analysis1, analysisText[0], highlight[0]);

        setPriceText(price1unit2, price1Unit[1], highlight[1]);
        setPriceText(price10unit2, price10Unit[1], highlight[1]);
        setAnalysisText(analysis2, analysisText[1], highlight[1]);

        setPriceText(price1unit3, price1Unit[2], highlight[2]);
        setPriceText(price10unit3, price10Unit[2], highlight[2]);
        setAnalysisText(analysis3, analysisText[2], highlight[2]);

        setPriceText(price1unit4, price1Unit[3], highlight[3]);
        setPriceText(price10unit4, price10Unit[3], highlight[3]);
        setAnalysisText(analysis4, analysisText[3], highlight[3]);

        setPriceText(price1unit5, price1Unit[4], highlight[4]);
        setPriceText(price10unit5, price10Unit[4], highlight[4]);
        setAnalysisText(analysis5, analysisText[4], highlight[4]);

        linearLayoutResult.setVisibility(View.VISIBLE);
        // Text sizes are read only after the now visible block has been laid out, when auto-sizing
        // has chosen each size; the listener removes itself so the sync runs once per calculation
        // instead of on every later layout pass.
        linearLayoutResult.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    linearLayoutResult.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    synchronizeColumnTextSize(price1unit1, price1unit2, price1unit3, price1unit4, price1unit5);
                    synchronizeColumnTextSize(price10unit1, price10unit2, price10unit3, price10unit4, price10unit5);
                    synchronizeColumnTextSize(analysis1, analysis2, analysis3, analysis4, analysis5);
                }
            }
        );
        // Saves the field text as typed, including rows that were skipped, so loadPreferences
        // restores exactly what was on screen.
        savePreferences();
    }

    // =================================================
    // Analysis (while typing)
    // =================================================
    private void analyzeInputs() {
        Logger.d(LOG_TAG1, LOG_TAG2, "analyzeInputs()");

        boolean[] quantityValid = new boolean[5];
        boolean[] priceValid = new boolean[5];

        float[] quantities = {
                parseFloatWithCheck(quantity1.getText().toString(), quantityValid, 0),
                parseFloatWithCheck(quantity2.getText().toString(), quantityValid, 1),
                parseFloatWithCheck(quantity3.getText().toString(), quantityValid, 2),
                parseFloatWithCheck(quantity4.getText().toString(), quantityValid, 3),
                parseFloatWithCheck(quantity5.getText().toString(), quantityValid, 4)
        };

        float[] prices = {
                parseFloatWithCheck(price1.getText().toString(), priceValid, 0),
                parseFloatWithCheck(price2.getText().toString(), priceValid, 1),
                parseFloatWithCheck(price3.getText().toString(), priceValid, 2),
                parseFloatWithCheck(price4.getText().toString(), priceValid, 3),
                parseFloatWithCheck(price5.getText().toString(), priceValid, 4)
        };

        // Unlike calculatePrices, each field is ranked on its own: a parsed value counts even when
        // the other field of its row is empty, and zero or negative values take part; the maximums
        // start at the lowest finite float.
        float maxQuantity = -Float.MAX_VALUE;
        float minQuantity = Float.MAX_VALUE;
        float maxPrice = -Float.MAX_VALUE;
        float minPrice = Float.MAX_VALUE;

        int maxQuantityIndex = -1;
        int minQuantityIndex = -1;
        int maxPriceIndex = -1;
        int minPriceIndex = -1;

        for (int i = 0; i < 5; i++) {
            // Ties keep the first row, and a single parsed quantity is both the largest and the
            // smallest, so its row gets both quantity tags.
            if (quantityValid[i] && quantities[i] > maxQuantity) {
                maxQuantity = quantities[i];
                maxQuantityIndex = i;
            }
            if (quantityValid[i] && quantities[i] < minQuantity) {
                minQuantity = quantities[i];
                minQuantityIndex = i;
            }
            if (priceValid[i] && prices[i] > maxPrice) {
                maxPrice = prices[i];
                maxPriceIndex = i;
            }
            if (priceValid[i] && prices[i] < minPrice) {
                minPrice = prices[i];
                minPriceIndex = i;
            }
        }

        DSFontFitTextView[] inputViews = {input1, input2, input3, input4, input5};
        String[] inputTexts = new String[5];

        for (int i = 0; i < 5; i++) {
            String currentText = "";

            // Tags are appended, so one row can show several: quantities 500 and 1000 with prices
            // 3 and 5 give row 1 the small-volume and cheapest tags and row 2 the large-volume and
            // expensive tags.
            if (i == maxQuantityIndex) {
                currentText = "<font color=\"#2196F3\">" + getString(R.string.text_quantity_12) + " " + "</font>"; // large volume
            }
            if (i == minQuantityIndex) {
                currentText = currentText + "<font color=\"#F44336\">" + getString(R.string.text_quantity_11) + " " + "</font>"; // small volume
            }
            if (i == maxPriceIndex) {
                currentText = currentText + "<font color=\"#F44336\">" + getString(R.string.text_quantity_13) + " " + "</font>"; // expensive
            }
            if (i == minPriceIndex) {
                currentText = currentText + "<font color=\"#2196F3\">" + getString(R.string.text_quantity_14) + " " + "</font>"; // cheapest
            }
            if (currentText.isEmpty()) {
                currentText = "-"; // Display default value
            }

            inputTexts[i] = currentText;
        }

        for (int i = 0; i < 5; i++) {
            // The strings are markup built from resource text wrapped in font tags, and
            // Html.fromHtml turns them into styled text for display.
            inputViews[i].setText(Html.fromHtml(inputTexts[i], Html.FROM_HTML_MODE_LEGACY));
        }
    }

    // =================================================
    // Analysis text render (Highest/Lowest)
    // =================================================
    private void setAnalysisText(TextView textView, String analysis, String analysisStatus) {
        Logger.d(LOG_TAG1, LOG_TAG2, "setAnalysisText()");

        // Any status other than the two tags keeps the default color, including the empty tag of
        // untagged rows.
        String color = "#000000";

        // if Highest
        if ("Highest".equals(analysisStatus)) {
            color = "#F44336"; // red
        }
        // if Lowest
        else if ("Lowest".equals(analysisStatus)) {
            color = "#2196F3"; // blue
        }

        // html source
        String coloredStatus = "<font color=\"" + color + "\">" + analysis + "</font>";

        textView.setText(Html.fromHtml(coloredStatus, Html.FROM_HTML_MODE_LEGACY));
    }

    // =================================================
    // Numeric display (locale formatting)
    // =================================================
    private void setPriceText(TextView textView, float price, String status) {
        Logger.d(LOG_TAG1, LOG_TAG2, "setPriceText()");

        String priceText;
        String color = "#000000";

        if ("Highest".equals(status)) {
            color = "#F44336"; // color is red
        } else if ("Lowest".equals(status)) {
            color = "#2196F3"; // color is blue
        }

        // Skipped rows arrive as NaN and show a dash instead of a number.
        if (Float.isNaN(price)) {
            priceText = "-";
        } else {
            // Uses the default locale's grouping and separators, passed through
            // applyWesternDigits, with exactly two fraction digits: 2.5 divided by 3 shows as
            // 0.83, and 1500 in an English locale as 1,500.00.
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
            nf = LocaleNumberFormatter.applyWesternDigits(nf);

            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);

            // Keep the number left-to-right even in right-to-left layouts
            priceText = "\u200E" + nf.format(price); // 🔥 LTR Mark
        }

        // html source
        String coloredPrice = "<font color=\"" + color + "\">" + priceText + "</font>";

        textView.setText(Html.fromHtml(coloredPrice, Html.FROM_HTML_MODE_LEGACY));
    }

    // =================================================
    // Preferences (SharedPreferences persistence)
    // =================================================
    private void savePreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");

        // apply returns at once and writes in the background, so saving on every calculation does
        // not block the main thread.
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

        editor.apply();
    }

    private void loadPreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");

        // A missing key gives an empty field, and each setText here fires the analysis watcher,
        // since onStart attaches the watchers before calling this method.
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

    // =================================================
    // UI actions (Clear/Calc single row)
    // =================================================
    private void ClearAll() {
        Logger.d(LOG_TAG1, LOG_TAG2, "ClearAll()");

        try {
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
            // Stores the now empty fields, so a new view also starts empty.
            savePreferences();
            // INVISIBLE hides the block but keeps its space, unlike the GONE used on a fresh view.
            linearLayoutResult.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each branch empties one row and recalculates, which also shows the result block and
        // saves all fields; the cleared row drops out of the highest and lowest ranking.
        if (id == R.id.imageButtonClear01) {
            quantity1.setText("");
            price1.setText("");
            calculatePrices();
        }
        else if (id == R.id.imageButtonClear02) {
            quantity2.setText("");
            price2.setText("");
            calculatePrices();
        }
        else if (id == R.id.imageButtonClear03) {
            quantity3.setText("");
            price3.setText("");
            calculatePrices();
        }
        else if (id == R.id.imageButtonClear04) {
            quantity4.setText("");
            price4.setText("");
            calculatePrices();
        }
        else if (id == R.id.imageButtonClear05) {
            quantity5.setText("");
            price5.setText("");
            calculatePrices();
        }
    }

    // =================================================
    // Layout sync / autosize reset (keeps column text sizes consistent)
    // =================================================
    // Synchronized column text size
    private void synchronizeColumnTextSize(TextView... textViews) {
        // Example: views of 42, 36 and 40 px in one column all end up at 36 px. Views with empty
        // text are left out of the search but still get the size, and a zero size is ignored.
        float minSize = Float.MAX_VALUE;

        // Find minimum size in active state
        for (TextView tv : textViews) {
            if (tv != null && tv.getText().length() > 0) {
                float size = tv.getTextSize();
                if (size > 0 && size < minSize) minSize = size;
            }
        }

        // Apply if valid size is found
        if (minSize < Float.MAX_VALUE) {
            for (TextView tv : textViews) {
                if (tv != null) {
                    // Disable Auto-Size, fix size with minimum size
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, minSize);
                }
            }
        }
    }

    private void resetAllAutoSize() {
        // Covers the same fifteen views that the layout callback fixes, so each calculation starts
        // again from auto-sizing.
        TextView[] views = {price1unit1, price1unit2, price1unit3, price1unit4, price1unit5,  // 1 unit
                price10unit1, price10unit2, price10unit3, price10unit4, price10unit5, // 10 units
                analysis1, analysis2, analysis3, analysis4, analysis5};               // Analysis

        for (TextView tv : views) resetAutoSize(tv);
    }

    // Re-enables uniform Auto-Sizing from 8sp up to the normal font size
    private void resetAutoSize(TextView tv) {
        if (tv != null) {
            // Using setAutoSizeTextTypeUniformWithConfiguration instead of WithDefaults
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    tv, 8, (int) (getResources().getDimension(R.dimen.font_size_normal) / getResources().getDisplayMetrics().scaledDensity), 1, TypedValue.COMPLEX_UNIT_SP
            );
        }
    }

}
