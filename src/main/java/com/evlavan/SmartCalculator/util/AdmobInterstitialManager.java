/*
 * Loads and shows one Google Mobile Ads interstitial at a time for a given activity and ad unit.
 * loadAd checks the ad-free flag, a live activity and consent, then starts an asynchronous load.
 * Its callback stores the ad in mInterstitialAd and attaches the full-screen callbacks.
 * showAdIfAvailable repeats the same checks and shows the stored ad. When the ad is dismissed or
 * fails to show, the field is cleared and loadAd runs again. Load time, each adapter's response
 * and the winning network are written to the log.
 */
package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import unnamed.WindowHelper;

/**
 * Admob 전면 광고 매니저 클래스
 */
public class AdmobInterstitialManager {
    private static final String LOG_TAG1 = "AdmobInterstitialManager";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Null means no ad is ready. It is set only by a successful load, and cleared on dismissal, on
     * show failure, by clearAd and by the ad-free paths.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Held weakly so a pending load or a kept manager does not keep a closed activity alive. Every
     * use goes through resolveActivity.
     */
    private final WeakReference<Activity> activityRef;
    private final String adUnitId;

    // 광고 제거 상태 (구매 완료 시 true)
    private boolean isAdFreePurchased = false;

    // 로드 시작 시간 (네트워크별 latency 측정용)
    private long loadStartTime = 0;

    /**
     * Nothing is loaded here, so the caller must call loadAd and wait for it to succeed before
     * showAdIfAvailable can show anything.
     */
    public AdmobInterstitialManager(@NonNull Activity activity, @NonNull String adUnitId) {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads AdmobInterstitialManager() 생성: " + activity.getClass().getSimpleName());
        this.activityRef = new WeakReference<>(activity);
        this.adUnitId = adUnitId;
        // 초기화 시점에는 광고를 로드하지 않음
        // GoogleMobileAdsConsentManager.canRequestAds() 확인 후 로드
    }

    /**
     * These static helpers give the anonymous load and full-screen callbacks below a route to the
     * manager's private state and methods.
     */
    public static boolean getAdFreePurchased(AdmobInterstitialManager manager) {
        return manager.isAdFreePurchased;
    }

    public static long getLoadStartTime(AdmobInterstitialManager manager) {
        return manager.loadStartTime;
    }

    public static InterstitialAd getInterstitialAd(AdmobInterstitialManager manager) {
        return manager.mInterstitialAd;
    }

    public static void setInterstitialAd(AdmobInterstitialManager manager, InterstitialAd interstitialAd) {
        manager.mInterstitialAd = interstitialAd;
    }

    public static String identifyNetworkOf(AdmobInterstitialManager manager, String network) {
        return manager.identifyNetwork(network);
    }

    public static void logWaterfallOf(AdmobInterstitialManager manager, ResponseInfo responseInfo) {
        manager.logMediationWaterfall(responseInfo);
    }

    public static void applyFullScreenCallback(AdmobInterstitialManager manager) {
        manager.setFullScreenContentCallback();
    }

    /**
     * 어댑터 클래스 이름으로 광고 네트워크 이름 식별
     *
     * @param network 네트워크 이름 또는 AdapterClassName
     * @return 네트워크 이름 문자열
     */
    private String identifyNetwork(String network) {
        // Null or empty adapter names, which can come from the SDK's response info, are labelled
        // "Unknown" rather than failing on toLowerCase.
        if (network == null || network.isEmpty()) {
            return "Unknown";
        }

        // Locale.ROOT keeps the lowercasing independent of the device language, so the substring
        // tests give the same result on every locale.
        java.util.Locale networkLocale = Locale.ROOT;
        String adapterName = network.toLowerCase(networkLocale);
        // Branches are tested in order and the first token found decides the label. A name holding
        // tokens of two branches gets the earlier branch's label.
        if (adapterName.contains("facebook") || adapterName.contains("fan") || adapterName.contains("meta")) {
            return "Meta";
        } else if (adapterName.contains("pangle") || adapterName.contains("bytedance") || adapterName.contains("tiktok")) {
            return "Pangle";
        } else if (adapterName.contains("mintegral") || adapterName.contains("mtg")) {
            return "Mintegral";
        } else if (adapterName.contains("applovin")) {
            return "AppLovin";
        } else if (adapterName.contains("inmobi")) {
            return "InMobi";
        } else if (adapterName.contains("unity")) {
            return "UnityAds";
        } else if (adapterName.contains("vungle") || adapterName.contains("liftoff")) {
            return "Vungle";
        } else if (adapterName.contains("admob") || adapterName.contains("google")) {
            return "AdMob";
        }

        // Unmatched names fall back to the part after the last dot. For example,
        // "a.b.CustomAdapter" gives "CustomAdapter", and a name with no dot is returned whole
        // because lastIndexOf gives -1 and substring(0) is used.
        return network.substring(network.lastIndexOf('.') + 1);
    }

