/*
 * Shows a bundled HTML page in a WebView and lets its script copy text to the clipboard through a
 * bridge object named "Android". The back gesture steps back through WebView history first and
 * leaves the screen only when there is no page to go back to. A banner manager is created lazily
 * in onStart, after the ad container has been laid out, and is then paused, resumed and destroyed
 * with the lifecycle. Those lifecycle calls check for null because the manager exists only once
 * that posted runnable has run.
 */
package com.evlavan.SmartCalculator.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.evlavan.SmartCalculator.R_2;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.Logger;

public class OnlineShopActivity extends AppCompatActivity implements View.OnClickListener{
    private final static String LOG_TAG1 = OnlineShopActivity.class.getSimpleName();
    private final static String LOG_TAG2 = "CALC";
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private AdmobBannerManager bannerAdManager;
    private FrameLayout adContainerView;

    private WebView webView;
    Button buttonClose;

    @Override
    public void onClick(View v){
        int id = v.getId();
        // Only the close button is handled; any other clicked view is ignored.
        if(id == R_2.id.buttonClose){
            this.finish();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_2.layout.activity_online_shop);

        buttonClose = (Button) findViewById(R_2.id.buttonClose);
        buttonClose.setOnClickListener(this);

        webView = (WebView) findViewById(R_2.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Page script needs JavaScript enabled to call the "Android" bridge object added below.
        webSettings.setJavaScriptEnabled(true);//자바스크립트 작동
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // 웹뷰에서 Alert 등 처리
        webView.setWebChromeClient(new WebChromeClient());
        // Javascript에서 호출할 수 있도록 Interface 추가
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        // The page is loaded only after the settings and the bridge are in place, so its first
        // load already sees the bridge.
        webView.loadUrl("file:///android_asset/html/online_shops.html");

        // Back Gesture 처리
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first moves through the WebView's page history, one page per press.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback is disabled before calling super, because the default handling
                    // routes through this dispatcher and would otherwise reach this callback again
                    // in an endless loop.
                    setEnabled(false);
                    OnlineShopActivity.super.onBackPressed();
                }
            }
        });

        // Here the consent manager's state is only read for logging.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * WebView runs bridge methods on a background thread, not the UI thread, so the toast is
         * posted to the UI thread below.
         */
        @JavascriptInterface
        public void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // The text is stored as plain text under the label "url".
            ClipData clip = ClipData.newPlainText("url", text);
            clipboard.setPrimaryClip(clip);
            runOnUiThread(() -> Toast.makeText(mContext, "URL copied to clipboard!", Toast.LENGTH_SHORT).show());
        }
    }

    //메모리 누수 방지
    @Override
    protected void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onDestroy()");

        // The manager is still null if the activity is destroyed before the runnable posted in
        // onStart has run.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    //백그라운드 전환 시 리소스 낭비 방지
    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(LOG_TAG1, LOG_TAG2,"onPause()");
        // Null until the posted runnable in onStart has created the manager.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
    }

    //포그라운드 복귀 시 자원 복원
    @Override
    protected void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onResume()");
        super.onResume();

        // A screen view is logged on every resume, including returns from the background.
        FirebaseAnalyticsManager.getInstance(OnlineShopActivity.this).logScreenView("CALC_OnlineShopActivity", "CALC_OnlineShopActivity");

        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    //배너 광고 초기화
    @Override
    protected void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onStart()");
        super.onStart();
        adContainerView = findViewById(R_2.id.ad_view_container);

        // Posting waits until the container has been laid out, so the manager can size the banner
        // from its real width and fall back to the display width only when that width is still 0.
        adContainerView.post(() -> {
            //광고 뷰가 준비된 후 매니저 생성
            if (bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(
                        this, adContainerView, "ca-app-pub-0000000000000000/0000000000");//배너광고 AdMob ID
            }
            bannerAdManager.showBannerIfAllowed();
        });

    }

    @Override
    protected void onStop() {
        // onStop only logs.
        Logger.d(LOG_TAG1, LOG_TAG2,"onStop()");
        super.onStop();
    }


}
