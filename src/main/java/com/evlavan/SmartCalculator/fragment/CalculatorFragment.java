/*
 * Runs a calculator screen with two input paths that share the display. In chained mode, numbers
 * and operators go onto two stacks and each pair is worked out at once with BigDecimal. In
 * expression mode, a text formula builds up in expressionBuilder and is handed to
 * ExpressionProcessor and ExpressionCalculator when = is pressed. On each tap, the flags
 * useExpressionMode, resetInput and hasFinalResult decide whether the key starts a new value,
 * extends the current one or begins a new formula. Settings come from the default
 * SharedPreferences on view creation and on every resume, and menu toggles write them straight
 * back. Each finished calculation is put at the front of a history string in preferences, after
 * which a widget refresh broadcast and a status-bar notification follow; the lifecycle methods
 * also manage the shake sensor, sounds, banner ads and theme colours.
 */
package com.evlavan.SmartCalculator.fragment;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.calc.CalculatorMemoryManager;
import com.evlavan.SmartCalculator.calc.ExpressionProcessor;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CalculatorThemeApplicator;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.ConverterUtils;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.ExpressionCalculator;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartWhoNotificationManager;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;
import java.util.Stack;

/**
 * The fragment is its own click listener for every calculator button and its own accelerometer
 * listener, so onClick and onSensorChanged are the entry points for all user input apart from the
 * menu and the theme label.
 */
public class CalculatorFragment extends Fragment implements View.OnClickListener, SensorEventListener {

    private static final String LOG_TAG1 = "CalculatorFragment";
    private static final String LOG_TAG2 = "CALC";
    
    // 메뉴 상수
    private static final int MENU_HISTORY = 1;
    private static final int MENU_CALC_THEMA = 2;
    private static final int MENU_SET_VIEW_LANGUAGE_LOCALE = 1003;
    private static final int MENU_SET_VIEW_ROUNDING_MODE = 1004;
    private static final int MENU_SET_NOTIFICATION = 1006;
    private static final int MENU_SET_VIBRATE = 1005;
    private static final int MENU_SET_SOUND = 1008;
    private static final int MENU_CALC_POSITION = 1010;
    private static final int MENU_SET_SHAKE_CLEAR = 1009;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_SCIENTIFIC = 11102;
    private static final int MENU_IMAGE_SEARCH = 11103;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_PRIVACY_OPTION = 1119;

    /**
     * Application context taken in onViewCreated. Toasts, system services and preferences all go
     * through it, so it is null until the view exists, and onStart relies on that order when it
     * builds a shortcut.
     */
    Context mContext = null;

    SharedPreferences prefsDefault;

    Vibrator vibe;

    ImageView HistoryIcon;

    LinearLayout linearPopupHistory;

    /**
     * Built on the same preferences and formatter as the fragment, so stored memory values and the
     * display use one number format.
     */
    private CalculatorMemoryManager memoryManager;

    // Active Calculator Initialization
    DSFontFitTextView txtCountry;       // LANG
    DSFontFitTextView txtStack;         // STACK
    DSFontFitTextView txtCalc;          // MONITOR
    TextView txtTheme;                  // THEME TEXT
    DSFontFitTextView txtCalcInfo;      // INFO
    DSFontFitTextView txtMemory;        // MEMORY
    ImageView imgVibration;             // VIBRATION,
    ImageView imgSound;                 // SOUND
    ImageView imgShake;                 // SHAKE
    ImageView imgTheme;                 // THEME IMAGE

    LinearLayout mainLayout;
    LinearLayout mainLayoutInner;

    /**
     * Looked up once in onViewCreated. The theme methods find the same buttons again by id, so any
     * button added to the layout must be added both here and to the id arrays in
     * applyDrawableTheme and applyProgrammaticTheme.
     */
    Button bDigit1, b2, b3, b4, b5, b6, b7, b8, b9, b0, b00, b000;
    Button bDot, bTrans, bPlus, bSub, bMul, bDiv, bPercent;
    Button bBackspace, bClear, bResult, bMore, bSend;
    Button bMemoryClear, bMemoryRead, bMemorySave, bMemoryPlus;
    Button bLeftBracket, bRightBracket, bSquareRoot, bSquare;

    /**
     * Shared instance that is re-initialised from the system locale on every resume. The decimal
     * and grouping separators it returns can therefore change between sessions, and the dot button
     * label follows them.
     */
    private LocaleNumberFormatter formatter;

    /**
     * Chained-mode history as shown to the user: grouped display strings, with negative numbers
     * wrapped in brackets, and operator symbols. dumpInputStack renders it into the stack line,
     * and only clearStacks empties it.
     */
    Stack<String> mInputStack;
    /**
     * Chained-mode working stack of plain numbers and operators. calculateResult expects exactly
     * [left, op, right, nextOp] for an operator key or [left, op, right] for = and percent, and it
     * rebuilds the stack afterwards.
     */
    Stack<String> mOperationStack;

    /**
     * Sample id returned by SoundPool.load, replayed by the display TextWatcher whenever the sound
     * setting is on.
     */
    int mSoundId;
    SoundPool mSoundPool;

    /**
     * Formula in internal form: '.' as the decimal point, × and ÷ as operators, and √, ², %, ( and
     * ) as typed. What the user sees is produced from it by formatExpressionForDisplay.
     */
    private StringBuilder expressionBuilder;
    /**
     * True while keys extend expressionBuilder instead of the chained stacks. It is set by the
     * first operator, bracket, root, square or percent that follows a non-zero value, and it is
     * cleared by a successful calculation, a clear, a memory read or backspacing the formula to
     * empty.
     */
    private boolean useExpressionMode = false;

    private ExpressionProcessor expressionProcessor;


    /**
     * Copy of the stored history string, re-read just before each new entry is put in front, so
     * entries written elsewhere are not lost.
     */
    String preferenceCalcHistoryData;
    boolean preferenceShake;
    /**
     * Threshold for the speed value worked out in onSensorChanged. It defaults to 1500 and is
     * parsed from a string preference.
     */
    int preferenceShakeClearValue;
    boolean preferenceSound;
    boolean preferenceVibrate;
    boolean preferenceViewLanguageLocale;
    boolean preferenceViewRoundingMode;
    String preferenceBackgroundTheme;
    /**
     * Digits and rounding mode are kept as strings and parsed with Integer.parseInt at each use,
     * so a non-numeric stored value would throw wherever they are read.
     */
    String preferenceDigits;
    String preferenceCalcRoundingMode;
    String preferenceCalcMemoryValue;
    /**
     * One of FS, TL, TR, BL or BR. onResume turns it into padding, and setCalcPosition maps it to
     * a dialog index.
     */
    String preferenceCalcPosition;


    /**
     * Language code of the first configured locale, set in onResume and reused by setCalcLang when
     * the label is switched back on.
     */
    String countryCode;
    /**
     * Info line built in onResume from the digits and rounding mode, kept so that setCalcInfo can
     * show it again without rebuilding it.
     */
    String strCalcInfo;


    // for checking ShakeGesture
    private long lastTime;
    /**
     * Previous accepted accelerometer sample and its time. The shake test compares only against
     * this sample, and it is refreshed no more than once every 100 ms.
     */
    private float lastX, lastY, lastZ;
    private SensorManager sensorManager;
    private Sensor accelerormeterSensor;

    /**
     * Indices into SensorEvent.values for the three accelerometer axes.
     */
    private static final int DATA_X = 0;
    private static final int DATA_Y = 1;
    private static final int DATA_Z = 2;

    /**
     * In chained mode this is true right after an operator, so the next digit replaces the display
     * and backspace does nothing. A second operator pressed while it is set replaces the pending
     * operator instead of pushing the same number again.
     */
    boolean resetInput = false;
    /**
     * True while the display holds a finished result or a recalled memory value. The next digit or
     * dot then starts a fresh number, and √, ² or ( start a fresh formula.
     */
    boolean hasFinalResult = false;
    
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private FrameLayout adContainerView;
    private LinearLayout adWholeLayout;
    /**
     * Created lazily on the first ad check and kept for the fragment's life, so resume, pause and
     * destroy all act on the same banner.
     */
    private AdmobBannerManager bannerAdManager;

    private ActivityResultLauncher<Intent> searchActivityLauncher;

    // 알림 권한 요청 런처
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * Work to run once notification permission is granted. It is stored before the permission
     * request and cleared after every result, granted or not.
     */
    private Runnable onNotificationPermissionGranted;

    // 테마 선택 ActivityResult Launcher
    private ActivityResultLauncher<Intent> themeActivityLauncher;

    /**
     * Shows or hides the whole ad area. The banner manager is made once; if it reports the ad-free
     * purchase, both the wrapper and the container are hidden, and otherwise both are made visible
     * before a banner load is asked for.
     */
    private void showAdsIfAllowed() {
        // AdmobBannerManager 인스턴스가 없으면 생성
        if (bannerAdManager == null) {
            // The manager keeps this fragment and the container, so the container must already
            // have been looked up in onStart before this deferred call runs.
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }

        // Ad Free가 구매되었으면 광고를 표시하지 않음
        if (bannerAdManager.isAdFreePurchased()) {
            // Both levels are hidden so that neither the outer wrapper nor the inner slot takes up
            // layout space once ads are turned off.
            adWholeLayout.setVisibility(View.GONE);
            adContainerView.setVisibility(View.GONE);
            return;
        }
        
        // 광고 표시
        adWholeLayout.setVisibility(View.VISIBLE);
        adContainerView.setVisibility(View.VISIBLE);
        
        // 배너 광고 로드
        bannerAdManager.showBannerIfAllowed();
    }

    // Application Start Section
    public CalculatorFragment() { }

