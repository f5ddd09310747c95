/*
 * Runs a five-row unit-price comparison screen. onViewCreated fetches the default preferences,
 * registers the options menu and queues the banner ad. onStart binds every view, installs input
 * filters, attaches one shared TextWatcher and restores saved inputs, with inputsLoaded making
 * sure each new view is set up only once. Every edit re-runs analyzeInputs, which labels the
 * largest and smallest weight and price. The Calculate button and the per-row clear buttons run
 * calculatePrices, which fills the per-gram and per-100 g columns, colors the extremes and writes
 * all ten inputs back to preferences.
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
 * Compares up to five rows of weight and price and marks the cheapest and dearest per gram. Inputs
 * are restored from default SharedPreferences in the first onStart after the view is created and
 * saved only when a calculation runs or Clear empties them.
 * The hosting activity must be MainActivity, because onResume casts to it.
 */
public class PriceCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags are passed to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "PriceCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    // 변수 선언
    private LinearLayout linearLayoutResult;
    /**
     * Holds the application context rather than the activity, so the preferences handle obtained
     * from it does not keep the activity alive.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;

    //UI
    private FontFitEditText weight1, weight2, weight3, weight4, weight5;
    private FontFitEditText price1, price2, price3, price4, price5;
    private FontFitTextView price1g1, price1g2, price1g3, price1g4, price1g5;
    private FontFitTextView price100g1, price100g2, price100g3, price100g4, price100g5;
    private FontFitTextView input1, input2, input3, input4, input5;
    private ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03, imageButtonClear04, imageButtonClear05;

    private FontFitTextView analysis1, analysis2, analysis3, analysis4, analysis5;

    // Options Menu
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;

    //IN-APP menu item
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_ONLINE_SHOP = 11004;
    private static final int MENU_REMOVE_ADS = 11002;

    // 광고 관련
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;
    private FrameLayout adContainerView;

    // capture
    private LinearLayout capture_linear_layout02;

    /**
     * Assigned at the start of each onStart and read by parseFloatWithCheck. It must be set before
     * any text change reaches the TextWatcher.
     */
    private LocaleNumberFormatter localeFormatter;

    /**
     * False from onViewCreated until the first onStart has attached watchers and restored inputs.
     * Later onStart calls on the same view see true and skip those steps.
     */
    private boolean inputsLoaded = false;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no parameters.
     */
    public PriceCalculatorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");


        super.onCreate(savedInstanceState);

        /** UMP SDK Code Start. **/
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // These three lines only log the consent state; none of the values is stored or used for a
        // decision in this class.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        /** UMP SDK Code End. **/
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_price_calculator, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        //Shared Preference :: GET Default
        mContext = requireActivity().getApplicationContext();
        // Inputs are read from and written to this default preferences file under the keys used in
        // loadPreferences and savePreferences.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A newly created view has fresh EditTexts with no watchers and no restored text, so the
        // next onStart must redo that setup.
        inputsLoaded = false;

        // The menu is registered against the view's lifecycle, which is why this happens here and
        // not in onCreate.
        setupMenu();

        // AdMob 설정
        setupAdMob();
    }

    private void setupMenu() {
        // Builds the toolbar items and maps their selection to actions. The item ids are the MENU_
        // constants.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears the menu before adding items so a rebuild does not duplicate them.
                menu.clear();

                try {

                    // The PDF download item is only offered on Android 10 (API 29) and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Download
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    //Online shop
                    menu.add(0, MENU_ONLINE_SHOP, 0, CommonUtils.stringFirstUpper(getString(R.string.text_online_shop)))
                            .setIcon(R.drawable.ic_shopping_cart_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // A missing key yields "NULL", which is not "0", so Remove Ads is shown until
                    // the stored state is exactly "0".
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " +inAppAdsfreePurchaseState);
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    // Recommend App
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns true for the four ids handled here. Any other id falls to default and
                // returns false so other providers can handle it.
                switch (menuItem.getItemId()) {
                    case MENU_RECOMMEND:
                        // Recommend App
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;

                    case MENU_DOWNLOAD:
                        // capture_linear_layout02 is assigned in onStart. Because the provider is
                        // active only while resumed, it has been assigned before this item can be
                        // chosen.
                        try {
                            // PDF 생성 및 다운로드
                            PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;

                    case MENU_ONLINE_SHOP:
                        Intent intent_worldonlineshop = new Intent(requireActivity(), WorldOnlineShopActivity.class);
                        startActivity(intent_worldonlineshop);
                        return true;

                    case MENU_REMOVE_ADS:
                        Intent intent_iap = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intent_iap);
                        return true;

                    default:
                        return false;
                }
            }
        };
        // Tying the provider to the view lifecycle at RESUMED shows the items only while this
        // fragment is resumed and removes them when its view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Must come before the filters and watchers below, because loadPreferences fires the
        // watcher, and the watcher parses through this formatter.
        localeFormatter = LocaleNumberFormatter.getInstance();

        //UI
        weight1 = requireView().findViewById(R.id.weight1);
        weight2 = requireView().findViewById(R.id.weight2);
        weight3 = requireView().findViewById(R.id.weight3);
        weight4 = requireView().findViewById(R.id.weight4);
        weight5 = requireView().findViewById(R.id.weight5);

        price1 = requireView().findViewById(R.id.price1);
        price2 = requireView().findViewById(R.id.price2);
        price3 = requireView().findViewById(R.id.price3);
        price4 = requireView().findViewById(R.id.price4);
        price5 = requireView().findViewById(R.id.price5);

        // 각 EditText에 필터 적용
        weight1.setFilters(new InputFilter[]{decimal2Filter});
        weight2.setFilters(new InputFilter[]{decimal2Filter});
        weight3.setFilters(new InputFilter[]{decimal2Filter});
        weight4.setFilters(new InputFilter[]{decimal2Filter});
        weight5.setFilters(new InputFilter[]{decimal2Filter});
        price1.setFilters(new InputFilter[]{decimal2Filter});
        price2.setFilters(new InputFilter[]{decimal2Filter});
        price3.setFilters(new InputFilter[]{decimal2Filter});
        price4.setFilters(new InputFilter[]{decimal2Filter});
        price5.setFilters(new InputFilter[]{decimal2Filter});

        // Apply locale amount formatting to each input field
        setupNumberInputFilter(weight1);
        setupNumberInputFilter(weight2);
        setupNumberInputFilter(weight3);
        setupNumberInputFilter(weight4);
        setupNumberInputFilter(weight5);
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

        price1g1 = requireView().findViewById(R.id.price1g1);
        price1g2 = requireView().findViewById(R.id.price1g2);
        price1g3 = requireView().findViewById(R.id.price1g3);
        price1g4 = requireView().findViewById(R.id.price1g4);
        price1g5 = requireView().findViewById(R.id.price1g5);

        price100g1 = requireView().findViewById(R.id.price100g1);
        price100g2 = requireView().findViewById(R.id.price100g2);
        price100g3 = requireView().findViewById(R.id.price100g3);
        price100g4 = requireView().findViewById(R.id.price100g4);
        price100g5 = requireView().findViewById(R.id.price100g5);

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

        //결과 부분
        linearLayoutResult = requireView().findViewById(R.id.linearLayoutResult);
        // The result panel is hidden only for a fresh view. On a later onStart with the same view,
        // results already on screen stay visible.
        if (!inputsLoaded) {
            linearLayoutResult.setVisibility(View.GONE);
        }

        //입력버퍼 클리어 기능의 이미지버튼을 위한 이벤트 핸들러
        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear03.setOnClickListener(this);
        imageButtonClear04.setOnClickListener(this);
        imageButtonClear05.setOnClickListener(this);

        // One watcher instance is shared by all ten fields. Any change in any of them re-runs the
        // whole analysis.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, including each programmatic setText from
                // loadPreferences, ClearAll and onClick.
                analyzeInputs();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // No-op
            }
        };

        // Each onStart creates a new watcher, so adding it every time would stack duplicates on
        // the same EditText and run analyzeInputs once per copy.
        if (!inputsLoaded) {
        weight1.addTextChangedListener(textWatcher);
        weight2.addTextChangedListener(textWatcher);
        weight3.addTextChangedListener(textWatcher);
        weight4.addTextChangedListener(textWatcher);
        weight5.addTextChangedListener(textWatcher);
        price1.addTextChangedListener(textWatcher);
        price2.addTextChangedListener(textWatcher);
        price3.addTextChangedListener(textWatcher);
        price4.addTextChangedListener(textWatcher);
        price5.addTextChangedListener(textWatcher);
        }

        Button btnCalculate = requireView().findViewById(R.id.btnCalculate);
        // setOnClickListener replaces the previous listener, so rebinding on every onStart does
        // not multiply the handlers.
        btnCalculate.setOnClickListener(view -> calculatePrices());

        Button btnClear = requireView().findViewById(R.id.btnClear);
        btnClear.setOnClickListener(view -> ClearAll());

        // capture
        capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);

        //Load Preference
        if (!inputsLoaded) {
            // Runs after the watchers are attached, so the restored values immediately produce the
            // labels from analyzeInputs. The flag is set only afterwards.
            loadPreferences();
            inputsLoaded = true;
        }
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

        // The cast below requires MainActivity as the host. It also resets the theme, title and
        // drawer selection every time the screen returns to the foreground.
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Firebase Analytics
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_PriceCalculatorFragment", "CALC_PriceCalculatorFragment");

        //String
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_13));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_13);

        // The manager is null until the posted setup in setupAdMob has run, and again after
        // onDestroyView releases it.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before super.onPause and destroyed before super.onDestroyView. It is
        // resumed only after super.onResume.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        // The field is nulled after destroy, so a later onDestroy or setupAdMob call does not
        // reuse a destroyed banner.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
            bannerAdManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // onDestroyView normally nulls the field first, so this branch only runs if a manager
        // still exists at this point.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //입력 필드의 자동 포맷 및 필터링 함수(2자리)
    InputFilter decimal2Filter = (source, start, end, dest, dstart, dend) -> {
        // 현재 입력 값과 기존 값을 포함한 텍스트 생성
        String newText = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());

        // 쉼표 입력 방지
        if (source.toString().contains(",")) {
            // newText is the field's content as it would look after the edit: the text before
            // dstart, the inserted source, and the text after dend. Returning "" rejects the edit,
            // and any source containing a comma is rejected outright.
            return "";
        }

        // 숫자와 소수부 최대 2자리만 허용
        if (!newText.matches("^\\d*(\\.\\d{0,2})?$")) {
            // Only digits with at most one '.' and up to two digits after it pass. For example,
            // "12.3" plus "4" gives "12.34", which is kept, while a further "5" gives "12.345",
            // which is dropped. An empty field also matches, so deleting everything is allowed.
            return "";
        }

        // '.' 최대 1개만 허용
        if (newText.length() - newText.replace(".", "").length() > 1) {
            // Counts dots by comparing the length with and without them; "1.2.3" gives 5 - 3 = 2,
            // which is rejected.
            return "";
        }

        // Returning null tells the framework to keep the source text unchanged.
        return null; // 허용
    };

    /**
     * Computes price per gram and per 100 g for each complete row, marks the rows with the highest
     * and lowest per-gram price, and shows the panel. It also saves the inputs, so every
     * calculation, including a per-row clear, persists the current fields.
     */
    private void calculatePrices() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculatePrices()");

        // Index i in these arrays is row i + 1. The flag arrays are filled by parseFloatWithCheck.
        float[] prices100g = new float[5];
        float[] prices1g = new float[5];
        boolean[] isWeightValid = new boolean[5];
        boolean[] isPriceValid = new boolean[5];

        // 입력값 유효성 체크 및 파싱
        float w1 = parseFloatWithCheck(weight1.getText().toString(), isWeightValid, 0);
        float w2 = parseFloatWithCheck(weight2.getText().toString(), isWeightValid, 1);
        float w3 = parseFloatWithCheck(weight3.getText().toString(), isWeightValid, 2);
        float w4 = parseFloatWithCheck(weight4.getText().toString(), isWeightValid, 3);
        float w5 = parseFloatWithCheck(weight5.getText().toString(), isWeightValid, 4);

        float p1 = parseFloatWithCheck(price1.getText().toString(), isPriceValid, 0);
        float p2 = parseFloatWithCheck(price2.getText().toString(), isPriceValid, 1);
        float p3 = parseFloatWithCheck(price3.getText().toString(), isPriceValid, 2);
        float p4 = parseFloatWithCheck(price4.getText().toString(), isPriceValid, 3);
        float p5 = parseFloatWithCheck(price5.getText().toString(), isPriceValid, 4);

        // Both markers start at -1, which matches no row, so nothing is marked when no row has
        // both a valid weight and price.
        float maxPricePer1g = Float.MIN_VALUE;
        int maxIndex100g = -1;
        float minPricePer1g = Float.MAX_VALUE; // 최소 1g 가격 추적용
        int minIndex100g = -1;

        // The ternaries pick the parsed weight and price for row i from the locals above.
        for (int i = 0; i < 5; i++) {
            float pricePer1g;
            // A row counts only when both of its fields parse; otherwise both result columns get
            // NaN and show "-".
            if (isWeightValid[i] && isPriceValid[i]) {
                float weightValue = i == 0 ? w1 : (i == 1 ? w2 : (i == 2 ? w3 : (i == 3 ? w4 : w5)));
                float priceValue = i == 0 ? p1 : (i == 1 ? p2 : (i == 2 ? p3 : (i == 3 ? p4 : p5)));

                // A zero weight gives NaN, which fails both comparisons below, so that row is
                // never marked and is shown as "-". Example: 4.99 for 500 g gives about 0.00998
                // per gram and 0.998 per 100 g, which display as 0.01 and 1.00.
                pricePer1g = weightValue != 0 ? priceValue / weightValue : Float.NaN;
                // The strict comparisons keep the first row on ties. For example, rows 2 and 4
                // both at 0.02 per gram, with no higher value, leave row 2 marked Highest.
                prices1g[i] = pricePer1g;
                prices100g[i] = pricePer1g * 100f;

                // 최대 1g 가격 추적
                if (prices1g[i] > maxPricePer1g) {
                    maxPricePer1g = prices1g[i];
                    maxIndex100g = i;
                }
                // With a single complete row, that row is both maximum and minimum. The Lowest
                // assignment below runs second and wins.
                if (prices1g[i] < minPricePer1g) { // 최소값 추적
                    minPricePer1g = prices1g[i];
                    minIndex100g = i;
                }
            } else {
                // NaN here is what setPriceText turns into "-".
                prices1g[i] = Float.NaN;
                prices100g[i] = Float.NaN;
            }
        }

        // 표기 상태 배열
        String[] mark = new String[5];
        // mark holds the tokens "Highest" or "Lowest" that setPriceText and setAnalysisText
        // compare against; anal holds the matching text shown in the analysis column.
        String[] anal = new String[5];
        for (int i = 0; i < 5; i++) {
            mark[i] = "";
            anal[i] = "";

            // When one row is both the highest and the lowest, the second if overwrites the first,
            // so that row ends up as Lowest.
            if (i == maxIndex100g) {
                mark[i] = "Highest";
                anal[i] = getString(R.string.text_price_21);
            }
            if (i == minIndex100g) { // 최저 가격 상태 설정
                mark[i] = "Lowest";
                anal[i] = getString(R.string.text_price_22);
            }

            // Unmarked rows show "-" in the analysis column.
            if (anal[i].isEmpty()) anal[i] = "-";
        }

        // 텍스트 설정 (1g 가격, 100g 가격 각각)
        setPriceText(price1g1, prices1g[0], mark[0]);
        // Each row's per-gram value, per-100 g value and analysis text share the same mark, so all
        // three get the same color.
        setPriceText(price100g1, prices100g[0], mark[0]);
        setAnalysisText(analysis1, anal[0], mark[0]);

        setPriceText(price1g2, prices1g[1], mark[1]);
        setPriceText(price100g2, prices100g[1], mark[1]);
        setAnalysisText(analysis2, anal[1], mark[1]);

        setPriceText(price1g3, prices1g[2], mark[2]);
        setPriceText(price100g3, prices100g[2], mark[2]);
        setAnalysisText(analysis3, anal[2], mark[2]);

        setPriceText(price1g4, prices1g[3], mark[3]);
        setPriceText(price100g4, prices100g[3], mark[3]);
        setAnalysisText(analysis4, anal[3], mark[3]);

        setPriceText(price1g5, prices1g[4], mark[4]);
        setPriceText(price100g5, prices100g[4], mark[4]);
        setAnalysisText(analysis5, anal[4], mark[4]);

        // Makes the panel visible even after ClearAll set it to INVISIBLE or onStart set it to
        // GONE.
        linearLayoutResult.setVisibility(View.VISIBLE);

        // Writes the raw field text, not the parsed numbers, so the next load restores exactly
        // what was typed.
        savePreferences();
    }

    /**
     * Labels each row by its raw inputs: largest and smallest weight, highest and lowest price.
     * Weights and prices are ranked separately and need not belong to complete rows. It runs on
     * every text change.
     */
    private void analyzeInputs() {
        Logger.d(LOG_TAG1, LOG_TAG2, "analyzeInputs()");

        // Empty or unparsable fields leave their flag false and are skipped in every comparison
        // below.
        boolean[] isWeightValid = new boolean[5];
        boolean[] isPriceValid = new boolean[5];

        float[] weights = new float[5];
        weights[0] = parseFloatWithCheck(weight1.getText().toString(), isWeightValid, 0);
        weights[1] = parseFloatWithCheck(weight2.getText().toString(), isWeightValid, 1);
        weights[2] = parseFloatWithCheck(weight3.getText().toString(), isWeightValid, 2);
        weights[3] = parseFloatWithCheck(weight4.getText().toString(), isWeightValid, 3);
        weights[4] = parseFloatWithCheck(weight5.getText().toString(), isWeightValid, 4);

        float[] prices = new float[5];
        prices[0] = parseFloatWithCheck(price1.getText().toString(), isPriceValid, 0);
        prices[1] = parseFloatWithCheck(price2.getText().toString(), isPriceValid, 1);
        prices[2] = parseFloatWithCheck(price3.getText().toString(), isPriceValid, 2);
        prices[3] = parseFloatWithCheck(price4.getText().toString(), isPriceValid, 3);
        prices[4] = parseFloatWithCheck(price5.getText().toString(), isPriceValid, 4);

        // 최대/최소 가격 및 양 추적 변수
        float maxWeight = -Float.MAX_VALUE;
        // Starting the maximum at -Float.MAX_VALUE and the minimum at Float.MAX_VALUE lets any
        // parsed value replace them. An index stays -1 when no field of that kind is valid.
        int maxWeightIndex = -1;
        float minWeight = Float.MAX_VALUE;
        int minWeightIndex = -1;

        float maxPrice = -Float.MAX_VALUE;
        int maxPriceIndex = -1;
        float minPrice = Float.MAX_VALUE;
        int minPriceIndex = -1;

        // 반복문을 통해 최대/최소값 찾기
        for (int i = 0; i < 5; i++) {
            // 무게 분석
            if (isWeightValid[i] && weights[i] > maxWeight) {
                maxWeightIndex = i;
                maxWeight = weights[i];
            }
            // A single valid weight is both the largest and the smallest, so its row gets both
            // labels one after the other.
            if (isWeightValid[i] && weights[i] < minWeight) { // 최소 양
                minWeightIndex = i;
                minWeight = weights[i];
            }

            // 가격 분석
            if (isPriceValid[i] && prices[i] > maxPrice) {
                maxPriceIndex = i;
                maxPrice = prices[i];
            }
            if (isPriceValid[i] && prices[i] < minPrice) { // 최소 가격
                minPriceIndex = i;
                minPrice = prices[i];
            }
        }

        // 입력 필드에 대한 결과 텍스트 뷰 배열 (자동화)
        FontFitTextView[] inputViews = {input1, input2, input3, input4, input5};

        // 분석 결과 텍스트 설정 (반복문으로 자동화)
        for (int i = 0; i < 5; i++) {
            // The labels for one row are concatenated as HTML font spans. Largest weight and
            // lowest price are blue; smallest weight and highest price are red.
            String analysisText = "";

            // 각 입력 항목에 대해 분석 결과 추가
            if (i == maxWeightIndex) {
                // As in calculatePrices, strict comparisons mean that when values tie, only the
                // first row gets the label.
                analysisText = analysisText + "<font color=\"#2196F3\">"
                        + getString(R.string.text_price_12) + " " + "</font>";
            }
            if (i == minWeightIndex) { // 최소 양 표시
                analysisText = analysisText + "<font color=\"#F44336\">"
                        + getString(R.string.text_price_11) + " " + "</font>";
            }
            if (i == maxPriceIndex) {
                analysisText = analysisText + "<font color=\"#F44336\">"
                        + getString(R.string.text_price_13) + " " + "</font>";
            }
            if (i == minPriceIndex) { // 최저 가격 추가
                analysisText = analysisText + "<font color=\"#2196F3\">"
                        + getString(R.string.text_price_14) + " " + "</font>";
            }

            // 결과 텍스트가 없으면 기본값 표시
            if (analysisText.isEmpty()) analysisText = "-";

            // Html.fromHtml turns the font tags into colored spans. A row with no label shows "-".
            Spanned result = Html.fromHtml(analysisText, Html.FROM_HTML_MODE_LEGACY);
            inputViews[i].setText(result);
        }
    }

    /**
     * 안전하게 float 값을 파싱하는 함수 (오류 처리 포함)
     * 사용자 로케일 고려
     */
    private float parseFloatWithCheck(String text, boolean[] validFlags, int index) {
        // Sets validFlags[index] to true only when the text is non-blank and parses. Otherwise it
        // sets the flag to false and returns NaN, so callers must check the flag rather than the
        // value.
        Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() value=" + text);
        // A null or whitespace-only field counts as missing, not as zero.
        if (text == null || text.trim().isEmpty()) {
            validFlags[index] = false;
            return Float.NaN; // 빈값이면 NaN 반환
        }
        try {
            // Use LocaleNumberFormatter to convert from locale format to the internal format
            String internalFormat = localeFormatter.toInternal(text);
            // The field text is converted by the formatter into a form Float.parseFloat accepts
            // before parsing.
            Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() internal=" + internalFormat);
            // Float.parseFloat throws NumberFormatException on text it cannot read, which the
            // catch below turns into an invalid flag.
            float result = Float.parseFloat(internalFormat);
            validFlags[index] = true;
            return result;
        } catch (NumberFormatException e) {
            // 파싱 실패 시 로그 남기기
            Logger.e(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() " + "NumberFormatException: " + e.getMessage());
            // A parse failure is logged and treated exactly like an empty field.
            validFlags[index] = false;
            return Float.NaN;
        }
    }

    /**
     * 가격 텍스트를 설정하는 함수
     */
    private void setPriceText(FontFitTextView textView, float price, String mark) {
        // Colors the value red for "Highest", blue for "Lowest" and black otherwise, then writes
        // it as HTML.
        Logger.d(LOG_TAG1, LOG_TAG2, "setPriceText()");

        // Any mark other than the two tokens, including "", keeps black.
        String color = "#000000"; // 기본 색상 설정

        if ("Highest".equals(mark)) {
            color = "#F44336"; // 최대 가격은 빨간색
        } else if ("Lowest".equals(mark)) {
            color = "#2196F3"; // 최저 가격은 파란색
        }

        // 가격이 NaN인 경우 빈값 처리
        String sp = "-";
        // NaN, from a missing input or a zero weight, stays "-". Any other value is formatted in
        // the device locale.
        if (!Float.isNaN(price)) {
            // Fixing both minimum and maximum fraction digits at 2 always gives two decimals. For
            // example, 0.998 shows as "1.00" and 1234.5 as "1,234.50" in an English locale.
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            sp = formatter.format(price);
        }

        // The formatted number goes inside a font tag, so the column color follows the row's mark.
        Spanned result = Html.fromHtml("<font color=\"" + color + "\">" + sp + "</font>", Html.FROM_HTML_MODE_LEGACY);
        textView.setText(result);
    }

    /**
     * 분석 결과 텍스트를 설정하는 함수
     */
    private void setAnalysisText(FontFitTextView textView, String analysisText, String markType) {
        // Uses the same color rule as setPriceText, so a row's prices and analysis text match.
        Logger.d(LOG_TAG1, LOG_TAG2, "setAnalysisText()");

        String color;

        // markType에 따라 색상 결정
        if ("Highest".equals(markType)) {
            color = "#F44336"; // 최대값은 빨간색
        } else if ("Lowest".equals(markType)) {
            color = "#2196F3"; // 최소값은 파란색
        } else {
            color = "#000000"; // 기본 색상은 검정색
        }

        // HTML 텍스트 생성
        String formattedText = "<font color=\"" + color + "\">" + analysisText + "</font>";
        // analysisText comes from string resources or is "-", and it is placed inside the font tag
        // as HTML.
        Spanned result = Html.fromHtml(formattedText, Html.FROM_HTML_MODE_LEGACY);

        // TextView에 설정
        textView.setText(result);
    }

    /**
     * Restores the ten fields saved by savePreferences. Missing keys give "", which leaves a field
     * empty.
     */
    private void loadPreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");

        // Each setText fires the shared watcher, so analyzeInputs runs once per restored field.
        weight1.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT1", ""));
        weight2.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT2", ""));
        weight3.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT3", ""));
        weight4.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT4", ""));
        weight5.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT5", ""));

        // Price keys use the PW prefix, unlike the weight keys; savePreferences must use the same
        // names.
        price1.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE1", ""));
        price2.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE2", ""));
        price3.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE3", ""));
        price4.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE4", ""));
        price5.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE5", ""));
    }

    /**
     * Called at the end of calculatePrices and from ClearAll, so the stored values follow the last
     * calculation or clear.
     */
    private void savePreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");

        // All ten puts go into one editor and are committed together by apply.
        SharedPreferences.Editor editor = prefsDefault.edit();

        // Stores the text exactly as it is on screen.
        editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT1", weight1.getText().toString());
        editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT2", weight2.getText().toString());
        editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT3", weight3.getText().toString());
        editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT4", weight4.getText().toString());
        editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT5", weight5.getText().toString());

        editor.putString("PREFERENCE_INPUT_PW_PRICE1", price1.getText().toString());
        editor.putString("PREFERENCE_INPUT_PW_PRICE2", price2.getText().toString());
        editor.putString("PREFERENCE_INPUT_PW_PRICE3", price3.getText().toString());
        editor.putString("PREFERENCE_INPUT_PW_PRICE4", price4.getText().toString());
        editor.putString("PREFERENCE_INPUT_PW_PRICE5", price5.getText().toString());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // it does not block the UI thread.
        editor.apply(); // 비동기 저장
    }

    //전체 삭제 기능의 메소드
    private void ClearAll() {
        // Empties all ten fields, saves the empty strings so they are also empty on the next load,
        // and hides the result panel.
        Logger.d(LOG_TAG1, LOG_TAG2, "ClearAll()");

        // Each setText fires the watcher, so the input labels all fall back to "-" as the fields
        // empty.
        try {
            weight1.setText("");
            weight2.setText("");
            weight3.setText("");
            weight4.setText("");
            weight5.setText("");

            price1.setText("");
            price2.setText("");
            price3.setText("");
            price4.setText("");
            price5.setText("");
            // Saved after the fields are emptied, so the stored values are empty strings rather
            // than the old inputs.
            savePreferences();

            // UI 컴포넌트들을 초기화하고 숨김 처리
            linearLayoutResult.setVisibility(View.INVISIBLE); // 결과 레이아웃 숨기기

        } catch (Exception e) {
            // An exception is logged and not rethrown, so the clear may stop partway through.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Handles the five per-row clear buttons registered in onStart. Any other view id does
     * nothing.
     */
    @Override
    public void onClick(View appCompatButton) {
        // 클릭된 버튼의 ID에 따라 해당 위젯의 텍스트 필드를 지우는 메서드
        int buttonId = appCompatButton.getId();
        // Both fields of the row are emptied before recalculating, so that row shows "-". The
        // recalculation also saves the inputs and shows the result panel.
        if (buttonId == R.id.imageButtonClear01) {
            weight1.setText("");
            price1.setText("");
            // Recalculates so the Highest and Lowest marks move to the remaining complete rows.
            calculatePrices();
        } else if (buttonId == R.id.imageButtonClear02) {
            weight2.setText("");
            price2.setText("");
            calculatePrices();
        } else if (buttonId == R.id.imageButtonClear03) {
            weight3.setText("");
            price3.setText("");
            calculatePrices();
        } else if (buttonId == R.id.imageButtonClear04) {
            weight4.setText("");
            price4.setText("");
            calculatePrices();
        } else if (buttonId == R.id.imageButtonClear05) {
            weight5.setText("");
            price5.setText("");
            calculatePrices();
        }
    }

    /**
     * Called from onViewCreated, so requireView already returns the inflated layout.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // The container comes from fragment_price_calculator and holds the banner that the manager
        // shows.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // The work is queued on the container, so it runs after onViewCreated returns. The null
        // check keeps a single banner manager per view; it is released in onDestroyView.
        adContainerView.post(() -> {
            if (bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(PriceCalculatorFragment.this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }

    /**
     * Apply locale amount formatting to the input field
     */
    private void setupNumberInputFilter(FontFitEditText editText) {
        // The 2 matches the two fraction digits allowed by decimal2Filter and shown by
        // setPriceText.
        EditTextLocaleHelper.applyAmountFormat(editText, 2); // 2 decimal places
    }
}
