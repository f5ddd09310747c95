/*
 * Shows size conversion tables: one button per table of the chosen category, each loading a
 * bundled HTML page from the app's assets into a WebView. The category comes from the stored
 * favorite preference each time the fragment starts. It can then be switched from a spinner in the
 * action bar menu. Both paths end in refreshScreen, which rebuilds the buttons and loads the first
 * page, and each button click goes through callHtml, which loads its page and highlights that
 * button via setButtonStatus. The fragment also adds shop, ad-removal and share menu entries and
 * drives a banner ad through the fragment lifecycle.
 */
package com.evlavan.SmartCalculator.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.classes.SizeClass;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

public class SizeTableFragment extends Fragment {

    private static final String LOG_TAG1 = "SizeTableFragment";
    private static final String LOG_TAG2 = "CALC";

    // 메뉴 ID 상수 정의
    private static final int MENU_RECOMMEND = 10008;
    /**
     * Item IDs passed to Menu.add and compared in onMenuItemSelected; they must stay distinct from
     * each other and from the menu_spinner1 resource ID that findItem looks up.
     */
    private static final int MENU_REMOVE_ADS = 11002;
    private static final int MENU_ONLINE_SHOP = 11004;

    /**
     * Application context taken in onViewCreated and used for preferences, SizeClass, dimensions
     * and theming the dynamic buttons; it holds no reference to the activity.
     */
    Context mContext = null;

    // 스피너 관련
    String[] spinnerMenuKind;
    /**
     * Parallel arrays for the spinner: a category key and its display title share an index, and
     * the key at the selected index is what refreshScreen receives.
     */
    String[] spinnerMenuTitle;

    /**
     * Last index reported by the spinner, -1 before any; together with isFirstRun it keeps
     * onItemSelected from rebuilding the screen for the initial selection or a repeated one.
     */
    int spinSelectedValue = -1;
    boolean isFirstRun = true;
    Spinner spinner = null;

    /**
     * Its SIZE_CATEGORY array supplies the category keys used by the spinner, getCodeFromArray and
     * refreshScreen.
     */
    private SizeClass mSizeClass;

    SharedPreferences prefsDefault;
    /**
     * Favorite category read in onStart, "CLOTHING" when nothing is stored.
     */
    String preferenceSizeFavorite;

    // Settings
    int categoryCount, mCount;
    /**
     * Category currently on screen, set by refreshScreen; onCreateMenu uses it to preselect the
     * spinner.
     */
    private String SizeKind;

    WebView mWebView;

    /**
     * Buttons built by refreshScreen, each with its view ID equal to its index; null until the
     * first refresh, which setButtonStatus checks.
     */
    public Button btn[];

    LinearLayout linearDynamicMenu;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        return inflater.inflate(R.layout.fragment_size_table, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // The application context is used rather than the activity itself.
        mContext = requireActivity().getApplicationContext();

        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        mSizeClass = new SizeClass(mContext);

        // 메뉴 Provider 설정
        setupMenu();

        // 웹뷰 설정
        mWebView = requireView().findViewById(R.id.webView);
        // With a WebViewClient set, links followed inside a page load in this WebView instead of
        // being handed to another app.
        mWebView.setWebViewClient(new myWebClient());
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        setupAdMob();
    }

