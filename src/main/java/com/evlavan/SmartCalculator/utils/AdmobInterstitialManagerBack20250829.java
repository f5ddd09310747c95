package com.evlavan.SmartCalculator.utils;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Holds at most one loaded interstitial at a time. The ad-free flag blocks loading, storing and
 * showing, and setting it drops any ad already held.
 */
public class AdmobInterstitialManagerBack20250829 {

    private static final String LOG_TAG1 = "AdmobInterstitialManager";
    private static final String LOG_TAG2 = "CALC";

    private final Activity mActivity;
    private InterstitialAd mInterstitialAd; // 전면 광고 객체
    private final String adUnitId; // 전면 광고 단위 ID
    private boolean isAdFreePurchased = false; // 광고 제거 상태 플래그

    public AdmobInterstitialManagerBack20250829(@NonNull Activity activity, @NonNull String adUnitId) {
        Logger.w(LOG_TAG1, LOG_TAG2,"ads AdmobInterstitialManager() 생성: " + activity.getClass().getSimpleName());
        this.mActivity = activity;
        this.adUnitId = adUnitId;
    }

    // 전면 광고 콜백 설정은 loadAd() 내부에서 호출하도록 분리
    private void setFullScreenContentCallback() {
        if (mInterstitialAd == null) return;

        // Dismissal and show failure both clear the ad and reload, so each ad object is shown at
        // most once. A successful show alone does not reload.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // 광고가 닫혔을 때 호출
                mInterstitialAd = null; // 광고 객체 해제
                Logger.w(LOG_TAG1, LOG_TAG2,"ads onAdDismissedFullScreenContent() : Ad dismissed");
                // 광고가 닫혔을 때 다음 광고를 미리 로드
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // 광고가 보이지 않았을 때 호출
                mInterstitialAd = null; // 광고 객체 해제
                Logger.w(LOG_TAG1, LOG_TAG2,"ads onAdFailedToShowFullScreenContent() : " + adError.getMessage());
                loadAd(); // 보여주기 실패했을 때도 다음 광고 미리 로드
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // 광고가 성공적으로 보여졌을 때 호출
                Logger.w(LOG_TAG1, LOG_TAG2,"ads onAdShowedFullScreenContent() : Ad shown");

            }
        });
    }

    // 광고 객체 강제 해제를 위한 메서드 추가
    public void clearAd() {
        Logger.w(LOG_TAG1, LOG_TAG2,"ads clearAd() : 강제 광고 객체 해제");
        mInterstitialAd = null;
    }

    public boolean isAdFreePurchased() {
        return isAdFreePurchased;
    }

    // 광고가 로드되었는지 확인하는 메서드 추가
    public boolean isAdLoaded() {
        Logger.w(LOG_TAG1, LOG_TAG2,"ads isAdLoaded()");
        return mInterstitialAd != null;
    }

    /**
     * Each call starts a new request. Whichever request completes last overwrites mInterstitialAd.
     */
    public void loadAd() {
        // ✅ 광고 제거 상태라면 광고 로드 안 함
        if (isAdFreePurchased) {
            Logger.w(LOG_TAG1, LOG_TAG2,"광고 제거 상태이므로 loadAd() 생략/해제");
            mInterstitialAd = null;
            return;
        }
        // 전면 광고 요청 생성
        Logger.w(LOG_TAG1, LOG_TAG2,"ads loadAd()");
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(mActivity,adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    // The flag is checked again when the load finishes, because setAdFreePurchased
                    // may run while the request is pending. Without this check, a purchased user
                    // would still get a fresh ad stored.
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // 광고 로딩이 완료되었을 때 호출
                        if (isAdFreePurchased) {
                            // 로딩 도중에 결제가 된 경우 → 광고 객체 해제
                            mInterstitialAd = null;
                            Logger.w(LOG_TAG1, LOG_TAG2,"로딩 직후 결제됨 → 광고 객체 해제");
                            return;
                        }
                        // The ad is stored before attaching the callback, because
                        // setFullScreenContentCallback returns early while mInterstitialAd is
                        // null.
                        mInterstitialAd = interstitialAd;
                        setFullScreenContentCallback(); // 콜백 설정
                        Logger.w(LOG_TAG1, LOG_TAG2,"ads onAdLoaded() : Interstitial Ad is loaded and ready");
                    }

                    // A failed load is not retried here. Another load happens only when loadAd is
                    // called again.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // 광고 로딩 실패 시 호출
                        mInterstitialAd = null; // 광고 로딩 실패 시 객체 해제
                        Logger.w(LOG_TAG1, LOG_TAG2,"ads onAdFailedToLoad() : " + loadAdError.getMessage());
                    }
                });
    }

    /**
     * Setting this to false does not start a load; loadAd must be called separately.
     */
    public void setAdFreePurchased(boolean adFreePurchased) {
        // 광고 제거 상태 설정
        this.isAdFreePurchased = adFreePurchased;

        // ✅ 만약 광고 제거를 구매한 상태가 되었다면, 이미 로딩된 인터스티셜 광고 객체를 즉시 해제
        if (isAdFreePurchased) {
            mInterstitialAd = null;
            Logger.w(LOG_TAG1, LOG_TAG2,"유료 결제 완료 → 기존 로딩된 전면광고 객체 해제");
        }
    }

    /**
     * When no ad is ready, this only logs and does not request one.
     */
    public void showAdIfAvailable() {
        // ✅ 광고 제거 상태라면 광고를 보여주지 않음 (방어 코드)
        if (isAdFreePurchased) {
            Logger.w(LOG_TAG1, LOG_TAG2,"광고 제거 상태 → showAdIfAvailable() 무시");
            mInterstitialAd = null;
            return;
        }

        // 광고가 로드되었는지 확인 후 보여주기
        if (mInterstitialAd != null) {
            // ✅ 시스템바를 표준 상태로 되돌려서 광고가 정상적으로 표시되도록 함
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On API 30 and up, the window goes back to fitting system windows. Older versions
                // clear every system UI visibility flag by passing 0.
                mActivity.getWindow().setDecorFitsSystemWindows(true);
            } else {
                //noinspection deprecation
                mActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            // ✅ 광고 표시
            mInterstitialAd.show(mActivity); // 광고 보여주기 (성공 시 onAdShowedFullScreenContent 콜백 호출)
        } else {
            // 광고가 아직 로드되지 않았거나 준비되지 않은 경우
            Logger.w(LOG_TAG1, LOG_TAG2,"ads showAdIfAvailable() : Interstitial Ad not ready");
        }
    }
}
