/*
 * Sells one one-time product, the ads-free upgrade, through the Play Billing client, and records
 * ownership as the string "0" under IN_APP_ADSFREE_PURCHASE_STATE in the default shared
 * preferences. onCreate first runs a restore query on a separate client, then builds the main
 * client, whose listener sends purchase results to handlePurchasesUpdated. A tap on the buy
 * controls queries product details and launches the billing flow. Each purchase that comes back is
 * signature-checked, acknowledged if needed, and then granted by writing the flag and returning to
 * MainActivity. onCreate and onResume close the screen whenever the flag already reads "0".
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
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.billing.Security;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InAppPurchaseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG1 = "InAppPurchaseActivity";
    private static final String LOG_TAG2 = "CALC";

    Button buttonBuy, buttonCancel;
    TextView textView01, textView02;
    TextView textPurchaseStatus;

    /**
     * Holds the last value read from preferences: "NULL" when the key is absent, and "0" once the
     * upgrade is owned.
     */
    private String inAppAdsfreePurchaseState;

    SharedPreferences prefsDefault;

    /**
     * The only product id this screen queries, buys, matches and restores, so it must equal the id
     * configured for the app in the store.
     */
    private final String PRODUCT_PREMIUM = "remove_ads_calculator_01";
    private BillingClient mBillingClient;

    private final ArrayList<String> purchaseItemIDs = new ArrayList<String>() {{
        add(PRODUCT_PREMIUM);
    }};

    // Purchase updates delivered to the restore client are ignored.
    private static void logRestoreResponse(BillingResult billingResult, List list) {
    }

    /**
     * Callback for the details query made in GetSingleInAppDetail. Only the first entry is used
     * because exactly one product was requested. A null or empty list only logs an error, so the
     * user sees no billing screen.
     */
    private void handleSingleProductDetails(BillingResult billingResult, QueryProductDetailsResult detailsResult) {
        List<ProductDetails> list = detailsResult.getProductDetailsList();
        if (list != null && !list.isEmpty()) {
            final ProductDetails productDetails = list.get(0);
            LaunchPurchaseFlow(productDetails);
        } else {
            Logger.e(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: No product details found.");
        }
    }

    /**
     * Shared grant path for new and already-acknowledged purchases. It writes the "0" flag with
     * apply(), updates the status text, opens MainActivity and closes this screen. It touches
     * views, so callers post it with runOnUiThread.
     */
    private void grantAdsFreeAndExit() {
        prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").apply();
        textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
        Intent intent = new Intent(InAppPurchaseActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Runs after acknowledgePurchase answers. The grant happens only on an OK response. Any other
     * code leaves the flag unset and shows a toast with the numeric response code.
     */
    private void handleAcknowledgeResult(Runnable grantAdsFree, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // runOnUiThread makes the view-touching grant run on the main thread, whatever thread
            // delivers this callback.
            runOnUiThread(grantAdsFree);
        } else {
            Toast.makeText(getApplicationContext(),
                    "승인 실패: " + billingResult.getResponseCode(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Listener of the main client for purchase-flow results. An OK code with a non-null list sends
     * every purchase to handlePurchase. USER_CANCELED and any other code are only logged, so
     * nothing is granted.
     */
    private void handlePurchasesUpdated(BillingResult billingResult, List purchaseList) {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - billingResult.getResponseCode() 결제 요청후 리턴값: "
                + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - BillingClient.BillingResponseCode.OK - 구매할 상품이 존재하고 결제가 가능한 상태:" + BillingClient.BillingResponseCode.OK);
            for (Object oPurchase : purchaseList) {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() Response is OK");
                // The list is raw, so each element is cast, and an element that is not a Purchase
                // would throw ClassCastException here.
                Purchase purchase = (Purchase) oPurchase;
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - BillingClient.BillingResponseCode.USER_CANCELED - 고객이 결제를 취소함: " + BillingClient.BillingResponseCode.USER_CANCELED);
        } else
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - 알수 없는 에러 ");
    }

    /**
     * Returns the verdict of Security.verifyPurchase over the purchase JSON and its signature. Any
     * exception thrown during the check becomes false, so the purchase is treated as invalid
     * instead of the exception propagating.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            final String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: verifyValidSignature() base64Key : " + base64Key);

            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Requests details for the single INAPP product. The asynchronous answer goes to
     * handleSingleProductDetails, which starts the purchase flow. The client must already be
     * ready, which onClick checks before calling this.
     */
    public void GetSingleInAppDetail() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: GetSingleInAppDetail()");

        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_PREMIUM)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        mBillingClient.queryProductDetailsAsync(params, (result2, list) -> handleSingleProductDetails(result2, list));
    }

    /**
     * Opens the store purchase sheet for the given product. The return value of launchBillingFlow
     * is ignored, and the outcome arrives later through the main client's listener in
     * handlePurchasesUpdated.
     */
    public void LaunchPurchaseFlow(ProductDetails productDetail) {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: LaunchPurchaseFlow() - 결제 화면 시작");
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Connects mBillingClient. A successful setup only logs, so the user still has to tap to fetch
     * details.
     */
    public void establishConnection() {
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
                // Retries at once on every disconnect, with no delay and no limit on attempts.
                establishConnection();
            }
        });
    }

    /**
     * A failed signature check shows a toast and stops, and purchases of other products are
     * ignored. PENDING only updates the status text and waits for a later update. PURCHASED is
     * acknowledged first if needed, and the grant runs only after that succeeds.
     */
    public void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Toast.makeText(getApplicationContext(), "결제 검증 실패", Toast.LENGTH_SHORT).show();
            return;
        }

        if (purchase.getProducts().contains(PRODUCT_PREMIUM)) {

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                textPurchaseStatus.setText(getString(R.string.text_purchase_pending));
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Built once so the two branches below, acknowledge-then-grant and grant directly,
                // run the same grant.
                Runnable grantAdsFreeRunnable = this::grantAdsFreeAndExit;

                // Play refunds purchases that are left unacknowledged, so for a new purchase the
                // grant waits for the acknowledge callback.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    AcknowledgePurchaseResponseListener acknowledgeListener = (billingResult) -> handleAcknowledgeResult(grantAdsFreeRunnable, billingResult);
                    mBillingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
                } else {
                    runOnUiThread(grantAdsFreeRunnable);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onActivityResult() data : " + data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The two text views and the buy button all start a purchase. If the client is missing or
        // not ready, the tap only reconnects, and the user must tap again after setup completes.
        if (id == R.id.textView01 || id == R.id.textView02 || id == R.id.buttonBuy) {
            try {
                if (mBillingClient == null || !mBillingClient.isReady()) {
                    establishConnection();
                } else {
                    GetSingleInAppDetail();
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } else if (id == R.id.buttonCancel) {
            finish();
        }
    }

    /**
     * Order matters here. prefsDefault must be set before restorePurchases, because its callback
     * writes through it. restorePurchases assigns mBillingClient, which is then replaced below by
     * the client that listens for purchase updates.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_purchase);

        // requireNonNull throws if the theme provides no action bar. The next two calls rely on
        // that check.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        textView01 = findViewById(R.id.textView01);
        textView02 = findViewById(R.id.textView02);
        buttonBuy = findViewById(R.id.buttonBuy);
        buttonCancel = findViewById(R.id.buttonCancel);

        textPurchaseStatus = findViewById(R.id.textPurchaseStatus);

        textView01.setOnClickListener(this);
        textView02.setOnClickListener(this);
        buttonBuy.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

        restorePurchases();

        // The restore query is asynchronous, so this read may still see the value stored before
        // the restore that was just started.
        inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreate() - inAppAdsfreePurchaseState(광고제거인앱상태 - NULL:광고유지, 0:광고제거, 기타:취소, 환불) : " + inAppAdsfreePurchaseState);

        // finish() does not end onCreate, so the billing client below is still created and
        // connected even while the screen is closing.
        if (inAppAdsfreePurchaseState.equals("0")) {
            Toast.makeText(getApplicationContext(), getString(R.string.text_toast_already_puchased), Toast.LENGTH_LONG).show();
            finish();
        }

        // Replaces the restore client in mBillingClient, so from here on purchase updates go to
        // handlePurchasesUpdated. Enabling pending one-time purchases lets PENDING states reach
        // handlePurchase.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((billingResult, list) -> handlePurchasesUpdated(billingResult, list)).build();
        establishConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu on every prepare leaves this screen with no option items.
        menu.clear();
        Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_InAppPurchaseActivity", "CALC_InAppPurchaseActivity");
        try {
            // Re-read on every resume, so a grant written while the billing sheet was in front
            // closes this screen with the success toast.
            inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
            if (inAppAdsfreePurchaseState.equals("0")) {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() 결제 상태 점검 - 결제된 상태");
                Toast.makeText(getApplicationContext(), getString(R.string.text_toast_buy_succeed), Toast.LENGTH_LONG).show();
                finish();
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onResume() 결제 상태 점검 - 결제 안된 상태");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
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

    /**
     * Checks owned INAPP purchases on a separate client whose purchase listener does nothing, and
     * assigns that client to mBillingClient until onCreate overwrites it. After an OK setup, each
     * owned PRODUCT_PREMIUM purchase in PURCHASED state with a valid signature sets the "0" flag.
     * This path neither acknowledges nor navigates, and it never clears the flag when no purchase
     * is found.
     */
    public void restorePurchases() {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases()");

        final BillingClient finalBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((billingResult, purchases) -> logRestoreResponse(billingResult, purchases)).build();

        this.mBillingClient = finalBillingClient;

        finalBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Unlike establishConnection, a disconnect here is only logged and not retried.
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - startConnection() onBillingServiceDisconnected() ");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult setupResult) {
                if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    finalBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            (purchaseResult, purchases) -> queryPurchasesResult(purchaseResult, purchases));
                }
            }

            // Calls list.isEmpty() without a null check whenever the code is OK. A non-OK query
            // code is dropped silently.
            private void queryPurchasesResult(BillingResult purchaseResult, List list) {
                if (purchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (!list.isEmpty()) {
                        for (int i = 0; i < list.size(); i++) {
                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getProducts(): " + ((Purchase) list.get(i)).getProducts());
                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getPurchaseState(): " + ((Purchase) list.get(i)).getPurchaseState());
                            if (((Purchase) list.get(i)).getProducts().contains(PRODUCT_PREMIUM)
                                    && ((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && verifyValidSignature(((Purchase) list.get(i)).getOriginalJson(), ((Purchase) list.get(i)).getSignature())) {
                                prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").apply();
                                textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
                            }
                        }
                    } else {
                        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() In APP Not Found To Restore");
                    }
                }
            }
        });
    }
}