    // 애드몹
    private FrameLayout adContainerView;
    private AdmobBannerManager bannerAdManager;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Posting runs the load after the queued layout pass, once the container has been
        // measured.
        adContainerView.post(() -> {
            loadAdMobBanner();
        });
    }
    private void loadAdMobBanner() {
        // The manager is created on the first call only and reused afterwards, including after the
        // view is rebuilt, since nothing clears this field before onDestroy.
        if (bannerAdManager == null) {
            String bannerAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

            bannerAdManager = new AdmobBannerManager(this, adContainerView, bannerAdUnitId);
        }
        bannerAdManager.showBannerIfAllowed();
    }

    // MenuProvider 설정 메서드
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                try {
                    // 온라인 쇼핑 메뉴 (공간이 있으면 아이콘으로 표시)
                    menu.add(Menu.NONE, MENU_ONLINE_SHOP, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_online_shop)))
                            .setIcon(R.drawable.ic_shopping_cart_24px)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                    // 광고 제거 메뉴
                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);

                    // The remove-ads item is hidden only when the stored state is exactly "0"; a
                    // missing value reads as "NULL" and keeps the item.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }

                    // 추천 메뉴
                    menu.add(Menu.NONE, MENU_RECOMMEND, Menu.NONE, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

                    // The spinner item is looked up, not added here, so it must already be in this
                    // menu from a menu resource; if absent, findItem returns null, setVisible
                    // throws and the catch below logs it.
                    MenuItem spinnerItem = menu.findItem(R.id.menu_spinner1);
                    spinnerItem.setVisible(true);

                    View actionView = spinnerItem.getActionView();
                    if (actionView instanceof Spinner) {
                        // 구체적인 Spinner 타입으로 변수 할당
                        spinner = (Spinner) actionView;

                        // spinner values
                        spinnerMenuKind = mSizeClass.SIZE_CATEGORY;
                        spinnerMenuTitle = getResources().getStringArray(R.array.size_category_name);

                        // adapter 생성 및 설정
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), R.layout.top_spinner_item, android.R.id.text1, spinnerMenuTitle);
                        spinner.setAdapter(adapter);

                        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateOptionsMenu()  SizeKind : " + SizeKind);

                        // The provider is active only once the fragment is resumed, after onStart
                        // has run refreshScreen, so SizeKind names the shown category and
                        // getCodeFromArray maps it to its spinner position.
                        spinner.setSelection(getCodeFromArray(SizeKind));

                        // 스피너 설정 부분
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                Logger.d(LOG_TAG1, LOG_TAG2, "onItemSelected() arg2, arg3 : " + arg2 + "," + arg3);
                                // setSelection makes the spinner report a selection; the first
                                // report is only recorded, because onStart already built that
                                // screen, and later reports rebuild only when the index changes.
                                // Example: with spinSelectedValue 0, picking index 1 calls
                                // refreshScreen with spinnerMenuKind[1]; picking 1 again does
                                // nothing.
                                if (!isFirstRun && spinSelectedValue != arg2) {
                                    refreshScreen(spinnerMenuKind[arg2]);
                                    Logger.d(LOG_TAG1, LOG_TAG2, "onItemSelected() here1 spinnerMenuKind[arg2] : " + spinnerMenuKind[arg2]);
                                }
                                spinSelectedValue = arg2;
                                isFirstRun = false;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                                Logger.d(LOG_TAG1, LOG_TAG2, "onNothingSelected()");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Items added before a failure stay in the menu; the exception is only logged.
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();

                if (id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;

                } else if (id == MENU_REMOVE_ADS) {
                    Intent intent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                    startActivity(intent);
                    return true;

                } else if (id == MENU_ONLINE_SHOP) {
                    Intent intent = new Intent(requireActivity(), WorldOnlineShopActivity.class);
                    startActivity(intent);
                    return true;
                }

                // Returning false lets the activity or other providers handle items not created
                // here.
                return false;
            }
        };

        // Bound to the view lifecycle at RESUMED, the items appear only while this fragment is
        // resumed and are removed when its view is destroyed.
        requireActivity().addMenuProvider(
                menuProvider,
                getViewLifecycleOwner(),
                Lifecycle.State.RESUMED
        );
    }

    /**
     * k is the button index to highlight and site a file name under assets/html; the two steps
     * have separate try blocks, so a failed load still updates the highlight, and an out-of-range
     * k or a nulled WebView is logged instead of thrown.
     */
    public void callHtml(int k, String site) {
        String mURL = "file:///android_asset/html/" + site;
        Logger.d(LOG_TAG1, LOG_TAG2, "callHtml() k, site : " + k + "," + mURL);

        try {
            mWebView.loadUrl(mURL);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        try {
            setButtonStatus(k);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Static, so it keeps no reference to the fragment; its single override only delegates,
     * leaving default in-WebView navigation.
     */
    public static class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Returns the first index whose key equals type, or 0 when nothing matches, including a null
     * type; spinnerMenuKind must already be set, as it is in onCreateMenu before the call.
     */
    private int getCodeFromArray(String type) {
        Logger.d(LOG_TAG1, LOG_TAG2, "getCodeFromArray() mKind : " + type);

        // 공동의 배열을 사용
        for (int i = 0; i < spinnerMenuKind.length; i++) {
            Logger.d(LOG_TAG1, LOG_TAG2, "getCodeFromArray() mKind " + i + " - spinnerMenuKind : " + spinnerMenuKind[i]);

            if (spinnerMenuKind[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        ((MainActivity) requireActivity()).resetToDefaultTheme();

        // Firebase 스크린 트래킹
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_SizeTableFragment", "CALC_SizeTableFragment");

        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_04));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_04);

        // The manager is null until the posted banner load has run, hence the check.
        if(bannerAdManager != null) bannerAdManager.resume();
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // Runs on every start, so coming back to this fragment rebuilds the buttons from the
        // stored favorite and reloads its first page.
        preferenceSizeFavorite = prefsDefault.getString("PREFERENCE_SIZE_FAVORITE", "CLOTHING");

        refreshScreen(preferenceSizeFavorite);
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // The banner is paused before super so it stops while the fragment leaves the resumed
        // state.
        if(bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // UMP SDK 동의 상태 로그
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());

        // Consent state is only logged here; nothing in this fragment branches on it.
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    // Fragment View가 파괴될 때 호출
    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        // Stops, empties and destroys the WebView before super so it is released with the fragment
        // view; nulling it makes a later callHtml throw inside its try block rather than touch a
        // destroyed view.
        if (mWebView != null) {
            mWebView.stopLoading(); // 로딩 중단
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // The banner manager lives until the fragment itself is destroyed, so it survives a view
        // rebuild.
        if(bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }

    /**
     * 화면을 화면 항목 변경에 따라 다시 새로 그린다.
     */
    public void refreshScreen(String SizeFavorite) {
        categoryCount = mSizeClass.SIZE_CATEGORY.length;

        try {
            SizeKind = SizeFavorite;
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
            SizeKind = "CLOTHING";
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "refreshScreen() SizeKind : " + SizeKind);

        // SizeCode ends as the last index whose key equals SizeKind, or 0, and is only logged.
        // With a null SizeKind the first comparison throws, and the catch falls back to CLOTHING,
        // which later selects the clothing items.
        int SizeCode = 0;
        for (int i = 0; i < categoryCount; i++) {
            try {
                if (SizeKind.equals(mSizeClass.SIZE_CATEGORY[i])) {
                    SizeCode = i;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
                SizeKind = "CLOTHING";
                SizeCode = 0;
            }
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "refreshScreen() SizeCode : " + SizeCode);

        // 버튼 메뉴 만들기
        linearDynamicMenu = requireView().findViewById(R.id.linearDynamicMenu);

        // 이전 버튼 삭제
        try {
            // Old buttons are removed so a refresh replaces the menu rather than appending to it.
            linearDynamicMenu.removeAllViews();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        // 메뉴 구성
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.button_height_big_01));
        // layout_margin 설정
        int mDpValue = (int) mContext.getResources().getDimension(R.dimen.padding);
        // One params object is shared by every button: full width, fixed height, equal margins on
        // all sides and weight 1.
        lp.setMargins(mDpValue, mDpValue, mDpValue, mDpValue);
        lp.weight = 1;

        String[] size_category_items = null;
        String[] size_category_link = null;

        // Only CLOTHING and SHOES have item and link arrays; any other key leaves both null, which
        // gives zero buttons, no page load and an error log.
        if (SizeKind.equals("CLOTHING")) {
            size_category_items = getResources().getStringArray(R.array.size_category_items_0);
            size_category_link = getResources().getStringArray(R.array.size_category_link_0);
        } else if (SizeKind.equals("SHOES")) {
            size_category_items = getResources().getStringArray(R.array.size_category_items_1);
            size_category_link = getResources().getStringArray(R.array.size_category_link_1);
        }

        if (size_category_items != null) {
            mCount = size_category_items.length;
        } else {
            mCount = 0;
            Logger.e(LOG_TAG1, LOG_TAG2, "size_category_items is null! SizeKind: " + SizeKind);
        }

        // The array is sized to mCount, which is also the loop bound in setButtonStatus.
        btn = new Button[mCount];

        for (int i = 0; i < btn.length; i++) {
            btn[i] = new Button(new ContextThemeWrapper(mContext, R.style.AppTheme));
            btn[i].setBackgroundResource(R.drawable.btn_primary_bg);
            btn[i].setText(size_category_items[i]);
            btn[i].setLayoutParams(lp);
            float mTextSize = mContext.getResources().getDimension(R.dimen.font_size_small_03);
            btn[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            btn[i].setMaxLines(1);
            btn[i].setEllipsize(TextUtils.TruncateAt.END);
            btn[i].setTypeface(btn[i].getTypeface(), Typeface.NORMAL);

            btn[i].setId(i);
            linearDynamicMenu.addView(btn[i]);
            // The link array must be at least as long as the item array; a shorter one throws
            // here, outside any try.
            String link = size_category_link[i];
            final int k = i;
            // k and link are captured per iteration, so each button loads its own page and
            // highlights itself.
            btn[i].setOnClickListener(v -> callHtml(k, link));

            // Runs on every iteration: at iteration i only btn[0] to btn[i] exist, so
            // setButtonStatus throws on each later null slot and skips it, then bolds btn[0]. With
            // three items the first page is loaded three times and the loop ends with button 0
            // highlighted.
            callHtml(0, size_category_link[0]);
        } // for end
    }

    /**
     * Resets every built button to light grey and normal weight, then marks button k white and
     * bold; k must be below the array length, otherwise the exception reaches callHtml's catch.
     */
    public void setButtonStatus(int k) {
        // 버튼이 생성되지 않았을 경우 무시
        if (btn == null) return;

        for (int i = 0; i < mCount; i++) {
            try {
                btn[i].setTextColor(Color.parseColor("#F0F0F0"));
                btn[i].setTypeface(null, Typeface.NORMAL);
            } catch (Exception e) {
                // 아직 만들어지지 않은 버튼은 건너뜀
            }
        }
        btn[k].setTextColor(Color.WHITE);
        btn[k].setTypeface(null, Typeface.BOLD);
    }
}
