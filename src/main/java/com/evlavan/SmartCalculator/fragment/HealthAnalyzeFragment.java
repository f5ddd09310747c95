/*
 * Collects height, weight, waist, age, sex, activity level, goal and three lifestyle checkboxes.
 * It computes BMI, a body-fat estimate, BMR, TDEE, a goal calorie target, macronutrient grams,
 * water intake and waist risk, and shows them as stacked cards in resultContainer. Tapping a unit
 * label switches that field between metric and imperial by rewriting its text and flipping a flag,
 * and calculateHealth uses the flags to convert back to cm and kg. Inputs are written to the
 * default SharedPreferences on each calculation, restored when the view is built, and removed by
 * the clear button. A banner ad follows the fragment lifecycle, and an options menu is tied to the
 * view lifecycle.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.evlavan.SmartCalculator.activity.FoodCalorieActivity;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HealthAnalyzeFragment extends Fragment {

    private static final String LOG_TAG1 = "HealthAnalyzeFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Ids given to menu.add in onCreateMenu and matched by the switch in onMenuItemSelected, so
     * they must stay distinct from each other.
     */
    private static final int MENU_REMOVE_ADS = 11002;  // Remove Ads Layout
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_FOOD_CALORIE = 11004;
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Stays null until showBannerAd first runs, which is why onResume, onPause and onDestroy each
     * check it; after that the same manager is reused for the fragment's lifetime.
     */
    private AdmobBannerManager bannerAdManager;
    private FrameLayout adContainerView;

    private EditText etHeight, etWeight, etWaist;
    private TextView tvHeightUnit, tvWeightUnit, tvWaistUnit;
    private Spinner spAge, spActivity, spGoal, spMeals;
    private RadioGroup rgGender;
    private CheckBox cbSnack, cbNight, cbLessVege;
    private Button btnCalculate, btnClear;
    private LinearLayout resultContainer;
    private TextView resultMsg;
    /**
     * Assigned near the end of onCreateView and read by onCreateMenu to decide whether the
     * remove-ads item is shown.
     */
    SharedPreferences prefsDefault;

    private LocaleNumberFormatter localeFormatter;

    /**
     * Each flag is true while its field holds metric text (cm or kg). The unit taps flip them,
     * loadInputFromPref and the clear button reset them, and calculateHealth reads them to convert
     * the typed value to cm or kg.
     */
    private boolean isHeightCm = true;
    private boolean isWaistCm = true;
    private boolean isWeightKg = true;

    /**
     * Indexed by the activity spinner position in calculateHealth, so these five multipliers must
     * keep the same order and count as the entries of activity_array.
     */
    private double[] activityFactor = {1.2, 1.375, 1.55, 1.725, 1.9};

    public HealthAnalyzeFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
        // 로케일별 숫자 포매팅용 싱글톤 초기화
        localeFormatter = LocaleNumberFormatter.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_health_analyze, container, false);

        etHeight = view.findViewById(R.id.et_height);
        etWeight = view.findViewById(R.id.et_weight);
        etWaist = view.findViewById(R.id.et_waist);

        tvHeightUnit = view.findViewById(R.id.tv_height_unit);
        tvWeightUnit = view.findViewById(R.id.tv_weight_unit);
        tvWaistUnit = view.findViewById(R.id.tv_waist_unit);

        spAge = view.findViewById(R.id.sp_age);
        // Ages 5 through 109 give 105 entries, so spinner position p stands for age p + 5.
        ArrayList<String> ageList = new ArrayList<>();
        for (int i = 5; i <= 109; i++) ageList.add(String.valueOf(i));
        ArrayAdapter<String> ageAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, ageList);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAge.setAdapter(ageAdapter);
        // Position 25 is age 30, but loadInputFromPref at the end of this method overrides it,
        // falling back to position 20 (age 25) when nothing is saved.
        spAge.setSelection(25); // 30세

        rgGender = view.findViewById(R.id.rg_gender);
        spActivity = view.findViewById(R.id.sp_activity);
        spGoal = view.findViewById(R.id.sp_goal);
        spMeals = view.findViewById(R.id.sp_meals);
        cbSnack = view.findViewById(R.id.cb_snack);
        cbNight = view.findViewById(R.id.cb_night);
        cbLessVege = view.findViewById(R.id.cb_less_vege);
        btnCalculate = view.findViewById(R.id.btn_calculate);
        btnClear = view.findViewById(R.id.btn_clear); // 초기화 버튼
        resultContainer = view.findViewById(R.id.result_container);
        resultMsg = view.findViewById(R.id.result_msg);

        // 단위 변경 클릭
        tvHeightUnit.setOnClickListener(v -> {
            // Reads the field in whatever unit it currently shows; text that fails to parse
            // becomes 0, so a non-empty unparsable entry is rewritten as zero by the toggle.
            String str = etHeight.getText().toString();
            double val = 0;
            if (!TextUtils.isEmpty(str)) {
                try {
                    val = localeFormatter.parseToDouble(str);
                } catch (Exception e) {
                    val = 0;
                }
            }
            if (isHeightCm) {
                // Converting to inches keeps two decimals and converting back to cm keeps one: 170
                // cm becomes 66.93 inch, and 66.93 × 2.54 = 170.0022 comes back as 170 once
                // formatForDisplay drops the trailing zero. An empty field stays empty while only
                // the label and hint change.
                etHeight.setText(str.isEmpty() ? "" : formatForDisplay(val / 2.54, 2));
                tvHeightUnit.setText("inch");
                etHeight.setHint("inch");
                // The flag is flipped only after the text is rewritten, so it always describes
                // what the field now shows.
                isHeightCm = false;
            } else {
                etHeight.setText(str.isEmpty() ? "" : formatForDisplay(val * 2.54, 1));
                tvHeightUnit.setText("cm");
                etHeight.setHint("cm");
                isHeightCm = true;
            }
        });

        tvWeightUnit.setOnClickListener(v -> {
            String str = etWeight.getText().toString();
            double val = 0;
            if (!TextUtils.isEmpty(str)) {
                try {
                    val = localeFormatter.parseToDouble(str);
                } catch (Exception e) {
                    val = 0;
                }
            }
            if (isWeightKg) {
                // Kilograms to pounds and back both keep one decimal: 70 kg × 2.20462 = 154.32
                // shows as 154.3 lb, and 154.3 ÷ 2.20462 = 69.99 comes back as 70 kg.
                etWeight.setText(str.isEmpty() ? "" : formatForDisplay(val * 2.20462, 1));
                tvWeightUnit.setText("lb");
                etWeight.setHint("lb");
                isWeightKg = false;
            } else {
                etWeight.setText(str.isEmpty() ? "" : formatForDisplay(val / 2.20462, 1));
                tvWeightUnit.setText("kg");
                etWeight.setHint("kg");
                isWeightKg = true;
            }
        });

        tvWaistUnit.setOnClickListener(v -> {
            String str = etWaist.getText().toString();
            double val = 0;
            if (!TextUtils.isEmpty(str)) {
                try {
                    val = localeFormatter.parseToDouble(str);
                } catch (Exception e) {
                    val = 0;
                }
            }
            if (isWaistCm) {
                // Same conversion as the height field, two decimals in inches and one in
                // centimetres, so 85 cm becomes 33.46 inch.
                etWaist.setText(str.isEmpty() ? "" : formatForDisplay(val / 2.54, 2));
                tvWaistUnit.setText("inch");
                etWaist.setHint("inch");
                isWaistCm = false;
            } else {
                etWaist.setText(str.isEmpty() ? "" : formatForDisplay(val * 2.54, 1));
                tvWaistUnit.setText("cm");
                etWaist.setHint("cm");
                isWaistCm = true;
            }
        });

        // Each measurement field goes through EditTextLocaleHelper.applyDecimalFormat with 2
        // before loadInputFromPref writes saved text into it.
        setupNumberInputFilter(etHeight);
        setupNumberInputFilter(etWeight);
        setupNumberInputFilter(etWaist);

        // Positions of the activity adapter index activityFactor, and goal positions 0 and 2
        // select the calorie deficit and surplus in calculateHealth, so reordering these string
        // arrays changes the results.
        ArrayAdapter<CharSequence> actAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.activity_array, R.layout.spinner_item_for_health);
        actAdapter.setDropDownViewResource(R.layout.spinner_item_for_health);
        spActivity.setAdapter(actAdapter);
        
        ArrayAdapter<CharSequence> goalAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.goal_array, R.layout.spinner_item_for_health);
        goalAdapter.setDropDownViewResource(R.layout.spinner_item_for_health);
        spGoal.setAdapter(goalAdapter);
        
        ArrayAdapter<CharSequence> mealsAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.meals_array, R.layout.spinner_item_for_health);
        mealsAdapter.setDropDownViewResource(R.layout.spinner_item_for_health);
        spMeals.setAdapter(mealsAdapter);

        // saveInputToPref runs even when calculateHealth returns early on an empty or unparsable
        // field, so partially filled inputs are still stored and restored next time.
        btnCalculate.setOnClickListener(v -> {
            calculateHealth();
            saveInputToPref();
        });

        btnClear.setOnClickListener(v -> {
            try {
                etHeight.setText("");
                etWeight.setText("");
                // Position 20 is age 25, the same fallback loadInputFromPref uses.
                spAge.setSelection(20);
                etWaist.setText("");

                // The flags return to metric without converting anything, which matches the fields
                // only because they were emptied just above.
                isHeightCm = true;
                isWaistCm = true;
                isWeightKg = true;
                tvHeightUnit.setText("cm"); etHeight.setHint("cm");
                tvWaistUnit.setText("cm"); etWaist.setHint("cm");
                tvWeightUnit.setText("kg");etWeight.setHint("kg");

                rgGender.check(R.id.rb_male);
                spActivity.setSelection(0);
                spGoal.setSelection(0);
                // Position 2 matches the meals fallback in loadInputFromPref.
                spMeals.setSelection(2);

                cbSnack.setChecked(false);
                cbNight.setChecked(false);
                cbLessVege.setChecked(false);

                // Removes the cards built by calculateHealth and shows the placeholder message
                // again, since calculateHealth hides it.
                resultContainer.removeAllViews();
                resultMsg.setVisibility(View.VISIBLE);

                // SharedPreferences 초기화
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
                SharedPreferences.Editor editor = pref.edit();
                // Only the inputs written by saveInputToPref; other keys of this file stay.
                for (String key : new String[]{"height", "height_cm", "weight", "weight_kg", "age_pos", "waist", "waist_cm",
                        "gender", "activity", "goal", "meals", "snack", "night", "lessVege"}) editor.remove(key);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the toast below does not wait for the write.
                editor.apply();

                Toast.makeText(getContext(), getString(R.string.text_reset_all), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        });

        // Suffixes 01, 02 and 03 belong to the height, weight and waist rows; each row gets a
        // clear button, a minus-one button and a plus-one button.
        ImageButton buttonClear01 = view.findViewById(R.id.imageButtonClear01);
        ImageButton buttonMinus01 = view.findViewById(R.id.imageButtonMinus01);
        ImageButton buttonPlus01 = view.findViewById(R.id.imageButtonPlus01);

        ImageButton buttonClear02 = view.findViewById(R.id.imageButtonClear02);
        ImageButton buttonMinus02 = view.findViewById(R.id.imageButtonMinus02);
        ImageButton buttonPlus02 = view.findViewById(R.id.imageButtonPlus02);

        ImageButton buttonClear03 = view.findViewById(R.id.imageButtonClear03);
        ImageButton buttonMinus03 = view.findViewById(R.id.imageButtonMinus03);
        ImageButton buttonPlus03 = view.findViewById(R.id.imageButtonPlus03);

        buttonClear01.setOnClickListener(v -> etHeight.setText(""));
        // Steps by 1 in whatever unit the field currently shows, because adjustNumber does not
        // read the unit flags.
        buttonMinus01.setOnClickListener(v -> adjustNumber(etHeight, -1));
        buttonPlus01.setOnClickListener(v -> adjustNumber(etHeight, 1));
        
        buttonClear02.setOnClickListener(v -> etWeight.setText(""));
        buttonMinus02.setOnClickListener(v -> adjustNumber(etWeight, -1));
        buttonPlus02.setOnClickListener(v -> adjustNumber(etWeight, 1));

        buttonClear03.setOnClickListener(v -> etWaist.setText(""));
        buttonMinus03.setOnClickListener(v -> adjustNumber(etWaist, -1));
        buttonPlus03.setOnClickListener(v -> adjustNumber(etWaist, 1));
                
        // ★ 앱 재실행/뷰 재생성 시 저장된 값 복원
        loadInputFromPref();

        // Set here, before setupMenu registers the provider whose onCreateMenu reads this field.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireContext());
        setupMenu();

        return view;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // setupAdMob calls requireView, which only succeeds once onCreateView has returned a view,
        // so the ad setup belongs in this callback.
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        setupAdMob();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        ((MainActivity)requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_HealthAnalyzeFragment", "CALC_HealthAnalyzeFragment");
        ((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_14));
        ((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_14);
        
        // 배너 광고 재개
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }
    
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before super.onPause, the reverse of onResume, which resumes it
        // after super.onResume.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner manager is destroyed with the fragment rather than with its view, matching
        // its creation once per fragment instance.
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
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    /**
     * Posting to the container defers showBannerAd to a later main-thread message, after
     * onViewCreated has returned.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        adContainerView.post(() -> showBannerAd());
    }
    
    private void showBannerAd() {
        // Built only on the first call; showBannerIfAllowed runs on each view creation and decides
        // whether an ad is loaded.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
        bannerAdManager.showBannerIfAllowed();
    }
    
    /**
     * The provider is registered against the view lifecycle owner with state RESUMED, so its items
     * appear only while this view is resumed and are removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears everything the host menu holds before this screen's items are added.
                menu.clear();
                try {
                    // Android 10 이상에서만 PDF 다운로드 메뉴 추가
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // All items use group 0 and order 0, so they keep insertion order:
                        // download (API 29 and up), calorie info, remove ads, recommend.
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                            .setIcon(R.drawable.ic_picture_as_pdf_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menu.add(0, MENU_FOOD_CALORIE, 0, CommonUtils.stringFirstUpper(getString(R.string.text_calorie_info)))
                        .setIcon(R.drawable.ic_lunch_dining_24px)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // "NULL" is the fallback when the key was never written, and with it the
                    // remove-ads item is still shown.
                    final String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // Remove-ads menu unless the stored ads-free state is "0"
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));                    
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                // Handled ids return true to consume the click; other ids return false so the host
                // or other providers may handle them.
                switch (item.getItemId()) {
                    case MENU_DOWNLOAD:
                        try {
                            // Hands PdfHelper the container that holds the result cards built by
                            // addResultRow.
                            PdfHelper.createPdfAndDownload(requireContext(), resultContainer);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;

                    case MENU_FOOD_CALORIE:
                        try {
                            final Intent foodCalorieIntent = new Intent(requireContext(), FoodCalorieActivity.class);
                            startActivity(foodCalorieIntent);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;


                    case MENU_REMOVE_ADS:
                        final Intent inAppPurchaseRemoveAdsIntent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(inAppPurchaseRemoveAdsIntent);
                        return true;


                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                        
                    default:
                        return false;
                }
            }
        };
        
        // MenuHost에 MenuProvider 추가
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }


    // UI에 결과 한 줄 추가
    private void addResultRow(String label, String value) {
        // Builds one card per call, a vertical LinearLayout with a grey label over a bold
        // accent-coloured value, and appends it to resultContainer, so cards appear in call order.
        final Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_result_card);
        // Padding and the 18 bottom margin below are raw pixels, not dp, so spacing varies with
        // screen density; setTextSize values are in sp.
        row.setPadding(20, 20, 20, 20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 0, 0, 18);
        row.setLayoutParams(lp);

        TextView tvLabel = new TextView(context);
        tvLabel.setText(label);
        tvLabel.setTextSize(14);
        tvLabel.setTypeface(null, Typeface.NORMAL);
        tvLabel.setTextColor(Color.parseColor("#8A8A8A"));
        tvLabel.setPadding(0, 0, 0, 6);

        TextView tvValue = new TextView(context);
        tvValue.setText(value);
        tvValue.setTextSize(18);
        tvValue.setTypeface(null, Typeface.BOLD);
        // This is the getColor overload that takes a theme; passing null applies no theme.
        tvValue.setTextColor(context.getResources().getColor(R.color.colorAccent, null));
        tvValue.setPadding(0, 0, 0, 0);

        row.addView(tvLabel);
        row.addView(tvValue);
        resultContainer.addView(row);
    }

    /**
     * Minimum and maximum fraction digits are both set to minMax, so output has exactly that many
     * decimals with the locale's grouping: in a US locale formatNumber(1893.6, 0) gives "1,894"
     * and formatNumber(24.2215, 1) gives "24.2".
     */
    private String formatNumber(double v, int minMax) {
        Locale currentLocale = Locale.getDefault();
        
        // 1. LocaleNumberFormatter의 숫자 형식 생성
        NumberFormat nf = NumberFormat.getNumberInstance(currentLocale);
        nf = LocaleNumberFormatter.applyWesternDigits(nf);
        
        // 2. 소수점 자릿수 설정
        nf.setMinimumFractionDigits(minMax);
        nf.setMaximumFractionDigits(minMax);
        
        // 3. 왼쪽→오른쪽 방향 표시(LRM) 문자를 앞에 붙임
        return "\u200E" + nf.format(v);
    }

    /**
     * Reads all inputs, converts them to cm and kg, computes every metric, then replaces the
     * result cards. For a 30-year-old man of 170 cm and 70 kg, activity position 0 and goal
     * position 0: BMI 70 ÷ 1.7² = 24.2, BMR 13.75×70 + 66.47 + 5.003×170 − 6.755×30 = 1676.8, TDEE
     * × 1.2 = 2012.2, target 1512.2 kcal, protein 105 g, fat 42 g, carbs 178.5 g, water 2450 ml.
     */
    private void calculateHealth() {
        String str_h = etHeight.getText().toString();
        String str_w = etWeight.getText().toString();
        String str_s = etWaist.getText().toString();
        // The age spinner holds strings, so the selected item is parsed back to an int.
        int age = Integer.parseInt((String) spAge.getSelectedItem());

        // An empty measurement field shows a toast and stops before the result area is touched,
        // leaving any earlier cards in place.
        if (TextUtils.isEmpty(str_h) || TextUtils.isEmpty(str_w) || TextUtils.isEmpty(str_s)) {
            Toast.makeText(getContext(), getString(R.string.text_input_all), Toast.LENGTH_SHORT).show();
            return;
        }
        
        float h, w, s;
        try {
            h = (float) localeFormatter.parseToDouble(str_h);
            w = (float) localeFormatter.parseToDouble(str_w);
            s = (float) localeFormatter.parseToDouble(str_s);
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.text_input_all), Toast.LENGTH_SHORT).show();
            return;
        }
        // Imperial entries are converted to cm and kg here, so every formula below works in metric
        // units.
        if (!isHeightCm) h = (float) (h * 2.54);
        if (!isWeightKg) w = (float) (w / 2.20462);
        if (!isWaistCm) s = (float) (s * 2.54);

        boolean isFemale = rgGender.getCheckedRadioButtonId() == R.id.rb_female;

        // heightM is in metres; for h of 170 it is 1.7, giving BMI = w ÷ 2.89.
        float heightM = h / 100f;
        float bmi = w / (heightM * heightM);
        // The age spinner starts at 5, so the child branch covers ages 5 to 17 and the adult
        // branch every age from 18 up.
        boolean isChild = age >= 2 && age < 18;
        String bmiLevel, waistRisk;
        float properWeight = 0, weightDiff = 0;
        double bfp = 0.0;
        double bmr = 0;

        // Children get BMR formulas by weight alone for ages 3 to 10 and 11 to 17, no ideal
        // weight, and a fixed waist information text instead of a threshold.
        if (isChild) {
            bmiLevel = getChildBmiLevel(bmi, age, isFemale);
            if (isFemale) {
                bfp = (1.51 * bmi) - (0.7 * age) + 1.4;
                if (age >= 3 && age <= 10) bmr = 22.5 * w + 499;
                else if (age > 10 && age < 18) bmr = 12.2 * w + 746;
                else bmr = 9.563 * w + 655.1 + 1.85 * h - 4.676 * age;
            } else {
                bfp = (1.51 * bmi) - (0.7 * age) - 3.6 + 1.4;
                if (age >= 3 && age <= 10) bmr = 22.7 * w + 495;
                else if (age > 10 && age < 18) bmr = 17.5 * w + 651;
                else bmr = 13.75 * w + 66.47 + 5.003 * h - 6.755 * age;
            }
            waistRisk = getString(R.string.text_child_waist_risk_info);
            // Zero here makes the ideal weight show as "-" and skips the weight-difference suffix
            // below.
            properWeight = 0;
            weightDiff = 0;
        } else {
            bmiLevel = getBmiLevel(bmi, isFemale);
            // Ideal weight is the weight giving BMI 22 at this height: 22 × 1.7² = 63.6 kg for 170
            // cm, so 70 kg leaves a difference of 6.4 kg.
            properWeight = 22f * heightM * heightM; // BMI 22 기준
            weightDiff = w - properWeight;
            // For the 30-year-old man with BMI 24.2, body fat is 1.2×24.2 + 0.23×30 − 16.2 = 19.8
            // percent; the female formula differs only in its constant, −5.4.
            if (isFemale) {
                bmr = 9.563 * w + 655.1 + 1.85 * h - 4.676 * age;
                bfp = 1.2 * bmi + 0.23 * age - 5.4;
            } else {
                bmr = 13.75 * w + 66.47 + 5.003 * h - 6.755 * age;
                bfp = 1.2 * bmi + 0.23 * age - 16.2;
            }
            // Waist is already in cm here, so the thresholds are 85 cm for women and 90 cm for
            // men, and reaching the threshold counts as risk.
            waistRisk = isFemale ? (s >= 85 ? getString(R.string.text_label_risk) : getString(R.string.text_label_normal)) : (s >= 90 ? getString(R.string.text_label_risk) : getString(R.string.text_label_normal));
        }

        // 활동계수
        int idx = spActivity.getSelectedItemPosition();
        // The activity position picks one of the five multipliers; position 0 with BMR 1676.8
        // gives TDEE 2012.2.
        double tdee = bmr * activityFactor[idx];

        // 목표별 칼로리
        int goal = spGoal.getSelectedItemPosition();
        double calorie = tdee;
        // Goal position 0 subtracts 500 kcal and position 2 adds 300; any other position keeps
        // TDEE.
        if (goal == 0) calorie -= 500;
        else if (goal == 2) calorie += 300;

        // 영양성분
        double protein = w * 1.5;
        // Fat supplies 25 percent of the target calories at 9 kcal per gram, and carbohydrates
        // take the remainder after protein and fat at 4 kcal per gram: (1512.2 − 420 − 378.05) ÷ 4
        // = 178.5 g.
        double fat = (calorie * 0.25) / 9.0;
        double carb = (calorie - protein * 4.0 - fat * 9.0) / 4.0;
        // Water is 35 ml per kg, so 70 kg gives 2450 ml.
        double water = w * 35;

        if (cbSnack.isChecked()) getString(R.string.text_msg_snack);
        if (cbNight.isChecked()) getString(R.string.text_msg_night);
        if (cbLessVege.isChecked()) getString(R.string.text_msg_vege);

        // 라이프스타일 피드백 생성
        StringBuilder lifeFeedback = new StringBuilder();
        // Each checked box contributes one line; the trailing newline is trimmed below and the
        // lines are later joined with " / ".
        if (cbSnack.isChecked()) lifeFeedback.append(getString(R.string.text_msg_snack)).append("\n");
        if (cbNight.isChecked()) lifeFeedback.append(getString(R.string.text_msg_night)).append("\n");
        if (cbLessVege.isChecked()) lifeFeedback.append(getString(R.string.text_msg_vege)).append("\n");

        // 결과 메시지 및 단위 포맷팅
        String bmiStr = formatNumber(bmi, 1);
        String properWeightStr = isChild ? "-" : formatNumber(properWeight, 1);
        String weightDiffStr = "";
        // Differences within 1 kg either way get no suffix, so the ideal-weight card shows the
        // number alone.
        if (!isChild && Math.abs(weightDiff) > 1f) {
            if (weightDiff > 0) {
                weightDiffStr = " (" + formatNumber(weightDiff, 1) + getString(R.string.text_health_label_kg_to_lose) + ")";
            } else {
                weightDiffStr = " (" + formatNumber(-weightDiff, 1) + getString(R.string.text_health_label_kg_to_gain) + ")";
            }
        }
        String bfpStr = formatNumber(bfp, 1);
        String bmrStr = formatNumber(bmr, 0);
        String tdeeStr = formatNumber(tdee, 0);
        String calorieStr = formatNumber(calorie, 0);
        String proteinStr = formatNumber(protein, 0);
        String carbStr = formatNumber(carb, 0);
        String fatStr = formatNumber(fat, 0);
        String waterStr = formatNumber(water, 0);
        // Waist is shown in cm even when entered in inches, because s was converted above.
        String sStr = formatNumber(s, 1);
        String lifestyleFeedbackStr = lifeFeedback.toString().trim();

        // UI 반영
        resultContainer.removeAllViews();
        resultMsg.setVisibility(View.GONE);

        addResultRow(getString(R.string.text_bmi), bmiStr + " (" + bmiLevel + ")");
        addResultRow(getString(R.string.text_proper_weight), properWeightStr + weightDiffStr);
        addResultRow(getString(R.string.text_body_fat), bfpStr + "%");
        addResultRow(getString(R.string.text_bmr), bmrStr + " kcal");
        addResultRow(getString(R.string.text_tdee), tdeeStr + " kcal");
        addResultRow(getString(R.string.text_target_cal), calorieStr + " kcal");
        
        String macroValue = getString(R.string.text_protein) + " " + proteinStr + "g, " +
                           getString(R.string.text_carb) + " " + carbStr + "g, " +
                           getString(R.string.text_fat) + " " + fatStr + "g";
        addResultRow(getString(R.string.text_macro), macroValue);
        
        addResultRow(getString(R.string.text_water), waterStr + " ml");
        addResultRow(getString(R.string.text_waist), sStr + " cm (" + waistRisk + ")");
        // The lifestyle card is added only when at least one box is checked.
        if (!TextUtils.isEmpty(lifestyleFeedbackStr)) {
            addResultRow(getString(R.string.text_life_feedback), lifestyleFeedbackStr.replace("\n", " / "));
        }
    }

    // BMI 등급 (성인 기준)
    private String getBmiLevel(double bmi, boolean isFemale) {
        // Cut-offs are checked in rising order, so a BMI of 24.2 gets the overweight text, and
        // exactly 23 also counts as overweight.
        if (bmi < 18.5) return getString(R.string.text_bmi_underweight);
        if (bmi < 23) return getString(R.string.text_bmi_normal);
        if (bmi < 25) return getString(R.string.text_bmi_overweight);
        return getString(R.string.text_bmi_obese);
    }

    // 소아 BMI: 백분위수 안내 문구 반환
    private String getChildBmiLevel(float bmi, int age, boolean isFemale) {
        // Child BMI rows show this percentile information text in place of a category.
        return getString(R.string.text_child_bmi_percentile_info);
    }
    
    /**
     * An empty field counts as 0 and the result never goes below 0. Whole results print without
     * decimals and others through formatForDisplay with one decimal, so 66.93 + 1 becomes 67.9 and
     * 0.5 − 1 becomes 0. Any parse failure resets the field to "0".
     */
    private void adjustNumber(EditText editText, int delta) {
        try {
            String current = editText.getText().toString().trim();
            if (current.isEmpty()) current = "0";
            
            // 로케일에 관계없이 파싱
            double value = localeFormatter.parseToDouble(current) + delta;
            
            // 음수 방지
            if (value < 0) value = 0;
            
            // 소수점이 있으면 소수점 한자리, 없으면 정수로 표시 (로케일 적용)
            if (value == Math.floor(value) && value < Long.MAX_VALUE) {
                // The Long.MAX_VALUE check keeps the cast to long from saturating on huge values,
                // which go to the decimal branch instead.
                editText.setText(localeFormatter.toLocale(String.valueOf((long)value)));
            } else {
                editText.setText(formatForDisplay(value, 1));
            }
        } catch (Exception e) {
            editText.setText("0");
            Logger.e(LOG_TAG1, LOG_TAG2, "adjustNumber error", e);
        }
    }

    private void setupNumberInputFilter(EditText editText) {
        EditTextLocaleHelper.applyDecimalFormat(editText, 2);
    }
    
    /**
     * 표시용 로케일별 포매팅 (입력 필드에 사용)
     */
    private String formatForDisplay(double value, int maxDecimalPlaces) {
        // 1. String.format 사용 (로케일 Locale.US 고정)
        String formatted = String.format(Locale.US, "%." + maxDecimalPlaces + "f", value);
        
        // 2. 불필요한 0 제거
        if (formatted.contains(".")) {
            // The dot check keeps whole numbers such as "100", produced when maxDecimalPlaces is
            // 0, from losing their zeros.
            formatted = formatted.replaceAll("0+$", "");
            formatted = formatted.replaceAll("\\.$", ""); // 마지막 점 제거
        }
        
        // 3. 로케일별 변환 적용
        return localeFormatter.toLocale(formatted);
    }

    // ★ 입력값 저장 (계산 버튼)
    private void saveInputToPref() {
        // Stores field text exactly as shown together with its unit flag, so a value saved in
        // inches comes back in inches; spinners are stored by position.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("height", etHeight.getText().toString());
        editor.putBoolean("height_cm", isHeightCm);

        editor.putString("weight", etWeight.getText().toString());
        editor.putBoolean("weight_kg", isWeightKg);

        editor.putInt("age_pos", spAge.getSelectedItemPosition());

        editor.putString("waist", etWaist.getText().toString());
        editor.putBoolean("waist_cm", isWaistCm);

        // Stored as a view id; loadInputFromPref checks that the id still resolves inside rgGender
        // before checking it.
        editor.putInt("gender", rgGender.getCheckedRadioButtonId());

        editor.putInt("activity", spActivity.getSelectedItemPosition());
        editor.putInt("goal", spGoal.getSelectedItemPosition());
        editor.putInt("meals", spMeals.getSelectedItemPosition());

        editor.putBoolean("snack", cbSnack.isChecked());
        editor.putBoolean("night", cbNight.isChecked());
        editor.putBoolean("lessVege", cbLessVege.isChecked());

        editor.apply();
    }

    // ★ 입력값 복원 (onCreateView)
    private void loadInputFromPref() {
        // Runs after the spinner adapters are attached in onCreateView, so the stored positions
        // refer to loaded items. Fallbacks match the clear button: empty fields, metric units, age
        // position 20, male, first activity and goal, meals position 2, and no boxes checked.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(requireContext());
        
        etHeight.setText(pref.getString("height", ""));
        isHeightCm = pref.getBoolean("height_cm", true);
        tvHeightUnit.setText(isHeightCm ? "cm" : "inch");
        etHeight.setHint(isHeightCm ? "cm" : "inch");

        etWeight.setText(pref.getString("weight", ""));
        isWeightKg = pref.getBoolean("weight_kg", true);
        tvWeightUnit.setText(isWeightKg ? "kg" : "lb");
        etWeight.setHint(isWeightKg ? "kg" : "lb");

        spAge.setSelection(pref.getInt("age_pos", 20));

        etWaist.setText(pref.getString("waist", ""));
        isWaistCm = pref.getBoolean("waist_cm", true);
        tvWaistUnit.setText(isWaistCm ? "cm" : "inch");
        etWaist.setHint(isWaistCm ? "cm" : "inch");

        int genderId = pref.getInt("gender", R.id.rb_male);
        if (rgGender.findViewById(genderId) != null) {
            rgGender.check(genderId);
        } else {
            // 저장된 ID의 뷰가 없으면 기본값 설정
            if (rgGender.findViewById(R.id.rb_male) != null) {
                rgGender.check(R.id.rb_male);
            } else {
                // With neither id found the group has no selection, and calculateHealth then
                // treats the person as male because it tests only for the female id.
                rgGender.clearCheck();
            }
        }

        spActivity.setSelection(pref.getInt("activity", 0));
        spGoal.setSelection(pref.getInt("goal", 0));
        spMeals.setSelection(pref.getInt("meals", 2));

        cbSnack.setChecked(pref.getBoolean("snack", false));
        cbNight.setChecked(pref.getBoolean("night", false));
        cbLessVege.setChecked(pref.getBoolean("lessVege", false));
    }
}
