/*
 * Computes a price with tax, a discount taken from that taxed price, and the final price from
 * three user inputs, and keeps those inputs across sessions in the default SharedPreferences.
 * onCreateView binds the views, registers this fragment as the click listener for every button,
 * applies locale input formats, attaches text watchers and then restores saved inputs;
 * onViewCreated starts the banner ad after layout. Every edit of an input field triggers
 * savePreferences, which rewrites all three inputs under typed keys and string keys, and
 * loadPreferences reads those keys back. Numbers are parsed through safeParseDouble and shown with
 * NumberFormat for the default locale, with western digits and a leading left-to-right mark.
 * Results leave the screen through a share chooser or, from the options menu, as a PDF of the
 * capture layout.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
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

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * 할인가 계산기 프래그먼트
 * - 원금 × 부가세 → 부가세 포함 금액
 * - 부가세 포함 금액에서 할인율 적용 → 할인 금액 / 최종 금액 출력
 */
public class DiscountCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags are passed together to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "DiscountCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Layout handed to PdfHelper when the download menu item is chosen; bound in initViews.
     */
    private LinearLayout capture_linear_layout02;

    // 입력 필드
    DSFontFitEditText editTextPrice;          // 원금
    DSFontFitEditText editTextTaxRate;         // 부가세율 (%)
    DSFontFitEditText editTextDiscountRate;    // 할인율 (%)

    // 결과 필드
    DSFontFitEditText editTextPriceWithTax;    // 부가세 포함 금액
    DSFontFitEditText editTextDiscountAmount;  // 할인 금액
    DSFontFitEditText editTextFinalPrice;      // 최종 금액

    // 버튼
    Button btnCalculate;
    Button buttonClear;
    Button buttonSend;

    // 이미지 버튼 (지우기)
    ImageButton imageButtonClearPrice;
    ImageButton imageButtonClearTax;
    ImageButton imageButtonClearDiscount;

    // 이미지 버튼 (+/-)
    ImageButton imageButtonMinusPrice;
    ImageButton imageButtonPlusPrice;
    ImageButton imageButtonMinusTax;
    ImageButton imageButtonPlusTax;
    ImageButton imageButtonMinusDiscount;
    ImageButton imageButtonPlusDiscount;

    /**
     * Activity context set in onCreateView and used for the Toast messages.
     */
    Context mContext = null;

    // SharedPreferences
    SharedPreferences prefsDefault;

    // Locale-aware formatter
    private LocaleNumberFormatter localeFormatter;
    /**
     * Decimal separator read from the locale formatter in onCreateView; in this class it is only
     * written to the log.
     */
    private char decimalSep;

    // menu ids
    private static final int MENU_RECOMMEND = 10008;
    /**
     * Item ids added in onCreateMenu and matched in onMenuItemSelected, so each must stay distinct
     * from the others.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_REMOVE_ADS = 11002;

    // Admob
    private FrameLayout adContainerView;
    /**
     * Obtained in onCreate; in this class only its consent status is logged.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    /**
     * Created lazily inside the task posted by setupAdMob, so it is null until the first layout
     * pass; every lifecycle hook checks for null before using it.
     */
    private AdmobBannerManager bannerAdManager;

    @Override
    public void onClick(View v) {
        // Single dispatcher for the twelve buttons registered in initViews; an id not listed here
        // falls through with no action.
        int viewId = v.getId();

        if (viewId == R.id.btnCalculate) {
            calculateDiscount();
        } else if (viewId == R.id.buttonClear) {
            clearAll();
        } else if (viewId == R.id.buttonSend) {
            sendResults();
        } else if (viewId == R.id.imageButtonClearPrice) {
            // Clearing a field fires its text watcher, so the empty value is saved as 0 at once.
            editTextPrice.setText("");
        } else if (viewId == R.id.imageButtonClearTax) {
            editTextTaxRate.setText("");
        } else if (viewId == R.id.imageButtonClearDiscount) {
            editTextDiscountRate.setText("");
        }
        // 원금 +/-
        else if (viewId == R.id.imageButtonMinusPrice) {
            // Price steps by whole units and is shown as an integer; tax and discount rates step
            // by 1 and keep up to two decimals.
            adjustValue(editTextPrice, -1, "long");
        } else if (viewId == R.id.imageButtonPlusPrice) {
            adjustValue(editTextPrice, 1, "long");
        }
        // 부가세율 +/-
        else if (viewId == R.id.imageButtonMinusTax) {
            adjustValue(editTextTaxRate, -1, "float");
        } else if (viewId == R.id.imageButtonPlusTax) {
            adjustValue(editTextTaxRate, 1, "float");
        }
        // 할인율 +/-
        else if (viewId == R.id.imageButtonMinusDiscount) {
            adjustValue(editTextDiscountRate, -1, "float");
        } else if (viewId == R.id.imageButtonPlusDiscount) {
            adjustValue(editTextDiscountRate, 1, "float");
        }
    }

    /**
     * 값 증감 공통 메서드
     */
    private void adjustValue(DSFontFitEditText editText, int delta, String type) {
        // Reads the field, adds delta and writes the result back formatted; for example a rate of
        // 7.5 with +1 becomes 8.5, while 0.4 with -1 becomes 0 because of the clamp below.
        try {
            String text = Objects.requireNonNull(editText.getText()).toString().trim();
            double currentValue = text.isEmpty() ? 0 : safeParseDouble(text);
            // The clamp keeps every stepped value at zero or above.
            double newValue = Math.max(0, currentValue + delta);

            Locale locale = Locale.getDefault();
            if (type.equals("long")) {
                // Integer display keeps the locale's grouping, so a price of 1999 plus 1 is shown
                // as 2,000 under an English locale.
                NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
                nf.setMaximumFractionDigits(0);
                // The cast truncates any fraction before formatting, and the leading U+200E
                // left-to-right mark keeps the number rendered left to right in right-to-left
                // locales. Writing the text fires the watcher, which saves the new value.
                editText.setText("\u200E" + nf.format((long) newValue));
            } else {
                NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
                nf.setMinimumFractionDigits(0);
                nf.setMaximumFractionDigits(2);
                // Grouping is off for rates, so a value such as 1234.5 is shown without
                // separators.
                nf.setGroupingUsed(false);
                editText.setText("\u200E" + nf.format(newValue));
            }
        } catch (NumberFormatException e) {
            // Fallback writes zero in the same style as the normal path for that field type.
            if (type.equals("long")) {
                editText.setText("0");
            } else {
                NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(Locale.getDefault()));
                nf.setGroupingUsed(false);
                editText.setText("\u200E" + nf.format(0));
            }
        }
    }

    /***************************************
     * [OnCreate]
     ***************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView; the consent manager is fetched here, but no ad is requested
        // until setupAdMob.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /***************************************
     * [onCreateView]
     ***************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_discount_calculator, container, false);
        // Context, preferences and formatter must be ready before initViews and loadPreferences,
        // which use all three.
        mContext = requireActivity();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Locale formatter 초기화
        localeFormatter = LocaleNumberFormatter.getInstance();
        // The formatter is reinitialized from the current system locale every time the view is
        // created, so parsing in safeParseDouble follows that locale.
        localeFormatter.initFromSystemLocale(); // 시스템 Locale 자동 감지
        decimalSep = localeFormatter.getDecimalSeparator();

        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView() - decimalSep: '" + decimalSep + "'");

        // View binding
        initViews(rootView);

        // SharedPreferences 불러오기
        loadPreferences();

        // Registered after prefsDefault is set, because onCreateMenu reads the purchase state from
        // it.
        setupMenu();
        return rootView;
    }

    /**
     * The provider is tied to the view lifecycle owner and the RESUMED state, so its items appear
     * only while this fragment's view is resumed and are removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first drops items that earlier providers added, so the menu holds only
                // this fragment's entries.
                menu.clear();
                try {
                    // PDF download is offered only on Android 10 (API 29) and above.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MenuItem downloadMenu = menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_download)));
                        downloadMenu.setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    // The remove-ads entry is shown unless the stored purchase state is exactly
                    // "0"; a missing key yields "NULL" and therefore shows it.
                    if (!prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL").equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returning true for handled ids and false otherwise lets the activity or other
                // providers handle the remaining items.
                int item_id = menuItem.getItemId();
                if (item_id == MENU_DOWNLOAD) {
                    try {
                        // Errors while building or saving the PDF are logged and not shown to the
                        // user.
                        PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                } else if (item_id == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                } else if (item_id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                } else {
                    return false;
                }
                return true;
            }
        };
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Looks up every input, result and button view by id, registers this fragment as their click
     * listener, then sets up input formats and watchers. The layout must define every id used
     * here, or the setOnClickListener calls throw NullPointerException.
     */
    private void initViews(View rootView) {
        editTextPrice = (DSFontFitEditText) rootView.findViewById(R.id.editTextPrice);
        editTextTaxRate = (DSFontFitEditText) rootView.findViewById(R.id.editTextTaxRate);
        editTextDiscountRate = (DSFontFitEditText) rootView.findViewById(R.id.editTextDiscountRate);
        editTextPriceWithTax = (DSFontFitEditText) rootView.findViewById(R.id.editTextPriceWithTax);
        editTextDiscountAmount = (DSFontFitEditText) rootView.findViewById(R.id.editTextDiscountAmount);
        editTextFinalPrice = (DSFontFitEditText) rootView.findViewById(R.id.editTextFinalPrice);

        // 지우기 버튼
        imageButtonClearPrice = (ImageButton) rootView.findViewById(R.id.imageButtonClearPrice);
        imageButtonClearTax = (ImageButton) rootView.findViewById(R.id.imageButtonClearTax);
        imageButtonClearDiscount = (ImageButton) rootView.findViewById(R.id.imageButtonClearDiscount);

        // +/- 버튼
        imageButtonMinusPrice = (ImageButton) rootView.findViewById(R.id.imageButtonMinusPrice);
        imageButtonPlusPrice = (ImageButton) rootView.findViewById(R.id.imageButtonPlusPrice);
        imageButtonMinusTax = (ImageButton) rootView.findViewById(R.id.imageButtonMinusTax);
        imageButtonPlusTax = (ImageButton) rootView.findViewById(R.id.imageButtonPlusTax);
        imageButtonMinusDiscount = (ImageButton) rootView.findViewById(R.id.imageButtonMinusDiscount);
        imageButtonPlusDiscount = (ImageButton) rootView.findViewById(R.id.imageButtonPlusDiscount);

        // Buttons
        buttonClear = (Button) rootView.findViewById(R.id.buttonClear);
        buttonSend = (Button) rootView.findViewById(R.id.buttonSend);
        btnCalculate = (Button) rootView.findViewById(R.id.btnCalculate);
        capture_linear_layout02 = (LinearLayout) rootView.findViewById(R.id.capture_linear_layout02);

        // Click listeners
        imageButtonClearPrice.setOnClickListener(this);
        imageButtonClearTax.setOnClickListener(this);
        imageButtonClearDiscount.setOnClickListener(this);
        imageButtonMinusPrice.setOnClickListener(this);
        imageButtonPlusPrice.setOnClickListener(this);
        imageButtonMinusTax.setOnClickListener(this);
        imageButtonPlusTax.setOnClickListener(this);
        imageButtonMinusDiscount.setOnClickListener(this);
        imageButtonPlusDiscount.setOnClickListener(this);
        buttonClear.setOnClickListener(this);
        buttonSend.setOnClickListener(this);
        btnCalculate.setOnClickListener(this);

        // Locale-aware 입력 포맷팅 설정 (EditTextLocaleHelper 로 일원화)
        setupLocaleAwareInput();

        // 실시간 저장 리스너
        addTextWatchers();
    }

    /**
     * 실시간 입력 저장을 위한 TextWatcher 등록
     */
    private void addTextWatchers() {
        // The three watchers do the same thing: after any change, persist the whole input state.
        // Because they are attached before loadPreferences runs, restoring saved values also
        // triggers saves.
        editTextPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                savePreferences();
            }
        });

        editTextTaxRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                savePreferences();
            }
        });

        editTextDiscountRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                savePreferences();
            }
        });
    }

    /**
     * Locale-aware 숫자 입력 포맷팅 설정 (EditTextLocaleHelper 사용)
     */
    private void setupLocaleAwareInput() {
        // Price uses the helper's integer format and both rates its amount format; what those
        // formats accept is decided inside EditTextLocaleHelper.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");

        // 원금: 정수 입력
        EditTextLocaleHelper.applyIntegerFormat(editTextPrice);

        // 세율/할인율: 금액(소수) 입력
        EditTextLocaleHelper.applyAmountFormat(editTextTaxRate, 2);
        EditTextLocaleHelper.applyAmountFormat(editTextDiscountRate, 2);
    }

    /**
     * SharedPreferences에서 이전 입력값 불러오기
     * - 표시 단계에서 LocaleNumberFormatter 로 포맷팅 후 setText
     * - 새 형식 읽기에 실패하면 옛 String 형식에서 불러옴
     */
    private void loadPreferences() {
        // All three typed keys are read into locals before any setText, because each setText fires
        // a watcher that saves every field; reading after the first setText would pick up values
        // just overwritten from a partly filled screen.
        try {
            // SharedPreferences getLong and getFloat throw ClassCastException when a key holds
            // another type; that and any other exception lead to the string-key fallback in the
            // catch block.
            long price = prefsDefault.getLong("discount_calc_price_long", 0);
            float taxRate = prefsDefault.getFloat("discount_calc_tax_rate_float", 0);
            float discountRate = prefsDefault.getFloat("discount_calc_discount_rate_float", 0);

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: price=" + price + ", taxRate=" + taxRate + ", discountRate=" + discountRate);

            Locale locale = Locale.getDefault();

            // 가격(정수) 표시 - 0보다 클 때만
            if (price > 0) {
                NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
                nf.setMaximumFractionDigits(0);
                editTextPrice.setText("\u200E" + nf.format(price));
            }

            // 세율 표시
            NumberFormat nfTax = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
            nfTax.setMinimumFractionDigits(0);
            nfTax.setMaximumFractionDigits(2);
            nfTax.setGroupingUsed(false);
            editTextTaxRate.setText("\u200E" + nfTax.format(taxRate));

            // 할인율 표시
            if (discountRate > 0) {
                editTextDiscountRate.setText("\u200E" + nfTax.format(discountRate));
            }

            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED");
        } catch (Exception e) {
            // Fallback reads the string keys that savePreferences writes alongside the typed ones;
            // values go through safeParseDouble, so unparsable strings become 0 and then follow
            // the same positive-only display rules.
            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - Migrating from old format");

            // 옛 형식 호환 (String -> 포맷팅 표시)
            try {
                String price = prefsDefault.getString("discount_calc_price", "");
                // Tax defaults to "0" rather than empty, so the tax field is always filled when
                // this path succeeds.
                String taxRate = prefsDefault.getString("discount_calc_tax_rate", "0");
                String discountRate = prefsDefault.getString("discount_calc_discount_rate", "");

                if (!price.isEmpty()) {
                    double priceVal = safeParseDouble(price);
                    if (priceVal > 0) {
                        NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(Locale.getDefault()));
                        nf.setMaximumFractionDigits(0);
                        editTextPrice.setText("\u200E" + nf.format(priceVal));
                    }
                }
                if (!taxRate.isEmpty()) {
                    double taxVal = safeParseDouble(taxRate);
                    NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(Locale.getDefault()));
                    nf.setMinimumFractionDigits(0);
                    nf.setMaximumFractionDigits(2);
                    nf.setGroupingUsed(false);
                    editTextTaxRate.setText("\u200E" + nf.format(taxVal));
                }
                if (!discountRate.isEmpty()) {
                    double discountVal = safeParseDouble(discountRate);
                    if (discountVal > 0) {
                        NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(Locale.getDefault()));
                        nf.setMinimumFractionDigits(0);
                        nf.setMaximumFractionDigits(2);
                        nf.setGroupingUsed(false);
                        editTextDiscountRate.setText("\u200E" + nf.format(discountVal));
                    }
                }
            } catch (Exception e2) {
                Logger.e(LOG_TAG1, LOG_TAG2, e2);
            }
        }
    }

    /**
     * Locale-aware double 파싱
     * - LocaleNumberFormatter.toInternal 로 내부 형식으로 변환 후 파싱, 실패 시 0
     */
    private double safeParseDouble(String value) {
        // Null or blank input gives 0.0 without touching the formatter, which lets callers pass
        // empty field text directly.
        if (value == null || value.trim().isEmpty()) return 0.0;
        try {
            // toInternal turns locale text into a form Double.parseDouble accepts; a null or empty
            // result gives 0.0.
            String cleaned = localeFormatter.toInternal(value);
            if (cleaned == null || cleaned.isEmpty()) return 0.0;
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            // Parse failures are logged and also yield 0.0, so callers never receive
            // NumberFormatException from this method.
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            return 0.0;
        }
    }

    /***************************************
     * [onResume]
     ***************************************/
    @Override
    public void onResume() {
        // Runs on every return to the fragment. It resets the theme, logs a screen view, and sets
        // the title and drawer selection on the host, which must be MainActivity or the casts
        // throw ClassCastException.
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_DiscountCalculatorFragment", "CALC_DiscountCalculatorFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_16));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_16);

        // Resumes the banner only if the task posted by setupAdMob has already created it.
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    /***************************************
     * [onViewCreated]
     ***************************************/
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Ads are set up here rather than in onCreateView because setupAdMob calls requireView(),
        // which needs the view that onCreateView returned.
        setupAdMob();
    }

    /***************************************
     * [onPause]
     ***************************************/
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // Pausing the banner before super.onPause mirrors resuming it after super.onResume.
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    /***************************************
     * [onDestroy]
     ***************************************/
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (bannerAdManager != null) {
            // The banner is destroyed with the fragment, not with its view.
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    /***************************************
     * [할인가 계산]
     ***************************************/
    private void calculateDiscount() {
        // Requires a price; empty tax or discount rates count as 0. Tax is added to the price
        // first and the discount is taken from the taxed amount. Example: price 10000, tax 10,
        // discount 20 gives priceWithTax 10*10000/100 + 10000 = 11000, discountAmount 11000 * 0.2
        // = 2200, and finalPrice 11000 - 2200 = 8800.
        try {
            String priceStr = Objects.requireNonNull(editTextPrice.getText()).toString().trim();
            String taxRateStr = Objects.requireNonNull(editTextTaxRate.getText()).toString().trim();
            String discountRateStr = Objects.requireNonNull(editTextDiscountRate.getText()).toString().trim();

            // 유효성 검사
            if (priceStr.isEmpty()) {
                // An empty price stops here and leaves any earlier results on screen.
                Toast.makeText(mContext, R.string.text_discount_enter_price, Toast.LENGTH_SHORT).show();
                return;
            }

            // Unparsable text becomes 0 in safeParseDouble, so a bad price yields all-zero results
            // rather than an error message.
            double price = safeParseDouble(priceStr);
            double taxRate = taxRateStr.isEmpty() ? 0 : safeParseDouble(taxRateStr);
            double discountRate = discountRateStr.isEmpty() ? 0 : safeParseDouble(discountRateStr);

            // 계산
            double priceWithTax = taxRate * price / 100.0 + price;
            double discountAmount = priceWithTax * (discountRate / 100.0);
            double finalPrice = priceWithTax - discountAmount;

            // 결과 표시 (Locale-aware, 소수점 2자리)
            Locale locale = Locale.getDefault();
            NumberFormat nfResult = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
            // Results always show exactly two decimals, e.g. 8800 as 8,800.00 under an English
            // locale. Result fields have no text watchers, so writing them saves nothing.
            nfResult.setMinimumFractionDigits(2);
            nfResult.setMaximumFractionDigits(2);

            editTextPriceWithTax.setText("\u200E" + nfResult.format(priceWithTax));
            editTextDiscountAmount.setText("\u200E" + nfResult.format(discountAmount));
            editTextFinalPrice.setText("\u200E" + nfResult.format(finalPrice));
        } catch (NumberFormatException e) {
            Toast.makeText(mContext, R.string.text_discount_invalid_input, Toast.LENGTH_SHORT).show();
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /***************************************
     * [SharedPreferences 저장]
     * 내부 저장은 Long/Float + String 이중화 유지
     ***************************************/
    private void savePreferences() {
        // Called from every input watcher; all three fields are parsed with safeParseDouble, so
        // empty or unparsable text is stored as 0.
        try {
            SharedPreferences.Editor editor = prefsDefault.edit();

            String priceStr = Objects.requireNonNull(editTextPrice.getText()).toString();
            String taxRateStr = Objects.requireNonNull(editTextTaxRate.getText()).toString();
            String discountRateStr = Objects.requireNonNull(editTextDiscountRate.getText()).toString();

            // Locale-aware 파싱
            double priceValue = safeParseDouble(priceStr);
            double taxRateValue = safeParseDouble(taxRateStr);
            double discountRateValue = safeParseDouble(discountRateStr);

            // 새 형식 저장
            editor.putLong("discount_calc_price_long", (long) priceValue);
            editor.putFloat("discount_calc_tax_rate_float", (float) taxRateValue);
            editor.putFloat("discount_calc_discount_rate_float", (float) discountRateValue);

            // 옛 형식 호환용 (String)
            editor.putString("discount_calc_price", String.valueOf((long) priceValue));
            editor.putString("discount_calc_tax_rate", String.valueOf(taxRateValue));
            editor.putString("discount_calc_discount_rate", String.valueOf(discountRateValue));

            // apply() commits to memory at once and writes to disk asynchronously, which keeps a
            // save on every keystroke cheap.
            editor.apply();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /***************************************
     * [전체 초기화]
     ***************************************/
    private void clearAll() {
        // Clears every field but resets the tax rate to a formatted 0 instead of emptying it. Each
        // input setText fires its watcher, so the cleared state is saved immediately, with price
        // and discount stored as 0.
        editTextPrice.setText("");

        // 부가세 기본값 포맷팅 적용
        Locale locale = Locale.getDefault();
        NumberFormat nf = LocaleNumberFormatter.applyWesternDigits(NumberFormat.getNumberInstance(locale));
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        nf.setGroupingUsed(false);
        editTextTaxRate.setText("\u200E" + nf.format(0));

        editTextDiscountRate.setText("");
        editTextPriceWithTax.setText("");
        editTextDiscountAmount.setText("");
        editTextFinalPrice.setText("");
    }

    /***************************************
     * [결과 전송]
     ***************************************/
    private void sendResults() {
        // Sharing needs both a price and a computed price with tax, and only calculateDiscount
        // fills the result fields, so this works only after a calculation.
        try {
            String priceStr = Objects.requireNonNull(editTextPrice.getText()).toString();
            String priceWithTaxStr = Objects.requireNonNull(editTextPriceWithTax.getText()).toString();

            if (priceStr.isEmpty() || priceWithTaxStr.isEmpty()) {
                Toast.makeText(mContext, R.string.text_discount_no_data, Toast.LENGTH_SHORT).show();
                return;
            }

            String taxRateStr = Objects.requireNonNull(editTextTaxRate.getText()).toString();
            String discountRateStr = Objects.requireNonNull(editTextDiscountRate.getText()).toString();
            String discountAmountStr = Objects.requireNonNull(editTextDiscountAmount.getText()).toString();
            String finalPriceStr = Objects.requireNonNull(editTextFinalPrice.getText()).toString();

            // Builds one "label : value" line per field, with % after both rates; field text is
            // used as displayed, including any leading left-to-right mark.
            StringBuilder KAKAO_SHARE_TEXT = new StringBuilder();
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_original_price)).append(" : ").append(priceStr).append("\n");
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_tax_rate)).append(" : ").append(taxRateStr).append("%\n");
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_discount_rate)).append(" : ").append(discountRateStr).append("%\n");
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_price_with_tax)).append(" : ").append(priceWithTaxStr).append("\n");
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_discount_amount)).append(" : ").append(discountAmountStr).append("\n");
            KAKAO_SHARE_TEXT.append(getString(R.string.text_discount_final_price)).append(" : ").append(finalPriceStr).append("\n");

            // The same text is sent as subject, title and body, so a receiving app that reads any
            // one of them gets the full result.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, KAKAO_SHARE_TEXT.toString());
            shareIntent.putExtra(Intent.EXTRA_TITLE, KAKAO_SHARE_TEXT.toString());
            shareIntent.putExtra(Intent.EXTRA_TEXT, KAKAO_SHARE_TEXT.toString());
            shareIntent.setType("text/plain");
            // Shown through a chooser titled with the send string, so the user picks the target
            // app.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.text_menu_send)));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /***************************************
     * [AdMob 설정]
     ***************************************/
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        // The container is looked up from the current view each time this method runs.
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // 컨테이너 레이아웃이 잡힌 후 배너 초기화 및 표시
        adContainerView.post(() -> {
            if (bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(
                        this,
                        adContainerView,
                        "ca-app-pub-0000000000000000/0000000000"
                );
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }
}
