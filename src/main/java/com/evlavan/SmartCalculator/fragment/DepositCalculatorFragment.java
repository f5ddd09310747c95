/*
 * Computes a fixed-term deposit as a month-by-month schedule and shows it on screen. Interest is
 * either flat on the principal or compounded on the running balance. The user enters a principal,
 * an annual rate in percent, a term, a months/years toggle, a start date and a type from a
 * spinner. calculateDeposit parses these through the shared LocaleNumberFormatter and builds one
 * DepositDetail row per month for the RecyclerView. It fills the two total views, saves the inputs
 * to the default SharedPreferences and starts a colour pulse on the total. Clicks, editor Done
 * actions and spinner changes all end in calculateDeposit, and loadPreferences restores the saved
 * inputs. The options menu offers PDF export, an info screen, ad removal and sharing, while a
 * banner ad follows the fragment's lifecycle.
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
import com.evlavan.SmartCalculator.adapter.DepositDetailAdapter;
import com.evlavan.SmartCalculator.classes.DepositDetail;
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
 * One onClick serves every button and the date field, telling them apart by view id.
 */
public class DepositCalculatorFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG1 = "DepositCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Holds the application context, not the activity; it is set in onViewCreated and used to open
     * the default preferences.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;

    private EditText editText01, editText02, editText03, editText04;
    private Button btnClear, btnCalculate;
    ImageButton imageButtonMinus01, imageButtonMinus02, imageButtonMinus03;
    ImageButton imageButtonPlus01, imageButtonPlus02, imageButtonPlus03;
    ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03;

    private Spinner spinnerDepositType;
    /**
     * Spinner position of the deposit type. It is restored from preferences in onStart, updated by
     * the selection listener and written again by each calculation.
     */
    int preferenceSelectDepositType;
    LinearLayout linearSummary, linearPlan, linearHeader;
    DSFontFitTextView text11, text12;
    /**
     * The running colour pulse on text12, kept so that the next calculation or onDestroyView can
     * cancel it.
     */
    private ObjectAnimator resultFlashAnim;
    /**
     * Set false for every new view in onViewCreated and true after the first loadPreferences in
     * onStart. Later restarts of the same view therefore do not overwrite the fields.
     */
    private boolean inputsLoaded = false;

    private ToggleButton togglePeriodType;

    private RecyclerView recyclerView;
    private DepositDetailAdapter adapter;

    // UI 캡쳐
    private LinearLayout capture_linear_layout01, capture_linear_layout02;

    /**
     * Shared formatter that converts between locale text and internal digits. decimalSep is its
     * decimal separator, which replaces '.' in numbers formatted with Locale.US.
     */
    private LocaleNumberFormatter localeFormatter;
    private char decimalSep;

    // 메뉴
    private static final int MENU_CLEAR = 10007;
    /**
     * Item ids passed to menu.add in onCreateMenu and matched again in onMenuItemSelected.
     */
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_WORLD_BANK_INFO = 11004;

    // 중복 토스트 필터
    private static final long TOAST_INTERVAL = 2000;
    /**
     * Time of the last shown toast in milliseconds. Starting at 0 lets the first toast through.
     */
    private long lastToastTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        super.onCreate(savedInstanceState);

        // The consent manager is fetched while the fragment is attached; in this method its state
        // is only logged.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager
                .getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_deposit_calculator, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // The prefs opened here are read by onStart and the menu, so this must run before either
        // of them.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A new view starts empty, so the saved inputs must be loaded into it again on its first
        // onStart.
        inputsLoaded = false;

        // ========== LocaleNumberFormatter 초기화 ==========
        localeFormatter = LocaleNumberFormatter.getInstance();
        // The formatter takes the system locale before any field is parsed or written. The
        // separator is cached because loadPreferences and changeEditViewValue splice it into text.
        localeFormatter.initFromSystemLocale();
        decimalSep = localeFormatter.getDecimalSeparator();

        // setupMenu needs getViewLifecycleOwner and setupAdMob needs requireView, so both must
        // wait until the view exists.
        setupMenu();
        setupAdMob();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_DepositCalculatorFragment","CALC_DepositCalculatorFragment");

        // NavigationView MENU의 Activity TITLE 변경
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_12));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_12);

        // Banner 광고 Resume
        if (bannerAdManager != null) {
            // The manager is created lazily in a posted loadBannerAd call, so it can still be null
            // on the first resume.
            bannerAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        // Banner 광고 Pause
        if (bannerAdManager != null) {
            // The banner is paused before super.onPause, the reverse of the resume order.
            bannerAdManager.pause();
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");

        super.onStart();

        // Views are looked up and wired here rather than in onViewCreated, so each restart resets
        // the start date to today and replaces listeners. Saved inputs are loaded only on the
        // first start of a view, so unsaved edits survive a restart.
        editText01 = (EditText) requireView().findViewById(R.id.editText01);
        editText02 = (EditText) requireView().findViewById(R.id.editText02);
        editText03 = (EditText) requireView().findViewById(R.id.editText03);

        setupLocaleAwareInput();


        // On Done the keyboard is hidden and the result recomputed. Returning true consumes the
        // action; any other action returns false and keeps its default handling.
        editText01.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                calculateDeposit();
                return true;
            }
            return false;
        });

        editText02.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                calculateDeposit();
                return true;
            }
            return false;
        });

        editText03.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                calculateDeposit();
                return true;
            }
            return false;
        });

        // The date field opens a DatePickerDialog through onClick instead of taking typed text.
        editText04 = (EditText) requireView().findViewById(R.id.editText04);
        editText04.setOnClickListener(this);

        String todayDate = getTodayDate();
        // The start date is reset to today on every onStart, even when the other inputs are kept.
        editText04.setText(todayDate);

        togglePeriodType = (ToggleButton) requireView().findViewById(R.id.togglePeriodType);

        // Runs after the fields, the toggle and the formatter are ready, because loadPreferences
        // writes into all three.
        if (!inputsLoaded) {
            loadPreferences();
            inputsLoaded = true;
        }

        btnClear = (Button) requireView().findViewById(R.id.btnClear);
        btnClear.setOnClickListener(this);

        btnCalculate = (Button) requireView().findViewById(R.id.btnCalculate);
        btnCalculate.setOnClickListener(this);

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

        spinnerDepositType = (Spinner) requireView().findViewById(R.id.spinnerDepositType);

        // 결과 레이아웃들
        linearSummary = (LinearLayout) requireView().findViewById(R.id.linearSummary);
        linearPlan = (LinearLayout) requireView().findViewById(R.id.linearPlan);
        linearHeader = (LinearLayout) requireView().findViewById(R.id.linearHeader);
        // 요약/플랜/헤더 기본 숨김
        linearSummary.setVisibility(View.INVISIBLE);
        linearPlan.setVisibility(View.INVISIBLE);
        linearHeader.setVisibility(View.INVISIBLE);

        text11 = (DSFontFitTextView) requireView().findViewById(R.id.text11);
        text12 = (DSFontFitTextView) requireView().findViewById(R.id.text12);

        recyclerView = requireView().findViewById(R.id.recyclerView);

        // Shows the display names from deposit_types_name. calculateDeposit reads the codes from
        // deposit_types at the same position, so both arrays must keep the same length and order.
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(requireContext(), R.array.deposit_types_name, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerDepositType.setAdapter(spinnerArrayAdapter);

        preferenceSelectDepositType = prefsDefault.getInt("PREFERENCE_SELECT_DEPOSIT_TYPE", 0);
        spinnerDepositType.setSelection(preferenceSelectDepositType, false);//리스너 미호출
        // The listener is attached only after the saved position is applied. Any later pick saves
        // the position and recomputes at once.
        spinnerDepositType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The field is updated before the recalculation, which stores it again along with
                // the other inputs.
                preferenceSelectDepositType = position;

                // PREFERENCE_SELECT_DEPOSIT_TYPE.
                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putInt("PREFERENCE_SELECT_DEPOSIT_TYPE", preferenceSelectDepositType);
                editor.apply();

                Logger.d(LOG_TAG1, LOG_TAG2, "spinnerDepositType.setOnItemSelectedListener() onItemSelected() - preferenceSelectDepositType :" + preferenceSelectDepositType);

                calculateDeposit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Until the first calculation the list shows this empty adapter; each calculation swaps in
        // a new one.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        // 빈 Adapter 먼저 연결
        adapter = new DepositDetailAdapter(new ArrayList<>(), Locale.getDefault());
        recyclerView.setAdapter(adapter);

        // 고정 크기 설정
        recyclerView.setHasFixedSize(true);

        // RecyclerView 높이 조절 (400dp)
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        float density = getResources().getDisplayMetrics().density;
        // The 400dp height is converted to pixels with the screen density, for example 400 * 2.0 =
        // 800 px on a density-2 screen.
        int heightInPixels = (int) (400 * density);

        params.height = heightInPixels;
        recyclerView.setLayoutParams(params);


        // capture_linear_layout01 is the view handed to PdfHelper for the PDF export.
        capture_linear_layout01 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout01);
        capture_linear_layout02 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout02);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");

        // The pulse repeats forever and targets text12 of the view being destroyed, so it is
        // cancelled and dropped here.
        if (resultFlashAnim != null) {
            resultFlashAnim.cancel();
            resultFlashAnim = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");

        super.onStop();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");

        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

        // The banner is destroyed in onDestroy, not onDestroyView, because the manager is kept for
        // the whole fragment instance and loadBannerAd reuses it.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    // ========== AdMob 광고 설정 ==========
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // The container comes from the current view; the loading is queued on its message queue
        // instead of running inside onViewCreated.
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        adContainerView.post(() -> loadBannerAd());
    }

    // 메뉴
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears everything already in the menu, so only the items added below appear.
                menu.clear();
                try {
                    // The PDF item is added only on Android 10 (API 29) and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MenuItem downloadItem = menu.add(Menu.NONE, MENU_DOWNLOAD, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_download)));
                        downloadItem.setIcon(R.drawable.ic_picture_as_pdf_24px);
                        downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    MenuItem worldBankInfoItem = menu.add(Menu.NONE, MENU_WORLD_BANK_INFO , 0,
                            CommonUtils.stringFirstUpper(getString(R.string.text_world_bank)));
                    worldBankInfoItem.setIcon(R.drawable.ic_account_balance_24px);
                    worldBankInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // Any stored value other than "0", including a missing key (default "NULL"),
                    // shows the remove-ads item.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    if(!inAppAdsfreePurchaseState.equals("0")){
                        // IN-APP-BILLING
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    menu.add(Menu.NONE, MENU_RECOMMEND  , 0,
                            CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                }catch (Exception e){
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == MENU_DOWNLOAD) {
                    try {
                        // The list is held at 400dp. It is set to wrap content while the PDF is
                        // made so that the capture can include every row, and the saved height is
                        // put back afterwards.
                        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
                        int originalHeight = params.height; // 원래 높이 저장
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 전체 펼치기
                        recyclerView.setLayoutParams(params);

                        PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout01);

                        params.height = originalHeight; // 원래 크기로 복원
                        recyclerView.setLayoutParams(params);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (id == MENU_WORLD_BANK_INFO) {
                    try {
                        Intent intentGoWorldBank = new Intent(requireContext(), WorldBankInfoActivity.class);
                        startActivity(intentGoWorldBank);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (id == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;
                } else if (id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }

                return false;
            }
        };
        // The provider is tied to the view's lifecycle and its items appear only while the
        // fragment is resumed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnCalculate) {
            calculateDeposit();

        } else if (id == R.id.btnClear) {
            try {
                // Clearing leaves the start date, the period toggle and the deposit type as they
                // are. It also does not touch the saved preferences, which change only on the next
                // calculation.
                editText01.setText("");
                editText02.setText("");
                editText03.setText("");

                linearSummary.setVisibility(View.INVISIBLE);
                linearPlan.setVisibility(View.INVISIBLE);
                linearHeader.setVisibility(View.INVISIBLE);

                // Detaches the list. The field adapter still points at the old one until
                // calculateDeposit sets a new adapter.
                recyclerView.setAdapter(null);
            }catch (Exception e){
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (id == R.id.editText04) {
            showDatePickerDialog();

        } else if (id == R.id.imageButtonMinus01) {
            // 1 means decrease and 2 means increase. The type string picks how each field is
            // parsed and rewritten: long for the principal, float for the rate and int for the
            // term.
            changeEditViewValue(editText01, 1, "long");
        } else if (id == R.id.imageButtonMinus02) {
            changeEditViewValue(editText02, 1, "float");
        } else if (id == R.id.imageButtonMinus03) {
            changeEditViewValue(editText03, 1, "int");
        } else if (id == R.id.imageButtonPlus01) {
            changeEditViewValue(editText01, 2, "long");
        } else if (id == R.id.imageButtonPlus02) {
            changeEditViewValue(editText02, 2, "float");
        } else if (id == R.id.imageButtonPlus03) {
            changeEditViewValue(editText03, 2, "int");
        } else if (id == R.id.imageButtonClear01) {
            editText01.setText("");
        } else if (id == R.id.imageButtonClear02) {
            editText02.setText("");
        } else if (id == R.id.imageButtonClear03) {
            editText03.setText("");
        }
    }

    // 저장된 입력값 불러오기
    private void loadPreferences() {
        try {
            // Defaults for a first run: 1000 principal, 5.0 percent, term 0, and the toggle
            // checked. With term 0 the first calculation only shows the error toast.
            long principal = prefsDefault.getLong("PREFERENCE_INPUT_DEPOSIT_PRINCIPAL", 1000L);
            float interest = prefsDefault.getFloat("PREFERENCE_INPUT_DEPOSIT_INTEREST", 5.0f);
            int period = prefsDefault.getInt("PREFERENCE_INPUT_DEPOSIT_PERIOD", 0);
            boolean periodType = prefsDefault.getBoolean("PREFERENCE_INPUT_DEPOSIT_PERIOD_TYPE", true);
            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: principal=" + principal + ", interest=" + interest + ", period=" + period);

            // The principal goes through toLocale so it matches what the integer-format helper
            // shows.
            editText01.setText(localeFormatter.toLocale(String.valueOf(principal)));
            // formatDecimal drops trailing zeros, so 5.0 shows as "5". With a ',' separator, 5.25
            // shows as "5,25".
            String interestText = formatDecimal(interest, 2).replace('.', decimalSep);
            editText02.setText(interestText);
            editText03.setText(String.valueOf(period));
            togglePeriodType.setChecked(periodType);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED: principal=" + editText01.getText() + ", interest=" + interestText + ", period=" + editText03.getText());
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    // 안전한 숫자 파싱: 빈 문자열 처리
    private double safeParseDouble(String text) {
        // null, 빈 문자열, 공백만 있는 경우 0 반환
        if (text == null || text.trim().isEmpty()) {
            return 0.0;
        }
        try {
            // toInternal turns locale text back into a string Double.parseDouble accepts; an empty
            // result also gives 0.
            String normalized = localeFormatter.toInternal(text);
            // normalized가 null이거나 빈 문자열인 경우도 처리
            if (normalized == null || normalized.isEmpty()) {
                return 0.0;
            }
            return Double.parseDouble(normalized);
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    // LocaleAwareInput 설정 메서드
    private void setupLocaleAwareInput() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");
        // The helpers are applied before loadPreferences writes into the fields: integers for the
        // principal, two decimals for the rate and 120 passed for the term.
        EditTextLocaleHelper.applyIntegerFormat(editText01);
        EditTextLocaleHelper.applyAmountFormat(editText02, 2);
        EditTextLocaleHelper.applyPeriodFormat(editText03, 120);
    }

    // === 핵심: 계산 로직(단리/복리) → 표시/저장 ===
    @SuppressLint("DefaultLocale")
    private void calculateDeposit() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit()");

        try {
            double depositAmount = safeParseDouble(editText01.getText().toString());
            // The rate field is a percentage, so 6 becomes 0.06.
            double interestRateOrigin = safeParseDouble(editText02.getText().toString()) / 100.0;

            double depositTerm = safeParseDouble(editText03.getText().toString());
            boolean togglePeriodChecked = togglePeriodType.isChecked();
            // Checked means the term is already in months; unchecked means years. A term of 2
            // years gives 24 months, and each month becomes one schedule row.
            double realPeriod = togglePeriodChecked ? depositTerm : depositTerm * 12;

            // 기간이 0 이하이면 오류 안내 후 중단
            if (realPeriod <= 0.0) {
                // The method returns before anything is saved, so a zero or negative term never
                // reaches the preferences.
                showDebouncedToast(getString(R.string.text_error));
                return;
            }

            // 스피너로 타입을 선택
            int pos = spinnerDepositType.getSelectedItemPosition();
            // The display position is mapped to a type code from the parallel array. With no
            // selection the position is -1, the lookup throws and the outer catch ends the
            // calculation.
            String[] typeData = getResources().getStringArray(R.array.deposit_types);
            String depositType = typeData[pos]; // "1" or "2"

            String currentDateTime = editText04.getText().toString();

            Logger.d(LOG_TAG1, LOG_TAG2,"calculateDeposit() - depositAmount:" + depositAmount);   // 원금
            Logger.d(LOG_TAG1, LOG_TAG2,"calculateDeposit() - interestRateOrigin:" + interestRateOrigin);   // 이자율
            Logger.d(LOG_TAG1, LOG_TAG2,"calculateDeposit() - depositTerm:" + depositTerm);   // 기간
            Logger.d(LOG_TAG1, LOG_TAG2,"calculateDeposit() - realPeriod:" + realPeriod);   // 기간
            Logger.d(LOG_TAG1, LOG_TAG2,"calculateDeposit() - depositType:" + depositType);   // 단복리

            // 포맷/목록 준비
            ArrayList<DepositDetail> row_list = new ArrayList<>();
            Locale locale = Locale.getDefault();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM", locale);

            Calendar calendar = Calendar.getInstance();
            // The start date must match yyyy-MM-dd. If it does not, parse throws, the outer catch
            // logs it, and nothing is shown or saved.
            calendar.setTime(sdf.parse(currentDateTime));

            double sum_monthly_interest = 0;
            double sum_total = 0;

            switch (depositType) {
                // The loop runs while i <= realPeriod, so a fractional term drops its last partial
                // month: 2.5 months gives 2 rows.
                case "1" : {
                    // 매월 이자 지급, 단리
                    for (int i = 1; i <= realPeriod; i++) {
                        //이자 = 원금 * 이자율 / 12
                        double monthly_interest =  (interestRateOrigin / 12) * depositAmount;
                        // Interest is flat on the principal. For 12000 at 6%, each month is 0.005
                        // * 12000 = 60. The first row's payment is 12060 because it includes the
                        // principal, and after 12 months sum_total is 12720.
                        double monthly_payment_total = i == 1 ? depositAmount + monthly_interest : monthly_interest;
                        double monthly_payment_principal = i == 1 ? depositAmount : 0;

                        // 최종결과
                        sum_monthly_interest += monthly_interest;
                        sum_total += monthly_payment_total;

                        // Each row gets its number, its yyyy-MM month, payment, principal part,
                        // interest and running total, as unrounded double strings.
                        row_list.add(new DepositDetail(String.valueOf(i),
                            dateFormat.format(calendar.getTime()), String.valueOf(monthly_payment_total), String.valueOf(monthly_payment_principal), String.valueOf(monthly_interest), String.valueOf(sum_total)));

                        // The calendar moves on after the row is added, so the first row carries
                        // the start date's own month.
                        calendar.add(Calendar.MONTH, 1);
                    }

                    // text11 shows the total interest and text12 the final total. Both are rounded
                    // to two places with trailing zeros dropped, then converted to the locale
                    // form.
                    text11.setText(localeFormatter.toLocale(formatDecimal(sum_monthly_interest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(sum_total, 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    }
                    break;

                case "2" :
                {
                    // 만기시 이자 지급, 복리 (잔액에 이자를 누적)
                    sum_total = depositAmount;
                    for (int i = 1; i <= realPeriod; i++) {
                        double monthly_interest = (interestRateOrigin / 12) * sum_total;
                        double monthly_payment_total = i == 1 ? depositAmount + monthly_interest : monthly_interest;
                        double monthly_payment_principal = i == 1 ? depositAmount : 0;

                        sum_monthly_interest += monthly_interest;
                        sum_total += monthly_interest;

                        row_list.add(new DepositDetail(String.valueOf(i),
                                dateFormat.format(calendar.getTime()), String.valueOf(monthly_payment_total), String.valueOf(monthly_payment_principal), String.valueOf(monthly_interest), String.valueOf(sum_total)));
                        calendar.add(Calendar.MONTH, 1);
                    }

                    text11.setText(localeFormatter.toLocale(formatDecimal(sum_monthly_interest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(sum_total, 2)));

                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    }
                    break;

                default :
                {
                    // Any other code hides the results. The inputs are still saved, an empty list
                    // replaces the old one and the done toast is shown.
                    linearSummary.setVisibility(View.INVISIBLE);
                    linearPlan.setVisibility(View.INVISIBLE);
                    linearHeader.setVisibility(View.INVISIBLE);
                    }
                    break;
            }

            // 입력값 SharedPreferences 저장
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (long) depositAmount :" + (long) depositAmount);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (float) (interestRateOrigin * 100) :" + (float) (interestRateOrigin * 100));
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() PREFERENCE_INPUT - (int) depositTerm) :" + (int) depositTerm);

            SharedPreferences.Editor editor = prefsDefault.edit();
            // The casts truncate before saving: a principal of 1234.9 is stored as 1234 and a term
            // of 2.5 as 2. The rate is stored as a percent, so 0.0525 becomes about 5.25 as a
            // float.
            editor.putLong("PREFERENCE_INPUT_DEPOSIT_PRINCIPAL", (long) depositAmount);
            editor.putFloat("PREFERENCE_INPUT_DEPOSIT_INTEREST", (float)(interestRateOrigin * 100));
            editor.putInt("PREFERENCE_INPUT_DEPOSIT_PERIOD", (int) depositTerm);
            editor.putBoolean("PREFERENCE_INPUT_DEPOSIT_PERIOD_TYPE", togglePeriodChecked);
            editor.putInt("PREFERENCE_SELECT_DEPOSIT_TYPE", preferenceSelectDepositType);
            editor.apply();

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateDeposit() - SAVED: principal=" + (long) depositAmount + ", interest=" + (float)(interestRateOrigin * 100) + ", period=" + (int) depositTerm);

            // Each calculation builds a new adapter from the fresh rows instead of updating the
            // old one.
            adapter = new DepositDetailAdapter(row_list, locale);
            recyclerView.setAdapter(adapter);

            // 성공 후 글깜박임 효과
            try {
                int red    = 0xFFFF0000;
                int white  = 0xFFFFFFFF;

                // The result total pulses between red and white indefinitely, reversing every 2000
                // ms. Each successful calculation starts a new animator on text12, replacing the
                // previous one.
                if (resultFlashAnim != null) {
                    resultFlashAnim.cancel();
                }
                // ofInt drives text12's setTextColor(int). The ArgbEvaluator makes it blend each
                // colour channel; without it the raw integers would be interpolated and pass
                // through unrelated colours.
                ObjectAnimator flashAnim = ObjectAnimator.ofInt(text12, "textColor", red, white);
                flashAnim.setDuration(2000);
                flashAnim.setEvaluator(new ArgbEvaluator());
                flashAnim.setRepeatCount(ValueAnimator.INFINITE);
                flashAnim.setRepeatMode(ValueAnimator.REVERSE);
                flashAnim.start();
                resultFlashAnim = flashAnim;
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }

            // 성공 안내
            showDebouncedToast(getString(R.string.text_done));
            
        } catch (Exception e) {
            // If any step fails, the error is logged and the method stops; whatever was already on
            // screen stays as it was.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    // 중복 토스트 디바운스
    private void showDebouncedToast(String text) {
        long now = System.currentTimeMillis();
        // The error and the done toast share one timer, and the comparison is strict. After a
        // toast at 0 ms, toasts at 1500 ms and 2000 ms are dropped, and one at 2500 ms is shown.
        if (now - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
            lastToastTime = now;
        }
    }

    // 배너 광고
    private void loadBannerAd() {
        // AdmobBannerManager 재사용
        if (bannerAdManager == null) {
            // The manager is built once per fragment instance, with the container found in
            // setupAdMob; later calls reuse it.
            bannerAdManager = new AdmobBannerManager(this, adContainerView,
                    "ca-app-pub-0000000000000000/0000000000");
        }

        // Whether the banner is shown is left to the manager.
        bannerAdManager.showBannerIfAllowed();
    }

    // 입력값 증감 함수 (data: 1 = 감소, 그 외 = 증가)
    private void changeEditViewValue(EditText editText, int data, String dataType) {
        // The field is rewritten and then the result is recomputed. A type that is not "float" or
        // "long" is handled like "int".
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() sign : "  + data);

        double value = 0;
        long longValue = 0;
        int intValue = 0;

        String strTextView = editText.getText().toString().trim();
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() strValue : "  + strTextView);

        switch (dataType) {
            case "float" : {
                try {
                    // safeParseDouble already turns bad numbers into 0, so this catch only handles
                    // other exceptions, which also leave value at 0.
                    value = safeParseDouble(strTextView);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                if(data == 1){
                    if(value > 0){
                        value = Math.max(0, value - 1);
                    }else{
                        value = 0;
                    }
                }else{
                    value++;
                }

                // The step is a whole percentage point, not 0.01. Decreasing stops at 0, so 0.50
                // becomes 0 instead of -0.50. The value is rewritten with two decimals in the
                // locale separator, so 4.5 raised once shows "5.50".
                editText.setText(String.format(Locale.US, "%.2f", value).replace('.', decimalSep));
                }
                break;

            case "long" : {
                try {
                    // The cast drops any fraction, so 1234.7 becomes 1234 and one decrease gives
                    // 1233.
                    longValue = (long) safeParseDouble(strTextView);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                if(data == 1){
                    if(longValue > 0){
                        longValue--;
                    }
                }else{
                    // Increase is capped at 999999999999999. Decrease stops at 0, as in the
                    // float and int cases.
                    if(longValue < 999999999999999L){
                        longValue++;
                    }
                }

                // The new value is written back in the locale form, as the integer-format helper
                // expects.
                editText.setText(localeFormatter.toLocale(String.valueOf(longValue)));
                }
                break;

            case "int" :
            default : {
                try {
                    // The fraction is dropped as well: 2.9 months becomes 2. Increasing has no
                    // upper limit here.
                    intValue = (int) safeParseDouble(strTextView);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }

                if(data == 1){
                    if(intValue > 0){
                        intValue--;
                    }else{
                        intValue = 0;
                    }
                }else{
                    intValue++;
                }

                // Plain digits, as loadPreferences writes them: the left-to-right mark of toLocale
                // would take one of the term's 3 characters and cut 100 to 10.
                editText.setText(String.valueOf(intValue));
                }
                break;
        }

        // 변경 후 재계산
        calculateDeposit();
    }

    // 오늘 날짜 얻기
    private String getTodayDate() {
        Logger.d(LOG_TAG1, LOG_TAG2, "getTodayDate()");

        // Today's date is written in the same yyyy-MM-dd pattern that calculateDeposit parses.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    // 날짜 선택 함수
    private void showDatePickerDialog() {
        Logger.d(LOG_TAG1, LOG_TAG2, "showDatePickerDialog()");

        // The dialog opens on today's date, not on the date already in the field.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(
                requireContext(),
                (view, year1, month1, dayOfMonth1) -> {
                Calendar selectedCal = Calendar.getInstance();
                // The month the picker returns is zero-based, the same as Calendar.set expects, so
                // it is passed on unchanged.
                selectedCal.set(year1, month1, dayOfMonth1);
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(selectedCal.getTime());

                // Picking a date does not recompute; the new date is used by the next calculation.
                editText04.setText(formattedDate);
            },
            year,
            month,
            dayOfMonth
        ).show();
    }

    // 소수점 포맷팅
    private String formatDecimal(double value, int decimalPlaces) {
        // Locale.US 포맷터를 사용하여 '.'를 구분자로 고정
        String pattern = "%." + decimalPlaces + "f";
        // Locale.US keeps '.' as the decimal point whatever the device locale. For example, value
        // 5.0 with 2 places gives "5.00", which the code below trims to "5"; 60.30 becomes "60.3"
        // and 1234.567 becomes "1234.57".
        String formatted = String.format(Locale.US, pattern, value);

        // 소수점이 있으면 뒤의 0과 끝의 '.'을 제거
        if (formatted.contains(".")) {
            // Trailing zeros are removed first, then a bare '.', so "5.00" becomes "5." and then
            // "5".
            return formatted.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return formatted; // .이 없으면 그대로 반환(0+$를 제거하면 안됨)
    }
}
