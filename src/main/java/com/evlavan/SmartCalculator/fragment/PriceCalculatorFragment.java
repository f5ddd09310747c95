/*
 * Compares up to five products by weight and price and shows which costs the least and the most
 * per gram. Each of the ten input fields has a text watcher that reruns analyzeInputs on every
 * edit, which labels the rows with the largest and smallest weight and price. The calculate button
 * runs calculatePrices, which fills the per-1g and per-100g columns, marks the highest and lowest
 * unit price, and evens out column font sizes once layout finishes. Inputs are kept in the default
 * SharedPreferences: every calculation and clear writes them, and the first onStart of each view
 * reads them back. onViewCreated must open the preferences before onStart looks up views and
 * restores values, and the inputsSetUp flag keeps formats, watchers and restore to once per view.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.DSFontFitEditText;
import com.evlavan.SmartCalculator.util.DSFontFitTextView;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.PdfHelper;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Acts as the click listener for the five per-row clear buttons only; the calculate and clear-all
 * buttons get lambdas in onStart.
 */
public class PriceCalculatorFragment extends Fragment implements View.OnClickListener {

	/**
	 * Assigned the application context inside onViewCreated, on the same line that opens the
	 * preferences.
	 */
	Context mContext = null;
	/**
	 * Null until onViewCreated runs, so savePreferences and loadPreferences can only work after
	 * that point.
	 */
	SharedPreferences prefsDefault;
	/**
	 * Item ids passed to menu.add in setupMenu and matched again in onMenuItemSelected, so each
	 * must stay distinct.
	 */
	private static final int	MENU_REMOVE_ADS = 11002;
	private static final int	MENU_DOWNLOAD = 11003;
	private static final int	MENU_ONLINE_SHOP = 11004;
	private static final int	MENU_CLEAR = 10007;
	private static final int	MENU_RECOMMEND = 10008;

	/**
	 * Set in onStart and handed to PdfHelper when the download item is chosen.
	 */
	private LinearLayout capture_linear_layout02;
	private FrameLayout adContainerView;
	
    private static final String LOG_TAG1 = "PriceCalculatorFragment";
	private static final String LOG_TAG2 = "CALC";
	/**
	 * Index N of each group belongs to row N: weightN and priceN are the inputs, and the matching
	 * cells below show that row's results.
	 */
	private DSFontFitEditText weight1, weight2, weight3, weight4, weight5;
    private DSFontFitEditText price1, price2, price3, price4, price5;
    /**
     * Despite the name, these views only display the analyzeInputs labels for each row.
     */
    private DSFontFitTextView input1, input2, input3, input4, input5;
    private TextView price1g1, price1g2, price1g3, price1g4, price1g5;
    private TextView price100g1, price100g2, price100g3, price100g4, price100g5;
    private TextView analysis1, analysis2, analysis3, analysis4, analysis5;
    private ImageButton imageButtonClear01, imageButtonClear02, imageButtonClear03;
    private ImageButton imageButtonClear04, imageButtonClear05;
    /**
     * Hidden with GONE on the first start of each view, shown by calculatePrices, and made
     * INVISIBLE by ClearAll.
     */
    private LinearLayout linearLayoutResult;
    // GOOGLE-ADS
    private AdmobBannerManager bannerAdManager;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    // 입력값을 로케일에 맞게 처리하는 포맷터
    private LocaleNumberFormatter localeFormatter;
    // 현재 뷰의 입력 필드에 형식/감시자와 저장된 입력값이 이미 적용되었는지 여부
    private boolean inputsSetUp = false;

    // FontFitEditText에 로케일 금액 입력 형식 적용 (소수점 이하 2자리)
    private void setupNumberInputFilter(DSFontFitEditText editText) {
        // Used for all ten fields, weights as well as prices, so both allow two fraction digits.
        EditTextLocaleHelper.applyAmountFormat(editText, 2);
    }

