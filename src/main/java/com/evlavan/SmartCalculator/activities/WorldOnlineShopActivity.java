/*
 * Shows a bundled HTML page of online shops in a WebView with JavaScript and DOM storage turned
 * on, and registers a bridge object named "Android" that the page can call to copy text to the
 * clipboard. Back presses step through the WebView's history first and leave the screen only when
 * there is no earlier page. A banner ad is attached in onStart after the container has been laid
 * out, and that same banner manager is then resumed, paused and destroyed along with the activity.
 * The options menu has an up action that finishes the activity and a recommend item that starts
 * the app share flow.
 */
package com.evlavan.SmartCalculator.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

public class WorldOnlineShopActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG1 = "OnlineShopActivity";
    private static final String LOG_TAG2 = "CALC";

    // MENU ID
    private static final int MENU_RECOMMEND = 1008;

    // google ads
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;

    /**
     * Read by the back-press callback, which asks it for history before letting the activity
     * close.
     */
    private WebView webView;

    // google ads consnet-sdk
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing true keeps the content laid out inside the system bars rather than drawn behind
        // them, and it is set before super.onCreate so the window is configured before any content
        // is attached.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_world_online_shop);

        setupActionBar();
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();

        //Enable JavaScript & DOM Storage
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //Allow file access & import styles/scripts/images
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        //Enable Web Chrome Client (for JS alert/confirm)
        webView.setWebChromeClient(new WebChromeClient());

        // Add JavaScript Interface
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        //Load local web page
        webView.loadUrl("file:///android_asset/html/online_shops.html");


        // The callback starts enabled, so it receives every back press while this activity is in
        // front.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){

            @Override
            public void handleOnBackPressed() {
                if(webView != null && webView.canGoBack()){
                    webView.goBack();
                }else{
                    // The callback is disabled before calling the default handler so the
                    // dispatcher cannot hand the press back to this same callback; the default
                    // path then finishes the activity.
                    setEnabled(false);
                    WorldOnlineShopActivity.super.onBackPressed();
                }
            }
        });

        //AdsOnLine
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // Consent state is only logged here; nothing in this class branches on these values.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * Because setupAdMob runs on every onStart, coming back from the background asks for the
     * banner again, while the null check inside keeps a single manager.
     */
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        //Set Banner AdMob and Request
        setupAdMob();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        FirebaseAnalyticsManager.getInstance(this) .logScreenView("CALC_OnlineShopActivity", "CALC_OnlineShopActivity");

        // The manager is created in a runnable posted from onStart, so it may still be null on the
        // first onResume after creation.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner is released before super.onDestroy, while the activity and its views are
        // still intact.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_appbar_3d));
            actionBar.setElevation(8f);
        }
    }

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        adContainerView = findViewById(R.id.ad_view_container);
        // Posting defers the work until the container has been through layout, so the view is
        // attached and measured when the banner manager is built.
        adContainerView.post(() -> {

            // 어댑티브 배너 사용 시 한번만 호출
            if (bannerAdManager == null) {
                // Built once and reused, so later onStart calls only ask the existing manager to
                // show the banner.
                bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
            }
            bannerAdManager.showBannerIfAllowed();
        });

    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);

        // MENU_RECOMMEND is the id that onOptionsItemSelected checks to start app sharing.
        menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // android.R.id.home is the up arrow that setupActionBar turns on.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == MENU_RECOMMEND) {
            SmartAppsUtils.linkAppShare(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * JavaScript Interface for WebView
     */
    public class WebAppInterface {
        /**
         * Holds the activity passed in from onCreate; it is used for the clipboard service and for
         * the toast.
         */
        Context mContext;

        public WebAppInterface(Context context) {
            mContext = context;
        }

        // WebView에서 호출할 메서드들은 반드시 @JavascriptInterface 붙여야 함
        @JavascriptInterface
        public void copyToClipboard(String text) {
            // Methods marked @JavascriptInterface are called on a WebView background thread, not
            // the main thread.
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            // "url" is only the clip's label; the clipboard receives exactly the text the page
            // passed in.
            ClipData clip = ClipData.newPlainText("url", text);
            clipboard.setPrimaryClip(clip);
            // The toast is posted to the UI thread because this method runs on the WebView's
            // background thread.
            runOnUiThread(() -> toastCopied());
        }

        private void toastCopied() {
            Toast.makeText(mContext, "URL copied to clipboard!", Toast.LENGTH_SHORT).show();
        }
    }
}
