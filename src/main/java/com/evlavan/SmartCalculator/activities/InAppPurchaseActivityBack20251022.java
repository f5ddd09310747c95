/*
 * Sells a single one-time in-app product that removes ads, using the Play Billing Library, and
 * records the result in default shared preferences under "IN_APP_ADSFREE_PURCHASE_STATE". On
 * creation it reads that state and closes if it is "0". It then queries owned purchases to update
 * a status label, and builds and connects the billing client whose listener passes finished
 * purchases to handlePurchase. Tapping either text view or the buy button queries the product
 * details and launches the billing flow. A returned purchase is signature-checked and
 * acknowledged, then stored as "0", and the user is sent to MainActivity.
 */
package com.evlavan.SmartCalculator.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.Security;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements View.OnClickListener, so the single onClick below handles the two text views and both
 * buttons.
 */
public class InAppPurchaseActivityBack20251022 extends AppCompatActivity implements View.OnClickListener {

	
	private static final String LOG_TAG1 = "InAppPurchaseActivity";
	private static final String LOG_TAG2 = "CALC";
	/**
	 * The product ID is used in three places: the details query, the restore check (exact
	 * contains) and the acknowledgement match, which ignores case.
	 */
	private final String PRODUCT_PREMIUM = "remove_ads_calculator_01";
	
	// products to be purchased
	private final ArrayList<String> purchaseItemIDs = new ArrayList<String>() {{
		add(PRODUCT_PREMIUM);
	}};
	
	/**
	 * This is a cached copy of the preference, defaulting to "NULL" when absent. Only the value
	 * "0" is treated as purchased; every other value leaves the screen open.
	 */
	private String inAppAdsfreePurchaseState;
	SharedPreferences prefsDefault;
	
	TextView textView01, textView02, textPurchaseStatus;
	Button buttonBuy, buttonCancel;
	
