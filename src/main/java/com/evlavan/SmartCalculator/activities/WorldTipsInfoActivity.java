/*
 * Shows a static tips layout with no WebView, using the same action bar styling, banner ad
 * lifecycle and options menu as the online shop screen. The back button finishes the activity
 * directly. A banner manager is created the first time onStart runs after layout, then resumed,
 * paused and destroyed along with the activity. The options menu offers an up action and a
 * recommend item that starts the app share flow.
 */
package com.evlavan.SmartCalculator.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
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

public class WorldTipsInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG1 = "GlobalTipInfoActivity";
    private static final String LOG_TAG2 = "CALC";

    // MENU ID
    private static final int MENU_RECOMMEND = 1008;

    // google ads
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;

    // google ads consnet-sdk
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    @Override
    public void onCreate(Bundle bundle) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate");

        // Passing true keeps the content inside the system bars; it is set before super.onCreate
        // so the window is configured before any content is attached.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        super.onCreate(bundle);
        // The window feature must be requested before setContentView, which is why this call comes
        // directly after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_world_tips_info);

        setupActionBar();

        // Enabled from the start, so every back press ends this screen through finish().
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        //AdsOnLine
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        // These consent values are only logged; no branch in this class depends on them.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * setupAdMob runs on every onStart, and its null check keeps one banner manager across
     * restarts.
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

        FirebaseAnalyticsManager.getInstance(this) .logScreenView("CALC_GlobalTipInfoActivity","CALC_GlobalTipInfoActivity");

        // The manager is created in a posted runnable, so it can still be null on the first
        // onResume.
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
        // The banner is released before super.onDestroy, while the activity's views still exist.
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
        // The post waits until the container has been laid out before the banner manager is built.
        adContainerView.post(() -> {

            // 어댑티브 배너 사용 시 한번만 호출
            if (bannerAdManager == null) {
                // Created only on the first run; later onStart calls reuse this same manager.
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

        // The id MENU_RECOMMEND is matched in onOptionsItemSelected to start app sharing.
        menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // android.R.id.home is the up arrow that setupActionBar turns on; pressing it finishes the
        // activity.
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
}