    /**
     * The consent manager is fetched here so the privacy-options menu item can pass it on later.
     * The search launcher is registered during creation, before the fragment is started, as the
     * activity result API requires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // initialize the google mobile ads consent manager
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());

        // Search Activity 결과 처리를 위한 런처 등록
        searchActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onSearchResultReceived
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_calculator, container, false);
        return v;
    }

    /**
     * Setup order matters here. Preferences must be loaded before digits and rounding are parsed,
     * the formatter before the memory manager, and txtCalc must be found before the first
     * setCalcText call.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState){
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        setupMenu();

        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Fills the preference fields that the parses below and the sound and vibrate checks
        // depend on.
        this.getPreferences();

        mInputStack = new Stack<>(); //임시로 사용하는 수식 스택

        mOperationStack = new Stack<>(); //임시로 사용하는 수식 스택
        
        // 수식 모드를 위한 초기화
        expressionBuilder = new StringBuilder();
        
        // formatter 객체 초기화
        formatter = LocaleNumberFormatter.getInstance();
        // Loads separators from the current system locale before any number is formatted for the
        // display.
        formatter.initFromSystemLocale();
        
        // initialize the memory manager
        memoryManager = new CalculatorMemoryManager(prefsDefault, formatter);
        
        // initialize the expressionProcessor class
        int digits = Integer.parseInt(preferenceDigits);
        int roundingMode = Integer.parseInt(preferenceCalcRoundingMode);
        // The processor gets the digit count and rounding mode at construction.
        // calculateExpression pushes fresh values through updateSettings before each use, because
        // a resume may have changed them.
        expressionProcessor = new ExpressionProcessor(requireContext(), digits, roundingMode);

        txtCountry = requireView().findViewById(R.id.txtCountry);       // country code
        txtStack = requireView().findViewById(R.id.txtStack);           // stack information
        txtCalc = requireView().findViewById(R.id.txtCalc);             // calculation text view
        // The display starts as "0", which is the value that inputNumber, copy and send treat as
        // empty input.
        setCalcText("0");
        txtCalcInfo = requireView().findViewById(R.id.txtCalcInfo);     // information
        txtCalcInfo.setText("");
        txtMemory = requireView().findViewById(R.id.txtMemory);         // memory text
        txtMemory.setText("");
        imgVibration = requireView().findViewById(R.id.imgVibration);   // image vibration
        imgSound = requireView().findViewById(R.id.imgSound);           // image sound
        imgShake = requireView().findViewById(R.id.imgShake);           // image shake

        imgTheme = requireView().findViewById(R.id.imgTheme);           // image theme
        txtTheme = requireView().findViewById(R.id.txtTheme);           // complete theme text
        
        mainLayout = requireView().findViewById(R.id.mainLayout);   // main layout
        mainLayoutInner = requireView().findViewById(R.id.mainLayoutInner);   // main inner layout

        // May be null where the service is missing; runVibrate checks for that before every pulse.
        vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // init accelerometer sensor for checking ShakeGesture
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without an accelerometer. onResume registers the listener only when a
        // sensor was found.
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        bDigit1 = requireView().findViewById(R.id.b1);
        b2 = requireView().findViewById(R.id.b2);
        b3 = requireView().findViewById(R.id.b3);
        b4 = requireView().findViewById(R.id.b4);
        b5 = requireView().findViewById(R.id.b5);
        b6 = requireView().findViewById(R.id.b6);
        b7 = requireView().findViewById(R.id.b7);
        b8 = requireView().findViewById(R.id.b8);
        b9 = requireView().findViewById(R.id.b9);
        b0 = requireView().findViewById(R.id.b0);
        b00 = requireView().findViewById(R.id.b00);
        b000 = requireView().findViewById(R.id.b000);

        bDot = requireView().findViewById(R.id.bDot);
        bTrans = requireView().findViewById(R.id.bTrans);
        bPlus = requireView().findViewById(R.id.bPlus);
        bSub = requireView().findViewById(R.id.bSub);
        bMul = requireView().findViewById(R.id.bMul);
        bDiv = requireView().findViewById(R.id.bDiv);
        bPercent = requireView().findViewById(R.id.bPercent);
        bBackspace = requireView().findViewById(R.id.bBackspace);
        bClear = requireView().findViewById(R.id.bClear);
        bResult = requireView().findViewById(R.id.bResult);
        bMore = requireView().findViewById(R.id.bMore);
        bSend = requireView().findViewById(R.id.bSend);

        bMemoryClear = requireView().findViewById(R.id.bMemoryClear);
        bMemoryRead = requireView().findViewById(R.id.bMemoryRead);
        bMemorySave = requireView().findViewById(R.id.bMemorySave);
        bMemoryPlus = requireView().findViewById(R.id.bMemoryPlus);

        bLeftBracket = requireView().findViewById(R.id.bLeftBracket);
        bRightBracket = requireView().findViewById(R.id.bRightBracket);
        bSquareRoot = requireView().findViewById(R.id.bSquareRoot);
        bSquare = requireView().findViewById(R.id.bSquare);


        HistoryIcon = requireView().findViewById(R.id.HistoryIcon);              // HistoryIcon
        linearPopupHistory = requireView().findViewById(R.id.linearPopupHistory);  // Calculation History Viewer


        // 클릭 리스너 등록
        linearPopupHistory.setOnClickListener(this);

        bDigit1.setOnClickListener(this);
        b2.setOnClickListener(this);
        b3.setOnClickListener(this);
        b4.setOnClickListener(this);
        b5.setOnClickListener(this);
        b6.setOnClickListener(this);
        b7.setOnClickListener(this);
        b8.setOnClickListener(this);
        b9.setOnClickListener(this);
        b0.setOnClickListener(this);
        b00.setOnClickListener(this);
        b000.setOnClickListener(this);

        bDot.setOnClickListener(this);
        bTrans.setOnClickListener(this);
        bPlus.setOnClickListener(this);
        bSub.setOnClickListener(this);
        bMul.setOnClickListener(this);
        bDiv.setOnClickListener(this);
        bPercent.setOnClickListener(this);
        bBackspace.setOnClickListener(this);
        bClear.setOnClickListener(this);
        bResult.setOnClickListener(this);
        bMore.setOnClickListener(this);
        bSend.setOnClickListener(this);

        bMemoryClear.setOnClickListener(this);
        bMemoryRead.setOnClickListener(this);
        bMemorySave.setOnClickListener(this);
        bMemoryPlus.setOnClickListener(this);

        bLeftBracket.setOnClickListener(this);
        bRightBracket.setOnClickListener(this);
        bSquareRoot.setOnClickListener(this);
        bSquare.setOnClickListener(this);

        // Plays the click on every change to the display text, including results, clears and
        // backspaces set from code, not only on digit keys. Both channels use volume 0.2.
        txtCalc.addTextChangedListener(new TextWatcher() {
            final float volume = 0.2f;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (preferenceSound) {
                    // Arguments are the left and right volume, priority 0, no loop and normal rate
                    // 1.0.
                    mSoundPool.play(mSoundId,volume, volume, 0, 0, 1.0f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Releases a pool left from an earlier view of this fragment before a new one replaces it,
        // so the old native sound resources are freed.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        mSoundPool = new SoundPool.Builder()
                        .setMaxStreams(10)
                        .build();
        // Up to 10 overlapping streams are allowed. The sample loads in the background, so a tap
        // made before loading finishes can be silent.
        mSoundId = mSoundPool.load(mContext, R.raw.click, 1);

        // registerForActivityResult 초기화
        notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::handleNotificationPermissionResult
        );

        // 테마 선택 Activity launcher 초기화
        themeActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::handleThemeResult
        );

        // 테마 선택 클릭 리스너 설정
        if (txtTheme != null) {
            // The theme label and the theme icon both open the selection screen without a
            // current_theme extra, unlike setCalcThema from the menu.
            txtTheme.setOnClickListener(this::startThemeSelectionFromText);
        }

        if (imgTheme != null) {
            imgTheme.setOnClickListener(this::startThemeSelectionFromImage);
        }
    }


    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        try {
            // When the activity was started to create a launcher shortcut, it only returns the
            // shortcut intent and finishes, so the ad setup below is skipped.
            if (Intent.ACTION_CREATE_SHORTCUT.equals(requireActivity().getIntent()
                    .getAction())) {
                setupShortcut();
                requireActivity().finish();
                return;
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }


        adWholeLayout = requireView().findViewById(R.id.adWholeLayout);
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // Deferred to the container's message queue, so the ad check runs after the current layout
        // pass has finished.
        adContainerView.post(this::showAdsIfAllowed);
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        
        // Activity에서 Toolbar 관리
        ((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_01));
        ((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_01);
        
        // Reloaded on every resume so that changes made on other screens (digits, rounding, shake
        // threshold, position) take effect here.
        this.getPreferences();

        // Firebase Analytics: 화면 진입 시 테마 정보와 함께 화면 조회 기록
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenViewWithTheme(
            "CALC_CalculatorFragment",
            "CALC_CalculatorFragment",
            preferenceBackgroundTheme
        );

        // 배경 화면 크기
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume() - preferenceCalcPosition : " + preferenceCalcPosition);
        // Padding values in dp: 60 on the side away from the chosen corner, 90 at the opposite
        // edge, and 0 otherwise. They are turned into pixels for this device before use.
        int paddingDpSU = 60; // 거리 // 계산기 위로 거리
        int paddingDpSD = 90; // 거리 // 계산기 아래로 거리
        int paddingDpFU = 0; // 기본거리
        int paddingPixelSU = (int) CommonUtils.convertDpToPixel(paddingDpSU, requireActivity());
        int paddingPixelSD = (int) CommonUtils.convertDpToPixel(paddingDpSD, requireActivity());
        int paddingPixelFU = (int) CommonUtils.convertDpToPixel(paddingDpFU, requireActivity());
        // setPadding takes left, top, right, bottom. For example, "TL" pads right by 60 dp and
        // bottom by 90 dp, pushing the keypad to the top-left, and "BR" pads left and top instead.
        // An unknown code matches no case and leaves the padding as it was.
        switch (preferenceCalcPosition) {
            case "FS" -> //
                    mainLayout.setPadding(paddingPixelFU, paddingPixelFU, paddingPixelFU, paddingPixelFU);
            case "TL" -> //
                    mainLayout.setPadding(paddingPixelFU, paddingPixelFU, paddingPixelSU, paddingPixelSD);
            case "TR" -> //
                    mainLayout.setPadding(paddingPixelSU, paddingPixelFU, paddingPixelFU, paddingPixelSD);
            case "BL" -> //
                    mainLayout.setPadding(paddingPixelFU, paddingPixelSD, paddingPixelSU, paddingPixelFU);
            case "BR" -> //
                    mainLayout.setPadding(paddingPixelSU, paddingPixelSD, paddingPixelFU, paddingPixelFU);
        }

        // Paired with unregisterListener in onPause, so shake detection runs only while the screen
        // is in the foreground.
        if (accelerormeterSensor != null) {
            sensorManager.registerListener(this,
                    accelerormeterSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // compute locale
        computeCustomCalc();
        // 메모리 디스플레이 업데이트
        updateMemoryDisplay();

        // Only the language part of the first configured locale is shown, for example "en", which
        // the label below upper-cases with Locale.US to "EN".
        String language = getResources().getConfiguration().getLocales().get(0).getLanguage();

        // The dot key is relabelled with the locale's decimal separator, which matches what
        // inputDot puts on the display in chained mode.
        bDot.setText(formatter.getDecimalSeparatorString());
        String roundingMode = getRoundingMode(preferenceCalcRoundingMode);
        // For example, digits "5" and mode "4" give "5 DECIMAL POINT, HALF UP". An unmapped mode
        // leaves an empty name after the comma.
        strCalcInfo = preferenceDigits + " DECIMAL POINT, " + roundingMode;

        if (preferenceViewRoundingMode) {
            txtCalcInfo.setText(strCalcInfo);
        } else {
            txtCalcInfo.setText("");
        }

        countryCode = language;
        if (preferenceViewLanguageLocale) {
            txtCountry.setText(countryCode.toUpperCase(Locale.US));
        } else {
            txtCountry.setText("");
        }

        if (preferenceVibrate) {
            imgVibration.setVisibility(View.VISIBLE);
        } else {
            imgVibration.setVisibility(View.GONE);
        }

        if (preferenceSound) {
            imgSound.setVisibility(View.VISIBLE);
        } else {
            imgSound.setVisibility(View.GONE);
        }

        if (preferenceShake) {
            imgShake.setVisibility(View.VISIBLE);
        } else {
            imgShake.setVisibility(View.GONE);
        }
        
        // 현재 설정된 테마 적용 (그라데이션 지원)
        applyTheme(preferenceBackgroundTheme);
        
        // AdMob 배너 리프레시
        if (bannerAdManager != null) {
            // Lets the banner manager pick up again after a pause. It is skipped when the deferred
            // ad check from onStart has not yet created the manager.
            bannerAdManager.resume();
        }
    }


    /**
     * Stops shake detection and pauses the banner before the fragment leaves the foreground. The
     * try block guards the unregister call so that the rest of onPause still runs.
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        
        // AdMob 배너 일시정지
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
        super.onDestroyView(); // Call super class
    }


    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach(); // Call super class
    }

    /**
     * Drops the sensor references, releases the SoundPool and destroys the banner. The pool is
     * nulled after release so a second cleanup cannot release it twice.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        try {
            sensorManager = null;
            accelerormeterSensor = null;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        // Clean up Sound Pool
        if (mSoundPool != null) {
            try {
                mSoundPool.release();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
            mSoundPool = null;
        }

        // AdMob 배너 정리
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    /**
     * Shake-to-clear. Accelerometer samples arriving faster than every 100 ms are skipped. For
     * each accepted sample, the change in the summed axes over the elapsed time is scaled into a
     * speed and compared with the preference threshold.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            long gabOfTime = currentTime - lastTime;
            // Throttle: only samples more than 100 ms after the last accepted one are looked at.
            // lastTime moves only when a sample is accepted.
            if (gabOfTime > 100) {
                lastTime = currentTime;
                float x = event.values[DATA_X];
                float y = event.values[DATA_Y];
                float z = event.values[DATA_Z];

                // 흔들기 속도가 설정값을 넘으면 초기화
                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000.0f;
                // Example: if x+y+z changes by 20 over 120 ms, then speed = 20 / 120 × 10000 ≈
                // 1667, which is above the default 1500, so with shake enabled the calculator
                // clears.
                if (speed > preferenceShakeClearValue && preferenceShake) {
                    commandClear();
                    Toast.makeText(mContext, getString(R.string.text_cleared), Toast.LENGTH_SHORT).show();
                }

                // The new sample becomes the baseline for the next comparison, whether or not it
                // triggered a clear.
                lastX = event.values[DATA_X];
                lastY = event.values[DATA_Y];
                lastZ = event.values[DATA_Z];
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Builds the launcher shortcut result. The inner intent opens MainActivity, and the outer
     * intent carries it together with the app name as the shortcut label.
     */
    private void setupShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(mContext, MainActivity.class.getName());
        shortcutIntent.putExtra("com.evlavan.SmartCalculator.MainActivity", getString(R.string.app_name));

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // Only sets the result; onStart finishes the activity straight after this call returns.
        requireActivity().setResult(android.app.Activity.RESULT_OK, intent);
    }

    /**
     * Used when clicked items.
     */
    @Override
    public void onClick(View v) {
        // Every tap vibrates first, if enabled, even one that later shows an error toast.
        runVibrate();
        int viewId = v.getId();
        
        // 괄호와 수식 관련 버튼들
        if (viewId == R.id.bLeftBracket) {
            // Bracket, root and square keys return early because they always work on the formula
            // and skip the chained-mode dispatch below.
            inputBracket("(");
            return;
        } else if (viewId == R.id.bRightBracket) {
            inputBracket(")");
            return;
        } else if (viewId == R.id.bSquareRoot) {
            inputSquareRoot();
            return;
        } else if (viewId == R.id.bSquare) {
            inputSquare();
            return;
        }
        
        // 숫자 버튼 처리
        if (viewId == R.id.b1) {
            // Digit keys, including the 00 and 000 keys, all go to inputNumber, which picks
            // chained or formula handling from the current mode.
            inputNumber("1");
        } else if (viewId == R.id.b2) {
            inputNumber("2");
        } else if (viewId == R.id.b3) {
            inputNumber("3");
        } else if (viewId == R.id.b4) {
            inputNumber("4");
        } else if (viewId == R.id.b5) {
            inputNumber("5");
        } else if (viewId == R.id.b6) {
            inputNumber("6");
        } else if (viewId == R.id.b7) {
            inputNumber("7");
        } else if (viewId == R.id.b8) {
            inputNumber("8");
        } else if (viewId == R.id.b9) {
            inputNumber("9");
        } else if (viewId == R.id.b0) {
            inputNumber("0");
        } else if (viewId == R.id.b00) {
            inputNumber("00");
        } else if (viewId == R.id.b000) {
            inputNumber("000");
        }
        // 연산자 버튼 처리
        else if (viewId == R.id.bPlus) {
            // The operator strings are the display symbols × and ÷, not * and /. calculateResult
            // switches on the same symbols, and calculateExpression converts them only just before
            // evaluation.
            commandOperator("+");
        } else if (viewId == R.id.bSub) {
            commandOperator("-");
        } else if (viewId == R.id.bMul) {
            commandOperator("×");
        } else if (viewId == R.id.bDiv) {
            commandOperator("÷");
        }
        // 특수 기능 버튼 처리
        else if (viewId == R.id.bDot) {
            // Dot, sign change, backspace, clear, percent, =, copy and send each have a dedicated
            // handler.
            inputDot();
        } else if (viewId == R.id.bTrans) {
            commandTrans();
        } else if (viewId == R.id.bBackspace) {
            commandBackspace();
        } else if (viewId == R.id.bClear) {
            commandClear();
        } else if (viewId == R.id.bPercent) {
            inputPercent();
        } else if (viewId == R.id.bResult) {
            commandResult();
        } else if (viewId == R.id.bMore) {
            copyCalcResult();
        } else if (viewId == R.id.bSend) {
            sendCalcResult();
        }
        // 메모리 기능 버튼 처리
        else if (viewId == R.id.bMemoryClear) {
            try {
                // Clears the stored memory value and refreshes the memory label; any failure is
                // only logged.
                memoryManager.clearMemory();
                updateMemoryDisplay();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (viewId == R.id.bMemoryRead) {
            try {
                // An empty memory value means nothing is stored, so the display is left untouched.
                String memoryValue = memoryManager.getMemoryValue();
                if (!memoryValue.isEmpty()) {
                    // 메모리 읽기 시 수식 모드 초기화
                    if (useExpressionMode) {
                        // A formula in progress is dropped, so the recalled value starts a new
                        // calculation instead of being joined to the formula.
                        expressionBuilder.setLength(0);
                        useExpressionMode = false;
                        setStackText("");
                    }
                    // Chained-mode stacks are emptied too, so the recalled number does not become
                    // the right side of a pending operator.
                    clearStacks(); // 기존 계산과 완전히 분리
                    setCalcText(getGroupingNumber(memoryValue));
                    // Marks the display as a finished value, so the next digit replaces it instead
                    // of extending it.
                    hasFinalResult = true;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (viewId == R.id.bMemorySave) {
            try {
                // In formula mode the formula is worked out first and its result is stored.
                // Otherwise the displayed number, without grouping, is stored as it is.
                String calculatedValue;
                
                if (useExpressionMode && expressionBuilder.length() > 0) {
                    // 수식 모드인 경우: 계산 실행 후 메모리 저장
                    calculateExpression(); // 계산 실행
                    // calculateExpression clears useExpressionMode only on success. If it is still
                    // set, validation or evaluation failed and an error toast has already been
                    // shown, so nothing is saved.
                    if (useExpressionMode) {
                        return;
                    }
                    calculatedValue = getPromptValue(); // 계산 결과 가져오기
                    Toast.makeText(mContext, getString(R.string.text_memory_saved_after_calculation), Toast.LENGTH_SHORT).show();
                } else {
                    // 일반 모드인 경우: 현재 값 그대로 저장
                    calculatedValue = getPromptValue();
                    Toast.makeText(mContext, getString(R.string.text_memory_saved), Toast.LENGTH_SHORT).show();
                }
                
                // The value handed to the memory manager is the plain internal number from
                // getPromptValue, not the grouped display text.
                memoryManager.setMemoryValue(calculatedValue);
                updateMemoryDisplay();
                hasFinalResult = true;
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                Toast.makeText(mContext, getString(R.string.text_error), Toast.LENGTH_SHORT).show();
            }
        } else if (viewId == R.id.bMemoryPlus) { //ButtonMenu
            ((MainActivity)requireActivity()).showMenuPopupMemory(bMemoryPlus);
        }
        // 히스토리 및 기타 버튼 처리
        else if (viewId == R.id.linearPopupHistory) {
            ((MainActivity)requireActivity()).showMenuPopupHistory(linearPopupHistory, "PREFERENCE_CALC_HISTORY_DATA");
        } else {
            Toast.makeText(mContext, getString(R.string.text_default_debug), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens theme selection; handleThemeResult receives the chosen key.
     */
    private void startThemeSelectionFromText(View v) {
        Intent intent = new Intent(getActivity(), ThemeSelectionActivity.class);
        themeActivityLauncher.launch(intent);
    }
    
    private void startThemeSelectionFromImage(View v) {
        Intent intent = new Intent(getActivity(), ThemeSelectionActivity.class);
        themeActivityLauncher.launch(intent);
    }

    /**
     * 테마 선택 Activity 결과 처리
     */
    private void handleThemeResult(ActivityResult result) {
        // Only an OK result carrying a non-null selected_theme extra changes the theme. Cancelling
        // or returning no data leaves the current theme as it is.
        if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
            String selectedTheme = result.getData().getStringExtra("selected_theme");
            if (selectedTheme != null) {
                // Firebase Analytics: 테마 변경 이벤트 로깅
                FirebaseAnalyticsManager.getInstance(requireContext())
                    .logThemeChange(preferenceBackgroundTheme, selectedTheme);

                // 테마 즉시 변경 적용
                preferenceBackgroundTheme = selectedTheme;
                // Only the in-memory field changes here. The next onResume reloads the theme from
                // PREFERENCE_BACKGROUND_THEME, so it stays only if that preference holds the same
                // key.
                applyTheme(preferenceBackgroundTheme);
            }
        }
    }

    /**
     * Evaluates the formula as a chain of passes. It checks the formula, closes open brackets,
     * then works out squares, roots and percents in turn, each pass taking the output of the
     * previous one. Finally it swaps × and ÷ for * and / and evaluates the result. A failure at
     * any step returns early with a toast and leaves useExpressionMode set, which memory save
     * relies on.
     */
    private void calculateExpression() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateExpression()");
        
        try {
            String expression = expressionBuilder.toString();
            // An empty formula does nothing and shows no message.
            if (expression.isEmpty()) {
                return;
            }
            
            // 설정값 가져오기
            int digits = Integer.parseInt(preferenceDigits);
            int roundingMode = Integer.parseInt(preferenceCalcRoundingMode);
            
            // ExpressionProcessor에 설정 업데이트
            expressionProcessor.updateSettings(digits, roundingMode);
            
            // 수식 검증 (0: 오류 없음)
            int validationError = expressionProcessor.validateExpression(expression);
            // Any non-zero code stops the calculation and shows the matching message from
            // getValidationErrorMessage. The formula stays unchanged so the user can edit it.
            if (validationError != ExpressionProcessor.ERROR_NONE) {
                String errorMessage = getValidationErrorMessage(validationError);
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 누락된 괄호 처리
            String fixedExpression = expressionProcessor.fixMissingBrackets(expression);
            // The bracket-completed formula is written back at once, so if a later pass throws,
            // the user sees the closed brackets when they continue editing.
            expressionBuilder.setLength(0);
            expressionBuilder.append(fixedExpression); // 수정된 표현식으로 업데이트
            
            // 1. 제곱 계산 처리: 2² → 4
            expression = expressionProcessor.calculateAndReplaceSquare(fixedExpression);
            Logger.d(LOG_TAG1, LOG_TAG2, "After square calculation: " + expression);
            
            // 2. 제곱근 계산 처리: √4 → 2
            expression = expressionProcessor.calculateAndReplaceSqrt(expression);
            Logger.d(LOG_TAG1, LOG_TAG2, "After sqrt calculation: " + expression);
            
            // 3. 퍼센트 계산 처리: 10% → 0.1
            expression = expressionProcessor.calculateAndReplacePercent(expression);
            Logger.d(LOG_TAG1, LOG_TAG2, "After percent calculation: " + expression);
            
            // 4. 최종적으로 기호 변환 (×, ÷)
            expression = expression.replace("×", "*").replace("÷", "/");
            Logger.d(LOG_TAG1, LOG_TAG2, "Expression: " + expression);
            
            // 수식 계산
            Context context = getContext();
            // Evaluation uses the same digits and rounding as the processor passes, and it
            // receives the formula with only * and / as operator symbols.
            ExpressionCalculator calculator = new ExpressionCalculator(context, digits, roundingMode);
            String result = calculator.evaluate(expression);
            
            Logger.d(LOG_TAG1, LOG_TAG2, "Result: " + result);
            
            // 수식 히스토리 업데이트
            saveExpressionHistory(fixedExpression, result);
            
            // 결과 표시 - 동일한 포맷터 사용
            String localeExpression = formatExpressionForDisplay(fixedExpression);
            // The LTR mark is stripped here because setStackText adds its own single mark at the
            // front of the whole line.
            String localeResult = formatter.toLocale(result).replace("\u200E", "");
            
            // For example, "12+3" evaluating to "15" shows as "12+3 = 15" on the stack line, with
            // each number passed through the locale formatter.
            setStackText(localeExpression + " = " + localeResult);
            txtCalcSetText(result);
            
            // 상태 초기화
            expressionBuilder.setLength(0);
            // Leaving formula mode and setting hasFinalResult means the next digit starts a new
            // number, while the next operator starts a new formula from this result.
            useExpressionMode = false;
            
            // 특수 상태 유지
            hasFinalResult = true;
            resetInput = false;
            
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            Toast.makeText(mContext, getString(R.string.text_error_expression_prefix) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chained-mode arithmetic on the first three stack entries. For an operator key the stack must
     * hold exactly four entries, and afterwards it becomes [result, nextOp] so the chain can
     * continue. For = and percent it must hold three, and it is left empty. Any other size returns
     * null with no side effects.
     */
    private String calculateResult(boolean isPercentMode) {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult()");
        
        // Example: 0 then + gives [0, +], size 2, so there is nothing to compute yet. Entering 5
        // and pressing × gives [0, +, 5, ×], size 4, which computes 0 + 5.
        if (!isPercentMode && mOperationStack.size() != 4) { // for Result Button
            return null;
        }
        if (isPercentMode && mOperationStack.size() != 3) { // for Percent Button
            return null;
        }

        // Operands are the plain numbers pushed by commandOperator, commandResult or
        // commandPercent; BigDecimal parses them below.
        String leftVal = mOperationStack.get(0);
        String operator = mOperationStack.get(1);
        String rightVal = mOperationStack.get(2);
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() left : " + leftVal);
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() operator : " + operator);
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() right : " + rightVal);

        // For an operator key this is the newly pressed operator, not a number. It is pushed back
        // after the result so the next operand gets paired with it.
        String rightValFormatted = null;
        if (!isPercentMode) { // for Result Button
            rightValFormatted = mOperationStack.get(3);
        } else { // for Percent Button
            rightValFormatted = null;
        }
        String resultNum = null;

        try {
            BigDecimal preNum, postNum, bifResult;

            preNum = new BigDecimal(leftVal);
            postNum = new BigDecimal(rightVal);

            int _Digits = Integer.parseInt(preferenceDigits);
            int _Rounding = Integer.parseInt(preferenceCalcRoundingMode);

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() leftVal, rightVal : " + preNum + ", " + postNum);

            // 연산 수행
            try {
                // There is no default case, so an unknown operator leaves resultNum null. That
                // null then goes into the history entry and back onto the stack.
                switch (operator) {
                    case "+":
                        bifResult = preNum.add(postNum);
                        resultNum = ConverterUtils.setDecimalDigits(bifResult, _Digits, _Rounding);
                        break;
                    case "-":
                        bifResult = preNum.subtract(postNum);
                        resultNum = ConverterUtils.setDecimalDigits(bifResult, _Digits, _Rounding);
                        break;
                    case "×":
                        bifResult = preNum.multiply(postNum);
                        resultNum = ConverterUtils.setDecimalDigits(bifResult, _Digits, _Rounding);
                        break;
                    case "÷":
                        // 0으로 나누기 확인
                        if (postNum.compareTo(BigDecimal.ZERO) == 0) {
                            // Dividing by zero returns before anything is recorded and leaves the
                            // stack as it is. commandResult then pops the operand it had added.
                            Toast.makeText(mContext, getString(R.string.text_error_divide_by_zero), Toast.LENGTH_SHORT).show();
                            return null;
                        } else {
                            try {
                                // Division is rounded to the preference scale at once, which
                                // avoids the non-terminating-quotient error of exact division. For
                                // example, 10 ÷ 3 with digits 5 and rounding 4 gives 3.33333.
                                bifResult = preNum.divide(postNum, Integer.parseInt(preferenceDigits), _Rounding);
                                resultNum = ConverterUtils.setDecimalDigits(bifResult, _Digits, _Rounding);
                            } catch (Exception e) {
                                Logger.e(LOG_TAG1, LOG_TAG2, e);
                                // An unexpected division failure is shown as 0 instead of aborting
                                // the chain.
                                resultNum = "0";
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                resultNum = null;
            }

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() resultNum : " + resultNum);

            try {
                // 사칙연산 결과 기록(알림바, 히스토리)
                String recordOperator;

                // Negative operands are bracketed for the readable text, for example -3 becomes
                // (-3). The link values below strip the brackets again so each holds the bare
                // number.
                if (leftVal.contains("-")) {
                    leftVal = "(" + leftVal + ")";
                }

                if (rightVal.contains("-")) {
                    rightVal = "(" + rightVal + ")";
                }

                // Each history entry is HTML: every operand and the result is an anchor whose
                // target carries its bare value, presumably so that tapping a number in the
                // history can reuse it.
                recordOperator = "<a href=\"callmyapp://sendcalcrecordapp?val="
                        + leftVal.replace("(", "").replace(")", "")
                        + "\">" + leftVal + "</a> " + operator + " <a href=\"callmyapp://sendcalcrecordapp?val="
                        + rightVal.replace("(", "").replace(")", "")
                        + "\">" + rightVal + "</a> = <a href=\"callmyapp://sendcalcrecordapp?val="
                        + resultNum + "\">" + resultNum + "</a>";

                // 히스토리 저장
                preferenceCalcHistoryData = prefsDefault.getString("PREFERENCE_CALC_HISTORY_DATA", "");
                // New entries go in front, separated by two HTML line breaks, so the stored
                // history reads newest first. formatHistoryForDisplay splits on the same
                // separator.
                SharedPreferences.Editor editor = prefsDefault.edit();
                editor.putString("PREFERENCE_CALC_HISTORY_DATA",
                    recordOperator + "<br /><br />" + preferenceCalcHistoryData);
                editor.apply();
                Logger.d(LOG_TAG1, LOG_TAG2, "calculateResult() - saved history (internal): " + recordOperator);
                // The history widget reloads its list for the new entry.
                requireContext().sendBroadcast(new Intent("com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH", null, requireContext(), WidgetProvider01.class));

                // StatusBar Notification
                String statusbarPref = prefsDefault.getString("PREFERENCE_STATUSBAR_INTEGRATION", "2");
                // The notification mode is stored as a string with default "2". A non-numeric
                // value throws here, but the surrounding catch only skips the notification and the
                // result is still returned.
                int statusbarInteg = Integer.parseInt(statusbarPref);
                SmartWhoNotificationManager.sendNotificationForNotiLink(requireContext(), statusbarInteg); // 알림 기능
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
            
            // 0E 형태의 결과를 0으로 변환
            if (resultNum != null && resultNum.contains("0E-")) {
                // A zero result with many decimal places can print in exponent form, such as 0E-7,
                // so it is replaced by a plain "0" before display and reuse.
                resultNum = "0";
            }

            // 연산 완료 후 스택 관리
            mOperationStack.clear();
            // After an operator key the stack becomes [result, nextOp]. For example, [0, +, 5, ×]
            // becomes [5, ×]. After = or percent it stays empty.
            if (!isPercentMode) {
                mOperationStack.add(resultNum);
                mOperationStack.add(rightValFormatted);
            }
            return resultNum;
        } catch (Exception e) {
            // An unparseable operand lands here. Both stacks are cleared and null is returned, so
            // no result is shown.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            clearStacks();
            Toast.makeText(mContext, getString(R.string.text_error), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Percent in chained mode. With + or - the current value is taken as a percent of the left
     * value: 200 + 10 % gives 20, then 220. With × or ÷ the current value is divided by 100: 50 ×
     * 10 % gives 0.1, then 5. The pending step then finishes through calculateResult.
     */
    private void commandPercent() {
        Logger.d(LOG_TAG1, LOG_TAG2, "commandPercent()");

        try {
            String currentInput = getRealNumber(getCalcText());
            Logger.d(LOG_TAG1, LOG_TAG2, "commandPercent() currentInput :" + currentInput);
            Logger.d(LOG_TAG1, LOG_TAG2, "commandPercent() mOperationStack :" + mOperationStack);

            // Needs at least [left, op] on the stack; a lone number has nothing to take a percent
            // of.
            if (mOperationStack.size() < 2) {
                return;
            }

            int _Digits = Integer.parseInt(preferenceDigits);
            int _Rounding = Integer.parseInt(preferenceCalcRoundingMode);
            String leftVal = mOperationStack.get(0);
            String operator = mOperationStack.get(1);
            BigDecimal preNum = new BigDecimal(leftVal);
            BigDecimal postNum = new BigDecimal(currentInput);

            String resultNum;
            try {
                // Dividing by 100 always ends in a finite decimal, so the scale-free divide cannot
                // throw for a non-terminating result.
                BigDecimal hundred = new BigDecimal(100);
                if (!operator.equals("+") && !operator.equals("-")) {
                    // ×, ÷ : 현재 값을 백분율로 변환
                    postNum = postNum.divide(hundred);
                    resultNum = ConverterUtils.setDecimalDigits(postNum, _Digits, _Rounding);
                } else {
                    // +, - : 앞의 값에 대한 백분율
                    preNum = preNum.multiply(postNum).divide(hundred);
                    resultNum = ConverterUtils.setDecimalDigits(preNum, _Digits, _Rounding);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                resultNum = "0";
            }

            Logger.d(LOG_TAG1, LOG_TAG2,
                    "commandPercent() preNum, postNum, resultNum : " + preNum + ", " + postNum + ", " + resultNum);
            // The adjusted value becomes the right operand, making the stack [left, op, adjusted]
            // for the three-entry check in calculateResult.
            mOperationStack.add(resultNum);

            // Success clears both stacks and shows the result as final. On null the stack keeps
            // the extra entry added above.
            String evalResult = calculateResult(true);
            Logger.d(LOG_TAG1, LOG_TAG2, "commandResult() evalResult :" + evalResult);

            if (evalResult != null) {
                clearStacks();
                txtCalcSetText(evalResult);
                resetInput = false;
                hasFinalResult = true;
            }
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Sign toggle for the displayed number in chained mode. A real number gets its leading minus
     * added or removed, while "0", "-", empty input or a value just replaced by an operator turns
     * the display into a lone "-" ready for a new negative number.
     */
    private void commandTrans() {
        Object[] LOG_STR = null;
        
        String currentInput = getCalcText();
        int currentInputLen = currentInput.length();
        LOG_STR = new Object[1];
        LOG_STR[0] = "commandTrans() currentInput, currentInputLen:" + currentInput + ", " + currentInputLen;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        LOG_STR = new Object[1];
        LOG_STR[0] = "commandTrans() resetInput, hasFinalResult : " + resetInput + ", " + hasFinalResult;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        
        // 수식 모드에서는 TRANS 기능 비활성화
        if (useExpressionMode && expressionBuilder.length() > 0) {
            // Formula mode ignores the key; a negative sign in a formula is typed with the minus
            // operator instead.
            Logger.d(LOG_TAG1, LOG_TAG2, "commandTrans() ignored in expression mode");
            return;
        }

        // The minus is added to or removed from the grouped display text itself, for example
        // "1,234" becomes "-1,234", without reformatting.
        if (currentInputLen > 0 && !currentInput.equals("0") && !currentInput.equals("-") && !resetInput) {
            Logger.d(LOG_TAG1, LOG_TAG2, "commandTrans() here1");
            if (currentInput.charAt(0) == '-') { // negative -> positive
                setCalcText(currentInput.subSequence(1, currentInputLen).toString());
                Logger.d(LOG_TAG1, LOG_TAG2, "commandTrans() here2");
            } else { // positive -> negative
                setCalcText("-" + currentInput);
                Logger.d(LOG_TAG1, LOG_TAG2, "commandTrans() here3");
            }
        } else {
            resetInput = false;
            setCalcText("-");
            Logger.d(LOG_TAG1, LOG_TAG2, "commandTrans() here4");
        }
    }

    /**
     * Formula mode removes the last formula character and redraws the formula. Chained mode
     * removes the last displayed character, re-grouping integers, and is ignored right after an
     * operator.
     */
    private void commandBackspace() {
        Logger.d(LOG_TAG1, LOG_TAG2, "commandBackspace()");
        
        // 수식 모드에서 Backspace 처리
        if (useExpressionMode && expressionBuilder.length() > 0) {
            // 수식에서 한 문자 제거
            expressionBuilder.setLength(expressionBuilder.length() - 1);
            // Each character of the internal formula is one key press, so √, ², % and brackets are
            // removed one at a time.
            setCalcText(formatExpressionForDisplay(expressionBuilder.toString()));
            
            // 수식이 모두 비어지면 일반 모드로 전환
            if (expressionBuilder.length() == 0) {
                // Once the last character is gone, the display returns to "0" and keys go back to
                // chained mode.
                useExpressionMode = false;
                setCalcText("0");
                setStackText("");
            }
            return;
        }

        String currentInput = getCalcText();
        // Grouping separators are removed so that deleting a digit from "12,345" gives "1234" to
        // re-group, instead of leaving "12,34".
        String realInput = getCalcText().replace(formatter.getGroupingSeparatorString(), "");
        int currentInputLen = currentInput.length();
        int realInputLen = realInput.length();

        // While resetInput is set, the display shows the left operand, and deleting from it would
        // corrupt the pending step, so the key does nothing.
        if (!resetInput) {
            if (currentInputLen - 1 >= 1) { //남은 문자가 있을때
                if (currentInput.contains(formatter.getDecimalSeparatorString())) {
                    int decimalPosition = currentInput.indexOf(formatter.getDecimalSeparatorString());
                    // Separator second from last: "1,234.5" becomes "1234." and is re-formatted.
                    // Separator last: "1,234." takes the else path and is cut to "1,234" as it is.
                    if (decimalPosition == currentInputLen - 2) { //15. => 15
                        txtCalcSetText(realInput.subSequence(0, realInputLen - 1).toString());
                    } else {
                        setCalcText(currentInput.subSequence(0, currentInputLen - 1).toString());
                    }
                } else {
                    // An integer is shortened and re-grouped. For "-5" the result is "-", which
                    // txtCalcSetText shows as "0".
                    txtCalcSetText(realInput.subSequence(0, realInputLen - 1).toString());
                }
            } else { //남은 문자가 없을때
                // With one character or none left, the display resets to "0".
                setCalcText("0");
            }
            hasFinalResult = false;
        }
    }

    /**
     * Public full reset, also reached from the menu and from a shake. It resets the display, both
     * stacks, the formula and the stack line, but not resetInput or hasFinalResult.
     */
    public void commandClear() {
        Logger.d(LOG_TAG1, LOG_TAG2, "commandClear()");
        setCalcText("0");
        clearStacks();
        expressionBuilder.setLength(0);
        useExpressionMode = false;
        setStackText("");
    }

    /**
     * Empties both chained-mode stacks and the stack line; the display and the formula are left
     * alone.
     */
    public void clearStacks() {
        Logger.d(LOG_TAG1, LOG_TAG2, "clearStacks()");
        mInputStack.clear();
        mOperationStack.clear();
        setStackText("");
    }

    /**
     * Digits outside formula mode edit the displayed number directly. Inside formula mode they
     * extend the last number of the formula, and a × is inserted first when the previous character
     * is ² or a closing bracket.
     */
    private void inputNumber(String text) {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() text :" + text);

        // 수식 모드로 전환 (아직 수식 모드가 아닌 경우)
        if (!useExpressionMode && expressionBuilder.length() <= 0) {
            // 일반 모드 처리 (기존 로직)
            String currentInput = getCalcText();
            Object[] LOG_STR = new Object[1];
            LOG_STR[0] = "inputNumber() currentInput : " + currentInput;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
            LOG_STR = new Object[1];
            LOG_STR[0] = "inputNumber() resetInput, hasFinalResult : " + resetInput + ", " + hasFinalResult;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

            char firstDigit = text.charAt(0);
            if (Character.isDigit(firstDigit)) {
                // A display of "0", a value just replaced by an operator, or a finished result
                // means the digit starts a new number instead of being appended.
                if (currentInput.equals("0") || resetInput || hasFinalResult) {
                    // Starting a number with 00 or 000 gives a single 0.
                    if (text.equals("00") || text.equals("000")) {
                        Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() here1");
                        setCalcText("0");
                    } else {
                        // A lone "-" from the sign key becomes the start of a negative number, for
                        // example "-" then 7 gives "-7".
                        if (currentInput.equals("-")) {
                            Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() here2-1");
                            setCalcText("-" + text);
                        } else {
                            Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() here2-2");
                            setCalcText(this.removeLeadingZeros(text));
                        }
                    }
                    resetInput = false;
                    hasFinalResult = false;
                } else {
                    // "-" followed by 00 or 000 becomes "-0"; txtCalcAppend then keeps "-0" as it
                    // is until a non-zero digit arrives.
                    if (currentInput.equals("-") && (text.equals("00") || text.equals("000"))) {
                        Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() here3-1");
                        setCalcText("-0");
                    } else {
                        Logger.d(LOG_TAG1, LOG_TAG2, "inputNumber() here3-2");
                        // Appending goes through txtCalcAppend so integers are re-grouped as they
                        // grow, for example 1234 then 5 gives 12,345.
                        txtCalcAppend(text);
                    }
                    resetInput = false;
                }
            }
        } else {
            // 수식 모드 처리
            useExpressionMode = true;
            
            // 괄호 다음 바로 숫자가 있을 때, 또는 제곱 다음 숫자가 있을 때 처리
            if (expressionBuilder.length() > 0) {
                // Example: "(2+3)" followed by 4 becomes "(2+3)×4", and "3²" followed by 2 becomes
                // "3²×2".
                char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
                if (lastChar == '²' || lastChar == ')') {
                    // 제곱이나 닫는 괄호 다음 숫자면 곱하기 기호 추가
                    appendToExpression("×");
                }
            }
            
            appendToExpression(text);
        }
    }

    /**
     * Operator key. A non-zero displayed value opens formula mode and becomes its first number.
     * Otherwise the operator goes through the chained stacks and may finish the previous pair at
     * once. In formula mode, repeated operators are merged so that only a trailing minus for a
     * negative number stays next to another operator.
     */
    private void commandOperator(String text) {
        Logger.d(LOG_TAG1, LOG_TAG2, "commandOperator() text :" + text);

        // 첫 연산자를 누를 때 이전 수식을 가져오는 로직
        if (!useExpressionMode && expressionBuilder.length() == 0) {
            // This lets a result keep a calculation going: after "= 17", pressing + makes the
            // formula "17+".
            String currentInput = getCalcText();
            String realInput = getRealNumber(currentInput);
            
            // 입력값이 0이 아니면 expressionBuilder에 초기화 및 수식 모드 전환
            if (!realInput.equals("0") && !realInput.equals("-")) {
                // The plain number without grouping is what goes into the formula, so
                // formatExpressionForDisplay can format it again.
                expressionBuilder.append(realInput);
                useExpressionMode = true;
            }
        }

        // 기존 일반 계산 모드 처리 (수식이 없는 경우)
        if (!useExpressionMode && expressionBuilder.length() <= 0) {
            Object[] LOG_STR = null;
            String currentInput = getCalcText();
            String inputForInt = getRealNumber(currentInput);

            LOG_STR = new Object[1];
            LOG_STR[0] = "commandOperator() currentInput :" + inputForInt;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
            LOG_STR = new Object[1];
            LOG_STR[0] = "commandOperator() resetInput :" + resetInput;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

            // A second operator right after the first replaces it: the old operator entries are
            // popped, and the new operator is pushed below. When a stack is already empty, the pop
            // throws and only a log line follows.
            if (resetInput) {
                try {
                    mInputStack.pop();
                    mOperationStack.pop();
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            } else {
                // A negative value is shown bracketed in the stack line, for example "(-5)", while
                // the plain number goes onto the working stack.
                if (inputForInt.charAt(0) == '-') {
                    mInputStack.add("(" + currentInput + ")");
                } else {
                    mInputStack.add(currentInput);
                }
                mOperationStack.add(inputForInt);
            }
            // The operator is pushed to both stacks, then the stack line is redrawn from
            // mInputStack.
            mInputStack.add(text);
            mOperationStack.add(text);
            dumpInputStack();

            // With four entries the previous pair is finished and its result shown; otherwise the
            // display keeps the number just entered.
            String evalResult = calculateResult(false);
            if (evalResult != null) {
                txtCalcSetText(evalResult);
            }
            // The next digit will replace the display and backspace is blocked until it does.
            resetInput = true;
        } else {
            // 수식 모드 처리
            useExpressionMode = true;
            
            // 연속된 연산자 처리
            if (expressionBuilder.length() > 0) {
                // Operator handling in formula mode depends on the last one or two formula
                // characters.
                char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
                
                // √ 다음에는 - 연산자만 허용
                if (lastChar == '√' && !text.equals("-")) {
                    // After √ only a minus is taken, so "√-4" can be typed; other operators are
                    // refused with a message.
                    Toast.makeText(mContext, getString(R.string.text_error_sqrt_needs_number), Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // 마지막 문자가 이미 연산자인 경우
                if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷') {
                    // A minus after an operator starts a negative number, as in "5×-". A minus
                    // after a minus replaces it, so "--" never forms.
                    if (text.equals("-")) {
                        // 이미 음수 연산자가 있는 경우
                        if (lastChar == '-') {
                            // 이전 연산자 제거하고 현재 연산자 적용
                            expressionBuilder.setLength(expressionBuilder.length() - 1);
                        }
                        // 새로운 음수 연산자 추가
                        appendToExpression(text);
                        resetInput = false;
                        return;
                    } else {
                        // 이전 문자들을 확인하여 음수 연산자를 포함한 연산자인지 확인
                        if (expressionBuilder.length() >= 2) {
                            // "+-", "×-" or "÷-" followed by another non-minus operator removes
                            // both characters, so "5×-" then + gives "5+". Otherwise one operator
                            // is replaced, so "5×" then ÷ gives "5÷".
                            char secondLastChar = expressionBuilder.charAt(expressionBuilder.length() - 2);
                            
                            // +-, ×-, ÷-와 같은 연속 연산자 처리
                            if ((secondLastChar == '+' || secondLastChar == '×' || secondLastChar == '÷') && lastChar == '-') {
                                // 두 개의 연산자를 제거
                                expressionBuilder.setLength(expressionBuilder.length() - 2);
                            } else {
                                // 일반적인 연속 연산자는 한 개만 유지
                                expressionBuilder.setLength(expressionBuilder.length() - 1);
                            }
                        } else {
                            // A formula that is a single operator character is replaced by the new
                            // one.
                            expressionBuilder.setLength(expressionBuilder.length() - 1);
                        }
                    }
                }
            }
            
            // 연산자 추가
            appendToExpression(text);
            resetInput = false;
        }
    }

    /**
     * The = key. In chained mode the shown number completes the pending pair. In formula mode the
     * whole formula is evaluated.
     */
    private void commandResult() {
        Object[] LOG_STR = null;
        Logger.d(LOG_TAG1, LOG_TAG2, "commandResult()");

        // 수식 모드가 아닌 경우에만 기존 로직 실행
        if (!useExpressionMode && expressionBuilder.length() <= 0) {
            String currentInput = getCalcText();
            String inputForInt = getRealNumber(currentInput);

            LOG_STR = new Object[1];
            LOG_STR[0] = "commandResult() currentInput :" + inputForInt;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
            LOG_STR = new Object[1];
            LOG_STR[0] = "commandResult() mOperationStack :" + mOperationStack;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

            // 기존 로직을 수행
            if (!mOperationStack.isEmpty()) {
                // The shown number becomes the right operand, for example [0, +] and 5 give [0, +,
                // 5], the three-entry layout calculateResult(true) needs.
                mOperationStack.add(inputForInt);

                // Success leaves the stacks empty and marks the display as final. The emptiness
                // check on the failure path matters, because calculateResult clears everything
                // when an operand cannot be parsed.
                String evalResult = calculateResult(true);
                LOG_STR = new Object[1];
                LOG_STR[0] = "commandResult() evalResult :" + evalResult;
                Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

                if (evalResult != null) {
                    clearStacks();
                    txtCalcSetText(evalResult);
                    resetInput = false;
                    hasFinalResult = true;
                } else if (!mOperationStack.isEmpty()) {
                    // The shown value added above is taken back, so the pending step stays as it was.
                    mOperationStack.pop();
                }
            }
        } else {
            // 수식 모드인 경우 수식 계산 로직 실행
            calculateExpression();
        }
    }

    /**
     * Percent only works in formula mode. A non-zero displayed value first becomes the formula,
     * and the % sign is appended only after a digit or a closing bracket; the value is worked out
     * later by calculateExpression.
     */
    private void inputPercent() {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputPercent()");
        
        try {
            // The plain number is used, for example "1,200" becomes "1200", so it can go into the
            // formula as it is.
            String currentInput = getPromptValue();
            
            // 첫 퍼센트 버튼을 누를 때 이전 연산 및 입력값 처리
            if (!useExpressionMode && expressionBuilder.length() == 0) {
                // 입력값이 0이 아니면 expressionBuilder에 초기화 및 수식 모드 전환
                if (!currentInput.equals("0") && !currentInput.isEmpty()) {
                    expressionBuilder.append(currentInput);
                    useExpressionMode = true;
                }
            }

            // 수식이 비어있으면 오류 표시
            if (expressionBuilder.length() == 0) {
                // A display of "0" with no formula leaves nothing to apply a percent to.
                Toast.makeText(mContext, getString(R.string.text_error_percent_needs_number), Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 마지막 문자가 퍼센트인 경우는 무시
            char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
            // A second % in a row is ignored silently.
            if (lastChar == '%') {
                return;
            }
            
            // 숫자나 닫는 괄호 뒤에만 퍼센트 추가 가능
            if (Character.isDigit(lastChar) || lastChar == ')') {
                // Example: "200+10" becomes "200+10%". resetInput is set, and hasFinalResult
                // cleared, so the formula stays open for more keys.
                expressionBuilder.append("%");
                setCalcText(formatExpressionForDisplay(expressionBuilder.toString()));
                useExpressionMode = true;
                resetInput = true;
                hasFinalResult = false;
            } else {
                // 숫자나 닫는 괄호가 아닌 경우
                Toast.makeText(mContext, getString(R.string.text_error_percent_needs_number), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Adds √ to the formula. A non-zero displayed value is first taken in as the formula's opening
     * number, and a × is inserted when √ follows a number, a closing bracket or ², so a displayed
     * 9 followed by √ gives "9×√".
     */
    private void inputSquareRoot() {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputSquareRoot()");
        
        // 이전 결과가 있다면 새로운 수식 시작
        if (hasFinalResult) {
            // Clears any formula left from before the result. The displayed result itself is still
            // taken in by the next step.
            expressionBuilder.setLength(0);
            setStackText("");
            hasFinalResult = false;
        }
        
        // 수식 모드로 전환
        if (!useExpressionMode && expressionBuilder.length() == 0) {
            // Only a non-zero, non-empty display value is carried into the formula; "0" gives a
            // bare "√".
            String currentInput = getCalcText();
            String realInput = getRealNumber(currentInput);
            
            if (!realInput.equals("0") && !realInput.isEmpty()) {
                expressionBuilder.append(realInput);
                useExpressionMode = true;
            }
        }
        
        // 제곱근 추가 (숫자나 ')' 다음에는 '×'로 처리)
        if (expressionBuilder.length() > 0) {
            // An implied multiplication is made explicit so the processor never sees a number
            // directly before √.
            char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
            if (Character.isDigit(lastChar) || lastChar == ')' || lastChar == '²') {
                appendToExpression("×");
            }
        }
        
        appendToExpression("√");
        useExpressionMode = true;
        resetInput = false;
        hasFinalResult = false;
    }

    /**
     * Appends ² after whatever ends the formula, carrying a non-zero displayed value in first. For
     * example, a displayed 3 gives "3²", and a display of 0 gives "0²".
     */
    private void inputSquare() {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputSquare()");
        
        try {
            // 이전 결과가 있다면 새로운 수식 시작
            if (hasFinalResult) {
                expressionBuilder.setLength(0);
                setStackText("");
                hasFinalResult = false;
            }
            
            // 수식 모드로 전환
            if (!useExpressionMode && expressionBuilder.length() == 0) {
                String currentInput = getCalcText();
                String realInput = getRealNumber(currentInput);
                
                if (!realInput.equals("0") && !realInput.isEmpty()) {
                    expressionBuilder.append(realInput);
                    useExpressionMode = true;
                }
            }
            
            // 제곱 표시 추가
            if (!useExpressionMode && expressionBuilder.length() <= 0) {
                // 수식이 비어있으면 현재 값에 제곱 표시 추가
                expressionBuilder.append("0²");
                // With nothing to square, an explicit "0²" is written to both the formula and the
                // display so the key still has a visible effect.
                setCalcText("0²");
                useExpressionMode = true;
            } else {
                // 수식이 있으면 현재 마지막 값에 제곱 표시 추가
                appendToExpression("²");
                useExpressionMode = true;
            }
            
            resetInput = false;
            hasFinalResult = false;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            Toast.makeText(mContext, getString(R.string.text_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Appends a bracket to the formula. An opening bracket first carries in a non-zero displayed
     * value and inserts × after a number, ")" or "²", so a displayed 4 then ( gives "4×(". A
     * closing bracket is appended with no checks.
     */
    private void inputBracket(String bracket) {
        Logger.d(LOG_TAG1, LOG_TAG2, "inputBracket() " + bracket);
        
        // 결과가 이미 표시된 상태에서 새 수식 시작
        if (hasFinalResult) {
            expressionBuilder.setLength(0);
            setStackText("");
            hasFinalResult = false;
        }
        
        // 열린 괄호 추가 전에 현재 값이 있으면 그 값을 수식에 추가
        if (bracket.equals("(")) {
            // Only the opening bracket pulls the displayed value into the formula.
            if (!useExpressionMode && expressionBuilder.length() == 0) {
                String currentInput = getCalcText();
                String realInput = getRealNumber(currentInput);
                
                // 입력값이 0이 아니면 expressionBuilder에 초기화 및 수식 모드 전환
                if (!realInput.equals("0") && !realInput.isEmpty()) {
                    expressionBuilder.append(realInput);
                    useExpressionMode = true;
                }
            }
            
            // 괄호 앞에 숫자가 있으면 곱하기 기호 자동 추가
            if (expressionBuilder.length() > 0) {
                // Makes the implied multiplication explicit before the bracket.
                char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
                if (Character.isDigit(lastChar) || lastChar == ')' || lastChar == '²') {
                    appendToExpression("×"); // 괄호 앞에 자동으로 곱하기 부호 추가
                }
            }
        }
        
        // 수식에 괄호 추가
        appendToExpression(bracket);
        useExpressionMode = true;
        resetInput = false;
        hasFinalResult = false;
    }

    /**
     * Decimal point. In chained mode it uses the locale separator on the display. In formula mode
     * it adds '.' to the current number only once, and refuses after ), ² or %.
     */
    private void inputDot() {
        // 수식 모드로 전환 (아직 수식 모드가 아닌 경우)
        if (!useExpressionMode && expressionBuilder.length() <= 0) {
            String currentInput = getCalcText();
            String dotString = formatter.getDecimalSeparatorString();

            // A new number is started as "0" plus the separator, for example "0.", instead of a
            // bare separator.
            if (resetInput || hasFinalResult) {
                Logger.d(LOG_TAG1, LOG_TAG2, "inputDot() here 1");
                setCalcText("0" + dotString);
                hasFinalResult = false;
                resetInput = false;
            } else {
                // A number already containing the separator is left unchanged, so at most one
                // decimal point appears.
                if (currentInput.contains(dotString)) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "inputDot() here 2");
                } else {
                    Logger.d(LOG_TAG1, LOG_TAG2, "inputDot() here 3");
                    appendCalcText(dotString);
                }
            }
        } else {
            // 수식 모드 처리
            useExpressionMode = true;
            
            // 현재 입력 중인 숫자 부분 파악
            int lastNumberStart = findLastNumberStart();
            // Example: "12+3" gives "12+3.", while "12+3.4" already has a point and is left as is.
            if (lastNumberStart >= 0) {
                // 이미 소수점이 있는지 확인
                String currentPart = expressionBuilder.substring(lastNumberStart);
                if (!currentPart.contains(".")) {
                    appendToExpression("."); // 소수점 추가
                }
            } else {
                // 새로운 숫자 시작
                if (expressionBuilder.length() > 0) {
                    // After an operator or "(" a bare "." starts a new number, for example "12+."
                    // then 5 gives "12+.5". After ), ² or % the key is ignored until an operator
                    // is typed.
                    char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
                    
                    // 수식 구조 관련 특수 문자 다음에는 소수점을 추가할 수 없음
                    if (lastChar == ')' || lastChar == '²' || lastChar == '%') {
                        // 항상 새 연산자가 필요함을 알림
                    } else {
                        appendToExpression("."); // 일반적인 경우만 소수점 추가
                    }
                } else {
                    // 수식이 비어있다면 그냥 소수점 추가
                    appendToExpression(".");
                }
            }
        }
    }

    /**
     * Copies the displayed text, grouping included, to the clipboard. A display of "0" counts as
     * no data.
     */
    public void copyCalcResult() {
        try {
            String _txt = getCalcText();
            // Comparing with "0" works because getCalcText has already removed the LTR mark.
            if (!_txt.equals("0")) {
                ClipData clip = ClipData.newPlainText("text label", _txt);
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(mContext, getString(R.string.text_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, getString(R.string.text_no_data), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void sendCalcResult() {
        try {
            String _txt = getCalcText();
            if (!_txt.equals("0")) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(Intent.EXTRA_SUBJECT, _txt);
                i.putExtra(Intent.EXTRA_TITLE, _txt);
                i.putExtra(Intent.EXTRA_TEXT, _txt);
                i.setType("text/plain");
                // Sends the displayed text as subject, title and body through the system share
                // chooser.
                startActivity(Intent.createChooser(i, getString(R.string.text_menu_send)));
            } else {
                Toast.makeText(mContext, getString(R.string.text_no_data), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Raw append without re-grouping, used only for the decimal separator so any existing grouping
     * stays.
     */
    private void appendCalcText(String text) {
        setCalcText(getCalcText() + text);
    }

    /**
     * Appends digits to a displayed number. A lone "0" is replaced instead of extended, "-0"
     * ignores more zeros, and integers are stripped of grouping, cleared of leading zeros and
     * grouped again.
     */
    private void txtCalcAppend(String text) {
        Logger.d(LOG_TAG1, LOG_TAG2, "txtCalcAppend() text :" + text);

        Object[] LOG_STR = null;
        String currentInput = getCalcText();
        LOG_STR = new Object[1];
        LOG_STR[0] = "txtCalcAppend() currentInput :" + currentInput;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

        // "-0" is kept as it is here, so repeated 00 after a minus adds nothing.
        if (currentInput.equals("-0")) {
            // 음수 0에 00, 000가 다시 들어오면, 여기는 그냥 패스. 블록 이동
        } else if (currentInput.equals("0")) {
            // "0" followed by 0, 00 or 000 stays "0"; any other digit replaces it, for example "0"
            // then 7 gives "7".
            if (!text.equals("0") && !text.equals("00") && !text.equals("000")) {
                // currentInput 이 0일떄, text가 0이 아닐 때만 적용, "000"탭을 여러번해도 0이 여러개 나오는 것을 방지하기 위함
                Logger.d(LOG_TAG1, LOG_TAG2, "txtCalcAppend() replace 0 with :" + text);
                setCalcText(this.removeLeadingZeros(text));
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "txtCalcAppend() keep 0");
            }
        } else {
            LOG_STR = new Object[1];
            String concatString = currentInput + text;
            LOG_STR[0] = "txtCalcAppend() concatString :" + concatString;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);

            // 소수점이 포함된 경우 그냥 concatString을 표시
            if (!concatString.contains(formatter.getDecimalSeparatorString())) {
                // Numbers containing a decimal separator skip re-grouping, so digits typed after
                // the point are kept exactly as entered.
                String realInt = concatString.replace(formatter.getGroupingSeparatorString(), "");
                realInt = removeLeadingZeros(realInt);
                concatString = getGroupingNumber(realInt);
            }
            setCalcText(concatString);
        }
    }

    /**
     * Shows a computed value in display format. A lone "-" becomes "0". Otherwise commas are
     * removed, leading zeros trimmed and the value re-grouped through getGroupingNumber.
     */
    public void txtCalcSetText(String _txt) {
        Logger.d(LOG_TAG1, LOG_TAG2, "txtCalcSetText() _txt :" + _txt);
        try {
            // A lone minus cannot be parsed as a number, so it is shown as 0.
            if (_txt.equals("-")) {
                setCalcText("0");
                return;
            }
            // Only a literal comma is removed before re-grouping, regardless of the locale's
            // grouping separator.
            setCalcText(getGroupingNumber(removeLeadingZeros(_txt.replace(",", ""))));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * All comparisons with "0", "-" and the separators depend on this stripping of the LTR mark
     * that setCalcText adds.
     */
    private String getCalcText() {
        // LTR 마크를 제외한 표시 텍스트
        return txtCalc.getText().toString().replace("\u200E", "");
    }

    /**
     * Prefixes one U+200E left-to-right mark so the stack line stays in left-to-right order in
     * right-to-left locales. Existing marks are removed first so they never pile up.
     */
    private void setStackText(String _txt) {
        if(_txt != null && !_txt.isEmpty()){
            // 모든 StackText에서도 LTR 마크 제거 후 새로 추가
            String cleanedTxt = _txt.replace("\u200E", "");
            txtStack.setText("\u200E" + cleanedTxt);
        }else{
            txtStack.setText("");
        }
    }

    /**
     * Same LTR handling as setStackText. Null or empty input shows "0" instead of a blank display.
     */
    private void setCalcText(String _txt) {
        if (_txt != null && !_txt.isEmpty()) {
            // 모든 텍스트에서 LTR 마크 제거 후 새로 추가 (일관성 유지)
            String cleanedTxt = _txt.replace("\u200E", "");
            txtCalc.setText("\u200E" + cleanedTxt);
        } else {
            txtCalc.setText("\u200E0");
        }
    }

    /**
     * Clears only the two input flags, leaving the display, stacks and formula as they are.
     */
    public void callClearVariable() {
        Logger.d(LOG_TAG1, LOG_TAG2, "callClear()");
        resetInput = false;
        hasFinalResult = false;
    }

    /**
     * Re-initialises the locale formatter; onResume still calls it on each resume.
     */
    @Deprecated
    public void computeCustomCalc() {
        initLocaleFormatter();
    }

    /**
     * Opens theme selection from the menu and passes the current theme key as current_theme.
     */
    public void setCalcThema() {
        // Activity Intent를 생성하고 현재 테마 정보를 전달
        Intent intent = new Intent(requireActivity(), ThemeSelectionActivity.class);
        intent.putExtra("current_theme", preferenceBackgroundTheme);
        themeActivityLauncher.launch(intent);
    }
    

    
    /**
     * Public memory operations. Each reads the displayed value as a plain number, applies it to
     * memory, refreshes the label and sets hasFinalResult so the next digit starts a new number.
     * Any failure is only logged.
     */
    public void calcMemoryPlus() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calcMemoryPlus()");
        try {
            String _txt = getPromptValue();
            memoryManager.memoryAdd(_txt);
            updateMemoryDisplay();
            hasFinalResult = true;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void calcMemoryMinus() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calcMemoryMinus()");
        try {
            String _txt = getPromptValue();
            memoryManager.memorySubtract(_txt);
            updateMemoryDisplay();
            hasFinalResult = true;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Only division passes digits and rounding, so the memory quotient is rounded the same way as
     * on-screen division.
     */
    public void calcMemoryDivide() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calcMemoryDivide()");
        try {
            String _txt = getPromptValue();
            int _Digits = Integer.parseInt(preferenceDigits);
            int _Rounding = Integer.parseInt(preferenceCalcRoundingMode);
            memoryManager.memoryDivide(_txt, _Digits, _Rounding);
            updateMemoryDisplay();
            hasFinalResult = true;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void calcMemoryMultiply() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calcMemoryMultiply()");
        try {
            String _txt = getPromptValue();
            memoryManager.memoryMultiply(_txt);
            updateMemoryDisplay();
            hasFinalResult = true;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }
    
    /**
     * The label shows the memory manager's display value after the localised "memory" text. An
     * empty value, or any failure, hides the label by clearing it.
     */
    private void updateMemoryDisplay() {
        try {
            String memDisplayValue = memoryManager.getDisplayValue();
            
            if (!memDisplayValue.isEmpty()) {
                txtMemory.setText(getString(R.string.text_memory) + " " + memDisplayValue);
            } else {
                txtMemory.setText("");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            txtMemory.setText("");
        }
    }

    /**
     * Stores a memory value straight under PREFERENCE_CALC_MEMORY_VALUE and keeps a copy in the
     * field; apply writes in the background.
     */
    private void setPrefCalcMemoryValue(String _val) {
        this.preferenceCalcMemoryValue = _val;
        Logger.d(LOG_TAG1, LOG_TAG2, "setPrefCalcMemoryValue() preferenceCalcMemoryValue : " + this.preferenceCalcMemoryValue);
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putString("PREFERENCE_CALC_MEMORY_VALUE", this.preferenceCalcMemoryValue);
        // Apply the change
        editor.apply();
    }

    /**
     * Reads the stored memory value and converts a non-empty one to plain internal form with
     * getRealNumber. Empty input is returned as it is.
     */
    private String getPrefCalcMemoryValue() {
        this.preferenceCalcMemoryValue = prefsDefault.getString("PREFERENCE_CALC_MEMORY_VALUE", "");
        Logger.d(LOG_TAG1, LOG_TAG2, "getPrefCalcMemoryValue() raw value : " + this.preferenceCalcMemoryValue);

        if(this.preferenceCalcMemoryValue != null && !this.preferenceCalcMemoryValue.isEmpty()) {
            this.preferenceCalcMemoryValue = getRealNumber(this.preferenceCalcMemoryValue);
            Logger.d(LOG_TAG1, LOG_TAG2, "getPrefCalcMemoryValue() internal format : " + this.preferenceCalcMemoryValue);
        }
        return this.preferenceCalcMemoryValue;
    }

    /**
     * Shows a memory value grouped for the locale, or clears the label for empty input or on
     * error.
     */
    private void displayPrefCalcMemoryValue(String _input) {
        Logger.d(LOG_TAG1, LOG_TAG2, "displayPrefCalcMemoryValue() input : " + _input);
        
        try {
            if (!_input.isEmpty()) {
                txtMemory.setText(getString(R.string.text_memory) + " " + getGroupingNumber(_input));
            } else {
                txtMemory.setText("");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            txtMemory.setText("");
        }
    }

    private void runVibrate() {
        if (preferenceVibrate && vibe != null) {
            try {
                // A 10 ms pulse. Any exception from the vibrator is swallowed so a tap is never
                // lost because vibration failed.
                vibe.vibrate(10);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Renders mInputStack as a bracketed chain for the stack line. The first two entries are
     * joined as they are; after that each operator is appended and each later number wraps
     * everything so far. For example, [0, +, 5, ×] gives "0+", then "(0+5)", then "(0+5)×".
     */
    private void dumpInputStack() {
        Logger.d(LOG_TAG1, LOG_TAG2, "dumpInputStack()");
        Iterator<String> iterator = mInputStack.iterator();
        int cnt = 0;
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            String s = iterator.next();
            // Entries 0 and 1 are the first number and its operator; odd positions after that are
            // operators.
            if (cnt < 2) {
                sb.append(s);
            } else if (cnt % 2 != 0) {
                sb.append(s);
            } else {
                // Even positions after the start are numbers, which close the bracket around the
                // previous step and show the order in which the chain was worked out.
                sb = new StringBuilder("(" + sb + s + ")");
            }
            Logger.d(LOG_TAG1, LOG_TAG2, "dumpInputStack() i sb : " + cnt + "=" + sb);
            cnt++;
        }
        setStackText(sb.toString());
    }

    // 수식 추가 메서드
    private void appendToExpression(String text) {
        // 숫자인지 확인
        if (text.matches("\\d+")) {
            // Digit strings extend the number at the end of the formula when there is one.
            // Everything else, including ".", is appended as it is.
            int lastNumberStart = findLastNumberStart();
            if (lastNumberStart >= 0) {
                // 이미 존재하는 숫자 부분에 이어서 추가
                String currentNumberPart = expressionBuilder.substring(lastNumberStart);
                String updatedNumber = currentNumberPart + text;
                // Leading zeros are trimmed only for whole numbers, so "0.0" followed by 0 stays
                // "0.00" instead of losing its zeros.
                if (!updatedNumber.contains(".")) {
                    updatedNumber = removeLeadingZeros(updatedNumber);
                }
                
                expressionBuilder.setLength(lastNumberStart);
                expressionBuilder.append(updatedNumber);
            } else {
                // 새로운 숫자 시작
                if (text.equals("00") || text.equals("000")) {
                    // 00이나 000으로 시작하는 경우 처리
                    if (expressionBuilder.length() == 0) {
                        // A new number typed as 00 or 000 starts as a single 0, whether or not an
                        // operator comes before it.
                        expressionBuilder.append("0");
                    } else {
                        // 앞에 연산자가 있는 경우 0으로 시작
                        expressionBuilder.append("0");
                    }
                } else {
                    // 일반적인 숫자 입력
                    expressionBuilder.append(removeLeadingZeros(text));
                }
            }
        } else {
            // 연산자나 다른 기호는 그대로 추가
            expressionBuilder.append(text);
        }
        
        // 화면에 표시
        setCalcText(formatExpressionForDisplay(expressionBuilder.toString()));
        // The display is redrawn from the whole formula after every append, so it always matches
        // expressionBuilder.
        useExpressionMode = true;
    }

    // 현재 입력된 숫자의 시작 위치 찾기
    private int findLastNumberStart() {
        // Returns the index where the trailing number starts, or -1 when the formula is empty or
        // ends in something other than a digit or '.'. For example, "12+3.4" gives 3 and "3.5"
        // gives 0.
        if (expressionBuilder.length() == 0) {
            return -1;
        }
        
        // 마지막 문자가 숫자나 소수점인지 확인
        char lastChar = expressionBuilder.charAt(expressionBuilder.length() - 1);
        // A formula ending in an operator, bracket, ², √ or % has no number in progress.
        if (!Character.isDigit(lastChar) && lastChar != '.') {
            return -1; // 마지막 문자가 숫자나 소수점이 아님
        }
        
        // 역순으로 탐색하여 연산자를 찾음
        int i = expressionBuilder.length() - 1;
        // Walks back over digits and points until the first other character; the number starts
        // just after it.
        while (i >= 0) {
            char c = expressionBuilder.charAt(i);
            if (!Character.isDigit(c) && c != '.') {
                return i + 1; // 연산자 다음 위치 반환
            }
            i--;
        }
        
        // Reached only when the whole formula is one number.
        return 0; // 전체가 하나의 숫자
    }

    // 화면 표시용 수식 포맷팅
    private String formatExpressionForDisplay(String expression) {
        // Splits the internal formula into runs of digits and '.' and passes each run through the
        // locale formatter, while copying every other character as it is. An empty or null formula
        // shows "0".
        if (expression == null || expression.isEmpty()) {
            return "0";
        }
        
        StringBuilder result = new StringBuilder();
        StringBuilder numberBuffer = new StringBuilder();
        
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            
            // Digits and '.' build up one run, so "12.5" is formatted as a single number instead
            // of piece by piece.
            if (Character.isDigit(c) || c == '.') {
                // 숫자나 소수점은 버퍼에 추가
                numberBuffer.append(c);
            } else {
                // 연산자나 다른 기호를 만났을 때
                if (numberBuffer.length() > 0) {
                    // 지금까지 모은 숫자 처리
                    String formatted = formatter.toLocale(numberBuffer.toString()).replace("\u200E", "");
                    result.append(formatted);
                    numberBuffer.setLength(0);
                }
                
                // 연산자 추가
                result.append(c);
            }
        }
        
        // 버퍼에 남은 숫자 처리
        if (numberBuffer.length() > 0) {
            // A number at the very end has no following symbol to flush it, so it is handled after
            // the loop.
            String formatted = formatter.toLocale(numberBuffer.toString()).replace("\u200E", "");
            result.append(formatted);
        }
        
        return result.toString();
    }

    /**
     * Loads every setting field from the default preferences. The shake threshold is parsed here,
     * so a non-numeric stored value throws at this point.
     */
    public void getPreferences() {
        preferenceSound = prefsDefault.getBoolean("PREFERENCE_SOUND", false);
        preferenceVibrate = prefsDefault.getBoolean("PREFERENCE_VIBRATE", true);
        preferenceBackgroundTheme = prefsDefault.getString("PREFERENCE_BACKGROUND_THEME", "A");
        preferenceShake = prefsDefault.getBoolean("PREFERENCE_SHAKE", true);
        // Default threshold 1500, compared with the shake speed in onSensorChanged.
        String shakeClearValue = prefsDefault.getString("PREFERENCE_SHAKECLEAR_VALUE", "1500");
        preferenceShakeClearValue = Integer.parseInt(shakeClearValue);
        preferenceDigits = prefsDefault.getString("PREFERENCE_DIGITS", "5"); //Rounding Digits = 5
        preferenceCalcRoundingMode = prefsDefault.getString("PREFERENCE_CALC_ROUNDING_MODE", "4"); // 4 is HALF UP Mode
        preferenceViewLanguageLocale = prefsDefault.getBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", true);
        preferenceViewRoundingMode = prefsDefault.getBoolean("PREFERENCE_VIEW_ROUNDING_MODE", true);
        preferenceCalcMemoryValue = prefsDefault.getString("PREFERENCE_CALC_MEMORY_VALUE", "");
        preferenceCalcPosition = prefsDefault.getString("PREFERENCE_CALC_POSITION", "FS");

        Logger.d(LOG_TAG1, LOG_TAG2, "getPreferences() - preferenceShake :" + preferenceShake);
        Logger.d(LOG_TAG1, LOG_TAG2, "getPreferences() - preferenceShakeClearValue :" + preferenceShakeClearValue);
    }

    /**
     * Thin wrappers so every zero-trimming and separator-removing step uses the shared formatter's
     * rules.
     */
    private String removeLeadingZeros(String _txt) {
        return formatter.removeLeadingZeros(_txt);
    }

    private String getRealNumber(String _txt) {
        return formatter.getRealNumber(_txt);
    }

    /**
     * Returns the displayed value as a plain number without grouping, which is the form that
     * memory operations, percent and formula building take.
     */
    private String getPromptValue() {
        Object[] LOG_STR = null;
        
        String getFromTextView = getCalcText();
        LOG_STR = new Object[1];
        LOG_STR[0] = "getPromptValue() getFromTextView : " + getFromTextView;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        String internalValue = getRealNumber(getFromTextView);
        LOG_STR = new Object[1];
        LOG_STR[0] = "getPromptValue() internalValue : " + internalValue;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        return internalValue;
    }

    /**
     * Formats a stored history string for display entry by entry. It splits on the double
     * line-break separator, formats the numbers of each non-blank entry and joins them again.
     */
    public String formatHistoryForDisplay(String historyData) {
        if (historyData == null || historyData.isEmpty()) {
            return historyData;
        }
        
        // 구분자로 분리
        String[] historyEntries = historyData.split("<br /><br />");
        StringBuilder result = new StringBuilder();
        
        // String.split drops trailing empty strings, so the separator ending the stored string
        // does not produce an extra blank entry.
        for (int i = 0; i < historyEntries.length; i++) {
            String entry = historyEntries[i].trim();
            if (!entry.isEmpty()) {
                // 숫자 포맷 적용
                result.append(formatHistoryItemForDisplay(historyEntries[i]));
                // The separator is added after every entry but the last array element.
                if (i < historyEntries.length - 1) {
                    result.append("<br /><br />");
                }
            }
        }
        
        return result.toString();
    }

    /**
     * Re-formats the numbers inside one history entry for the locale. Runs of digits and '.' are
     * collected, and a '-' counts as part of a number only at the start or right after a
     * non-number character and before a digit. Everything else is copied as it is.
     */
    private String formatHistoryItemForDisplay(String historyItem) {
        if (historyItem == null || historyItem.isEmpty()) {
            return historyItem;
        }
        
        StringBuilder result = new StringBuilder();
        StringBuilder numberBuffer = new StringBuilder();
        
        boolean lastCharWasOperator = false;
        
        // Example: in "5×-3" the '-' follows × and comes before 3, so "-3" is formatted as one
        // negative number. In "5-3" it follows a digit and stays an operator.
        for (int i = 0; i < historyItem.length(); i++) {
            char c = historyItem.charAt(i);
            
            // 숫자나 소수점이거나 음수 기호가 수식 시작이나 연산자 다음에 오는 경우
            if (Character.isDigit(c) || c == '.' || 
                (c == '-' && (lastCharWasOperator || i == 0) && i+1 < historyItem.length() && 
                 Character.isDigit(historyItem.charAt(i+1)))) {
                // 숫자 버퍼에 추가
                numberBuffer.append(c);
                // Any digit means the next '-' is a subtraction, not a sign.
                lastCharWasOperator = false;
            } else {
                // 연산자나 기타 기호를 만났을 때
                if (numberBuffer.length() > 0) {
                    // 지금까지 모은 숫자 포맷팅 및 결과에 추가
                    String formattedNumber = formatter.toLocale(numberBuffer.toString());
                    result.append(formattedNumber);
                    numberBuffer.setLength(0);
                    lastCharWasOperator = false;
                }
                
                // 연산자 추가
                result.append(c);
                // Spaces and HTML characters also count as operators, so in "5 - 3" the '-' is
                // followed by a space and stays a minus sign.
                lastCharWasOperator = true;
            }
        }
        
        // 버퍼에 남은 숫자 처리
        if (numberBuffer.length() > 0) {
            // A trailing number has no following symbol to flush it, so it is formatted after the
            // loop.
            String formattedNumber = formatter.toLocale(numberBuffer.toString());
            result.append(formattedNumber);
        }
        
        return result.toString();
    }

    /**
     * Saves a formula result as "expression = result" in front of the stored history, using the
     * same separator as chained-mode entries but without links. It then refreshes the widget and
     * the status-bar notification.
     */
    private void saveExpressionHistory(String expression, String result) {
        try {
            // The expression already uses the internal format.
            // 곱하기와 나누기 기호 변환
            String internalExpression = expression.replace("*", "×").replace("/", "÷");
            
            // For example, "12+3" with result "15" is stored as "12+3 = 15".
            String newLog = internalExpression + " = " + result;
            
            // 기존 히스토리 데이터 읽기
            preferenceCalcHistoryData = prefsDefault.getString("PREFERENCE_CALC_HISTORY_DATA", "");
            
            // 새로운 항목 추가
            SharedPreferences.Editor editor = prefsDefault.edit();
            // Re-read just before writing, so entries added since the last read are kept below the
            // new one.
            editor.putString("PREFERENCE_CALC_HISTORY_DATA",
                newLog + "<br /><br />" + preferenceCalcHistoryData);
            editor.apply();
            // The history widget reloads its list for the new entry, and the status-bar
            // notification shows it, as after a stack-mode result.
            requireContext().sendBroadcast(new Intent("com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH", null, requireContext(), WidgetProvider01.class));
            ((MainActivity) requireActivity()).showStatusbarNotification();

            Object[] LOG_STR = null;
            LOG_STR = new Object[1];
            LOG_STR[0] = "saveExpressionHistory() - saved (internal): " + newLog;
            Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Maps each validation code from ExpressionProcessor to a localised message; any code not
     * listed falls back to the generic error text.
     */
    private String getValidationErrorMessage(int errorCode) {
        switch (errorCode) {
            case ExpressionProcessor.ERROR_EMPTY:
                return getString(R.string.text_error_expression_empty);
            case ExpressionProcessor.ERROR_SQRT_NEEDS_NUMBER:
                return getString(R.string.text_error_sqrt_needs_number_or_bracket);
            case ExpressionProcessor.ERROR_STARTS_WITH_OPERATOR:
                return getString(R.string.text_error_starts_with_operator);
            case ExpressionProcessor.ERROR_ENDS_WITH_OPERATOR:
                return getString(R.string.text_error_ends_with_operator);
            case ExpressionProcessor.ERROR_EMPTY_BRACKETS:
                return getString(R.string.text_error_empty_brackets);
            case ExpressionProcessor.ERROR_CONSECUTIVE_MINUS:
                return getString(R.string.text_error_consecutive_minus);
            case ExpressionProcessor.ERROR_CONSECUTIVE_OPERATORS:
                return getString(R.string.text_error_consecutive_operators);
            case ExpressionProcessor.ERROR_SQUARE_NEEDS_NUMBER:
                return getString(R.string.text_error_square_needs_number);
            case ExpressionProcessor.ERROR_PERCENT_NEEDS_NUMBER:
                return getString(R.string.text_error_percent_needs_number);
            default:
                return getString(R.string.text_error);
        }
    }

    /**
     * Applies a theme key. The key is first mapped by convertLegacyKey, then buttons and
     * backgrounds are styled either from drawable resources or from colours, and the text colours,
     * icon tints and app bar colours are set the same way for both paths.
     */
    private void applyTheme(String backgroundTheme) {
        // Older stored keys, such as the default "A", are mapped to a current theme key before
        // lookup.
        String mappedTheme = CalculatorThemeManager.convertLegacyKey(backgroundTheme);
        CalculatorThemeManager.ThemeColors themeColors = CalculatorThemeManager.getTheme(mappedTheme);

        // Drawable themes use prepared background resources; the others build shapes and ripples
        // in code from the theme colours.
        if (themeColors.useDrawable) {
            applyDrawableTheme(themeColors);
        } else {
            applyProgrammaticTheme(themeColors);
        }

        // 텍스트뷰 색상 적용
        txtCalc.setTextColor(themeColors.displayTextColor);
        txtCountry.setTextColor(themeColors.infoTextColor);
        txtStack.setTextColor(themeColors.stackTextColor);
        txtCalcInfo.setTextColor(themeColors.infoTextColor);
        // These null checks allow the theme to be applied to a layout where these views are
        // missing.
        if (txtMemory != null) {
            txtMemory.setTextColor(themeColors.getMemoryTextColor());
        }

        // 전체 테마 텍스트 표시 및 색상 설정
        if (txtTheme != null) {
            if (getContext() != null) {
                String shortDisplayName = themeColors.getShortDisplayName(getContext());
                txtTheme.setText(shortDisplayName);
                txtTheme.setTextColor(themeColors.infoTextColor);
            }
        }
        // 아이콘 틴트
        if (imgVibration != null) imgVibration.setColorFilter(themeColors.infoTextColor);
        if (imgSound != null) imgSound.setColorFilter(themeColors.infoTextColor);
        if (imgShake != null) imgShake.setColorFilter(themeColors.infoTextColor);
        if (imgTheme != null) imgTheme.setColorFilter(themeColors.infoTextColor);
        if (HistoryIcon != null) HistoryIcon.setColorFilter(themeColors.infoTextColor);

        // 액션바 및 시스템바에 테마 적용
        applyAppBarTheme(themeColors);
    }

    /**
     * Colours the action bar and status bar. It returns early when the fragment is detached,
     * because both come from the host activity.
     */
    private void applyAppBarTheme(CalculatorThemeManager.ThemeColors themeColors) {
        if (getActivity() == null) { return; }

        // 액션바 테마 적용 (그라데이션 지원)
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // A theme with an app bar drawable uses it directly; a value of 0 means there is no
            // drawable, so a gradient is built from the app bar colour.
            if (themeColors.getAppBarBgRes() != 0) {
                // Drawable 리소스 사용
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), themeColors.getAppBarBgRes()));
            } else {
                // 앱바 색상 기반 그라데이션
                GradientDrawable gradient = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{
                                CalculatorThemeManager.lightenColor(themeColors.getAppBarColor(), 0.1f),
                                themeColors.getAppBarColor(),
                                CalculatorThemeManager.darkenColor(themeColors.getAppBarColor(), 0.1f)
                        }
                );
                // Top to bottom the gradient runs from 10 % lighter through the base colour to 10
                // % darker.
                actionBar.setBackgroundDrawable(gradient);
            }
        }

        // 시스템바 테마 적용
        Window window = getActivity().getWindow();
        // The status bar takes its own theme colour, which may differ from the app bar colour.
        window.setStatusBarColor(themeColors.getStatusBarColor());
        
        // 상태바 텍스트 색상 (밝은 배경일 때만 어둡게)
        View decorView = window.getDecorView();
        // Existing system UI flags are read first so that only the light-status-bar bit changes.
        int flags = decorView.getSystemUiVisibility();

        // isDark 속성을 기준으로 판단하되, 블랙 테마는 항상 밝은 아이콘
        boolean shouldUseDarkIcons = !themeColors.isDark && themeColors.getAppBarColor() != 0xFF000000;

        // Dark icons are used only for light themes, and never when the app bar is opaque black
        // (0xFF000000), so icons stay readable in both cases.
        if (shouldUseDarkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 어두운 아이콘
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;  // 밝은 아이콘
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Drawable themes: each button group gets its text colour and a background resource. The
     * result button is styled on its own because it is not in either id array.
     */
    private void applyDrawableTheme(CalculatorThemeManager.ThemeColors themeColors) {
        // 배경 설정
        mainLayout.setBackgroundColor(themeColors.backgroundColor);
        mainLayoutInner.setBackgroundColor(themeColors.backgroundColor);
        
        // Monitor 배경 설정
        linearPopupHistory.setBackgroundResource(themeColors.monitorBgRes);
        
        // HistoryIcon 설정
        HistoryIcon.setImageResource(themeColors.historyIconRes);
        
        // 숫자 버튼들 (12개)
        int[] numberButtons = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.b0, R.id.b00, R.id.b000};
        // The 12 number keys, including 00 and 000, are found again by id so this array sets which
        // keys are themed.
        for (int buttonId : numberButtons) {
            Button btn = requireView().findViewById(buttonId);
            btn.setTextColor(themeColors.numberBtnText);
            btn.setBackgroundResource(themeColors.numberBtnBgRes);
        }
        
        // 연산자 버튼들 (15개)
        int[] operatorButtons = {R.id.bDot, R.id.bTrans, R.id.bPlus, R.id.bSub, R.id.bMul, R.id.bDiv, R.id.bPercent, R.id.bBackspace, R.id.bClear, R.id.bMore, R.id.bSend, R.id.bLeftBracket, R.id.bRightBracket, R.id.bSquareRoot, R.id.bSquare};
        // The 15 operator and function keys, including dot, sign, brackets, √ and ², share the
        // operator style.
        for (int buttonId : operatorButtons) {
            Button btn = requireView().findViewById(buttonId);
            btn.setTextColor(themeColors.operatorBtnText);
            btn.setBackgroundResource(themeColors.operatorBtnBgRes);
        }
        
        // 메모리 버튼들 (4개)
        bMemoryClear.setTextColor(themeColors.memoryBtnText);
        bMemoryRead.setTextColor(themeColors.memoryBtnText);
        bMemorySave.setTextColor(themeColors.memoryBtnText);
        bMemoryPlus.setTextColor(themeColors.memoryBtnText);
        // The four memory keys get their own background resource.
        bMemoryClear.setBackgroundResource(themeColors.memoryBtnBgRes);
        bMemoryRead.setBackgroundResource(themeColors.memoryBtnBgRes);
        bMemorySave.setBackgroundResource(themeColors.memoryBtnBgRes);
        bMemoryPlus.setBackgroundResource(themeColors.memoryBtnBgRes);
        
        // 결과 버튼 (1개)
        bResult.setTextColor(themeColors.resultBtnText);
        bResult.setBackgroundResource(themeColors.resultBtnBgRes);
    }

    private void applyProgrammaticTheme(CalculatorThemeManager.ThemeColors themeColors) {
        // 테마에 따른 동적 drawable 생성
        CalculatorThemeApplicator themeApplicator =
            new CalculatorThemeApplicator(requireContext());

        // top_view(monitor) 설정용 radius 가져오기
        float radius03 = getResources().getDimension(R.dimen.button_radius_03);
        // Corner radii come from dimension resources, one for the keys and a separate one for the
        // display panel.
        float radiusMonitor = getResources().getDimension(R.dimen.monitor_radius_03);

        // 배경 설정
        mainLayout.setBackgroundColor(themeColors.backgroundColor);
        mainLayoutInner.setBackgroundColor(themeColors.backgroundColor);

        // Monitor 배경 설정 (모두 동적 생성 - 테마별 통일성을 위해)
        Drawable monitorBg = themeApplicator.createMonitorDrawable(themeColors, radiusMonitor);
        // The display panel is always drawn in code here, so every colour theme gets the same
        // panel shape.
        linearPopupHistory.setBackground(monitorBg);

        // HistoryIcon 설정 (일단 히스토리 아이콘은 모두 같은 것으로 사용)
        HistoryIcon.setImageResource(R.drawable.ic_history_24px);
        
        // 숫자 버튼들 - 동적 drawable 생성 + ripple 효과
        int numberBgColor = themeColors.numberBtnBg;
        Drawable numberRippleDrawable =
            themeApplicator.createRippleButton(numberBgColor, CalculatorThemeManager.darkenColor(numberBgColor, 0.15f), radius03);
        int[] numberButtons = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9, R.id.b0, R.id.b00, R.id.b000};
        for (int buttonId : numberButtons) {
            Button btn = requireView().findViewById(buttonId);
            btn.setTextColor(themeColors.numberBtnText);
            // Each button gets its own mutated copy of the ripple. Drawables made from one
            // constant state share state, so without this, pressing one key could show the ripple
            // on others.
            btn.setBackground(numberRippleDrawable.getConstantState().newDrawable().mutate());
        }
        
        // 연산자 버튼들 - 동적 drawable 생성 + ripple 효과
        int operatorBgColor = themeColors.operatorBtnBg;
        Drawable operatorRippleDrawable =
            themeApplicator.createRippleButton(operatorBgColor, CalculatorThemeManager.darkenColor(operatorBgColor, 0.15f), radius03);
        int[] operatorButtons = {R.id.bDot, R.id.bTrans, R.id.bPlus, R.id.bSub, R.id.bMul, R.id.bDiv, R.id.bPercent, R.id.bBackspace, R.id.bClear, R.id.bMore, R.id.bSend, R.id.bLeftBracket, R.id.bRightBracket, R.id.bSquareRoot, R.id.bSquare};
        for (int buttonId : operatorButtons) {
            Button btn = requireView().findViewById(buttonId);
            btn.setTextColor(themeColors.operatorBtnText);
            btn.setBackground(operatorRippleDrawable.getConstantState().newDrawable().mutate());
        }
        
        // 메모리 버튼들 - 동적 drawable 생성 + ripple 효과
        int memoryBgColor = themeColors.memoryBtnBg;
        Drawable memoryRippleDrawable =
            themeApplicator.createRippleButton(memoryBgColor, CalculatorThemeManager.darkenColor(memoryBgColor, 0.15f), radius03);
        bMemoryClear.setTextColor(themeColors.memoryBtnText);
        bMemoryRead.setTextColor(themeColors.memoryBtnText);
        bMemorySave.setTextColor(themeColors.memoryBtnText);
        bMemoryPlus.setTextColor(themeColors.memoryBtnText);
        bMemoryClear.setBackground(memoryRippleDrawable.getConstantState().newDrawable().mutate());
        bMemoryRead.setBackground(memoryRippleDrawable.getConstantState().newDrawable().mutate());
        bMemorySave.setBackground(memoryRippleDrawable.getConstantState().newDrawable().mutate());
        bMemoryPlus.setBackground(memoryRippleDrawable.getConstantState().newDrawable().mutate());
        
        // 결과 버튼 - 동적 drawable 생성 + ripple 효과
        int resultBgColor = themeColors.resultBtnBg;
        Drawable resultRippleDrawable =
            themeApplicator.createRippleButton(resultBgColor, CalculatorThemeManager.darkenColor(resultBgColor, 0.15f), radius03);
        bResult.setTextColor(themeColors.resultBtnText);
        // The result key is the only user of its ripple, so it takes the drawable directly without
        // a copy.
        bResult.setBackground(resultRippleDrawable);
    }

    /**
     * Reloads separators and locale settings from the current system locale.
     */
    public void initLocaleFormatter() {
        formatter.initFromSystemLocale();
        Logger.d(LOG_TAG1, LOG_TAG2, "initLocaleFormatter() - " + formatter.toString());
    }

    /**
     * Turns the stored rounding code into a label. The codes follow BigDecimal's old integer
     * constants (0 UP, 1 DOWN, 4 HALF_UP, 5 HALF_DOWN); any other code, such as 6, gives an empty
     * label.
     */
    public String getRoundingMode(String value) {
        return switch (value) {
            case "0" -> "ROUND UP";
            case "1" -> "ROUND DOWN";
            case "4" -> "HALF UP";
            case "5" -> "HALF DOWN";
            default -> "";
        };
    }

    /**
     * Formats a plain number for display. Null or empty input gives "0".
     */
    private String getGroupingNumber(String _txt) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getGroupingNumber() _txt: " + _txt);

        if (_txt == null || _txt.isEmpty()) {
            return "0";
        }
        
        // 지수 표기법이 포함된 경우 그대로 반환
        if (_txt.contains("E") || _txt.contains("e")) {
            // Exponent forms such as "1.5E+20" are returned as they are, because the locale
            // formatter is skipped for them.
            return _txt;
        }

        Object[] LOG_STR = null;
        // The formatter's LTR mark is removed so setCalcText can add exactly one mark for the
        // whole display.
        String result = formatter.toLocale(_txt).replace("\u200E", "");
        LOG_STR = new Object[1];
        LOG_STR[0] = "getGroupingNumber() result: " + result;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        return result;
    }

    /**
     * Same null and empty handling as getGroupingNumber, but uses the formatter's local-format
     * conversion and does not check for exponent forms.
     */
    private String getLocalFormatNumber(String _txt) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getLocalFormatNumber() _txt: " + _txt);

        if (_txt == null || _txt.isEmpty()) {
            return "0";
        }

        Object[] LOG_STR = null;
        String result = formatter.getLocalFormatNumber(_txt).replace("\u200E", "");
        LOG_STR = new Object[1];
        LOG_STR[0] = "getLocalFormatNumber() result: " + result;
        Logger.d(LOG_TAG1, LOG_TAG2, LOG_STR);
        return result;
    }

    /**
     * The menu is registered on the activity, tied to the view lifecycle and the RESUMED state.
     * Its items appear only while this screen is resumed and are removed when the view is
     * destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.menu_calculation, menu);
                // The remove-ads item is hidden once the ad-free purchase is stored ("0").
                menu.findItem(R.id.menuItemRemoveAds).setVisible(!"0".equals(prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL")));
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return CalculatorFragment.this.onMenuItemSelected(menuItem);
            }
        };
        
        // Using the view lifecycle owner means a recreated view adds a new provider instead of
        // stacking duplicates on the old one.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Sends each menu item to its handler. Every item handled here returns true; an unknown item
     * returns false so other menu providers can handle it.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menuItemRemoveAds) {
            // The remove-ads dialog decides the return value itself.
            return ((MainActivity) requireActivity()).showRemoveAdsDialog(requireActivity(), false);
        } else if (itemId == R.id.menuItemCalcMemory) {
            ((MainActivity) requireActivity()).showMenuPopupMemory(requireView());
            return true;

        } else if (itemId == R.id.menuItemCalcClear) {
            commandClear();
            return true;

        } else if (itemId == R.id.menuItemCalcHistory) {
            // Reuses the click path, so opening history from the menu also gives the tap
            // vibration.
            onClick(linearPopupHistory);
            return true;

        } else if (itemId == R.id.menuItemCalcLang) {
            setCalcLang();
            return true;

        } else if (itemId == R.id.menuItemCalcInfo) {
            setCalcInfo();
            return true;

        } else if (itemId == R.id.menuItemCalcThema) {
            setCalcThema();
            return true;

        } else if (itemId == R.id.menuItemCalcSound) {
            setCalcSound();
            return true;

        } else if (itemId == R.id.menuItemCalcShake) {
            setCalcShake();
            return true;

        } else if (itemId == R.id.menuItemCalcNotification) {
            setCalcNotification(requireView());
            return true;

        } else if (itemId == R.id.menuItemCalcVibeOnTap) {
            setCalcVibeOnTap();
            return true;

        } else if (itemId == R.id.menuItemCalcPosition) {
            setCalcPosition();
            return true;

        } else if (itemId == R.id.menuItemCalcPrivacyOptions) {
            ((MainActivity) requireActivity()).showPrivacyOptionsForm(
                requireActivity(),
                googleMobileAdsConsentManager);
            return true;

        } else if (itemId == R.id.menuItemCalcRecommend) {
            CommonUtils.shareRecommendApp(mContext);
            return true;

        } else if (itemId == R.id.menuItemCalcScientific) {
            // 공학용 과학 계산기 (추가 예정)
            Toast.makeText(mContext, getString(R.string.text_function_not_unavailable), Toast.LENGTH_SHORT).show();
            return true;

        } else if (itemId == R.id.menuItemCalcImageSearch) {
            ((MainActivity) requireActivity()).launchSearchActivity(searchActivityLauncher);
            return true;

        }

        // Returning false tells the framework this provider did not consume the item.
        return false;
    }

    /**
     * The display toggles below all follow one pattern: flip the field, persist it with apply,
     * then update the matching view at once instead of waiting for the next resume.
     */
    private void setCalcLang() {
        SharedPreferences.Editor editor = prefsDefault.edit();
        preferenceViewLanguageLocale = !preferenceViewLanguageLocale;
        editor.putBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", preferenceViewLanguageLocale);
        editor.apply();
        if (preferenceViewLanguageLocale) {
            txtCountry.setText(countryCode.toUpperCase(Locale.US));
        } else {
            txtCountry.setText("");
        }
    }

    /**
     * Shows or hides the rounding info line using the text built in the last onResume.
     */
    private void setCalcInfo() {
        SharedPreferences.Editor editor = prefsDefault.edit();
        preferenceViewRoundingMode = !preferenceViewRoundingMode;
        editor.putBoolean("PREFERENCE_VIEW_ROUNDING_MODE", preferenceViewRoundingMode);
        editor.apply();
        if (preferenceViewRoundingMode) {
            txtCalcInfo.setText(strCalcInfo);
        } else {
            txtCalcInfo.setText("");
        }
    }

    /**
     * Switches shake-to-clear; the sensor stays registered, and onSensorChanged checks the flag on
     * each shake.
     */
    private void setCalcShake() {
        SharedPreferences.Editor editor = prefsDefault.edit();
        preferenceShake = !preferenceShake;
        editor.putBoolean("PREFERENCE_SHAKE", preferenceShake);
        editor.apply();
        if (preferenceShake) {
            imgShake.setVisibility(View.VISIBLE);
        } else {
            imgShake.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the status-bar notification after a 100 ms delay on the main thread. On Android 13 and
     * later without the permission, it asks first and runs the same step only once permission is
     * granted.
     */
    private void setCalcNotification(View view) {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // 이미 권한이 있으면 바로 실행
            Handler handler = new Handler(Looper.getMainLooper());
            // The delay runs on the main looper, so the activity call happens on the UI thread
            // after the current menu handling has finished.
            handler.postDelayed(() -> ((MainActivity)requireActivity()).showStatusbarNotification(), 100);
        } else {
            // Android 13+에서 POST_NOTIFICATIONS 권한이 필요하면 요청
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Stored so handleNotificationPermissionResult can run it if the user grants the
                // permission.
                onNotificationPermissionGranted = () -> {
                    // 권한이 허용된 후 실행할 코드
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> ((MainActivity)requireActivity()).showStatusbarNotification(), 100);
                };
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // Android 13 미만에서는 권한 없이도 바로 실행
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> ((MainActivity)requireActivity()).showStatusbarNotification(), 100);
            }
        }
    }

    /**
     * Switches tap vibration; runVibrate reads the new value from the next tap on.
     */
    private void setCalcVibeOnTap() {
        SharedPreferences.Editor editor = prefsDefault.edit();
        preferenceVibrate = !preferenceVibrate;
        editor.putBoolean("PREFERENCE_VIBRATE", preferenceVibrate);
        editor.apply();

        if (preferenceVibrate) {
            imgVibration.setVisibility(View.VISIBLE);
        } else {
            imgVibration.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the click sound; the TextWatcher reads the flag on every display change.
     */
    private void setCalcSound() {
        SharedPreferences.Editor editor = prefsDefault.edit();
        preferenceSound = !preferenceSound;
        editor.putBoolean("PREFERENCE_SOUND", preferenceSound);
        editor.apply();

        if (preferenceSound) {
            imgSound.setVisibility(View.VISIBLE);
        } else {
            imgSound.setVisibility(View.GONE);
        }
    }

    /**
     * Single-choice dialog for the keypad position. The chosen index is looked up in
     * R.array.calculator_position_value, saved, and applied by running onResume again.
     */
    public void setCalcPosition() {
        int item_checked = 0;
        // This index mapping (FS 0, BR 1, BL 2, TR 3, TL 4) must follow the order of the position
        // value array, or the wrong item is pre-checked.
        switch (preferenceCalcPosition) {
            case "FS" -> item_checked = 0;
            case "BR" -> item_checked = 1;
            case "BL" -> item_checked = 2;
            case "TR" -> item_checked = 3;
            case "TL" -> item_checked = 4;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder
                .setTitle(R.string.text_calc_position_title)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                .setSingleChoiceItems(
                        R.array.calculator_position_view, // Specify the list array, the items to be selected by default (null for none)
                        item_checked,
                        (dialog, which) -> {
                            // The 'which' argument contains the index position of the selected item
                            preferenceCalcPosition = getResources().getStringArray(R.array.calculator_position_value)[which];
                            SharedPreferences.Editor editor = prefsDefault.edit();
                            editor.putString("PREFERENCE_CALC_POSITION", preferenceCalcPosition);
                            editor.apply();
                            dialog.dismiss();
                            // Calling onResume directly recomputes the padding from the new value;
                            // it also re-registers the sensor and resumes the banner as a normal
                            // resume would.
                            this.onResume();
                        })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> { /* ignored */ })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> { /* ignored */ });

        //Creating dialog box
        builder.show();
    }

    // 알림 권한 결과 처리
    private void handleNotificationPermissionResult(Boolean isGranted) {
        // When granted, the stored action runs; when refused, a toast is shown and a time one week
        // ahead is stored as the earliest next request.
        if (isGranted) {
            Logger.d(LOG_TAG1, LOG_TAG2, "알림 권한 허용됨");
            if (onNotificationPermissionGranted != null) {
                onNotificationPermissionGranted.run();
            }
        } else {
            Logger.d(LOG_TAG1, LOG_TAG2, "알림 권한 거부됨");
            Toast.makeText(requireContext(), getString(R.string.text_perm_denied), Toast.LENGTH_SHORT).show();
            // ⭐ 거부 시 일주일 후부터 다시 시도 가능하도록 설정
            SharedPreferences.Editor editor = prefsDefault.edit();
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week. This fits in an int, so the
            // product does not overflow before being added to the long time.
            long nextRequestTime = System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000); // 1주일 후
            editor.putLong("PREFERENCE_NOTIFICATION_PERMISSION_CHECK_DATE", nextRequestTime);
            editor.apply();
        }
        // Cleared in both cases, so a later grant can never run an earlier, stale action.
        onNotificationPermissionGranted = null;
    }

    /**
     * Search Activity로부터 결과를 받았을 때 호출
     */
    private void onSearchResultReceived(ActivityResult result) {
        // Only an OK result with a menu_id extra other than -1 is passed on; -1 is the default
        // that marks a missing extra.
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                int selectedMenuId = data.getIntExtra("menu_id", -1);
                if (selectedMenuId != -1) {
                    // MainActivity의 handleSearchResult를 호출
                    ((MainActivity) requireActivity()).handleSearchResult(selectedMenuId);
                }
            }
        }
    }

}
