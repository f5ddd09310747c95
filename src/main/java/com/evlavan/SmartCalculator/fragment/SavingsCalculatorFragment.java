/*
 * Builds a month-by-month savings schedule from a deposit amount, an annual interest rate, a term
 * and a start date, using either simple or compound interest, then shows the total interest, the
 * future value and one row per month. onViewCreated sets up the default SharedPreferences, the
 * locale formatter and decimal separator, the toolbar menu and the banner ad; onStart then finds
 * the views, fills the inputs from saved preferences once per view and attaches the listeners. The
 * Done key, the calculate button, a spinner change and each plus or minus tap all lead to
 * calculateSavings. calculateSavings reads the inputs through safeParseDouble, fills the summary
 * and the RecyclerView, and writes the inputs back to preferences. Parsing and display both go
 * through the shared localeFormatter and decimalSep, so onViewCreated must run before any of them.
 */
package com.evlavan.SmartCalculator.fragment;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.evlavan.SmartCalculator.adapter.SavingsDetailAdapter;
import com.evlavan.SmartCalculator.classes.SavingsDetail;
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
 * Savings Calculator Fragment
 * 
 * Features:
 * - Calculate savings with simple or compound interest
 * - Support periods in months or years
 * - Locale-aware formatting (handles decimal separators)
 */
