/*
 * Shows an app open ad each time the process comes to the foreground. onCreate registers the
 * application for activity callbacks and as a process lifecycle observer, initializes MobileAds
 * and creates the AppOpenAdManager. onActivityStarted records the latest started activity while no
 * ad is on screen, and the ON_START handler passes that activity to the manager. The manager shows
 * a cached ad if it is under four hours old. Otherwise it reports completion at once and starts a
 * load. After each dismissal or show failure it drops the ad and loads the next one.
 */
package com.evlavan.SmartCalculator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Date;

import util.AppConfig;
import util.LogUtil;
import util.OreoSetup;

/**
 * Acts as the Application and also as its own ActivityLifecycleCallbacks and LifecycleObserver, so
 * activity tracking and the foreground trigger share currentActivity and appOpenManager directly.
 */
public class MyApplication_Back_for_OpenAds extends Application
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String TAG = AppConfig.INSTANCE.getLogTag();

    /**
     * Inner class that loads and shows app open ads.
     */
    private class AppOpenAdManager {

        /**
         * Passed as numHours to wasLoadTimeLessThanNHoursAgo, so an ad counts as fresh for 4 ×
         * 3,600,000 = 14,400,000 ms after loadTime.
         */
        private static final long four_time_back_ad_time_interval = 4; // Hours a loaded ad stays valid.

        private final String TAG = "AppOpenManager";
        private final String logKey = AppConfig.INSTANCE.getLogTag();
        private final String adUnitId = AppConfig.INSTANCE.getAppOpenAdUnitId();

        /**
         * Holds at most one loaded ad. It is set by onAdLoaded and reset to null once the ad is
         * dismissed or fails to show, which makes isAdAvailable2 false again.
         */
        private AppOpenAd appOpenAd = null;
        /**
         * True from the request until either load callback runs, and it blocks duplicate requests
         * in loadAd2.
         */
        private boolean isLoading = false;
        /**
         * Also read by the outer onActivityStarted, so the activity hosting the ad is not recorded
         * as currentActivity.
         */
        private boolean isShowingAd = false;
        /**
         * Epoch milliseconds of the last successful load. It starts at 0, but isAdAvailable2
         * checks for a null ad first, so that starting value never reaches the age test.
         */
        private long loadTime = 0;

        public AppOpenAdManager() {
            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS AppOpenAdManager()");
        }

        /**
         * Subtracts loadTime from the current time and compares the result with numHours in
         * milliseconds. For example, an ad loaded 3 hours ago gives 10,800,000 < 14,400,000 and
         * passes, while one loaded 5 hours ago gives 18,000,000 and fails.
         */
        private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
            long dateDifference = (new Date()).getTime() - this.loadTime;
            long numMilliSecondsPerHour = 3600000;
            return (dateDifference < (numMilliSecondsPerHour * numHours));
        }

        private boolean isAdAvailable2() {
            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS isAdAvailable()");
            return (appOpenAd != null
                    && wasLoadTimeLessThanNHoursAgo(four_time_back_ad_time_interval));
        }

        /**
         * Request an ad.
         */
        private void loadAd2(Context context_from_activity) {
            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS loadAd()");
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable2()) {
                return;
            }

            // Set before the asynchronous load starts, so a second call made before either
            // callback fires returns at the guard instead of issuing a parallel request.
            isLoading = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context_from_activity, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            // Stamped when the load completes, not when it was requested, so the
                            // four-hour window counts from when the ad became usable.
                            loadTime = (new Date()).getTime();
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS onAdLoaded.");
                            Toast.makeText(context_from_activity, "onAdLoaded", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Cleared without storing an ad, so the next showAdIfAvailable2 or
                            // loadAd2 call can retry the request.
                            isLoading = false;
                            String msg = "onAdFailedToLoad: " + loadAdError;
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS " + msg);
                            Toast.makeText(context_from_activity, "onAdFailedToLoad", Toast.LENGTH_SHORT).show();
                        }
                    });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        private void showAdIfAvailable3(@NonNull final Activity activity) {
            // Supplies a listener that only logs completion, for callers such as
            // onMoveToForeground that have nothing to resume after the ad.
            showAdIfAvailable2(
                    activity,
                    new OnShowAdCompleteListener() {
                        @Override
                        public void onShowAdComplete2() {
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS onShowAdComplete()");
                        }
                    });
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        private void showAdIfAvailable2(
                @NonNull final Activity activity,
                @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                LogUtil.INSTANCE.log(TAG, logKey, "STARTADS showAdIfAvailable() The app open ad is already showing.");
                return;
            }

            // If the app open ad is not available yet, invoke the callback then load the ad.
            if (!isAdAvailable2()) {
                LogUtil.INSTANCE.log(TAG, logKey, "STARTADS The app open ad is not ready yet.");
                // The listener runs before the load starts, so the caller continues immediately;
                // the newly loaded ad is only used on a later call.
                onShowAdCompleteListener.onShowAdComplete2();
                loadAd2(activity);
                return;
            }

            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS Will show ad.");
            // The callback is attached before show, so the dismissal and failure paths are in
            // place when the ad opens. Both paths clear the ad, reset isShowingAd, notify the
            // listener and preload the next ad.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS onAdDismissedFullScreenContent.");
                            Toast.makeText(activity, "onAdDismissedFullScreenContent", Toast.LENGTH_SHORT).show();

                            // Loading again right after dismissal keeps an ad ready for the next
                            // foreground event; the guard in loadAd2 skips the request if a load
                            // is already running.
                            onShowAdCompleteListener.onShowAdComplete2();
                            loadAd2(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Set the reference to null so isAdAvailable() returns false.
                            // Called when fullscreen content failed to show.
                            appOpenAd = null;
                            isShowingAd = false;
                            String msg = "onAdFailedToShowFullScreenContent: " + adError;
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS " + msg);
                            Toast.makeText(activity, "onAdFailedToShowFullScreenContent", Toast.LENGTH_SHORT).show();

                            onShowAdCompleteListener.onShowAdComplete2();
                            loadAd2(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            LogUtil.INSTANCE.log(TAG, logKey, "STARTADS onAdShowedFullScreenContent.");
                            Toast.makeText(activity, "onAdShowedFullScreenContent", Toast.LENGTH_SHORT).show();
                        }
                    });
            // Set before show so that, when the ad's own activity starts, onActivityStarted sees
            // the flag and leaves currentActivity unchanged.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }

    /**
     * The last activity started while no ad was showing. It is null until an activity starts and
     * is passed to the manager on each process ON_START.
     */
    private Activity currentActivity;
    private AppOpenAdManager appOpenManager;

    /**
     * Invoked when a show attempt ends: right away when no fresh ad exists, or after the ad is
     * dismissed or fails to show. It is not called when an ad is already on screen.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete2();
    }

    /**
     * Process lifecycle event observer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
        appOpenManager.showAdIfAvailable3(currentActivity);
    }

    /**
     * ActivityLifecycleCallback methods.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Update the currentActivity only while no ad is showing, so it is never the ad's activity.
        if (!appOpenManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex.install needs the attached base
        // context to load the secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // OreoSetup.init only runs on API 26 and above, and any exception it throws is dropped so
        // the rest of startup still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                OreoSetup.init(this);
            } catch (Exception e) {
            }
        }

        // Register this class as an ActivityLifecycleCallbacks.
        this.registerActivityLifecycleCallbacks(this);

        // The completion listener is empty, and loadAd2 does not wait on initialization before
        // requesting ads.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                    }
                });

        // Add this class as a LifecycleObserver.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        appOpenManager = new AppOpenAdManager();
    }
}
