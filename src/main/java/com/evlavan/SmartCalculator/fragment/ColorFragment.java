/*
 * Runs a colour picker screen where a colour can come from a colour map (a default gradient or an
 * uploaded photo), RGB sliders, HSL sliders or a hex text field. Every input path writes the
 * shared currentColor, then refreshes the other views and saves the colour to the default
 * SharedPreferences. The isUpdating flag is raised around each programmatic refresh so the views'
 * own listeners ignore changes the code makes. An uploaded image is downsampled, written as a JPEG
 * to internal storage, flagged in preferences, and reloaded on the next view creation before
 * listeners are attached. The screen also adds PDF download, remove-ads and recommend menu items
 * and a consent-gated AdMob banner.
 */
package com.evlavan.SmartCalculator.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.ColorMapView;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Acts as the click listener for the three copy buttons and the upload and delete image buttons,
 * dispatching on view id in onClick.
 */
public class ColorFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "ColorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Item ids given to menu.add in setupMenu and matched again in onMenuItemSelected, so each
     * pair must stay equal.
     */
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_ONLINE_SHOP = 11004;

    /**
     * Application context set in onViewCreated and null before then; prefs, files, toasts,
     * clipboard and the permission check all read it.
     */
    Context mContext = null;

    // UI 변수
    private ColorMapView colorMapView;
    private ImageView colorPreview;
    private EditText hexInput;
    private SeekBar seekR, seekG, seekB, seekH, seekS, seekL;
    private TextView tvR, tvG, tvB, tvH, tvS, tvL;
    private ImageButton btnCopyHex, btnCopyRgb, btnCopyHsl;
    private ImageButton btnUploadImage, btnDeleteImage;
    private LinearLayout captureLinearLayout;

    // FrameLayout for AdMob banner
    private FrameLayout adContainerView;

    // AdMob banner manager
    private AdmobBannerManager bannerAdManager;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    // SharedPreferences and state variables
    private int currentColor = Color.RED;

    // 플래그: 사용자 입력에 의한 업데이트인지 구분
    private boolean isUpdating = false;

    // SharedPreferences
    SharedPreferences prefsDefault;

    // 업로드한 이미지 관련 변수
    private Bitmap uploadedBitmap = null;
    /**
     * Mirrors the "color_has_image" preference; set by loadSavedImage and loadImageFromUri,
     * cleared by resetToDefaultGradient.
     */
    private boolean hasUploadedImage = false;

    // 이미지 선택을 위한 ActivityResultLauncher
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    // 권한 요청을 위한 ActivityResultLauncher
    private ActivityResultLauncher<String> requestPermissionLauncher;

    public ColorFragment() {
        // Required empty public constructor
    }

    /**
     * Both launchers are registered here because AndroidX requires registerForActivityResult
     * before the fragment is started; registering later throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // UMP SDK 초기화
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // These consent values are only logged here; the banner path asks the ad manager
        // separately.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

        // 이미지 선택 결과 처리
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onImagePickResult
        );

        // 권한 요청 결과 처리
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onPermissionResult
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_color, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        // prefsDefault must be set before setupMenu, whose menu callback reads it, and before
        // initializeViews, which loads saved state.
        super.onViewCreated(view, savedInstanceState);

        // 컨텍스트
        mContext = requireActivity().getApplicationContext();

        // SharedPreferences 초기화
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        setupMenu();

        // UI 초기화
        initializeViews();

        // 애드몹 초기화
        setupAdMob();
    }

    /**
     * Registers menu items through a MenuProvider instead of activity overrides.
     */
    private void setupMenu() {
        // Add menu items without overriding methods in the Activity
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears items already in the menu so only this screen's items follow.
                menu.clear();
                try {
                    // Android 10 (API 29) and up only
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // The PDF download item is added only on API 29 and above.
                        menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download))).setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    // A missing key yields "NULL", so the remove-ads item is hidden only when the
                    // stored state is exactly "0".
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    if(!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == MENU_DOWNLOAD) {
                    try {
                        // Renders captureLinearLayout, the area holding the colour views, into a
                        // PDF; failures are only logged.
                        PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                } else if (id == MENU_REMOVE_ADS) {
                    // start in-app purchase activity
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                } else if (id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                } else {
                    // Unknown ids return false so other menu handlers can claim them.
                    return false;
                }
                return true;
            }
        };
        // Tied to the view lifecycle at RESUMED, so the items appear while the screen is resumed
        // and the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Uses requireView, so it must run after onCreateView has returned the layout. Order is views,
     * then saved image, then listeners, then saved colour.
     */
    private void initializeViews() {
        Logger.d(LOG_TAG1, LOG_TAG2, "initializeViews()");
        // Findviews
        colorMapView = requireView().findViewById(R.id.color_map);
        colorPreview = requireView().findViewById(R.id.color_preview);
        hexInput = requireView().findViewById(R.id.hex_input);
        seekR = requireView().findViewById(R.id.seek_r);
        seekG = requireView().findViewById(R.id.seek_g);
        seekB = requireView().findViewById(R.id.seek_b);
        seekH = requireView().findViewById(R.id.seek_h);
        seekS = requireView().findViewById(R.id.seek_s);
        seekL = requireView().findViewById(R.id.seek_l);
        tvR = requireView().findViewById(R.id.tv_r);
        tvG = requireView().findViewById(R.id.tv_g);
        tvB = requireView().findViewById(R.id.tv_b);
        tvH = requireView().findViewById(R.id.tv_h);
        tvS = requireView().findViewById(R.id.tv_s);
        tvL = requireView().findViewById(R.id.tv_l);
        btnCopyHex = requireView().findViewById(R.id.btn_copy_hex);
        btnCopyRgb = requireView().findViewById(R.id.btn_copy_rgb);
        btnCopyHsl = requireView().findViewById(R.id.btn_copy_hsl);
        btnUploadImage = requireView().findViewById(R.id.btn_upload_image);
        btnDeleteImage = requireView().findViewById(R.id.btn_delete_image);
        captureLinearLayout = requireView().findViewById(R.id.capture_linear_layout);

        // Set onClick
        btnCopyHex.setOnClickListener(this);
        btnCopyRgb.setOnClickListener(this);
        btnCopyHsl.setOnClickListener(this);
        btnUploadImage.setOnClickListener(this);
        btnDeleteImage.setOnClickListener(this);

        // Set max
        seekR.setMax(255);
        seekG.setMax(255);
        seekB.setMax(255);
        seekH.setMax(360);
        seekS.setMax(100);
        seekL.setMax(100);

        // Load saved image if exists. This comes before the listeners, so the colour the map
        // reports when it is set up does not overwrite the saved colour.
        loadSavedImage();

        // Set listeners
        setupListeners();

        // Load preferences
        loadPreferences();
    }

    /**
     * Runs after setupListeners; updateAllFromColor holds isUpdating, so the listeners it triggers
     * do nothing. It leaves the map alone, so the map is set explicitly afterwards.
     */
    private void loadPreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");
        currentColor = prefsDefault.getInt("input_color_current", Color.RED);

        // Update all UI components, the colour map too
        updateAllFromColor(currentColor);
        updateColorMap();
    }

    /**
     * Falls back to the default gradient in four cases: flag false, file missing, decode returning
     * null, or any exception. The delete button is shown only when a bitmap actually decoded.
     */
    private void loadSavedImage() {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadSavedImage()");

        // SharedPreferences에서 이미지 업로드 여부 확인
        hasUploadedImage = prefsDefault.getBoolean("color_has_image", false);

        if (hasUploadedImage) {
            try {
                // 내부 저장소의 파일 확인
                File imageFile = new File(mContext.getFilesDir(), "color_image.jpg");

                if (imageFile.exists()) {
                    // BitmapFactory로 직접 로드 (이미 크기 최적화되어 저장됨)
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // decodeFile returns null rather than throwing when the file cannot be
                    // decoded, hence the null check below.
                    uploadedBitmap = BitmapFactory.decodeFile(
                            imageFile.getAbsolutePath(),
                            options
                    );

                    if (uploadedBitmap != null) {
                        colorMapView.setCustomBitmap(uploadedBitmap);
                        btnDeleteImage.setVisibility(View.VISIBLE);
                    } else {
                        // 로드 실패 시 기본 그라디언트 사용
                        resetToDefaultGradient();
                    }
                } else {
                    // 파일이 없으면 기본 그라디언트 사용
                    resetToDefaultGradient();
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                resetToDefaultGradient();
            }
        } else {
            // 업로드한 이미지가 없으면 기본 그라디언트 사용
            resetToDefaultGradient();
        }
    }

    /**
     * apply writes asynchronously, so calling this on every colour change does not block the UI
     * thread.
     */
    private void savePreferences() {
        Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putInt("input_color_current", currentColor);
        editor.apply();
    }

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // post queues banner creation on the UI thread to run after onViewCreated returns instead
        // of inside it.
        adContainerView.post(this::createAdMobBanner);
    }

    private void setupListeners() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupListeners()");

        // ColorMapView 리스너
        colorMapView.setOnColorChangedListener(this::onPickedColorChanged);

        // Hex 입력 필터
        hexInput.setFilters(new InputFilter[]{
                new HexInputFilter()
        });

        hexInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Programmatic setText from updateHex and the cleanup replace below happen under
                // isUpdating, so only user edits are parsed.
                if (isUpdating) return;

                try {
                    // Removes every '#', trims and uppercases. Only exactly six characters are
                    // parsed: "#1A2B3C" becomes "1A2B3C", parsed as 0xFF1A2B3C. Shorter or longer
                    // text is ignored until it reaches six.
                    String lowerCaseStr = s.toString().replace("#", "").trim().toUpperCase();

                    if (lowerCaseStr.length() == 6) {
                        int color = Color.parseColor("#" + lowerCaseStr);
                        // Skips the refresh when the typed value matches the current colour, such
                        // as after updateHex wrote it.
                        if (color != currentColor) {
                            currentColor = color;
                            // The hex field is excluded so the text the user is editing is not
                            // replaced while typing.
                            updateAllExceptHex(currentColor);
                        }
                    }
                } catch (Exception e) {
                    // 잘못된 입력은 무시
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // 허용된 문자가 아니면 제거
                String cleaned = text.replaceAll("[^0-9A-Fa-f#]", "").toUpperCase();

                // Replaces only when cleaning changed something. s.replace triggers the watcher
                // again; onTextChanged returns under isUpdating, and the nested afterTextChanged
                // finds the text already clean, which ends the recursion.
                if (!text.equals(cleaned)) {
                    isUpdating = true;
                    s.replace(0, s.length(), cleaned);
                    isUpdating = false;
                }
            }
        });

        // RGB & HSL SeekBar 리스너
        setupSeekBar(seekR, tvR, this::onRgbSeekBarsChangedA);
        setupSeekBar(seekG, tvG, this::onRgbSeekBarsChangedB);
        setupSeekBar(seekB, tvB, this::onRgbSeekBarsChangedC);
        // All three HSL bars share one callback that rebuilds the colour from all three.
        setupSeekBar(seekH, tvH, this::updateFromHSL);
        setupSeekBar(seekS, tvS, this::updateFromHSL);
        setupSeekBar(seekL, tvL, this::updateFromHSL);
    }

    /**
     * Binds a bar to its label. The label follows every change not suppressed by isUpdating, but
     * the callback runs only for user drags, not setProgress calls.
     */
    private void setupSeekBar(SeekBar seekBar, TextView textView, Runnable onProgressChanged) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Returns before updating the label, so programmatic updates must set labels
                // themselves, as updateRGB and updateHSL do.
                if (isUpdating) return;
                textView.setText(String.valueOf(progress));
                if (fromUser) {
                    onProgressChanged.run();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
    }

    // ====================================
    // 이미지 업로드 및 색상 업데이트 기능
    // ====================================
    private void onPickedColorChanged(int color) {
        // Ignores map callbacks fired during a programmatic refresh. updateAllFromColor does not
        // push the colour back to the map, which already shows it.
        if (isUpdating) return;
        currentColor = color;
        updateAllFromColor(currentColor);
    }

    private void onRgbSeekBarsChangedA() {
        // Color.rgb gives an opaque colour; e.g. bars 255, 128, 0 produce 0xFFFF8000.
        currentColor = Color.rgb(seekR.getProgress(), seekG.getProgress(), seekB.getProgress());
        updateFromRGB();
    }

    private void onRgbSeekBarsChangedB() {
        currentColor = Color.rgb(seekR.getProgress(), seekG.getProgress(), seekB.getProgress());
        updateFromRGB();
    }

    private void onRgbSeekBarsChangedC() {
        currentColor = Color.rgb(seekR.getProgress(), seekG.getProgress(), seekB.getProgress());
        updateFromRGB();
    }

    /**
     * Leaves the RGB bars alone because the user is moving one, and recomputes hex, HSL, preview
     * and map from currentColor.
     */
    private void updateFromRGB() {
        isUpdating = true;
        updateHex();
        updateHSL();
        updatePreview();
        updateColorMap();
        savePreferences();
        isUpdating = false;
    }

    private void updateFromHSL() {
        isUpdating = true;

        // HSL bars are not rewritten afterwards, so they keep the user's values even if converting
        // back would differ slightly. Example: H 0, S 100, L 50 gives q 1 and p 0, so red is 1,
        // green 0 and blue 0, which is rgb(255, 0, 0).
        int color = hslToRgb(seekH.getProgress(), seekS.getProgress(), seekL.getProgress());
        currentColor = color;
        updateRGB();
        updateHex();
        updatePreview();
        updateColorMap();

        savePreferences();
        isUpdating = false;
    }

    /**
     * Leaves the colour map alone. Callers are the map's own pick callback and loadPreferences at
     * startup, which then sets the map itself.
     */
    private void updateAllFromColor(int color) {
        // Under isUpdating, the seek bar and hex listeners fired by these setters return
        // immediately.
        isUpdating = true;

        currentColor = color;
        updateRGB();
        updateHSL();
        updateHex();
        updatePreview();

        savePreferences();
        isUpdating = false;
    }

    /**
     * Used by the hex watcher; updates every view except the field being typed in.
     */
    private void updateAllExceptHex(int color) {
        isUpdating = true;

        currentColor = color;
        updateRGB();
        updateHSL();
        updatePreview();
        updateColorMap();

        savePreferences();
        isUpdating = false;
    }

    private void updateColorMap() {
        colorMapView.setColor(currentColor);
    }

    private void updatePreview() {
        colorPreview.setBackgroundColor(currentColor);
    }

    private void updateHex() {
        // Masks off alpha and prints six uppercase hex digits; e.g. 0xFF00FF80 becomes "#00FF80".
        String hex = String.format(Locale.US, "#%06X", (0xFFFFFF & currentColor));
        hexInput.setText(hex);
    }

    private void updateRGB() {
        seekR.setProgress(Color.red(currentColor));
        seekG.setProgress(Color.green(currentColor));
        seekB.setProgress(Color.blue(currentColor));

        tvR.setText(String.valueOf(Color.red(currentColor)));
        tvG.setText(String.valueOf(Color.green(currentColor)));
        tvB.setText(String.valueOf(Color.blue(currentColor)));
    }

    private void updateHSL() {
        float[] hsl = rgbToHsl(currentColor);
        // Casting truncates, so a lightness of 50.2 shows as 50.
        seekH.setProgress((int) hsl[0]);
        seekS.setProgress((int) hsl[1]);
        seekL.setProgress((int) hsl[2]);

        tvH.setText(String.valueOf((int) hsl[0]));
        tvS.setText(String.valueOf((int) hsl[1]));
        tvL.setText(String.valueOf((int) hsl[2]));
    }
    // ====================================

    // ====================================
    // 색상 변환 유틸리티 메소드
    // ====================================
    private float[] rgbToHsl(int color) {
        // Standard RGB to HSL conversion on channels scaled to 0–1. Pure red: max 1, min 0, l 0.5,
        // d 1, s = 1 / (1 + 0) = 1, h 0, returned as {0, 100, 50}.
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;

        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float h, s, l = (max + min) / 2f;

        // Greys have equal channels, so hue and saturation are 0; e.g. (128, 128, 128) gives l
        // 0.502, shown as 50.
        if (max == min) {
            h = s = 0f; // achromatic
        } else {
            float d = max - min;
            // The divisor depends on which half lightness is in, keeping s within 0–1 for both
            // dark and light colours.
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);

            if (max == r) {
                // Adding 6 when g < b keeps the hue positive. Magenta (255, 0, 255) takes this
                // branch because r is checked first: (0 − 1) / 1 + 6 = 5, divided by 6 gives
                // 0.833, which is 300 degrees.
                h = ((g - b) / d + (g < b ? 6f : 0f)) / 6f;
            } else if (max == g) {
                h = ((b - r) / d + 2f) / 6f;
            } else {
                h = ((r - g) / d + 4f) / 6f;
            }
        }

        return new float[]{h * 360f, s * 100f, l * 100f};
    }

    /**
     * Inputs use the seek bar scales (degrees and percent) and are normalised to 0–1 first.
     */
    private int hslToRgb(float h, float s, float l) {
        h /= 360f;
        s /= 100f;
        l /= 100f;

        float r, g, b;

        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            // q and p are the upper and lower channel levels; each channel then samples hueToRgb
            // at the hue shifted by one third.
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h + 1f / 3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1f / 3f);
        }

        // Casting truncates instead of rounding, so a channel of 0.999 becomes 254, not 255.
        return Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Wraps t into 0–1 once, then returns a piecewise-linear ramp: rising up to 1/6, flat at q up
     * to 1/2, falling up to 2/3, and p beyond.
     */
    private float hueToRgb(float p, float q, float t) {
        if (t < 0f) t += 1f;
        if (t > 1f) t -= 1f;
        if (t < 1f / 6f) return p + (q - p) * 6f * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }
    // ====================================

    // ====================================
    // 이미지 업로드 기능
    // ====================================
    private void checkPermissionAndPickImage() {
        Logger.d(LOG_TAG1, LOG_TAG2, "checkPermissionAndPickImage()");
        // API 버전에 따른 권한 확인
        String permission;
        // API 33 and above use the media-images permission; older versions use external storage
        // read.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permission = android.Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if (ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED) {
            openImagePicker();
        } else {
            // The answer comes back to onPermissionResult, which opens the picker when granted.
            requestPermissionLauncher.launch(permission);
        }
    }

    private void openImagePicker() {
        Logger.d(LOG_TAG1, LOG_TAG2, "openImagePicker()");
        // ACTION_PICK on the external images collection; the chosen item returns through
        // imagePickerLauncher to onImagePickResult.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        imagePickerLauncher.launch(intent);
    }

    /**
     * Decodes the chosen image in two passes, downscales it, saves it, shows it on the map and
     * sets the flag and preference. If decoding returns null, nothing is stored and no message is
     * shown.
     */
    private void loadImageFromUri(Uri imageUri) {
        Logger.d(LOG_TAG1, LOG_TAG2, "loadImageFromUri()");

        InputStream inputStream = null;

        try {
            // 1단계: 이미지 크기만 확인 (메모리 사용 최소화)
            inputStream = mContext.getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeStream only fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            // The stream has been consumed, so it is closed here and a fresh one is opened for the
            // real decode.
            if (inputStream != null) {
                inputStream.close();
            }

            // 2단계: 적절한 샘플링 계산
            int maxSize = 1024;
            int scale = 1;

            // 원본이 매우 클 경우 더 큰 샘플링 적용
            while (options.outWidth / scale > maxSize || options.outHeight / scale > maxSize) {
                scale *= 2;
            }

            // 3단계: 실제 디코딩
            inputStream = mContext.getContentResolver().openInputStream(imageUri);
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap originalBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }

            // 4단계: 최종 크기 조정 (메모리 절약)
            if (originalBitmap != null) {
                int width = originalBitmap.getWidth();
                int height = originalBitmap.getHeight();

                float finalMaxSize = 800; // 최대 800px로 제한
                // Fits the longer side to 800: a 1000×750 decode gives min(0.8, 1.067) = 0.8, so
                // 800×600. Images already within 800 give a ratio of at least 1 and are kept as
                // decoded.
                float ratio = Math.min(finalMaxSize / width, finalMaxSize / height);

                if (ratio < 1.0f) {
                    int newWidth = (int) (width * ratio);
                    int newHeight = (int) (height * ratio);

                    uploadedBitmap = Bitmap.createScaledBitmap(
                            originalBitmap,
                            newWidth,
                            newHeight,
                            true
                    );

                    // 원본 비트맵 즉시 재활용
                    originalBitmap.recycle();
                } else {
                    uploadedBitmap = originalBitmap;
                }

                // 내부 저장소에 저장
                saveImageToInternalStorage(uploadedBitmap);

                // ColorMapView에 적용
                colorMapView.setCustomBitmap(uploadedBitmap);

                hasUploadedImage = true;
                btnDeleteImage.setVisibility(View.VISIBLE);

                // SharedPreferences에 이미지 업로드 상태 저장
                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putBoolean("color_has_image", true);
                editor.apply();

                Toast.makeText(mContext,
                        getString(R.string.text_image_loaded), Toast.LENGTH_SHORT).show();
            }

        } catch (OutOfMemoryError e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "Out of memory: " + e.getMessage());
            Toast.makeText(mContext,
                    getString(R.string.text_image_load_failed)+" (메모리 부족)",
                    Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            Toast.makeText(mContext,
                    getString(R.string.text_image_load_failed),
                    Toast.LENGTH_SHORT).show();

        } finally {
            // 입력 스트림 확실히 닫기
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }
        }
    }

    /**
     * Overwrites the same file each time as JPEG at quality 85. Failures are only logged, and the
     * caller still sets the uploaded flag.
     */
    private void saveImageToInternalStorage(Bitmap bitmap) {
        FileOutputStream fos = null;
        try {
            File file = new File(mContext.getFilesDir(), "color_image.jpg");
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            Logger.d(LOG_TAG1, LOG_TAG2, "Image saved: " + file.getAbsolutePath());
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }
        }
    }

    /**
     * Clears the in-memory image and buttons only; deleteUploadedImage handles the file and the
     * preference.
     */
    private void resetToDefaultGradient() {
        Logger.d(LOG_TAG1, LOG_TAG2, "resetToDefaultGradient()");
        hasUploadedImage = false;

        // 메모리 정리
        if (uploadedBitmap != null) {
            // The bitmap is recycled before the map is given its default gradient.
            uploadedBitmap.recycle();
            uploadedBitmap = null;
        }

        // ColorMapView의 기본 그라디언트 재사용
        colorMapView.resetToDefault();

        // 업로드 관련 버튼 상태 변경
        btnDeleteImage.setVisibility(View.GONE);
    }

    /**
     * Removes the stored file, resets the map, and clears the preference so the next view creation
     * shows the gradient.
     */
    private void deleteUploadedImage() {
        Logger.d(LOG_TAG1, LOG_TAG2, "deleteUploadedImage()");

        // 내부 저장소의 파일 삭제
        File imageFile = new File(mContext.getFilesDir(), "color_image.jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }

        resetToDefaultGradient();

        // SharedPreferences 업데이트
        prefsDefault.edit().putBoolean("color_has_image", false).apply();

        Toast.makeText(mContext,
                getString(R.string.text_image_deleted), Toast.LENGTH_SHORT).show();
    }

    // 권한 요청 결과 처리
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            openImagePicker();
        } else {
            Toast.makeText(mContext,
                    getString(R.string.text_permission_denied),
                    Toast.LENGTH_SHORT).show();
        }
    }

    // 이미지 선택 결과 처리
    private void onImagePickResult(ActivityResult result) {
        // Cancelled picks or results without data are ignored silently.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri imageUri = result.getData().getData();
            if (imageUri != null) {
                loadImageFromUri(imageUri);
            }
        }
    }

    // Hex 입력 필터
    public static class HexInputFilter implements InputFilter {
        /**
         * The private constructor still allows setupListeners to create instances, since it
         * belongs to the enclosing class.
         */
        private HexInputFilter() {
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f') || c == '#') {
                    builder.append(Character.toUpperCase(c));
                }
            }
            return builder.length() == end - start ? null : builder.toString();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_copy_hex) {
            copyToClipboard("HEX", hexInput.getText().toString());
        } else if (view.getId() == R.id.btn_copy_rgb) {
            // Copies the label texts, not currentColor, e.g. "R:255 G:0 B:0".
            String rgb = "R:" + tvR.getText() + " G:" + tvG.getText() + " B:" + tvB.getText();
            copyToClipboard("RGB", rgb);
        } else if (view.getId() == R.id.btn_copy_hsl) {
            // Likewise uses the truncated HSL labels, e.g. "H:0 S:100 L:50".
            String hsl = "H:" + tvH.getText() + " S:" + tvS.getText() + " L:" + tvL.getText();
            copyToClipboard("HSL", hsl);
        } else if (view.getId() == R.id.btn_upload_image) {
            checkPermissionAndPickImage();
        } else if (view.getId() == R.id.btn_delete_image) {
            deleteUploadedImage();
        }
    }

    private void copyToClipboard(String label, String text) {
        // The toast shows the label followed by the copied message.
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext,
                label + " " + getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // restore default theme
        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Analytics screen name
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_ColorFragment", "CALC_ColorFragment");

        // action bar title setting
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_18));

        // drawer menu check update
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_18);

        // The banner manager exists only once the posted createAdMobBanner has run, hence the null
        // check.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onPause() { // 일시 정지 상태 (메모리에 남음) - 애니메이션, 스레드 등 멈춤
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        // The banner is paused before super.onPause.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }

        super.onPause();
    }

    @Override
    public void onStop() { // 사용자 모습 완전 가림 - 리소스 정리 가능
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    /**
     * Frees the bitmap with the view; a new view reloads it from the saved file in loadSavedImage.
     */
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");

        // 메모리 정리
        if (uploadedBitmap != null && !uploadedBitmap.isRecycled()) {
            uploadedBitmap.recycle();
            uploadedBitmap = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner manager is destroyed with the fragment, not with its view.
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

    /**
     * Creates the manager once per fragment instance, then asks it to show the banner;
     * showBannerIfAllowed decides whether an ad is requested.
     */
    private void createAdMobBanner() {
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }
}