public class SavingsCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Both tags are passed to every Logger call in this class, first the class tag and then the
     * category tag.
     */
    private static final String LOG_TAG1 = "SavingsCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Set in onViewCreated to the application context, not the activity, and used only to get the
     * default SharedPreferences.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;

    // Locale-aware formatter
    private LocaleNumberFormatter localeFormatter;
    /**
     * Read once from localeFormatter in onViewCreated; changeEditViewValue and loadPreferences put
     * it in place of '.' in text they build with Locale.US.
     */
    private char decimalSep;  // Locale-specific decimal separator

    // UI Components
    private EditText editText01; // Principal amount
    private EditText editText02; // Interest rate
    private EditText editText03; // Savings term
    private EditText editText04; // Start Date
    private Button btnClear;
    private Button btnCalculate;
    DSFontFitTextView text11;      // Total interest
    DSFontFitTextView text12; // Future value
    /**
     * Kept so the infinite colour animation on text12 can be cancelled before a new one starts and
     * when the view is destroyed.
     */
    private ObjectAnimator resultColorAnimator;
    /**
     * Reset to false in onViewCreated, so each new view loads saved inputs once, while repeated
     * onStart calls on the same view keep what the user typed.
     */
    private boolean inputsLoaded = false;

    /**
     * These three panels are INVISIBLE until a calculation with a known savings type succeeds, and
     * the clear button hides them again.
     */
    LinearLayout linearSummary;
    LinearLayout linearPlan;
    LinearLayout linearHeader;

    /**
     * Its height is fixed at 400 dp in onStart; the PDF menu action switches it to WRAP_CONTENT
     * for the capture and then back.
     */
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on each calculation, because the clear button sets the
     * RecyclerView's adapter to null.
     */
    private SavingsDetailAdapter adapter;

    private ToggleButton togglePeriodType; // Checked: period in months, otherwise in years

    /**
     * The position of this spinner is also an index into R.array.savings_types, so that array and
     * the label array savings_types_name must list the types in the same order.
     */
    private Spinner spinnerSavingsType;

    /**
     * Minus and plus buttons step the field on the same row by one and then recalculate; the clear
     * buttons only empty their field.
     */
    ImageButton imageButtonMinus01;
    ImageButton imageButtonMinus02;
    ImageButton imageButtonMinus03;
    ImageButton imageButtonPlus01;
    ImageButton imageButtonPlus02;
    ImageButton imageButtonPlus03;
    ImageButton imageButtonClear01;
    ImageButton imageButtonClear02;
    ImageButton imageButtonClear03;

    // Menu item ids
    private static final int MENU_WORLD_BANK_INFO = 11004;
    /**
     * Item ids compared in onMenuItemSelected; each must differ from the others and from any other
     * id in the same menu.
     */
    private static final int MENU_DOWNLOAD = 11003;
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_CLEAR = 10007;
    private static final int MENU_RECOMMEND = 10008;

    /**
     * Shared by every toast this class shows, so an error toast and a done toast less than 2000 ms
     * apart count as one.
     */
    private static final long TOAST_INTERVAL = 2000; // 2 seconds
    /**
     * Starts at 0, so the first toast after the fragment is created is always shown.
     */
    private long lastToastTime = 0;
    /**
     * capture_linear_layout01 is the view handed to PdfHelper when a PDF is made from the menu.
     */
    private LinearLayout capture_linear_layout01;
    private LinearLayout capture_linear_layout02;

    // AdMob
    private AdmobBannerManager bannerAdManager;
    /**
     * Found in setupAdMob and handed to AdmobBannerManager when the banner is first shown.
     */
    private FrameLayout adContainerView;

    // Google Mobile Ads Consent Manager:
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Holds the spinner position; it is written to PREFERENCE_SELECT_SAVINGS_TYPE both when the
     * selection changes and on every calculation.
     */
    int preferenceSelectSavingsType;

    /**
     * Only gets the shared consent manager and logs its state; no view exists yet at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // getInstance takes the host activity, so this must run after the fragment is attached,
        // which onCreate guarantees.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->"
                + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->"
                + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->"
                + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * Only inflates the layout; views are looked up later in onViewCreated and onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_savings_calculator, container, false);
        return rootView;
    }

    /**
     * Runs once per view, before onStart, and prepares the state that onStart and calculateSavings
     * rely on.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // requireActivity throws if the fragment is not attached; during onViewCreated it always
        // is.
        mContext = requireActivity().getApplicationContext();

        // Get SharedPreferences
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Clearing the flag here makes the next onStart reload saved inputs into this new view.
        inputsLoaded = false;

        // Initialize locale-aware number formatter
        localeFormatter = LocaleNumberFormatter.getInstance();
        // The decimal separator is taken from the system locale at this moment and is not
        // refreshed until the next onViewCreated.
        localeFormatter.initFromSystemLocale();
        decimalSep = localeFormatter.getDecimalSeparator();

        // Set up the toolbar overflow menu.
        setupMenu();

        // Initialize AdMob
        setupAdMob();
    }

    /**
     * Looks up and wires every view on each start, so a stop and start cycle rebinds the same
     * views; only the preference load is guarded by inputsLoaded.
     */
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Initialize UI components
        editText01 = requireView().findViewById(R.id.editText01);
        editText02 = requireView().findViewById(R.id.editText02);
        editText03 = requireView().findViewById(R.id.editText03);

        // Apply locale-aware input formatting using EditTextLocaleHelper
        setupLocaleAwareInput();

        // All three input fields get the same Done handler: hide the keyboard, recalculate, and
        // return true so the Done action is consumed; other actions return false and keep their
        // default behaviour.
        editText01.setOnEditorActionListener(
                (v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Hide keyboard code
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        calculateSavings(); // Trigger calculation
                        return true;
                    }
                    return false;
                });
        editText02.setOnEditorActionListener(
                (v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Hide keyboard code
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        calculateSavings(); // Trigger calculation
                        return true;
                    }
                    return false;
                });
        editText03.setOnEditorActionListener(
                (v, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Hide keyboard code
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        calculateSavings(); // Trigger calculation
                        return true;
                    }
                    return false;
                });

        // Initialize new fields
        editText04 = requireView().findViewById(R.id.editText04);
        // The start date field opens a date picker through onClick instead of taking typed input.
        editText04.setOnClickListener(this);

        // Set current date
        String today = getTodayDate();
        // Unlike the other inputs, the start date is reset to today on every onStart, so a date
        // picked earlier is lost after the fragment stops and starts.
        editText04.setText(today);

        togglePeriodType = (ToggleButton) requireView().findViewById(R.id.togglePeriodType);

        // Load saved preferences and display, once per view so unsaved edits survive a restart
        if (!inputsLoaded) {
            // loadPreferences needs editText01 to editText03 and togglePeriodType, so it must stay
            // below the lines that find those views.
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

        spinnerSavingsType = (Spinner) requireView().findViewById(R.id.spinnerSavingsType);

        linearSummary = (LinearLayout) requireView().findViewById(R.id.linearSummary);
        linearPlan = (LinearLayout) requireView().findViewById(R.id.linearPlan);
        linearHeader = (LinearLayout) requireView().findViewById(R.id.linearHeader);
        // Results stay hidden until calculateSavings shows them for a known savings type.
        linearSummary.setVisibility(View.INVISIBLE);
        linearPlan.setVisibility(View.INVISIBLE);
        linearHeader.setVisibility(View.INVISIBLE);

        text11 = (DSFontFitTextView) requireView().findViewById(R.id.text11);
        text12 = (DSFontFitTextView) requireView().findViewById(R.id.text12);

        recyclerView = requireView().findViewById(R.id.recyclerView);

        // Initialize the spinner with options
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(
                        requireContext(),
                        R.array.savings_types_name,
                        R.layout.spinner_item
                );
        // The same item layout is used for the closed spinner and its drop-down rows.
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerSavingsType.setAdapter(adapter);

        // Restore previous selection
        preferenceSelectSavingsType = prefsDefault.getInt(
                "PREFERENCE_SELECT_SAVINGS_TYPE",
                0
        );
        // Passing false restores the position without an animation; the listener is attached only
        // after this call.
        spinnerSavingsType.setSelection(preferenceSelectSavingsType, false);

        // Add listener to save the selection and recalculate
        spinnerSavingsType.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent,
                            View view,
                            int position,
                            long id
                    ) {
                        // Each new selection is saved at once with apply, which writes in the
                        // background, so it survives even if no calculation later succeeds.
                        preferenceSelectSavingsType = position;

                        // Save to shared preference
                        SharedPreferences.Editor spEditor = prefsDefault.edit();
                        spEditor.putInt(
                                "PREFERENCE_SELECT_SAVINGS_TYPE",
                                preferenceSelectSavingsType
                        );
                        // Right after saving, calculateSavings runs, so switching between simple
                        // and compound redraws the schedule with the current inputs.
                        spEditor.apply();

                        Logger.d(LOG_TAG1, LOG_TAG2, "spinnerSavingsType.setOnItemSelectedListener() onItemSelected() - preferenceSelectSavingsType :" + preferenceSelectSavingsType);

                        // Trigger calculation when selection changes
                        calculateSavings();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Required override
                    }
                }
        );

        // Create mini Adapter
        Locale currentLocale = Locale.getDefault();
        // This first adapter has an empty list and only keeps the list valid until
        // calculateSavings installs a filled one.
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.adapter = new SavingsDetailAdapter(new ArrayList<>(), currentLocale);
        recyclerView.setAdapter(this.adapter);

        // setHasFixedSize fits here because the height is set explicitly below and does not depend
        // on the items.
        recyclerView.setHasFixedSize(true);

        // Force a fixed height in pixels
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();

        // Convert DP to PX
        float scale = getResources().getDisplayMetrics().density;
        // Converts 400 dp to pixels with the screen density; at a density of 2.0 this gives 800
        // px.
        layoutParams.height = (int) (200 * 2 * scale); // 400 DP

        // The params object is changed in place, and setLayoutParams is what makes the list lay
        // itself out again with the new height.
        recyclerView.setLayoutParams(layoutParams);

        capture_linear_layout01 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout01);
        capture_linear_layout02 = (LinearLayout) requireView().findViewById(R.id.capture_linear_layout02);
    }

    /**
     * The host is cast to MainActivity, so this fragment works only inside that activity; any
     * other host throws ClassCastException here.
     */
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();
        // Logs a screen view on every resume, including a return from another screen, not only the
        // first display.
        FirebaseAnalyticsManager.getInstance(requireContext())
                .logScreenView("CALC_SavingsCalculatorFragment", "CALC_SavingsCalculatorFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_11));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_11);

        // bannerAdManager is created only when the posted showBannerAd runs, so it can still be
        // null here.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    /**
     * The banner is paused before super.onPause, while the fragment is still in its resumed state.
     */
    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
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
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    /**
     * The animator would otherwise keep repeating on text12, which belongs to the view being
     * destroyed.
     */
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        if (resultColorAnimator != null) {
            resultColorAnimator.cancel();
            resultColorAnimator = null;
        }
        super.onDestroyView();
    }

    /**
     * The banner manager lives as long as the fragment, not its view, so it is destroyed here
     * rather than in onDestroyView.
     */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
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

    /**
     * One listener for all buttons and the date field, chosen by view id; ids not matched below
     * are ignored.
     */
    @Override
    public void onClick(View view) {
        // Each minus or plus branch below also recalculates, because changeEditViewValue ends by
        // calling calculateSavings.
        if (view.getId() == R.id.btnCalculate) {
            calculateSavings();
        } else if (view.getId() == R.id.btnClear) {
            try {
                // Clear all input fields
                editText01.setText("");
                editText02.setText("");
                editText03.setText("");

                // The clear button empties the inputs and hides the results, but the saved
                // preferences and the text in text11 and text12 stay as they were.
                linearSummary.setVisibility(View.INVISIBLE);
                linearPlan.setVisibility(View.INVISIBLE);
                linearHeader.setVisibility(View.INVISIBLE);

                // Clear RecyclerView
                recyclerView.setAdapter(null);
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (view.getId() == R.id.editText04) {
            // editText04 is only a tap target here; the picker writes the chosen date back into
            // it.
            showDatePickerDialog();
        } else if (view.getId() == R.id.imageButtonMinus01) {
            // The second argument selects the direction, 1 for decrement and 2 for increment; the
            // third selects parsing and formatting: principal as long, rate as decimal, term as
            // int.
            changeEditViewValue(editText01, 1, "long");
        } else if (view.getId() == R.id.imageButtonMinus02) {
            changeEditViewValue(editText02, 1, "float");
        } else if (view.getId() == R.id.imageButtonMinus03) {
            changeEditViewValue(editText03, 1, "int");
        } else if (view.getId() == R.id.imageButtonPlus01) {
            changeEditViewValue(editText01, 2, "long");
        } else if (view.getId() == R.id.imageButtonPlus02) {
            changeEditViewValue(editText02, 2, "float");
        } else if (view.getId() == R.id.imageButtonPlus03) {
            changeEditViewValue(editText03, 2, "int");
        } else if (view.getId() == R.id.imageButtonClear01) {
            // These clear buttons only empty one field and do not recalculate.
            editText01.setText("");
        } else if (view.getId() == R.id.imageButtonClear02) {
            editText02.setText("");
        } else if (view.getId() == R.id.imageButtonClear03) {
            editText03.setText("");
        }
    }

    /**
     * Calculates savings with simple or compound interest
     * <p>
     * Handles locale-aware input by converting to standard format
     * before calculations and formatting results
     */
    private void calculateSavings() {
        // Parses the inputs, builds one SavingsDetail per month, shows the totals and list, saves
        // the inputs, starts the colour animation and shows a done toast. Any exception, such as a
        // bad start date or an invalid spinner index, is logged by the outer catch, and whatever
        // was already shown stays on screen.
        Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings()");

        try {
            // Parse the input parameters
            double savingsAmount = safeParseDouble(editText01.getText().toString());
            // The rate field holds a percentage, so 5 becomes 0.05 here; empty or unparseable text
            // gives 0.
            double interestRateOrigin = safeParseDouble(editText02.getText().toString()) / 100;
            double interestRate = (safeParseDouble(editText02.getText().toString()) / 100) / 12;
            double savingsTerm = safeParseDouble(editText03.getText().toString());

            // getSelectedItemPosition returns -1 when nothing is selected, which makes the array
            // lookup throw; the outer catch logs that case.
            int index = spinnerSavingsType.getSelectedItemPosition();
            String[] savingsTypes = getResources().getStringArray(R.array.savings_types); // This are values. Not label values
            String savingsType = savingsTypes[index];

            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsAmount:" + savingsAmount);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - interestRateOrigin:" + interestRateOrigin);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - interestRate:" + interestRate);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsTerm:" + savingsTerm);
            Logger.d(LOG_TAG1, LOG_TAG2, "calculateSavings() - savingsType:" + savingsType);

            // Get the start date
            String startDateStr = editText04.getText().toString();

            // Initialize the list
            ArrayList<SavingsDetail> savingsDetailList = new ArrayList<>();

            // Get the toggle button state
            boolean isMonths = togglePeriodType.isChecked();
            // A year term is turned into months, so 2.5 years gives 30 months; a month term is
            // used as is, and 2.5 months makes the loops below run only 2 times, because i <= 2.5
            // fails at 3.
            double savingsTermInMonths;

            if (isMonths) {
                savingsTermInMonths = savingsTerm; // Already in months
            } else {
                // Term is in years
                savingsTermInMonths = savingsTerm * 12;
            }

            // A zero, negative or empty term shows the error toast and returns before anything is
            // saved or displayed.
            if (savingsTermInMonths <= 0) {
                showDebouncedToast(getString(R.string.text_error));
                return;
            }

            // Get the locale
            Locale dateLocale = Locale.getDefault();
            // yyyy-MM-dd must match the text written by getTodayDate and by the date picker, or
            // parse throws and the outer catch ends the calculation.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", dateLocale);
            SimpleDateFormat sdfMonth = new SimpleDateFormat("yyyy-MM", dateLocale);

            // Create calendar object
            Calendar calendar = Calendar.getInstance();
            // Each loop moves this calendar forward one month per row, so the rows carry
            // consecutive yyyy-MM labels starting from the start month.
            calendar.setTime(sdf.parse(startDateStr));

            // accumulatedFutureValue gains the deposit plus that month's interest in every
            // iteration, so it is the running balance that ends up as futureValue.
            double futureValue = 0;
            double accumulatedInterest = 0;
            double accumulatedFutureValue = 0;

            // Values come from R.array.savings_types: "1" is simple and "2" is compound. Any other
            // value shows nothing, but the code after the switch still saves the inputs, installs
            // an empty list and shows the done toast.
            switch (savingsType) {
                case "1": // Simple interest
                    // Simple interest: month i earns one deposit's interest for i months. With
                    // 1000 at 5%: month 1 earns 4.17, month 2 earns 8.33, so after 2 months the
                    // balance is 2012.50 and the total interest is 12.50.
                    for (int i = 1; i <= savingsTermInMonths; i++) {
                        double monthlyInterest = (savingsAmount * interestRateOrigin * i) / 12;
                        double intermediateFutureValue = savingsAmount + monthlyInterest;
                        // The amount is added again in every month, so it acts as a monthly
                        // deposit, not a one-time principal.
                        accumulatedFutureValue += intermediateFutureValue;
                        savingsDetailList.add(new SavingsDetail(
                                String.valueOf(i),
                                sdfMonth.format(calendar.getTime()),
                                intermediateFutureValue,
                                savingsAmount,
                                monthlyInterest,
                                accumulatedFutureValue));
                        // The calendar moves forward after the row is added, so the first row
                        // carries the start month itself.
                        calendar.add(Calendar.MONTH, 1);
                        accumulatedInterest += monthlyInterest;
                    }
                    // The results panels are shown only inside the known-type cases, so an unknown
                    // type leaves them as they were.
                    futureValue = accumulatedFutureValue;
                    // Format the results based on locale
                    text11.setText(localeFormatter.toLocale(formatDecimal(accumulatedInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(futureValue, 2)));
                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    break;

                case "2": // Compound interest
                    // Interest for each month is computed on the running total from the months
                    // before it plus this month's deposit. With 1000 at 5%: month 1 earns 4.17 on
                    // 1000, and month 2 earns 8.35 on 1004.17 + 1000.
                    double interestPreviousMonth = 0;
                    for (int i = 1; i <= savingsTermInMonths; i++) {
                        // interestPreviousMonth holds the balance after the previous month; with
                        // 1000 at 5% over 2 months the balance ends at 2012.52, 0.02 above the
                        // simple-interest result.
                        double monthlyInterest = (interestRateOrigin / 12) * (interestPreviousMonth + savingsAmount);
                        double intermediateFutureValue = savingsAmount + monthlyInterest;
                        accumulatedInterest += monthlyInterest;
                        accumulatedFutureValue += intermediateFutureValue;
                        savingsDetailList.add(new SavingsDetail(
                                String.valueOf(i),
                                sdfMonth.format(calendar.getTime()),
                                intermediateFutureValue,
                                savingsAmount,
                                monthlyInterest,
                                accumulatedFutureValue));
                        // The balance is carried into the next month only after this month's row
                        // is added, so month 1 earns interest on the deposit alone.
                        interestPreviousMonth = accumulatedFutureValue;
                        calendar.add(Calendar.MONTH, 1);
                    }
                    futureValue = accumulatedFutureValue;
                    // Format the results based on locale
                    text11.setText(localeFormatter.toLocale(formatDecimal(accumulatedInterest, 2)));
                    text12.setText(localeFormatter.toLocale(formatDecimal(futureValue, 2)));
                    linearSummary.setVisibility(View.VISIBLE);
                    linearPlan.setVisibility(View.VISIBLE);
                    linearHeader.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            // Save preferences
            SharedPreferences.Editor editor = prefsDefault.edit();
            // Values are saved truncated to their preference types: a principal of 1500.75 is
            // stored as 1500, and a term of 2.5 is stored as 2.
            long principal = (long) savingsAmount;
            float interest = (float) (interestRateOrigin * 100);
            int period = (int) savingsTerm;
            // loadPreferences reads these same keys with the types used here; changing a key or
            // type on one side and not the other would make loading fall back to defaults or fail.
            editor.putLong("PREFERENCE_INPUT_SAVINGS_PRINCIPAL", principal);
            editor.putFloat("PREFERENCE_INPUT_SAVINGS_INTEREST", interest);
            editor.putInt("PREFERENCE_INPUT_SAVINGS_PERIOD", period);
            editor.putBoolean("PREFERENCE_INPUT_SAVINGS_PERIOD_TYPE", isMonths);
            editor.putInt("PREFERENCE_SELECT_SAVINGS_TYPE", preferenceSelectSavingsType);
            editor.apply();

            Logger.d(LOG_TAG1, LOG_TAG2,
                    "calculateSavings() - SAVED: principal=" + principal +
                            ", interest=" + interest + ", period=" + period);

            // Basic initialization of RecyclerView
            adapter = new SavingsDetailAdapter(savingsDetailList, dateLocale);
            // A new adapter is installed each time instead of updating the old one, which also
            // brings the list back after the clear button set it to null.
            recyclerView.setAdapter(adapter);

            // Animate color change on the result text
            try {
                int[] colors = {Color.RED, Color.WHITE};
                // The previous infinite animation is cancelled first so that only one animator
                // drives text12 at a time.
                if (resultColorAnimator != null) {
                    resultColorAnimator.cancel();
                }
                // ofInt sets textColor through setTextColor, and ArgbEvaluator blends the
                // channels, so the colour fades between red and white rather than jumping through
                // raw integer values.
                ObjectAnimator animation = ObjectAnimator.ofInt(text12, "textColor", colors);
                resultColorAnimator = animation;
                animation.setDuration(2000);
                animation.setEvaluator(new ArgbEvaluator());
                // With INFINITE and REVERSE the colour runs red to white and back without end,
                // until the next calculation or onDestroyView cancels it.
                animation.setRepeatCount(ValueAnimator.INFINITE); // Repeat indefinitely
                animation.setRepeatMode(ValueAnimator.REVERSE); // Reverse the animation direction
                animation.start();
            } catch (Exception ex) {
                Logger.e(LOG_TAG1, LOG_TAG2, ex);
            }

            // Display success Toast message
            showDebouncedToast(getString(R.string.text_done));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Steps a field by one according to dataTypeString, never below 0, writes it back in a format
     * that safeParseDouble can read, and recalculates. A button_id of 1 means decrement and any
     * other value means increment.
     */
    private void changeEditViewValue(EditText editText, int button_id, String dataTypeString) {
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() sign : " + button_id);

        String strValue = editText.getText().toString().trim();
        Logger.d(LOG_TAG1, LOG_TAG2, "changeEditViewValue() strValue : " + strValue);

        switch (dataTypeString) {
            case "long":
                long lValue;
                try {
                    // The principal is truncated to a whole number before stepping, so 10.9
                    // becomes 10 and then 9 or 11.
                    lValue = (long) safeParseDouble(strValue);
                } catch (Exception ex) {
                    Logger.e(LOG_TAG1, LOG_TAG2, ex);
                    lValue = 0L;
                }
                if (button_id == 1) {
                    // Decrement stops at 0, as for the other types.
                    if (lValue > 0) {
                        lValue = lValue - 1;
                    }
                } else {
                    // Increment stops at 999999999999999, so the value stays far below the long
                    // limit.
                    if (lValue < 999999999999999L) {
                        lValue = lValue + 1;
                    }
                }
                // toLocale formats the principal the same way loadPreferences displays it.
                editText.setText(localeFormatter.toLocale(String.valueOf(lValue)));
                break;
            case "float":
                double dValue;
                try {
                    dValue = safeParseDouble(strValue);
                } catch (Exception ex) {
                    Logger.e(LOG_TAG1, LOG_TAG2, ex);
                    dValue = 0;
                }
                if (button_id == 1) {
                    if (dValue > 0) {
                        // Math.max keeps a fraction from going negative, so 0.5 minus one becomes
                        // 0.00 rather than -0.50.
                        dValue = Math.max(0, dValue - 1);
                    } else {
                        dValue = 0;
                    }
                } else {
                    dValue = dValue + 1;
                }
                // Use locale-aware formatting for the result
                String formattedValue = String.format(Locale.US, "%.2f", dValue);
                // Replace period with locale-specific decimal separator if needed
                if (decimalSep != '.') {
                    // "%.2f" with Locale.US always gives a '.', which is swapped for the locale's
                    // separator, so 6.00 becomes 6,00 where a comma is used; safeParseDouble reads
                    // it back through toInternal.
                    formattedValue = formattedValue.replace('.', decimalSep);
                }
                editText.setText(formattedValue);
                break;
            case "int":
            default:
                // Any other type is handled as an integer
                int iValue;
                try {
                    // The term is truncated to an int before stepping; only decrement is bounded,
                    // at 0.
                    iValue = (int) safeParseDouble(strValue);
                } catch (Exception ex) {
                    Logger.e(LOG_TAG1, LOG_TAG2, ex);
                    iValue = 0;
                }
                if (button_id == 1) {
                    if (iValue > 0) {
                        iValue = iValue - 1;
                    } else {
                        iValue = 0;
                    }
                } else {
                    // Increment has no upper bound in this method.
                    iValue = iValue + 1;
                }
                // Plain digits, as loadPreferences writes them: the left-to-right mark of toLocale
                // would take one of the term's 3 characters and cut 100 to 10.
                editText.setText(String.valueOf(iValue));
                break;
        }

        // Every tap recalculates, and through calculateSavings also saves the inputs, so holding
        // no form state is needed between taps.
        calculateSavings();
    }

    /**
     * Fills the three inputs and the month/year toggle from preferences, with defaults of 1000,
     * 5.0, 0 and months. With the default term of 0, a calculation shows the error toast until a
     * term is entered.
     */
    private void loadPreferences() {
        try {
            // Keys and types must match those written in calculateSavings; reading a key with a
            // different stored type throws ClassCastException, which the catch below logs, leaving
            // the fields as they were.
            long principal = prefsDefault.getLong("PREFERENCE_INPUT_SAVINGS_PRINCIPAL", 1000);
            float interest = prefsDefault.getFloat("PREFERENCE_INPUT_SAVINGS_INTEREST", 5.0f);
            int period = prefsDefault.getInt("PREFERENCE_INPUT_SAVINGS_PERIOD", 0);
            boolean periodType = prefsDefault.getBoolean("PREFERENCE_INPUT_SAVINGS_PERIOD_TYPE", true);

            Logger.d(LOG_TAG1, LOG_TAG2,
                    "loadPreferences() - LOADED: principal=" + principal +
                            ", interest=" + interest + ", period=" + period);

            // Format and display preferences
            editText01.setText(localeFormatter.toLocale(String.valueOf(principal)));
            // 5.0 becomes "5.00", then "5" after formatDecimal trims it; 5.5 becomes "5.5", shown
            // as "5,5" where the separator is a comma.
            String formattedInterest = formatDecimal(interest, 2).replace('.', decimalSep);
            editText02.setText(formattedInterest);
            // The term is written as plain digits, the same way changeEditViewValue writes it.
            editText03.setText(String.valueOf(period));
            // setChecked here is what decides whether calculateSavings treats the term as months
            // or years.
            togglePeriodType.setChecked(periodType);

            Logger.d(LOG_TAG1, LOG_TAG2,
                    "loadPreferences() - DISPLAYED: principal=" + editText01.getText() +
                            ", interest=" + formattedInterest + ", period=" + editText03.getText());
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Formats a decimal number to the specified precision using Locale.US
     * to ensure dots are used for decimal points
     */
    private String formatDecimal(double value, int scale) {
        // With scale 2, 12.5 becomes "12.50" and then "12.5", 2012.5174 becomes "2012.52", and 100
        // becomes "100.00", then "100.", then "100".
        String pattern = "%." + scale + "f";
        // Locale.US fixes the separator to '.', which the trimming patterns below depend on.
        String formatted = String.format(Locale.US, pattern, value);

        // Remove trailing zeros and decimal point if not needed
        if (formatted.contains(".")) {
            // The trimming runs only when a '.' is present, so a result with no decimal part, such
            // as scale 0 giving "100", keeps its zeros instead of becoming "1".
            formatted = formatted.replaceAll("0+$", "");
            // Removes a dot left with no digits after it, so that whole numbers come out without a
            // trailing separator.
            formatted = formatted.replaceAll("\\.$", "");
        }

        return formatted;
    }

    /**
     * Safely parses a string to double, handling locale-specific formatting
     */
    private double safeParseDouble(String formattedValue) {
        // Null, empty or blank text counts as 0, so an empty field behaves like a typed zero in
        // every calculation.
        if (formattedValue == null || formattedValue.trim().isEmpty()) {
            return 0.0;
        }

        try {
            // Convert locale-specific format to standard Java format
            String internalValue = localeFormatter.toInternal(formattedValue);

            // toInternal turns locale-formatted text back into a form Double.parseDouble accepts;
            // an empty result also gives 0.
            if (internalValue != null && !internalValue.isEmpty()) {
                return Double.parseDouble(internalValue);
            }

            return 0.0;
        } catch (NumberFormatException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
            // Only NumberFormatException is caught here; anything else thrown by toInternal
            // reaches the caller, and every caller has its own catch.
            return 0.0;
        }
    }

    /**
     * Gives today in yyyy-MM-dd, the pattern that calculateSavings parses.
     */
    private String getTodayDate() {
        Calendar calendar = Calendar.getInstance();
        // No locale is given, so this uses the default locale, the same one calculateSavings
        // passes when it parses the date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * Opens a date picker and writes the chosen day into editText04 in yyyy-MM-dd.
     */
    private void showDatePickerDialog() {
        Logger.d(LOG_TAG1, LOG_TAG2, "showDatePickerDialog()");

        // The picker always opens on today, not on the date already shown in editText04.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog =
                new DatePickerDialog(
                        requireContext(),
                        (view, year1, monthOfYear, dayOfMonth) -> {
                            Calendar selectedDate = Calendar.getInstance();
                            // monthOfYear is zero-based like Calendar.MONTH, so it can be passed
                            // to set without adjustment.
                            selectedDate.set(year1, monthOfYear, dayOfMonth);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String formattedDate = sdf.format(selectedDate.getTime());
                            editText04.setText(formattedDate); // Set the selected date to editText04
                        },
                        year,
                        month,
                        day);

        // Choosing a date only updates the field; the schedule changes on the next calculation.
        datePickerDialog.show();
    }

    /**
     * Sets up the toolbar menu
     */
    private void setupMenu() {
        // Set up the menu using MenuProvider
        MenuProvider menuProvider =
                new MenuProvider() {

                    // The provider is registered against the view lifecycle at RESUMED, so these
                    // items exist only while the fragment is resumed and are removed when its view
                    // is destroyed; menu.clear() first removes items already in this menu.
                    @Override
                    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                        // Clear existing menu items
                        menu.clear();

                        // Add custom menu items
                        try {

                            // The PDF item is added only on Android 10 (API 29) and later.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                menu.add(
                                                Menu.NONE,
                                                MENU_DOWNLOAD,
                                                Menu.NONE,
                                                CommonUtils.stringFirstUpper(getString(R.string.text_download)))
                                        .setIcon(R.drawable.ic_picture_as_pdf_24px)
                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                            }

                            menu.add(
                                            Menu.NONE,
                                            MENU_WORLD_BANK_INFO,
                                            Menu.NONE,
                                            CommonUtils.stringFirstUpper(getString(R.string.text_world_bank)))
                                    .setIcon(R.drawable.ic_account_balance_24px)
                                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                            // A missing purchase state reads as "NULL", so the remove-ads item is
                            // shown unless the stored state is exactly "0".
                            String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                            if (!inAppAdsfreePurchaseState.equals("0")) {
                                menu.add(
                                        Menu.NONE,
                                        MENU_REMOVE_ADS,
                                        Menu.NONE,
                                        CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                            }

                            // Items without setShowAsAction go to the overflow menu.
                            menu.add(
                                    Menu.NONE,
                                    MENU_RECOMMEND,
                                    Menu.NONE,
                                    CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                        }
                    }

                    // Returns true for each id this provider added, and false otherwise so other
                    // menu handlers can act on the item.
                    @Override
                    public boolean onMenuItemSelected(
                            @NonNull android.view.MenuItem menuItem) {
                        int menuItemId = menuItem.getItemId();

                        // For the PDF, the list leaves its fixed 400 dp height and wraps its
                        // content during the PdfHelper call, and its old height is put back
                        // afterward.
                        if (menuItemId == MENU_DOWNLOAD) {
                            try {

                                // Save original height
                                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                                // The height is saved before it is changed so it can be restored
                                // below.
                                int originalHeight = layoutParams.height;

                                // Temporarily make it wrap its content
                                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                recyclerView.setLayoutParams(layoutParams);

                                // Only capture_linear_layout01 is passed, so only what that layout
                                // contains goes into the PDF.
                                PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout01);

                                // Restore original height
                                layoutParams.height = originalHeight;
                                // If PdfHelper throws, this restore line is skipped and the list
                                // keeps WRAP_CONTENT until onStart sets the height again.
                                recyclerView.setLayoutParams(layoutParams);
                            } catch (Exception e) {
                                Logger.e(LOG_TAG1, LOG_TAG2, e);
                            }
                            return true;
                        } else if (menuItemId == MENU_WORLD_BANK_INFO) {
                            try {
                                Intent intent = new Intent(requireContext(), WorldBankInfoActivity.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                Logger.e(LOG_TAG1, LOG_TAG2, e);
                            }
                            return true;
                        } else if (menuItemId == MENU_REMOVE_ADS) {
                            // Unlike the other actions, this startActivity call has no try block,
                            // so an exception here is not logged by this method.
                            Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                            startActivity(intent);
                            return true;
                        } else if (menuItemId == MENU_RECOMMEND) {
                            // Sharing is left to SmartAppsUtils, with the activity as context.
                            SmartAppsUtils.linkAppShare(requireActivity());
                            return true;
                        }

                        // Returning false leaves unknown items to other handlers.
                        return false; // Ensure false is returned for unhandled cases
                    }
                };

        // Use the menu
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Shows a debounced Toast message to prevent flooding the user with notifications.
     * <p>
     * This method ensures that only one Toast message is displayed within a fixed time interval
     * (defined by TOAST_INTERVAL). Multiple calls within this interval are ignored, preventing
     * UI overload or visual clutter caused by rapidly appearing messages.
     *
     * @param message The text message to be displayed in the Toast
     */
    private void showDebouncedToast(String message) {
        // Uses wall-clock time, so changing the device clock can shorten or lengthen the interval.
        long currentTime = System.currentTimeMillis();
        // With a 2000 ms interval, a toast at 0 ms blocks any call at 1500 ms, and the next call
        // at 2001 ms or later is shown.
        if (currentTime - lastToastTime > TOAST_INTERVAL) {
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            lastToastTime = currentTime;
        }
    }


    /**
     * Finds the ad container and shows the banner ad once the container is laid out.
     */
    private void setupAdMob() {
        // Called from onViewCreated, after which requireView returns the new view.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // post queues showBannerAd on the UI thread, so bannerAdManager stays null until it runs;
        // this is why onResume, onPause and onDestroy check it for null.
        adContainerView = requireView().findViewById(R.id.ad_view_container);

        // Show the banner after the container has been posted
        adContainerView
                .post(() -> showBannerAd());
    }

    /**
     * Sets up locale-aware input for all EditText fields in this fragment.
     * Uses EditTextLocaleHelper for consistent input formatting across the app.
     */
    private void setupLocaleAwareInput() {
        // Must run after editText01 to editText03 are found, so it is called from onStart before
        // their listeners are attached.
        Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");

        // Principal amount - use integer format
        EditTextLocaleHelper.applyIntegerFormat(editText01);

        // Interest rate - use amount format (2 decimal places)
        EditTextLocaleHelper.applyAmountFormat(editText02, 2);

        // Savings period
        EditTextLocaleHelper.applyPeriodFormat(editText03, 120);
    }

    /**
     * Shows the banner ad if conditions are met.
     */
    private void showBannerAd() {
        // The manager is created once per fragment and reused on later calls; showBannerIfAllowed
        // decides whether an ad is actually requested.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
        }
        bannerAdManager.showBannerIfAllowed();
    }

}
