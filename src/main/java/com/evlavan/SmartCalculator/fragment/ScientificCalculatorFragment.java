/*
 * Runs a scientific calculator screen whose whole state is the text expression input_expr. Key
 * taps reach number_click, operation_click or mem_click through onClick; these edit input_expr and
 * redraw it with locale-formatted numbers, and '=' runs parseMath, which trims, closes, converts
 * and evaluates the expression in degree or radian mode. powerMode, powerBase and powerExponent,
 * shared by these handlers, turn digits typed after x^y, 10^x or e^x into superscript exponents,
 * and afterEquals lets the next digit replace a shown result. Preferences read in getPreferences
 * drive sound, vibration, shake-to-clear, keypad padding and theme in onResume.
 */
package com.evlavan.SmartCalculator.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.SearchActivity;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.calc.CalculatorMemoryManager;
import com.evlavan.SmartCalculator.calc.ScientificExpressionConverter;
import com.evlavan.SmartCalculator.calc.ScientificExpressionEvaluator;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;
import com.evlavan.SmartCalculator.util.CalculatorThemeApplicator;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Stack;

/**
 * 과학 계산기 Fragment
 */
public class ScientificCalculatorFragment extends Fragment implements SensorEventListener, View.OnClickListener {

    public static final String TAG = "main_act";
    /**
     * The two tags are passed together as the first two arguments of every Logger call in the
     * class.
     */
    private static final String LOG_TAG1 = "ScientificCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Options-menu item ids; onMenuItemSelected compares item.getItemId() against them in one
     * if-chain, so every id must differ from the others or the earlier branch would swallow the
     * later one.
     */
    private static final int MENU_HISTORY = 1;
    private static final int MENU_CALC_POSITION = 1010;
    private static final int MENU_CALC_THEMA = 2;

    /**
     * Checkable toggles. onCreateMenu seeds their check marks from PREFERENCE_VIBRATE,
     * PREFERENCE_SOUND and PREFERENCE_SHAKE, and each tap flips the mark, stores it and updates
     * the matching status icon.
     */
    private static final int MENU_SET_VIBRATE = 1005;
    private static final int MENU_SET_SOUND = 1008;
    private static final int MENU_SET_SHAKE_CLEAR = 1009;

    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_CALCULATE = 11102;
    private static final int MENU_IMAGE_SEARCH = 11103;
    private static final int MENU_USER_GUIDE = 12002;

    LinearLayout mainLayout;
    /**
     * Captured once in onViewCreated, before onResume ever calls setPadding, so every later
     * onResume (including the one setCalcPosition triggers) adds the layout's original bottom
     * padding instead of a value it already enlarged.
     */
    int mainLayoutPaddingBottom;
    /**
     * Holds the application context, set in onViewCreated; it is used for system services, the
     * sound pool and toasts that may outlive a single view.
     */
    Context mContext = null;

    Vibrator vibe;

    /**
     * Separators copied from LocaleNumberFormatter in initializeNumberFormat; parseMath reads
     * mGroupSeperator to decide whether function-argument commas need protecting before
     * evaluation.
     */
    String mGroupSeperator;
    String mDecimalSeperator;
    String mDecimalSeperatorFix;
    String mDecimalSeperatorTemp;
    int mGroupingSize;

    /**
     * txtCalc shows the expression being typed or the last result, always behind a left-to-right
     * mark added by setCalcText; txtStack shows the last "expression = result" line; txtCalcInfo
     * shows DEG or RAD.
     */
    DSFontFitTextView txtCalc;
    DSFontFitTextView txtStack;
    DSFontFitTextView txtCountry;
    DSFontFitTextView txtCalcInfo;
    DSFontFitTextView txtMemory;
    ImageView HistoryIcon;
    /**
     * Refers to the same view as monitorArea (both look up R.id.linearPopupHistory); history code
     * uses it as the popup anchor, theme code sets its background through monitorArea.
     */
    LinearLayout linearPopupHistory;

    ImageView imgShake;
    ImageView imgSound;
    ImageView imgVibration;
    ImageView imgTheme;
    TextView txtTheme;

    /**
     * Emptied by clearStacks, which commandClear calls on a full clear or shake.
     */
    Stack<String> mInputStack;
    Stack<String> mOperationStack;
    private ActivityResultLauncher<Intent> searchActivityLauncher;
    private ActivityResultLauncher<Intent> themeActivityLauncher;
    /**
     * In-memory record of every key token passed to saveHistory; onViewCreated seeds it with one
     * empty entry. It is separate from the persisted history written by saveScientificHistory.
     */
    ArrayList<String> history = new ArrayList<>();

    /**
     * mSoundId is the click sample loaded into mSoundPool in onViewCreated; the display's
     * TextWatcher plays it when sound is on.
     */
    int mSoundId;
    SoundPool mSoundPool;

    /**
     * Default shared preferences, assigned in onViewCreated before getPreferences runs, so none of
     * the preference methods may be called earlier.
     */
    SharedPreferences prefsDefault;
    SharedPreferences save_memory_variables;

    private SensorManager sensorManager;
    private Sensor accelerormeterSensor;
    LinearLayout monitorArea;

    /**
     * Previous accelerometer sample and its time. lastTime starts at 0, so the first event always
     * passes the 100 ms gap test and only seeds these values, since its huge gap makes the
     * computed speed near zero.
     */
    private float lastX, lastY, lastZ;
    private long lastTime;
    String preferenceBackgroundTheme;
    boolean preferenceToast;
    boolean preferenceSound;
    boolean preferenceVibrate;
    boolean preferenceShake;
    /**
     * Shake threshold compared with the speed computed in onSensorChanged; the stored preference
     * is a string, default "1500".
     */
    int preferenceShakeClearValue;
    String preferenceDigits;
    String preferenceCalcMemoryValue;
    String preferenceCalcPosition;
    boolean preferenceViewLanguageLocale;
    String preferenceCalcScientificHistoryData;
    /**
     * Angle mode flag: getPreferences overwrites the default from PREFERENCE_ANGLE_MODE,
     * toggleAngleMode flips and saves it, and parseMath and evaluateScientificExpression pass it
     * to the converter and evaluator.
     */
    private boolean isDegreeMode = true;
    /**
     * True right after parseMath shows a result. number_click then resets before a digit or '.',
     * while showOperator, showModOperator, show and backspace clear it so the result stays as the
     * left operand.
     */
    private boolean afterEquals = false;

    // Calculator components
    private CalculatorMemoryManager memoryManager;
    private ScientificExpressionConverter expressionConverter;
    private LocaleNumberFormatter formatter;
    /**
     * While powerMode is true, number_click writes digits as superscripts and '-' becomes '⁻'.
     * powerBase records "10", "e" or "" (x^y) and powerExponent collects the plain exponent
     * digits; every clear path resets all three together.
     */
    private boolean powerMode = false;
    private String powerBase = "";
    private StringBuilder powerExponent = new StringBuilder();

    String countryCode;

    /**
     * Indexes into SensorEvent.values for the x, y and z axes.
     */
    private static final int DATA_X = SensorManager.DATA_X;
    private static final int DATA_Y = SensorManager.DATA_Y;
    private static final int DATA_Z = SensorManager.DATA_Z;

    /**
     * Expression in internal form: '.' as decimal point, no grouping, ×, ÷, " mod ", superscripts
     * for powers and function names with "(". The display is always derived from it, never the
     * other way round, except for the memory keys.
     */
    String input_expr = "";
    /**
     * Last evaluated result, stored by parseMath.
     */
    double solution = 0;

    /**
     * Key buttons, looked up in onViewCreated; each uses this fragment as its click listener and
     * onClick dispatches by view id.
     */
    Button Btn_mc_id;
    Button Btn_mr_id;
    Button Btn_ms_id;
    Button Btn_m_plus_id;
    Button Btn_m_minus_id;
    Button Btn_left_id;
    Button Btn_more_id;
    Button Btn_c_id;
    Button Btn_plus_minus_id;
    Button Btn_sq_id;
    Button Btn_7_id;
    Button Btn_8_id;
    Button Btn_9_id;
    Button Btn_div_id;
    Button Btn_perc_id;
    Button Btn_4_id;
    Button Btn_5_id;
    Button Btn_6_id;
    Button Btn_mul_id;
    Button Btn_one_by_x_id;
    Button Btn_1_id;
    Button Btn_2_id;
    Button Btn_3_id;
    Button Btn_minus_id;
    Button Btn_equal_id;
    Button Btn_0_id;
    Button Btn_00_id;
    Button Btn_000_id;
    Button Btn_dot_id;
    Button Btn_plus_id;
    Button Btn_l_b;
    Button Btn_r_b;
    Button Btn_x_2;
    Button Btn_n_fact;
    Button Btn_x_y;
    Button Btn_y_root_x;
    Button Btn_x_3;
    Button Btn_3_root_x;
    Button Btn_log_id;
    Button Btn_10_x_id;
    Button Btn_mod_id;
    Button Btn_pi_id;
    Button Btn_sin_id;
    Button Btn_cos_id;
    Button Btn_tan_id;

