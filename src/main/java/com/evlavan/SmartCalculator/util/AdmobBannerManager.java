package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/*
Admob Banner 광고 관련 클래스
 */
public class AdmobBannerManager {

    private static final String LOG_TAG1 = AdmobBannerManager.class.getSimpleName();
    private static final String LOG_TAG2 = "CALC";

    private AdView adView;

    /**
     * These counters only feed log messages. They belong to this manager instance and are not
     * stored.
     */
    private int loadedCount = 0;
    private int failedCount = 0;
    private int impressionCount = 0;

    @NonNull private final Activity hostActivity;
    @NonNull private final FrameLayout adContainerView;
    @NonNull private final String adUnitId;
    @NonNull private final SharedPreferences prefsDefault;

    /**
     * Fragment에서 생성할 때
     */
    public AdmobBannerManager(@NonNull Fragment fragment,
                                  @NonNull FrameLayout adContainer,
                                  @NonNull String adUnitId) {
        // requireActivity throws IllegalStateException if the fragment is not attached, so create
        // this only while the fragment is attached.
        this(fragment.requireActivity(), adContainer, adUnitId);
        Logger.w(LOG_TAG1, LOG_TAG2, "ads BannerAdManager() 생성 (Fragment: " + fragment.getClass().getSimpleName() + ", Activity: " + fragment.requireActivity().getClass().getSimpleName() + ")");
    }

    /**
     * Activity에서 생성할 때
     */
    public AdmobBannerManager(@NonNull Activity activity,
                                  @NonNull FrameLayout adContainer,
                                  @NonNull String adUnitId) {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads BannerAdManager() 생성 (Activity: " + activity.getClass().getSimpleName() + ")");
        this.hostActivity = activity;
        this.adContainerView = adContainer;
        this.adUnitId = adUnitId;
        // The purchase flag is read from the app-wide default preferences on every
        // isAdFreePurchased call.
        this.prefsDefault = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    /**
     * 🔄 광고 사이즈 계산
     */
    private AdSize getAdSize() {
        WindowManager windowManager = hostActivity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        float density = displayMetrics.density;

        // Width is 0 before layout, so the full screen width is used instead. The pixels are then
        // converted to dp: for example, 1080 px at density 2.75 gives 392 dp.
        int containerWidth = adContainerView.getWidth();
        if (containerWidth == 0) {
            containerWidth = displayMetrics.widthPixels;
        }
        int adWidth = (int) (containerWidth / density);

        // The SDK picks the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(hostActivity, adWidth);
    }

    /**
     * 배너 광고 리소스 해제 (Activity 또는 Fragment의 onDestroy에서 호출)
     */
    public void destroy() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads destroy()");
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * [ID] IN_APP_ADSFREE_PURCHASE_STATE (광고 무료 버전 구매 확인)
     * @return true 광고 무료 버전 구매한 경우
     */
    public boolean isAdFreePurchased() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads isAdFreePurchased()");
        // Ad-free only when the stored value is exactly "0". A missing key reads as "NULL", and
        // any value other than "0" counts as not purchased, so ads show.
        return "0".equals(prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL"));
    }

    /**
     * 광고를 요청/로드하고 AdView를 화면에 추가한다.
     */
    public void loadBanner() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner()");
        try {
            // Each call builds a new AdView. The container is cleared first so it holds only the
            // newest one.
            if (adView != null) {
                adView.destroy();
            }
            adView = new AdView(hostActivity);
            adView.setAdUnitId(adUnitId);

            adContainerView.removeAllViews();
            adContainerView.addView(adView);

            // 광고 크기 설정
            AdSize adSize = getAdSize();
            adView.setAdSize(adSize);

            // 광고 요청
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.setAdListener(new AdListener() {

                @Override public void onAdClicked() {
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdClicked() 사용자가 광고를 클릭함");
                    // Code to be executed when the user clicks on an ad.
                }
                @Override public void onAdClosed() {
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdClosed() 광고 오버레이(외부 창)가 닫힘");
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
                @Override public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    failedCount++;
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdFailedToLoad() 광고 로드 에러 adError:" + adError + " (" + failedCount + "회차 실패)");
                    // Code to be executed when an ad request fails.
                }
                @Override public void onAdImpression() {
                    impressionCount++;
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdImpression() 배너 광고가 실제로 화면에 노출됨 (" + impressionCount + "회차 광고 노출)");
                    // Code to be executed when an impression is recorded
                    // for an ad.
                }
                @Override public void onAdLoaded() {
                    loadedCount++;
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdLoaded() 배너 광고가 로드됨 (" + loadedCount + "회차 광고 로드)");
                    // Code to be executed when an ad finishes loading.
                }
                @Override public void onAdOpened() {
                    Logger.w(LOG_TAG1, LOG_TAG2, "ads loadBanner() >>> onAdOpened() 배너 클릭후 광고가 화면에 표시");
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

            });
            // Loading is asynchronous. Success, failure and impressions arrive only through the
            // listener above.
            adView.loadAd(adRequest);

        } catch (Exception e) {
            // Any exception is logged and dropped. showBannerIfAllowed still makes the container
            // visible afterwards.
            Logger.e(LOG_TAG1, LOG_TAG2, "ads loadBanner() - Exception", e);
        }
    }

    /**
     * 라이프사이클 메서드들
     * Activity의 해당 lifecycle 메서드에서 호출해주세요.
     */
    public void pause() {
        // pause and resume do nothing until loadBanner has created an AdView.
        Logger.w(LOG_TAG1, LOG_TAG2, "ads pause()");
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads resume()");
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * With ads allowed, every call sends a new ad request. When ad-free is purchased, the
     * container is set to GONE so it takes no layout space.
     */
    public void showBannerIfAllowed() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads showBannerIfAllowed()");
        if (! isAdFreePurchased()) {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads showBannerIfAllowed() 정상 출력 모드(결제안됨으로 확인)");
            loadBanner();
            adContainerView.setVisibility(View.VISIBLE);
        } else {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads showBannerIfAllowed() 노출 정지 모드(결제됨 확인)");
            adContainerView.setVisibility(View.GONE);
        }
    }
}
