/*
 * Runs a fuel calculator with three modes: trip cost from distance, efficiency and unit price;
 * efficiency from distance and fuel used; and reachable distance from fuel and efficiency. Text
 * watchers, spinner listeners and the single onClick handler update the current* state fields and
 * then call calculate(), which picks one per-mode method. Each mode converts inputs to km and
 * litres, computes, converts back to the chosen units and formats the result for the locale.
 * Preferences hold two groups: user settings, which survive reset, and session data, which the
 * reset button clears. The isUpdatingUI flag stops listeners from recalculating or saving while
 * code fills the views.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Implements View.OnClickListener so one onClick routes every tab, trip toggle, fuel-type button,
 * reset and share click; spinners and text fields get their own anonymous listeners in
 * attachListeners.
 */
public class FuelCalculatorFragment extends Fragment implements View.OnClickListener {

	/**
	 * Every Logger call passes both tags. onResume joins them as LOG_TAG2 + "_" + LOG_TAG1 for the
	 * analytics screen name, so renaming either tag changes the reported screen name.
	 */
	private final String LOG_TAG1 = "FuelCalculatorFragment";

	private final String LOG_TAG2 = "CALC";

	/**
	 * Stays null until onCreateView assigns it, which happens before setupSpinners builds adapters
	 * with it.
	 */
	private Context mContext = null;

	/**
	 * Shared by loadSavedSettings, both save methods, resetSessionData and the menu's
	 * purchase-state check; it is assigned in onCreateView before any of them run.
	 */
	private SharedPreferences prefsDefault = null;
	/**
	 * Converts between internal dot-decimal strings produced by formatDecimal and the text shown
	 * or typed in the user's locale; safeParseDouble uses toInternal and every display path uses
	 * toLocale.
	 */
	private LocaleNumberFormatter localeFormatter;
	/**
	 * Decimal separator of the default locale, captured in initLocaleFormatters.
	 */
	private char decimalSep;

	// 모드 정의
	private static final int MODE_COST = 0;        // 주유비 계산
	/**
	 * Chooses which calculate method runs, which input rows updateModeUI shows and which share
	 * text is built; it is saved as session data, so reset returns it to MODE_COST.
	 */
	private static final int MODE_EFFICIENCY = 1;  // 연비 계산
	private static final int MODE_DISTANCE = 2;    // 주행거리 계산
	private int currentMode = MODE_COST;

	// 유종 정의
	private static final int FUEL_GASOLINE = 0;
	/**
	 * currentFuelType is only highlighted by updateFuelTypeUI and saved as a user setting; none of
	 * the calculate methods or shareResult read it.
	 */
	private static final int FUEL_DIESEL = 1;
	private static final int FUEL_LPG = 2;
	private static final int FUEL_ELECTRIC = 3;
	private int currentFuelType = FUEL_GASOLINE;

	// 왕복/편도 정의
	private static final int TRIP_ONE_WAY = 0;
	/**
	 * Round trip doubles the distance, but only calculateCost and the cost branch of shareResult
	 * check it.
	 */
	private static final int TRIP_ROUND = 1;
	private int currentTripType = TRIP_ONE_WAY;

	// 주행거리 단위 (인덱스 기반)
	private static final int UNIT_KM = 0;
	/**
	 * These values double as spinner positions, because onItemSelected stores the position
	 * straight into currentDistanceUnit, and as indexes into DISTANCE_UNITS.
	 */
	private static final int UNIT_MILES = 1;
	private int currentDistanceUnit = UNIT_KM;

	// 연비 단위 (인덱스 기반)
	private static final int UNIT_KM_PER_L = 0;
	/**
	 * Spinner positions map directly to these constants and index EFFICIENCY_UNITS, so the
	 * constants, array order and adapter order must all agree.
	 */
	private static final int UNIT_L_PER_100KM = 1;
	private static final int UNIT_MPG_US = 2;
	private static final int UNIT_MPG_UK = 3;
	private int currentEfficiencyUnit = UNIT_KM_PER_L;

	// 연료량 단위 (인덱스 기반)
	private static final int UNIT_LITER = 0;
	/**
	 * Same position-as-constant rule as the other units; the index also picks the "/ unit" price
	 * label and the unit shown next to fuel amounts.
	 */
	private static final int UNIT_GAL_US = 1;
	private static final int UNIT_GAL_UK = 2;
	private int currentVolumeUnit = UNIT_LITER;

	// 단위 표시 문자열
	private static final String[] DISTANCE_UNITS = {"km", "mi"};
	/**
	 * These arrays feed both the spinner adapters and the result text, so an entry's position must
	 * equal the value of its matching UNIT_ constant.
	 */
	private static final String[] EFFICIENCY_UNITS = {"km/L", "L/100km", "MPG(US)", "MPG(UK)"};
	private static final String[] VOLUME_UNITS = {"L", "gal(US)", "gal(UK)"};

	// 통화 정의
	private static final String[] CURRENCY_SYMBOLS = {
			"$", "\u20ac", "\u00a3", "\u00a5", "\u20a9", "\u00a5", "\u20b9", "\u20bd",
			"R$", "C$", "A$", "CHF", "HK$", "S$", "NT$", "\u20ba",
			"R", "kr", "z\u0142", "\u0e3f", "\u20b1", "\u20ab", "RM", "Rp", "\u20aa",
			"\u062f.\u0625", "\ufdfc", "Mex$", "NZ$", "Ft", "K\u010d", "lei", "\u043b\u0432", "kn",
			"\u20b4", "\u09f3", "\u0dbb\u0dd4", "Rs", "\u20a6", "KSh", "EGP", "MAD",
			"CLP", "COP", "S/", "\u20a1", "Q", "L", "B/.", "\u20b8",
			"\u20bc", "\u20be", "\u058f", "\u20bf"
	};

	/**
	 * Shown in the currency spinner, whose position is then used to index CURRENCY_SYMBOLS, so the
	 * two arrays must stay the same length and be aligned entry by entry.
	 */
	private static final String[] CURRENCY_NAMES = {
			"$ USD", "\u20ac EUR", "\u00a3 GBP", "\u00a5 JPY", "\u20a9 KRW", "\u00a5 CNY", "\u20b9 INR", "\u20bd RUB",
			"R$ BRL", "C$ CAD", "A$ AUD", "CHF", "HK$ HKD", "S$ SGD", "NT$ TWD", "\u20ba TRY",
			"R ZAR", "kr SEK", "z\u0142 PLN", "\u0e3f THB", "\u20b1 PHP", "\u20ab VND", "RM MYR", "Rp IDR", "\u20aa ILS",
			"\u062f.\u0625 AED", "\ufdfc SAR", "Mex$ MXN", "NZ$ NZD", "Ft HUF", "K\u010d CZK", "lei RON", "\u043b\u0432 BGN", "kn HRK",
			"\u20b4 UAH", "\u09f3 BDT", "\u0dbb\u0dd4 LKR", "Rs PKR", "\u20a6 NGN", "KSh KES", "EGP", "MAD",
			"CLP", "COP", "S/ PEN", "\u20a1 CRC", "Q GTQ", "L HNL", "B/. PAB", "\u20b8 KZT",
			"\u20bc AZN", "\u20be GEL", "\u058f AMD", "\u20bf BTC"
	};

	/**
	 * Spinner position of the chosen currency; it is saved as a user setting and indexes
	 * CURRENCY_SYMBOLS in calculateCost and shareResult.
	 */
	private int currentCurrencyIndex = 0;

