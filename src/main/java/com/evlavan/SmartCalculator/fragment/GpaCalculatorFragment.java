/*
 * Runs a GPA calculator screen: the user keeps a list of courses, each with 1 to 6 credits and a
 * grade picked from the table of the chosen scale, and the credit-weighted average of the grade
 * points is shown live. Every edit goes from a row listener into courseList, then through
 * calculateGpa to the summary views. It is also written as JSON to default SharedPreferences, so
 * the list is restored on the next visit. The scale index and the plus/minus flag together pick
 * one pair of parallel grade/point tables, and changing either resets every course to the first
 * grade. The shared isUpdatingUI flag keeps listeners quiet while rows are rebuilt, and the menu
 * adds sharing, PDF download, search and a banner ad.
 */
package com.evlavan.SmartCalculator.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that owns the course list, the summary views and the persistence of both, and that
 * handles clicks on its own toggles and buttons through onClick.
 */
public class GpaCalculatorFragment extends Fragment implements View.OnClickListener {
    // ========== 로깅 태그 ==========
    private final String LOG_TAG1 = "GpaCalculatorFragment";
    private final String LOG_TAG2 = "CALC";

    /**
     * Default SharedPreferences holding the keys gpa_scale, gpa_use_plus_minus and
     * gpa_courses_data; it is assigned in onCreateView before any load or save runs.
     */
    private SharedPreferences prefsDefault;
    private Context mContext;
    /**
     * Process-wide formatter taken from getInstance; every number shown or shared passes through
     * its toLocale after being printed with Locale.US.
     */
    private LocaleNumberFormatter mFormatter;

    // ========== 과목 데이터 ==========
    public static class CourseData {
        /**
         * credits is kept in 1..6 by the spinner (position + 1), and gradeIndex is a position in
         * whichever grade table is current, so its meaning changes with currentScale and
         * usePlusMinus.
         */
        String name;
        int credits;
        int gradeIndex;

        public CourseData(String name, int credits, int gradeIndex) {
            this.name = name;
            this.credits = credits;
            this.gradeIndex = gradeIndex;
        }
    }

    // ========== 상수 ==========
    private static final int MENU_REMOVE_ADS = 11002;
    /**
     * Ids of the items this screen adds to the options menu, matched again in onMenuItemSelected.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_RECOMMEND = 10008;
    private static final int MENU_IMAGE_SEARCH = 11103;

    // 학점 스케일 인덱스
    private static final int SCALE_10_GERMAN = 0;
    /**
     * These indexes are also spinner positions and indexes into SCALE_NAMES, SCALE_MAX_VALUES and
     * the label array built in setupSpinners, so all of them must keep this same order.
     */
    private static final int SCALE_40 = 1;
    private static final int SCALE_43 = 2;
    private static final int SCALE_45 = 3;
    private static final int SCALE_50 = 4;
    private static final int SCALE_70 = 5;
    private static final int SCALE_100_10 = 6;
    private static final int SCALE_12_DENMARK = 7;
    private static final int SCALE_20_FRENCH = 8;
    private static final int SCALE_100 = 9;


    // 스케일별 표시 이름
    private static final String[] SCALE_NAMES = {
        "1.0", "4.0", "4.3", "4.5", "5.0", "7.0", "10.0", "12", "20", "100"
    };

    // 스케일별 최대 학점값
    private static final double[] SCALE_MAX_VALUES = {
        1.0, 4.0, 4.3, 4.5, 5.0, 7.0, 10.0, 12.0, 20.0, 100.0
    };

    // ========== 역수 처리 설정 ==========
    private static final boolean GERMAN_SCALE_INVERTED = true;

    // ========== 등급-학점 데이터 (10.0 독일식) ==========
    private static final String[] GRADES_10_GERMAN = {"1.0", "1.3", "1.7", "2.0", "2.3", "2.7", "3.0", "3.3", "3.7", "4.0", "5.0"};
    /**
     * Each POINTS array pairs entry by entry with the GRADES array above it, and gradeIndex
     * indexes both, so every pair must keep the same length and order; here each label is its own
     * point value, with 1.0 at index 0.
     */
    private static final double[] POINTS_10_GERMAN = {1.0, 1.3, 1.7, 2.0, 2.3, 2.7, 3.0, 3.3, 3.7, 4.0, 5.0};

    // ========== 등급-학점 데이터 (4.0 스케일 - base) ==========
    private static final String[] GRADES_40_PLUS_MINUS = {"A", "A-", "B+", "B", "B-", "C+", "C", "C-", "D+", "D", "D-", "F"};
    /**
     * Twelve steps from A = 4.0 down to F = 0.0, each step 0.3 or 0.4 apart; the default table
     * when a scale index matches no case.
     */
    private static final double[] POINTS_40_PLUS_MINUS = {4.0, 3.7, 3.3, 3.0, 2.7, 2.3, 2.0, 1.7, 1.3, 1.0, 0.7, 0.0};
    private static final String[] GRADES_40_NO_PLUS_MINUS = {"A", "B", "C", "D", "F"};
    /**
     * Without plus/minus the same letters sit at other positions: index 3 is B (3.0) in the table
     * above but D (1.0) here, which is why switching modes resets grades.
     */
    private static final double[] POINTS_40_NO_PLUS_MINUS = {4.0, 3.0, 2.0, 1.0, 0.0};

