/*
 * Shows a static information screen with an up-navigation action bar, a recommend menu item that
 * shares the app, and a banner ad. Ad consent state is read only for logging in onCreate. The
 * banner manager is created lazily, the first time ad setup runs after onStart, and is then
 * reused. onResume, onPause and onDestroy forward to the banner manager only once it exists,
 * because the deferred setup may not have run yet.
 */
package com.evlavan.SmartCalculator.activity;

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
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

public class WorldBankInfoActivity extends AppCompatActivity implements View.OnClickListener {
 
    private static final String LOG_TAG1 = "WorldBankInfoActivity";
    private static final String LOG_TAG2 = "CALC";
 
    /**
     * Menu id for the single item added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_RECOMMEND = 1008;
 
    private FrameLayout adContainerView;
 
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate");
 
        // Called before super.onCreate so that the content is laid out inside the system bars
        // rather than drawn behind them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
 
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before setContentView, which is the point at which window
        // features can still be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_world_bank_info);
 
        setupActionBar();
 
        // Back press closes the screen
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
 
        // To check the GDPR type and AdMob preference of the current device
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }
 
    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onStart()");
        super.onStart();
        // Runs on every start, so returning to the screen asks for a banner again through the same
        // manager.
        setupAdMob();
    }
 
    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onStop()");
        super.onStop();
    }
 
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onDestroy()");
        // The manager is still null if the posted setup never ran, for example when the screen
        // closes immediately.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2,"onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        // Only this one custom item is added, and returning true makes the menu show.
        menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
        return true;
    }
 
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2,"onPrepareOptionsMenu()");
        return super.onPrepareOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow closes the screen in the same way as Back.
            case android.R.id.home:
                finish();
                return true;
            case MENU_RECOMMEND:
                SmartAppsUtils.linkAppShare(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
 
    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2,"onResume()");
        super.onResume();
 
        FirebaseAnalyticsManager.getInstance(this).logScreenView(
                "CALC_WorldBankInfoActivity",
                "CALC_WorldBankInfoActivity");
 
        // On the first resume the posted setup may not have run yet, so the manager can still be
        // null here.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }
 
    @Override
    public void onPause() {
        super.onPause();
        Logger.d(LOG_TAG1, LOG_TAG2,"onPause()");
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
    }
 
    /**
     * Sets up the Action Bar
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
 
            actionBar.setBackgroundDrawable(
                    ContextCompat.getDrawable(this, R.drawable.bg_appbar_3d));
 
            actionBar.setElevation(8.0f);
        }
    }
 
    /**
     * Request ads from the AdMob
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2,"setupAdMob()");
 
        adContainerView = findViewById(R.id.ad_view_container);
        // ADS Banner layout setup
        adContainerView.post(() -> {
            // The null check keeps a single manager across repeated onStart calls instead of
            // creating a new banner each time.
            if(bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-0000000000000000/0000000000");
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }
 
    @Override
    public void onClick(View v) {
        v.getId();
    }
}