	/**
	 * After onCreate finishes, this holds the client built there with the purchase listener. The
	 * details query, launchBillingFlow and acknowledgePurchase all go through it.
	 */
	private BillingClient mBillingClient;
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_purchase);
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		textView01 = findViewById(R.id.textView01);
		textView02 = findViewById(R.id.textView02);
		textView02 = findViewById(R.id.textView02);
		buttonBuy = findViewById(R.id.buttonBuy);
		buttonCancel = findViewById(R.id.buttonCancel);
		textPurchaseStatus = findViewById(R.id.textPurchaseStatus);
		
		textView01.setOnClickListener(this);
		textView02.setOnClickListener(this);
		buttonBuy.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		
		prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

		// Runs before the field is reassigned below. The client it creates keeps its own
		// connection and query, separate from the client that handles new purchases.
		restorePurchases();
		
		inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreate() - inAppAdsfreePurchaseState(광고제거인앱상태 - NULL:광고유지, 0:광고제거, 기타:취소, 환불) : " + inAppAdsfreePurchaseState);
		
		// finish() does not return from onCreate, so the billing client below is still built and
		// connected even when the screen is closing.
		if(inAppAdsfreePurchaseState.equals("0")) {
			Toast.makeText(getApplicationContext(), getString(R.string.text_toast_already_puchased), Toast.LENGTH_LONG).show();
			finish();
		}
		
		// Results of launchBillingFlow arrive here. Only an OK code with a non-null list sends
		// each purchase to handlePurchase; USER_CANCELED and every other code only log.
		mBillingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases(
						PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
				)
				.setListener((billingResult, purchases) -> {

					Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - billingResult.getResponseCode() 결제 요청후 리턴값: " + billingResult.getResponseCode());
					
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
						
						Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - BillingClient.BillingResponseCode.OK - 구매할 상품이 존재하고 결제가 가능한 상태:" + BillingClient.BillingResponseCode.OK);
						
						for(Purchase purchase : purchases) {
							
							Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() Response is OK");
							
							// IN-APP-BILLING: 구매 내역을 성공적으로 받은 경우 처리
							handlePurchase(purchase);
						}
						
					} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
						
						Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - BillingClient.BillingResponseCode.USER_CANCELED - 고객이 결제를 취소함: " + BillingClient.BillingResponseCode.USER_CANCELED);
						
					} else {

						Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - 알수 없는 에러 ");
					}
					
				})
				.build();
		
		// IN-APP-BILLING: Start a connection to Google Billing
		establishConnection();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and refilled through super, so this screen adds no items of its own.
		// The up arrow is handled in onOptionsItemSelected.
		menu.clear();
		Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
		super.onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onActivityResult() data : " + data);
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
	}
	
	@Override
	protected void onPause() {
		
		Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
		super.onPause();
		
	}
	
	@Override
	protected void onStop() {
		
		Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
		super.onStop();
		
	}
	
	@Override
	protected void onStart() {
		
		Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
		super.onStart();
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

		FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_" + LOG_TAG1, "CALC_" + LOG_TAG1);

		try {

			// The state is re-read on every resume. If it is "0" the screen closes with the
			// success toast. Any exception here is only logged, and the screen stays open.
			inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
			Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

			if(inAppAdsfreePurchaseState.equals("0")) {

				Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() 결제 상태 점검 - 결제된 상태");

				Toast.makeText(getApplicationContext(),  getString(R.string.text_toast_buy_succeed), Toast.LENGTH_LONG).show();
				finish();
				
			} else {

				Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() 결제 상태 점검 - 결제 안된 상태");
				
			}
			
		} catch (Exception e) {

			Logger.e(LOG_TAG1, LOG_TAG2, e);
			
		}

	}
	
	/**
	 * Builds its own client with a listener that does nothing, connects, and queries owned INAPP
	 * purchases. It only updates the status label and does not check the purchase state or write
	 * preferences. For example, one owned purchase with products [remove_ads_calculator_01] makes
	 * the label show the already-purchased text.
	 */
	void restorePurchases() {

		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases()");

		final BillingClient billingClient = BillingClient.newBuilder(InAppPurchaseActivityBack20251022.this)
				.enablePendingPurchases(
						PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
				)
				.setListener((billingResult, purchases) -> {
				})
				.build();

		// This assignment is replaced when onCreate builds the listener-bearing client right after
		// this method returns.
		mBillingClient = billingClient;

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - startConnection() onBillingServiceDisconnected() ");
			}

			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

					billingClient.queryPurchasesAsync(
							QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
							(queryResult, list) -> {
								// A non-OK query result is dropped without logging, and an empty
								// list only logs that nothing was found.
								if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
									if (!list.isEmpty()) {
										for (int i = 0; i < list.size(); i++) {
											Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getProducts(): " + list.get(i).getProducts());
											Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getPurchaseState(): " + list.get(i).getPurchaseState());
											final boolean hasRemoveAdsProduct =
													list.get(i).getProducts().contains(PRODUCT_PREMIUM);
											if(hasRemoveAdsProduct) {
												textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
												Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() Product id [" + PRODUCT_PREMIUM +"] will restore here");
											}
										}
									} else {
										Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() In APP Not Found To Restore");
									}
								}
							}
					);
				}
			}
		});
	}

    /**
     * Delegates the check to Security.verifyPurchase using the embedded base64 key. Any exception
     * becomes false, which makes handlePurchase reject the purchase.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            
        	String base64Key = "BASE64_PUBLIC_KEY_PLACEHOLDER";

        	Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: verifyValidSignature() base64Key : " + base64Key);
			
        	return Security.verifyPurchase(base64Key, signedData, signature);
        	
        } catch (Exception e) {
        	
            return false;
            
        }
    }

	// IN-APP-BILLING: Query the premium product's details and launch the purchase flow
	void GetSingleInAppDetail() {

		// Builds a query for exactly one INAPP product. It relies on the connection started by
		// establishConnection having finished setup.
		ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: GetSingleInAppDetail()");

		String PRODUCT_ID = PRODUCT_PREMIUM;

		productList.add(QueryProductDetailsParams.Product.newBuilder()
				.setProductId(PRODUCT_ID)
				.setProductType(BillingClient.ProductType.INAPP)
				.build());

		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(productList)
						.build();

		mBillingClient.queryProductDetailsAsync(
				queryProductDetailsParams,
				(billingResult, productDetailsResult) -> {
					// The callback ignores billingResult and uses only the first returned details
					// entry. A null or empty list logs an error, and no purchase flow starts.
					List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
					if (productDetailsList != null && !productDetailsList.isEmpty()) {
						ProductDetails productDetails = productDetailsList.get(0);
						LaunchPurchaseFlow(productDetails);
					} else {
						Logger.e(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: No product details found.");
					}
				}
		);
	}
	  
	void establishConnection() {

        // The setup callback only logs, even on OK. Nothing waits for it, so a click before setup
        // finishes reaches an unconnected client.
        mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingSetupFinished() OK - 결제 진행할 수 있는 가능 상태임");

					Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingSetupFinished() Connection Established");
				}
			}
			
			@Override
			public void onBillingServiceDisconnected() {

				Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingServiceDisconnected() Connection NOT Established");
				// Reconnects by calling itself immediately, with no delay or retry limit, each
				// time the service disconnects.
				establishConnection();
			}
		});
	}

	// IN-APP-BILLING: 결제 완료 후 물건 구입 처리, 해당 메소드는 구매 내역을 성공적으로 받았을때 실행된다

	void handlePurchase(Purchase purchases) {

		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() purchases.getProducts():" + purchases.getProducts());
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() purchases.getPurchaseToken():" + purchases.getPurchaseToken());
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() purchases.getPurchaseState():" + purchases.getPurchaseState());
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() purchases.getOriginalJson():" + purchases.getOriginalJson());

        // Verification runs over the raw purchase JSON and its signature. On failure the method
        // returns before acknowledging, so the purchase is left unacknowledged and no preference
        // is written.
        if (!verifyValidSignature(purchases.getOriginalJson(), purchases.getSignature())) {
        	Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() verifyValidSignature 에러");
            Toast.makeText(getApplicationContext(), "IN-APP-BILLING: handlePurchase() Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
            return;
        } else {
        	Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() verifyValidSignature 정상");
        }

        // IN-APP-BILLING: isAcknowledged() returns true if the purchase has been acknowledged

        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() purchases.isAcknowledged():" + purchases.isAcknowledged());
		
        // Only unacknowledged purchases are acknowledged and recorded. An already-acknowledged
        // purchase reaching this point only logs; the state stays as it was, and the screen stays
        // open.
        if (!purchases.isAcknowledged()) {

			mBillingClient.acknowledgePurchase(
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchases.getPurchaseToken())
							.build(),
					billingResult -> {
					
						Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() - acknowledgePurchase() billingResult.getResponseCode():" + billingResult.getResponseCode());

						// The preference is written only after the acknowledgement succeeds. A
						// failed acknowledgement leaves the state and the screen unchanged.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // billingResult.getResponseCode() == 0 (OK)

							Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() - acknowledgePurchase() BillingClient.BillingResponseCode.OK:" + BillingClient.BillingResponseCode.OK);

							// Matching ignores case, so a product listed as
							// "REMOVE_ADS_CALCULATOR_01" still counts as the premium product.
							for(String product : purchases.getProducts()) {
							
								if(product.equalsIgnoreCase(PRODUCT_PREMIUM)) {
									
									Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() - acknowledgePurchase() Purchase is successful:" + product);
									
									textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
									
									// The field and preference are set to "0", the value that
									// onCreate and onResume treat as purchased. apply() updates
									// the in-memory preferences at once and writes to disk in the
									// background.
									inAppAdsfreePurchaseState = "0";
									SharedPreferences.Editor editor = prefsDefault.edit();
									editor.putString("IN_APP_ADSFREE_PURCHASE_STATE", inAppAdsfreePurchaseState);
									editor.apply();
									
									Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() - acknowledgePurchase() OK - 결제 성공적으로 완료되었고 Preferences 처리 완료");
									
									// Inside the lambda, this is the activity. Starting
									// MainActivity and then finishing replaces this screen with
									// the main one.
									Intent i = new Intent(this, MainActivity.class);
									startActivity(i);
									finish();
								}
							}
							
						}
						
					}
				);
		
		} else {

			Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: handlePurchase() here0001");

		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Both text views and the buy button start the same purchase path. Cancel just closes the
		// screen.
		int id = v.getId();
		
		if (id == R.id.textView02 || id == R.id.textView01 || id == R.id.buttonBuy) {
				
				try {
					
					// IN-APP-BILLING: Sending the actual Purchase Request
					GetSingleInAppDetail();

				} catch (Exception e) {
					
					// Exceptions thrown while starting the query are logged and swallowed, so a
					// failed click leaves the screen as it was.
					Logger.e(LOG_TAG1, LOG_TAG2, e);
				
				}
				
		} else if (id == R.id.buttonCancel) {
							
				finish();
		}
	}
		
	/**
	 * Wraps the single ProductDetails without an offer token, as one-time products need none. The
	 * BillingResult returned by launchBillingFlow is not checked; the outcome arrives at the
	 * listener set in onCreate.
	 */
	void LaunchPurchaseFlow(ProductDetails productDetails) {
		
		Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: LaunchPurchaseFlow() - 결제 화면 시작");
		ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
		productDetailsParamsList.add(
				BillingFlowParams.ProductDetailsParams.newBuilder()
						.setProductDetails(productDetails)
						.build());

		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(productDetailsParamsList)
				.build();

		mBillingClient.launchBillingFlow(this, billingFlowParams);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// handle arrow click here
		if (item.getItemId() == android.R.id.home) {

			finish(); // close this activity and return to previous activity (if there is any)
			return true;
		}
		
		// Items other than the home arrow go to the default handling.
		return super.onOptionsItemSelected(item);
		
	}
	
}
