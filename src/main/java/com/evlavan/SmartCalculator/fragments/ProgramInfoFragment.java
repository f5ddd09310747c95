/*
 * Shows an about screen with the app version, a feedback address, policy and terms links, an
 * update check button, a banner ad and an options menu. onCreate fetches the consent manager and
 * logs its state. onViewCreated caches the application context and default preferences and
 * installs the menu, which reads those preferences. onStart creates the banner manager once in a
 * posted runnable, and onResume sets the click listeners and fills the text views. Taps on the
 * menu and on the views end in startActivity or helper calls that leave this screen.
 */
package com.evlavan.SmartCalculator.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activities.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.utils.AdmobBannerManager;
import com.evlavan.SmartCalculator.utils.CommonUtils;
import com.evlavan.SmartCalculator.utils.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.utils.Logger;
import com.evlavan.SmartCalculator.utils.SmartAppsUtils;

import java.util.Locale;

public class ProgramInfoFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "ProgramInfoFragment";
    private static final String LOG_TAG2 = "CALC";

    // Menu item ID
    private static final int MENU_RECOMMEND = 10008;
    /**
     * Item IDs passed to menu.add and matched again in onMenuItemSelected, so the two values must
     * stay distinct.
     */
    private static final int MENU_REMOVE_ADS = 11002;

    /**
     * Application context assigned in onViewCreated and null before it; the version lookup in
     * onResume depends on that call order.
     */
    Context mContext = null;
    SharedPreferences prefsDefault;

    // Create GoogleMobileAdsConsentManager Object
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    // Banner AdManager instance
    private AdmobBannerManager bannerAdManager;
    /**
     * Looked up again on every onStart, but the banner manager keeps the container it was created
     * with.
     */
    private FrameLayout adContainerView;

    /** Menu 설정 메소드 */
    private void setupMenu() {
        // Fragment의 경우 getViewLifecycleOwner()를 사용해 뷰 생명주기에 안전하게 연결
        MenuProvider menuProvider = new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing first keeps repeated onCreateMenu calls from stacking duplicate items.
                menu.clear();

                try {
                    // 인-앱 구입 여부 판단하여 광고제거 버튼 활성화/비활성화 하기 - Start
                    // 인-앱 - 광고 제거(1회 구매) 여부 상태
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                    // Any stored value other than "0", including the "NULL" default when nothing
                    // was saved, adds the remove-ads item; only "0" hides it.
                    if(!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(0, MENU_REMOVE_ADS, 0, CommonUtils.stringFirstUpper(getString(R.string.btn_ads_remove)));
                    }
                    // 인-앱 구입 여부 판단하여 광고제거 버튼 활성화/비활성화 하기 - End

                    // 앱 추천해주기 메뉴
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.recommend_program)));

                } catch (Exception e) {
                    // An exception is only logged; items added before it stay in the menu.
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns true only for the two IDs added above and false for any other item,
                // leaving that item to other handlers.
                switch (menuItem.getItemId()) {
                    case MENU_REMOVE_ADS:
                        Intent inAppPurchaseActivityIntent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(inAppPurchaseActivityIntent);
                        return true;
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                }
                return false;
            }
        };
        // Bound to the view lifecycle at RESUMED, so the items show only while the fragment is
        // resumed and the provider is removed with the view, and a re-created view does not leave
        // a second provider behind.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /** 클릭 이벤트 처리 */
    @Override
    public void onClick(View v) {
        // The two policy links are handled first in their own try; if no app can open the URL the
        // exception is swallowed and the method returns, skipping the branches below.
        int vId = v.getId();
        try{
            if (vId == R.id.text_html_01) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.WEB_PRIVACY_POLICY))));
                return;

            } else if (vId == R.id.text_html_02) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.WEB_TERMS_OF_SERVICE))));
                return;
            }
        } catch (Exception e) {
            // 링크 실행 실패는 무시
            return;
        }

        // Reached only for IDs other than the two links, because both link branches return.
        if (vId == R.id.btn_check_for_updates) {
            SmartAppsUtils.linkCheckForUpdates(requireContext());

        } else if (vId == R.id.text_email_id) {
            try {
                // The first configured locale supplies the language code shown in the feedback
                // body.
                Locale currentLocale = this.getResources().getConfiguration().getLocales().get(0);

                // Email 클라이언트 실행 보내기 정보 Setting
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.TXT_EMAIL_ID)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_feedback));
                // Blank lines leave room for the user's message above a device summary; e.g.
                // manufacturer M, model X, English and SDK 34 give "(M, X, en, SDK 34)".
                emailIntent.putExtra(Intent.EXTRA_TEXT,"\n\n\n("+Build.MANUFACTURER+", "+Build.MODEL+", "+ currentLocale.getLanguage() +", SDK "+ Build.VERSION.SDK_INT +") \n");
                startActivity(emailIntent);
            } catch (Exception e) {
                // If no app accepts ACTION_SEND, the error is only logged.
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        }
    }

    /** Fragment onCreate 초기화 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);

        // 광고 동의 관리자(UMP SDK) 인스턴스 획득 및 상태 로깅
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // These three calls only log consent state; nothing here stores or acts on the results.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    /** Fragment onCreateView 초기화 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_program_info, container, false);
    }

    /** onDestroy */
    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");

        // The banner manager outlives view teardown and is released only when the fragment itself
        // is destroyed; it stays null if the runnable posted in onStart never ran.
        if(bannerAdManager != null) {
            bannerAdManager.destroy();
        }

        super.onDestroy();
    }

    /** onDestroyView */
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        super.onDestroyView();
    }

    /** onDetach Invoke */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");

        // Null until the runnable posted in onStart has run.
        if(bannerAdManager != null) {
            bannerAdManager.pause();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

        super.onResume();

        ((MainActivity)requireActivity()).setActionBarTitleNum(5);

        // 버전 체크
        final Button btnCheckForUpdates = requireView().findViewById(R.id.btn_check_for_updates);
        // Listeners and texts are set on every resume; each call replaces the previous listener or
        // text, so repeats add nothing.
        btnCheckForUpdates.setOnClickListener(this);

        TextView versionView = requireView().findViewById(R.id.text_version);
        TextView companyNameView = requireView().findViewById(R.id.text_company_name);
        TextView emailIdView = requireView().findViewById(R.id.text_email_id);

        companyNameView.setOnClickListener(this);
        companyNameView.setText(Html.fromHtml("Example Soft Co.", Html.FROM_HTML_MODE_LEGACY));

        emailIdView.setOnClickListener(this);
        // The <u> wrapper makes the address show underlined, like the two policy links below.
        emailIdView.setText(Html.fromHtml("<u>" + getString(R.string.TXT_EMAIL_ID) + "</u>", Html.FROM_HTML_MODE_LEGACY));

        // VERSION INFO
        String versionName = "1.0";

        try {
            // If the package lookup fails, the text keeps the "1.0" fallback.
            versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        versionView.setText(versionName);

        TextView htmlTextView01 = requireView().findViewById(R.id.text_html_01);
        htmlTextView01.setOnClickListener(this);
        htmlTextView01.setText(Html.fromHtml("<u>" + getString(R.string.TXT_PRIVACY_POLICY) + "</u>", Html.FROM_HTML_MODE_LEGACY));

        TextView htmlTextView02 = requireView().findViewById(R.id.text_html_02);
        htmlTextView02.setOnClickListener(this);
        htmlTextView02.setText(Html.fromHtml("<u>" + getString(R.string.TXT_TERMS_OF_SERVICE) + "</u>", Html.FROM_HTML_MODE_LEGACY));

        // Resume banner ad
        if(bannerAdManager != null) {
            // Can still be null on the first resume, since the manager is created in a runnable
            // posted from onStart.
            bannerAdManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");

        super.onStart();

        // adContainerView
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // The block runs later from the container's message queue; the manager is created only
        // once and reused on later starts, while showBannerIfAllowed runs on every start.
        adContainerView.post(() -> {
            if (bannerAdManager == null) {
                bannerAdManager = new AdmobBannerManager(this, adContainerView,"ca-app-pub-0000000000000000/0000000000");
            }
            bannerAdManager.showBannerIfAllowed();
        });
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The application context is kept so the preference and package lookups do not hold on to
        // the activity.
        this.mContext = requireActivity().getApplicationContext();
        this.prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Menu 초기화
        setupMenu();
    }

}
