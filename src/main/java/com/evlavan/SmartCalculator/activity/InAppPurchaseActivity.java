/*
 * Lets the user buy one one-time Play Billing product and records ownership by storing "0" under
 * IN_APP_ADSFREE_PURCHASE_STATE in the default shared preferences. onCreate first runs
 * restorePurchases, which lists owned INAPP purchases on its own client. It then builds the main
 * client, whose listener feeds onPurchasesUpdated, and connects it. A tap on the buy button or
 * either text view queries product details when the client is ready, or reconnects when it is not.
 * Details go to LaunchPurchaseFlow, and the result returns through onPurchasesUpdated to
 * handlePurchase, which verifies, acknowledges if needed and calls showAlreadyPurchased. onCreate
 * and onResume close the screen once the stored state reads "0".
 */
package com.evlavan.SmartCalculator.activity;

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
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.billing.Security;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InAppPurchaseActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG1 = "InAppPurchaseActivity";
    private static final String LOG_TAG2 = "CALC";

    Button buttonBuy;
    Button buttonCancel;
    /**
     * Last value read from the preference in onCreate or onResume; it is "NULL" when the key has
     * never been written, and only "0" is treated as purchased.
     */
    private String inAppAdsfreePurchaseState;
    /**
     * Holds whichever client was assigned last. restorePurchases puts its own client here, and
     * onCreate then replaces it with the purchase client. So product queries, the billing flow and
     * acknowledgements go through the client whose listener reaches onPurchasesUpdated.
     */
    private BillingClient mBillingClient;
    /**
     * The single product id used in the details query and matched against each purchase's product
     * list.
     */
    private final String PRODUCT_PREMIUM = "remove_ads_calculator_01";
    private final ArrayList<String> purchaseItemIDs = new ArrayList<String>() {{
        add(PRODUCT_PREMIUM);
    }};
    SharedPreferences prefsDefault;
    TextView textPurchaseStatus, textView01, textView02;

    public InAppPurchaseActivity() {
    }

    /**
     * Target of the acknowledgePurchase callback. On OK, runOnUiThread runs the runnable
     * (showAlreadyPurchased) at once if already on the UI thread and posts it otherwise. Any other
     * code only shows a toast with the numeric response code, so the preference is not written and
     * the screen stays open.
     */
    private void onAcknowledgeResult(Runnable runnable, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            runOnUiThread(runnable);
        } else {
            Toast.makeText(getApplicationContext(), "승인 실패: " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called for every purchase update from the main client's listener. Only an OK code with a
     * non-null list reaches handlePurchase, once per purchase. An OK with a null list falls
     * through to the last branch and is logged as unknown, like every code other than
     * USER_CANCELED.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - billingResult.getResponseCode() 결제 요청후 리턴값: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() - BillingClient.BillingResponseCode.OK - 구매할 상품이 존재하고 결제가 가능한 상태:0");
            for (Purchase purchase : list) {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdatedListener() Response is OK");
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - BillingClient.BillingResponseCode.USER_CANCELED - 고객이 결제를 취소함: 1");
        } else {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - 알수 없는 에러 ");
        }
    }

    /**
     * Only the list is checked, not the billingResult code. The query asked for one product id, so
     * the first entry is the premium product and is launched directly. A null or empty list is
     * logged and the user sees nothing.
     */
    private void onProductDetailsResult(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
        if (productDetailsList != null && !productDetailsList.isEmpty()) {
            ProductDetails productDetails = productDetailsList.get(0);
            LaunchPurchaseFlow(productDetails);
        } else {
            Logger.e(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: No product details found.");
        }
    }

    /**
     * Stores "0", which onCreate and onResume read as purchased, then opens MainActivity and
     * closes this screen; apply() updates the in-memory preferences at once, so the next read
     * already sees "0".
     */
    private void showAlreadyPurchased() {
        prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").apply();
        textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
        Intent intent = new Intent(InAppPurchaseActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a second client with an empty purchase listener, so only the queryPurchasesAsync
     * result matters. After a successful connection it lists owned INAPP purchases and records "0"
     * for a verified, PURCHASED entry of the premium product. It does not navigate away, and a
     * failed setup or a non-OK query leaves the preference unchanged.
     */
    public void restorePurchases() {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases()");
        BillingClient restoreClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                // The restore client does not handle purchase updates
                .setListener((result, purchases) -> {
                })
                .build();
        // Assigned before onCreate builds the purchase client, which then overwrites this field;
        // the lambdas below keep using restoreClient through the captured local.
        mBillingClient = restoreClient;

        restoreClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    restoreClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            (result, list) -> {
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (!list.isEmpty()) {
                                        for (int i = 0; i < list.size(); i++) {
                                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getProducts(): " + list.get(i).getProducts());
                                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() list.get(i).getPurchaseState(): " + list.get(i).getPurchaseState());
                                            // PENDING entries, other products and entries whose
                                            // signature fails are skipped. A PURCHASED entry
                                            // counts here even if it was never acknowledged.
                                            if (list.get(i).getProducts().contains(PRODUCT_PREMIUM) && (list.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                                                    && verifyValidSignature(list.get(i).getOriginalJson(), list.get(i).getSignature())) {
                                                prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").apply();
                                                textPurchaseStatus.setText(getString(R.string.text_toast_already_puchased));
                                            }
                                        }
                                    } else {
                                        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - onBillingSetupFinished() In APP Not Found To Restore");
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: restorePurchases() - startConnection() onBillingServiceDisconnected() ");
            }
        });
    }

    /**
     * Any exception thrown while checking, for example by a malformed key or signature, becomes
     * false. Callers then treat the purchase as unverified instead of crashing.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            String base64Key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: verifyValidSignature() base64Key : " + base64Key);
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for details of the premium id as an INAPP product; the answer arrives asynchronously in
     * onProductDetailsResult. mBillingClient must already be connected, which onClick checks with
     * isReady() before calling this.
     */
    public void GetSingleInAppDetail() {
        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: GetSingleInAppDetail()");
        list.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_PREMIUM)
                .setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(list)
                        .build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, queryProductDetailsResult) -> onProductDetailsResult(billingResult, queryProductDetailsResult));
    }

    /**
     * Wraps the one ProductDetails in the parameter list and opens the Play purchase sheet over
     * this activity. The returned BillingResult is ignored, and the outcome arrives later through
     * onPurchasesUpdated.
     */
    public void LaunchPurchaseFlow(ProductDetails productDetails) {
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: LaunchPurchaseFlow() - 결제 화면 시작");
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList).build();
        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * A disconnect or a non-OK setup result does not retry: the library reports a disconnect after
     * every unavailable setup, so retrying at once would never end. isReady() then stays false, so
     * the next buy tap calls this again. A non-OK setup result is shown in the status text.
     */
    public void establishConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingServiceDisconnected() Connection NOT Established");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // On OK nothing else starts; the user must tap buy again before the product query
                // runs.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingSetupFinished() OK - 결제 진행할 수 있는 가능 상태임");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: establishConnection() - onBillingSetupFinished() Connection Established");
                } else {
                    textPurchaseStatus.setText(getString(R.string.text_billing_unavailable));
                }
            }
        });
    }

    /**
     * Checks run in order: signature, product id, then state. A purchase failing verification only
     * shows a toast and is neither acknowledged nor recorded. For the premium product, PENDING
     * shows the pending text and waits for a later update. PURCHASED and already acknowledged goes
     * straight to showAlreadyPurchased; otherwise it is acknowledged first, and
     * showAlreadyPurchased runs only on an OK reply. Other states and products are ignored.
     */
    public void handlePurchase(Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            // 영수증 검증 실패
            Toast.makeText(getApplicationContext(), "결제 검증 실패", Toast.LENGTH_SHORT).show();
            return;
        }

        if (purchase.getProducts().contains(PRODUCT_PREMIUM)) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                // 결제 보류 상태 표시
                textPurchaseStatus.setText(getString(R.string.text_purchase_pending));
                return;
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                Runnable runnable = this::showAlreadyPurchased;
                if (purchase.isAcknowledged()) {
                    runOnUiThread(runnable);
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            (result) -> onAcknowledgeResult(runnable, result));
                }
            }
        }
    }

    /**
     * Only logs; purchase results reach this activity through the billing listener, not through
     * this callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onActivityResult() data : " + data);
    }

    @Override
    public void onClick(View v) {
        // Both text views act as buy buttons. When the client is ready the product query starts.
        // Otherwise this tap only reconnects, and a further tap is needed once setup finishes.
        // Exceptions thrown here are logged rather than propagated.
        switch (v.getId()) {
            case R.id.textView01:
            case R.id.textView02:
            case R.id.buttonBuy:
                try {
                    if (mBillingClient != null && mBillingClient.isReady()) {
                        GetSingleInAppDetail();
                    } else {
                        establishConnection();
                    }
                } catch (Exception ex) {
                    Logger.e(LOG_TAG1, LOG_TAG2, ex);
                }
                break;
            case R.id.buttonCancel:
                finish();
                break;
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_in_app_purchase);

        // Throws if the layout's theme provides no action bar; the two calls below rely on this
        // check.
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

        // Must be set before restorePurchases, whose callback writes through prefsDefault and
        // updates the status text.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs before the purchase client is built, so its client is replaced in mBillingClient
        // right after.
        restorePurchases();

        inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreate() - inAppAdsfreePurchaseState(광고제거인앱상태 - NULL:광고유지, 0:광고제거, 기타:취소, 환불) : " + inAppAdsfreePurchaseState);
        // finish() does not stop the rest of onCreate, so the purchase client is still built and
        // connected while the screen closes.
        if (inAppAdsfreePurchaseState.equals("0")) {
            Toast.makeText(getApplicationContext(), getString(R.string.text_toast_already_puchased), Toast.LENGTH_LONG).show();
            finish();
        }
        // Pending purchases are enabled for one-time products, so PENDING states can reach
        // handlePurchase. The listener routes every update to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((result, purchases) -> onPurchasesUpdated(result, purchases))
                .build();
        establishConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Removes all items, so the action bar shows no option entries and only Up is handled, in
        // onOptionsItemSelected.
        menu.clear();
        Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_InAppPurchaseActivity", "CALC_InAppPurchaseActivity");
        // Rechecks the stored state every time the screen returns, for example after the purchase
        // sheet closes. If it reads "0", the success toast is shown and the screen closes;
        // exceptions are only logged.
        try {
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
}
