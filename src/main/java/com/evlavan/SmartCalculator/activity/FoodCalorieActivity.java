/*
 * Shows a fixed table of food entries in a RecyclerView, with an action bar that has an up button
 * and one extra menu item, and a slot for a banner ad. onCreate builds the list with getFoodData,
 * gives the adapter its own copy, installs a back handler that finishes, and logs the ad consent
 * state. Each onStart finds the ad container and posts loadBannerAd, which creates the
 * AdmobBannerManager once and asks it to show a banner. onPause, onResume and onDestroy forward to
 * that manager only once it exists.
 */
package com.evlavan.SmartCalculator.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.adapter.FoodCalorieAdapter;
import com.evlavan.SmartCalculator.classes.FoodItem;
import com.evlavan.SmartCalculator.classes.TableRowDecoration;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.ArrayList;
import java.util.List;

public class FoodCalorieActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String LOG_TAG1 = "FoodCalorieActivity";
    private static final String LOG_TAG2 = "CALC";

    /**
     * This id links onCreateOptionsMenu to onOptionsItemSelected and must not clash with
     * android.R.id.home or any other menu id.
     */
    private static final int MENU_RECOMMEND = 1008;

    private RecyclerView rvFoodTable;
    /**
     * Kept as the master list; the adapter gets a separate ArrayList copy, so changes to the
     * adapter's list do not reach this one.
     */
    private List<FoodItem> foodList;
    
    private FrameLayout adContainerView;
    /**
     * Stays null until the first posted loadBannerAd runs, so each lifecycle callback that uses it
     * checks for null first.
     */
    private AdmobBannerManager bannerAdManager;
    
    // AdMob related variables
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        // Runs before super.onCreate and setContentView so the window is set up before any views
        // exist; true keeps the content inside the system bar insets instead of drawing behind
        // them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_calorie);

        // Setup ActionBar
        setupActionBar();

        // Initialize RecyclerView
        rvFoodTable = (RecyclerView) findViewById(R.id.rvFoodTable);
        // A LinearLayoutManager stacks the rows vertically, one FoodItem per row.
        rvFoodTable.setLayoutManager(new LinearLayoutManager(this));

        // Initialize data
        foodList = getFoodData();

        // Set up adapter with a copy of the food list
        FoodCalorieAdapter adapter = new FoodCalorieAdapter(this, new ArrayList<>(foodList));
        rvFoodTable.setAdapter(adapter);
        rvFoodTable.addItemDecoration(new TableRowDecoration(this));

        // The callback is enabled from the start (true), so Back always finishes this activity;
        // registering it with this as the LifecycleOwner removes it when the activity is
        // destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };

        // Connect the callback to the OnBackPressedDispatcher of your activity
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Initialize AdMob Managers
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager
            .getInstance(getApplicationContext());
        // These three calls only log the consent manager's state; nothing in onCreate acts on the
        // values.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(getApplicationContext()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /**
     * Builds a new list on every call, in a fixed order that becomes the row order. Each of the 93
     * entries gets an uppercase key, the matching string resource id, and a value passed as a
     * String, such as "266" for PIZZA.
     */
    private List<FoodItem> getFoodData() {
        Logger.d(LOG_TAG1, LOG_TAG2, "getFoodData()");
        List<FoodItem> foods = new ArrayList<>();
        // Food Calorie Data
        foods.add(new FoodItem("PIZZA", R.string.text_food_PIZZA, "266"));
        foods.add(new FoodItem("HAMBURGER", R.string.text_food_HAMBURGER, "295"));
        foods.add(new FoodItem("BREAD", R.string.text_food_BREAD, "265"));
        foods.add(new FoodItem("PASTA", R.string.text_food_PASTA, "158"));
        foods.add(new FoodItem("FRIED_CHICKEN", R.string.text_food_FRIED_CHICKEN, "245"));
        foods.add(new FoodItem("RICE", R.string.text_food_RICE, "130"));
        foods.add(new FoodItem("NOODLE_RAMEN", R.string.text_food_NOODLE_RAMEN, "450"));
        foods.add(new FoodItem("SUSHI", R.string.text_food_SUSHI, "150"));
        foods.add(new FoodItem("TTEOKBOKKI", R.string.text_food_TTEOKBOKKI, "175"));
        foods.add(new FoodItem("STEAK", R.string.text_food_STEAK, "271"));
        foods.add(new FoodItem("CHOCOLATE", R.string.text_food_CHOCOLATE, "546"));
        foods.add(new FoodItem("DONUT", R.string.text_food_DONUT, "452"));
        foods.add(new FoodItem("ICE_CREAM", R.string.text_food_ICE_CREAM, "207"));
        foods.add(new FoodItem("FRENCH_FRIES", R.string.text_food_FRENCH_FRIES, "312"));
        foods.add(new FoodItem("SANDWICH", R.string.text_food_SANDWICH, "240"));
        foods.add(new FoodItem("KIMCHI", R.string.text_food_KIMCHI, "32"));
        foods.add(new FoodItem("BIBIMBAP", R.string.text_food_BIBIMBAP, "129"));
        foods.add(new FoodItem("SAMGYEOPSAL", R.string.text_food_SAMGYEOPSAL, "518"));
        foods.add(new FoodItem("BULGOGI", R.string.text_food_BULGOGI, "184"));
        foods.add(new FoodItem("CURRY", R.string.text_food_CURRY, "130"));
        foods.add(new FoodItem("JAPAN_RAMEN", R.string.text_food_JAPAN_RAMEN, "295"));
        foods.add(new FoodItem("NOODLE_KOREAN", R.string.text_food_NOODLE_KOREAN, "138"));
        foods.add(new FoodItem("FRIED_RICE", R.string.text_food_FRIED_RICE, "163"));
        foods.add(new FoodItem("HOTDOG", R.string.text_food_HOTDOG, "290"));
        foods.add(new FoodItem("MANDU", R.string.text_food_MANDU, "196"));
        foods.add(new FoodItem("GALBI", R.string.text_food_GALBI, "270"));
        foods.add(new FoodItem("SPAGHETTI", R.string.text_food_SPAGHETTI, "158"));

        // The blank lines group entries in the source only; the list is flat, and position follows
        // add order.
        foods.add(new FoodItem("YOGURT", R.string.text_food_YOGURT, "59"));
        foods.add(new FoodItem("APPLE", R.string.text_food_APPLE, "52"));
        foods.add(new FoodItem("BANANA", R.string.text_food_BANANA, "89"));
        foods.add(new FoodItem("SALMON", R.string.text_food_SALMON, "206"));
        foods.add(new FoodItem("EGG", R.string.text_food_EGG, "155"));
        foods.add(new FoodItem("MILK", R.string.text_food_MILK, "61"));
        foods.add(new FoodItem("CHEESE", R.string.text_food_CHEESE, "402"));
        foods.add(new FoodItem("SASHIMI", R.string.text_food_SASHIMI, "110"));
        foods.add(new FoodItem("SALAD", R.string.text_food_SALAD, "20"));
        foods.add(new FoodItem("POTATO", R.string.text_food_POTATO, "77"));
        foods.add(new FoodItem("TOMATO", R.string.text_food_TOMATO, "18"));
        foods.add(new FoodItem("ORANGE", R.string.text_food_ORANGE, "47"));
        foods.add(new FoodItem("GRAPE", R.string.text_food_GRAPE, "67"));
        foods.add(new FoodItem("CARROT", R.string.text_food_CARROT, "41"));
        foods.add(new FoodItem("LETTUCE", R.string.text_food_LETTUCE, "15"));
        foods.add(new FoodItem("BROCCOLI", R.string.text_food_BROCCOLI, "34"));
        foods.add(new FoodItem("ONION", R.string.text_food_ONION, "40"));
        foods.add(new FoodItem("SWEET_POTATO", R.string.text_food_SWEET_POTATO, "86"));
        foods.add(new FoodItem("TOFU", R.string.text_food_TOFU, "76"));
        foods.add(new FoodItem("FISH", R.string.text_food_FISH, "120"));
        foods.add(new FoodItem("TUNA", R.string.text_food_TUNA, "144"));
        foods.add(new FoodItem("MACKEREL", R.string.text_food_MACKEREL, "205"));
        foods.add(new FoodItem("SHRIMP", R.string.text_food_SHRIMP, "99"));
        foods.add(new FoodItem("CORN", R.string.text_food_CORN, "96"));
        foods.add(new FoodItem("OYSTER", R.string.text_food_OYSTER, "68"));
        foods.add(new FoodItem("SQUID", R.string.text_food_SQUID, "92"));
        foods.add(new FoodItem("OCTOPUS", R.string.text_food_OCTOPUS, "82"));
        foods.add(new FoodItem("CRAB", R.string.text_food_CRAB, "87"));
        foods.add(new FoodItem("SEAWEED", R.string.text_food_SEAWEED, "35"));
        foods.add(new FoodItem("KELP", R.string.text_food_KELP, "43"));
        foods.add(new FoodItem("KIMBAP", R.string.text_food_KIMBAP, "140"));
        foods.add(new FoodItem("CHICKEN_BREAST", R.string.text_food_CHICKEN_BREAST, "165"));
        foods.add(new FoodItem("PORK", R.string.text_food_PORK, "242"));
        foods.add(new FoodItem("DUCK", R.string.text_food_DUCK, "337"));
        foods.add(new FoodItem("LAMB", R.string.text_food_LAMB, "294"));
        foods.add(new FoodItem("BEEF", R.string.text_food_BEEF, "250"));
        foods.add(new FoodItem("MEATBALL", R.string.text_food_MEATBALL, "243"));
        foods.add(new FoodItem("SAUSAGE", R.string.text_food_SAUSAGE, "301"));
        foods.add(new FoodItem("PEPPERONI", R.string.text_food_PEPPERONI, "494"));

        foods.add(new FoodItem("HAM", R.string.text_food_HAM, "145"));
        foods.add(new FoodItem("PINEAPPLE", R.string.text_food_PINEAPPLE, "50"));
        foods.add(new FoodItem("AVOCADO", R.string.text_food_AVOCADO, "160"));
        foods.add(new FoodItem("MANGO", R.string.text_food_MANGO, "60"));
        foods.add(new FoodItem("STRAWBERRY", R.string.text_food_STRAWBERRY, "33"));
        foods.add(new FoodItem("BLUEBERRY", R.string.text_food_BLUEBERRY, "57"));
        foods.add(new FoodItem("MELON", R.string.text_food_MELON, "34"));
        foods.add(new FoodItem("PEACH", R.string.text_food_PEACH, "39"));
        foods.add(new FoodItem("PLUM", R.string.text_food_PLUM, "46"));
        foods.add(new FoodItem("PEAR", R.string.text_food_PEAR, "57"));
        foods.add(new FoodItem("WATERMELON", R.string.text_food_WATERMELON, "30"));
        foods.add(new FoodItem("KIWI", R.string.text_food_KIWI, "41"));
        foods.add(new FoodItem("LEMON", R.string.text_food_LEMON, "29"));
        foods.add(new FoodItem("GARLIC", R.string.text_food_GARLIC, "149"));
        foods.add(new FoodItem("MUSHROOM", R.string.text_food_MUSHROOM, "22"));
        foods.add(new FoodItem("BEET", R.string.text_food_BEET, "43"));
        foods.add(new FoodItem("EGGPLANT", R.string.text_food_EGGPLANT, "25"));
        foods.add(new FoodItem("PUMPKIN", R.string.text_food_PUMPKIN, "26"));
        foods.add(new FoodItem("ZUCCHINI", R.string.text_food_ZUCCHINI, "17"));
        foods.add(new FoodItem("RADISH", R.string.text_food_RADISH, "16"));
        foods.add(new FoodItem("BEANSPROUT", R.string.text_food_BEANSPROUT, "33"));
        foods.add(new FoodItem("SOUP", R.string.text_food_SOUP, "45"));
        foods.add(new FoodItem("SOY_SAUCE", R.string.text_food_SOY_SAUCE, "53"));
        foods.add(new FoodItem("SESAME_OIL", R.string.text_food_SESAME_OIL, "884"));
        foods.add(new FoodItem("SUGAR", R.string.text_food_SUGAR, "387"));
        foods.add(new FoodItem("HONEY", R.string.text_food_HONEY, "304"));
        foods.add(new FoodItem("BUTTER", R.string.text_food_BUTTER, "717"));
        // Returns a mutable ArrayList; onCreate keeps it and hands the adapter a copy.
        return foods;
    }

    private void loadBannerAd() {
        // The manager is created on the first call; later calls from repeated onStart reuse it,
        // along with the container it was given on that first call.
        if (bannerAdManager == null) {
            bannerAdManager = new AdmobBannerManager(this, adContainerView,
                    "YOUR_ADMOB_BANNER_UNIT_ID");
        }
        // Called on every start, so the manager is asked again each time the activity becomes
        // visible; showBannerIfAllowed decides whether a banner actually appears.
        bannerAdManager.showBannerIfAllowed();
    }

    private void setupActionBar() {
        // getSupportActionBar returns null when the theme supplies no action bar, and then none of
        // this styling runs.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
            // Shows the up arrow; a tap on it reaches onOptionsItemSelected as android.R.id.home,
            // which finishes the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_appbar_3d));
            // setElevation takes pixels, so 8f is 8 px whatever the screen density.
            actionBar.setElevation(8f);
        }
    }

    /**
     * Sets up the Mobile Ads SDK to load ads.
     */
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        // Looked up again on each onStart; it finds the same view from the layout set in onCreate.
        adContainerView = findViewById(R.id.ad_view_container);
        // View.post queues the load on the main thread to run after the current lifecycle
        // callbacks, so on a first start onResume can run before it and still see a null manager.
        adContainerView.post(() -> loadBannerAd());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateOptionsMenu()");
        super.onCreateOptionsMenu(menu);
        // Group 0 and order 0 give the item default placement, and its title is
        // R.string.text_recom passed through CommonUtils.stringFirstUpper; returning true lets the
        // menu be shown.
        menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
        return true;
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // Destroy the AdView.
        if (bannerAdManager != null) {
            // Released before super.onDestroy; skipped when no banner load ever ran.
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // This id comes from the up arrow enabled in setupActionBar.
            case android.R.id.home:
                finish();
                return true;
            case MENU_RECOMMEND:
                // Consumed by returning true; other ids fall through to the superclass so
                // framework items still work.
                SmartAppsUtils.linkAppShare(FoodCalorieActivity.this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Here super runs first, and the banner is paused only when the manager exists.
        super.onPause();
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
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
        // Logs a screen view on every resume, including returns from other screens, not only after
        // creation.
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_FoodCalorieActivity", "CALC_FoodCalorieActivity");
        if (bannerAdManager != null) {
            // Resumes a banner paused in onPause; the manager is still null if the posted load has
            // not run yet.
            bannerAdManager.resume();
        }
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
        // Runs after super.onStart on every start, not just the first, so coming back from the
        // background posts loadBannerAd again.
        setupAdMob();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }
}