    // ========== 등급-학점 데이터 (4.3 스케일 - A+) ==========
    private static final String[] GRADES_43_PLUS_MINUS = {"A+", "A", "A-", "B+", "B", "B-", "C+", "C", "C-", "D+", "D", "D-", "F"};
    private static final double[] POINTS_43_PLUS_MINUS = {4.3, 4.0, 3.7, 3.3, 3.0, 2.7, 2.3, 2.0, 1.7, 1.3, 1.0, 0.7, 0.0};
    private static final String[] GRADES_43_NO_PLUS_MINUS = {"A", "B", "C", "D", "F"};
    /**
     * Each plain letter takes the top of its plus/minus band, so B counts as 3.3 and C as 2.3.
     */
    private static final double[] POINTS_43_NO_PLUS_MINUS = {4.3, 3.3, 2.3, 1.3, 0.0};

    // ========== 등급-학점 데이터 (4.5 스케일 - A0) ==========
    private static final String[] GRADES_45_PLUS_MINUS = {"A+", "A0", "B+", "B0", "C+", "C0", "D+", "D0", "F"};
    private static final double[] POINTS_45_PLUS_MINUS = {4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 1.0, 0.0};
    private static final String[] GRADES_45_NO_PLUS_MINUS = {"A", "B", "C", "D", "F"};
    /**
     * Here too each plain letter takes the top of its band: A is 4.5 and B is 3.5.
     */
    private static final double[] POINTS_45_NO_PLUS_MINUS = {4.5, 3.5, 2.5, 1.5, 0.0};

    // ========== 등급-학점 데이터 (5.0 스케일) ==========
    private static final String[] GRADES_50_PLUS_MINUS = {"A+", "A", "B+", "B", "C+", "C", "D+", "D", "F"};
    /**
     * Steps of 0.5 from 5.0 down to 1.5, then F at 0.0.
     */
    private static final double[] POINTS_50_PLUS_MINUS = {5.0, 4.5, 4.0, 3.5, 3.0, 2.5, 2.0, 1.5, 0.0};

    /**
     * The plain 5.0 table uses digit labels whose points equal the label, and it has no zero
     * entry.
     */
    private static final String[] GRADES_50_NO_PLUS_MINUS = {"5", "4", "3", "2", "1"};
    private static final double[] POINTS_50_NO_PLUS_MINUS = {5.0, 4.0, 3.0, 2.0, 1.0};

    // ========== 등급-학점 데이터 (7.0 스케일) ==========
    private static final String[] GRADES_70 = {"HD (7)", "D (6)", "C (5)", "P (4)", "F (0)"};
    /**
     * Only one table exists for this scale, so usePlusMinus has no effect on it.
     */
    private static final double[] POINTS_70 = {7.0, 6.0, 5.0, 4.0, 0.0};

    // ========== 등급-학점 데이터 (10.0 스케일 - 100점 체계) ==========
    private static final String[] GRADES_100_10_PLUS_MINUS = {"O (10)", "A+ (9)", "A (8)", "B+ (7)", "B (6)", "C+ (5)", "C (4)", "D (3)", "F (0)"};
    /**
     * Labels carry their point value in brackets; the plain table keeps every second step plus F.
     */
    private static final double[] POINTS_100_10_PLUS_MINUS = {10.0, 9.0, 8.0, 7.0, 6.0, 5.0, 4.0, 3.0, 0.0};
    private static final String[] GRADES_100_10_NO_PLUS_MINUS = {"O (10)", "A (8)", "B (6)", "C (4)", "F (0)"};
    private static final double[] POINTS_100_10_NO_PLUS_MINUS = {10.0, 8.0, 6.0, 4.0, 0.0};

    // ========== 등급-학점 데이터 (12 스케일) ==========
    private static final String[] GRADES_12_DENMARK = {"12", "10", "7", "4", "02", "00", "-3"};
    /**
     * The lowest grade is negative, so totals and the GPA can drop below zero: one 3-credit course
     * at -3 gives total points -9 and GPA -3.00, and formatPoints prints "-9".
     */
    private static final double[] POINTS_12_DENMARK = {12.0, 10.0, 7.0, 4.0, 2.0, 0.0, -3.0};