    /*************************************************
     * Fragment Lifecycle Methods
     ************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerForActivityResult must be called while the fragment is being set up, before it
        // starts, which is why both launchers are created here rather than on a menu tap.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // ActivityResultLauncher 초기화
        searchActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Search returns a menu id in the "menu_id" extra; -1 (missing extra) or a non-OK
                // result does nothing, any other id goes to MainActivity.handleSearchResult.
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        int selectedMenuId = data.getIntExtra("menu_id", -1);
                        if (selectedMenuId != -1) {
                            MainActivity mainActivity = (MainActivity) requireActivity();
                            mainActivity.handleSearchResult(selectedMenuId);
                        }
                    }
                }
            }
        );

        // ThemeSelectionActivity ActivityResultLauncher 초기화
        themeActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only an OK result with a non-null "selected_theme" extra changes the theme;
                // cancelling leaves preferenceBackgroundTheme and the look unchanged.
                if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                    android.content.Intent data = result.getData();
                    if (data != null) {
                        String selectedTheme = data.getStringExtra("selected_theme");
                        if (selectedTheme != null) {
                            // 테마 변경 이벤트 로깅
                            com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager.getInstance(requireContext())
                                .logThemeChange(preferenceBackgroundTheme, selectedTheme);

                            // Assigned after the analytics call so that call still sees the old
                            // theme as the previous value.
                            preferenceBackgroundTheme = selectedTheme;
                            applyTheme(selectedTheme);
                        }
                    }
                }
            }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_scientific_calculator, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The menu provider is bound to the view lifecycle, so its items exist only while this
        // view is resumed.
        setupMenu();

        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // getPreferences must run before the calculator components below, because the expression
        // converter is built with isDegreeMode and the saved angle mode would otherwise be
        // ignored.
        getPreferences();

        mInputStack = new Stack<>();
        mOperationStack = new Stack<>();

        // Initialize calculator components
        formatter = LocaleNumberFormatter.getInstance();
        // initFromSystemLocale runs again inside initializeNumberFormat; both calls read the
        // current system locale.
        formatter.initFromSystemLocale();
        // Memory values live in the default preferences and are formatted with the same locale
        // formatter as the display.
        memoryManager = new CalculatorMemoryManager(prefsDefault, formatter);
        expressionConverter = new ScientificExpressionConverter(isDegreeMode);
        // On the first view creation txtCountry is still null here (it is looked up below), so the
        // country label branch in initializeNumberFormat is skipped and onResume sets the label
        // instead.
        initializeNumberFormat();

        txtCountry = requireView().findViewById(R.id.txtCountry);
        txtStack = requireView().findViewById(R.id.txtStack);
        txtCalc = requireView().findViewById(R.id.txtCalc);
        // Set before the TextWatcher is attached, so this initial "0" plays no click sound.
        setCalcText("0");

        txtCalcInfo = requireView().findViewById(R.id.txtCalcInfo);
        txtCalcInfo.setText("");

        txtMemory = requireView().findViewById(R.id.txtMemory);
        txtMemory.setText("");

        imgVibration = requireView().findViewById(R.id.imgVibration);
        imgSound = requireView().findViewById(R.id.imgSound);
        imgShake = requireView().findViewById(R.id.imgShake);
        imgTheme = requireView().findViewById(R.id.imgTheme);
        txtTheme = requireView().findViewById(R.id.txtTheme);

        mainLayout = requireView().findViewById(R.id.mainLayout);
        mainLayoutPaddingBottom = mainLayout.getPaddingBottom();
        // Same view as linearPopupHistory below.
        monitorArea = requireView().findViewById(R.id.linearPopupHistory);

        linearPopupHistory = requireView().findViewById(R.id.linearPopupHistory);
        HistoryIcon = requireView().findViewById(R.id.HistoryIcon);

        // The null guards let onViewCreated finish when the inflated layout lacks one of these
        // views.
        if (HistoryIcon != null) {
            HistoryIcon.setOnClickListener(v -> showHistoryPopupFromIcon(v));
        }
        if (linearPopupHistory != null) {
            linearPopupHistory.setOnClickListener(v -> showHistoryPopupFromButton(v));
        }
        // May be null; runVibrate checks it before every use.
        vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without an accelerometer; onResume registers
        // the listener only when it is non-null, so shake-to-clear is then silently absent.
        accelerormeterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Seeds the key log with one empty entry on each view creation; the list itself is kept
        // across view recreations.
        history.add("");

        Btn_mc_id = requireView().findViewById(R.id.Btn_mc_id);
        Btn_mr_id = requireView().findViewById(R.id.Btn_mr_id);
        Btn_ms_id = requireView().findViewById(R.id.Btn_ms_id);
        Btn_m_plus_id = requireView().findViewById(R.id.Btn_m_plus_id);
        Btn_m_minus_id = requireView().findViewById(R.id.Btn_m_minus_id);
        Btn_left_id = requireView().findViewById(R.id.Btn_left_id);
        Btn_more_id = requireView().findViewById(R.id.Btn_more_id);
        Btn_c_id = requireView().findViewById(R.id.Btn_c_id);
        Btn_plus_minus_id = requireView().findViewById(R.id.Btn_plus_minus_id);
        Btn_sq_id = requireView().findViewById(R.id.Btn_sq_id);
        Btn_7_id = requireView().findViewById(R.id.Btn_7_id);
        Btn_8_id = requireView().findViewById(R.id.Btn_8_id);
        Btn_9_id = requireView().findViewById(R.id.Btn_9_id);
        Btn_div_id = requireView().findViewById(R.id.Btn_div_id);
        Btn_perc_id = requireView().findViewById(R.id.Btn_perc_id);
        Btn_4_id = requireView().findViewById(R.id.Btn_4_id);
        Btn_5_id = requireView().findViewById(R.id.Btn_5_id);
        Btn_6_id = requireView().findViewById(R.id.Btn_6_id);
        Btn_mul_id = requireView().findViewById(R.id.Btn_mul_id);
        Btn_one_by_x_id = requireView().findViewById(R.id.Btn_one_by_x_id);
        Btn_1_id = requireView().findViewById(R.id.Btn_1_id);
        Btn_2_id = requireView().findViewById(R.id.Btn_2_id);
        Btn_3_id = requireView().findViewById(R.id.Btn_3_id);
        Btn_minus_id = requireView().findViewById(R.id.Btn_minus_id);
        Btn_equal_id = requireView().findViewById(R.id.Btn_equal_id);
        Btn_0_id = requireView().findViewById(R.id.Btn_0_id);
        Btn_00_id = requireView().findViewById(R.id.Btn_00_id);
        Btn_000_id = requireView().findViewById(R.id.Btn_000_id);
        Btn_dot_id = requireView().findViewById(R.id.Btn_dot_id);
        Btn_plus_id = requireView().findViewById(R.id.Btn_plus_id);
        Btn_l_b = requireView().findViewById(R.id.Btn_l_b);
        Btn_r_b = requireView().findViewById(R.id.Btn_r_b);
        Btn_x_2 = requireView().findViewById(R.id.Btn_x_2);
        Btn_n_fact = requireView().findViewById(R.id.Btn_n_fact);
        Btn_x_y = requireView().findViewById(R.id.Btn_x_y);
        Btn_y_root_x = requireView().findViewById(R.id.Btn_y_root_x);
        Btn_x_3 = requireView().findViewById(R.id.Btn_x_3);
        Btn_3_root_x = requireView().findViewById(R.id.Btn_3_root_x);
        Btn_log_id = requireView().findViewById(R.id.Btn_log_id);
        Btn_10_x_id = requireView().findViewById(R.id.Btn_10_x_id);
        Btn_mod_id = requireView().findViewById(R.id.Btn_mod_id);
        Btn_pi_id = requireView().findViewById(R.id.Btn_pi_id);
        Btn_sin_id = requireView().findViewById(R.id.Btn_sin_id);
        Btn_cos_id = requireView().findViewById(R.id.Btn_cos_id);
        Btn_tan_id = requireView().findViewById(R.id.Btn_tan_id);

        // Every key shares this fragment's onClick, which routes by id to number_click, mem_click,
        // operation_click or the More dialog.
        Btn_mc_id.setOnClickListener(this);
        Btn_mr_id.setOnClickListener(this);
        Btn_ms_id.setOnClickListener(this);
        Btn_m_plus_id.setOnClickListener(this);
        Btn_m_minus_id.setOnClickListener(this);
        Btn_left_id.setOnClickListener(this);
        Btn_more_id.setOnClickListener(this);
        Btn_c_id.setOnClickListener(this);
        Btn_plus_minus_id.setOnClickListener(this);
        Btn_sq_id.setOnClickListener(this);
        Btn_7_id.setOnClickListener(this);
        Btn_8_id.setOnClickListener(this);
        Btn_9_id.setOnClickListener(this);
        Btn_div_id.setOnClickListener(this);
        Btn_perc_id.setOnClickListener(this);
        Btn_4_id.setOnClickListener(this);
        Btn_5_id.setOnClickListener(this);
        Btn_6_id.setOnClickListener(this);
        Btn_mul_id.setOnClickListener(this);
        Btn_one_by_x_id.setOnClickListener(this);
        Btn_1_id.setOnClickListener(this);
        Btn_2_id.setOnClickListener(this);
        Btn_3_id.setOnClickListener(this);
        Btn_minus_id.setOnClickListener(this);
        Btn_equal_id.setOnClickListener(this);
        Btn_0_id.setOnClickListener(this);
        Btn_00_id.setOnClickListener(this);
        Btn_000_id.setOnClickListener(this);
        Btn_dot_id.setOnClickListener(this);
        Btn_plus_id.setOnClickListener(this);
        Btn_l_b.setOnClickListener(this);
        Btn_r_b.setOnClickListener(this);
        Btn_x_2.setOnClickListener(this);
        Btn_n_fact.setOnClickListener(this);
        Btn_x_y.setOnClickListener(this);
        Btn_y_root_x.setOnClickListener(this);
        Btn_x_3.setOnClickListener(this);
        Btn_3_root_x.setOnClickListener(this);
        Btn_log_id.setOnClickListener(this);
        Btn_10_x_id.setOnClickListener(this);
        Btn_mod_id.setOnClickListener(this);
        Btn_pi_id.setOnClickListener(this);
        Btn_sin_id.setOnClickListener(this);
        Btn_cos_id.setOnClickListener(this);
        Btn_tan_id.setOnClickListener(this);

        final float volume = 0.2f;
        // Plays the click sound from the display's text changes rather than from each button, so
        // any key that changes txtCalc clicks.
        txtCalc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for programmatic changes too, such as reset() and result display, so '='
                // can click more than once. mSoundPool is assigned below, before any key can be
                // tapped.
                if (preferenceSound) {
                    mSoundPool.play(mSoundId, volume, volume, 0, 0, 1);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // The fragment instance survives view recreation, so a pool from an earlier view may still
        // exist and is released before a new one replaces it.
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        SoundPool.Builder builder = new SoundPool.Builder();
        // Up to 10 clicks can play at once, so fast typing overlaps sounds instead of cutting them
        // off.
        builder.setMaxStreams(10);
        mSoundPool = builder.build();
        mSoundId = mSoundPool.load(mContext, R.raw.click, 1);

        // 테마 선택 버튼 (txtTheme)
        if (txtTheme != null) {
            txtTheme.setOnClickListener(v -> launchThemeSelectionFromButton(v));
        }

        // 테마 선택 버튼 (imgTheme)
        if (imgTheme != null) {
            imgTheme.setOnClickListener(v -> launchThemeSelectionFromIcon(v));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only logs; no calculator state is written to outState, so input_expr is not restored
        // from the bundle.
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // Set ActionBar title and NavigationView selection
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_08)); // Scientific
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_08); // Scientific

        // Preferences are re-read on every resume so changes made in other screens (sound, shake
        // threshold, position, angle mode) take effect here.
        getPreferences();

        // 테마 정보와 함께 화면 뷰 로깅
        com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager.getInstance(requireContext())
            .logScreenViewWithTheme("CALC_ScientificCalculatorFragment", "CALC_ScientificCalculatorFragment", preferenceBackgroundTheme);

        Logger.d(LOG_TAG1, LOG_TAG2, "onResume() - preferenceCalcPosition : " + preferenceCalcPosition);

        // Positions other than FS narrow the keypad by 60dp on one side and push it 90dp away from
        // the top or bottom edge. The layout's own bottom padding is added in as well.
        int rotate60 = (int) CommonUtils.convertDpToPixel(60, requireActivity());
        int rotate90 = (int) CommonUtils.convertDpToPixel(90, requireActivity());
        int rotate00 = (int) CommonUtils.convertDpToPixel(0, requireActivity());
        int pt = mainLayoutPaddingBottom;

        // Worked example on a density-2 screen: 60dp is 120px and 90dp is 180px, so "TL" gives
        // padding (0, 0, 120, 180 + pt) and "BR" gives (120, 180, 0, pt). Any other stored value
        // hits default and leaves the current padding as it is.
        switch (preferenceCalcPosition) {
            case "TL":
                mainLayout.setPadding(rotate00, rotate00, rotate60, rotate90 + pt);
                break;
            case "TR":
                mainLayout.setPadding(rotate60, rotate00, rotate00, rotate90 + pt);
                break;
            case "BL":
                mainLayout.setPadding(rotate00, rotate90, rotate60, pt);
                break;
            case "BR":
                mainLayout.setPadding(rotate60, rotate90, rotate00, pt);
                break;
            case "FS":
                mainLayout.setPadding(rotate00, rotate00, rotate00, pt);
                break;
            default:
                break;
        }

        // Registered on every resume and removed in onPause, so shake-to-clear only runs while
        // this screen is in the foreground.
        if (accelerormeterSensor != null) {
            sensorManager.registerListener(this, accelerormeterSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        updateMemoryDisplay();
        // Only the label follows the locale; number_click still appends '.' to input_expr, and the
        // display formatter maps it to the locale separator.
        Btn_dot_id.setText(formatter.getDecimalSeparatorString());

        if (txtCountry != null) {
            if (preferenceViewLanguageLocale) {
                // countryCode is a language code from Locale.getDefault().getLanguage(), for
                // example "en" shown as "EN".
                txtCountry.setText(countryCode != null ? countryCode.toUpperCase(Locale.US) : "");
            } else {
                txtCountry.setText("");
            }
        }

        // Status icons are shown only for enabled features; the menu toggles update the same icons
        // immediately.
        imgVibration.setVisibility(preferenceVibrate ? View.VISIBLE : View.GONE);
        imgSound.setVisibility(preferenceSound ? View.VISIBLE : View.GONE);
        imgShake.setVisibility(preferenceShake ? View.VISIBLE : View.GONE);

        updateAngleModeDisplay();

        // Applied on every resume, so a theme stored by another screen takes effect when returning
        // here.
        applyTheme(preferenceBackgroundTheme);
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        try {
            // Paired with the registration in onResume; an exception here is only logged so the
            // pause itself still completes.
            if(sensorManager != null)
                sensorManager.unregisterListener(this);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        super.onPause();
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

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        try {
            // onPause has already unregistered the listener; the references are simply dropped
            // here.
            sensorManager = null;
            accelerormeterSensor = null;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        if (mSoundPool != null) {
            try {
                // The pool is released and nulled; onViewCreated builds a fresh one if the view is
                // created again.
                mSoundPool.release();
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
            mSoundPool = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    /*************************************************
     * MenuProvider Implementation
     ************************************************/
    private void setupMenu() {
        // With getViewLifecycleOwner() and RESUMED, the provider's items are added when the view
        // resumes and removed when it pauses or is destroyed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // clear() removes every item already in the shared menu, so only this fragment's
                // items are shown while it is resumed.
                menu.clear();
                try {
                    Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
                    menu.add(0, MENU_CALCULATE, 0, getString(R.string.sub_menu_01)).setIcon(R.drawable.ic_calculate_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(0, MENU_IMAGE_SEARCH, 0, getString(R.string.text_search)).setIcon(R.drawable.ic_search_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.add(0, MENU_CALC_THEMA, 0, R.string.text_calc_theme);

                    // The remove-ads entry is left out only when the stored purchase state equals
                    // "0"; the default "NULL" keeps it.
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPrepareOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                    if(!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    // User Guide 항목 추가
                    menu.add(0, MENU_USER_GUIDE, 0, getString(R.string.text_menu_user_guide)).setIcon(android.R.drawable.ic_menu_help);

                    menu.add(0, MENU_HISTORY, 0, getString(R.string.text_history));
                    menu.add(0, MENU_CALC_POSITION, 0, R.string.text_calc_position);

                    menu.add(0, MENU_SET_VIBRATE, 0, CommonUtils.stringFirstUpper(getString(R.string.text_pref_vibrate))).setCheckable(true);
                    menu.add(0, MENU_SET_SOUND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_pref_sound))).setCheckable(true);
                    menu.add(0, MENU_SET_SHAKE_CLEAR, 0, CommonUtils.stringFirstUpper(getString(R.string.text_pref_shake))).setCheckable(true);
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                    try {
                        // Defaults here match those in getPreferences (vibrate on, sound off,
                        // shake on); each check-state read has its own try so one failing lookup
                        // does not skip the others.
                        boolean checkVibrate = prefsDefault.getBoolean("PREFERENCE_VIBRATE", true);
                        menu.findItem(MENU_SET_VIBRATE).setChecked(checkVibrate);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }

                    try {
                        boolean checkSound = prefsDefault.getBoolean("PREFERENCE_SOUND", false);
                        menu.findItem(MENU_SET_SOUND).setChecked(checkSound);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }

                    try {
                        boolean checkShake = prefsDefault.getBoolean("PREFERENCE_SHAKE", true);
                        menu.findItem(MENU_SET_SHAKE_CLEAR).setChecked(checkShake);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                int itemId = item.getItemId();

                // Each handled item returns true to mark the selection as consumed.
                if (itemId == MENU_CALCULATE) {
                    // Replace current fragment with CalculatorFragment
                    FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                    // The replacement is added to the back stack, so Back returns to this
                    // scientific screen.
                    transaction.replace(R.id.fragment_container, new CalculatorFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                    return true;
                } else if (itemId == MENU_IMAGE_SEARCH) {
                    Intent intent = new Intent(requireActivity(), SearchActivity.class);
                    // The chosen search entry comes back through searchActivityLauncher's callback
                    // registered in onCreate.
                    searchActivityLauncher.launch(intent);
                    return true;
                } else if (itemId == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == MENU_CALC_POSITION) {
                    setCalcPosition();
                    return true;
                } else if (itemId == MENU_CALC_THEMA) {
                    setCalcThema();
                    return true;
                } else if (itemId == MENU_HISTORY) {
                    ((MainActivity) requireActivity()).showMenuPopupHistory(linearPopupHistory, "PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA");
                    return true;
                } else if (itemId == MENU_SET_VIBRATE) {
                    try {
                        // Checkable menu items do not flip their own state on a tap, so the state
                        // is inverted by hand before it is read back and saved.
                        item.setChecked(!item.isChecked());
                        boolean isChecked = item.isChecked();
                        preferenceVibrate = isChecked;
                        SharedPreferences.Editor editor = prefsDefault.edit();
                        editor.putBoolean("PREFERENCE_VIBRATE", isChecked);
                        editor.apply();
                        Toast.makeText(requireActivity(), isChecked ? "On" : "Off", Toast.LENGTH_SHORT).show();
                        imgVibration.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_SET_SOUND) {
                    try {
                        item.setChecked(!item.isChecked());
                        boolean isChecked = item.isChecked();
                        preferenceSound = isChecked;
                        SharedPreferences.Editor editor = prefsDefault.edit();
                        editor.putBoolean("PREFERENCE_SOUND", preferenceSound);
                        editor.apply();
                        Toast.makeText(requireActivity(), preferenceSound ? "On" : "Off", Toast.LENGTH_SHORT).show();
                        imgSound.setVisibility(preferenceSound ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_SET_SHAKE_CLEAR) {
                    try {
                        item.setChecked(!item.isChecked());
                        boolean isChecked = item.isChecked();
                        preferenceShake = isChecked;
                        SharedPreferences.Editor editor = prefsDefault.edit();
                        editor.putBoolean("PREFERENCE_SHAKE", preferenceShake);
                        editor.apply();
                        Toast.makeText(requireActivity(), preferenceShake ? "On" : "Off", Toast.LENGTH_SHORT).show();
                        imgShake.setVisibility(preferenceShake ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, e);
                    }
                    return true;
                } else if (itemId == MENU_USER_GUIDE) {
                    showUserGuideDialog();
                    return true;
                } else if (itemId == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }

                // Returning false lets other menu providers or the activity handle ids not listed
                // here.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /*************************************************
     * Event Handlers
     ************************************************/
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        runVibrate();
        // Ids outside the three groups and the More button are ignored.
        int id = v.getId();
        if (id == R.id.Btn_more_id) {
            showMoreFunctionsDialog();
        } else if (id == R.id.Btn_1_id || id == R.id.Btn_2_id || id == R.id.Btn_3_id
                || id == R.id.Btn_4_id || id == R.id.Btn_5_id || id == R.id.Btn_6_id
                || id == R.id.Btn_7_id || id == R.id.Btn_8_id || id == R.id.Btn_9_id
                || id == R.id.Btn_0_id || id == R.id.Btn_00_id || id == R.id.Btn_000_id
                || id == R.id.Btn_dot_id) {
            number_click(v);
        } else if (id == R.id.Btn_mc_id || id == R.id.Btn_mr_id || id == R.id.Btn_ms_id
                || id == R.id.Btn_m_plus_id || id == R.id.Btn_m_minus_id) {
            mem_click(v);
        } else if (id == R.id.Btn_left_id || id == R.id.Btn_c_id || id == R.id.Btn_plus_minus_id
                || id == R.id.Btn_sq_id || id == R.id.Btn_div_id || id == R.id.Btn_perc_id
                || id == R.id.Btn_mul_id || id == R.id.Btn_one_by_x_id || id == R.id.Btn_minus_id
                || id == R.id.Btn_equal_id || id == R.id.Btn_plus_id || id == R.id.Btn_l_b
                || id == R.id.Btn_r_b || id == R.id.Btn_x_2 || id == R.id.Btn_n_fact
                || id == R.id.Btn_x_y || id == R.id.Btn_y_root_x || id == R.id.Btn_x_3
                || id == R.id.Btn_3_root_x || id == R.id.Btn_log_id || id == R.id.Btn_10_x_id
                || id == R.id.Btn_mod_id || id == R.id.Btn_pi_id || id == R.id.Btn_sin_id
                || id == R.id.Btn_cos_id || id == R.id.Btn_tan_id) {
            operation_click(v);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long curTime = System.currentTimeMillis();
            long gabOfTime = (curTime - lastTime);
            // Samples are processed at most once per 100 ms; events in between are dropped
            // entirely and do not update the last values.
            if (gabOfTime > 100) {
                lastTime = curTime;
                float x = event.values[DATA_X];
                float y = event.values[DATA_Y];
                float z = event.values[DATA_Z];
                // Worked example: 200 ms after a sample whose axis sum was 9.8, a sum of 12.8
                // gives |3| / 200 × 10000 = 150, well under the default 1500; a jump of 31 in the
                // same 200 ms gives 1550 and clears. Because the three axes are summed before the
                // difference is taken, opposite changes on two axes can cancel out.
                float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / gabOfTime * 10000;
                if (speed > preferenceShakeClearValue) {
                    // The threshold is checked even with shake disabled; the preference only
                    // decides whether the clear and its toast happen.
                    if (preferenceShake) {
                        commandClear();
                        Toast.makeText(mContext, "Cleared!", Toast.LENGTH_SHORT).show();
                    }
                }
                // Stored after every sampled event, whether or not it cleared, so the next
                // comparison is against the latest reading.
                lastX = x;
                lastY = y;
                lastZ = z;
            }
        }
    }

    /*************************************************
     * ScientificCalculatorFragment Domain Methods
     ************************************************/
    public void setCalcPosition() {
        int currentPosition = 0; // Default: Full Screen
        // Maps the stored position to the dialog's checked index. The chosen index is looked up in
        // R.array.calculator_position_value below, so these numbers must follow that array's
        // order; unknown values fall back to index 0.
        switch (preferenceCalcPosition) {
            case "TL": // Top-left
                currentPosition = 4;
                break;
            case "TR": // Top-right
                currentPosition = 3;
                break;
            case "BL": // Bottom-left
                currentPosition = 2;
                break;
            case "BR": // Bottom-right
                currentPosition = 1;
                break;
            case "FS": // Full Screen
            default:
                currentPosition = 0;
                break;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity());
        dialog.setTitle(R.string.text_calc_position_title);
        // Choosing an item saves it and closes the dialog at once; the OK and Cancel buttons add
        // nothing beyond closing.
        dialog.setSingleChoiceItems(R.array.calculator_position_view, currentPosition, (dialog12, which) -> {
            String[] positionValues = getResources().getStringArray(R.array.calculator_position_value);
            preferenceCalcPosition = positionValues[which]; // 새 선택값을 변수에 저장
            SharedPreferences.Editor editor = prefsDefault.edit();
            editor.putString("PREFERENCE_CALC_POSITION", preferenceCalcPosition);
            editor.apply();
            // After dismissing, onResume is called directly, which re-reads all preferences,
            // recomputes the padding, re-registers the sensor listener and re-applies the theme.
            dialog12.dismiss();
            // onResume()을 호출하여 새 값을 즉시 반영
            onResume();
        }).setPositiveButton(android.R.string.ok, (dialog1, which) -> {}).setNegativeButton(android.R.string.cancel, (dialog13, which) -> {});
        dialog.show();
    }

    public void setCalcThema() {
        Intent intent = new Intent(requireActivity(), ThemeSelectionActivity.class);
        // Passes the current theme so the selection screen can mark it; the theme button and icon
        // launch without this extra.
        intent.putExtra("current_theme", preferenceBackgroundTheme);
        themeActivityLauncher.launch(intent);
    }

    public void getPreferences() {
        preferenceSound = prefsDefault.getBoolean("PREFERENCE_SOUND", false);
        preferenceToast = prefsDefault.getBoolean("PREFERENCE_TOAST", true);
        preferenceVibrate = prefsDefault.getBoolean("PREFERENCE_VIBRATE", true);
        preferenceBackgroundTheme = prefsDefault.getString("PREFERENCE_BACKGROUND_THEME", "A");

        preferenceShake = prefsDefault.getBoolean("PREFERENCE_SHAKE", true);
        // Integer.parseInt throws NumberFormatException if the stored shake value is not a
        // whole-number string, and nothing in this method catches it.
        preferenceShakeClearValue = Integer.parseInt(prefsDefault.getString("PREFERENCE_SHAKECLEAR_VALUE", "1500"));
        preferenceDigits = prefsDefault.getString("PREFERENCE_DIGITS", "5");

        preferenceCalcMemoryValue = prefsDefault.getString("PREFERENCE_CALC_MEMORY_VALUE", "");

        // "FS" is the default; onResume and setCalcPosition both treat any unlisted value like an
        // unchanged or full-screen position.
        preferenceCalcPosition = prefsDefault.getString("PREFERENCE_CALC_POSITION", "FS");
        preferenceViewLanguageLocale = prefsDefault.getBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", true);
        preferenceCalcScientificHistoryData = prefsDefault.getString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA", "");

        // Angle mode preference
        isDegreeMode = prefsDefault.getBoolean("PREFERENCE_ANGLE_MODE", true);

        Logger.d(LOG_TAG1, LOG_TAG2, "getPreferences() - preferenceShake :" + preferenceShake);
        Logger.d(LOG_TAG1, LOG_TAG2, "getPreferences() - preferenceShakeClearValue :" + preferenceShakeClearValue);
        Logger.d(LOG_TAG1, LOG_TAG2, "getPreferences() - isDegreeMode :" + isDegreeMode);
    }

    /**
     * Show history popup from ImageView icon
     */
    private void showHistoryPopupFromIcon(View v) {
        MainActivity mainActivity = (MainActivity) requireActivity();
        // The preference key tells MainActivity which stored history to show; the popup is
        // anchored to the monitor area.
        mainActivity.showMenuPopupHistory(linearPopupHistory, "PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA");
    }

    /**
     * Show history popup from LinearLayout
     */
    private void showHistoryPopupFromButton(View v) {
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.showMenuPopupHistory(linearPopupHistory, "PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA");
    }

    /**
     * Launch theme selection from button (txtTheme)
     */
    private void launchThemeSelectionFromButton(View v) {
        // Unlike setCalcThema, no "current_theme" extra is sent; the result still comes back
        // through themeActivityLauncher.
        android.content.Intent intent = new android.content.Intent(getActivity(), ThemeSelectionActivity.class);
        themeActivityLauncher.launch(intent);
    }

    /**
     * Launch theme selection from icon (imgTheme)
     */
    private void launchThemeSelectionFromIcon(View v) {
        android.content.Intent intent = new android.content.Intent(getActivity(), ThemeSelectionActivity.class);
        themeActivityLauncher.launch(intent);
    }

    private String toSuperscript(String value) {
        // Maps character by character, for example "-2.5" becomes "⁻²·⁵". Used for exponents typed
        // in power mode and for the y√x index.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '-':
                    sb.append('⁻');
                    break;
                case '0':
                    sb.append('⁰');
                    break;
                case '1':
                    sb.append('¹');
                    break;
                case '2':
                    sb.append('²');
                    break;
                case '3':
                    sb.append('³');
                    break;
                case '4':
                    sb.append('⁴');
                    break;
                case '5':
                    sb.append('⁵');
                    break;
                case '6':
                    sb.append('⁶');
                    break;
                case '7':
                    sb.append('⁷');
                    break;
                case '8':
                    sb.append('⁸');
                    break;
                case '9':
                    sb.append('⁹');
                    break;
                case '.':
                    // '.' becomes a middle dot (U+00B7), which removeSuperscriptLeadingZeros
                    // treats as part of a superscript number.
                    sb.append('\u00b7');
                    break;
                default:
                    // Any other character, such as 'E' in exponent notation, is copied unchanged.
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    private boolean shouldAddSingleZero() {
        // Decides whether 00 or 000 would only add leading zeros: empty, "0", or an expression
        // ending in an operator or '(' such as "5+" gives true, so a single "0" is typed; "5"
        // gives false, so "00" or "000" is appended in full.
        if (input_expr.isEmpty() || input_expr.equals("0")) {
            return true;
        }
        char lastChar = input_expr.charAt(input_expr.length() - 1);
        // Operators and opening parenthesis require number after them
        return lastChar == '+' || lastChar == '-' || lastChar == '×' ||
               lastChar == '÷' || lastChar == '%' || lastChar == '^' || lastChar == '(';
    }

    private void show(String buchstabe) {
        // Any token passing through here means the user is continuing the expression, so a later
        // digit no longer starts afresh.
        afterEquals = false;
        // When using power mode and exponent starts with superscript, remove the ʸ placeholder
        if (powerMode && !input_expr.isEmpty() && input_expr.endsWith("ʸ")) {
            // Example: after x^y the expression is "5ʸ"; the first exponent character "²" replaces
            // the placeholder, giving "5²". Operator tokens leave the placeholder in place.
            if ("⁰¹²³⁴⁵⁶⁷⁸⁹⁻".indexOf(buchstabe.charAt(0)) >= 0) {
                input_expr = input_expr.substring(0, input_expr.length() - 1);
                Logger.d(LOG_TAG1, LOG_TAG2, "show() - removed ʸ placeholder");
            }
        }

        // Auto-insert × after superscript followed by number/letter/parenthesis
        if (!input_expr.isEmpty() && !powerMode) {
            // Example: "5²" followed by "3" becomes "5²×3", so a power is never glued to a
            // following number. Skipped in power mode, where superscripts belong to the exponent
            // being typed.
            char lastChar = input_expr.charAt(input_expr.length() - 1);
            // If last char is superscript (², ³, ⁰-⁹, ⁻) and new char is number/letter/(
            if (lastChar == '²' || lastChar == '³' || "⁰¹²³⁴⁵⁶⁷⁸⁹⁻".indexOf(lastChar) >= 0) {
                if (!buchstabe.isEmpty()) {
                    char newChar = buchstabe.charAt(0);
                    // Character.isLetter also covers 'e', 'π' and function names such as "sin(",
                    // so "2³" followed by sin gives "2³×sin(".
                    if (Character.isDigit(newChar) || newChar == '(' || Character.isLetter(newChar) ||
                        newChar == 'π' || newChar == 'e' || newChar == '√' || newChar == '∛' ||
                        newChar == '²' || newChar == '³') {
                        input_expr += "×";
                        Logger.d(LOG_TAG1, LOG_TAG2, "show() - auto inserted × after superscript");
                    }
                }
            }
        }

        // If in powerMode and receiving operator/letter/parenthesis, deactivate powerMode
        if (powerMode && !buchstabe.isEmpty()) {
            char firstChar = buchstabe.charAt(0);
            // Only +, ×, ÷, ')', '=' and letters end power mode here; '-' never reaches this check
            // in power mode because operation_click turns it into "⁻".
            if (firstChar == '+' || firstChar == '×' || firstChar == '÷' ||
                firstChar == ')' || firstChar == '=' || Character.isLetter(firstChar)) {
                Logger.d(LOG_TAG1, LOG_TAG2, "show() - powerMode deactivated by: " + firstChar + ", base was: " + powerBase + ", exponent was: " + powerExponent.toString());
                powerMode = false;
                powerBase = "";
                powerExponent.setLength(0);
            }
        }

        // Appended after all adjustments above, then logged to the key history and redrawn from
        // the whole expression so grouping of the current number updates.
        input_expr += buchstabe;
        Logger.d(LOG_TAG1, LOG_TAG2, "show() - input_expr : " + input_expr);
        saveHistory(buchstabe);
        setCalcText(formatInputExpression(input_expr));
    }

    public void number_click(View v) {
        Logger.d(LOG_TAG1, LOG_TAG2, "number_click()");

        runVibrate();
        try {
            String buchstabe = "";

            int id = v.getId();
            // Maps the tapped key to the text to append; the dot case may return early without
            // appending anything.
            if (id == R.id.Btn_0_id) {
                buchstabe = "0";
            } else if (id == R.id.Btn_00_id) {
                // Example: "12" + 00 gives "1200", but "12+" + 00 gives "12+0".
                if (!shouldAddSingleZero()) {
                    buchstabe = "00";
                } else {
                    buchstabe = "0";
                }
            } else if (id == R.id.Btn_000_id) {
                if (!shouldAddSingleZero()) {
                    buchstabe = "000";
                } else {
                    buchstabe = "0";
                }
            } else if (id == R.id.Btn_1_id) {
                buchstabe = "1";
            } else if (id == R.id.Btn_2_id) {
                buchstabe = "2";
            } else if (id == R.id.Btn_3_id) {
                buchstabe = "3";
            } else if (id == R.id.Btn_4_id) {
                buchstabe = "4";
            } else if (id == R.id.Btn_5_id) {
                buchstabe = "5";
            } else if (id == R.id.Btn_6_id) {
                buchstabe = "6";
            } else if (id == R.id.Btn_7_id) {
                buchstabe = "7";
            } else if (id == R.id.Btn_8_id) {
                buchstabe = "8";
            } else if (id == R.id.Btn_9_id) {
                buchstabe = "9";
            } else if (id == R.id.Btn_dot_id) {
                // Exponents are whole numbers; a decimal point is refused while power mode is
                // active.
                if(powerMode) return; // 거듭제곱 모드에서는 소수점 입력 불가

                // ), %, !, π, e, superscript 뒤에는 . 입력하지 않음
                if (!input_expr.isEmpty()) {
                    // A '.' after ')', '!', '%', 'π', 'e' or a superscript would not start a valid
                    // number, so the tap is ignored.
                    char lastChar = input_expr.charAt(input_expr.length() - 1);
                    if (lastChar == '²' || lastChar == '³' || "⁰¹²³⁴⁵⁶⁷⁸⁹". indexOf(lastChar) >= 0 ||
                        lastChar == '⁻' || lastChar == ')' ||
                        lastChar == '!' ||  // 팩토리얼 뒤
                        lastChar == '%' ||  // 퍼센트 뒤
                        lastChar == 'π' ||  // 파이 뒤
                        lastChar == 'e') {  // e 뒤
                        return;
                    }
                }

                // 현재 숫자에 이미 소수점이 있으면 입력하지 않음
                if (!afterEquals && lastNumberHasDecimal()) {
                    return;
                }
                buchstabe = ".";
            }

            // After '=', a digit or '.' starts a fresh expression instead of extending the shown
            // result. Operators, mod and the other keys clear afterEquals (showOperator,
            // showModOperator, show) and keep the result as the left operand.
            if (afterEquals) {
                // Example: with result "12" shown, pressing 4 clears it and shows "4" rather than
                // "124".
                afterEquals = false;
                reset();
            }

            // A lone "0" is replaced by the first digit ("0" then 5 gives "5") but kept before
            // '.', giving "0.".
            if (input_expr.equals("0") && !buchstabe.equals(".")) {
                input_expr = "";
            }

            // Power mode: handle exponent input collection
            if (powerMode && !buchstabe.equals(".")) {
                // Example: after 10^x the expression is "10"; 0 gives "10⁰", then 3 strips the
                // leading ⁰ and gives "10³".
                String superscriptBuchstabe = toSuperscript(buchstabe);

                // 0이 아닌 숫자를 입력하기 전에 기존 지수의 불필요한 선행 0 제거
                // 예: ⁰³ 상태에서 2를 입력하면 ³²가 됨
                // 0을 입력하는 경우는 제거하지 않음 (0을 여러 개 입력할 수 있음)
                if (!buchstabe.equals("0")) {
                    input_expr = removeSuperscriptLeadingZeros(input_expr);
                }

                // powerExponent keeps the plain digits only for logging and state; the expression
                // itself receives the superscript form.
                powerExponent.append(buchstabe);
                Logger.d(LOG_TAG1, LOG_TAG2, "number_click() - Power mode: base=" + powerBase + ", adding exponent digit: " + buchstabe + " (as " + superscriptBuchstabe + "), total exponent: " + powerExponent.toString());

                // Display as superscript
                show(superscriptBuchstabe);
                // Returning here skips the normal-path leading-zero removal, which works only on
                // ordinary digits.
                return;
            }

            // 현재 입력 중인 숫자 부분의 선행 0 제거 (0이 아닌 숫자 입력 시에만)
            // 예: "02" → "2", "00" → 제거, "0.5" → "0.5" (소수점은 보호)
            // 0 입력은 소수점('0.5') 입력을 위해 제거하지 않음, 점('.') 입력 시에도 제거하지 않음
            if (!buchstabe.equals(".") && !buchstabe.equals("0")) {
                // Example: "5+0" followed by 7 first becomes "5+" and then "5+7"; "5+0." is left
                // alone because it contains a point.
                input_expr = removeLeadingZerosFromLastNumber(input_expr);
            }

            show(buchstabe);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void operation_click(View v) {
        Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - input_expr : " + input_expr);

        runVibrate();
        try {
            // cc is only logged: splitting on runs of characters other than letters, digits, '_'
            // and '.' shows the numeric and word pieces of the expression.
            String[] cc = input_expr.split("[^\\w\\.]+");
            Logger.d(LOG_TAG1, LOG_TAG2, "split_expr: " + Arrays.toString(cc));

            int id = v.getId();
            if (id == R.id.Btn_equal_id) {
                // Power mode ends before evaluation so a later digit is not taken as an exponent
                // of the result.
                powerMode = false;
                powerBase = "";
                powerExponent.setLength(0);
                saveHistory("=");
                parseMath();
            } else if (id == R.id.Btn_c_id) {
                // reset() clears the expression and shows "0" but leaves txtStack, so the previous
                // "expression = result" line stays visible; only commandClear empties it.
                powerMode = false;
                powerBase = "";
                powerExponent.setLength(0);
                reset();
                saveHistory("C");
            } else if (id == R.id.Btn_left_id) { // left_arrow
                Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - Btn_left_id  input_expr.length() : " + input_expr.length());

                // Backspace removes whole function tokens, so "2×sin(" becomes "2×" in one tap.
                // Power mode is not reset here.
                if (!input_expr.isEmpty()) {
                    // Handle function-specific removals first
                    if (input_expr.endsWith("asin(") || input_expr.endsWith("acos(") ||
                        input_expr.endsWith("atan(") || input_expr.endsWith("sinh(") ||
                        input_expr.endsWith("cosh(") || input_expr.endsWith("tanh(") ||
                        input_expr.endsWith("rand(")) {
                        // The five-letter names are tested before the four-letter ones because
                        // "asin(" also ends with "sin("; testing sin first would leave a stray
                        // "a".
                        input_expr = input_expr.substring(0, input_expr.length() - 5);
                    } else if (input_expr.endsWith("ln(")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 3);
                    } else if (input_expr.endsWith("sin(") || input_expr.endsWith("cos(") ||
                               input_expr.endsWith("tan(") || input_expr.endsWith("abs(") ||
                               input_expr.endsWith("gcd(") || input_expr.endsWith("lcm(") ||
                               input_expr.endsWith("log(") || input_expr.endsWith("10^(")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 4);
                    } else if (input_expr.endsWith("ceil(")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 5);
                    } else if (input_expr.endsWith("round(") || input_expr.endsWith("floor(")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 6);
                    } else if (input_expr.endsWith(" mod ")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 5);
                    } else if (input_expr.endsWith("√(") || input_expr.endsWith("∛(") || input_expr.endsWith("P(") || input_expr.endsWith("C(")) {
                        input_expr = input_expr.substring(0, input_expr.length() - 2);
                    } else {
                        // Anything else loses one character, for example "5²" becomes "5" and "12"
                        // becomes "1".
                        input_expr = input_expr.substring(0, input_expr.length() - 1);
                    }
                    
                    // Only the display falls back to "0"; input_expr stays empty.
                    if (input_expr.isEmpty()) {
                        setCalcText("0");
                    } else {
                        setCalcText(formatInputExpression(input_expr));
                    }
                    // The user is editing the shown result, so the next digit should extend it
                    // rather than replace it.
                    afterEquals = false;
                    saveHistory("←");
                } else {
                    // An empty expression is only recorded as "CE"; nothing else changes.
                    saveHistory("CE");
                }
            } else if (id == R.id.Btn_plus_id) { // +
                showOperator("+");
            } else if (id == R.id.Btn_minus_id) { // -
                // In power mode, minus button adds minus sign directly to superscript for negative exponent
                if (powerMode) {
                    // Example: "10" in power mode, then minus and 2, gives "10⁻²".
                    show("⁻");
                    Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - minus in powerMode (superscript) for negative exponent");
                } else {
                    showOperator("-");
                }
            } else if (id == R.id.Btn_mul_id) { // x
                showOperator("×");
            } else if (id == R.id.Btn_div_id) { // ÷
                showOperator("÷");
            } else if (id == R.id.Btn_perc_id) { // %
                inputPercent();
            } else if (id == R.id.Btn_x_2) { // x^2
                show("²");
            } else if (id == R.id.Btn_sq_id) { // sq : √(
                show("√(");
            } else if (id == R.id.Btn_x_3) { // x^3
                show("³");
            } else if (id == R.id.Btn_plus_minus_id) { // +/- : toggles sign of current number
                // Toggles the sign of the trailing number; an expression of "0" or nothing is left
                // alone.
                if (!input_expr.isEmpty() && !input_expr.equals("0")) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - before: " + input_expr);
                    // Find the last number in the expression
                    int lastNumStart = input_expr.length();
                    for (int i = input_expr.length() - 1; i >= 0; i--) {
                        char ch = input_expr.charAt(i);
                        // Walks back over digits, '.', 'E'/'e', and a sign that directly follows
                        // 'E'/'e', so "1.5E+10" is taken as one number.
                        if (Character.isDigit(ch) || ch == '.' || ch == 'E' || ch == 'e') {
                            lastNumStart = i;
                        } else if ((ch == '+' || ch == '-') && i > 0 &&
                                   (input_expr.charAt(i - 1) == 'E' || input_expr.charAt(i - 1) == 'e')) {
                            lastNumStart = i;
                        } else {
                            break;
                        }
                    }

                    // When the expression does not end in a number, for example "(3+4)", nothing
                    // changes and no history is recorded.
                    if (lastNumStart < input_expr.length()) {
                        char operatorBefore = (lastNumStart - 1 >= 0) ? input_expr.charAt(lastNumStart - 1) : 0;

                        // Examples: "12+34" becomes "12-34" and "12-34" becomes "12+34", by
                        // swapping the operator instead of inserting a sign.
                        if (operatorBefore == '+') {
                            // Change + to -
                            input_expr = input_expr.substring(0, lastNumStart - 1) + "-" + input_expr.substring(lastNumStart);
                            Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - toggled + to -");
                        } else if (operatorBefore == '-') {
                            // Change - to +
                            input_expr = input_expr.substring(0, lastNumStart - 1) + "+" + input_expr.substring(lastNumStart);
                            Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - toggled - to +");
                        } else if (operatorBefore == '×' || operatorBefore == '÷') {
                            // Examples: "6×5" becomes "6×-5" via formatResult(-5.0) = "-5"; "6×-5"
                            // is not reached here because the scan stops at '-', which then takes
                            // the branch above.
                            String prefix = input_expr.substring(0, lastNumStart);
                            String numberStr = input_expr.substring(lastNumStart);
                            try {
                                double num = Double.parseDouble(numberStr);
                                double newValue = -num;
                                input_expr = prefix + formatResult(newValue);
                                Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - changed number sign");
                            } catch (NumberFormatException e) {
                                if (numberStr.startsWith("-")) {
                                    input_expr = prefix + numberStr.substring(1);
                                } else {
                                    input_expr = prefix + "-" + numberStr;
                                }
                            }
                        } else {
                            // No operator before the number (first number or after "(" etc.)
                            String prefix = input_expr.substring(0, lastNumStart);
                            String numberStr = input_expr.substring(lastNumStart);
                            try {
                                double num = Double.parseDouble(numberStr);
                                double newValue = -num;
                                input_expr = prefix + formatResult(newValue);
                                Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - changed first number sign");
                            } catch (NumberFormatException e) {
                                if (numberStr.startsWith("-")) {
                                    input_expr = prefix + numberStr.substring(1);
                                } else {
                                    input_expr = prefix + "-" + numberStr;
                                }
                            }
                        }
                        setCalcText(formatInputExpression(input_expr));
                        Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - after: " + input_expr);
                        saveHistory("+/-");
                    }
                } else if (input_expr.equals("0")) {
                    // If it's just 0, don't do anything
                    Logger.d(LOG_TAG1, LOG_TAG2, "+/- button - ignored (zero)");
                }
            } else if (id == R.id.Btn_3_root_x) {
                show("∛(");
            } else if (id == R.id.Btn_y_root_x) {
                // Uses the current expression as the root index y. An empty expression does
                // nothing.
                if (!input_expr.isEmpty()) {
                    String tmp_expr = "";
                    // A plain number such as "3" or "-2.5" is used as typed; anything else is
                    // evaluated first, directly from input_expr without the trimming and bracket
                    // closing parseMath applies.
                    if (input_expr.matches("-?\\d+\\.?\\d*")) {
                        tmp_expr = input_expr;
                    } else {
                        try {
                            // 수식을 계산하고 결과를 사용
                            double exprResult = evaluateScientificExpression(
                                    expressionConverter.convertScientificExpression(input_expr));
                            // Example: "1+2" evaluates to 3.0, formatted as "3", so the expression
                            // becomes "³√" and the next input is the radicand.
                            tmp_expr = formatResult(exprResult);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, "y√x: failed to evaluate y expression", e);
                            Toast.makeText(requireActivity(), "Calculation error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    String superscriptExpr = toSuperscript(tmp_expr);
                    // Cleared first so show() sees an empty expression and inserts no ×.
                    reset();
                    show(superscriptExpr + "√");
                }
            } else if (id == R.id.Btn_one_by_x_id) {
                // Wraps the whole current expression, for example "2+3" becomes "1÷(2+3)".
                String currentExpr = input_expr;
                reset();
                show("1÷(" + currentExpr + ")");
            } else if (id == R.id.Btn_l_b) {
                show("(");
            } else if (id == R.id.Btn_r_b) {
                show(")");
            } else if (id == R.id.Btn_log_id) {
                // Show log( for common logarithm
                show("log(");
            } else if (id == R.id.Btn_10_x_id) {
                // 10^x - activate power mode with base 10
                Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - 10^x button pressed, activating power mode");
                // "10" is appended before power mode is switched on, so show() treats it as
                // ordinary input, including the implicit × after a superscript. The digits that
                // follow then form the exponent. After a plain digit a × is put in front.
                show(!input_expr.isEmpty() && Character.isDigit(input_expr.charAt(input_expr.length() - 1)) ? "×10" : "10");
                // Set after show(), so the "10" itself goes in as ordinary text.
                powerMode = true;
                powerBase = "10";
                powerExponent.setLength(0);
            } else if (id == R.id.Btn_pi_id) {
                show("π");
            } else if (id == R.id.Btn_n_fact) {
                show("!");
            } else if (id == R.id.Btn_x_y) {
                // x^y - activate power mode with base in superscript
                Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - x^y button pressed, current value: " + input_expr);
                // Appended before power mode is switched on; 'ʸ' counts as a letter, so show()
                // would otherwise end an active power mode. Example: "5" gives "5ʸ", then 3 gives
                // "5³".
                show("ʸ");
                powerMode = true;
                powerBase = "";
                powerExponent.setLength(0);
                Logger.d(LOG_TAG1, LOG_TAG2, "operation_click() - x^y power mode activated");
            } else if (id == R.id.Btn_mod_id) {
                showModOperator();
            } else if (id == R.id.Btn_sin_id) {
                show("sin(");
            } else if (id == R.id.Btn_cos_id) {
                show("cos(");
            } else if (id == R.id.Btn_tan_id) {
                show("tan(");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }


    public void mem_click(View v) {
        Logger.d(LOG_TAG1, LOG_TAG2, "mem_click()");

        runVibrate();
        try {
            int id = v.getId();
            // Store reads the value from the display text, not from input_expr, after turning
            // locale formatting back into a plain number.
            if (id == R.id.Btn_ms_id) {
                saveHistory("MS");
                String currentValue = getRealNumber(getCalcText());
                Logger.d(LOG_TAG1, LOG_TAG2, "MS - saving value: " + currentValue);
                
                try {
                    // Rejects displays that are not a single number, such as "2×3", by throwing
                    // NumberFormatException into the catch below.
                    checkDisplayNumber(currentValue);
                    // A second check: the converted text must also parse as a double before it is
                    // stored.
                    Double.parseDouble(currentValue); // Validate it's a number
                    memoryManager.setMemoryValue(currentValue);
                    updateMemoryDisplay();
                    Logger.d(LOG_TAG1, LOG_TAG2, "MS - saved successfully");
                } catch (NumberFormatException e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, "MS - invalid number: " + currentValue);
                    Toast.makeText(requireContext(), "Invalid number", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.Btn_mr_id) {
                saveHistory("MR");
                // An empty memory value means nothing is stored, and MR then only logs.
                String memValue = memoryManager.getMemoryValue();
                Logger.d(LOG_TAG1, LOG_TAG2, "MR - recalling value: " + memValue);
                
                if (!memValue.isEmpty()) {
                    // Check if we should replace current value or append
                    // If the expression is a single number or empty, replace
                    // Otherwise append
                    if (input_expr.matches("-?\\d+\\.?\\d*") || input_expr.isEmpty() || getCalcText().equals("0")) {
                        // Replace current number/clear
                        reset();
                        // Replaces a plain number, an empty expression or a "0" display, for
                        // example "7" with memory "42" gives "42".
                        show(memValue);
                        Logger.d(LOG_TAG1, LOG_TAG2, "MR - replaced with: " + memValue);
                    } else {
                        // Append to expression
                        if (memValue.startsWith("-")) {
                            // Negative values are bracketed when appended, so "5×" with memory
                            // "-3" gives "5×(-3)" instead of "5×-3".
                            show("(" + memValue + ")");
                        } else {
                            show(memValue);
                        }
                        Logger.d(LOG_TAG1, LOG_TAG2, "MR - added to expression: " + memValue);
                    }
                } else {
                    Logger.d(LOG_TAG1, LOG_TAG2, "MR - no memory value to recall");
                }
            } else if (id == R.id.Btn_mc_id) {
                saveHistory("MC");
                // After clearing, the memory label is emptied by updateMemoryDisplay when the
                // manager reports no display value.
                memoryManager.clearMemory();
                updateMemoryDisplay();
                Logger.d(LOG_TAG1, LOG_TAG2, "MC - memory cleared");
            } else if (id == R.id.Btn_m_plus_id) {
                saveHistory("M+");
                String currentValue = getRealNumber(getCalcText());
                Logger.d(LOG_TAG1, LOG_TAG2, "M+ - adding value: " + currentValue);
                
                try {
                    checkDisplayNumber(currentValue);
                    // Uses the same display-to-number checks as MS before adding to the stored
                    // value.
                    memoryManager.memoryAdd(currentValue);
                    updateMemoryDisplay();
                    Logger.d(LOG_TAG1, LOG_TAG2, "M+ - memory updated successfully");
                } catch (NumberFormatException e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, "M+ - invalid number: " + currentValue);
                    Toast.makeText(requireContext(), "Invalid number", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.Btn_m_minus_id) {
                saveHistory("M-");
                String currentValue = getRealNumber(getCalcText());
                Logger.d(LOG_TAG1, LOG_TAG2, "M- - subtracting value: " + currentValue);
                
                try {
                    checkDisplayNumber(currentValue);
                    // Same validation as M+, then the value is subtracted from memory.
                    memoryManager.memorySubtract(currentValue);
                    updateMemoryDisplay();
                    Logger.d(LOG_TAG1, LOG_TAG2, "M- - memory updated successfully");
                } catch (NumberFormatException e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, "M- - invalid number: " + currentValue);
                    Toast.makeText(requireContext(), "Invalid number", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    private void inputPercent() {
        try {
            // Percent ends any power mode first, so "10³" then % does not treat later digits as
            // exponent.
            powerMode = false;
            powerBase = "";
            powerExponent.setLength(0);

            // Shows a hint when there is no number to take the percent of.
            if (input_expr.isEmpty() || input_expr.equals("0")) {
                Toast.makeText(mContext, getString(R.string.text_error_percent_needs_number), Toast.LENGTH_SHORT).show();
                return;
            }

            char lastChar = input_expr.charAt(input_expr.length() - 1);
            // A second % in a row is ignored.
            if (lastChar == '%') {
                return;
            }

            // Only allow % after a number or closing parenthesis
            if (Character.isDigit(lastChar) || lastChar == ')') {
                // Just append % to the expression without converting
                input_expr += "%";

                // Example: "50" becomes "50%" and "(2+3)" becomes "(2+3)%"; the percent is kept in
                // the text and evaluated later by the converter and evaluator.
                saveHistory("%");
                setCalcText(formatInputExpression(input_expr));
                Logger.d(LOG_TAG1, LOG_TAG2, "inputPercent() - added % : " + input_expr);
            } else {
                Toast.makeText(mContext, getString(R.string.text_error_percent_needs_number), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    private void showModOperator() {
        // Like showOperator, mod continues from a shown result and ends power mode.
        afterEquals = false;
        powerMode = false;
        powerBase = "";
        powerExponent.setLength(0);

        // mod needs a left operand; on an empty or "0" expression the tap is ignored.
        if (input_expr.isEmpty() || input_expr.equals("0")) {
            return;
        }

        char lastChar = input_expr.charAt(input_expr.length() - 1);
        
        // Replace last operator if it's a basic operator
        if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷') {
            // A trailing basic operator is swapped, for example "7+" becomes "7 mod ".
            input_expr = input_expr.substring(0, input_expr.length() - 1) + " mod ";
            Logger.d(LOG_TAG1, LOG_TAG2, "showModOperator() - replaced operator : " + input_expr);
        } else {
            // Append " mod " with spaces
            if (!input_expr.endsWith(" mod ")) {
                // The spaces mark the operator so backspace, showOperator and parseMath can
                // recognise and remove " mod " as one token.
                input_expr += " mod ";
                Logger.d(LOG_TAG1, LOG_TAG2, "showModOperator() - added mod : " + input_expr);
            } else {
                // Pressing mod twice changes nothing and records no history.
                return;
            }
        }

        saveHistory(" mod ");
        setCalcText(formatInputExpression(input_expr));
    }

    private void showUserGuideDialog() {
        try {
            // HTML 내용을 담을 ScrollView 생성 (긴 내용 대응)
            ScrollView scrollView = new ScrollView(requireContext());
            // The scroll view lets a long guide fit the dialog; padding is converted from dp so it
            // scales with screen density.
            scrollView.setPadding(dpToPx(8), dpToPx(16), dpToPx(8), dpToPx(16));

            TextView contentTextView = new TextView(requireContext());
            // Fixed dark grey text, independent of the calculator theme.
            contentTextView.setTextColor(0xFF212121);
            contentTextView.setTextSize(14);
            contentTextView.setLineSpacing(dpToPx(4), 1.0f);

            // HTML 텍스트를 Spanned로 변환
            contentTextView.setText(Html.fromHtml(getString(R.string.text_guide_content), Html.FROM_HTML_MODE_LEGACY));

            scrollView.addView(contentTextView);

            // AlertDialog 생성 및 표시
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.text_guide_title)
                    .setView(scrollView)
                    .setPositiveButton(R.string.text_close, null)
                    .show();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * dp를 px로 변환하는 메서드
     */
    private int dpToPx(int dp) {
        // Truncates toward zero: on a density of 2.75, 8dp gives 22px and 4dp gives 11px.
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void reset() {
        Logger.d(LOG_TAG1, LOG_TAG2, "reset()");
        // Leaves power mode, afterEquals and txtStack untouched; callers that need those cleared
        // do it themselves.
        input_expr = "";
        setCalcText("0");
    }

    private String reverseString(String input) {
        return new StringBuilder(input).reverse().toString();
    }

    private boolean lastNumberHasDecimal() {
        // Scans back from the end over digits only; "3.52" returns true, "3.5+2" returns false,
        // and an empty expression returns false.
        if (input_expr.isEmpty()) return false;

        // Find the last number before cursor
        for (int i = input_expr.length() - 1; i >= 0; i--) {
            char ch = input_expr.charAt(i);
            if (ch == '.') {
                return true;
            }
            if (!Character.isDigit(ch)) {
                // Hit operator or parenthesis, last number has no decimal
                break;
            }
        }
        return false;
    }

    private String removeLeadingZeros(String str) {
        // Delegates to the shared LocaleNumberFormatter.
        return formatter.removeLeadingZeros(str);
    }

    /**
     * 현재 수식 끝(마지막 숫자)의 선행 0을 제거
     * 예: "02" → "2", "0.5" → "0.5" (소수점은 보호), "(02)" → "(2)"
     * Scientific Calculator: cos, sin, tan 등 함수 내부의 선행 0 제거에도 작동
     */
    private String removeLeadingZerosFromLastNumber(String expression) {
        // Works only on the number at the very end of the expression; everything before it is
        // returned unchanged.
        if (expression.isEmpty()) return expression;

        // 뒤에서부터 검색하여 마지막 숫자 부분 찾기
        int i = expression.length() - 1;
        // An expression ending in an operator, bracket or letter is returned as is.
        if (!Character.isDigit(expression.charAt(i))) {
            return expression; // 숫자로 끝나지 않으면 그대로 반환
        }

        // 마지막 숫자의 시작 위치 찾기
        int numberStart = i;
        boolean hasDecimal = false;

        // Collects the trailing run of digits and '.', stopping at the first other character.
        for (; i >= 0; i--) {
            char ch = expression.charAt(i);
            if (Character.isDigit(ch)) {
                numberStart = i;
            } else if (ch == '.') {
                hasDecimal = true;
                numberStart = i;
            } else {
                break; // 연산자나 괄호 만나면 멈춤
            }
        }

        // 소수점이 있으면 처리하지 않음 (예: "0.5", "02.0" → 소수점 보호)
        if (hasDecimal) {
            return expression;
        }

        // 마지막 숫자 부분만 추출
        String lastNumber = expression.substring(numberStart);

        // 0만 있으면 제거
        if (lastNumber.equals("0") || lastNumber.matches("0+")) {
            // A run of only zeros is dropped entirely, for example "5+00" becomes "5+", so the
            // digit about to be appended takes its place.
            return expression.substring(0, numberStart);
        }

        // 선행 0 제거
        String cleaned = removeLeadingZeros(lastNumber);

        if (!cleaned.equals(lastNumber)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "removeLeadingZerosFromLastNumber() - " + lastNumber + " → " + cleaned);
        }

        // Only the trailing number is cleaned; the rest of the expression is reattached in front
        // of it.
        return expression.substring(0, numberStart) + cleaned;
    }

    /**
     * 지수(exponent) 부분의 선행 0만 제거
     * 예: "⁰³" → "³"
     * 중요: 숫자 부분만 추출하고, 연산자(+-×÷)는 이미 상위에서 처리될 것이므로
     *        superscript와 superscript minus(⁻)만 처리
     */
    private String removeSuperscriptLeadingZeros(String expression) {
        // The superscript counterpart of removeLeadingZerosFromLastNumber, used before each
        // non-zero exponent digit.
        if (expression.isEmpty()) return expression;

        // 마지막 문자가 unicode superscript인지 확인 (뒤에서부터 처리)
        String superscriptChars = "⁰¹²³⁴⁵⁶⁷⁸⁹⁻";
        char lastChar = expression.charAt(expression.length() - 1);

        // superscript 문자로 끝나지 않으면 그대로 반환
        if (superscriptChars.indexOf(lastChar) < 0) {
            // An expression ending in a normal character, or in the middle dot, is left alone.
            return expression;
        }

        // 마지막 superscript 숫자 부분만 추출 (connected superscript 연속 문자만)
        int numberStart = expression.length() - 1;

        // The run includes superscript digits, '⁻' and the middle dot, so a whole exponent such as
        // "⁻²" is taken together.
        for (int i = expression.length() - 1; i >= 0; i--) {
            char ch = expression.charAt(i);
            if ((superscriptChars + "\u00b7").indexOf(ch) >= 0) {  // 숫자, minus 또는 점(·)
                numberStart = i;
            } else {
                // superscript가 아닌 문자를 만나면 중단
                break;
            }
        }

        String lastNumber = expression.substring(numberStart);

        // 모두 0이면 제거
        if (lastNumber.equals("⁰") || lastNumber.matches("⁰+")) {
            // Example: "10⁰⁰" becomes "10", and the next digit then becomes the first exponent
            // digit.
            return expression.substring(0, numberStart);
        }

        // 소수점을 포함한 superscript는 처리하지 않음
        if (lastNumber.contains("\u00b7")) {
            return expression;  // superscript 지수는 변경하지 않음
        }

        // 선행 ⁰ 제거
        String cleaned = lastNumber.replaceFirst("^⁰+", "");

        if (!cleaned.equals(lastNumber)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "removeSuperscriptLeadingZeros() - " + lastNumber + " → " + cleaned);
        }

        // Example: "2⁰³" becomes "2³"; a run starting with '⁻' is unchanged because the pattern
        // only removes zeros at the very start.
        return expression.substring(0, numberStart) + cleaned;
    }

    private void showOperator(String op) {
        // The user continues editing the expression after a result
        afterEquals = false;
        // Cancel power mode if operator is pressed
        powerMode = false;
        // Leaving power mode means the next digits are ordinary numbers again.
        powerBase = "";
        powerExponent.setLength(0);

        if (input_expr.isEmpty()) {
            // Allow minus sign at the beginning for negative numbers
            if (op.equals("-")) {
                // Only '-' may start an expression, as the sign of the first number; +, × and ÷ on
                // an empty expression do nothing.
                input_expr = "-";
            } else {
                return; // Don't allow other operators at the start
            }
        } else {
            char lastChar = input_expr.charAt(input_expr.length() - 1);

            // Prevent operator right after opening parenthesis (except minus for negative numbers)
            if (lastChar == '(') {
                // After '(' only '-' is accepted, for a negative number inside the bracket.
                if (op.equals("-")) {
                    input_expr += op;
                } else {
                    return; // Don't allow + × ÷ right after (
                }
            }
            // Check if last was mod operator
            else if (input_expr.endsWith(" mod ")) {
                // A pending " mod " is replaced, for example "7 mod " with + becomes "7+".
                input_expr = input_expr.substring(0, input_expr.length() - 5) + op;
            }
            // Always replace last operator with new one, regardless of operator type
            else if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷') {
                // Example: "7+" with × becomes "7×", so two operators never stand side by side.
                input_expr = input_expr.substring(0, input_expr.length() - 1) + op;
            } else {
                // After a number, ')', a superscript or '%' the operator is appended, for example
                // "7" becomes "7+".
                input_expr += op;
            }
            Logger.d(LOG_TAG1, LOG_TAG2, "showOperator() - result : " + input_expr);
        }

        // Reached only when the expression changed; early returns above record nothing.
        saveHistory(op);
        setCalcText(formatInputExpression(input_expr));
    }

    private String getRealNumber(String _txt) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getRealNumber() input: " + _txt);
        // Converts display text with locale separators back into the plain internal number form
        // used by the memory keys.
        String result = formatter.getRealNumber(_txt);
        Logger.d(LOG_TAG1, LOG_TAG2, "getRealNumber() output: " + result);
        return result;
    }

    /**
     * getRealNumber strips operators, so MS, M+ and M- check that their value formats back to the
     * display text: "2×3" or "sin(30" throws here instead of giving 23 or 30.
     */
    private void checkDisplayNumber(String number) {
        // The value must format back to exactly the display text; throwing NumberFormatException
        // lets each memory branch's own catch show "Invalid number".
        if (!formatNumber(number).equals(getCalcText())) {
            throw new NumberFormatException(getCalcText());
        }
    }

    private String getGroupingNumber(String _txt) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getGroupingNumber() _txt :" + _txt);
        // Null or empty input shows as "0".
        if (_txt == null || _txt.isEmpty()) {
            return "0";
        }
        String returnValue = _txt;
        // Strings with an exponent marker are returned as is, because locale grouping would split
        // the mantissa from the exponent.
        if (!_txt.contains("E") && !_txt.contains("e")) {
            returnValue = formatter.toLocale(_txt).replace("\u200e", "");
            Logger.d(LOG_TAG1, LOG_TAG2, "getGroupingNumber() returnValue: " + returnValue);
        }
        return returnValue;
    }

    private String getCalcText() {
        // Strips the left-to-right mark added by setCalcText so comparisons and number conversion
        // see only the visible text.
        return txtCalc.getText().toString().replace("\u200e", "");
    }

    private void setCalcText(String buchstabe) {
        // The display is never left blank; null or empty becomes "0".
        if (buchstabe == null || buchstabe.isEmpty()) {
            buchstabe = "0";
        }
        buchstabe = buchstabe.replace("\u200e", "");
        // Any existing marks are removed first so they do not accumulate, then one left-to-right
        // mark (U+200E) is put in front so the expression reads left to right under right-to-left
        // locales.
        txtCalc.setText("\u200e" + buchstabe);
    }

    private void setStackText(String buchstabe) {
        // An empty or null argument empties the stack line instead of showing "0".
        if (buchstabe == null || buchstabe.isEmpty()) {
            txtStack.setText("");
        } else {
            buchstabe = buchstabe.replace("\u200e", "");
            txtStack.setText("\u200e" + buchstabe);
        }
    }

    private void updateMemoryDisplay() {
        try {
            // Shows the memory label followed by the manager's display value, or nothing when
            // memory is empty; any failure also empties the label.
            String displayValue = memoryManager.getDisplayValue();
            if (!displayValue.isEmpty()) {
                txtMemory.setText(getString(R.string.text_memory) + " " + displayValue);
            } else {
                txtMemory.setText("");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            txtMemory.setText("");
        }
    }

    /**
     * 계산 결과를 과학 계산기 히스토리에 저장
     */
    private void saveScientificHistory(String expr, String result) {
        // Errors while saving are only logged, so a failed history write never affects the shown
        // result.
        try {
            // 결과는 실제값으로 변환하여 저장
            String realHistory = convertExpressionToInternal(expr) + " = " + getRealNumber(result);
            // preferenceCalcScientificHistoryData 먼저 기존값으로 읽기
            preferenceCalcScientificHistoryData = prefsDefault.getString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA", "");
            // The stored history is re-read just before writing so entries added elsewhere are
            // kept; the new entry is prepended, so the newest comes first, separated by "<br /><br
            // />".
            SharedPreferences.Editor editor = prefsDefault.edit();
            editor.putString("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA",
                realHistory + "<br /><br />" + preferenceCalcScientificHistoryData);
            editor.apply();
            Logger.d(LOG_TAG1, LOG_TAG2, "saveScientificHistory() - saved (internal): " + realHistory);
            // The history widget reloads its list for the new entry.
            requireContext().sendBroadcast(new Intent("com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH", null, requireContext(), WidgetProvider01.class));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 수식을 숫자 부분과 그 외 문자로 나누어 다시 조립
     */
    private String convertExpressionToInternal(String expr) {
        // Null or empty input is returned as is.
        if (expr == null || expr.isEmpty()) {
            return expr;
        }

        StringBuilder result = new StringBuilder();
        StringBuilder currentNumber = new StringBuilder();

        // Walks the expression once, gathering digits and '.' into currentNumber and flushing it
        // whenever another character appears.
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);

            if (Character.isDigit(ch) || ch == '.') {
                // 숫자나 소수점 문자 수집
                currentNumber.append(ch);
            } else {
                // 숫자가 아닌 문자를 만남
                if (currentNumber.length() > 0) {
                    // 지금까지 모은 숫자 추가
                    result.append(currentNumber.toString());
                    currentNumber.setLength(0);
                }
                result.append(ch);
            }
        }

        // 마지막 숫자 처리
        if (currentNumber.length() > 0) {
            result.append(currentNumber.toString());
        }

        return result.toString();
    }

    private double correctFloatingPointError(double value) {
        // 부동소수점 미세 오류 범위 (1e-12)
        double epsilon = 1e-12;

        // 값이 매우 작으면 0으로 처리
        if (Math.abs(value) < epsilon) {
            // Values within 1e-12 of zero become exactly 0.0; for example cos(90°) computed as
            // about 6.1e-17 shows as 0.
            return 0.0;
        }

        // 일반적인 삼각함수/지수함수 결과값들을 미리 정의
        double[] commonValues = {
            0.0,           // sin(0), cos(π/2) 등
            0.5,           // sin(30°), cos(60°) 등
            -0.5,
            1.0,           // sin(90°), cos(0) 등
            -1.0,
            Math.sqrt(2)/2,                    // sin(45°), cos(45°)
            -Math.sqrt(2)/2,
            Math.sqrt(3)/2,                    // sin(60°)
            -Math.sqrt(3)/2,
            Math.sqrt(3),                      // tan(60°)
            -Math.sqrt(3),
            1.0/Math.sqrt(3),                  // tan(30°)
            -1.0/Math.sqrt(3)
        };

        // 값이 commonValues와 epsilon 이내 차이면 해당 값으로 보정
        for (double common : commonValues) {
            // Example: sin(30°) computed as 0.49999999999999994 is within 1e-12 of 0.5 and returns
            // 0.5.
            if (Math.abs(value - common) < epsilon) {
                return common;
            }
        }

        // 정수에 매우 가까우면 정수로 반환
        double rounded = Math.round(value);
        // Example: 2.9999999999999996 rounds to 3.0 and the difference is under 1e-12, so 3.0 is
        // returned.
        if (Math.abs(value - rounded) < epsilon) {
            return rounded;
        }

        // 0.5 배수에 매우 가까우면 보정
        double halfRounded = Math.round(value * 2) / 2.0;
        // Example: 2.5000000000001 doubles to 5.0000000000002, rounds to 5, halves to 2.5, and the
        // difference of 1e-13 is under epsilon.
        if (Math.abs(value - halfRounded) < epsilon) {
            return halfRounded;
        }

        return value;
    }

    private String formatResult(double result) {
        // NaN shows "Error" and an infinity shows "Number too large"; both strings are then placed
        // in input_expr by parseMath.
        if (Double.isNaN(result)) {
            return "Error";
        } else if (Double.isInfinite(result)) {
            return "Number too large";
        }

        // Rounding away floating-point noise first lets results like 2.9999999999999996 take the
        // whole-number path below.
        result = correctFloatingPointError(result);

        // Whole values in long range print without a decimal point, for example 12.0 gives "12".
        // 1e20 fails the (long) round-trip and goes to the BigDecimal path, giving
        // "100000000000000000000".
        if (result == (long)result && Math.abs(result) < Long.MAX_VALUE) {
            String resultStr = String.valueOf((long)result);
            return resultStr;
        } else {
            try {
                BigDecimal bd = BigDecimal.valueOf(result);
                // Rounds to 10 decimal places half-up, so 1/3 gives "0.3333333333" and 2.50 gives
                // "2.5" after trailing zeros are stripped.
                bd = bd.setScale(10, RoundingMode.HALF_UP);

                // A value that rounds to zero at 10 places, such as 1e-11, would print as "0E-10",
                // so it is replaced by a plain zero.
                if (bd.signum() == 0) {
                    bd = new BigDecimal(BigInteger.ZERO, 0);
                } else {
                    bd = bd.stripTrailingZeros();
                }

                return bd.toPlainString();
            } catch (Exception e) {
                // Fallback for very large/small numbers
                DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
                // US symbols keep '.' as the decimal point, matching the internal form used
                // everywhere else.
                DecimalFormat df = new DecimalFormat("#.##########", symbols);
                return df.format(result);
            }
        }
    }

    /**
     * 과학 계산기 표현식 평가
     */
    private double evaluateScientificExpression(String expression) throws Exception {
        Logger.d(LOG_TAG1, LOG_TAG2, "evaluateScientificExpression() - Starting evaluation of: " + expression);
        // A new evaluator is built for each call with the current angle mode; its exceptions
        // propagate to the caller's catch.
        ScientificExpressionEvaluator evaluator = new ScientificExpressionEvaluator(expression, isDegreeMode);
        double result = evaluator.evaluate();
        Logger.d(LOG_TAG1, LOG_TAG2, "evaluateScientificExpression() - Evaluation result: " + result);
        return result;
    }

    private String formatInputExpression(String expr) {
        // Empty and "0" need no formatting.
        if (expr.isEmpty() || expr.equals("0")) {
            return expr;
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "formatInputExpression() input: " + expr);

        try {
            StringBuilder result = new StringBuilder();
            StringBuilder currentNumber = new StringBuilder();
            boolean hasPoint = false;

            for (int i = 0; i < expr.length(); i++) {
                char c = expr.charAt(i);

                // Splits the expression into number runs (digits plus at most one '.') and other
                // characters; each run goes through formatNumber, the rest is copied verbatim.
                if (Character.isDigit(c)) {
                    currentNumber.append(c);
                } else if (c == '.' && !hasPoint) {
                    // A second '.' in the same run is not part of the number; it ends up copied as
                    // an ordinary character.
                    currentNumber.append(c);
                    hasPoint = true;
                } else {
                    // Example: "1234.5+6" yields formatNumber("1234.5"), then "+", then
                    // formatNumber("6").
                    if (currentNumber.length() > 0) {
                        String numStr = currentNumber.toString();
                        String formatted = formatNumber(numStr);
                        Logger.d(LOG_TAG1, LOG_TAG2, "formatInputExpression() - Formatting number: " + numStr + " -> " + formatted);
                        result.append(formatted);
                        currentNumber.setLength(0);
                        hasPoint = false;
                    }
                    result.append(c);
                }
            }

            // Flushes a number at the very end of the expression, the usual case while typing.
            if (currentNumber.length() > 0) {
                String numStr = currentNumber.toString();
                String formatted = formatNumber(numStr);
                result.append(formatted);
            }

            String output = result.toString();
            // Restores commas that parseMath protected in function arguments so the stack line
            // shows them normally.
            output = output.replace("##COMMA##", ",");
            Logger.d(LOG_TAG1, LOG_TAG2, "formatInputExpression() output: " + output);

            return output;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            // On any formatting failure the raw expression is shown rather than nothing.
            return expr;
        }
    }

    /**
     * Format a number for display by converting exponent notation to plain number and applying grouping separator
     * Example: "1.5E+10" -> "15,000,000,000" (or locale-specific format)
     */
    private String formatNumber(String numStr) {
        // Empty input is returned unchanged.
        if (numStr.isEmpty()) {
            return numStr;
        }

        try {
            String processedNum = numStr;

            // Convert exponent notation to plain number format if present
            if (numStr.contains("E") || numStr.contains("e")) {
                try {
                    // Use BigDecimal to preserve precision and avoid scientific notation
                    BigDecimal bd = new BigDecimal(numStr);
                    // Example: "1.5E+10" becomes "15000000000" before locale grouping; if
                    // BigDecimal cannot parse it, the original string continues to toLocale.
                    processedNum = bd.toPlainString();
                    Logger.d(LOG_TAG1, LOG_TAG2, "formatNumber() - Converted exponent: " + numStr + " -> " + processedNum);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            // LocaleNumberFormatter를 사용하여 숫자 포맷팅
            String formatted = formatter.toLocale(processedNum);
            // The formatter's left-to-right marks are removed because setCalcText adds a single
            // one for the whole display.
            formatted = formatted.replace("\u200e", "");
            return formatted;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            // On failure the unformatted number is shown.
            return numStr;
        }
    }

    public void parseMath() {
        Logger.d(LOG_TAG1, LOG_TAG2, "parseMath() - input_expr : " + input_expr);
        try {
            Logger.d(LOG_TAG1, LOG_TAG2, "========== parseMath START ==========");
            Logger.d(LOG_TAG1, LOG_TAG2, "Original input_expr: " + input_expr);

            // Angle mode 설정 적용
            expressionConverter.setDegreeMode(isDegreeMode);

            // All cleaning works on a copy; input_expr itself is only replaced once evaluation has
            // succeeded.
            String workingExpr = input_expr;

            // 그룹 구분자가 콤마이면 함수 인자의 콤마를 보호
            if (mGroupSeperator != null && mGroupSeperator.equals(",")) {
                // When ',' is the grouping separator, commas separating function arguments such as
                // gcd(4,6) are swapped for a placeholder so they are not taken for grouping; the
                // placeholder is turned back into ',' for display.
                workingExpr = expressionConverter.protectFunctionCommas(input_expr);
                Logger.d(LOG_TAG1, LOG_TAG2, "After protecting function commas: " + workingExpr);
            }
            
            // Handle trailing mod operator by removing it
            if (workingExpr.endsWith(" mod ")) {
                // A trailing " mod " has no right operand, so it is dropped: "7 mod " evaluates as
                // "7".
                workingExpr = workingExpr.substring(0, workingExpr.length() - 5);
                Logger.d(LOG_TAG1, LOG_TAG2, "removed trailing mod operator");
            }
            // Remove single trailing math operators
            if (!workingExpr.isEmpty()) {
                // A single trailing +, -, × or ÷ is dropped, so "5+" evaluates as "5"; a '%' after
                // a digit or ')' is kept.
                char lastChar = workingExpr.charAt(workingExpr.length() - 1);
                // 끝에 남은 연산자는 제거 (단, 숫자나 ) 뒤의 %는 예외)
                if (lastChar == '%' && workingExpr.length() >= 2) {
                    char secondToLast = workingExpr.charAt(workingExpr.length() - 2);
                    if (Character.isDigit(secondToLast) || secondToLast == ')') {
                        // 숫자 뒤의 퍼센트이므로 제거하지 않음
                    } else {
                        if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷') {
                            workingExpr = workingExpr.substring(0, workingExpr.length() - 1);
                            Logger.d(LOG_TAG1, LOG_TAG2, "removed trailing operator : " + lastChar);
                        }
                    }
                } else if (lastChar == '+' || lastChar == '-' || lastChar == '×' || lastChar == '÷') {
                    workingExpr = workingExpr.substring(0, workingExpr.length() - 1);
                    Logger.d(LOG_TAG1, LOG_TAG2, "removed trailing operator : " + lastChar);
                }
            }

            // 자동으로 닫히지 않은 괄호 추가
            String exprWithClosedParens = expressionConverter.autoCloseParentheses(workingExpr);
            // Unclosed brackets are closed by the converter; this closed form is also what the
            // stack line and saved history show.
            Logger.d(LOG_TAG1, LOG_TAG2, "exprWithClosedParens : " + exprWithClosedParens);

            // 숫자 부분(음수 부호 포함)과 연산자를 분리하여 다시 조립
            String cleanExpr = extractAndConvertNumbers(exprWithClosedParens);
            // Characters keep their order; the pass groups number runs so each can be logged.
            Logger.d(LOG_TAG1, LOG_TAG2, "cleanExpr (after number conversion) : " + cleanExpr);

            // 과학 계산기 표현식 변환
            String evalExpr = expressionConverter.convertScientificExpression(cleanExpr);

            Logger.d(LOG_TAG1, LOG_TAG2, "evalExpr : " + evalExpr);

            // 표현식 평가
            double result = evaluateScientificExpression(evalExpr);

            Logger.d(LOG_TAG1, LOG_TAG2, "result : " + result);

            // The raw double is kept before any rounding for display.
            solution = result;

            // formatResult gives the plain internal string; getGroupingNumber adds locale grouping
            // for display, leaving exponent forms alone.
            String formattedResult = formatResult(result);
            String displayedResult = getGroupingNumber(formattedResult);

            // ##COMMA##를 ,로 복원하여 표시
            String displayExpr = exprWithClosedParens.replace("##COMMA##", ",");
            // Example: "2+3" shows on the stack line as "2+3 = 5", with both sides
            // locale-formatted.
            String stackTxt = formatInputExpression(displayExpr) + " = " + displayedResult;
            setStackText(stackTxt);
            // Saved before the display is reset; saveScientificHistory turns the result back into
            // plain form for storage.
            saveScientificHistory(displayExpr, displayedResult);

            // reset() clears the old expression, then the unformatted result becomes the new
            // input_expr so further operators can use it as the left operand.
            reset();

            input_expr = formatResult(result);
            // Marks the shown text as a result: a digit or '.' now starts a new expression.
            afterEquals = true;
            saveHistory(input_expr + "\n");

            // The display shows the grouped form while input_expr keeps the plain form.
            setCalcText(getGroupingNumber(input_expr));

            Logger.d(LOG_TAG1, LOG_TAG2, "Final displayed result: " + getGroupingNumber(input_expr));
            Logger.d(LOG_TAG1, LOG_TAG2, "========== parseMath END ==========");

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            Logger.d(LOG_TAG1, LOG_TAG2, "========== parseMath ERROR: " + e.getMessage() + " ==========");
            // On any evaluation error the message is shown and the expression is cleared; txtStack
            // keeps the previous successful line.
            Toast.makeText(requireActivity(), "Calculation error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            reset();
        }
    }

    private String extractAndConvertNumbers(String expr) {
        Logger.d(LOG_TAG1, LOG_TAG2, "extractAndConvertNumbers() input: " + expr);

        // 수식에서 숫자(음수 부호 포함)를 찾아 모으고
        // 연산자 등 그 외 문자는 그대로 보존

        StringBuilder result = new StringBuilder();
        StringBuilder currentNumber = new StringBuilder();

        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);

            // 숫자, 소수점 or 음수 부호 처리
            boolean isNumberChar = Character.isDigit(ch) || ch == '.';
            // A '-' counts as a sign only when no number is being collected and the previous
            // output character is not a digit: in "(-2)" it is a sign, in "3-2" it is subtraction
            // because "3" is still being collected.
            boolean isNegativeSign = ch == '-' && (currentNumber.length() == 0 && (result.length() == 0 || !Character.isDigit(result.charAt(result.length() - 1))));

            if (isNumberChar || isNegativeSign) {
                currentNumber.append(ch);
            } else {
                // 숫자가 아닌 문자를 만나면 현재 숫자 처리
                if (currentNumber.length() > 0) {
                    String numStr = currentNumber.toString();

                    Logger.d(LOG_TAG1, LOG_TAG2, "extractAndConvertNumbers() - Number (internal format): " + numStr);
                    // The collected number is appended unchanged, followed by the character that
                    // ended it.
                    result.append(numStr);
                    currentNumber.setLength(0);
                }
                result.append(ch);
            }
        }

        // 마지막 숫자 처리
        if (currentNumber.length() > 0) {
            result.append(currentNumber.toString());
        }

        String output = result.toString();
        Logger.d(LOG_TAG1, LOG_TAG2, "extractAndConvertNumbers() output: " + output);
        return output;
    }

    // region dialog helper methods for scientific

    /**
     * Set up a dialog button with click listener
     */
    private void setupDialogButton(View dialogView, int buttonId, String function, AlertDialog dialog) {
        // A layout without the given button is skipped rather than failing.
        Button button = dialogView.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(view -> runDialogFunction(function, dialog, view));
        }
    }

    /*************************************************
     * Dialog Functions
     ************************************************/

    /**
     * Show More Functions dialog with scientific calculator buttons
     */
    private void showMoreFunctionsDialog() {
        Logger.d(LOG_TAG1, LOG_TAG2, "showMoreFunctionsDialog()");
        runVibrate();

        // Inflate the dialog layout
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // No parent is given because the AlertDialog supplies the container for its custom view.
        View dialogView = inflater.inflate(R.layout.dialog_more_functions, null);

        // Create the AlertDialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
        dialogBuilder.setView(dialogView);
        AlertDialog dialog = dialogBuilder.create();

        // Set dialog background to transparent
        if (dialog.getWindow() != null) {
            // A transparent window lets the dialog layout's own background shape show without the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // Setup button handlers
        setupDialogButton(dialogView, R.id.btn_asin, "asin(", dialog);
        setupDialogButton(dialogView, R.id.btn_acos, "acos(", dialog);
        setupDialogButton(dialogView, R.id.btn_atan, "atan(", dialog);

        setupDialogButton(dialogView, R.id.btn_ln, "ln(", dialog);
        setupDialogButton(dialogView, R.id.btn_sinh, "sinh(", dialog);
        setupDialogButton(dialogView, R.id.btn_cosh, "cosh(", dialog);

        setupDialogButton(dialogView, R.id.btn_tanh, "tanh(", dialog);
        Button btnEx = dialogView.findViewById(R.id.btn_e_x);
        if (btnEx != null) {
            // e^x needs power mode, so it has its own handler instead of simply appending a token.
            btnEx.setOnClickListener(view -> activateEPowerMode(dialog, view));
        }
        setupDialogButton(dialogView, R.id.btn_abs, "abs(", dialog);

        setupDialogButton(dialogView, R.id.btn_npr, "P(", dialog);
        setupDialogButton(dialogView, R.id.btn_ncr, "C(", dialog);
        setupDialogButton(dialogView, R.id.btn_rand, "rand(", dialog);
        setupDialogButton(dialogView, R.id.btn_e, "e", dialog);

        setupDialogButton(dialogView, R.id.btn_gcd, "gcd(", dialog);
        setupDialogButton(dialogView, R.id.btn_lcm, "lcm(", dialog);
        setupDialogButton(dialogView, R.id.btn_comma, ",", dialog);

        setupDialogButton(dialogView, R.id.btn_round, "round(", dialog);
        setupDialogButton(dialogView, R.id.btn_floor, "floor(", dialog);
        setupDialogButton(dialogView, R.id.btn_ceil, "ceil(", dialog);

        // DEG/RAD toggle button - apply saved mode immediately
        Button btnDegRad = dialogView.findViewById(R.id.btn_deg_rad);
        // The label reflects the saved mode when the dialog opens; tapping it toggles the mode
        // without closing the dialog.
        btnDegRad.setText(isDegreeMode ? "DEG" : "RAD");
        btnDegRad.setOnClickListener(view -> toggleAngleMode(btnDegRad, view));

        // Every other button appends its token and closes the dialog through runDialogFunction.
        dialog.show();
    }

    /**
     * Run dialog function: append to display, then close dialog
     */
    private void runDialogFunction(String function, AlertDialog dialog, View view) {
        runVibrate();
        // The token goes through show(), so the usual × insertion after superscripts and
        // power-mode ending apply, for example "2³" then abs gives "2³×abs(".
        show(function);
        dialog.dismiss();
    }

    /**
     * Activate e^x power mode
     */
    private void activateEPowerMode(AlertDialog dialog, View view) {
        runVibrate();
        Logger.d(LOG_TAG1, LOG_TAG2, "e^x button pressed from dialog, activating power mode");
        // "e" is appended before power mode is switched on; as a letter it would otherwise end an
        // active power mode. Example: e^x then 2 gives "e²".
        show("e");
        powerMode = true;
        powerBase = "e";
        powerExponent.setLength(0);
        Logger.d(LOG_TAG1, LOG_TAG2, "e^x power mode activated");
        dialog.dismiss();
    }

    /**
     * Toggle angle mode (Degree/Radian)
     */
    private void toggleAngleMode(Button btnDegRad, View v) {
        runVibrate();
        // Flipping the field is enough for evaluation: parseMath passes it to the converter and
        // each new evaluator reads it.
        isDegreeMode = !isDegreeMode;
        btnDegRad.setText(isDegreeMode ? "DEG" : "RAD");

        // Save preference
        SharedPreferences.Editor editor = prefsDefault.edit();
        // Saved so getPreferences restores the mode on the next resume or view creation.
        editor.putBoolean("PREFERENCE_ANGLE_MODE", isDegreeMode);
        editor.apply();

        // Update txtCalcInfo
        updateAngleModeDisplay();

        String modeStr = isDegreeMode ? "Degree Mode" : "Radian Mode";
        Toast.makeText(requireContext(), modeStr, Toast.LENGTH_SHORT).show();
        Logger.d(LOG_TAG1, LOG_TAG2, "Angle mode changed to: " + (isDegreeMode ? "DEG" : "RAD"));
    }

    /**
     * Update angle mode display in txtCalcInfo
     */
    private void updateAngleModeDisplay() {
        if (txtCalcInfo != null) {
            // Shown in txtCalcInfo so the current angle unit is visible without opening the
            // dialog.
            String modeStr = isDegreeMode ? "DEG" : "RAD";
            txtCalcInfo.setText(modeStr);
            Logger.d(LOG_TAG1, LOG_TAG2, "updateAngleModeDisplay() - " + modeStr);
        }
    }

    // endregion

    /**
     * Run device vibration if enabled
     */
    private void runVibrate() {
        if (preferenceVibrate && vibe != null) {
            try {
                // A short 10 ms pulse per key; any exception from the vibrator is swallowed so a
                // key tap never fails because of it.
                vibe.vibrate(10);
            } catch (Exception e) {
                // Ignore vibration failures
            }
        }
    }

    /**
     * Save input to history array
     */
    private void saveHistory(String buchstabe) {
        // Kept in memory only and never trimmed; the persisted history is written separately by
        // saveScientificHistory.
        history.add(buchstabe);
        Logger.d(LOG_TAG1, LOG_TAG2, "saveHistory() - history: " + history.toString());
    }

    /**
     * Format stored history data for display
     * Converts internal format (dot as decimal point, no grouping) to display format (locale-specific)
     */
    public String formatHistoryForDisplay(String historyData) {
        // Null or empty data is returned as is.
        if (historyData == null || historyData.isEmpty()) {
            return historyData;
        }

        // <br /><br /> 로 분할하여 각 수식-결과 쌍 처리
        String[] lines = historyData.split("<br /><br />");
        StringBuilder result = new StringBuilder();

        // Each entry between "<br /><br />" separators is converted separately, then rejoined with
        // the same separator.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Blank entries are dropped, together with the separator that would follow them.
            if (!line.trim().isEmpty()) {
                String formatted = formatHistoryItemForDisplay(line);
                result.append(formatted);

                // 마지막 항목이 아니면 <br /><br /> 추가
                if (i < lines.length - 1) {
                    // A separator is added after every kept entry except the last one in the
                    // array.
                    result.append("<br /><br />");
                }
            }
        }

        return result.toString();
    }

    /**
     * 히스토리 항목 하나를 내부 형식에서 표시 형식으로 변환
     */
    private String formatHistoryItemForDisplay(String item) {
        if (item == null || item.isEmpty()) {
            return item;
        }

        // 숫자 부분만 찾아서 포맷만 변경
        StringBuilder result = new StringBuilder();
        StringBuilder currentNumber = new StringBuilder();
        // inTag marks text inside '<' … '>', which is copied untouched so markup is never
        // reformatted as numbers.
        boolean inTag = false;
        boolean inNumber = false;

        for (int i = 0; i < item.length(); i++) {
            char ch = item.charAt(i);

            // HTML 태그 처리
            if (ch == '<') {
                // A number right before a tag is flushed through the formatter first.
                inTag = true;
                if (currentNumber.length() > 0) {
                    String converted = formatter.toLocale(currentNumber.toString());
                    result.append(converted);
                    currentNumber.setLength(0);
                    inNumber = false;
                }
                result.append(ch);
                continue;
            }

            // A closing '>' ends the tag and is copied as is.
            if (ch == '>') {
                inTag = false;
                result.append(ch);
                continue;
            }

            if (inTag) {
                result.append(ch);
                continue;
            }

            // 숫자, 소수점은 currentNumber에 수집
            // 숫자 밖에서 숫자 앞에 오는 minus는 숫자의 시작으로 처리
            if (Character.isDigit(ch) || ch == '.' || (ch == '-' && !inNumber && i + 1 < item.length() && Character.isDigit(item.charAt(i + 1)))) {
                // A '-' followed by a digit starts a number only outside a number: "-3.5" is
                // formatted as one value, while in "2-1" the '-' follows "2" and stays an
                // operator.
                currentNumber.append(ch);
                inNumber = true;
            } else {
                // Any other character ends the current number, which is converted with toLocale
                // before that character is copied.
                if (currentNumber.length() > 0) {
                    String converted = formatter.toLocale(currentNumber.toString());
                    result.append(converted);
                    currentNumber.setLength(0);
                    inNumber = false;
                }
                result.append(ch);
            }
        }

        // 마지막 숫자 처리
        if (currentNumber.length() > 0) {
            // Converts a number that ends the entry, such as the result after " = ".
            String converted = formatter.toLocale(currentNumber.toString());
            result.append(converted);
        }

        return result.toString();
    }

    /**
     * Clear input and operation stacks
     */
    public void clearStacks() {
        Logger.d(LOG_TAG1, LOG_TAG2, "clearStacks()");
        // Empties both stacks and the stack line under the display.
        mInputStack.clear();
        mOperationStack.clear();
        setStackText("");
    }

    /**
     * Clear all inputs and reset to initial state
     */
    public void commandClear() {
        Logger.d(LOG_TAG1, LOG_TAG2, "commandClear()");
        // Unlike reset(), also ends power mode and empties the stack line; the shake sensor uses
        // this for a full clear.
        input_expr = "";
        powerMode = false;
        powerBase = "";
        powerExponent.setLength(0);
        // Display returns to "0" while input_expr stays empty.
        setCalcText("0");
        clearStacks();
    }

    /**
     * Initialize number format settings based on system locale
     */
    private void initializeNumberFormat() {
        // Refreshes the formatter from the system locale before copying its separators.
        formatter.initFromSystemLocale();

        // 호환성을 위해 기존 변수도 설정
        mGroupSeperator = formatter.getGroupingSeparatorString();
        mDecimalSeperator = formatter.getDecimalSeparatorString();
        // These three values are fixed and do not depend on the locale.
        mDecimalSeperatorFix = ".";
        mDecimalSeperatorTemp = "$";
        mGroupingSize = 3;
        // Stores the language code, for example "en", which the country label shows in upper case.
        countryCode = Locale.getDefault().getLanguage();
        if (txtCountry != null) {
            if (preferenceViewLanguageLocale) {
                txtCountry.setText(countryCode.toUpperCase(Locale.US));
            } else {
                txtCountry.setText("");
            }
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "initializeNumberFormat() - " + formatter.toString());
    }

    /**
     * Apply theme to UI elements based on theme name
     * Works with both drawable themes and programmatic themes
     *
     * @param themeName Theme name
     */
    private void applyTheme(String themeName) {
        // Convert legacy theme keys
        String normalizedThemeName = CalculatorThemeManager.convertLegacyKey(themeName);
        // Older stored theme keys are converted first, so themes saved under legacy keys still
        // resolve.
        CalculatorThemeManager.ThemeColors theme = CalculatorThemeManager.getTheme(normalizedThemeName);

        // Drawable themes set background resources; programmatic themes build ripple drawables
        // from colours.
        if (theme.useDrawable) {
            // Apply drawable-based theme
            applyDrawableTheme(theme);
        } else {
            // Apply programmatic theme
            applyProgrammaticTheme(theme);
        }

        // Apply common UI elements
        if (txtCountry != null) {
            txtCountry.setTextColor(theme.infoTextColor);
        }
        // Text colours of the display, stack, info and memory lines are set the same way for both
        // theme kinds.
        txtCalc.setTextColor(theme.displayTextColor);
        txtStack.setTextColor(theme.stackTextColor);
        txtCalcInfo.setTextColor(theme.infoTextColor);
        txtMemory.setTextColor(theme.getMemoryTextColor());

        // 테마 텍스트와 아이콘 색상 변경
        if (txtTheme != null && getContext() != null) {
            // Shows the theme's short name, which needs a context, so it is skipped while the
            // fragment is detached.
            txtTheme.setText(theme.getShortDisplayName(getContext()));
            txtTheme.setTextColor(theme.infoTextColor);
        }

        // 상태 아이콘 색상을 테마에 맞게 변경
        if (imgVibration != null) {
            // Status icons are tinted with the info text colour so they match the labels next to
            // them.
            imgVibration.setColorFilter(theme.infoTextColor);
        }
        if (imgSound != null) {
            imgSound.setColorFilter(theme.infoTextColor);
        }
        if (imgShake != null) {
            imgShake.setColorFilter(theme.infoTextColor);
        }
        if (imgTheme != null) {
            imgTheme.setColorFilter(theme.infoTextColor);
        }
        if (HistoryIcon != null) {
            HistoryIcon.setColorFilter(theme.infoTextColor);
        }

        // AppBar(ActionBar)와 StatusBar 테마 적용
        applyAppBarTheme(theme);
    }

    /**
     * Apply AppBar and StatusBar theme
     * @param theme Theme color scheme
     */
    private void applyAppBarTheme(CalculatorThemeManager.ThemeColors theme) {
        // Without an activity there is no action bar or window to style.
        if (getActivity() == null) {
            return;
        }

        // ActionBar 테마 적용
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // A drawable app bar background is used when the theme supplies one (non-zero
            // resource); otherwise a vertical gradient runs from the app bar colour lightened by
            // 10% through the colour to it darkened by 10%.
            if (theme.getAppBarBgRes() != 0) {
                // drawable 기반 배경이 있으면 그것을 사용
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), theme.getAppBarBgRes()));
            } else {
                // 색상 기반 배경 사용
                actionBar.setBackgroundDrawable(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{
                                CalculatorThemeManager.lightenColor(theme.getAppBarColor(), 0.1f),
                                theme.getAppBarColor(),
                                CalculatorThemeManager.darkenColor(theme.getAppBarColor(), 0.1f)
                        }));
            }
        }

        // StatusBar 색상 적용
        Window window = getActivity().getWindow();
        // The status bar takes the theme colour directly.
        window.setStatusBarColor(theme.getStatusBarColor());

        // 상태바 글씨색 조정 (앱바가 어두우면 밝은 색으로, 밝으면 어두운 색으로)
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        
        boolean isAppBarDark = theme.isDark;
        // The light-status-bar flag asks for dark status bar icons; it is set only for a non-dark
        // theme whose app bar is not pure black, and cleared otherwise.
        if (!isAppBarDark && theme.getAppBarColor() != android.graphics.Color.BLACK) {
            flags |= android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        // The flag is changed on the existing flags so other system UI bits are kept.
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Apply drawable-based theme (background resources)
     *
     * @param theme Theme to apply
     */
    private void applyDrawableTheme(CalculatorThemeManager.ThemeColors theme) {
        // Apply background
        mainLayout.setBackgroundColor(theme.backgroundColor);

        // Apply monitor background and history icon
        if (monitorArea != null && theme.monitorBgRes != 0) {
            // A zero resource id leaves the monitor background unchanged.
            monitorArea.setBackgroundResource(theme.monitorBgRes);
        }
        if (HistoryIcon != null) {
            HistoryIcon.setImageResource(theme.historyIconRes);
        }

        // Apply to memory buttons
        Button[] memoryButtons = {Btn_mc_id, Btn_mr_id, Btn_ms_id, Btn_m_plus_id, Btn_m_minus_id};
        // Each button group gets its own text colour and background resource; the same resource id
        // can be set on several buttons.
        for (Button btn : memoryButtons) {
            btn.setTextColor(theme.memoryBtnText);
            btn.setBackgroundResource(theme.memoryBtnBgRes);
        }

        // Apply to number pad buttons
        Button[] numberButtons = {Btn_7_id, Btn_8_id, Btn_9_id, Btn_4_id, Btn_5_id, Btn_6_id, Btn_1_id, Btn_2_id, Btn_3_id, Btn_0_id, Btn_00_id, Btn_000_id};
        // The 00 and 000 keys are styled with the digits.
        for (Button btn : numberButtons) {
            btn.setTextColor(theme.numberBtnText);
            btn.setBackgroundResource(theme.numberBtnBgRes);
        }

        // Apply to operator buttons
        Button[] operatorButtons = {Btn_left_id, Btn_more_id, Btn_c_id, Btn_plus_minus_id, Btn_sq_id,
                Btn_div_id, Btn_perc_id, Btn_mul_id, Btn_one_by_x_id, Btn_minus_id, Btn_dot_id, Btn_plus_id,
                Btn_l_b, Btn_r_b, Btn_x_2, Btn_n_fact, Btn_x_y, Btn_y_root_x,
                Btn_x_3, Btn_3_root_x, Btn_log_id, Btn_10_x_id, Btn_mod_id, Btn_pi_id, Btn_sin_id, Btn_cos_id, Btn_tan_id};
        // The decimal point key is styled with the operators, not the digits.
        for (Button btn : operatorButtons) {
            btn.setTextColor(theme.operatorBtnText);
            btn.setBackgroundResource(theme.operatorBtnBgRes);
        }

        // Result button gets its own coloring
        Btn_equal_id.setTextColor(theme.resultBtnText);
        // '=' is styled on its own, matching the programmatic branch.
        Btn_equal_id.setBackgroundResource(theme.resultBtnBgRes);
    }

    /**
     * Apply programmatic theme (ripple drawables)
     *
     * @param theme Theme to apply
     */
    private void applyProgrammaticTheme(CalculatorThemeManager.ThemeColors theme) {
        // Create theme applicator to generate ripple drawables
        com.evlavan.SmartCalculator.util.CalculatorThemeApplicator applicator =
                new com.evlavan.SmartCalculator.util.CalculatorThemeApplicator(requireContext());

        // Get dimension values
        float cornerRadius = getResources().getDimension(R.dimen.button_radius_03);
        // Corner radii come from dimension resources, so they scale with screen density.
        float monitorRadius = getResources().getDimension(R.dimen.monitor_radius_03);
        // Apply background
        mainLayout.setBackgroundColor(theme.backgroundColor);

        // Apply to monitor area (programmatic drawable with rounded corners)
        if (monitorArea != null) {
            // The monitor area always gets a generated rounded drawable here, whatever was set
            // before.
            monitorArea.setBackground(applicator.createMonitorDrawable(theme, monitorRadius));
        }

        // Apply to history icon
        if (HistoryIcon != null) {
            // Programmatic themes use one fixed history icon instead of a theme-specific one.
            HistoryIcon.setImageResource(R.drawable.ic_history_24px);
        }

        // Apply to memory buttons - use ripple drawable
        Button[] memoryButtons = {Btn_mc_id, Btn_mr_id, Btn_ms_id, Btn_m_plus_id, Btn_m_minus_id};
        // One ripple is built per button group, with the pressed colour 15% darker than the
        // group's background.
        Drawable memoryRipple = applicator.createRippleButton(theme.memoryBtnBg,
                CalculatorThemeManager.darkenColor(theme.memoryBtnBg, 0.15f),
                cornerRadius);
        for (Button btn : memoryButtons) {
            btn.setTextColor(theme.memoryBtnText);
            // Each button gets its own copy from the constant state, mutated so pressing one
            // button does not change the drawable state shown on the others.
            btn.setBackground(memoryRipple.getConstantState().newDrawable().mutate());
        }

        // Apply to number pad buttons - use ripple drawable
        Button[] numberButtons = {Btn_7_id, Btn_8_id, Btn_9_id, Btn_4_id, Btn_5_id, Btn_6_id, Btn_1_id, Btn_2_id, Btn_3_id, Btn_0_id, Btn_00_id, Btn_000_id};
        Drawable numberRipple = applicator.createRippleButton(theme.numberBtnBg,
                CalculatorThemeManager.darkenColor(theme.numberBtnBg, 0.15f),
                cornerRadius);
        for (Button btn : numberButtons) {
            btn.setTextColor(theme.numberBtnText);
            btn.setBackground(numberRipple.getConstantState().newDrawable().mutate());
        }

        // Apply to operator buttons - use ripple drawable
        Button[] operatorButtons = {Btn_left_id,  Btn_more_id, Btn_c_id, Btn_plus_minus_id, Btn_sq_id,
                Btn_div_id, Btn_perc_id, Btn_mul_id, Btn_one_by_x_id, Btn_minus_id, Btn_dot_id, Btn_plus_id,
                Btn_l_b, Btn_r_b, Btn_x_2, Btn_n_fact, Btn_x_y, Btn_y_root_x,
                Btn_x_3, Btn_3_root_x, Btn_log_id, Btn_10_x_id, Btn_mod_id, Btn_pi_id, Btn_sin_id, Btn_cos_id, Btn_tan_id};
        Drawable operatorRipple = applicator.createRippleButton(theme.operatorBtnBg,
                CalculatorThemeManager.darkenColor(theme.operatorBtnBg, 0.15f),
                cornerRadius);
        for (Button btn : operatorButtons) {
            btn.setTextColor(theme.operatorBtnText);
            btn.setBackground(operatorRipple.getConstantState().newDrawable().mutate());
        }

        // Result button gets its own coloring
        Drawable resultRipple = applicator.createRippleButton(theme.resultBtnBg,
                CalculatorThemeManager.darkenColor(theme.resultBtnBg, 0.15f),
                cornerRadius);
        Btn_equal_id.setTextColor(theme.resultBtnText);
        // '=' is the only user of its ripple, so the original drawable is set without copying.
        Btn_equal_id.setBackground(resultRipple);
    }
}
