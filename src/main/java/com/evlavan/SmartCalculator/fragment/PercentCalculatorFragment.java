/*
 * Runs a calculator that applies up to three chained adjustments to an original value, each either
 * a percentage of the running value or a plain number, added or subtracted, and shows every step
 * plus the final value. onCreate registers the search result launcher and takes the shared number
 * formatter. onCreateView wires the views, fills the spinners, restores the last inputs and
 * installs the menu, and onViewCreated starts the banner ad. Inputs are stored in the default
 * SharedPreferences in a locale-independent internal form and turned back into the current
 * locale's format when loaded. Button clicks all pass through onClick, which dispatches by view id
 * to the adjust, clear, share and calculate helpers.
 */
package com.evlavan.SmartCalculator.fragment;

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
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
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

import java.util.Locale;

/**
 * 백분율(Percent) 계산 전용 Fragment
 *
 * 단계별 백분율 계산기
 *
 * 사용 예시:
 * 원래 값: 10,000
 * 1단계: - 20%  → 8,000입니다
 * 2단계: + 50%  → 12,000입니다
 * 3단계: - 30%  → 8,400입니다
 * 최종값: 8,400
 */
public class PercentCalculatorFragment extends Fragment implements
        View.OnClickListener {

    private static final String LOG_TAG1 = "PercentCalculatorFragment";  // for Logger 태그 표시
    private static final String LOG_TAG2 = "CALC";        // for Logger 태그 표시

    /**
     * Item ids for the options menu built in setupMenu; onMenuItemSelected tells the items apart
     * only by these values, so they must stay distinct.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_IMAGE_SEARCH = 11103;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_REMOVE_ADS = 11002;

    // SharedPreferences 키
    public static final String PERCENT_CALC_OP1 = "percent_calc_op1";
    /**
     * The OP and TYPE keys hold spinner positions as ints, where 0 is "-" or "%" and 1 is "+" or
     * "Num"; the ORIGINAL and VALUE keys hold strings in internal number format.
     */
    public static final String PERCENT_CALC_OP2 = "percent_calc_op2";
    public static final String PERCENT_CALC_OP3 = "percent_calc_op3";
    public static final String PERCENT_CALC_TYPE1 = "percent_calc_type1";
    public static final String PERCENT_CALC_TYPE2 = "percent_calc_type2";
    public static final String PERCENT_CALC_TYPE3 = "percent_calc_type3";
    public static final String PERCENT_CALC_ORIGINAL = "percent_calc_original";
    public static final String PERCENT_CALC_VALUE1 = "percent_calc_value1";
    public static final String PERCENT_CALC_VALUE2 = "percent_calc_value2";
    public static final String PERCENT_CALC_VALUE3 = "percent_calc_value3";

    // 연산자 옵션
    private static final String[] OPERATOR_OPTIONS = {"-", "+"};
    // 타입 옵션 (% 또는 Num)
    private static final String[] TYPE_OPTIONS = {"%", "Num"};

    /**
     * Set to the host activity in onCreateView and used for the spinner adapters and toasts, so it
     * is null until the view has been created.
     */
    Context mContext = null;

    /** UI 컴포넌트 */
    DSFontFitEditText editTextOriginalValue;
    DSFontFitEditText editTextValue1;
    DSFontFitEditText editTextValue2;
    DSFontFitEditText editTextValue3;
    /**
     * Written only by calculate and clearAll; it is not stored in preferences, so it is empty
     * after each new view creation.
     */
    DSFontFitEditText editTextFinalResult;
    Spinner spinnerOp1;
    Spinner spinnerOp2;
    Spinner spinnerOp3;
    Spinner spinnerType1;
    Spinner spinnerType2;
    Spinner spinnerType3;
    /**
     * Holds the newline-separated step lines built by calculate; sendResults copies this text as
     * it stands into the shared message.
     */
    TextView textViewSteps;
    Button buttonClear;
    Button buttonSend;
    Button btnCalculate;

    /** 원래값 조절 버튼들 */
    ImageButton btnClearOriginal;
    ImageButton btnMinusOriginal;
    ImageButton btnPlusOriginal;

    /** 1단계 조절 버튼들 */
    ImageButton btnClear1;
    ImageButton btnMinus1;
    ImageButton btnPlus1;

    /** 2단계 조절 버튼들 */
    ImageButton btnClear2;
    ImageButton btnMinus2;
    ImageButton btnPlus2;

    /** 3단계 조절 버튼들 */
    ImageButton btnClear3;
    ImageButton btnMinus3;
    ImageButton btnPlus3;

    /** 첨부용 캡쳐 영역 */
    private LinearLayout captureLinearLayout;

    /**
     * Created lazily on the first initBannerAd call, so the pause, resume and destroy callbacks
     * check it for null before use.
     */
    private AdmobBannerManager bannerAdManager;
    /**
     * Fetched in onCreate and used in the shown code only to log the consent state.
     */
    private com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Looked up in setupAdMob and handed to the banner manager when it is first created.
     */
    private FrameLayout adContainerView;

    /** 기본 SharedPreferences */
    SharedPreferences prefsDefault;

    /** 숫자 포맷 관리자 */
    private LocaleNumberFormatter mFormatter;

    /** 검색 결과 처리를 위한 ActivityResultLauncher */
    private ActivityResultLauncher<Intent> searchActivityLauncher;

    /** 로딩 중 플래그 (Spinner 초기화 시 saveOnSelectionChange() 방지) */
    private boolean isLoading = false;

    /**
     * Constructor
     */
    public PercentCalculatorFragment() {
    }

    // 검색 결과를 처리 메서드로 전달
    public static void forwardSearchResult(PercentCalculatorFragment instance, ActivityResult result) {
        // Static entry point the launcher callback in onCreate uses to deliver a search result to
        // this instance.
        instance.handleSearchActivityResult(result);
    }

    /**
     * Acts only on RESULT_OK with a non-null intent whose "menu_id" extra is present; -1 is the
     * sentinel for a missing extra, and the cast assumes the host activity is MainActivity.
     */
    private void handleSearchActivityResult(ActivityResult result) {
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                int menuId = data.getIntExtra("menu_id", -1);
                if (menuId != -1) {
                    ((MainActivity) requireActivity()).handleSearchResult(menuId);
                }
            }
        }
    }

    /**
     * 검색 액티비티 결과 런처 반환
     */
    public static ActivityResultLauncher<Intent> getSearchActivityLauncher(PercentCalculatorFragment instance) {
        // The launcher is registered in onCreate, so this returns null if called before the
        // fragment has been created.
        return instance.searchActivityLauncher;
    }

    public static void showBannerAd(PercentCalculatorFragment instance) {
        // Called through the Runnable posted in setupAdMob, so the banner is built after the
        // container view has been laid out.
        instance.initBannerAd();
    }

    public static LinearLayout getCaptureLinearLayout(PercentCalculatorFragment instance) {
        return instance.captureLinearLayout;
    }

    public static void saveOnSelectionChange(PercentCalculatorFragment instance) {
        // Static wrapper around savePreferences; the isLoading guard applies here as well.
        instance.savePreferences();
    }

    // ===== 기능 메서드 =====

    private void initViews(View view) {
        // 입력 필드
        editTextOriginalValue = (DSFontFitEditText) view.findViewById(R.id.editTextOriginalValue);
        // Each cast assumes the layout declares that id with a matching widget type, otherwise a
        // ClassCastException is thrown while the view is being created.
        editTextValue1 = (DSFontFitEditText) view.findViewById(R.id.editTextValue1);
        editTextValue2 = (DSFontFitEditText) view.findViewById(R.id.editTextValue2);
        editTextValue3 = (DSFontFitEditText) view.findViewById(R.id.editTextValue3);

        // Spinner
        spinnerOp1 = (Spinner) view.findViewById(R.id.spinnerOp1);
        spinnerOp2 = (Spinner) view.findViewById(R.id.spinnerOp2);
        spinnerOp3 = (Spinner) view.findViewById(R.id.spinnerOp3);
        spinnerType1 = (Spinner) view.findViewById(R.id.spinnerType1);
        spinnerType2 = (Spinner) view.findViewById(R.id.spinnerType2);
        spinnerType3 = (Spinner) view.findViewById(R.id.spinnerType3);

        // 결과 영역
        textViewSteps = (TextView) view.findViewById(R.id.textViewSteps);
        editTextFinalResult = (DSFontFitEditText) view.findViewById(R.id.editTextFinalResult);

        // 원래값 조절 버튼들
        btnClearOriginal = (ImageButton) view.findViewById(R.id.btnClearOriginal);
        btnMinusOriginal = (ImageButton) view.findViewById(R.id.btnMinusOriginal);
        btnPlusOriginal = (ImageButton) view.findViewById(R.id.btnPlusOriginal);

        // 1단계 조절 버튼들
        btnClear1 = (ImageButton) view.findViewById(R.id.btnClear1);
        btnMinus1 = (ImageButton) view.findViewById(R.id.btnMinus1);
        btnPlus1 = (ImageButton) view.findViewById(R.id.btnPlus1);

        // 2단계 조절 버튼들
        btnClear2 = (ImageButton) view.findViewById(R.id.btnClear2);
        btnMinus2 = (ImageButton) view.findViewById(R.id.btnMinus2);
        btnPlus2 = (ImageButton) view.findViewById(R.id.btnPlus2);

        // 3단계 조절 버튼들
        btnClear3 = (ImageButton) view.findViewById(R.id.btnClear3);
        btnMinus3 = (ImageButton) view.findViewById(R.id.btnMinus3);
        btnPlus3 = (ImageButton) view.findViewById(R.id.btnPlus3);

        // 메인 버튼
        buttonClear = (Button) view.findViewById(R.id.buttonClear);
        buttonSend = (Button) view.findViewById(R.id.buttonSend);
        btnCalculate = (Button) view.findViewById(R.id.btnCalculate);

        // 첨부용 캡쳐 영역
        captureLinearLayout = (LinearLayout) view.findViewById(R.id.capture_linear_layout);

        // 이벤트 리스너 등록
        btnClearOriginal.setOnClickListener(this);
        // Every button reports to onClick, which branches on view id, so a new button needs a
        // listener here and a branch there.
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

        // 로케일 숫자 포맷 적용
        applyLocaleFormatting(editTextOriginalValue);
        // Only the four input fields get locale amount formatting, with the same argument of 2 for
        // each; the final result field is filled by formatForDisplay instead.
        applyLocaleFormatting(editTextValue1);
        applyLocaleFormatting(editTextValue2);
        applyLocaleFormatting(editTextValue3);

    }

    /**
     * The three operator spinners share one adapter and the three type spinners share another;
     * calculate reads only the selected position, so the array order in OPERATOR_OPTIONS and
     * TYPE_OPTIONS is what gives position 0 its meaning.
     */
    private void setupSpinners() {
        // 연산자 Spinner
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, OPERATOR_OPTIONS);
        operatorAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerOp1.setAdapter(operatorAdapter);
        spinnerOp2.setAdapter(operatorAdapter);
        spinnerOp3.setAdapter(operatorAdapter);

        // 타입 Spinner (% / Num)
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, TYPE_OPTIONS);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerType1.setAdapter(typeAdapter);
        spinnerType2.setAdapter(typeAdapter);
        spinnerType3.setAdapter(typeAdapter);

        // 기본값 설정
        spinnerOp1.setSelection(0); // "-"
        // Defaults every step to "-" and "%" before loadPreferences replaces them with any stored
        // positions.
        spinnerOp2.setSelection(0);
        spinnerOp3.setSelection(0);
        spinnerType1.setSelection(0); // "%"
        spinnerType2.setSelection(0);
        spinnerType3.setSelection(0);

        // 선택 변경 시 저장
        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any operator or type change is stored at once, but savePreferences returns
                // without writing while isLoading is set.
                savePreferences();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
        // One listener instance serves all six spinners, because the handler ignores which spinner
        // fired and saves the whole form.
        spinnerOp1.setOnItemSelectedListener(selectionListener);
        spinnerOp2.setOnItemSelectedListener(selectionListener);
        spinnerOp3.setOnItemSelectedListener(selectionListener);
        spinnerType1.setOnItemSelectedListener(selectionListener);
        spinnerType2.setOnItemSelectedListener(selectionListener);
        spinnerType3.setOnItemSelectedListener(selectionListener);
    }

    private void applyLocaleFormatting(EditText editText) {
        // Delegates formatting to EditTextLocaleHelper, which attaches to the field itself.
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        // requireView throws unless the view exists, which is why this runs from onViewCreated
        // rather than onCreate.
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // Posting defers banner creation until the container has been attached and measured.
        adContainerView.post(() -> showBannerAd(this));
    }

    private void initBannerAd() {
        // The manager is built once and reused, so later calls only ask it to show the banner
        // again.
        if (bannerAdManager == null) {
            String bannerAdUnitId = "ca-app-pub-0000000000000000/0000000000";
            bannerAdManager = new AdmobBannerManager(this, adContainerView, bannerAdUnitId);
        }
        bannerAdManager.showBannerIfAllowed();
    }

    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears any items already in the menu so repeated creation does not add
                // duplicates.
                menu.clear();
                try {
                    // The PDF download item is offered only on Android 10 (API 29) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MenuItem downloadItem = menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)));
                        downloadItem.setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    MenuItem searchItem2 = menu.add(0, MENU_IMAGE_SEARCH, 0, getString(R.string.text_search));
                    searchItem2.setIcon(R.drawable.ic_search_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // The remove-ads item is hidden only when the stored purchase state is exactly
                    // "0"; a missing key reads as "NULL" and keeps the item visible.
                    String adsFree = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    if (!adsFree.equals("0")) {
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
                if (itemId == MENU_DOWNLOAD) {
                    try {
                        // Renders the capture layout, which holds the inputs and results, into a
                        // PDF.
                        PdfHelper.createPdfAndDownload(requireContext(), getCaptureLinearLayout(PercentCalculatorFragment.this));
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_IMAGE_SEARCH) {
                    try {
                        Intent intent = new Intent(requireActivity(), SearchActivity.class);
                        // The search result returns asynchronously through the launcher callback
                        // and then handleSearchActivityResult.
                        getSearchActivityLauncher(PercentCalculatorFragment.this).launch(intent);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent inappIntent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(inappIntent);
                    return true;
                } else if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }
                // Returning false leaves ids that are not handled here to other menu providers or
                // the activity.
                return false;
            }
        };
        // Binding to the view lifecycle with RESUMED keeps the items only while this fragment's
        // view is resumed and removes the provider when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, this.getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * 단계별 백분율 계산 수행
     */
    private void calculate() {
        // Each step works on the running value left by the previous step, not on the original.
        // Tracing 10000 with "- 20%", "+ 50%", "- 30%": 10000 - 2000 = 8000, 8000 + 4000 = 12000,
        // 12000 - 3600 = 8400. An empty step field skips that step and carries the value forward,
        // and the labels are not renumbered.
        try {
            // 원래값 가져오기
            String originalText = editTextOriginalValue.getText().toString().trim();
            // With no original value the method returns before changing the steps, the result or
            // the stored preferences.
            if (originalText.isEmpty()) {
                Toast.makeText(mContext, R.string.text_percent_enter_original, Toast.LENGTH_SHORT).show();
                return;
            }
            // If the formatter throws NumberFormatException here or in a step, the invalid-input
            // toast below is shown and neither output field is changed.
            double originalValue = mFormatter.parseToDouble(originalText);

            // 단계별 계산 결과 저장
            StringBuilder stepsBuilder = new StringBuilder();
            double currentValue = originalValue;

            // 원래값 표시
            stepsBuilder.append(getString(R.string.text_percent_step_original))
                    .append(": ")
                    .append(formatForDisplay(currentValue))
                    .append("\n");

            // 1단계
            String value1Text = editTextValue1.getText().toString().trim();
            if (!value1Text.isEmpty()) {
                double value1 = mFormatter.parseToDouble(value1Text);
                // Position 0 maps to "%" and "-" because of the array order set in setupSpinners.
                boolean isPercent1 = spinnerType1.getSelectedItemPosition() == 0; // "%"
                boolean isMinus1 = spinnerOp1.getSelectedItemPosition() == 0; // "-"

                // In "%" mode the amount is value1 percent of the running value, for example 8000
                // * 50 / 100.0 = 4000; in "Num" mode value1 is used as is, so "+ 500" on 8000
                // gives 8500.
                double change1 = isPercent1 ? (currentValue * value1 / 100.0) : value1;
                double prevValue = currentValue;
                String operator1 = isMinus1 ? "-" : "+";
                currentValue = isMinus1 ? (currentValue - change1) : (currentValue + change1);

                // Builds a line such as "label: 10000 - 20% (2000) = 8000" (grouping depends on
                // locale), recording the value before the step so the line can be read on its own.
                stepsBuilder.append(getString(R.string.text_percent_step_1))
                        .append(": ")
                        .append(formatForDisplay(prevValue))
                        .append(" ")
                        .append(operator1)
                        .append(" ")
                        .append(formatForDisplay(value1))
                        .append(isPercent1 ? "%" : "");
                
                // The computed amount appears in parentheses only for percent steps, because in
                // Num mode it equals the entered number.
                if (isPercent1) {
                    stepsBuilder.append(" (").append(formatForDisplay(change1)).append(")");
                }
                
                stepsBuilder.append(" = ")
                        .append(formatForDisplay(currentValue))
                        .append("\n");
            }

            // 2단계
            String value2Text = editTextValue2.getText().toString().trim();
            if (!value2Text.isEmpty()) {
                double value2 = mFormatter.parseToDouble(value2Text);
                boolean isPercent2 = spinnerType2.getSelectedItemPosition() == 0; // "%"
                boolean isMinus2 = spinnerOp2.getSelectedItemPosition() == 0; // "-"

                // Same rule as step 1, but the percentage is taken of the value step 1 left
                // behind, so +50% after -20% on 10000 yields 12000, not 13000.
                double change2 = isPercent2 ? (currentValue * value2 / 100.0) : value2;
                double prevValue = currentValue;
                String operator2 = isMinus2 ? "-" : "+";
                currentValue = isMinus2 ? (currentValue - change2) : (currentValue + change2);

                stepsBuilder.append(getString(R.string.text_percent_step_2))
                        .append(": ")
                        .append(formatForDisplay(prevValue))
                        .append(" ")
                        .append(operator2)
                        .append(" ")
                        .append(formatForDisplay(value2))
                        .append(isPercent2 ? "%" : "");
                
                if (isPercent2) {
                    stepsBuilder.append(" (").append(formatForDisplay(change2)).append(")");
                }
                
                stepsBuilder.append(" = ")
                        .append(formatForDisplay(currentValue))
                        .append("\n");
            }

            // 3단계
            String value3Text = editTextValue3.getText().toString().trim();
            if (!value3Text.isEmpty()) {
                double value3 = mFormatter.parseToDouble(value3Text);
                boolean isPercent3 = spinnerType3.getSelectedItemPosition() == 0; // "%"
                boolean isMinus3 = spinnerOp3.getSelectedItemPosition() == 0; // "-"

                // Same rule again, based on the value after step 2; for 12000 and 30%, change3 is
                // 3600.
                double change3 = isPercent3 ? (currentValue * value3 / 100.0) : value3;
                double prevValue = currentValue;
                String operator3 = isMinus3 ? "-" : "+";
                currentValue = isMinus3 ? (currentValue - change3) : (currentValue + change3);

                stepsBuilder.append(getString(R.string.text_percent_step_3))
                        .append(": ")
                        .append(formatForDisplay(prevValue))
                        .append(" ")
                        .append(operator3)
                        .append(" ")
                        .append(formatForDisplay(value3))
                        .append(isPercent3 ? "%" : "");
                
                if (isPercent3) {
                    stepsBuilder.append(" (").append(formatForDisplay(change3)).append(")");
                }
                
                stepsBuilder.append(" = ")
                        .append(formatForDisplay(currentValue))
                        .append("\n");
            }

            // 결과 저장 및 표시
            textViewSteps.setText(stepsBuilder.toString().trim());
            // The final value is also kept in the capture layout, which the PDF and share paths
            // read.
            editTextFinalResult.setText(formatForDisplay(currentValue));

            // 설정 저장
            savePreferences();

        } catch (NumberFormatException e) {
            // Only NumberFormatException gets a toast; any other exception is just logged, leaving
            // the fields as they were.
            Toast.makeText(mContext, R.string.text_percent_invalid_input, Toast.LENGTH_SHORT).show();
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 저장된 설정 불러오기
     */
    private void loadPreferences() {
        // Set before the spinners are touched so that selection callbacks reaching savePreferences
        // during the load do not write.
        isLoading = true; // 플래그 설정
        try {
            // Stored strings are internal format, so they are turned into the current locale's
            // display form before they are put back in the fields.
            editTextOriginalValue.setText(toLocaleFormat(prefsDefault.getString(PERCENT_CALC_ORIGINAL, "")));
            editTextValue1.setText(toLocaleFormat(prefsDefault.getString(PERCENT_CALC_VALUE1, "")));
            editTextValue2.setText(toLocaleFormat(prefsDefault.getString(PERCENT_CALC_VALUE2, "")));
            editTextValue3.setText(toLocaleFormat(prefsDefault.getString(PERCENT_CALC_VALUE3, "")));
            // Stored positions go straight to setSelection, relying on savePreferences having
            // written only positions that exist in the two adapters.
            spinnerOp1.setSelection(prefsDefault.getInt(PERCENT_CALC_OP1, 0));
            spinnerOp2.setSelection(prefsDefault.getInt(PERCENT_CALC_OP2, 0));
            spinnerOp3.setSelection(prefsDefault.getInt(PERCENT_CALC_OP3, 0));
            spinnerType1.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE1, 0));
            spinnerType2.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE2, 0));
            spinnerType3.setSelection(prefsDefault.getInt(PERCENT_CALC_TYPE3, 0));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } finally {
            // Cleared in finally so a failed load does not leave saving switched off.
            isLoading = false; // 플래그 해제
        }
    }

    /**
     * 설정 저장 (내부 포맷으로 변환하여 저장)
     */
    private void savePreferences() {
        // 로딩 중이면 저장하지 않음 (불필요한 저장 방지)
        if (isLoading) {
            return;
        }
        
        try {
            SharedPreferences.Editor editor = prefsDefault.edit();
            // 내부 포맷으로 저장
            editor.putString(PERCENT_CALC_ORIGINAL, toInternalFormat(editTextOriginalValue));
            editor.putString(PERCENT_CALC_VALUE1, toInternalFormat(editTextValue1));
            editor.putString(PERCENT_CALC_VALUE2, toInternalFormat(editTextValue2));
            editor.putString(PERCENT_CALC_VALUE3, toInternalFormat(editTextValue3));
            // Spinner는 포맷 미적용
            editor.putInt(PERCENT_CALC_OP1, spinnerOp1.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_OP2, spinnerOp2.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_OP3, spinnerOp3.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_TYPE1, spinnerType1.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_TYPE2, spinnerType2.getSelectedItemPosition());
            editor.putInt(PERCENT_CALC_TYPE3, spinnerType3.getSelectedItemPosition());
            // apply writes asynchronously and does not report failures, so the catch below only
            // covers errors in building the edit.
            editor.apply();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 결과 전송 (공유)
     */
    private void sendResults() {
        // Sharing needs a non-empty original value and final result; since only calculate fills
        // the result, a calculation has to run first.
        try {
            String originalValue = editTextOriginalValue.getText().toString();
            String finalResult = editTextFinalResult.getText().toString();

            if (originalValue.isEmpty() || finalResult.isEmpty()) {
                Toast.makeText(mContext, R.string.text_percent_no_data, Toast.LENGTH_SHORT).show();
                return;
            }

            StringBuilder shareText = new StringBuilder();
            shareText.append(getString(R.string.text_percent_calc_title)).append("\n\n");
            shareText.append(textViewSteps.getText().toString()).append("\n");
            shareText.append(getString(R.string.text_percent_final_result)).append(": ").append(finalResult);

            Intent launchIntent = new Intent("android.intent.action.SEND");
            launchIntent.addCategory("android.intent.category.DEFAULT");
            // The same full text goes into the subject, title and body extras so the receiving app
            // can show it whichever extra it reads.
            launchIntent.putExtra("android.intent.extra.SUBJECT", shareText.toString());
            launchIntent.putExtra("android.intent.extra.TITLE", shareText.toString());
            launchIntent.putExtra("android.intent.extra.TEXT", shareText.toString());
            launchIntent.setType("text/plain");
            // The chooser lets the user pick a target app each time, titled with the send label.
            startActivity(Intent.createChooser(launchIntent, getString(R.string.text_menu_send)));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 모든 입력 초기화
     */
    private void clearAll() {
        // Resets the form to its initial state without calling savePreferences; stored values
        // change only when a later save runs, such as a spinner callback or a calculation.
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
        // The placeholder goes back into the steps view instead of leaving it empty.
        textViewSteps.setText(getString(R.string.text_percent_steps_placeholder));
        editTextFinalResult.setText("");
    }

    // ===== 조절 버튼 처리 메서드 =====

    /**
     * 값 조절 메서드
     */
    private void adjustValue(DSFontFitEditText editText, int delta) {
        // Empty text counts as 0, and the result is clamped to at least 0, so "0.5" with -1
        // becomes 0 and "2.5" with +1 becomes 3.5.
        try {
            String text = editText.getText().toString().trim();
            double value = text.isEmpty() ? 0.0 : mFormatter.parseToDouble(text);
            value = Math.max(0, value + delta);

            // A whole-number result goes through the long path so it shows without decimals, for
            // example 4.0 shows as "4".
            if (value == (long) value) {
                editText.setText(mFormatter.toLocale(String.valueOf((long) value)));
            } else {
                editText.setText(formatForDisplay(value));
            }
        } catch (Exception e) {
            // On any parse or format failure the field is set to a plain "0" rather than left as
            // it was.
            editText.setText("0");
            Logger.e(LOG_TAG1, LOG_TAG2, "adjustValue error", e);
        }
    }

    // ===== 숫자 포맷팅 메서드 =====

    /**
     * 숫자를 디스플레이용 텍스트로 변환
     */
    private String formatForDisplay(double value) {
        // Whole numbers within long range are printed via the long cast; the range check stops
        // values beyond long from being turned into Long.MAX_VALUE. For example 8400.0 gives
        // "8400" before locale formatting.
        if (value == (long) value && Math.abs(value) < Long.MAX_VALUE) {
            return mFormatter.toLocale(String.valueOf((long) value));
        }
        // Locale.US ensures a '.' decimal point, which the regexes and the formatter's internal
        // form expect.
        String raw = String.format(Locale.US, "%.10f", value);
        // Strips trailing zeros, then a leftover dot, so 12.5 printed as "12.5000000000" becomes
        // "12.5" before it is turned into locale form.
        raw = raw.replaceAll("0+$", "").replaceAll("\\.$", "");
        return mFormatter.toLocale(raw);
    }

    /**
     * 포맷된 숫자를 내부 포맷으로 변환 (Double/저장용)
     */
    private String toInternalFormat(DSFontFitEditText editText) {
        // Returns "" for blank text and for any conversion error, so savePreferences can store the
        // result without further checks.
        try {
            String beforeText = editText.getText().toString().trim();
            if (beforeText.isEmpty()) {
                return "";
            }
            String internal = mFormatter.toInternal(beforeText);
            return internal;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * SharedPreferences에 저장된 내부 포맷 문자열을 현재 로케일 형식으로 변환
     * @param internalText 내부 포맷(기본 로케일 고정) 문자열 (예: "1234.56")
     * @return 현재 로케일 형식 문자열 (예: "1.234,56")
     */
    private String toLocaleFormat(String internalText) {
        // Null or blank input gives "", and any exception logs and returns the input unchanged, so
        // loadPreferences always has a string to put in the field.
        try {
            if (internalText == null || internalText.trim().isEmpty()) {
                return "";
            }
            String trimmed = internalText.trim();
            
            // 내부 포맷 검증: 숫자, ".", "-"만 포함하는지 확인
            if (isInternalFormat(trimmed)) {
                // 이미 내부 포맷이면 바로 변환
                return mFormatter.toLocale(trimmed);
            } else {
                // 현재 로케일 형식일 경우 변환 후 처리
                String internal = mFormatter.toInternal(trimmed);
                // An empty conversion result is shown as a blank field rather than passed to
                // toLocale.
                if (internal == null || internal.isEmpty()) {
                    return "";
                }
                return mFormatter.toLocale(internal);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "toLocaleFormat error: " + internalText, e);
            return internalText;
        }
    }

    /**
     * 문자열이 내부 포맷인지 검증 (숫자, ".", "-"만 포함)
     * @param text 검증할 문자열
     * @return 내부 포맷이면 true, 아니면 false
     */
    private boolean isInternalFormat(String text) {
        // Null or empty counts as internal; otherwise only the characters are checked, not their
        // order or count, so "1234.56" and "-5" pass while "1,234" goes down the toInternal path.
        if (text == null || text.isEmpty()) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '-') {
                return false;
            }
        }
        return true;
    }

    // ===== Lifecycle 메서드 =====

    /**
     * Fragment가 생성될 때
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        super.onCreate(savedInstanceState);
        // The consent manager is fetched here only so its state can be logged; ad display goes
        // through AdmobBannerManager.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:"
                + "isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()))
        ;
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:"
                + "canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds())
        ;
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:"
                + "isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired())
        ;

        // SearchActivityLauncher 초기화
        searchActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> forwardSearchResult(this, result)
        );

        // Context 초기화는 onCreateView()에서 수행
        mFormatter = LocaleNumberFormatter.getInstance();

    }

    /**
     * Fragment의 View가 생성될 때
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_percent_calculator, viewGroup, false);

        // 사전준비
        mContext = requireActivity(); // 메인 액티비티를 context 로 셋팅
        // mContext and prefsDefault must be set before the calls below, since the adapters, toasts
        // and the load all use them.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Order matters: initViews finds the spinners, setupSpinners gives them adapters, and only
        // then can loadPreferences select stored positions.
        initViews(view);

        // Spinner 설정
        setupSpinners();

        // 저장된 설정 불러오기
        loadPreferences();

        // The menu is set up here using the view lifecycle owner, so its items follow this view's
        // lifetime.
        setupMenu();

        return view;
    }

    /**
     * View가 생성된 직후
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // 광고 초기화
        setupAdMob();
    }

    /**
     * Fragment가 소멸될 때
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (bannerAdManager != null) {
            // The banner manager is released in onDestroy rather than in onDestroyView.
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Fragment가 일시정지될 때
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) {
            // Pauses the banner before the superclass call, mirroring resume after it in onResume.
            bannerAdManager.pause();
        }
        super.onPause();
    }

    /**
     * Fragment가 재개될 때
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        // The casts below assume the host is MainActivity; the title and drawer selection are set
        // again on every resume so they match this screen after returning from another one.
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Firebase 분석
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_PercentCalculatorFragment", "CALC_PercentCalculatorFragment");

        // 좌측 메뉴 타이틀 및 선택 변경
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_20));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_20);

        // Resumes the banner only if one was created, since the manager is built lazily after the
        // first layout.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    /**
     * View 클릭 이벤트 처리
     */
    @Override
    public void onClick(View view) {
        // Clear and +/- buttons change only their own field and do not recalculate, so the shown
        // result stays from the last calculate call until Calculate is pressed again.
        int viewId = view.getId();

        // 원래값 조절 버튼들
        if (viewId == R.id.btnClearOriginal) {
            editTextOriginalValue.setText("");
        } else if (viewId == R.id.btnMinusOriginal) {
            adjustValue(editTextOriginalValue, -1);
        } else if (viewId == R.id.btnPlusOriginal) {
            adjustValue(editTextOriginalValue, +1);
        }

        // 1단계 조절 버튼들
        else if (viewId == R.id.btnClear1) {
            editTextValue1.setText("");
        } else if (viewId == R.id.btnMinus1) {
            adjustValue(editTextValue1, -1);
        } else if (viewId == R.id.btnPlus1) {
            adjustValue(editTextValue1, +1);
        }

        // 2단계 조절 버튼들
        else if (viewId == R.id.btnClear2) {
            editTextValue2.setText("");
        } else if (viewId == R.id.btnMinus2) {
            adjustValue(editTextValue2, -1);
        } else if (viewId == R.id.btnPlus2) {
            adjustValue(editTextValue2, +1);
        }

        // 3단계 조절 버튼들
        else if (viewId == R.id.btnClear3) {
            editTextValue3.setText("");
        } else if (viewId == R.id.btnMinus3) {
            adjustValue(editTextValue3, -1);
        } else if (viewId == R.id.btnPlus3) {
            adjustValue(editTextValue3, +1);
        }

        // 메인 버튼들
        else if (viewId == R.id.buttonClear) {
            clearAll();
        } else if (viewId == R.id.buttonSend) {
            sendResults();
        } else if (viewId == R.id.btnCalculate) {
            calculate();
        }
    }

}