    // ========== 등급-학점 데이터 (20 스케일) ==========
    private static final String[] GRADES_20_FRENCH_PLUS_MINUS = {"18-20", "16-17", "14-15", "12-13", "10-11", "8-9", "0-7"};
    /**
     * Each band is stored as its midpoint: "18-20" counts as 19.0, "14-15" as 14.5 and "0-7" as
     * 3.5.
     */
    private static final double[] POINTS_20_FRENCH_PLUS_MINUS = {19.0, 16.5, 14.5, 12.5, 10.5, 8.5, 3.5};
    private static final String[] GRADES_20_FRENCH_NO_PLUS_MINUS = {"16-20", "14-15", "12-13", "10-11", "0-9"};
    private static final double[] POINTS_20_FRENCH_NO_PLUS_MINUS = {18.0, 14.5, 12.5, 10.5, 4.5};

    // ========== 등급-학점 데이터 (100 스케일) ==========
    private static final String[] GRADES_100_PLUS_MINUS = {"A+ (97-100)", "A (93-96)", "A- (90-92)", "B+ (87-89)", "B (83-86)", "B- (80-82)", "C+ (77-79)", "C (73-76)", "C- (70-72)", "D+ (67-69)", "D (63-66)", "D- (60-62)", "F (0-59)"};
    /**
     * Each percentage band is stored near its midpoint, for example "A+ (97-100)" as 98.5 and "B
     * (83-86)" as 84.5.
     */
    private static final double[] POINTS_100_PLUS_MINUS = {98.5, 94.5, 91.0, 88.0, 84.5, 81.0, 78.0, 74.5, 71.0, 68.0, 64.5, 61.0, 30.0};
    private static final String[] GRADES_100_NO_PLUS_MINUS = {"A (90-100)", "B (80-89)", "C (70-79)", "D (60-69)", "F (0-59)"};
    private static final double[] POINTS_100_NO_PLUS_MINUS = {95.0, 84.5, 74.5, 64.5, 30.0};

    // ========== 학점 옵션 ==========
    private static final String[] CREDITS_OPTIONS = {"1", "2", "3", "4", "5", "6"};

    // ========== 뷰 ==========
    private LinearLayout captureLinearLayout;
    private TextView textViewGpaValue;
    private TextView textViewGpaScale;
    private TextView textViewTotalCredits;
    private TextView textViewTotalCourses;
    private TextView textViewTotalPoints;
    private Spinner spinnerGpaScale;
    private TextView togglePlusMinusOn;
    private TextView togglePlusMinusOff;
    private LinearLayout layoutCourseList;
    private TextView buttonAddCourse;
    private TextView buttonReset;
    private TextView buttonShare;

    // ========== 상태 ==========
    private int currentScale = SCALE_40; // 기본값 4.0 스케일
    /**
     * Chooses between the plus/minus and plain tables; the German, 7.0 and 12 scales have a single
     * table and ignore it.
     */
    private boolean usePlusMinus = true;
    /**
     * List order is the display order; each row's listeners keep their position in this list, so
     * any removal must be followed by rebuildCourseViews.
     */
    private List<CourseData> courseList = new ArrayList<>();
    /**
     * Set while code changes views itself, so that text and spinner listeners skip their writes,
     * recalculations and saves.
     */
    private boolean isUpdatingUI = false;

    // ========== Google AdMob ==========
    private FrameLayout adContainerView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;

    // ========== ActivityResultLauncher ==========
    private androidx.activity.result.ActivityResultLauncher<Intent> searchActivityLauncher;

    /**
     * Fragments need a public no-argument constructor so the framework can create them again.
     */
    public GpaCalculatorFragment() {
    }

