/*
 * Shows a static tips layout under the same styled action bar, with the same recommend menu item
 * and up-button handling as the other screens. A banner ad is created lazily after each onStart by
 * posting initBannerAd to the ad container, and it is then paused, resumed and destroyed along
 * with the activity lifecycle. A back press ends the activity directly through a registered
 * dispatcher callback. The consent manager is only read in order to log its ad-consent state.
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

public class WorldTipsInfoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG1 = "WorldTipsInfoActivity";
    private static final String LOG_TAG2 = "CALC";
    private static final int MENU_RECOMMEND = 1008;
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;

    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * setupAdMob calls this on every onStart, so the manager is created once and reused, and
     * showBannerIfAllowed runs each time.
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
     * Posting defers banner setup to the UI thread's queue so that it runs after onStart returns,
     * which leaves bannerAdManager null until then.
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
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate");
        // Called before super.onCreate so that the content is laid out inside the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // must stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_world_tips_info);

        setupActionBar();


        // Registered for this activity's lifecycle, so a back press finishes the screen in the
        // same way the up button does in onOptionsItemSelected.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Ends this activity
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // The consent manager is a shared instance and is used here only for the three log lines
        // that follow.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(getApplicationContext());

        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isGDPR()->"+googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:canRequestAds()->"+googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1,LOG_TAG2,"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->"+googleMobileAdsConsentManager.isPrivacyOptionsRequired());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        // Adds the single recommend item in group 0 at order 0, with its title starting in upper
        // case; returning true below makes the menu show.
        menu.add(0,  //GroupId
                MENU_RECOMMEND, //ItemId
                0,              //Order
                CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // Destroy the AdMob banner
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // MENU_RECOMMEND opens the app-sharing flow, home closes the screen, and every other id
        // goes to the superclass.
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
        // Records a screen view on every resume, including returns from other screens.
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_WorldTipsInfoActivity", "CALC_WorldTipsInfoActivity");

        // Resume the AdMob banner
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
        // Setup runs on every start, and initBannerAd keeps the existing manager instead of
        // creating a second one.
        setupAdMob();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }
}