	/**
	 * Empties all ten inputs and saves the empty fields, so the cleared inputs do not come back.
	 */
	private void ClearAll() {
        Logger.d(LOG_TAG1, LOG_TAG2, "ClearAll()");
		try {
	        // Each setText fires the text watcher, so analyzeInputs reruns and every label ends as
	        // "-" once all fields are empty.
	        weight1.setText("");
	        weight2.setText("");
	        weight3.setText("");
	        weight4.setText("");
	        weight5.setText("");
	        price1.setText("");
	        price2.setText("");
	        price3.setText("");
	        price4.setText("");
	        price5.setText("");
	        // Saving the empty fields matters because the first onStart of the next view restores
	        // whatever was stored last.
	        savePreferences();
	        // INVISIBLE keeps the result block's space in the layout, unlike the GONE used in
	        // onStart.
	        linearLayoutResult.setVisibility(View.INVISIBLE);			
		} catch (Exception e) {
	        Logger.e(LOG_TAG1, LOG_TAG2, e);
		}
	}

	// 입력값 중 최대/최소 무게 및 최고/최저 가격 항목을 표시
	private void analyzeInputs() {
		Logger.d(LOG_TAG1, LOG_TAG2, "analyzeInputs()");
		// Weight and price flags are tracked apart, so a row with a weight but no price can still
		// be the heaviest.
		boolean[] hasWeight = new boolean[5];
		boolean[] hasPrice = new boolean[5];

		float[] weights = new float[5];
		weights[0] = parseFloatWithCheck(weight1.getText().toString(), hasWeight, 0);
		weights[1] = parseFloatWithCheck(weight2.getText().toString(), hasWeight, 1);
		weights[2] = parseFloatWithCheck(weight3.getText().toString(), hasWeight, 2);
		weights[3] = parseFloatWithCheck(weight4.getText().toString(), hasWeight, 3);
		weights[4] = parseFloatWithCheck(weight5.getText().toString(), hasWeight, 4);

		float[] prices = new float[5];
		prices[0] = parseFloatWithCheck(price1.getText().toString(), hasPrice, 0);
		prices[1] = parseFloatWithCheck(price2.getText().toString(), hasPrice, 1);
		prices[2] = parseFloatWithCheck(price3.getText().toString(), hasPrice, 2);
		prices[3] = parseFloatWithCheck(price4.getText().toString(), hasPrice, 3);
		prices[4] = parseFloatWithCheck(price5.getText().toString(), hasPrice, 4);

		// -Float.MAX_VALUE, not Float.MIN_VALUE (the smallest positive float), so an entry of zero
		// can be picked as the maximum too.
		float maxWeight = -Float.MAX_VALUE;
		float minPrice = Float.MAX_VALUE;
		// An index stays -1 when no field of that kind parses, so no row matches it and that label
		// is never shown.
		int maxWeightIdx = -1, minWeightIdx = -1, maxPriceIdx = -1, minPriceIdx = -1;
		float maxPrice = -Float.MAX_VALUE;
		float minWeight = Float.MAX_VALUE;

		// Strict comparisons keep the first row on a tie: weights 2, 5, 5 give maxWeightIdx 1, not
		// 2.
		for (int i = 0; i < 5; i++) {
			if (hasWeight[i] && weights[i] > maxWeight) {
				maxWeightIdx = i;
				maxWeight = weights[i];
			}
			if (hasWeight[i] && weights[i] < minWeight) {
				minWeightIdx = i;
				minWeight = weights[i];
			}
			if (hasPrice[i] && prices[i] > maxPrice) {
				maxPriceIdx = i;
				maxPrice = prices[i];
			}
			if (hasPrice[i] && prices[i] < minPrice) {
				minPriceIdx = i;
				minPrice = prices[i];
			}
		}

		// The array order matches the loop indexes, so label i lands on row i.
		DSFontFitTextView[] inputViews = {input1, input2, input3, input4, input5};
		for (int i = 0; i < 5; i++) {
			String label = "";
			// Labels add up, so one row can carry several: with a weight in only one row, that row
			// gets both the largest and smallest weight labels. Largest weight and lowest price
			// share one color, smallest weight and highest price the other.
			if (i == maxWeightIdx) {
				label = "<font color=\"#2196F3\">" + getString(R.string.text_price_12) + " " + "</font>";
			}
			if (i == minWeightIdx) {
				label = label + "<font color=\"#F44336\">" + getString(R.string.text_price_11) + " " + "</font>";
			}
			if (i == maxPriceIdx) {
				label = label + "<font color=\"#F44336\">" + getString(R.string.text_price_13) + " " + "</font>";
			}
			if (i == minPriceIdx) {
				label = label + "<font color=\"#2196F3\">" + getString(R.string.text_price_14) + " " + "</font>";
			}
			if (label.isEmpty()) {
				label = "-";
			}
			// Html.fromHtml turns the font tags into colored spans before the text is set.
			Spanned spanned = Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY);
			inputViews[i].setText(spanned);
		}
	}

	private void loadBannerAd() {
		// The manager is created once and reused, so later calls only ask it to show the banner
		// again.
		if (bannerAdManager == null) {
			bannerAdManager =
					new AdmobBannerManager(
							this,
				adContainerView,
	       "ca-app-pub-0000000000000000/0000000000"
			);
		}
		// Whether a banner actually appears is left to showBannerIfAllowed.
		bannerAdManager.showBannerIfAllowed();
	}

	private void setupAdMob() {
		Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
		// requireView is valid here because this runs from onViewCreated.
		adContainerView = requireView().findViewById(R.id.ad_view_container);
		// Posting runs loadBannerAd on a later turn of the main thread's queue instead of inside
		// onViewCreated.
		adContainerView.post(() -> loadBannerAd());
	}

	private void setupMenu() {
		// Bound to the view lifecycle owner at RESUMED, the items show only while the screen is
		// resumed and the provider goes away with the view.
		requireActivity().addMenuProvider(new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				// Clears anything already in the menu before this screen adds its own items.
				menu.clear();
				try {
					// The PDF download item is offered only on API 29 and above.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE,
								CommonUtils.stringFirstUpper(getString(R.string.text_download)))
								.setIcon(R.drawable.ic_picture_as_pdf_24px)
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
					menu.add(Menu.NONE, MENU_ONLINE_SHOP, Menu.NONE,
							CommonUtils.stringFirstUpper(getString(R.string.text_online_shop)))
							.setIcon(R.drawable.ic_shopping_cart_24px)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					// With the default "NULL", the remove-ads item appears when no state was ever
					// stored; only a stored "0" hides it.
					String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
					Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
					if (!inAppAdsfreePurchaseState.equals("0")) {
						menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE,
								CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
					}
					menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE,
							CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
				} catch (Exception e) {
					Logger.e(LOG_TAG1, LOG_TAG2, e);
				}
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem item) {
				// Returning false for unknown ids leaves those items to other menu providers or
				// the activity.
				switch (item.getItemId()) {
					case MENU_DOWNLOAD:
						try {
							// Any failure while building the PDF is logged, and the item still
							// counts as handled.
							PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
						} catch (Exception e) {
							Logger.e(LOG_TAG1, LOG_TAG2, e);
						}
						return true;
					case MENU_REMOVE_ADS: {
						Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
						startActivity(intent);
						return true;
					}
					case MENU_ONLINE_SHOP: {
						Intent intent = new Intent(requireActivity(), WorldOnlineShopActivity.class);
						startActivity(intent);
						return true;
					}
					case MENU_RECOMMEND:
						SmartAppsUtils.linkAppShare(requireActivity());
						return true;
					default:
						return false;
				}
			}
		}, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
	}

	@Override
    public void onClick(View v) {
    	// Each clear button empties its own row and then recalculates, which also saves the inputs
    	// and shows the result block.
    	int id = v.getId();
    	if (id == R.id.imageButtonClear01) {
    		weight1.setText("");
    		price1.setText("");
    		calculatePrices();
    	} else if (id == R.id.imageButtonClear02) {
    		weight2.setText("");
    		price2.setText("");
    		calculatePrices();
    	} else if (id == R.id.imageButtonClear03) {
    		weight3.setText("");
    		price3.setText("");
    		calculatePrices();
    	} else if (id == R.id.imageButtonClear04) {
    		weight4.setText("");
    		price4.setText("");
    		calculatePrices();
    	} else if (id == R.id.imageButtonClear05) {
    		weight5.setText("");
    		price5.setText("");
    		calculatePrices();
    	}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
		// GOOGLE ADS - UMP SDK
		googleMobileAdsConsentManager =
				GoogleMobileAdsConsentManager.getInstance(requireActivity());

		// These three calls only log the consent state; nothing in this method acts on the
		// results.
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

	@Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_price_calculator, viewGroup, false);
    }

	@Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
		// GOOGLE-ADS
		if (bannerAdManager != null) {
			// Destroyed in onDestroy rather than onDestroyView; the null check covers the case
			// where no banner was ever created.
			bannerAdManager.destroy();
		}

        super.onDestroy();
    }

	@Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
		// Clearing the flag makes the next view get its formats, watchers and restored values
		// again.
		inputsSetUp = false;
        super.onDestroyView();
    }
    
	@Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

	@Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
		// GOOGLE-ADS
		if (bannerAdManager != null) {
			// The manager is created only after the posted load runs, so it can still be null
			// here.
			bannerAdManager.pause();
		}
        super.onPause();
    }

	@Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
		// The casts below need the host activity to be MainActivity; any other host throws
		// ClassCastException.
		super.onResume();

		((MainActivity)requireActivity()).resetToDefaultTheme();

		// Logs a screen view on every resume, so coming back to this screen counts again.
		FirebaseAnalyticsManager.getInstance(requireContext())
				.logScreenView("CALC_PriceCalculatorFragment",
						"CALC_PriceCalculatorFragment");

		// ActionBar Title Set
		((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_13));
		((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_13);

		// GOOGLE-ADS
		if (bannerAdManager != null) {
			// Same null check as in onPause, since the banner may not be created yet on the first
			// resume.
			bannerAdManager.resume();
		}
    }
    
	@Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
		// Nothing is put into the bundle; inputs survive through SharedPreferences instead.
		super.onSaveInstanceState(outState);
    }
    
	@Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

		// Must be set before loadPreferences, since restored text fires the watchers, which reach
		// parseFloatWithCheck and use this formatter.
		localeFormatter = LocaleNumberFormatter.getInstance();

        // View lookups repeat on every start; they return the same views while the view lives.
        weight1 = requireView().findViewById(R.id.weight1);
        weight2 = requireView().findViewById(R.id.weight2);
        weight3 = requireView().findViewById(R.id.weight3);
        weight4 = requireView().findViewById(R.id.weight4);
        weight5 = requireView().findViewById(R.id.weight5);
		price1 = requireView().findViewById(R.id.price1);
		price2 = requireView().findViewById(R.id.price2);
		price3 = requireView().findViewById(R.id.price3);
		price4 = requireView().findViewById(R.id.price4);
		price5 = requireView().findViewById(R.id.price5);
		// 입력 필드에 숫자 입력 형식 적용
		if (!inputsSetUp) {
		setupNumberInputFilter(weight1);
		setupNumberInputFilter(weight2);
		setupNumberInputFilter(weight3);
		setupNumberInputFilter(weight4);
		setupNumberInputFilter(weight5);
		setupNumberInputFilter(price1);
		setupNumberInputFilter(price2);
		setupNumberInputFilter(price3);
		setupNumberInputFilter(price4);
		setupNumberInputFilter(price5);
		}

        // These must be found before loadPreferences runs, because the watchers it fires write
        // labels into them.
        input1 = requireView().findViewById(R.id.input1);
        input2 = requireView().findViewById(R.id.input2);
        input3 = requireView().findViewById(R.id.input3);
        input4 = requireView().findViewById(R.id.input4);
        input5 = requireView().findViewById(R.id.input5);

        price1g1 = requireView().findViewById(R.id.price1g1);
        price1g2 = requireView().findViewById(R.id.price1g2);
        price1g3 = requireView().findViewById(R.id.price1g3);
        price1g4 = requireView().findViewById(R.id.price1g4);
        price1g5 = requireView().findViewById(R.id.price1g5);

        price100g1 = requireView().findViewById(R.id.price100g1);
        price100g2 = requireView().findViewById(R.id.price100g2);
        price100g3 = requireView().findViewById(R.id.price100g3);
        price100g4 = requireView().findViewById(R.id.price100g4);
        price100g5 = requireView().findViewById(R.id.price100g5);

        analysis1 = requireView().findViewById(R.id.analysis1);
        analysis2 = requireView().findViewById(R.id.analysis2);
        analysis3 = requireView().findViewById(R.id.analysis3);
        analysis4 = requireView().findViewById(R.id.analysis4);
        analysis5 = requireView().findViewById(R.id.analysis5);

        imageButtonClear01 = requireView().findViewById(R.id.imageButtonClear01);
        imageButtonClear02 = requireView().findViewById(R.id.imageButtonClear02);
        imageButtonClear03 = requireView().findViewById(R.id.imageButtonClear03);
        imageButtonClear04 = requireView().findViewById(R.id.imageButtonClear04);
        imageButtonClear05 = requireView().findViewById(R.id.imageButtonClear05);
        
        // setOnClickListener replaces any earlier listener, so repeating this on every start does
        // not stack.
        imageButtonClear01.setOnClickListener(this);
        imageButtonClear02.setOnClickListener(this);
        imageButtonClear03.setOnClickListener(this);
        imageButtonClear04.setOnClickListener(this);
        imageButtonClear05.setOnClickListener(this);

        linearLayoutResult = requireView().findViewById(R.id.linearLayoutResult);
        // Only the first start of a view hides the results; later starts keep whatever state the
        // user left.
        if (!inputsSetUp) {
            linearLayoutResult.setVisibility(View.GONE);
        }
        // 입력 필드 텍스트 변경 시 실시간 분석 수행 (입력값이 변경될 때마다 analyzeInputs() 호출)
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Fires on every keystroke and also on programmatic setText, such as in
                // loadPreferences and ClearAll.
                analyzeInputs();
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        };
        // addTextChangedListener adds rather than replaces, so without this guard each start would
        // add another watcher and analyzeInputs would run once more per edit.
        if (!inputsSetUp) {
        weight1.addTextChangedListener(textWatcher);
        weight2.addTextChangedListener(textWatcher);
        weight3.addTextChangedListener(textWatcher);
        weight4.addTextChangedListener(textWatcher);
        weight5.addTextChangedListener(textWatcher);
        price1.addTextChangedListener(textWatcher);
        price2.addTextChangedListener(textWatcher);
        price3.addTextChangedListener(textWatcher);
        price4.addTextChangedListener(textWatcher);
        price5.addTextChangedListener(textWatcher);
        }

        // 버튼 클릭 리스너 설정 (계산 및 초기화)
        ((Button) requireView().findViewById(R.id.btnCalculate)).setOnClickListener(v -> calculatePrices());
        ((Button) requireView().findViewById(R.id.btnClear)).setOnClickListener(v -> ClearAll());

		// The block captured into the PDF by the download menu item.
		capture_linear_layout02 = requireView().findViewById(R.id.capture_linear_layout02);
		// 마지막으로 저장된 입력값을 불러옴
		if (!inputsSetUp) {
			// Restoring the text fires the watchers, so the labels come back at once; the result
			// columns stay hidden until calculate is pressed.
			loadPreferences();
			// Set last, after every guarded step has used the false value.
			inputsSetUp = true;
		}

    }
    
	@Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    // onViewCreated() 메서드: 뷰 생성 완료 후 호출되어 인스턴스 초기화
	@Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);

		// 기본 SharedPreferences 초기화
		prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext= requireActivity().getApplicationContext());

		// 메뉴 설정
		setupMenu();
		// GOOGLE-ADS
		setupAdMob();

    }

    // 입력된 가격 및 무게를 단위 무게(1g, 100g)당 가격으로 변환하고 결과를 업데이트
    private void calculatePrices() {
        Logger.d(LOG_TAG1, LOG_TAG2, "calculatePrices()");
		// Turns autosizing back on first, because synchronizeColumnTextSize switched it off for
		// these cells after the last calculation.
		resetAllAutoSize();

        float[] pricePer1g = new float[5];
        float[] pricePer100g = new float[5];

        // 각 항목별 무게 및 가격 유효성 검사를 위한 변수 초기화
        boolean[] hasWeight = new boolean[5];
        boolean[] hasPrice = new boolean[5];

		float[] weights = new float[5];
		weights[0] = parseFloatWithCheck(weight1.getText().toString(), hasWeight, 0);
		weights[1] = parseFloatWithCheck(weight2.getText().toString(), hasWeight, 1);
		weights[2] = parseFloatWithCheck(weight3.getText().toString(), hasWeight, 2);
		weights[3] = parseFloatWithCheck(weight4.getText().toString(), hasWeight, 3);
		weights[4] = parseFloatWithCheck(weight5.getText().toString(), hasWeight, 4);

		float[] prices = new float[5];
		prices[0] = parseFloatWithCheck(price1.getText().toString(), hasPrice, 0);
		prices[1] = parseFloatWithCheck(price2.getText().toString(), hasPrice, 1);
		prices[2] = parseFloatWithCheck(price3.getText().toString(), hasPrice, 2);
		prices[3] = parseFloatWithCheck(price4.getText().toString(), hasPrice, 3);
		prices[4] = parseFloatWithCheck(price5.getText().toString(), hasPrice, 4);

        float maxPricePerGram = Float.MIN_VALUE;
        float minPricePerGram = Float.MAX_VALUE;
        // Both indexes stay -1 when no row is valid, and then no row gets a tag.
        int maxIdx = -1, minIdx = -1;

		// 각 항목별 단위 가격 계산 및 최고/최저 단가 항목 식별
        for (int i = 0; i < 5; i++) {
            // A row needs a parsed weight and price and a weight above zero; a NaN weight also
            // fails the > 0 test, so no division by zero happens and the cells show "-".
            if (!hasWeight[i] || !hasPrice[i] || !(weights[i] > 0)) {
                pricePer1g[i] = Float.NaN;
                pricePer100g[i] = Float.NaN;
                continue;
            }
            // Example: price 500 over weight 250 gives 2 per gram and 200 per 100g; a row of 300
            // over 100 gives 3, so that row is highest and the first is lowest.
            pricePer1g[i] = prices[i] / weights[i];
            pricePer100g[i] = pricePer1g[i] * 100;
            if (pricePer1g[i] > maxPricePerGram) {
                maxPricePerGram = pricePer1g[i];
                maxIdx = i;
            }
            if (pricePer1g[i] < minPricePerGram) {
                minPricePerGram = pricePer1g[i];
                minIdx = i;
            }
        }

		// 각 항목의 태그 및 분석 텍스트 설정
		String[] tags = new String[5];
		String[] texts = new String[5];
		for (int i = 0; i < 5; i++) {
			tags[i] = "";
			texts[i] = "";
			if (i == maxIdx) {
				tags[i] = "Highest";
				texts[i] = getString(R.string.text_price_21);
			}
			// Checked after the highest case, so a single valid row, being both maximum and
			// minimum, ends up tagged "Lowest".
			if (i == minIdx) {
				tags[i] = "Lowest";
				texts[i] = getString(R.string.text_price_22);
			}
			if (texts[i].isEmpty()) {
				texts[i] = "-";
			}
		}
		// Each row's tag picks the color of both price cells and of its analysis cell.
		setPriceText(price1g1, pricePer1g[0], tags[0]);
		setPriceText(price100g1, pricePer100g[0], tags[0]);
		setAnalysisText(analysis1, texts[0], tags[0]);
		setPriceText(price1g2, pricePer1g[1], tags[1]);
		setPriceText(price100g2, pricePer100g[1], tags[1]);
		setAnalysisText(analysis2, texts[1], tags[1]);
		setPriceText(price1g3, pricePer1g[2], tags[2]);
		setPriceText(price100g3, pricePer100g[2], tags[2]);
		setAnalysisText(analysis3, texts[2], tags[2]);
		setPriceText(price1g4, pricePer1g[3], tags[3]);
		setPriceText(price100g4, pricePer100g[3], tags[3]);
		setAnalysisText(analysis4, texts[3], tags[3]);
		setPriceText(price1g5, pricePer1g[4], tags[4]);
		setPriceText(price100g5, pricePer100g[4], tags[4]);
		setAnalysisText(analysis5, texts[4], tags[4]);

		// 분석 결과 텍스트를 업데이트한 후, 결과 레이아웃을 표시
        linearLayoutResult.setVisibility(View.VISIBLE);

        // 레이아웃 렌더링 완료 후 동기화 (레이아웃 렌더링 후 자동 글꼴 조절 동기화)
        linearLayoutResult.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once per calculation; otherwise every
                // later layout pass would resize again.
                linearLayoutResult.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// Read after layout so autosizing has already picked each cell's size.
				synchronizeColumnTextSize(price1g1, price1g2, price1g3, price1g4, price1g5);
				synchronizeColumnTextSize(price100g1, price100g2, price100g3, price100g4, price100g5);
				synchronizeColumnTextSize(analysis1, analysis2, analysis3, analysis4, analysis5);
            }
        });
		// Every calculation stores the inputs, including one run from a per-row clear button.
		savePreferences();
	}

	// 입력값을 장치 로케일에 맞게 파싱한 후 float 값으로 변환
	// localeFormatter를 통해 로케일별 숫자 형식을 적용한 후 Float.parseFloat() 호출 전에 내부 처리 로직(toInternal)을 활용
	private float parseFloatWithCheck(String value, boolean[] flags, int idx) {
		Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() value=" + value);
		// Blank input marks the field unset and returns NaN, which later checks treat as missing.
		if (value == null || value.trim().isEmpty()) {
			flags[idx] = false;
			return Float.NaN;
		}
		try {
			// 로케일에 맞게 숫자 문자열을 내부 영문 표기로 변환 후 파싱
			String internalStr = localeFormatter.toInternal(value);
			Logger.d(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() internal=" + internalStr);
			float num = Float.parseFloat(internalStr);
			flags[idx] = true;
			return num;
		} catch (NumberFormatException e) {
			Logger.e(LOG_TAG1, LOG_TAG2, "parseFloatWithCheck() NumberFormatException: " + e.getMessage());
			flags[idx] = false;
			return Float.NaN;
		}
	}

	// 단가를 소수점 2자리로 표시하고 최고/최저 항목에 따라 색상 적용
	private void setPriceText(TextView textView, float value, String type) {
		Logger.d(LOG_TAG1, LOG_TAG2, "setPriceText()");
		// The tag string picks the color; any other tag, including "", stays with the default.
		String color = "#000000";
		if ("Highest".equals(type)) {
			color = "#F44336";
		} else if ("Lowest".equals(type)) {
			color = "#2196F3";
		}
		String dispStr;
		if (Float.isNaN(value)) {
			dispStr = "-";
		} else {
			// 천 단위 구분 기호 및 소수점 형식 통일 (NumberFormat 사용, 최소/최대 소수점 2자리)
			NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			numberFormat = LocaleNumberFormatter.applyWesternDigits(numberFormat);
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			// The left-to-right mark keeps the number's digits in order when the layout runs right
			// to left.
			dispStr = "\u200E" + numberFormat.format(value);
		}
		textView.setText(Html.fromHtml("<font color=\"" + color + "\">" + dispStr + "</font>", Html.FROM_HTML_MODE_LEGACY));
	}

	// 분석 텍스트 설정 및 HTML 색상 적용 (최고/최저 항목별로 색상을 다르게 표시)
	private void setAnalysisText(TextView textView, String text, String type) {
		Logger.d(LOG_TAG1, LOG_TAG2, "setAnalysisText()");
		String color = "#000000";
		if ("Highest".equals(type)) {
			color = "#F44336";
		} else if ("Lowest".equals(type)) {
			color = "#2196F3";
		}
		// The text comes from string resources or is "-", and is placed inside the font tag as is.
		textView.setText(Html.fromHtml("<font color=\"" + color + "\">" + text + "</font>", Html.FROM_HTML_MODE_LEGACY));
	}

	// SharedPreferences에 실제 저장되는 가격 및 무게 데이터를 저장
	private void savePreferences() {
		Logger.d(LOG_TAG1, LOG_TAG2, "savePreferences()");
		// apply writes in the background, so the call returns before the data is on disk.
		SharedPreferences.Editor editor = prefsDefault.edit();
		// The raw field text is stored in its locale format and is parsed again only when the
		// restored text fires the watchers.
		editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT1", weight1.getText().toString());
		editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT2", weight2.getText().toString());
		editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT3", weight3.getText().toString());
		editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT4", weight4.getText().toString());
		editor.putString("PREFERENCE_INPUT_PRICE_WEIGHT5", weight5.getText().toString());
		editor.putString("PREFERENCE_INPUT_PW_PRICE1", price1.getText().toString());
		editor.putString("PREFERENCE_INPUT_PW_PRICE2", price2.getText().toString());
		editor.putString("PREFERENCE_INPUT_PW_PRICE3", price3.getText().toString());
		editor.putString("PREFERENCE_INPUT_PW_PRICE4", price4.getText().toString());
		editor.putString("PREFERENCE_INPUT_PW_PRICE5", price5.getText().toString());
		editor.apply();
	}

	// loadPreferences() 메서드: 저장된 값을 불러옴
	private void loadPreferences() {
		Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences()");
		// The "" defaults leave fields empty when nothing was stored yet.
		weight1.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT1", ""));
		weight2.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT2", ""));
		weight3.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT3", ""));
		weight4.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT4", ""));
		weight5.setText(prefsDefault.getString("PREFERENCE_INPUT_PRICE_WEIGHT5", ""));
		price1.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE1", ""));
		price2.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE2", ""));
		price3.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE3", ""));
		price4.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE4", ""));
		price5.setText(prefsDefault.getString("PREFERENCE_INPUT_PW_PRICE5", ""));
	}

	// 계산 결과(가격 텍스트, 분석 텍스트)의 자동 글꼴 크기 설정을 초기화
	private void resetAllAutoSize() {
		// The fifteen result cells: two price columns and the analysis column for five rows.
		TextView[] views = new TextView[]{price1g1, price1g2, price1g3, price1g4, price1g5,
										price100g1, price100g2, price100g3, price100g4, price100g5,
										analysis1, analysis2, analysis3, analysis4, analysis5};
		for (TextView tv : views) {
			resetAutoSize(tv);
		}
	}

	// 최소 8sp, 최대 기본 글꼴 크기(sp)로 자동 글꼴 크기 조절 기능 초기화
	private void resetAutoSize(TextView tv) {
		if (tv != null) {
			// Converts the dimension from pixels to sp: 48 px at a scaled density of 3 gives 16
			// sp, so the range becomes 8 to 16 sp.
			float density = getResources().getDisplayMetrics().scaledDensity;
			float maxSp = getResources().getDimension(R.dimen.font_size_normal) / density;
			// Steps of 1 sp between the minimum and the truncated maximum.
			TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
					tv,
					8,
					(int) maxSp,
					1,
					TypedValue.COMPLEX_UNIT_SP
			);
		}
	}

	// 단위 가격 및 분석 텍스트의 자동 글꼴 크기를 동기화하여 항목 간 텍스트 크기 일관성 유지
	private void synchronizeColumnTextSize(TextView... views) {
		// Finds the smallest pixel size among the non-empty cells of one column, e.g. 42, 36 and
		// 48 px give 36.
		float smallestSize = Float.MAX_VALUE;
		for (TextView tv : views) {
			// Empty cells are skipped so their unsized text does not drag the column down.
			if (tv != null && tv.getText().length() > 0) {
				float textSize = tv.getTextSize();
				if (textSize > 0 && textSize < smallestSize) {
					smallestSize = textSize;
				}
			}
		}
		// When every cell is empty, nothing changes and autosizing stays on.
		if (smallestSize < Float.MAX_VALUE) {
			for (TextView tv : views) {
				if (tv != null) {
					// Autosizing is switched off first, or it would override the fixed size set on
					// the next line.
					TextViewCompat.setAutoSizeTextTypeWithDefaults(tv, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallestSize);
				}
			}
		}
	}
}
