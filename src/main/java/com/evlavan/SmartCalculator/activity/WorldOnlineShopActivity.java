/*
 * Shows an HTML page bundled in the app's assets inside a WebView and lets that page copy text to
 * the clipboard through a JavaScript bridge registered as "Android". The bridge's copyToClipboard
 * is called from page script, writes the clipboard, then hops to the UI thread to show a toast.
 * Back presses first walk back through the WebView's history and only leave the screen when none
 * is left. A banner ad is created lazily after each onStart, then paused, resumed and destroyed
 * along with the activity lifecycle. The options menu adds a recommend item that shares the app,
 * and the up button finishes the activity.
 */
package com.evlavan.SmartCalculator.activity;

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
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

public class WorldOnlineShopActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG1 = "WorldOnlineShopActivity";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Item id given to the added menu entry in onCreateOptionsMenu and matched again in
     * onOptionsItemSelected, so both places must use this same constant.
     */
    private static final int MENU_RECOMMEND = 1008;
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;

    private WebView webView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Runs on every onStart through setupAdMob, so the manager is built only the first time and
     * reused afterwards, while showBannerIfAllowed is called on every run.
     */
    private void initBannerAd() {
        if (bannerAdManager == null) {
            // Initialize the BannerAdManager with activity context, container, and ad unit ID
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
        // Load the AdMob banner
        bannerAdManager.showBannerIfAllowed();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_appbar_3d));
            actionBar.setElevation(8f);        }
    }

    /**
     * The container lookup is repeated on each onStart, and posting defers initBannerAd to the UI
     * thread's queue so that it runs after the current lifecycle callback returns.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");

        // Find the ad container view
        adContainerView = findViewById(R.id.ad_view_container);
        // Post a Runnable to load the banner ad
        adContainerView.post(this::initBannerAd);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(@Nullable Bundle bundle) {
        // Called before super.onCreate so that the content is laid out inside the system bars
        // rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(bundle);
        setContentView(R.layout.activity_world_online_shop);

        setupActionBar();
        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Enable JavaScript execution
        webSettings.setJavaScriptEnabled(true);
        // Enable DOM storage for JavaScript
        webSettings.setDomStorageEnabled(true);
        // Enable file access
        webSettings.setAllowFileAccess(true);
        // Enable content access
        webSettings.setAllowContentAccess(true);

        // Set default WebChromeClient
        webView.setWebChromeClient(new WebChromeClient());

        // Add JavaScript interface for clipboard access
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Load the HTML file from assets
        webView.loadUrl("file:///android_asset/html/online_shops.html");

        // Handle back button press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The null check covers the window after onDestroy has cleared webView; when the
                // page has history, back navigates within the page instead of leaving the screen.
                if (getWebView(WorldOnlineShopActivity.this) != null && getWebView(WorldOnlineShopActivity.this).canGoBack()) {
                    getWebView(WorldOnlineShopActivity.this).goBack();
                } else {
                    // If no more WebView history, disable this callback and perform default back press
                    setEnabled(false);
                    // The callback is disabled first so that the dispatcher skips it and falls
                    // through to the default back handling; if it stayed enabled, this call would
                    // invoke the same callback again.
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // The consent manager is a shared instance, and on this screen it is only queried for the
        // log lines below.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isGDPR()->"+googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:canRequestAds()->"+googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->"+googleMobileAdsConsentManager.isPrivacyOptionsRequired());

    }

    // Returns the activity's WebView, or null once it has been destroyed
    public static WebView getWebView(WorldOnlineShopActivity activity) {
        return activity.webView;
    }

    // JavaScript interface for clipboard access
    public class WebAppInterface {
        /**
         * Holds the activity passed in from onCreate; it is used for the clipboard service and for
         * the toast.
         */
        Context context;

        public WebAppInterface(Context context) {
            this.context = context;
        }

        /**
         * Page script calls this method on a WebView background thread, not on the main thread,
         * which is why the toast is posted with the outer activity's runOnUiThread.
         */
        @JavascriptInterface
        public void copyToClipboard(String text) {
            // Get clipboard manager and copy text to clipboard
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is stored as plain text with the label "url", and the text is passed
            // through unchanged.
            ClipData clip = ClipData.newPlainText("url", text);
            clipboard.setPrimaryClip(clip);

            // Show a toast to indicate success
            runOnUiThread(this::showToast);
        }

        private void showToast() {
            Toast.makeText(context, "URL copied to clipboard!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        // Adds a single item in group 0 at order 0, with its title text starting in upper case.
        menu.add(0,  //GroupId
                MENU_RECOMMEND, //ItemId
                0,              //Order
                CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

        // Returning true is what makes the menu show.
        return true;
    }


    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The WebView is stopped, emptied and destroyed before the field is cleared, and clearing
        // it is what makes getWebView return null afterwards.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        // Destroy the AdMob banner
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // android.R.id.home comes from the up arrow enabled in setupActionBar; any other id is
        // passed on to the superclass.
        switch (itemId) {
            case MENU_RECOMMEND:
                SmartAppsUtils.linkAppShare(this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // bannerAdManager stays null until the runnable posted in setupAdMob has run, so the
        // checks here and in onResume guard that early window.
        super.onPause();
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // Pause the AdMob banner
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // Logs a screen view on every resume, not only on the first display.
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_WorldOnlineShopActivity", "CALC_WorldOnlineShopActivity");
        // Resume the AdMob banner
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
        setupAdMob();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }
}