	// 단위 변환 상수
	private static final double KM_TO_MILES = 0.621371;   // km -> 마일
	/**
	 * Example: 50 mi × 1.60934 = 80.467 km, which is how miles become kilometres before any
	 * efficiency maths.
	 */
	private static final double MILES_TO_KM = 1.60934;    // 마일 -> km

	// 연료 단위 → 리터 변환
	private static final double GAL_UK_TO_L = 4.54609;   // 영국갤런 -> L
	/**
	 * Example: 2 gal(US) × 3.78541 = 7.57082 L; every calculation works in litres internally.
	 */
	private static final double GAL_US_TO_L = 3.78541;   // 미국갤런 -> L

	// 리터 → 연료 단위 변환
	private static final double L_TO_GAL_UK = 0.219969;  // L -> 영국갤런
	/**
	 * Used only when converting computed litres back for display, e.g. 10 L × 0.264172 = 2.64
	 * gal(US).
	 */
	private static final double L_TO_GAL_US = 0.264172;  // L -> 미국갤런

	// 메뉴 ID
	private static final int MENU_DOWNLOAD = 11003;
	/**
	 * Item IDs compared in onMenuItemSelected; they must not collide with IDs of other items in
	 * the same menu.
	 */
	private static final int MENU_REMOVE_ADS = 11002;
	private static final int MENU_RECOMMEND = 10008;

	// Main layout
	private LinearLayout captureLinearLayout;

	// Mode tabs
	private TextView tabFuelCost;
	/**
	 * The three tabs switch modes through setMode; updateModeUI restyles them each time.
	 */
	private TextView tabEfficiency;
	private TextView tabDistance;

	// Distance row (주유비/연비 모드용)
	private LinearLayout layoutDistanceInput;
	/**
	 * Read in cost and efficiency modes; saved as session data by the shared autoCalcWatcher.
	 */
	private EditText editTextDistance;
	private Spinner spinnerDistanceUnit;

	// One-way / Round-trip toggle
	private LinearLayout layoutTripToggle;
	/**
	 * Visible only in cost mode; clicks go through setTripType.
	 */
	private TextView toggleOneWay;
	private TextView toggleRoundTrip;

	// Fuel amount row (연비/주행거리 모드용)
	private LinearLayout layoutFuelAmountInput;
	/**
	 * Read in efficiency and distance modes; it shares autoCalcWatcher with the distance field.
	 */
	private EditText editTextFuelAmount;
	private Spinner spinnerVolumeUnit;

	// Efficiency input
	private LinearLayout layoutEfficiencyInput;
	/**
	 * Efficiency as typed in the selected efficiency unit; it is converted to km/L before use.
	 */
	private EditText editTextEfficiency;
	private Spinner spinnerEfficiencyUnit;

	// Price input
	private LinearLayout layoutPriceInput;
	/**
	 * Price per selected volume unit, so textViewPriceUnit must be refreshed whenever
	 * currentVolumeUnit changes.
	 */
	private EditText editTextPrice;
	private TextView textViewPriceUnit;

	// Currency spinner
	private Spinner spinnerCurrency;

	// Fuel type buttons
	private LinearLayout layoutFuelType;
	private TextView btnFuelGasoline;
	private TextView btnFuelDiesel;
	private TextView btnFuelLPG;
	private TextView btnFuelElectric;

	// Results
	private TextView textViewResultLabel;
	/**
	 * Main result line; textViewResultLabel above it is relabelled per mode in updateModeUI.
	 */
	private TextView textViewResultValue;
	private TextView textViewResultDetail1;
	private TextView textViewResultDetail2;

	// Buttons
	private TextView buttonReset;
	private TextView buttonShare;

	// AdMob
	private FrameLayout adContainerView;
	private AdmobBannerManager bannerAdManager;
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

	// 자동 계산 재입력 방지 플래그
	private boolean isUpdatingUI = false;

	/**
	 * The framework re-creates fragments through a public no-argument constructor, so this one
	 * must stay.
	 */
	public FuelCalculatorFragment() {

	}

	/**
	 * 생명주기 메소드 - onCreateView 연결됨
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

		// requireActivity is valid here because the fragment is already attached by onCreate.
		super.onCreate(savedInstanceState);

		// GDPR UMP consent manager
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

	}

	/**
	 * 생명주기 메소드 - Fragment에 해당하는 XML 전개 및 View 획득
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_fuel_calculator, container, false);

		// Context and preferences are set first because setupSpinners and loadSavedSettings depend
		// on them.
		mContext = requireContext();
		prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

		// Order matters: the formatter must exist before loadSavedSettings calls toLocale, views
		// before anything touches them, and adapters before loadSavedSettings calls setSelection.
		// Listeners are attached after the restored values are in place.
		initLocaleFormatters();
		initViews(rootView);
		setupSpinners();
		setupLocaleAwareInput();
		loadSavedSettings();
		attachListeners();
		setupMenu();

		return rootView;
	}

	/**
	 * 생명주기 메소드 - onCreateView 후 호출, 광고 설정
	 */
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

		Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");

		// The ad container is looked up from requireView, which is only available once the view
		// has been created.
		super.onViewCreated(view, savedInstanceState);