    /**
     * Sets up the formatter, the consent manager and the search result launcher; the consent
     * values are only logged here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        mFormatter = LocaleNumberFormatter.getInstance();
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

        // ActivityResultLauncher 초기화
        searchActivityLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Only a successful result carrying data and a menu_id other than the -1 default
                // is passed to MainActivity; a cancelled search or one without an id does nothing.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Intent data = result.getData();
                    int sel_menu_id = data.getIntExtra("menu_id", -1);

                    if (sel_menu_id != -1) {
                        ((MainActivity) requireActivity()).handleSearchResult(sel_menu_id);
                    }
                }
            }
        );
    }

    /**
     * The banner manager stays null until the runnable posted in setupAdMob has run, hence the
     * check before destroying it.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pauses the banner while the screen is not in front; onResume resumes it.
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    /**
     * setupAdMob looks up the ad container through requireView, so it has to run once the view
     * exists, which is why it is here and not in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        setupAdMob();
    }

    /**
     * Each resume re-applies the host activity's theme, title and drawer selection and logs a
     * screen view, then resumes the banner paused in onPause.
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_GpaCalculatorFragment", "CALC_GpaCalculatorFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_25));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_25);

        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    /**
     * Inflates the layout and restores the saved state before returning the view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_gpa_calculator, container, false);

        mContext = requireContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The order matters: views must be found before the spinner gets its adapter, the adapter
        // must exist before the saved scale is selected, and listeners come after loading so
        // restoring state does not fire them.
        initViews(rootView);
        setupSpinners();
        loadSavedSettings();
        attachListeners();
        setupMenu();

        return rootView;
    }

    // ==========================================================
    // UI 초기화
    // ==========================================================

    private void initViews(View rootView) {
        // Every id must exist in fragment_gpa_calculator; later steps use these fields without
        // null checks.
        captureLinearLayout = rootView.findViewById(R.id.captureLinearLayout);
        textViewGpaValue = rootView.findViewById(R.id.textViewGpaValue);
        textViewGpaScale = rootView.findViewById(R.id.textViewGpaScale);
        textViewTotalCredits = rootView.findViewById(R.id.textViewTotalCredits);
        textViewTotalCourses = rootView.findViewById(R.id.textViewTotalCourses);
        textViewTotalPoints = rootView.findViewById(R.id.textViewTotalPoints);
        spinnerGpaScale = rootView.findViewById(R.id.spinnerGpaScale);
        togglePlusMinusOn = rootView.findViewById(R.id.togglePlusMinusOn);
        togglePlusMinusOff = rootView.findViewById(R.id.togglePlusMinusOff);
        layoutCourseList = rootView.findViewById(R.id.layoutCourseList);
        buttonAddCourse = rootView.findViewById(R.id.buttonAddCourse);
        buttonReset = rootView.findViewById(R.id.buttonReset);
        buttonShare = rootView.findViewById(R.id.buttonShare);
    }

    /**
     * The label order has to match the SCALE_* constants, since the selected position is stored as
     * currentScale.
     */
    private void setupSpinners() {
        // Scale Spinner
        String[] scaleNames = {
            getString(R.string.text_gpa_scale_10),
            getString(R.string.text_gpa_scale_40),
            getString(R.string.text_gpa_scale_43),
            getString(R.string.text_gpa_scale_45),
            getString(R.string.text_gpa_scale_50),
            getString(R.string.text_gpa_scale_70),
            getString(R.string.text_gpa_scale_100_10),
            getString(R.string.text_gpa_scale_12),
            getString(R.string.text_gpa_scale_20),
            getString(R.string.text_gpa_scale_100)
        };
        ArrayAdapter<String> scaleAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, scaleNames);
        scaleAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        spinnerGpaScale.setAdapter(scaleAdapter);
    }

    /**
     * Restores scale, plus/minus mode and courses with isUpdatingUI set, then clears the flag and
     * recalculates once so the summary matches what was loaded.
     */
    private void loadSavedSettings() {
        isUpdatingUI = true;
        currentScale = prefsDefault.getInt("gpa_scale", SCALE_40);
        usePlusMinus = prefsDefault.getBoolean("gpa_use_plus_minus", true);

        // Selecting the saved position here means the spinner's first callback reports the same
        // position, which the scale listener ignores, so saved grades are not reset.
        spinnerGpaScale.setSelection(currentScale);
        updatePlusMinusToggleUI();

        // 저장된 과목 목록 로드
        loadCoursesFromPrefs();
        // With nothing saved or nothing parsed, one default course is added and saved, so the
        // screen never starts empty.
        if (courseList.isEmpty()) {
            addNewCourse();
        } else {
            rebuildCourseViews();
        }

        isUpdatingUI = false;
        calculateGpa();
    }

    /**
     * The five clickable views share onClick, which tells them apart by id.
     */
    private void attachListeners() {
        togglePlusMinusOn.setOnClickListener(this);
        togglePlusMinusOff.setOnClickListener(this);
        buttonAddCourse.setOnClickListener(this);
        buttonReset.setOnClickListener(this);
        buttonShare.setOnClickListener(this);

        spinnerGpaScale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 초기 레이아웃 시 같은 스케일로 호출되면 저장된 등급을 유지
                if (isUpdatingUI || position == currentScale) return;
                // A new scale makes every stored gradeIndex point into a different table, so
                // grades are reset before recalculating and the new scale is saved.
                currentScale = position;
                // 스케일 변경 시 모든 등급 드롭다운 업데이트
                updateGradesForAllCourses();
                calculateGpa();
                saveSettings();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    // ==========================================================
    // 과목 관리
    // ==========================================================

    private void addNewCourse() {
        // A new course has no name, 3 credits and grade index 0, the first entry of the current
        // table.
        CourseData newCourse = new CourseData("", 3, 0);
        courseList.add(newCourse);
        // Passing the new last index appends just one row instead of rebuilding all of them.
        addCourseView(courseList.size() - 1);
        calculateGpa();
        saveCoursesToPrefs();
    }

    /**
     * Inflates one course row, fills it from courseList at courseIndex and wires its listeners;
     * the index is captured by every listener, so it stays correct only because deletions rebuild
     * all rows.
     */
    private void addCourseView(int courseIndex) {
        View courseView = LayoutInflater.from(mContext).inflate(R.layout.item_gpa_course, layoutCourseList, false);

        TextView courseNumber = (TextView) courseView.findViewById(R.id.textViewCourseNumber);
        EditText courseName = (EditText) courseView.findViewById(R.id.editTextCourseName);
        Spinner creditsSpinner = (Spinner) courseView.findViewById(R.id.spinnerCredits);
        Spinner gradeSpinner = (Spinner) courseView.findViewById(R.id.spinnerGrade);
        TextView gradePointText = (TextView) courseView.findViewById(R.id.textViewGradePoint);
        TextView deleteButton = (TextView) courseView.findViewById(R.id.buttonDeleteCourse);

        // 번호 설정
        courseNumber.setText(getString(R.string.text_gpa_label_course_prefix) + " " + (courseIndex + 1));

        // Credits Spinner 설정
        ArrayAdapter<String> creditsAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, CREDITS_OPTIONS);
        creditsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        creditsSpinner.setAdapter(creditsAdapter);

        // Grade Spinner 설정
        String[] currentGrades = getCurrentGrades();
        // The grade spinner gets the table that is current when the row is built; after a scale or
        // mode change the rows are rebuilt to pick up the new table.
        ArrayAdapter<String> gradeAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, currentGrades);
        gradeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
        gradeSpinner.setAdapter(gradeAdapter);

        // 기존 데이터 로드
        CourseData data = courseList.get(courseIndex);
        courseName.setText(data.name);
        creditsSpinner.setSelection(data.credits - 1); // 0-indexed: credits 1-6 -> index 0-5
        // A saved index outside the current table is not selected, and the spinner stays on its
        // adapter's default position.
        if (data.gradeIndex < currentGrades.length) {
            gradeSpinner.setSelection(data.gradeIndex);
        }
        // Shows the grade's point value next to the spinner; nothing is shown when the index is
        // out of range.
        updateCourseGradePoint(gradePointText, data.gradeIndex);

        // 태그에 인덱스 저장
        courseView.setTag(courseIndex);

        // Course Name 변경 리스너
        courseName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke after setup writes the name back and saves the whole list; the
                // size check skips a row whose position no longer exists.
                if (isUpdatingUI) return;
                if (courseIndex < courseList.size()) {
                    courseList.get(courseIndex).name = s.toString();
                    saveCoursesToPrefs();
                }
            }
        });

        // Credits Spinner 리스너
        creditsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdatingUI) return;
                if (courseIndex < courseList.size()) {
                    // Spinner positions 0..5 map to 1..6 credits, the reverse of
                    // setSelection(credits - 1) above.
                    courseList.get(courseIndex).credits = position + 1;
                    calculateGpa();
                    saveCoursesToPrefs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Grade Spinner 리스너
        gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (isUpdatingUI) return;
                if (courseIndex < courseList.size()) {
                    // Stores the new position, refreshes this row's point label, recalculates and
                    // saves.
                    courseList.get(courseIndex).gradeIndex = position;
                    updateCourseGradePoint(gradePointText, position);
                    calculateGpa();
                    saveCoursesToPrefs();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 삭제 버튼
        deleteButton.setOnClickListener(v -> {
            if (courseList.size() > 1) { // 최소 1개는 유지
                deleteCourse(courseIndex);
            }
        });

        // Rows are added in call order, so the order of addCourseView calls sets the on-screen
        // order.
        layoutCourseList.addView(courseView);
    }

    /**
     * Removes the course at courseIndex, then rebuilds every row so the positions captured by the
     * remaining listeners and the row numbers match the shorter list.
     */
    private void deleteCourse(int courseIndex) {
        if (courseIndex < courseList.size()) {
            courseList.remove(courseIndex);
            // After deleting course 2 of 3, the old third course becomes index 1 and is shown as
            // number 2.
            rebuildCourseViews();
            calculateGpa();
            saveCoursesToPrefs();
        }
    }

    /**
     * Drops all rows and inflates one per course in list order with isUpdatingUI set, so setting
     * texts and selections does not write back or save.
     */
    private void rebuildCourseViews() {
        isUpdatingUI = true;
        layoutCourseList.removeAllViews();
        for (int i = 0; i < courseList.size(); i++) {
            addCourseView(i);
        }
        isUpdatingUI = false;
    }

    // ==========================================================
    // 계산
    // ==========================================================

    private void calculateGpa() {
        // With no courses, all summary values show zero while the scale label still follows the
        // current scale.
        if (courseList.isEmpty()) {
            textViewGpaValue.setText(formatGpa(0.0));
            textViewGpaScale.setText("/ " + SCALE_NAMES[currentScale]);
            textViewTotalCredits.setText("0");
            textViewTotalCourses.setText("0");
            textViewTotalPoints.setText(formatPoints(0.0));
            return;
        }

        double totalPoints = 0.0;
        int totalCredits = 0;

        // Reads points from the table matching the current scale and mode, the same table the
        // grade spinners were built from.
        double[] currentPoints = getCurrentPoints();

        for (CourseData course : courseList) {
            // A course whose gradeIndex is past the end of the table adds neither points nor
            // credits.
            if (course.gradeIndex < currentPoints.length) {
                double gradePoint = currentPoints[course.gradeIndex];
                totalPoints += gradePoint * course.credits;
                totalCredits += course.credits;
            }
        }

        // Example on the 4.0 plus/minus scale: 3 credits at A (4.0) and 4 credits at B+ (3.3) give
        // 12 + 13.2 = 25.2 points over 7 credits, so GPA 3.60; with no credits counted the GPA is
        // 0.
        double gpa = (totalCredits > 0) ? (totalPoints / totalCredits) : 0.0;

        textViewGpaValue.setText(formatGpa(gpa));
        textViewGpaScale.setText("/ " + SCALE_NAMES[currentScale]);
        textViewTotalCredits.setText(String.valueOf(totalCredits));
        // The course count is the full list size, including any course skipped above.
        textViewTotalCourses.setText(String.valueOf(courseList.size()));
        textViewTotalPoints.setText(formatPoints(totalPoints));
    }

    private String formatGpa(double value) {
        // Printing with Locale.US fixes the decimal point and two decimals, for example 3.6
        // becomes "3.60", before the formatter's toLocale is applied.
        String gpaString = String.format(Locale.US, "%.2f", value);
        return mFormatter.toLocale(gpaString);
    }

    private String formatPoints(double value) {
        // Whole values print without decimals and others with one: 12.0 gives "12" and 25.2 gives
        // "25.2"; values beyond the long range and NaN fail the first test and use the decimal
        // path.
        if (value == (long) value && Math.abs(value) < Long.MAX_VALUE) {
            return mFormatter.toLocale(String.valueOf((long) value));
        } else {
            String fStr = String.format(Locale.US, "%.1f", value);
            return mFormatter.toLocale(fStr);
        }
    }

    // ==========================================================
    // 현재 스케일 정보
    // ==========================================================

    private boolean isInvertedScale() {
        return currentScale == SCALE_10_GERMAN;
    }

    /**
     * Picks the grade labels for the current scale and mode; each case must return the partner of
     * the array chosen by the same case in getCurrentPoints.
     */
    private String[] getCurrentGrades() {
        switch (currentScale) {
            case SCALE_10_GERMAN:
                return GRADES_10_GERMAN;
            case SCALE_40:
                return usePlusMinus ? GRADES_40_PLUS_MINUS : GRADES_40_NO_PLUS_MINUS;
            case SCALE_43:
                return usePlusMinus ? GRADES_43_PLUS_MINUS : GRADES_43_NO_PLUS_MINUS;
            case SCALE_45:
                return usePlusMinus ? GRADES_45_PLUS_MINUS : GRADES_45_NO_PLUS_MINUS;
            case SCALE_50:
                return usePlusMinus ? GRADES_50_PLUS_MINUS : GRADES_50_NO_PLUS_MINUS;
            case SCALE_70:
                return GRADES_70;
            case SCALE_100_10:
                return usePlusMinus ? GRADES_100_10_PLUS_MINUS : GRADES_100_10_NO_PLUS_MINUS;
            case SCALE_12_DENMARK:
                return GRADES_12_DENMARK;
            case SCALE_20_FRENCH:
                return usePlusMinus ? GRADES_20_FRENCH_PLUS_MINUS : GRADES_20_FRENCH_NO_PLUS_MINUS;
            case SCALE_100:
                return usePlusMinus ? GRADES_100_PLUS_MINUS : GRADES_100_NO_PLUS_MINUS;
            default:
                return GRADES_40_PLUS_MINUS;
        }
    }

    /**
     * Mirror of getCurrentGrades for point values, with the same cases and the same 4.0 plus/minus
     * default.
     */
    private double[] getCurrentPoints() {
        switch (currentScale) {
            case SCALE_10_GERMAN:
                return POINTS_10_GERMAN;
            case SCALE_40:
                return usePlusMinus ? POINTS_40_PLUS_MINUS : POINTS_40_NO_PLUS_MINUS;
            case SCALE_43:
                return usePlusMinus ? POINTS_43_PLUS_MINUS : POINTS_43_NO_PLUS_MINUS;
            case SCALE_45:
                return usePlusMinus ? POINTS_45_PLUS_MINUS : POINTS_45_NO_PLUS_MINUS;
            case SCALE_50:
                return usePlusMinus ? POINTS_50_PLUS_MINUS : POINTS_50_NO_PLUS_MINUS;
            case SCALE_70:
                return POINTS_70;
            case SCALE_100_10:
                return usePlusMinus ? POINTS_100_10_PLUS_MINUS : POINTS_100_10_NO_PLUS_MINUS;
            case SCALE_12_DENMARK:
                return POINTS_12_DENMARK;
            case SCALE_20_FRENCH:
                return usePlusMinus ? POINTS_20_FRENCH_PLUS_MINUS : POINTS_20_FRENCH_NO_PLUS_MINUS;
            case SCALE_100:
                return usePlusMinus ? POINTS_100_PLUS_MINUS : POINTS_100_NO_PLUS_MINUS;
            default:
                return POINTS_40_PLUS_MINUS;
        }
    }

    // ==========================================================
    // 등급 업데이트
    // ==========================================================

    private void updateGradesForAllCourses() {
        // Old indexes would point to other grades in the new table, so every course starts again
        // at the first entry, which is then saved through the later saves.
        for (CourseData course : courseList) {
            course.gradeIndex = 0; // 첫 번째 등급으로 리셋
        }
        // Rebuilding the rows also gives their grade spinners the new table.
        rebuildCourseViews();
    }

    /**
     * Writes the point value for gradeIndex using formatPoints, and leaves the text unchanged when
     * the index is outside the current table.
     */
    private void updateCourseGradePoint(TextView textView, int gradeIndex) {
        double[] currentPoints = getCurrentPoints();
        if (gradeIndex < currentPoints.length) {
            textView.setText(formatPoints(currentPoints[gradeIndex]));
        }
    }

    // ==========================================================
    // +/- 전환
    // ==========================================================

    private void setPlusMinus(boolean use) {
        // Tapping the toggle that is already active returns here, so grades are not reset without
        // a real change.
        if (use == usePlusMinus) return;
        usePlusMinus = use;
        updatePlusMinusToggleUI();
        // Every course is reset to the first grade when the mode changes.
        updateGradesForAllCourses();
        calculateGpa();
        saveSettings();
    }

    /**
     * The active side gets the selected background and white text, the other side loses its
     * background and gets grey text.
     */
    private void updatePlusMinusToggleUI() {
        if (usePlusMinus) {
            togglePlusMinusOn.setBackgroundResource(R.drawable.gpa_toggle_selected_bg);
            togglePlusMinusOn.setTextColor(Color.WHITE);
            togglePlusMinusOff.setBackground(null);
            togglePlusMinusOff.setTextColor(0xFF6B7280);
        } else {
            togglePlusMinusOff.setBackgroundResource(R.drawable.gpa_toggle_selected_bg);
            togglePlusMinusOff.setTextColor(Color.WHITE);
            togglePlusMinusOn.setBackground(null);
            togglePlusMinusOn.setTextColor(0xFF6B7280);
        }
    }

    // ==========================================================
    // Reset / Share
    // ==========================================================

    private void showResetConfirmDialog() {
        // The reset only runs on the positive button; the negative button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(mContext)
            .setMessage(R.string.text_gpa_reset_confirm)
            .setPositiveButton(R.string.text_gpa_yes, (dialog, which) -> resetAll())
            .setNegativeButton(R.string.text_gpa_no, null)
            .show();
    }

    private void resetAll() {
        // Clearing the list and its rows and then adding leaves exactly one default course.
        courseList.clear();
        // Scale and plus/minus settings are left as they are; only the course list and its rows
        // are replaced.
        layoutCourseList.removeAllViews();
        addNewCourse();
        calculateGpa();
        saveCoursesToPrefs();
    }

    /**
     * Builds a plain-text summary of the GPA and every course and hands it to the system share
     * chooser; with an empty list nothing happens.
     */
    private void shareResult() {
        if (courseList.isEmpty()) return;

        double[] currentPoints = getCurrentPoints();
        String[] currentGrades = getCurrentGrades();

        StringBuilder shareText = new StringBuilder();
        double totalPoints = 0.0;
        int totalCredits = 0;

        for (int i = 0; i < courseList.size(); i++) {
            CourseData course = courseList.get(i);
            // A course with an empty name is shared as the row prefix plus its number, matching
            // the label on its row.
            String name = course.name.isEmpty() ? (getString(R.string.text_gpa_label_course_prefix) + " " + (i + 1)) : course.name;
            String grade = (course.gradeIndex < currentGrades.length) ? currentGrades[course.gradeIndex] : "";
            // Here a gradeIndex outside the table gives an empty grade label and 0 points, while
            // the course's credits still count toward the total.
            double gradePoint = (course.gradeIndex < currentPoints.length) ? currentPoints[course.gradeIndex] : 0;

            shareText.append("\u2022 ").append(name).append(": ");
            shareText.append(course.credits).append(" ").append(getString(R.string.text_gpa_share_label_credits_suffix));
            shareText.append(", ").append(grade);
            shareText.append(" (").append(formatPoints(gradePoint)).append(" ").append(getString(R.string.text_gpa_share_label_points_suffix)).append(")\n");

            totalPoints += gradePoint * course.credits;
            totalCredits += course.credits;
        }

        // The same weighted average as calculateGpa, worked out again while building the lines.
        double gpa = (totalCredits > 0) ? (totalPoints / totalCredits) : 0.0;

        // trim removes the newline left after the last course line.
        String finalShareText = getString(R.string.text_gpa_share_label_result_title) + "\n\n"
            + getString(R.string.text_gpa_share_label_gpa) + ": " + formatGpa(gpa) + " / " + SCALE_NAMES[currentScale] + "\n"
            + getString(R.string.text_gpa_share_label_total_credits) + ": " + totalCredits + "\n"
            + getString(R.string.text_gpa_share_label_courses) + ": " + courseList.size() + "\n"
            + getString(R.string.text_gpa_share_label_total_points) + ": " + formatPoints(totalPoints) + "\n\n"
            + shareText.toString().trim();

        // ACTION_SEND with text/plain lets any app that accepts text receive the summary.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, finalShareText);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.text_gpa_share)));
    }

    // ==========================================================
    // SharedPreferences 저장/로드
    // ==========================================================

    private void saveSettings() {
        // Stores the scale index and the plus/minus flag; apply writes them in the background.
        SharedPreferences.Editor editor = prefsDefault.edit();
        editor.putInt("gpa_scale", currentScale);
        editor.putBoolean("gpa_use_plus_minus", usePlusMinus);
        editor.apply();
    }

    private void saveCoursesToPrefs() {
        // Serialises the whole list as a JSON array of objects with name, credits and gradeIndex
        // on every change; if building it throws, the error is logged and the stored value stays
        // as it was.
        try {
            JSONArray jsonArray = new JSONArray();
            for (CourseData course : courseList) {
                JSONObject obj = new JSONObject();
                obj.put("name", course.name);
                obj.put("credits", course.credits);
                obj.put("gradeIndex", course.gradeIndex);
                jsonArray.put(obj);
            }
            prefsDefault.edit().putString("gpa_courses_data", jsonArray.toString()).apply();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    private void loadCoursesFromPrefs() {
        // Replaces courseList with the saved entries; missing fields fall back to an empty name, 3
        // credits and index 0, and on a parse error the entries read before it are kept.
        courseList.clear();
        String savedData = prefsDefault.getString("gpa_courses_data", "");
        if (!savedData.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(savedData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String name = obj.optString("name", "");
                    int credits = obj.optInt("credits", 3);
                    int gradeIndex = obj.optInt("gradeIndex", 0);
                    courseList.add(new CourseData(name, credits, gradeIndex));
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        }
    }

    // ===== Google AdMob 관련 =====

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        // The container comes from the current view, which is why this runs from onViewCreated.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Posting defers the banner work until the container has been through layout.
        adContainerView.post(() -> {
            // The manager is created once for this fragment and reused; showBannerIfAllowed
            // decides on each call whether a banner is shown.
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

    // ==========================================================
    // 메뉴
    // ==========================================================

    private void setupMenu() {
        // Adds this screen's items through a MenuProvider bound to the view's lifecycle.
        MenuProvider mProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // The menu is cleared first, so any items already in it are removed before this
                // screen's items are added.
                menu.clear();
                try {
                    // The PDF download item is offered only from API level 29 (Q) upward.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                            .setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }

                    menu.add(Menu.NONE, MENU_IMAGE_SEARCH, Menu.NONE, getString(R.string.text_search))
                        .setIcon(R.drawable.ic_search_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
                    // The remove-ads item is added unless the stored purchase state is exactly
                    // "0", including when the key is missing and the "NULL" default is read.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns true for the four items added above and false for any other id, leaving
                // those to other handlers.
                switch (menuItem.getItemId()) {
                    case MENU_REMOVE_ADS:
                        Intent intentInAppPurchase = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(intentInAppPurchase);
                        return true;

                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;

                    case MENU_IMAGE_SEARCH:
                        // 검색 화면으로 이동
                        try {
                            Intent intentSearch = new Intent(requireActivity(), SearchActivity.class);
                            // Opened through the launcher registered in onCreate, so its result
                            // reaches the callback there.
                            searchActivityLauncher.launch(intentSearch);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;

                    case MENU_DOWNLOAD:
                        try {
                            // Renders captureLinearLayout, the area holding the results, into a
                            // PDF; failures are logged rather than shown.
                            PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                        return true;

                    default:
                        return false;
                }
            }
        };

        // With the view lifecycle owner and RESUMED, the items appear while this screen is resumed
        // and are removed when its view is destroyed.
        requireActivity().addMenuProvider(mProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    // ==========================================================
    // 클릭 이벤트
    // ==========================================================

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the toggle, add, reset and share actions; other ids are
        // ignored.
        int id = view.getId();

        if (id == R.id.togglePlusMinusOn) {
            setPlusMinus(true);
        } else if (id == R.id.togglePlusMinusOff) {
            setPlusMinus(false);
        } else if (id == R.id.buttonAddCourse) {
            addNewCourse();
        } else if (id == R.id.buttonReset) {
            showResetConfirmDialog();
        } else if (id == R.id.buttonShare) {
            shareResult();
        }
    }
}