    /**
     * Mediation 워터폴 전체 로그 출력
     */
    private void logMediationWaterfall(ResponseInfo responseInfo) {
        // Logs nothing when there is no response info or adapter list.
        if (responseInfo == null) {
            return;
        }

        java.util.List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
        if (adapterResponses == null || adapterResponses.isEmpty()) {
            return;
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "ads --- 미디에이션 워터폴 ---");
        // Entries are numbered from 1 in the log, following the list order the SDK reports.
        for (int i = 0; i < adapterResponses.size(); i++) {
            AdapterResponseInfo adapterResponse = adapterResponses.get(i);
            String networkName = identifyNetwork(adapterResponse.getAdapterClassName());
            long latency = adapterResponse.getLatencyMillis();
            java.util.Locale fmtLocale = Locale.ROOT;
            AdError error = adapterResponse.getAdError();

            if (error != null) {
                Logger.d(LOG_TAG1, LOG_TAG2, "ads   [" + (i + 1) + "] " + networkName +
                    " | 지연: " + latency + "ms | 실패: " + error.getCode());
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "ads   [" + (i + 1) + "] " + networkName +
                    " | 지연: " + latency + "ms | 성공");
            }
        }
    }

    /**
     * 현재 Activity 반환
     *
     * @return Activity 또는 null (Activity가 유효하지 않으면)
     */
    @Nullable
    private Activity resolveActivity() {
        Activity activity = activityRef.get();

        // Any of these three states counts as unusable, so loading and showing never target a
        // collected, finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }

        return activity;
    }


    /**
     * FullScreen 콜백 설정
     */
    private void setFullScreenContentCallback() {
        // Runs only after a successful load has stored the ad. Without a stored ad there is
        // nothing to attach to.
        if (mInterstitialAd == null) {
            return;
        }

        // 현재 로드된 광고에 콜백 설정
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The field is cleared before reloading, so isAdLoaded reports false until the new
                // load succeeds. A shown interstitial is not shown twice.
                setInterstitialAd(AdmobInterstitialManager.this, null);
                Logger.w(LOG_TAG1, LOG_TAG2, "ads onAdDismissedFullScreenContent() : Ad dismissed");
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // A show failure is handled the same as a dismissal: drop the ad and start a fresh
                // load.
                setInterstitialAd(AdmobInterstitialManager.this, null);
                Logger.w(LOG_TAG1, LOG_TAG2, "ads onAdFailedToShowFullScreenContent() : " + adError.getMessage());
                loadAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Logger.w(LOG_TAG1, LOG_TAG2, "ads ========================================");
                Logger.w(LOG_TAG1, LOG_TAG2, "ads [노출] 전면 광고 표시됨");

                // The field is read again here because it may have been cleared, for example by a
                // purchase, between the show call and this callback.
                if (getInterstitialAd(AdmobInterstitialManager.this) != null) {
                    ResponseInfo responseInfo = getInterstitialAd(AdmobInterstitialManager.this).getResponseInfo();
                    if (responseInfo != null) {
                        AdapterResponseInfo loadedAdapter = responseInfo.getLoadedAdapterResponseInfo();
                        if (loadedAdapter != null) {
                            Logger.w(LOG_TAG1, LOG_TAG2, "ads   네트워크: " + identifyNetworkOf(AdmobInterstitialManager.this, loadedAdapter.getAdapterClassName()));
                            Logger.w(LOG_TAG1, LOG_TAG2, "ads   광고소스: " + loadedAdapter.getAdSourceName());
                        }
                    }
                }

                Logger.w(LOG_TAG1, LOG_TAG2, "ads ========================================");
            }
        });
    }


    /**
     * 광고 강제 제거 (구매 완료 시 호출)
     */
    public void clearAd() {
        Logger.w(LOG_TAG1, LOG_TAG2, "ads clearAd() : 강제 광고 객체 해제");
        // Only the ad object is dropped. The ad-free flag is left as it was, so a later loadAd
        // loads again unless setAdFreePurchased(true) was called.
        mInterstitialAd = null;
    }

    /**
     * 광고 제거 상태 가져오기
     */
    public boolean isAdFreePurchased() {
        return isAdFreePurchased;
    }

    /**
     * 광고 로드 여부 확인
     */
    public boolean isAdLoaded() {
        // True only while a loaded ad has not yet been shown, dismissed or cleared.
        Logger.w(LOG_TAG1, LOG_TAG2, "ads isAdLoaded()");
        return mInterstitialAd != null;
    }

    /**
     * 광고 로드
     * 동의 미완료 시 로드 생략 (canRequestAds 확인)
     */
    public void loadAd() {
        // 광고 제거 상태면 로드 생략
        if (isAdFreePurchased) {
            Logger.w(LOG_TAG1, LOG_TAG2, "광고 제거 상태이므로 loadAd() 생략/해제");
            // Also releases any ad loaded before the purchase, so nothing stays ready to show.
            mInterstitialAd = null;
            return;
        }

        // Activity 안전성 검증
        Activity validActivity = resolveActivity();
        // The activity is needed both as the load context and for the consent lookup. Without it
        // the load is skipped entirely.
        if (validActivity == null) {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads loadAd() Activity 참조 없음 → 생략");
            return;
        }

        // UMP 동의 확인
        GoogleMobileAdsConsentManager consentManager =
            GoogleMobileAdsConsentManager.getInstance(validActivity);
        // Loading waits for consent. A later loadAd call, after consent is granted, is needed to
        // actually load.
        if (!consentManager.canRequestAds()) {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads loadAd() UMP 동의 미완료 → 광고 로드 생략");
            return;
        }

        // The start time is taken just before the request, so the callbacks can report elapsed
        // time from this moment.
        Logger.w(LOG_TAG1, LOG_TAG2, "ads loadAd()");

        // 로드 시작 시간 기록
        loadStartTime = SystemClock.elapsedRealtime();

        // Admob 광고 로딩
        AdRequest adRequest = new AdRequest.Builder().build();

        // The load is asynchronous: this method returns at once, and the result arrives later in
        // exactly one of the two callbacks below.
        InterstitialAd.load(validActivity, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        setInterstitialAd(AdmobInterstitialManager.this, null);

                        // Elapsed time is the difference of two elapsedRealtime readings. A start
                        // at 10000 and a callback at 10850 log 850 ms.
                        long elapsed = SystemClock.elapsedRealtime() - getLoadStartTime(AdmobInterstitialManager.this);
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads ========================================");
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads [로드 실패] 전면 광고");
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads   에러코드: " + loadAdError.getCode());
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads   에러메시지: " + loadAdError.getMessage());
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads   에러도메인: " + loadAdError.getDomain());
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads   소요시간: " + elapsed + "ms");

                        // 실패한 어댑터 목록 로깅
                        ResponseInfo responseInfo = loadAdError.getResponseInfo();
                        if (responseInfo != null) {
                            Logger.e(LOG_TAG1, LOG_TAG2, "ads --- 어댑터별 응답 ---");
                            java.util.List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
                            if (adapterResponses != null) {
                                for (int i = 0; i < adapterResponses.size(); i++) {
                                    AdapterResponseInfo adapterResponse = adapterResponses.get(i);
                                    String networkName = identifyNetworkOf(AdmobInterstitialManager.this, adapterResponse.getAdapterClassName());
                                    AdError error = adapterResponse.getAdError();
                                    if (error != null) {
                                        Logger.e(LOG_TAG1, LOG_TAG2, "ads   [" + (i + 1) + "] " + networkName + " | 에러: " + error.getCode() + " - " + error.getMessage());
                                    } else {
                                        // An adapter entry with no error is logged as still
                                        // pending rather than as a failure.
                                        Logger.d(LOG_TAG1, LOG_TAG2, "ads   [" + (i + 1) + "] " + networkName + " | 응답 대기중");
                                    }
                                }
                            }
                        }
                        Logger.e(LOG_TAG1, LOG_TAG2, "ads ========================================");
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // 광고 제거 상태 체크 (로딩 중 구매 완료 시)
                        if (getAdFreePurchased(AdmobInterstitialManager.this)) {
                            // A purchase made while the load was in flight sets the flag. The
                            // fresh ad is then thrown away here instead of being stored.
                            setInterstitialAd(AdmobInterstitialManager.this, null);
                            Logger.w(LOG_TAG1, LOG_TAG2, "로딩 직후 결제됨 → 광고 객체 해제");
                            return;
                        }

                        setInterstitialAd(AdmobInterstitialManager.this, interstitialAd);
                        // This must follow the store above, because setFullScreenContentCallback
                        // reads mInterstitialAd and returns early when it is null.
                        applyFullScreenCallback(AdmobInterstitialManager.this);

                        long elapsed = SystemClock.elapsedRealtime() - getLoadStartTime(AdmobInterstitialManager.this);
                        ResponseInfo responseInfo = interstitialAd.getResponseInfo();
                        if (responseInfo != null) {
                            AdapterResponseInfo loadedAdapter = responseInfo.getLoadedAdapterResponseInfo();
                            if (loadedAdapter != null) {
                                String adapterClassName = loadedAdapter.getAdapterClassName();
                                String networkName = identifyNetworkOf(AdmobInterstitialManager.this, adapterClassName);

                                Logger.w(LOG_TAG1, LOG_TAG2, "ads ========================================");
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads [로드 성공] 전면 광고");
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads   네트워크: " + networkName);
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads   어댑터: " + adapterClassName);
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads   소요시간: " + elapsed + "ms");
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads   광고소스: " + loadedAdapter.getAdSourceName());
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads   광고소스ID: " + loadedAdapter.getAdSourceId());
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads ========================================");
                            } else {
                                // Without loaded-adapter info, only the elapsed time is logged.
                                Logger.w(LOG_TAG1, LOG_TAG2, "ads onAdLoaded() : 전면 광고 로드 완료 (소요시간: " + elapsed + "ms)");
                            }

                            // The full waterfall is logged after the summary, using the same
                            // response info.
                            logWaterfallOf(AdmobInterstitialManager.this, responseInfo);
                        } else {
                            Logger.w(LOG_TAG1, LOG_TAG2, "ads onAdLoaded() : 전면 광고 로드 완료 (소요시간: " + elapsed + "ms)");
                        }
                    }
                });
    }

    /**
     * 광고 제거 상태 설정
     *
     * @param isPurchased true: 구매 완료 (즉시 광고 객체 해제), false: 미구매
     */
    public void setAdFreePurchased(boolean isPurchased) {
        this.isAdFreePurchased = isPurchased;
        // Only true clears the ad. Passing false just lifts the flag, and ads come back only after
        // the next loadAd.
        if (isPurchased) {
            // 기존 로딩된 객체도 즉시 해제
            mInterstitialAd = null;
            Logger.w(LOG_TAG1, LOG_TAG2, "유료 결제 완료 → 기존 로딩된 전면광고 객체 해제");
        }
    }

    /**
     * 광고 표시
     * UMP 동의 성공 시에만 광고 표시
     */
    public void showAdIfAvailable() {
        // 광고 제거 상태면 표시 생략
        if (isAdFreePurchased) {
            Logger.w(LOG_TAG1, LOG_TAG2, "광고 제거 상태 → showAdIfAvailable() 무시");
            // Dropping the ad here too means a purchase recorded through the flag alone still
            // leaves nothing to show later.
            mInterstitialAd = null;
            return;
        }

        // Activity 안전성 검증
        Activity validActivity = resolveActivity();
        if (validActivity == null) {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads showAdIfAvailable() Activity 참조 없음 → 생략");
            return;
        }

        // UMP 동의 확인
        GoogleMobileAdsConsentManager consentManager =
            GoogleMobileAdsConsentManager.getInstance(validActivity);
        // Consent is checked again at show time, not only at load time.
        if (!consentManager.canRequestAds()) {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads showAdIfAvailable() UMP 동의 미완료 → 광고 표시 생략");
            return;
        }

        // A missing ad is not reloaded here. Reloads start only from the dismissal and
        // show-failure callbacks, or from an explicit loadAd.
        if (mInterstitialAd != null) {
            // On API 30 and above the window goes through WindowHelper.applyEdgeToEdge. On older
            // versions all system UI visibility flags are reset to 0 before the ad takes the
            // screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowHelper.applyEdgeToEdge(validActivity.getWindow());
            } else {
                    validActivity.getWindow().getDecorView().setSystemUiVisibility(0);
            }

            mInterstitialAd.show(validActivity);
        } else {
            Logger.w(LOG_TAG1, LOG_TAG2, "ads showAdIfAvailable() : Interstitial Ad not ready");

            // 광고가 없으면 생략 (재로딩 안 함)
        }
    }
}