		// AdMob
		setupAdMob();

	}

	@Override
	public void onResume() {

		Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

		super.onResume();

		((MainActivity) requireActivity()).resetToDefaultTheme();

		// Analytics Manager 로 Screen View 로그 기록
		String className = LOG_TAG2 + "_" + LOG_TAG1;
		FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView(className, className);

		// actionbar title
		((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_24));

		// set left menu checked
		((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_24);

		// bannerAdManager is created only when the posted showAdBanner task runs, so it can still
		// be null at the first resume.
		if (bannerAdManager != null) {
			bannerAdManager.resume();
		}

	}

	@Override
	public void onPause() {

		Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

		// Pause and destroy use the same null check, since the posted banner task may never have
		// run.
		if (bannerAdManager != null) {
			bannerAdManager.pause();
		}

		super.onPause();

	}

	@Override
	public void onDestroy() {

		Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

		if (bannerAdManager != null) {
			bannerAdManager.destroy();
		}

		super.onDestroy();

	}

	/**
	 * LocaleNumberFormatter 및 decimalSep 초기화
	 */
	private void initLocaleFormatters() {
		// The singleton formatter is re-initialised from the system locale every time the view is
		// created, so a locale change takes effect on the next onCreateView.
		localeFormatter = LocaleNumberFormatter.getInstance();
		localeFormatter.initFromSystemLocale();
		decimalSep = new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator();
		Logger.d(LOG_TAG1, LOG_TAG2, "initLocaleFormatters() - decimalSep: '" + decimalSep + "'");
	}

	/**
	 * View 초기화
	 */
	private void initViews(View rootView) {

		// Result
		textViewResultLabel = rootView.findViewById(R.id.textViewResultLabel);
		textViewResultValue = rootView.findViewById(R.id.textViewResultValue);
		textViewResultDetail1 = rootView.findViewById(R.id.textViewResultDetail1);
		textViewResultDetail2 = rootView.findViewById(R.id.textViewResultDetail2);

		// Mode tabs
		tabFuelCost = rootView.findViewById(R.id.tabFuelCost);
		tabEfficiency = rootView.findViewById(R.id.tabEfficiency);
		tabDistance = rootView.findViewById(R.id.tabDistance);

		// Layouts
		layoutDistanceInput = rootView.findViewById(R.id.layoutDistanceInput);
		layoutFuelAmountInput = rootView.findViewById(R.id.layoutFuelAmountInput);
		layoutEfficiencyInput = rootView.findViewById(R.id.layoutEfficiencyInput);
		layoutPriceInput = rootView.findViewById(R.id.layoutPriceInput);
		layoutFuelType = rootView.findViewById(R.id.layoutFuelType);
		layoutTripToggle = rootView.findViewById(R.id.layoutTripToggle);

		// Trip toggle
		toggleOneWay = rootView.findViewById(R.id.toggleOneWay);
		toggleRoundTrip = rootView.findViewById(R.id.toggleRoundTrip);

		// Input fields
		editTextDistance = rootView.findViewById(R.id.editTextDistance);
		editTextFuelAmount = rootView.findViewById(R.id.editTextFuelAmount);
		editTextEfficiency = rootView.findViewById(R.id.editTextEfficiency);
		editTextPrice = rootView.findViewById(R.id.editTextPrice);

		// Spinners
		spinnerDistanceUnit = rootView.findViewById(R.id.spinnerDistanceUnit);
		spinnerVolumeUnit = rootView.findViewById(R.id.spinnerVolumeUnit);
		spinnerEfficiencyUnit = rootView.findViewById(R.id.spinnerEfficiencyUnit);
		spinnerCurrency = rootView.findViewById(R.id.spinnerCurrency);

		// Price unit label
		textViewPriceUnit = rootView.findViewById(R.id.textViewPriceUnit);

		// Fuel type buttons
		btnFuelGasoline = rootView.findViewById(R.id.btnFuelGasoline);
		btnFuelDiesel = rootView.findViewById(R.id.btnFuelDiesel);
		btnFuelLPG = rootView.findViewById(R.id.btnFuelLPG);
		btnFuelElectric = rootView.findViewById(R.id.btnFuelElectric);

		// Buttons
		buttonReset = rootView.findViewById(R.id.buttonReset);
		buttonShare = rootView.findViewById(R.id.buttonShare);

		captureLinearLayout = rootView.findViewById(R.id.captureLinearLayout);

	}

	/**
	 * Spinner 설정
	 */
	private void setupSpinners() {

		// 주행거리 단위 Spinner
		ArrayAdapter<String> distanceAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, DISTANCE_UNITS);
		// All four spinners share the same centred item and dropdown layouts; each adapter keeps
		// the array order, which the position-to-constant mapping relies on.
		distanceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
		spinnerDistanceUnit.setAdapter(distanceAdapter);

		// 연료량 단위 Spinner
		ArrayAdapter<String> volumeAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, VOLUME_UNITS);
		volumeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
		spinnerVolumeUnit.setAdapter(volumeAdapter);

		// 연비 단위 Spinner
		ArrayAdapter<String> efficiencyAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, EFFICIENCY_UNITS);
		efficiencyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
		spinnerEfficiencyUnit.setAdapter(efficiencyAdapter);

		// 통화 Spinner
		ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_item_center, CURRENCY_NAMES);
		currencyAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_center);
		spinnerCurrency.setAdapter(currencyAdapter);

	}

	/**
	 * 로케일별 숫자 입력/표시 설정
	 */
	private void setupLocaleAwareInput() {
		Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");

		// Distance, fuel amount and price use the amount format and efficiency uses the decimal
		// format, all with two decimal places; what each format allows is defined in
		// EditTextLocaleHelper.
		EditTextLocaleHelper.applyAmountFormat(editTextDistance, 2);       // 거리
		EditTextLocaleHelper.applyAmountFormat(editTextFuelAmount, 2);     // 유류량
		EditTextLocaleHelper.applyDecimalFormat(editTextEfficiency, 2);    // 연비
		EditTextLocaleHelper.applyAmountFormat(editTextPrice, 2);          // 가격
	}

	/**
	 * Listener 연결
	 */
	private void attachListeners() {

		// Tab listeners
		tabFuelCost.setOnClickListener(this);
		tabEfficiency.setOnClickListener(this);
		tabDistance.setOnClickListener(this);

		// Trip toggle listeners
		toggleOneWay.setOnClickListener(this);
		toggleRoundTrip.setOnClickListener(this);

		// Fuel type listeners
		btnFuelGasoline.setOnClickListener(this);
		btnFuelDiesel.setOnClickListener(this);
		btnFuelLPG.setOnClickListener(this);
		btnFuelElectric.setOnClickListener(this);

		// Button listeners
		buttonReset.setOnClickListener(this);
		buttonShare.setOnClickListener(this);

		// Auto-calculate: 주행거리 및 유류량
		TextWatcher autoCalcWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!isUpdatingUI) {
					calculate();
					// 세션 데이터로 저장
					saveSessionData();
				}
			}
		};
		// One watcher serves both distance and fuel amount. It saves session data, which reset
		// clears, while the efficiency and price watchers save user settings, which reset keeps.
		editTextDistance.addTextChangedListener(autoCalcWatcher);
		editTextFuelAmount.addTextChangedListener(autoCalcWatcher);

		// Auto-calculate: 연비 입력 (E. 셀)
		editTextEfficiency.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Efficiency and price survive reset, so edits to them go to saveUserSettings
				// rather than saveSessionData.
				if (!isUpdatingUI) {
					calculate();
					saveUserSettings();
				}
			}
		});

		// Auto-calculate: 주유가격 입력 (E. 셀)
		editTextPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!isUpdatingUI) {
					calculate();
					saveUserSettings();
				}
			}
		});

		// Currency spinner
		spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isUpdatingUI) {
					// The position is stored as-is because CURRENCY_NAMES and CURRENCY_SYMBOLS
					// share indexes.
					currentCurrencyIndex = position;
					calculate();
					saveUserSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Distance unit spinner
		spinnerDistanceUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isUpdatingUI) {
					currentDistanceUnit = position;
					calculate();
					saveUserSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Efficiency unit spinner
		spinnerEfficiencyUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isUpdatingUI) {
					currentEfficiencyUnit = position;
					calculate();
					saveUserSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Volume unit spinner
		spinnerVolumeUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!isUpdatingUI) {
					// The volume unit changes both the required-fuel unit and the "/ unit" label
					// next to the price, so the label is refreshed before recalculating.
					currentVolumeUnit = position;
					updatePriceUnitLabel();
					calculate();
					saveUserSettings();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * 저장된 설정 로드
	 */
	private void loadSavedSettings() {
		// Guards the whole restore so that setText and setSelection below cannot trigger calculate
		// or saves.
		isUpdatingUI = true;

		try {
			// Float 형식으로 로드 시도
			float savedEfficiency = prefsDefault.getFloat("fuel_vehicle_efficiency_float", 0);
			float savedPrice = prefsDefault.getFloat("fuel_price_float", 0);
			float savedDistance = prefsDefault.getFloat("fuel_last_distance_float", 0);
			float savedFuelAmount = prefsDefault.getFloat("fuel_last_fuel_amount_float", 0);

			// Each stored index is used unchecked as a spinner position and array index, so it
			// must match the unit and currency arrays.
			currentCurrencyIndex = prefsDefault.getInt("fuel_currency_index", 0);
			currentFuelType = prefsDefault.getInt("fuel_type", FUEL_GASOLINE);
			currentDistanceUnit = prefsDefault.getInt("fuel_distance_unit", UNIT_KM);
			currentEfficiencyUnit = prefsDefault.getInt("fuel_efficiency_unit", UNIT_KM_PER_L);
			currentVolumeUnit = prefsDefault.getInt("fuel_volume_unit", UNIT_LITER);
			currentTripType = prefsDefault.getInt("fuel_last_trip_type", TRIP_ONE_WAY);
			currentMode = prefsDefault.getInt("fuel_calc_mode", MODE_COST);

			// Float 형식 저장본 로드 시도
			if (savedEfficiency > 0) {
				String efficiencyText = formatDecimal(savedEfficiency, 2);
				editTextEfficiency.setText(localeFormatter.toLocale(efficiencyText));
			}
			if (savedPrice > 0) {
				String priceText = formatDecimal(savedPrice, 2);
				editTextPrice.setText(localeFormatter.toLocale(priceText));
			}
			if (savedDistance > 0) {
				String distanceText = formatDecimal(savedDistance, 2);
				editTextDistance.setText(localeFormatter.toLocale(distanceText));
			}
			if (savedFuelAmount > 0) {
				String fuelAmountText = formatDecimal(savedFuelAmount, 2);
				editTextFuelAmount.setText(localeFormatter.toLocale(fuelAmountText));
			}

			Logger.d(LOG_TAG1, LOG_TAG2, "loadSavedSettings() - Loaded from float format");
		} catch (Exception e) {
			// String 형식 폴백 및 마이그레이션
			Logger.d(LOG_TAG1, LOG_TAG2, "loadSavedSettings() - Migrating from String format");

			// Fallback keys hold text written with String.valueOf(float); an empty default marks a
			// missing value.
			String savedEfficiency = prefsDefault.getString("fuel_vehicle_efficiency", "");
			String savedPrice = prefsDefault.getString("fuel_price", "");
			String savedDistance = prefsDefault.getString("fuel_last_distance", "");
			String savedFuelAmount = prefsDefault.getString("fuel_last_fuel_amount", "");

			// The int keys are read again because the failing float reads come first in the try
			// block, before any int was assigned.
			currentCurrencyIndex = prefsDefault.getInt("fuel_currency_index", 0);
			currentFuelType = prefsDefault.getInt("fuel_type", FUEL_GASOLINE);
			currentDistanceUnit = prefsDefault.getInt("fuel_distance_unit", UNIT_KM);
			currentEfficiencyUnit = prefsDefault.getInt("fuel_efficiency_unit", UNIT_KM_PER_L);
			currentVolumeUnit = prefsDefault.getInt("fuel_volume_unit", UNIT_LITER);
			currentTripType = prefsDefault.getInt("fuel_last_trip_type", TRIP_ONE_WAY);
			currentMode = prefsDefault.getInt("fuel_calc_mode", MODE_COST);

			// 마이그레이션된 데이터 로드
			if (!savedEfficiency.isEmpty()) {
				// safeParseDouble returns 0 for unparsable text, so a bad legacy value simply
				// leaves its field empty.
				double eff = safeParseDouble(savedEfficiency);
				if (eff > 0) {
					String effText = formatDecimal(eff, 2);
					editTextEfficiency.setText(localeFormatter.toLocale(effText));
				}
			}
			if (!savedPrice.isEmpty()) {
				double price = safeParseDouble(savedPrice);
				if (price > 0) {
					String priceText = formatDecimal(price, 2);
					editTextPrice.setText(localeFormatter.toLocale(priceText));
				}
			}
			if (!savedDistance.isEmpty()) {
				double dist = safeParseDouble(savedDistance);
				if (dist > 0) {
					String distText = formatDecimal(dist, 2);
					editTextDistance.setText(localeFormatter.toLocale(distText));
				}
			}
			if (!savedFuelAmount.isEmpty()) {
				double fuel = safeParseDouble(savedFuelAmount);
				if (fuel > 0) {
					String fuelText = formatDecimal(fuel, 2);
					editTextFuelAmount.setText(localeFormatter.toLocale(fuelText));
				}
			}
		}

		// Restores spinner positions while isUpdatingUI is still true, so the listeners do not
		// echo these values back through saveUserSettings.
		spinnerDistanceUnit.setSelection(currentDistanceUnit);
		spinnerEfficiencyUnit.setSelection(currentEfficiencyUnit);
		spinnerVolumeUnit.setSelection(currentVolumeUnit);
		spinnerCurrency.setSelection(currentCurrencyIndex);

		// Styles and visibility come from the restored state fields; updatePriceUnitLabel needs
		// currentVolumeUnit to be restored first.
		updateFuelTypeUI();
		updateTripToggleUI();
		updateModeUI();
		updatePriceUnitLabel();

		// The flag is cleared before the single calculate so the result reflects every restored
		// field at once; calculate itself never checks the flag.
		isUpdatingUI = false;

		calculate();
	}

	/**
	 * 사용자 설정 저장 (E. 셀 - 영구 저장)
	 */
	private void saveUserSettings() {
		// A blank or unparsable field is stored as 0, which loadSavedSettings treats as "no
		// value". Both float and string keys are written so the string fallback in
		// loadSavedSettings still finds data; apply writes asynchronously.
		SharedPreferences.Editor editor = prefsDefault.edit();
		float efficiency = (float) safeParseDouble(editTextEfficiency.getText().toString());
		float price = (float) safeParseDouble(editTextPrice.getText().toString());
		editor.putFloat("fuel_vehicle_efficiency_float", efficiency);
		editor.putFloat("fuel_price_float", price);
		// String 형식은 레거시 호환용 유지
		editor.putString("fuel_vehicle_efficiency", String.valueOf(efficiency));
		editor.putString("fuel_price", String.valueOf(price));
		editor.putInt("fuel_currency_index", currentCurrencyIndex);
		editor.putInt("fuel_type", currentFuelType);
		editor.putInt("fuel_distance_unit", currentDistanceUnit);
		editor.putInt("fuel_efficiency_unit", currentEfficiencyUnit);
		editor.putInt("fuel_volume_unit", currentVolumeUnit);
		editor.apply();
	}

	/**
	 * 세션 데이터 저장 (D. 셀 - 리셋 버튼으로 초기화)
	 */
	private void saveSessionData() {
		// Session data covers distance, fuel amount, trip type and mode; these are exactly the
		// keys resetSessionData removes.
		SharedPreferences.Editor editor = prefsDefault.edit();
		// Float 형식 저장
		float distance = (float) safeParseDouble(editTextDistance.getText().toString());
		float fuelAmount = (float) safeParseDouble(editTextFuelAmount.getText().toString());
		editor.putFloat("fuel_last_distance_float", distance);
		editor.putFloat("fuel_last_fuel_amount_float", fuelAmount);
		// String 형식은 레거시 호환용 유지
		editor.putString("fuel_last_distance", String.valueOf(distance));
		editor.putString("fuel_last_fuel_amount", String.valueOf(fuelAmount));
		editor.putInt("fuel_last_trip_type", currentTripType);
		editor.putInt("fuel_calc_mode", currentMode);
		editor.apply();
	}

	/**
	 * 세션 데이터 초기화 (리셋 버튼)
	 */
	private void resetSessionData() {
		// Removes only session keys in both formats; efficiency, price, units, currency and fuel
		// type are left untouched.
		SharedPreferences.Editor editor = prefsDefault.edit();
		// 거리/유류량 삭제 (String 및 Float 형식)
		editor.remove("fuel_last_distance");
		editor.remove("fuel_last_fuel_amount");
		editor.remove("fuel_last_distance_float");
		editor.remove("fuel_last_fuel_amount_float");
		// 왕복/편도 및 모드 삭제
		editor.remove("fuel_last_trip_type");
		editor.remove("fuel_calc_mode");
		editor.apply();

		// Without the flag, clearing each field would fire autoCalcWatcher, recalculating and
		// re-saving zeros into the keys just removed; instead one calculate runs after all state
		// is reset.
		isUpdatingUI = true;
		editTextDistance.setText("");
		editTextFuelAmount.setText("");
		currentTripType = TRIP_ONE_WAY;
		currentMode = MODE_COST;
		updateTripToggleUI();
		updateModeUI();
		isUpdatingUI = false;

		calculate();
	}

	/**
	 * 모드 변경
	 */
	private void setMode(int mode) {
		// Mode is saved as session data, so it is restored on the next view creation but cleared
		// by reset.
		currentMode = mode;
		updateModeUI();
		calculate();
		// 모드 변경도 세션 데이터로 저장
		saveSessionData();
	}

	/**
	 * 모드 UI 업데이트
	 */
	private void updateModeUI() {

		// 탭 스타일 초기화
		tabFuelCost.setBackgroundResource(android.R.color.transparent);
		// Every tab is first given the unselected look so exactly one tab ends up highlighted; an
		// unknown stored mode falls back to highlighting the cost tab.
		tabFuelCost.setTextColor(0xFF6B7280);
		tabEfficiency.setBackgroundResource(android.R.color.transparent);
		tabEfficiency.setTextColor(0xFF6B7280);
		tabDistance.setBackgroundResource(android.R.color.transparent);
		tabDistance.setTextColor(0xFF6B7280);

		// 선택된 탭 스타일 적용
		TextView selectedTab;
		switch (currentMode) {
			case MODE_COST:
				selectedTab = tabFuelCost;
				break;
			case MODE_EFFICIENCY:
				selectedTab = tabEfficiency;
				break;
			case MODE_DISTANCE:
				selectedTab = tabDistance;
				break;
			default:
				selectedTab = tabFuelCost;
				break;
		}
		selectedTab.setBackgroundResource(R.drawable.fuel_tab_selected_bg);
		selectedTab.setTextColor(0xFFFFFFFF);

		// 모드별 레이아웃 표시/숨김
		switch (currentMode) {
			case MODE_COST:
				// 주유비 계산: 주행거리 o, one-way/round o, 유류량 x, 연비 o, 가격 o, 유종 o
				layoutDistanceInput.setVisibility(View.VISIBLE);
				layoutTripToggle.setVisibility(View.VISIBLE);
				layoutFuelAmountInput.setVisibility(View.GONE);
				layoutEfficiencyInput.setVisibility(View.VISIBLE);
				layoutPriceInput.setVisibility(View.VISIBLE);
				layoutFuelType.setVisibility(View.VISIBLE);
				textViewResultLabel.setText(R.string.text_fuel_estimated_cost);
				break;
			case MODE_EFFICIENCY:
				// 연비 계산: 주행거리 o, one-way/round x, 유류량 o, 연비 x, 가격 x, 유종 x
				layoutDistanceInput.setVisibility(View.VISIBLE);
				layoutTripToggle.setVisibility(View.GONE);
				layoutFuelAmountInput.setVisibility(View.VISIBLE);
				layoutEfficiencyInput.setVisibility(View.GONE);
				layoutPriceInput.setVisibility(View.GONE);
				layoutFuelType.setVisibility(View.GONE);
				textViewResultLabel.setText(R.string.text_fuel_calculated_efficiency);
				break;
			case MODE_DISTANCE:
				// 주행거리 계산: 주행거리 x, one-way/round x, 유류량 o, 연비 o, 가격 x, 유종 x
				layoutDistanceInput.setVisibility(View.GONE);
				layoutTripToggle.setVisibility(View.GONE);
				layoutFuelAmountInput.setVisibility(View.VISIBLE);
				layoutEfficiencyInput.setVisibility(View.VISIBLE);
				layoutPriceInput.setVisibility(View.GONE);
				layoutFuelType.setVisibility(View.GONE);
				textViewResultLabel.setText(R.string.text_fuel_possible_distance);
				break;
		}
	}

	/**
	 * 유종 변경
	 */
	private void setFuelType(int fuelType) {
		// No calculate call follows because no calculation reads the fuel type; only the highlight
		// and the saved setting change.
		currentFuelType = fuelType;
		updateFuelTypeUI();
		saveUserSettings();
	}

	/**
	 * 유종 UI 업데이트
	 */
	private void updateFuelTypeUI() {
		// 모든 버튼 초기화
		TextView[] fuelButtons = {btnFuelGasoline, btnFuelDiesel, btnFuelLPG, btnFuelElectric};
		// All four buttons are reset before one is highlighted; any value other than diesel, LPG
		// or electric highlights gasoline.
		for (TextView btn : fuelButtons) {
			btn.setBackgroundResource(R.drawable.fuel_type_unselected_bg);
			btn.setTextColor(0xFF6B7280);
		}

		// 선택된 버튼 강조
		TextView selectedBtn;
		switch (currentFuelType) {
			case FUEL_DIESEL:
				selectedBtn = btnFuelDiesel;
				break;
			case FUEL_LPG:
				selectedBtn = btnFuelLPG;
				break;
			case FUEL_ELECTRIC:
				selectedBtn = btnFuelElectric;
				break;
			default:
				selectedBtn = btnFuelGasoline;
				break;
		}
		selectedBtn.setBackgroundResource(R.drawable.fuel_type_selected_bg);
		selectedBtn.setTextColor(0xFF059669);
	}

	/**
	 * 왕복/편도 변경
	 */
	private void setTripType(int tripType) {
		// Trip type changes the cost result, so it recalculates and is then saved with the session
		// data.
		currentTripType = tripType;
		updateTripToggleUI();
		calculate();
		// 왕복/편도 상태도 세션 데이터로 저장
		saveSessionData();
	}

	/**
	 * 왕복/편도 UI 업데이트
	 */
	private void updateTripToggleUI() {
		// The UI knows only two states: any value other than TRIP_ONE_WAY is drawn as round trip.
		if (currentTripType == TRIP_ONE_WAY) {
			toggleOneWay.setBackgroundResource(R.drawable.fuel_toggle_selected_bg);
			toggleOneWay.setTextColor(0xFFFFFFFF);
			toggleRoundTrip.setBackground(null);
			toggleRoundTrip.setTextColor(0xFF6B7280);
		} else {
			toggleRoundTrip.setBackgroundResource(R.drawable.fuel_toggle_selected_bg);
			toggleRoundTrip.setTextColor(0xFFFFFFFF);
			toggleOneWay.setBackground(null);
			toggleOneWay.setTextColor(0xFF6B7280);
		}
	}

	/**
	 * 가격 단위 라벨 업데이트
	 */
	private void updatePriceUnitLabel() {
		// For example, selecting gal(US) shows "/ gal(US)" beside the price, marking the price as
		// per US gallon.
		String unit = VOLUME_UNITS[currentVolumeUnit];
		textViewPriceUnit.setText("/ " + unit);
	}

	/**
	 * 계산 수행
	 */
	private void calculate() {
		// A mode value outside the three cases runs nothing and leaves the previous result on
		// screen.
		switch (currentMode) {
			case MODE_COST:
				calculateCost();
				break;
			case MODE_EFFICIENCY:
				calculateEfficiency();
				break;
			case MODE_DISTANCE:
				calculateDistance();
				break;
		}
	}

	/**
	 * 주유비 계산
	 * 1. 거리 -> 연료 사용량 계산
	 * 2. 연비 단위 변환 (L/100km -> km/L 기준)
	 * 3. 편도/왕복에 따른 거리 조정
	 * 4. 주유비 = 필요 연료량 * 단가
	 */
	private void calculateCost() {
		// Blank or unparsable fields arrive as 0 through safeParseDouble.
		double distance = getDoubleFromEditText(editTextDistance);
		double efficiency = getDoubleFromEditText(editTextEfficiency);
		double price = getDoubleFromEditText(editTextPrice);
		String currency = CURRENCY_SYMBOLS[currentCurrencyIndex];

		// Any non-positive input shows a zero cost and "0" required fuel. The "0.00" string goes
		// to toLocale directly, so it keeps both decimals, unlike trimmed results such as "15".
		if (distance <= 0 || efficiency <= 0 || price <= 0) {
			textViewResultValue.setText("\u200e" + currency + " " + localeFormatter.toLocale("0.00"));
			textViewResultDetail1.setText(getString(R.string.text_fuel_required_fuel) + ": 0 " + VOLUME_UNITS[currentVolumeUnit]);
			textViewResultDetail2.setText("");
			return;
		}

		// 1. Round-trip이면 거리 2배
		if (currentTripType == TRIP_ROUND) {
			distance = distance * 2;
		}

		// 2. 거리를 km로 변환 (마일 -> km)
		double distanceKm = distance;
		if (currentDistanceUnit == UNIT_MILES) {
			distanceKm = distance * MILES_TO_KM;
		}

		// 3. 연비를 km/L로 변환 (내부 계산용)
		double effKmPerL = convertEfficiencyToKmPerL(efficiency, currentEfficiencyUnit);

		// 4. 사용 연료량 계산 (내부적으로 항상 리터 단위)
		double usedLiters = distanceKm / effKmPerL;

		// 5. 연료량을 선택된 단위로 변환
		double usedVolumeUnit = convertLitersToVolumeUnit(usedLiters, currentVolumeUnit);

		// 6. 주유비 계산
		double totalCost = usedVolumeUnit * price;

		// 7. 결과 표시
		String costStr = localeFormatter.toLocale(formatDecimal(totalCost, 2));
		// The leading U+200E left-to-right mark keeps the symbol, space and number in that order
		// when the surrounding text is right-to-left.
		textViewResultValue.setText("\u200e" + currency + " " + costStr);

		// 필요 연료량 표시
		String fuelStr = localeFormatter.toLocale(formatDecimal(usedVolumeUnit, 2));
		textViewResultDetail1.setText(getString(R.string.text_fuel_required_fuel) + ": "
				+ fuelStr + " " + VOLUME_UNITS[currentVolumeUnit]);

		// 상세 정보
		String tripLabel = currentTripType == TRIP_ONE_WAY ? getString(R.string.text_fuel_one_way) : getString(R.string.text_fuel_round_trip);
		// distance 변수는 이미 round-trip일 때 2배가 됨
		String distanceStr = localeFormatter.toLocale(formatDecimal(distance, 2));
		textViewResultDetail2.setText(distanceStr + " "
				+ DISTANCE_UNITS[currentDistanceUnit] + " (" + tripLabel + ")");
	}

	/**
	 * 연비 계산
	 * 1. 거리 -> km로 변환
	 * 2. 연료량 -> 리터로 변환
	 * 3. 연비 = 거리 / 필요 연료량 (km/L)
	 * 4. 선택된 단위로 변환 (L/100km, MPG 등)
	 */
	private void calculateEfficiency() {
		// Efficiency mode ignores the trip toggle and the price; only distance and fuel amount
		// matter.
		double distance = getDoubleFromEditText(editTextDistance);
		double fuelAmount = getDoubleFromEditText(editTextFuelAmount);

		if (distance <= 0 || fuelAmount <= 0) {
			textViewResultValue.setText("0 " + EFFICIENCY_UNITS[currentEfficiencyUnit]);
			textViewResultDetail1.setText("");
			textViewResultDetail2.setText("");
			return;
		}

		// 1. 거리를 km로 변환
		double distanceKm = distance;
		if (currentDistanceUnit == UNIT_MILES) {
			distanceKm = distance * MILES_TO_KM;
		}

		// 2. 연료량을 리터로 변환
		double fuelLiters = convertVolumeUnitToLiters(fuelAmount, currentVolumeUnit);

		// 3. 연비 계산 (km/L)
		double efficiencyKmPerL = distanceKm / fuelLiters;

		// 4. 선택된 단위로 변환
		double displayEfficiency = convertKmPerLToEfficiencyUnit(efficiencyKmPerL, currentEfficiencyUnit);

		// 5. 결과 표시
		String effStr = localeFormatter.toLocale(formatDecimal(displayEfficiency, 2));
		textViewResultValue.setText(effStr + " " + EFFICIENCY_UNITS[currentEfficiencyUnit]);

		// Detail 1: 거리와 연료량
		String distStr = localeFormatter.toLocale(formatDecimal(distance, 2));
		String fuelStr = localeFormatter.toLocale(formatDecimal(fuelAmount, 2));
		// Detail 1 repeats the inputs in their entered units, not the converted km and litres.
		textViewResultDetail1.setText(distStr + " " + DISTANCE_UNITS[currentDistanceUnit]
				+ " / " + fuelStr + " " + VOLUME_UNITS[currentVolumeUnit]);
		textViewResultDetail2.setText("");
	}

	/**
	 * 주행거리 계산
	 * 1. 연료량 -> 리터로 변환
	 * 2. 연비를 km/L로 변환
	 * 3. 가능한 거리 = 연료량 * 연비 (km)
	 * 4. 선택된 단위로 변환 (km -> 마일 등)
	 */
	private void calculateDistance() {
		// Distance mode reads fuel amount and efficiency; the distance field is hidden and
		// ignored.
		double fuelAmount = getDoubleFromEditText(editTextFuelAmount);
		double efficiency = getDoubleFromEditText(editTextEfficiency);

		if (fuelAmount <= 0 || efficiency <= 0) {
			textViewResultValue.setText("0 " + DISTANCE_UNITS[currentDistanceUnit]);
			textViewResultDetail1.setText("");
			textViewResultDetail2.setText("");
			return;
		}

		// 1. 연료량을 리터로 변환
		double fuelLiters = convertVolumeUnitToLiters(fuelAmount, currentVolumeUnit);

		// 2. 연비를 km/L로 변환
		double effKmPerL = convertEfficiencyToKmPerL(efficiency, currentEfficiencyUnit);

		// 3. 가능한 거리 계산 (km)
		double possibleDistanceKm = fuelLiters * effKmPerL;

		// 4. 선택된 거리 단위로 변환
		double displayDistance = possibleDistanceKm;
		if (currentDistanceUnit == UNIT_MILES) {
			displayDistance = possibleDistanceKm * KM_TO_MILES;
		}

		// 5. 결과 표시
		String distStr = localeFormatter.toLocale(formatDecimal(displayDistance, 2));
		textViewResultValue.setText(distStr + " " + DISTANCE_UNITS[currentDistanceUnit]);

		// Detail 1: 입력 정보
		String fuelStr = localeFormatter.toLocale(formatDecimal(fuelAmount, 2));
		String effStr = localeFormatter.toLocale(formatDecimal(efficiency, 2));
		// Shows the inputs as fuel × efficiency, separated by the multiplication sign U+00D7.
		textViewResultDetail1.setText(fuelStr + " " + VOLUME_UNITS[currentVolumeUnit]
				+ " \u00d7 " + effStr + " " + EFFICIENCY_UNITS[currentEfficiencyUnit]);
		textViewResultDetail2.setText("");
	}

	// ===== 단위 변환 함수 =====

	/**
	 * 연비를 km/L로 변환
	 * L/100km -> km/L: 100 / L_per_100km
	 * MPG(US) -> km/L: efficiency_mpg / 2.352145
	 * MPG(UK) -> km/L: efficiency_mpg / 2.824809
	 */
	private double convertEfficiencyToKmPerL(double efficiency, int efficiencyUnit) {
		// Example: 25 MPG(US) / 2.352145 = 10.63 km/L. An unknown unit index passes the value
		// through unchanged as km/L.
		switch (efficiencyUnit) {
			case UNIT_KM_PER_L:
				return efficiency;
			case UNIT_L_PER_100KM:
				// Returns 0 instead of dividing by zero; calculateCost and calculateDistance
				// already reject a zero efficiency, but the cost branch of shareResult can reach
				// this with 0.
				if (efficiency == 0) return 0;
				return 100.0 / efficiency;
			case UNIT_MPG_US:
				return efficiency / 2.352145;
			case UNIT_MPG_UK:
				return efficiency / 2.824809;
			default:
				return efficiency;
		}
	}

	/**
	 * km/L를 선택된 연비 단위로 변환
	 */
	private double convertKmPerLToEfficiencyUnit(double kmPerL, int efficiencyUnit) {
		// Exact inverse of convertEfficiencyToKmPerL for each unit. L/100km uses the same 100 / x
		// in both directions, e.g. 12.5 km/L ↔ 8 L/100km.
		switch (efficiencyUnit) {
			case UNIT_KM_PER_L:
				return kmPerL;
			case UNIT_L_PER_100KM:
				if (kmPerL == 0) return 0;
				return 100.0 / kmPerL;
			case UNIT_MPG_US:
				return kmPerL * 2.352145;
			case UNIT_MPG_UK:
				return kmPerL * 2.824809;
			default:
				return kmPerL;
		}
	}

	/**
	 * 연료량을 리터로 변환
	 */
	private double convertVolumeUnitToLiters(double amount, int volumeUnit) {
		// Unknown indexes are treated as litres; convertLitersToVolumeUnit mirrors this with the
		// reciprocal factors.
		switch (volumeUnit) {
			case UNIT_LITER:
				return amount;
			case UNIT_GAL_US:
				return amount * GAL_US_TO_L;
			case UNIT_GAL_UK:
				return amount * GAL_UK_TO_L;
			default:
				return amount;
		}
	}

	/**
	 * 리터를 선택된 연료량 단위로 변환
	 */
	private double convertLitersToVolumeUnit(double liters, int volumeUnit) {
		switch (volumeUnit) {
			case UNIT_LITER:
				return liters;
			case UNIT_GAL_US:
				return liters * L_TO_GAL_US;
			case UNIT_GAL_UK:
				return liters * L_TO_GAL_UK;
			default:
				return liters;
		}
	}

	// ===== 유틸리티 함수 =====

	/**
	 * 선택된 소수점 자릿수에 따라 포맷팅된 문자열 반환
	 */
	private String formatDecimal(double value, int decimalPlaces) {
		// Locale.US forces a '.' decimal point so toLocale always receives one known format.
		// Trailing zeros and then a bare point are stripped: "12.50" becomes "12.5" and "3.00"
		// becomes "3". The contains check stops integer output such as "100" (from 0 places) from
		// losing its zeros.
		String result = String.format(Locale.US, "%." + decimalPlaces + "f", value);
		// 끝자리 0 및 남은 소수점 제거
		if (result.contains(".")) {
			result = result.replaceAll("0+$", "");
			result = result.replaceAll("\\.$", "");
		}
		return result;
	}

	/**
	 * 안전하게 EditText에서 double 값 가져오기 (로케일 자동 변환 지원)
	 */
	private double getDoubleFromEditText(EditText editText) {
		// Reads raw field text; any locale-specific grouping or decimal marks are handled in
		// safeParseDouble.
		String text = editText.getText().toString();
		return safeParseDouble(text);
	}

	/**
	 * 안전하게 문자열을 로케일에 맞춰 double로 변환
	 */
	private double safeParseDouble(String text) {
		// Blank text, text toInternal turns into null or empty, and malformed numbers all yield 0.
		// Because every caller treats values of 0 or less as missing, bad input shows as a zero
		// result rather than an error.
		if (text == null || text.trim().isEmpty()) {
			return 0;
		}

		try {
			// toInternal()을 사용하여 로케일 형식을 표준 형식으로 변환
			String floatStr = localeFormatter.toInternal(text);
			if (floatStr != null && !floatStr.isEmpty()) {
				return Double.parseDouble(floatStr);
			}
			return 0;
		} catch (NumberFormatException e) {
			Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
			return 0;
		}
	}

	/**
	 * 계산 결과 공유
	 * 모드별로 공유할 입력값과 결과를 포함
	 */
	private void shareResult() {
		// The share text is recomputed from the input fields instead of being read from the result
		// views. Efficiency is rounded to one decimal here but to two on screen, e.g. 10.63 shares
		// as 10.6.
		String shareMessage;
		String currency = CURRENCY_SYMBOLS[currentCurrencyIndex];

		switch (currentMode) {
			case MODE_DISTANCE:
				// 주행거리 계산 모드: 입력값 + 연비 + 결과 거리
				double fuelAmount = getDoubleFromEditText(editTextFuelAmount);
				double effInput = getDoubleFromEditText(editTextEfficiency);
				double fuelLiters = convertVolumeUnitToLiters(fuelAmount, currentVolumeUnit);
				double effKmPerL = convertEfficiencyToKmPerL(effInput, currentEfficiencyUnit);
				double distKm = fuelLiters * effKmPerL;
				double displayDist = distKm;
				if (currentDistanceUnit == UNIT_MILES) {
					displayDist = distKm * KM_TO_MILES;
				}
				shareMessage = getString(R.string.text_fuel_share_label_fuel_amount) + ": " + localeFormatter.toLocale(formatDecimal(fuelAmount, 2))
						+ " " + VOLUME_UNITS[currentVolumeUnit] + "\n"
						+ getString(R.string.text_fuel_share_label_efficiency) + ": " + localeFormatter.toLocale(formatDecimal(effInput, 1))
						+ " " + EFFICIENCY_UNITS[currentEfficiencyUnit] + "\n\n"
						+ getString(R.string.text_fuel_share_label_possible_distance) + ": " + localeFormatter.toLocale(formatDecimal(displayDist, 2))
						+ " " + DISTANCE_UNITS[currentDistanceUnit];
				break;
			case MODE_EFFICIENCY:
				// 연비 계산 모드: 입력값 + 계산된 연비
				double effDistance = getDoubleFromEditText(editTextDistance);
				double effFuel = getDoubleFromEditText(editTextFuelAmount);
				double dist = effDistance;
				if (currentDistanceUnit == UNIT_MILES) {
					dist = effDistance * MILES_TO_KM;
				}
				double liters = convertVolumeUnitToLiters(effFuel, currentVolumeUnit);
				// The liters check avoids dividing by zero when the fuel field is blank; the
				// result then converts to 0 in every unit.
				double calculatedEff = liters > 0 ? dist / liters : 0;
				calculatedEff = convertKmPerLToEfficiencyUnit(calculatedEff, currentEfficiencyUnit);
				shareMessage = getString(R.string.text_fuel_share_label_distance) + ": " + localeFormatter.toLocale(formatDecimal(effDistance, 2))
						+ " " + DISTANCE_UNITS[currentDistanceUnit] + "\n"
						+ getString(R.string.text_fuel_share_label_fuel_amount) + ": " + localeFormatter.toLocale(formatDecimal(effFuel, 2))
						+ " " + VOLUME_UNITS[currentVolumeUnit] + "\n\n"
						+ getString(R.string.text_fuel_share_label_calculated_efficiency) + ": " + localeFormatter.toLocale(formatDecimal(calculatedEff, 1))
						+ " " + EFFICIENCY_UNITS[currentEfficiencyUnit];
				break;
			case MODE_COST:
				// 주유비 계산 모드: 이동거리 + 연비 + 단가 + 예상 비용
				double distance = getDoubleFromEditText(editTextDistance);
				// Doubled before conversion, matching calculateCost, so the shared distance and
				// its trip label agree with the on-screen detail.
				if (currentTripType == TRIP_ROUND) {
					distance = distance * 2;
				}
				double efficiency = getDoubleFromEditText(editTextEfficiency);
				double price = getDoubleFromEditText(editTextPrice);
				String tripLabel = currentTripType == TRIP_ONE_WAY ? getString(R.string.text_fuel_one_way) : getString(R.string.text_fuel_round_trip);

				double distanceKm = distance;
				if (currentDistanceUnit == UNIT_MILES) {
					distanceKm = distance * MILES_TO_KM;
				}
				double effKmPerLCost = convertEfficiencyToKmPerL(efficiency, currentEfficiencyUnit);
				// Guards division when efficiency is 0 or the L/100km conversion returned 0; cost
				// then becomes 0.
				double usedLiters = effKmPerLCost > 0 ? distanceKm / effKmPerLCost : 0;
				double usedVolumeUnit = convertLitersToVolumeUnit(usedLiters, currentVolumeUnit);
				double totalCost = usedVolumeUnit * price;

				shareMessage = getString(R.string.text_fuel_share_label_distance) + ": " + localeFormatter.toLocale(formatDecimal(distance, 2))
						+ " " + DISTANCE_UNITS[currentDistanceUnit] + " (" + tripLabel + ")\n"
						+ getString(R.string.text_fuel_share_label_efficiency) + ": " + localeFormatter.toLocale(formatDecimal(efficiency, 1))
						+ " " + EFFICIENCY_UNITS[currentEfficiencyUnit] + "\n"
						+ getString(R.string.text_fuel_share_label_fuel_price) + ": \u200e" + currency + localeFormatter.toLocale(formatDecimal(price, 2))
						+ "/" + VOLUME_UNITS[currentVolumeUnit] + "\n\n"
						+ getString(R.string.text_fuel_share_label_estimated_cost) + ": \u200e" + currency + localeFormatter.toLocale(formatDecimal(totalCost, 2))
						+ "\n" + getString(R.string.text_fuel_share_label_required_fuel) + ": " + localeFormatter.toLocale(formatDecimal(usedVolumeUnit, 2))
						+ " " + VOLUME_UNITS[currentVolumeUnit];
				break;
			default:
				// A mode outside the three cases still opens the chooser, with empty text.
				shareMessage = "";
				break;
		}

		// Sends the message as plain text through the system chooser, titled with the share
		// string, so the user picks the target app each time.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.text_fuel_share)));
	}

	/**
	 * 처리 OnClickListener
	 */
	@Override
	public void onClick(View v) {
		// Routes by view ID; IDs not listed here are ignored.
		int viewID = v.getId();

		if (viewID == R.id.tabFuelCost) {
			setMode(MODE_COST);
		} else if (viewID == R.id.tabEfficiency) {
			setMode(MODE_EFFICIENCY);
		} else if (viewID == R.id.tabDistance) {
			setMode(MODE_DISTANCE);
		} else if (viewID == R.id.toggleOneWay) {
			setTripType(TRIP_ONE_WAY);
		} else if (viewID == R.id.toggleRoundTrip) {
			setTripType(TRIP_ROUND);
		} else if (viewID == R.id.btnFuelGasoline) {
			setFuelType(FUEL_GASOLINE);
		} else if (viewID == R.id.btnFuelDiesel) {
			setFuelType(FUEL_DIESEL);
		} else if (viewID == R.id.btnFuelLPG) {
			setFuelType(FUEL_LPG);
		} else if (viewID == R.id.btnFuelElectric) {
			setFuelType(FUEL_ELECTRIC);
		} else if (viewID == R.id.buttonReset) {
			// Reset clears only the session group, keeping efficiency, price, units, currency and
			// fuel type.
			resetSessionData();
		} else if (viewID == R.id.buttonShare) {
			shareResult();
		}

	}

	/**
	 * OptionsMenu 설정
	 */
	private void setupMenu() {
		// Bound to the view lifecycle owner at RESUMED, so the items appear only while this
		// fragment's view is resumed and the provider is removed when the view is destroyed.
		requireActivity().addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				// Clears whatever items are already in the menu before adding this fragment's own.
				menu.clear();
				try {
					// The PDF download item is offered only on Android 10 (API level 29, Q) and
					// later.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download)))
								.setIcon(R.drawable.ic_picture_as_pdf_24px)
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
					// The remove-ads item is hidden only when the stored state equals "0"; a
					// missing key reads as "NULL" and shows it.
					String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
					Logger.d(LOG_TAG1, LOG_TAG2,
							"IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
					if (!inAppAdsfreePurchaseState.equals("0")) {
						menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
					}
					menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
				} catch (Exception err) {
					// If anything throws, the error is logged and the menu keeps whatever items
					// were added before the failure.
					Logger.e(LOG_TAG1, LOG_TAG2, err);
				}
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem item) {
				int itemId = item.getItemId();
				if (itemId == MENU_DOWNLOAD) {
					try {
						// Builds the PDF from captureLinearLayout; a failure is logged and the
						// click is still reported as handled.
						PdfHelper.createPdfAndDownload(requireContext(), captureLinearLayout);
					} catch (Exception err) {
						Logger.e(LOG_TAG1, LOG_TAG2, err);
					}
					return true;
				} else if (itemId == MENU_REMOVE_ADS) {
					Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
					startActivity(intent);
					return true;
				} else if (itemId == MENU_RECOMMEND) {
					SmartAppsUtils.linkAppShare(requireActivity());
					return true;
				}
				// Returning false lets other menu providers and the activity handle items this
				// fragment does not own.
				return false;
			}
		}, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
	}

	/**
	 * 애드몹 광고 로드 설정
	 */
	private void setupAdMob() {

		Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

		adContainerView = requireView().findViewById(R.id.ad_view_container);
		// Deferred with post so the banner is set up in a later pass of the UI thread, after the
		// container is in the view hierarchy.
		adContainerView.post(() -> showAdBanner());
	}

	/**
	 * Private inner function, call to admob
	 */
	private void showAdBanner() {
		// Created at most once per fragment instance; later calls only ask the existing manager to
		// show the banner again.
		if (bannerAdManager == null) {
			bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
		}
		bannerAdManager.showBannerIfAllowed();
	}

} // end of class FuelCalculatorFragment
