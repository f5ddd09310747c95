/*
 * Computes a tax-inclusive price, a discount amount and a final price from three inputs: base
 * price, tax rate and discount rate. initViews binds the fields and buttons, then loadPreferences
 * restores the saved inputs. Each edit to an input re-saves all three values through
 * savePreferences. All number text is parsed by safeParseDouble, which converts locale digits
 * through the shared LocaleNumberFormatter and yields 0 for anything it cannot read. Results
 * appear only when the calculate button runs calculateDiscount. The options menu offers PDF
 * export, the ad-removal purchase screen and app sharing, while a banner ad is attached after the
 * view is laid out.
 */
package com.evlavan.SmartCalculator.fragments;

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
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.EditTextLocaleHelper;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.FontFitEditText;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.PdfHelper;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment is its own click listener, so the single onClick below routes all twelve buttons by
 * view id.
 */
public class DiscountCalculatorFragment extends Fragment implements View.OnClickListener {

	private static final String LOG_TAG1 = "DiscountCalcFragment";
	private static final String LOG_TAG2 = "CALC";
	/**
	 * Item ids compared in onMenuItemSelected; they must stay distinct from each other for the
	 * switch to route each item.
	 */
	private static final int MENU_REMOVE_ADS = 11002;
	private static final int MENU_DOWNLOAD = 11003;
	private static final int MENU_RECOMMEND = 10008;

	/**
	 * Set to the host activity in onCreateView; used as the context for the toasts shown by
	 * calculateDiscount and sendResults.
	 */
	Context mContext = null;
	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	private FrameLayout adContainerView;
	private AdmobBannerManager bannerAdManager;
	/**
	 * Default preferences holding the typed and string forms of the three inputs, plus the
	 * purchase state read when the menu is built.
	 */
	SharedPreferences prefsDefault;
	/**
	 * The layout handed to PdfHelper when the download menu item is chosen.
	 */
	private LinearLayout capture_linear_layout02;
	
	// 입력 필드
	FontFitEditText editTextPrice;
	FontFitEditText editTextTaxRate;
	FontFitEditText editTextDiscountRate;
	/**
	 * This field and the two below hold results; only calculateDiscount and clearAll write them,
	 * and sendResults reads them back as displayed text.
	 */
	FontFitEditText editTextPriceWithTax;
	FontFitEditText editTextDiscountAmount;
	FontFitEditText editTextFinalPrice;

	// 버튼들
	ImageButton imageButtonClearPrice;
	ImageButton imageButtonClearTax;
	ImageButton imageButtonClearDiscount;
	ImageButton imageButtonMinusPrice;
	ImageButton imageButtonPlusPrice;
	ImageButton imageButtonMinusTax;
	ImageButton imageButtonPlusTax;
	ImageButton imageButtonMinusDiscount;
	ImageButton imageButtonPlusDiscount;
	Button buttonClear;
	Button buttonSend;
	Button btnCalculate;
	
	private char decimalSep;
	/**
	 * Shared instance set in onCreateView; safeParseDouble depends on it, so it must be ready
	 * before any text watcher can fire.
	 */
	private LocaleNumberFormatter localeFormatter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// The consent manager is obtained in onCreate, so the consent state is logged before any
		// view exists.
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

		View rootView = inflater.inflate(R.layout.fragment_discount_calculator, container, false);
		// The context is captured here, while the fragment is attached, for later toasts.
		mContext = requireActivity();
		prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		
		// LocaleNumberFormatter 초기화
		localeFormatter = LocaleNumberFormatter.getInstance();
		// This runs before initViews because loadPreferences sets field text, which fires the
		// watchers; they call savePreferences and so safeParseDouble, which uses localeFormatter.
		localeFormatter.initFromSystemLocale();
		decimalSep = localeFormatter.getDecimalSeparator();
		Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView() - decimalSep: '" + decimalSep + "'");

		// The order matters: initViews attaches the watchers before loadPreferences fills the
		// fields, so restoring the values also writes them back to preferences.
		initViews(rootView);
		loadPreferences();
		setupMenu();

