/*
 * Converts a whole number between binary, octal, decimal and hexadecimal using four linked text
 * fields inside a fragment. Each field has an InputFilter that limits what can be typed and a
 * TextWatcher that parses the field into a BigInteger. The watcher then calls updateFromDecimal,
 * which writes the value into the other three fields and saves it as a base-10 string in default
 * SharedPreferences; loadPreferences restores that value when the view is created. The shared
 * isUpdating flag stops these programmatic writes from retriggering the watchers. The fragment
 * also hosts a view-lifecycle options menu (PDF export, ad removal, app sharing), a banner ad, and
 * copy, clear and send buttons.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.math.BigInteger;

public class FormationFragment extends Fragment implements View.OnClickListener {

    private static final String LOG_TAG1 = "FormationFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Set to the application context in onViewCreated, not the activity, and used for Toasts and
     * the clipboard service.
     */
    Context mContext = null;
    /**
     * Must be assigned before setupMenu's provider builds the menu and before loadPreferences
     * runs, since both read it.
     */
    SharedPreferences prefsDefault;

    // A helper class to handle all the consent and ad loading SDK requests.
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    // The Banner Container (to hold the banner view)
    private FrameLayout adContainerView;
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Created lazily in loadAdBanner from a posted runnable, so the lifecycle callbacks may see it
     * still null and must check for that.
     */
    private AdmobBannerManager bannerAdManager;

    // 입력 필드 (4개)
    private EditText inputBinary;
    private EditText inputOctal;
    private EditText inputDecimal;
    private EditText inputHexadecimal;

    // 버튼 (4개 복사 + 2개 기능)
    private ImageButton btnCopyBinary;
    private ImageButton btnCopyOctal;
    private ImageButton btnCopyDecimal;
    private ImageButton btnCopyHexadecimal;
    private Button btnClearAll;
    private Button btnSend;

    // LinearLayout for capture (PDF 생성용)
    private LinearLayout captureLinearLayout;

    /**
     * Shared re-entry guard: true while updateFromDecimal or clearAll write text, so every
     * conversion watcher and leading-zero watcher returns early instead of cascading back into
     * another conversion.
     */
    private boolean isUpdating = false;
    /**
     * Menu item ids used both when adding items in onCreateMenu and when matching them in
     * onMenuItemSelected.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_ONLINE_SHOP = 11004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_formation, container, false);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // requireActivity throws if the fragment is not attached; the application context is kept
        // so Toasts outlive this activity reference.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Order matters: initializeViews must bind the fields and register filters and watchers
        // before loadPreferences calls updateFromDecimal, which writes into those fields.
        setupMenu();
        initializeViews();
        setupAdMob();
        loadPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // Runs before any view exists; the consent manager is only queried here for logging, and
        // the banner manager decides later whether ads may be shown.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // 테마를 MainActivity가 시작될 때처럼 기본 테마로 재설정합니다.
        ((MainActivity) requireActivity()).resetToDefaultTheme();

        //Log Firebase Analytics Page view
        FirebaseAnalyticsManager.getInstance(requireContext())
                .logScreenView("CALC_FormationFragment", "CALC_FormationFragment");
        //Update TopAppBar Title
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_19));
        //Highlight Left-Drawer Menu
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_19);

        // Null when the posted loadAdBanner has not run yet, e.g. if the fragment resumes before
        // the ad container is attached.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }

    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before super.onPause so it stops work while the fragment is still
        // formally resumed.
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
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // Destroyed in onDestroy rather than onDestroyView, so a manager created for one view
        // survives into a later view; loadAdBanner reuses it if it is not null.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // Fetched here because requireView only works after onCreateView has returned a view.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // post defers banner creation to a later main-thread turn, after the freshly inflated
        // hierarchy has been attached, instead of building it inside onViewCreated.
        adContainerView.post(this::loadAdBanner);
    }

    /**
     * 배너 광고 매니저를 생성하고 허용된 경우 배너를 표시
     */
    private void loadAdBanner() {
        // Reuses an existing manager so repeated calls do not create a second banner for the same
        // container.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, AD_UNIT_ID);
        }
        bannerAdManager.showBannerIfAllowed();
    }


    private void setupMenu() {
        MenuProvider mMenuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first means items already present in the menu are not added a second
                // time when the provider is asked to build it again.
                menu.clear(); //메뉴 중복 생성 방지를 위해 기존 메뉴를 모두 제거합니다.

                try {
                    // PDF export is only offered on Android 10 (API 29) and above; on older
                    // devices the item is never added, so MENU_DOWNLOAD cannot be selected there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download))).setIcon(R.drawable.ic_picture_as_pdf_24px)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    // The default "NULL" differs from "0", so when no purchase state has been
                    // stored yet the remove-ads item is shown.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                    // Only the exact stored value "0" hides the remove-ads entry; any other
                    // string, including an unknown one, shows it.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                } catch (Exception ex) {
                    Logger.e(LOG_TAG1, LOG_TAG2, ex);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                // Handle the menu selection
                int itemId = item.getItemId();
                // Returning true marks the item as handled; unknown ids fall through to false so
                // other menu providers or the activity can handle them.
                if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent inappintent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(inappintent);
                } else if (itemId == MENU_DOWNLOAD) {
                    try {
                        // Renders captureLinearLayout, which initializeViews binds, so this path
                        // depends on the view having been created.
                        PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                    } catch (Exception ex) {
                        Logger.e(LOG_TAG1, LOG_TAG2, ex);
                    }
                } else {
                    //Return false if you have not handled the menuItem.
                    return false;
                }
                return true;
            }
        };

        // Add menu provider with lifecycle, allowing it to automatically handle onCreateOptionsMenu and onOptionsItemSelected
        requireActivity().addMenuProvider(mMenuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }


    // ============================================================================
    // 초기화 메서드
    // ============================================================================
    private void initializeViews() {
        Logger.d(LOG_TAG1, LOG_TAG2, "initializeViews()");

        // 입력 필드 (4개)
        inputBinary = requireView().findViewById(R.id.input_binary);
        inputOctal = requireView().findViewById(R.id.input_octal);
        inputDecimal = requireView().findViewById(R.id.input_decimal);
        inputHexadecimal = requireView().findViewById(R.id.input_hexadecimal);

        // 버튼 (4개 복사 + 2개 기능)
        btnCopyBinary = requireView().findViewById(R.id.btn_copy_binary);
        btnCopyOctal = requireView().findViewById(R.id.btn_copy_octal);
        btnCopyDecimal = requireView().findViewById(R.id.btn_copy_decimal);
        btnCopyHexadecimal = requireView().findViewById(R.id.btn_copy_hexadecimal);
        btnClearAll = requireView().findViewById(R.id.btn_clear_all);
        btnSend = requireView().findViewById(R.id.btn_send);

        // LinearLayout for capture
        captureLinearLayout = requireView().findViewById(R.id.capture_linear_layout);

        // 버튼 리스너 설정
        btnCopyBinary.setOnClickListener(this);
        btnCopyOctal.setOnClickListener(this);
        btnCopyDecimal.setOnClickListener(this);
        btnCopyHexadecimal.setOnClickListener(this);
        btnClearAll.setOnClickListener(this);
        btnSend.setOnClickListener(this);

        // 입력 필드 필터 및 리스너 설정
        setupInputFilters();
        setupTextWatchers();
        setupLeadingZeroFilters();
    }

    // ============================================================================
    // 핵심 비즈니스 로직 메서드
    // ============================================================================

    /**
     * 각 진수 필드에 코드 입력 필터 설정
     */
    private void setupInputFilters() {
        // Each filter is a static method reference matching InputFilter.filter; returning null
        // accepts the inserted text unchanged and returning "" rejects it.
        inputBinary.setFilters(new android.text.InputFilter[]{
                FormationFragment::filterBinary
        });
        inputOctal.setFilters(new android.text.InputFilter[]{
                FormationFragment::filterOctal
        });
        inputDecimal.setFilters(new android.text.InputFilter[]{
                FormationFragment::filterDecimal
        });
        inputHexadecimal.setFilters(new android.text.InputFilter[]{
                FormationFragment::filterHexadecimal
        });
    }

    /**
     * 앞자리 '0' 제거 필터 및 동적 Gravity 설정
     */
    private void setupLeadingZeroFilters() {
        // These watchers are added after setupTextWatchers, so for an edit like "05" the
        // conversion watcher first converts 5, then the zero is stripped and the nested change
        // converts the same value again.
        setupNumberInputFilter(inputBinary);
        setupNumberInputFilter(inputOctal);
        setupNumberInputFilter(inputDecimal);
        setupNumberInputFilter(inputHexadecimal);

        // 각 입력창에 동적 Gravity 설정
        setupDynamicGravity(inputBinary);
        setupDynamicGravity(inputOctal);
        setupDynamicGravity(inputDecimal);
        setupDynamicGravity(inputHexadecimal);
    }

    /**
     * addTextChangedListener를 사용하여 텍스트를 입력할 때마다
     * 해당 텍스트의 너비를 계산하고 Gravity를 동적으로 결정합니다.
     */
    private void setupDynamicGravity(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 레이아웃 반영 후 너비를 계산하도록 post() 안에서 실행
                editText.post(() -> updateGravityBasedOnWidth(editText));
            }
        });
        // 초기 로딩 시에도 Gravity가 적용되도록 post() 사용
        editText.post(() -> updateGravityBasedOnWidth(editText));
    }

    /**
     * 텍스트의 너비를 측정하여 Gravity를 결정하는 헬퍼 메서드
     */
    private void updateGravityBasedOnWidth(EditText editText) {
        // Not guarded by isUpdating, so gravity is also recomputed after programmatic writes such
        // as clearAll and updateFromDecimal.
        String text = editText.getText().toString();

        // 텍스트가 비어있으면 (초기 상태, Clear 후) Center로 설정
        if (text.isEmpty()) {
            editText.setGravity(Gravity.CENTER);
            return;
        }

        // 1. 텍스트가 차지하는 너비 계산
        float textWidth = editText.getPaint().measureText(text);
        // 2. EditText가 표시할 수 있는 가용 너비
        //    (전체 너비) - (왼쪽 패딩) - (오른쪽 패딩)
        int availableWidth = editText.getWidth() - editText.getPaddingStart() - editText.getPaddingEnd();

        // EditText가 아직 그려지기 전 (너비가 0)이면 Center로
        if (availableWidth <= 0) {
            editText.setGravity(Gravity.CENTER);
            return;
        }

        // 3. 텍스트 너비가 가용 너비보다 작고 (여유 공간이 있고)
        //    또한 잠재적 확장을 위해 여유분 10px 이상이 남았다면 Center(센터 정렬)
        if (textWidth < availableWidth - 10) {
            editText.setGravity(Gravity.CENTER);
        }
        // 4. 가용 너비를 텍스트가 꽉 채우면 Start(End) 정렬
        else {
            editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * 숫자 입력 시 맨 앞에 불필요한 '0'을 제거하는 필터 설정
     */
    private void setupNumberInputFilter(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            // Per-field flag so the s.replace below, which fires this watcher again synchronously,
            // is ignored here; other watchers on the field still see that nested change.
            private boolean isFilterUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Skipping during isUpdating leaves the other fields exactly as updateFromDecimal
                // or clearAll wrote them; a BigInteger string only starts with 0 when it is the
                // single character "0".
                if (isFilterUpdating || isUpdating) {
                    return;
                }

                String text = s.toString();
                // 텍스트 길이가 2 이상이고 맨 앞 글자가 '0'인 경우
                if (text.length() >= 2 && text.charAt(0) == '0') {
                    isFilterUpdating = true;
                    // Only the first character is removed for each change, and the nested change
                    // is ignored by the flag, so a pasted "007" is left as "07".
                    s.replace(0, 1, ""); // 맨 앞 '0'만 제거
                    isFilterUpdating = false;
                }
            }
        });
    }

    /**
     * 각 진수 입력 시 유효하지 않은 코드를 필터링하는 정적 메서드
     */
    private static CharSequence filterBinary(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // One invalid character rejects the whole inserted chunk: pasting "1021" inserts nothing,
        // while "1011" is accepted as is.
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c == '0') || (c == '1')) {
                // valid character
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * Same all-or-nothing rule as filterBinary, with digits 0 to 7 allowed.
     */
    private static CharSequence filterOctal(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);

            if (((c < '0') || (c > '7'))) {
                return "";
            }
        }
        return null;
    }

    /**
     * Only ASCII digits pass, so signs, spaces and decimal points are rejected, which keeps the
     * later base-10 parse from meeting them.
     */
    private static CharSequence filterDecimal(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c < '0') || (c > '9')) {
                return "";
            }
        }
        return null;
    }

    /**
     * Unlike the other filters this one keeps the valid characters, drops the invalid ones and
     * upper-cases a to f; pasting "1g2b" inserts "12B".
     */
    private static CharSequence filterHexadecimal(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder filtered = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                filtered.append(c);
            } else if ((c >= 'A') && (c <= 'F')) {
                filtered.append(c);
            } else if ((c >= 'a') && (c <= 'f')) {
                filtered.append(Character.toUpperCase(c));
            }
        }
        // When nothing survives, including a deletion whose source is empty, "" is returned, which
        // leaves the deletion unchanged.
        if (filtered.length() > 0) {
            return filtered.toString();
        }
        return "";
    }

    /**
     * SharedPreferences에서 마지막으로 저장된 값 로드
     */
    private void loadPreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");
        try {
            // Values are stored as base-10 strings so numbers of any size can be kept; getString
            // throws ClassCastException if the key still holds a long.
            String savedDecimalStr = prefsDefault.getString("preference_input_formation_current", null);

            if (savedDecimalStr != null) {
                BigInteger savedDecimal = new BigInteger(savedDecimalStr, 10);
                // Only positive values are restored, so the "0" written by clearAll leaves all
                // fields empty at start.
                if (savedDecimal.compareTo(BigInteger.ZERO) > 0) {
                    // A null source makes updateFromDecimal fill all four fields, with isUpdating
                    // suppressing their watchers.
                    updateFromDecimal(savedDecimal, null);
                }
            }

        } catch (ClassCastException e) {
            // Migration Logic
            Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - Reading old Long format");
            try {
                // Reads the same key as a long; a positive value is shown in all fields and
                // rewritten as a string, so on later loads getString no longer throws.
                long oldLongValue = prefsDefault.getLong("preference_input_formation_current", 0L);

                if (oldLongValue > 0) {
                    BigInteger savedDecimal = BigInteger.valueOf(oldLongValue);
                    updateFromDecimal(savedDecimal, null);
                    // Resave in new String format
                    savePreferences(savedDecimal);
                }
            } catch (Exception e2) {
                Logger.e(LOG_TAG1, LOG_TAG2, e2);
            }
        } catch (NumberFormatException e) {
            // A stored string that is not a base-10 number is logged and the fields stay empty.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 모든 진수 필드의 텍스트 변경 감지기 설정 (입력 시 실시간 변환)
     */
    private void setupTextWatchers() {
        // Binary
        inputBinary.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Set while updateFromDecimal or clearAll writes into this field, so the write is
                // not parsed back into another conversion.
                if (isUpdating) {
                    return;
                }
                // An empty field triggers no conversion, so deleting all its text leaves the other
                // fields and the saved value unchanged.
                if (s.length() > 0) {
                    String input = s.toString().trim();
                    // The filter already limits characters; this regex also requires at least one
                    // character after trimming before parsing.
                    if (isValidBinary(input)) {
                        try {
                            // Passing inputBinary as the source keeps updateFromDecimal from
                            // overwriting the field being typed in. Example: "1010" parses to 10,
                            // giving octal "12", decimal "10" and hex "A".
                            updateFromDecimal(new BigInteger(input, 2), inputBinary);
                        } catch (NumberFormatException e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                    }
                }
            }
        });

        // Octal
        inputOctal.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                if (s.length() > 0) {
                    String input = s.toString().trim();
                    // Example: "17" in base 8 parses to 15, giving binary "1111", decimal "15" and
                    // hex "F".
                    if (isValidOctal(input)) {
                        try {
                            updateFromDecimal(new BigInteger(input, 8), inputOctal);
                        } catch (NumberFormatException e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                    }
                }
            }
        });

        // Decimal
        inputDecimal.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                if (s.length() > 0) {
                    String input = s.toString().trim();
                    // No regex check here; the digit-only filter plus the NumberFormatException
                    // catch cover bad text.
                    try {
                        // Example: "255" gives binary "11111111", octal "377" and hex "FF".
                        updateFromDecimal(new BigInteger(input, 10), inputDecimal);
                    } catch (NumberFormatException e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                }
            }
        });

        // Hexadecimal
        inputHexadecimal.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                if (s.length() > 0) {
                    // Upper-cased before checking and parsing, so typed or pasted lowercase digits
                    // are handled the same as uppercase.
                    String input = s.toString().trim().toUpperCase();
                    if (isValidHexadecimal(input)) {
                        try {
                            updateFromDecimal(new BigInteger(input, 16), inputHexadecimal);
                        } catch (NumberFormatException e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * 10진수 값을 다른 모든 진수 필드에 업데이트
     */
    private void updateFromDecimal(BigInteger decimalValue, EditText sourceEditText) {

        // Raised before any setText so the watchers on the target fields return at once; the
        // finally block lowers it even if a write throws.
        isUpdating = true;
        try {
            // Binary (2진수)로 변환
            if (sourceEditText != inputBinary) {
                String binaryString = decimalValue.toString(2);
                inputBinary.setText(binaryString);
            }

            // Octal (8진수)로 변환
            if (sourceEditText != inputOctal) {
                String octalString = decimalValue.toString(8);
                inputOctal.setText(octalString);
            }

            // Decimal (10진수)로 변환
            if (sourceEditText != inputDecimal) {
                String decimalString = decimalValue.toString(10);
                inputDecimal.setText(decimalString);
            }

            // Hexadecimal (16진수)로 변환
            if (sourceEditText != inputHexadecimal) {
                // BigInteger.toString(16) gives lowercase letters; upper-casing matches what
                // filterHexadecimal produces for typed input.
                String hexadecimalString = decimalValue.toString(16).toUpperCase();
                inputHexadecimal.setText(hexadecimalString);
            }

            // 계산된 10진수 값을 항상 저장
            savePreferences(decimalValue);

        } finally {
            isUpdating = false;
        }
    }

    /**
     * 모든 입력 필드 초기화 및 저장된 값 삭제
     */
    private void clearAll() {
        Logger.d(LOG_TAG1, LOG_TAG2, "clearAll()");
        // Raised so the four setText("") calls below do not trigger conversions; gravity watchers
        // still run and center the emptied fields.
        isUpdating = true;

        inputBinary.setText("");
        inputOctal.setText("");
        inputDecimal.setText("");
        inputHexadecimal.setText("");

        SharedPreferences.Editor editor = prefsDefault.edit();
        // Writes "0" instead of removing the key; loadPreferences ignores values that are not
        // positive, so nothing is restored.
        editor.putString("preference_input_formation_current", "0");
        editor.apply();

        // Reset without try/finally, unlike updateFromDecimal, so an exception from setText would
        // leave conversions suppressed.
        isUpdating = false;

        Toast.makeText(mContext, getString(R.string.text_formation_cleared), Toast.LENGTH_SHORT).show();
    }

    /**
     * 텍스트를 클립보드에 복사
     */
    private void copyToClipboard(String label, String text) {
        // Null, empty and whitespace-only text all count as nothing to copy and show the failure
        // Toast instead.
        if (text != null && !text.trim().isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            // The label passed by onClick (BIN, OCT, DEC or HEX) is stored as the clip
            // description; the text is copied as shown in the field.
            clipboard.setPrimaryClip(clip);

            String successMessage = getString(R.string.text_copied_to_clipboard);
            Toast.makeText(mContext, successMessage, Toast.LENGTH_SHORT).show();
        } else {
            String failMessage = getString(R.string.text_no_value_to_copy);
            Toast.makeText(mContext, failMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SharedPreferences에 10진수 값 저장
     */
    private void savePreferences(BigInteger decimalValue) {
        Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");
        SharedPreferences.Editor editor = prefsDefault.edit();
        // Stored as a base-10 string so values beyond the long range survive; loadPreferences
        // parses it back with radix 10.
        editor.putString("preference_input_formation_current", decimalValue.toString(10));
        editor.apply();
    }

    /**
     * SEND 버튼 클릭 시 메시지 전송 (Intent 사용)
     */
    private void sendData() {
        Logger.d(LOG_TAG1, LOG_TAG2, "sendData()");

        String binary = inputBinary.getText().toString().trim();
        String octal = inputOctal.getText().toString().trim();
        String decimal = inputDecimal.getText().toString().trim();
        String hexadecimal = inputHexadecimal.getText().toString().trim();

        // A share is only offered when at least one field has text after trimming; otherwise a
        // Toast explains why nothing happens.
        if (binary.isEmpty() && octal.isEmpty() && decimal.isEmpty() && hexadecimal.isEmpty()) {
            String noDataMessage = getString(R.string.text_formation_no_data_to_send);
            Toast.makeText(mContext, noDataMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        StringBuilder sendMessage = new StringBuilder();
        sendMessage.append(getString(R.string.text_formation_share_title)).append("\n\n");

        // Lines are added only for non-empty fields, so a message contains between one and four
        // base lines below the title.
        if (!binary.isEmpty()) {
            sendMessage.append(getString(R.string.text_formation_binary)).append(": ").append(binary).append("\n");
        }
        if (!octal.isEmpty()) {
            sendMessage.append(getString(R.string.text_formation_octal)).append(": ").append(octal).append("\n");
        }
        if (!decimal.isEmpty()) {
            sendMessage.append(getString(R.string.text_formation_decimal)).append(": ").append(decimal).append("\n");
        }
        if (!hexadecimal.isEmpty()) {
            sendMessage.append(getString(R.string.text_formation_hexadecimal)).append(": ").append(hexadecimal).append("\n");
        }


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sendMessage.toString());
        sendIntent.setType("text/plain");

        // The chooser lets the user pick the receiving app each time instead of using a saved
        // default for ACTION_SEND.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_formation_send_via)));
    }

    @Override
    public void onClick(View view) {
        // Ids of views that are not among the six buttons match no branch and are ignored.
        int id = view.getId();

        // 복사 버튼
        if (id == R.id.btn_copy_binary) {
            copyToClipboard("BIN", inputBinary.getText().toString());
        } else if (id == R.id.btn_copy_octal) {
            copyToClipboard("OCT", inputOctal.getText().toString());
        } else if (id == R.id.btn_copy_decimal) {
            copyToClipboard("DEC", inputDecimal.getText().toString());
        } else if (id == R.id.btn_copy_hexadecimal) {
            copyToClipboard("HEX", inputHexadecimal.getText().toString());
        } else if (id == R.id.btn_clear_all) {
            clearAll();
        } else if (id == R.id.btn_send) {
            sendData();
        }
    }

// 유효성 검사 메서드들

    private boolean isValidBinary(String binary) {
        // matches needs the whole string to match, and "+" rejects an empty string.
        return binary.matches("[01]+");
    }

    private boolean isValidOctal(String octal) {
        return octal.matches("[0-7]+");
    }

    private boolean isValidHexadecimal(String hex) {
        // Accepts both letter cases, although the hex watcher upper-cases its input before calling
        // this.
        return hex.matches("[0-9A-Fa-f]+");
    }

}