		return rootView;
	}

	/**
	 * Binds every field and button from the inflated layout, routes all button clicks to onClick,
	 * then applies the input formats and the save-on-change watchers.
	 */
	private void initViews(View rootView) {
		// 입력 필드 초기화
		editTextPrice = rootView.findViewById(R.id.editTextPrice);
		editTextTaxRate = rootView.findViewById(R.id.editTextTaxRate);
		editTextDiscountRate = rootView.findViewById(R.id.editTextDiscountRate);
		editTextPriceWithTax = rootView.findViewById(R.id.editTextPriceWithTax);
		editTextDiscountAmount = rootView.findViewById(R.id.editTextDiscountAmount);
		editTextFinalPrice = rootView.findViewById(R.id.editTextFinalPrice);

		// 버튼들 초기화
		imageButtonClearPrice = rootView.findViewById(R.id.imageButtonClearPrice);
		imageButtonClearTax = rootView.findViewById(R.id.imageButtonClearTax);
		imageButtonClearDiscount = rootView.findViewById(R.id.imageButtonClearDiscount);
		imageButtonMinusPrice = rootView.findViewById(R.id.imageButtonMinusPrice);
		imageButtonPlusPrice = rootView.findViewById(R.id.imageButtonPlusPrice);
		imageButtonMinusTax = rootView.findViewById(R.id.imageButtonMinusTax);
		imageButtonPlusTax = rootView.findViewById(R.id.imageButtonPlusTax);
		imageButtonMinusDiscount = rootView.findViewById(R.id.imageButtonMinusDiscount);
		imageButtonPlusDiscount = rootView.findViewById(R.id.imageButtonPlusDiscount);
		buttonClear = rootView.findViewById(R.id.buttonClear);
		buttonSend = rootView.findViewById(R.id.buttonSend);
		btnCalculate = rootView.findViewById(R.id.btnCalculate);

		capture_linear_layout02 = rootView.findViewById(R.id.capture_linear_layout02);
		// 클릭 리스너 설정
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

		// Both calls need the field references bound above, so they run after findViewById.
		setupLocaleAwareInput();
		addTextWatchers();
	}
	
	/**
	 * Limits the price to integers and each rate to two decimals, matching how savePreferences
	 * stores the price as a long and the rates as floats.
	 */
	private void setupLocaleAwareInput() {
		Logger.d(LOG_TAG1, LOG_TAG2, "setupLocaleAwareInput() using EditTextLocaleHelper");
		
		// 기본 금액 필드 - 정수만 허용
		EditTextLocaleHelper.applyIntegerFormat(editTextPrice);
		
		// 퍼센트 입력 필드 - 소수점 2자리까지
		EditTextLocaleHelper.applyAmountFormat(editTextTaxRate, 2);
		EditTextLocaleHelper.applyAmountFormat(editTextDiscountRate, 2);
	}	private void addTextWatchers() {
		// Each of the three input watchers saves all three values on every change, so the stored
		// state follows each keystroke; results are not recomputed here.
		editTextPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				savePreferences();
			}
		});
		
		editTextTaxRate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				savePreferences();
			}
		});
		
		editTextDiscountRate.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				savePreferences();
			}
		});
	}
	/**
	 * The typed keys are tried first. If a key holds a value of another type, getLong or getFloat
	 * throws ClassCastException and the catch falls back to the string keys. All values are read
	 * into locals before any setText, because each setText fires a watcher that rewrites every key
	 * from the fields as they stand at that moment.
	 */
	private void loadPreferences() {
		try {
			// 새 SharedPreferences 시스템 사용 (discount_calc_ 접두사)
			long price = prefsDefault.getLong("discount_calc_price_long", 0);           // 기본금액 (Long형)
			float taxRate = prefsDefault.getFloat("discount_calc_tax_rate_float", 0.0f);  // 세율 (Float형)
			float discountRate = prefsDefault.getFloat("discount_calc_discount_rate_float", 0.0f); // 할인률 (Float형)
			
			Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - LOADED: price=" + price + ", taxRate=" + taxRate + ", discountRate=" + discountRate);

			Locale currentLocale = Locale.getDefault();
			
			// price: Long형으로 로드
			if (price > 0) {
				NumberFormat integerFormatter = NumberFormat.getNumberInstance(currentLocale);
				integerFormatter.setMaximumFractionDigits(0); // 정수로 표시
				String priceFormatted = integerFormatter.format(price);
				editTextPrice.setText(priceFormatted);
			}
			
			// taxRate: Float형으로 로드
			NumberFormat percentFormatter = NumberFormat.getNumberInstance(currentLocale);
			percentFormatter.setMinimumFractionDigits(0);
			percentFormatter.setMaximumFractionDigits(2);
			percentFormatter.setGroupingUsed(false); // 콤마 제거
			String taxRateFormatted = percentFormatter.format(taxRate);
			editTextTaxRate.setText(taxRateFormatted);
			
			// discountRate: Float형으로 로드
			if (discountRate > 0.0f) {
				String discountRateFormatted = percentFormatter.format(discountRate);
				editTextDiscountRate.setText(discountRateFormatted);
			}
			
			Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - DISPLAYED");
			
		} catch (Exception e) {
			// 새 형식으로 읽지 못한 경우, 기존 문자열 설정을 읽어서 변환 시도
			Logger.d(LOG_TAG1, LOG_TAG2, "loadPreferences() - Migrating from old format");
			try {
				// With these defaults, a missing tax key still fills the field with a formatted 0,
				// while a missing price or discount key leaves its field untouched.
				String oldPriceStr = prefsDefault.getString("discount_calc_price", "");
				String oldTaxRateStr = prefsDefault.getString("discount_calc_tax_rate", "0");
				String oldDiscountRateStr = prefsDefault.getString("discount_calc_discount_rate", "");
				
				// 기존 문자열을 숫자로 변환하여 표시
				if (!oldPriceStr.isEmpty()) {
					double priceDouble = safeParseDouble(oldPriceStr);
					if (priceDouble > 0) {
						NumberFormat intFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
						intFormatter.setMaximumFractionDigits(0);
						editTextPrice.setText(intFormatter.format(priceDouble));
					}
				}
				
				if (!oldTaxRateStr.isEmpty()) {
					double taxRateDouble = safeParseDouble(oldTaxRateStr);
					NumberFormat percentFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
					percentFormatter.setMinimumFractionDigits(0);
					percentFormatter.setMaximumFractionDigits(2);
					percentFormatter.setGroupingUsed(false);
					editTextTaxRate.setText(percentFormatter.format(taxRateDouble));
				}
				
				if (!oldDiscountRateStr.isEmpty()) {
					double discountRateDouble = safeParseDouble(oldDiscountRateStr);
					if (discountRateDouble > 0) {
						NumberFormat percentFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
						percentFormatter.setMinimumFractionDigits(0);
						percentFormatter.setMaximumFractionDigits(2);
						percentFormatter.setGroupingUsed(false);
						editTextDiscountRate.setText(percentFormatter.format(discountRateDouble));
					}
				}
			} catch (Exception e2) {
				Logger.e(LOG_TAG1, LOG_TAG2, e2);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The clear icons empty one field each. The plus and minus icons step by 1, and the type
		// string picks integer formatting for the price or two-decimal formatting for the rates.
		int id = v.getId();
		if (id == R.id.btnCalculate) {
			calculateDiscount();
		} else if (id == R.id.buttonClear) {
			clearAll();
		} else if (id == R.id.buttonSend) {
			sendResults();
		} else if (id == R.id.imageButtonClearPrice) {
			editTextPrice.setText("");
		} else if (id == R.id.imageButtonClearTax) {
			editTextTaxRate.setText("");
		} else if (id == R.id.imageButtonClearDiscount) {
			editTextDiscountRate.setText("");
		} else if (id == R.id.imageButtonMinusPrice) {
			adjustValue(editTextPrice, -1, "long");
		} else if (id == R.id.imageButtonPlusPrice) {
			adjustValue(editTextPrice, 1, "long");
		} else if (id == R.id.imageButtonMinusTax) {
			adjustValue(editTextTaxRate, -1, "float");
		} else if (id == R.id.imageButtonPlusTax) {
			adjustValue(editTextTaxRate, 1, "float");
		} else if (id == R.id.imageButtonMinusDiscount) {
			adjustValue(editTextDiscountRate, -1, "float");
		} else if (id == R.id.imageButtonPlusDiscount) {
			adjustValue(editTextDiscountRate, 1, "float");
		}
	}
	
	/**
	 * Reads the three inputs, applies tax first and then takes the discount from the tax-inclusive
	 * price, and writes the three results with two fixed decimals.
	 */
	private void calculateDiscount() {
		try {
			// LocaleNumberFormatter를 사용하여 로캘에 맞게 숫자 파싱
			String priceStr = Objects.requireNonNull(editTextPrice.getText()).toString().trim();
			String taxRateStr = Objects.requireNonNull(editTextTaxRate.getText()).toString().trim();
			String discountRateStr = Objects.requireNonNull(editTextDiscountRate.getText()).toString().trim();

			// Only an empty price stops the calculation, with a toast and no change to the
			// outputs. Empty rates count as 0, and unreadable text also becomes 0 through
			// safeParseDouble.
			if (priceStr.isEmpty()) {
				Toast.makeText(mContext, R.string.text_discount_enter_price, Toast.LENGTH_SHORT).show();
				return;
			}

			double price = safeParseDouble(priceStr);
			double taxRate = taxRateStr.isEmpty() ? 0.0 : safeParseDouble(taxRateStr);
			double discountRate = discountRateStr.isEmpty() ? 0.0 : safeParseDouble(discountRateStr);

			// 계산 수행: 1) 세금 포함 가격 계산, 2) 할인 적용
			double priceWithTax = price + (price * taxRate / 100.0);
			double discountAmount = priceWithTax * (discountRate / 100.0);
			double finalPrice = priceWithTax - discountAmount;

			// 결과 표시 - 로캘에 맞는 형식으로 포맷
			Locale currentLocale = Locale.getDefault();
			NumberFormat numberFormat = NumberFormat.getNumberInstance(currentLocale);
			
			// 아랍어/페르시아어의 경우 아라빅 숫자를 웨스턴 숫자로 강제 변환
			numberFormat = LocaleNumberFormatter.applyWesternDigits(numberFormat);
			
			// 소수점 2자리로 고정
			numberFormat.setMinimumFractionDigits(2);
			numberFormat.setMaximumFractionDigits(2);
			
			// 각 결과값을 로캘에 맞게 포맷팅
			String priceWithTaxFormatted = numberFormat.format(priceWithTax);
			String discountAmountFormatted = numberFormat.format(discountAmount);
			String finalPriceFormatted = numberFormat.format(finalPrice);

			editTextPriceWithTax.setText(priceWithTaxFormatted);
			editTextDiscountAmount.setText(discountAmountFormatted);
			editTextFinalPrice.setText(finalPriceFormatted);
			
		} catch (NumberFormatException e) {
			Toast.makeText(mContext, R.string.text_discount_invalid_input, Toast.LENGTH_SHORT).show();
			Logger.e(LOG_TAG1, LOG_TAG2, e);
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
		}
	}
	
	/**
	 * Parses the field, adds delta, clamps at zero and writes the value back in the format chosen
	 * by type. With "long" the value is cast, so the integer is truncated before formatting.
	 */
	private void adjustValue(FontFitEditText editText, int delta, String type) {
		try {
			// LocaleNumberFormatter를 사용하여 로캘에 맞게 파싱
			String currentStr = Objects.requireNonNull(editText.getText()).toString().trim();
			double current = 0.0;
			if (!currentStr.isEmpty()) {
				current = safeParseDouble(currentStr);
			}
			// For example, a rate of "2.5" with delta -1 becomes 1.5 and shows as "1.5", while
			// "0.4" with delta -1 clamps to 0.
			double newValue = Math.max(0, current + delta); // 음수 방지
			
			// 로캘에 맞는 포맷으로 설정
			Locale currentLocale = Locale.getDefault();
			if (type.equals("long")) {
				// 기본금액 - 정수로 표시
				NumberFormat integerFormatter = NumberFormat.getNumberInstance(currentLocale);
				integerFormatter.setMaximumFractionDigits(0);
				String formatted = integerFormatter.format((long) newValue);
				editText.setText(formatted);
			} else {
				// 퍼센트 - 소수점 2자리까지 표시 (콤마 없이)
				NumberFormat percentFormatter = NumberFormat.getNumberInstance(currentLocale);
				percentFormatter.setMinimumFractionDigits(0);
				percentFormatter.setMaximumFractionDigits(2);
				percentFormatter.setGroupingUsed(false); // 콤마 제거
				String formatted = percentFormatter.format(newValue);
				editText.setText(formatted);
			}
		} catch (NumberFormatException e) {
			// 파싱 실패시 0으로 초기화
			if (type.equals("long")) {
				editText.setText("0");
			} else {
				NumberFormat percentFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
				percentFormatter.setGroupingUsed(false);
				editText.setText(percentFormatter.format(0L));
			}
		}
	}
	
	/**
	 * Resets every input and output. Each setText on an input fires its watcher, so the stored
	 * price and discount become 0 and the tax rate is stored as 0.
	 */
	private void clearAll() {
		editTextPrice.setText("");
		// 세율 초기화 - 0으로 설정
		NumberFormat formatter = NumberFormat.getNumberInstance(Locale.getDefault());
		formatter.setMinimumFractionDigits(0);
		formatter.setMaximumFractionDigits(0);
		formatter.setGroupingUsed(false);
		editTextTaxRate.setText(formatter.format(0));
		
		editTextDiscountRate.setText("");
		editTextPriceWithTax.setText("");
		editTextDiscountAmount.setText("");
		editTextFinalPrice.setText("");
	}
	
	/**
	 * The provider is bound to the view lifecycle at RESUMED, so its items exist only while this
	 * fragment's view is resumed and are removed when it leaves that state.
	 */
	private void setupMenu() {
		MenuProvider menuProvider = new MenuProvider() {
			@Override
			public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
				// menu.clear() removes any existing items first, so the menu holds only the items
				// added below.
				menu.clear();
				try {
					// Android 10+ 에서만 PDF 저장 지원
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						menu.add(0, MENU_DOWNLOAD, 0, CommonUtils.stringFirstUpper(getString(R.string.text_download))).setIcon(R.drawable.ic_picture_as_pdf_24px).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					}
					// The default "NULL" keeps the remove-ads item visible; it is hidden only when
					// the stored state equals "0".
					String remove_ads_purchase_state = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
					if (!remove_ads_purchase_state.equals("0")) {
						menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
					}
					menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
				} catch (Exception e) {
					Logger.e(LOG_TAG1, LOG_TAG2, e);
				}
			}

			@Override
			public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
				// Returns true for the three items handled here and false otherwise, which leaves
				// other items to other handlers.
				switch (menuItem.getItemId()) {
					case MENU_DOWNLOAD:
						try {
							PdfHelper.createPdfAndDownload(requireContext(), capture_linear_layout02);
						} catch (Exception e) {
							Logger.e(LOG_TAG1, LOG_TAG2, e);
						}
						return true;
					case MENU_REMOVE_ADS:
						Intent main = new Intent(requireActivity(), InAppPurchaseActivity.class);
						startActivity(main);
						return true;
					case MENU_RECOMMEND:
						SmartAppsUtils.linkAppShare(requireActivity());
						return true;
				}
				return false;
			}
		};
		requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
	}
	
	/**
	 * Builds a plain-text summary of the inputs and the displayed results and offers it through
	 * the system share chooser.
	 */
	private void sendResults() {
		try {
			// LocaleNumberFormatter를 사용하여 파싱
			String priceStr = Objects.requireNonNull(editTextPrice.getText()).toString();
			String finalPriceWithTaxStr = Objects.requireNonNull(editTextPriceWithTax.getText()).toString();
			
			// The price-with-tax field is filled only by calculateDiscount, so sharing needs a
			// price and a shown result. Values are sent as displayed, not recomputed, so input
			// edits made after calculating are not reflected.
			if (priceStr.isEmpty() || finalPriceWithTaxStr.isEmpty()) {
				Toast.makeText(mContext, R.string.text_discount_no_data, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String taxRateStr = Objects.requireNonNull(editTextTaxRate.getText()).toString();
			String discountRateStr = Objects.requireNonNull(editTextDiscountRate.getText()).toString();
			String discountAmountStr = Objects.requireNonNull(editTextDiscountAmount.getText()).toString();
			String finalPriceStr = Objects.requireNonNull(editTextFinalPrice.getText()).toString();
			
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.text_discount_original_price)).append(" : ").append(priceStr).append("\n");
			sb.append(getString(R.string.text_discount_tax_rate)).append(" : ").append(taxRateStr).append("%\n");
			sb.append(getString(R.string.text_discount_discount_rate)).append(" : ").append(discountRateStr).append("%\n");
			sb.append(getString(R.string.text_discount_price_with_tax)).append(" : ").append(finalPriceWithTaxStr).append("\n");
			sb.append(getString(R.string.text_discount_discount_amount)).append(" : ").append(discountAmountStr).append("\n");
			sb.append(getString(R.string.text_discount_final_price)).append(" : ").append(finalPriceStr).append("\n");
			
			String shareAll = sb.toString();
			// The same summary is used as subject, title and body, so the receiving app can show
			// it in whichever field it reads.
			Intent tt = new Intent(Intent.ACTION_SEND);
			tt.addCategory(Intent.CATEGORY_DEFAULT);
			tt.putExtra(Intent.EXTRA_SUBJECT, shareAll);
			tt.putExtra(Intent.EXTRA_TITLE, shareAll);
			tt.putExtra(Intent.EXTRA_TEXT, shareAll);
			tt.setType("text/plain");
			startActivity(Intent.createChooser(tt, getString(R.string.text_menu_send)));
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
		}
	}

	/**
	 * Creates the banner manager once and reuses it on later calls; showBannerIfAllowed runs on
	 * every call.
	 */
	private void loadAdBanner() {
		if (bannerAdManager == null) {
			String bannerAdUnitId = "YOUR_BANNER_AD_UNIT_ID";
			bannerAdManager = new AdmobBannerManager(this, adContainerView, bannerAdUnitId);
		}
		bannerAdManager.showBannerIfAllowed();
	}
	
	private void setupAdMob() {
		Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
		// requireView is valid here because setupAdMob is called from onViewCreated.
		adContainerView = (FrameLayout) requireView().findViewById(R.id.ad_view_container);
		// 레이아웃이 배치된 뒤 배너 로드
		adContainerView.post(() -> loadAdBanner());
	}	private void savePreferences() {
		// Writes both a typed form and a string form of each input. A blank or unreadable field is
		// stored as 0, and the price is truncated by the long cast, so 12.9 is stored as 12.
		try {
			SharedPreferences.Editor editor = prefsDefault.edit();
			// 입력값들을 방식에 맞는 형태로 저장
			double price = safeParseDouble(Objects.requireNonNull(editTextPrice.getText()).toString());     // 기본금액
			double taxRate = safeParseDouble(Objects.requireNonNull(editTextTaxRate.getText()).toString()); // 세율
			double discountRate = safeParseDouble(Objects.requireNonNull(editTextDiscountRate.getText()).toString()); // 할인률
			
			// 새로운 방식으로 저장 (Long/Float 타입)
			editor.putLong("discount_calc_price_long", (long) price);          // long형으로 저장
			editor.putFloat("discount_calc_tax_rate_float", (float) taxRate);        // float형으로 저장
			editor.putFloat("discount_calc_discount_rate_float", (float) discountRate); // float형으로 저장
			// 호환성을 위해 기존 문자열 방식도 유지
			editor.putString("discount_calc_price", String.valueOf((long) price));
			editor.putString("discount_calc_tax_rate", String.valueOf(taxRate));
			editor.putString("discount_calc_discount_rate", String.valueOf(discountRate));
			
			editor.apply();
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
		}
	}	/**
	 * LocaleNumberFormatter를 사용하여 로캘에 맞게 숫자를 안전하게 파싱
	 */
	private double safeParseDouble(String numberText) {
		// Callers rely on this method never throwing for bad text. Null, blank, an empty
		// conversion result and a parse failure all return 0.0, so an invalid entry and a real
		// zero look the same to calculateDiscount, adjustValue and savePreferences.
		if (numberText == null || numberText.trim().isEmpty()) {
			return 0.0;
		}
		try {
			// LocaleNumberFormatter로 로캘 숫자 -> 영어 숫자/소수점 변환
			String internal = localeFormatter.toInternal(numberText);
			if (internal == null || internal.isEmpty()) {
				return 0.0;
			}
			return Double.parseDouble(internal);
		} catch (NumberFormatException e) {
			Logger.e(LOG_TAG1, LOG_TAG2, "safeParseDouble error: " + e.getMessage());
			return 0.0;
		}
	}

	@Override
	public void onResume() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
		super.onResume();

		((MainActivity) requireActivity()).resetToDefaultTheme();
		FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_DiscountCalcFragment", "CALC_DiscountCalcFragment");
		((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_16));
		((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_16);

		// The banner manager exists only after the posted loadAdBanner has run, so it may still be
		// null on the first resume.
		if (bannerAdManager != null) {
			bannerAdManager.resume();
		}
	}

	@Override
	public void onPause() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
		// The banner is paused before super.onPause(), and destroyed in onDestroy below before
		// super.onDestroy().
		if (bannerAdManager != null) {
			bannerAdManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
		// The banner is released in onDestroy, so a single manager lives for the whole fragment
		// instance.
		if (bannerAdManager != null) {
			bannerAdManager.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
		super.onViewCreated(view, savedInstanceState);
		// setupAdMob runs here rather than in onCreateView because it calls requireView, which
		// needs the view to be returned first.
		setupAdMob();
	}
}
