/*
 * Builds the settings screen. It has buttons that swap in other fragments or ask the launcher to
 * pin one of two home-screen widgets, a list of related apps built in code, a share menu entry,
 * and a banner ad. onCreate fetches preferences and the ad-consent helper. onCreateView inflates
 * the layout and builds the app rows, checking each package's install state through
 * PackageManager. onViewCreated then registers the menu and posts the banner setup. The banner
 * helper lives in bannerAdManager and adContainerView: it is created after the view exists,
 * forwarded resume and pause, and released in onDestroyView, so the order of these lifecycle
 * callbacks matters.
 */
package com.evlavan.SmartCalculator.fragment;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;
import com.evlavan.SmartCalculator.widget.WidgetProvider02;

public class SettingsFragment extends Fragment {
    /**
     * Log tag holding the class's own name; every Logger call here passes it together with the
     * CALC category tag.
     */
    private static final String SettingsFragment = "SettingsFragment";
    private static final String CALC = "CALC";

    /**
     * Stays null until the posted callback in setupAdMob runs, so each lifecycle method that
     * touches it checks for null first.
     */
    private AdmobBannerManager bannerAdManager;
    /**
     * Reassigned in setupAdMob each time a view is created, so it refers to the container of the
     * current view.
     */
    private FrameLayout adContainerView;
    SharedPreferences prefsDefault;

    /**
     * Taken from a shared getInstance call in onCreate; in this class it is only queried to log
     * consent state.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    private static final int MENU_REMOVE_ADS = 11002;
    /**
     * Item ID of the share entry that setupMenu adds and that onMenuItemSelected matches.
     */
    private static final int MENU_RECOMMEND = 1008;
    private static final int MENU_CURRENCY_SUPPORT_INFO = 1121;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(SettingsFragment, CALC, "onCreate()");
        super.onCreate(savedInstanceState);
        // requireActivity is valid here because onCreate runs only after the fragment is attached.
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // 광고 동의 관리자 가져오기
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // The three log lines record the consent helper's state once per fragment creation; they
        // do not change whether an ad is shown.
        Logger.d(SettingsFragment, CALC, "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d(SettingsFragment, CALC, "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d(SettingsFragment, CALC, "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    // CHECKSTYLE:OFF MagicNumber
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // UI 초기화 코드
        // 상단 버튼들
        v.findViewById(R.id.btn_app_info).setOnClickListener(view -> {
            // replace swaps out whatever fragment occupies fragment_container, and
            // addToBackStack(null) lets Back return here, which rebuilds this view through
            // onCreateView again.
            requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new AppInfoFragment())
                .addToBackStack(null)
                .commit();
        });

        // Same transaction pattern as the info button, so Back from the settings screen also
        // returns to this one.
        v.findViewById(R.id.btn_app_settings).setOnClickListener(view -> {
            requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new AppSettingsFragment())
                .addToBackStack(null)
                .commit();
        });
        
        // 위젯 추가 버튼 (타입 1)
        v.findViewById(R.id.btn_add_widget1).setOnClickListener(view -> {
            // 위젯 추가 요청
            requestAddWidgetToHomeScreen(1);
        });
        
        // 위젯 추가 버튼 (타입 2)
        v.findViewById(R.id.btn_add_widget2).setOnClickListener(view -> {
            // 위젯 추가 요청
            requestAddWidgetToHomeScreen(2);
        });
        
        // 앱 목록 초기화
        LinearLayout layoutAppList = v.findViewById(R.id.layout_app_list);
        
        // 컨테이너 배경 스타일링
        layoutAppList.setBackgroundResource(R.drawable.bg_app_list_container);
        layoutAppList.setPadding(
            (int)(0 * getResources().getDisplayMetrics().density),
            (int)(0 * getResources().getDisplayMetrics().density),
            (int)(0 * getResources().getDisplayMetrics().density),
            (int)(0 * getResources().getDisplayMetrics().density)
        );
        
        // 하드코딩된 앱 정보 목록 (이름 키, 설명 키, 패키지명, 아이콘 키)
        String[][] smartwhoApps = {
            {"appname_all_currency_converter", "appdesc_all_currency_converter", "com.smartwho.SmartAllCurrencyConverter", "appicon_all_currency_converter"},
            {"appname_smart_quick_settings", "appdesc_smart_quick_settings", "com.smartwho.SmartQuickSettings", "appicon_smart_quick_settings"},
            {"appname_smart_app_manager", "appdesc_smart_app_manager", "com.example.SmartUninstaller", "appicon_smart_app_manager"},
            {"appname_smart_file_manager", "appdesc_smart_file_manager", "com.smartwho.SmartFileManager", "appicon_smart_file_manager"},
            {"appname_smart_password_manager", "appdesc_smart_password_manager", "com.smartwho.smartpassword", "appicon_smart_password_manager"},
            {"appname_smart_translator", "appdesc_smart_translator", "com.example.GGTranslate", "appicon_smart_translator"},
            {"appname_magnetic_field_meter", "appdesc_magnetic_field_meter", "com.smartwho.smartmetaldetector", "appicon_magnetic_field_meter"},
            {"appname_police_siren", "appdesc_police_siren", "com.example.PoliceSiren", "appicon_police_siren"},
            {"appname_noise_meter", "appdesc_noise_meter", "com.smartwho.smartsoundmeter", "appicon_noise_meter"},
            {"appname_special_day_reminder", "appdesc_special_day_reminder", "com.smartwho.smartdday", "appicon_special_day_reminder"},
            {"appname_smart_notes", "appdesc_smart_notes", "com.example.SmartNotepad", "appicon_smart_notes"},
            {"appname_smart_scanner", "appdesc_smart_scanner", "com.smartwho.scanner", "appicon_smart_scanner"},
            {"appname_smart_distance", "appdesc_smart_distance", "com.smartwho.smartdistance", "appicon_smart_distance"},
            {"appname_smart_travel", "appdesc_smart_travel", "com.smartwho.traveler", "appicon_smart_travel"}
        };
        
        // 동적으로 앱 리스트 항목 생성
        for (String[] appInfo : smartwhoApps) {
            // Each table row must hold exactly four entries in the fixed order name key,
            // description key, package name, icon key; a shorter row would throw
            // ArrayIndexOutOfBoundsException.
            String nameKey = appInfo[0];
            String descKey = appInfo[1];
            String packageName = appInfo[2];
            String iconKey = appInfo[3];
            
            // 리소스 ID 가져오기
            int nameResId = getResources().getIdentifier(nameKey, "string", requireContext().getPackageName());
            // getIdentifier returns 0 when no string resource has that name, so the raw key is
            // shown instead; a missing "appname_smart_notes" would display that literal text.
            String appName = nameResId != 0 ? getString(nameResId) : nameKey;
            
            int descResId = getResources().getIdentifier(descKey, "string", requireContext().getPackageName());
            // A missing description becomes an empty string, which later skips creating the
            // description TextView altogether.
            String appDesc = descResId != 0 ? getString(descResId) : "";
            
            // 개별 리소스 ID 가져오기
            int iconResId = getResources().getIdentifier(iconKey, "drawable", requireContext().getPackageName());
            
            // 앱 설치 여부 확인
            boolean isInstalled = false;
            try {
                // getPackageInfo throws NameNotFoundException for packages it cannot see, which
                // leaves isInstalled false. On API 30 and later, what it can see also depends on
                // the package-visibility queries the app declares.
                requireContext().getPackageManager().getPackageInfo(packageName, 0);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                // 앱이 설치되지 않음
            }
            
            // 항목 레이아웃 생성
            LinearLayout itemLayout = new LinearLayout(getContext());
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL);
            // Pixel sizes are dp times display density, truncated by the int cast: 12 dp at
            // density 2.75 gives 33 px, and at density 1.0 gives 12 px.
            itemLayout.setPadding(
                (int)(12 * getResources().getDisplayMetrics().density),
                (int)(12 * getResources().getDisplayMetrics().density),
                (int)(12 * getResources().getDisplayMetrics().density),
                (int)(12 * getResources().getDisplayMetrics().density)
            );
            // Each row gets the secondary button background, so the whole row also shows press
            // feedback for its click listener.
            itemLayout.setBackgroundResource(R.drawable.settings_btn_secondary);
            
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Top and bottom margins of 6 dp each; LinearLayout does not collapse margins, so
            // neighbouring rows end up 12 dp apart.
            itemParams.setMargins(0, (int)(6 * getResources().getDisplayMetrics().density), 0, (int)(6 * getResources().getDisplayMetrics().density));
            itemLayout.setLayoutParams(itemParams);
            
            // 아이콘 추가
            ImageView icon = new ImageView(getContext());
            // Falls back to the platform's default app icon when no drawable matches the icon key.
            if (iconResId != 0) {
                icon.setImageResource(iconResId);
            } else {
                icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                (int)(36 * getResources().getDisplayMetrics().density),
                (int)(36 * getResources().getDisplayMetrics().density)
            );
            iconParams.setMarginEnd((int)(12 * getResources().getDisplayMetrics().density));
            icon.setLayoutParams(iconParams);
            
            // 텍스트 영역
            LinearLayout textContainer = new LinearLayout(getContext());
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 gives the text column all horizontal space left after the 36
            // dp icon and the two 40 dp buttons, so long names wrap or ellipsize instead of
            // pushing the buttons off screen.
            LinearLayout.LayoutParams textContainerParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            );
            textContainer.setLayoutParams(textContainerParams);
            
            // 앱 이름
            TextView appNameText = new TextView(getContext());
            appNameText.setText(appName);
            // setTextSize with a bare number uses sp, so the name scales with the user's font-size
            // setting.
            appNameText.setTextSize(14);
            appNameText.setTypeface(null, Typeface.NORMAL);
            // The name may wrap onto a second line and is ellipsized at the end only beyond that.
            appNameText.setMaxLines(2);
            appNameText.setEllipsize(TextUtils.TruncateAt.END);
            appNameText.setTextColor(Color.parseColor("#2C3E50")); // Dark text color
            appNameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            textContainer.addView(appNameText);
            
            // 앱 설명
            if (!appDesc.isEmpty()) {
                TextView appDescText = new TextView(getContext());
                appDescText.setText(appDesc);
                appDescText.setTextSize(11);
                appDescText.setTypeface(null, Typeface.NORMAL);
                // The description is held to one line so every row keeps a similar height.
                appDescText.setMaxLines(1); // Single Line
                appDescText.setEllipsize(TextUtils.TruncateAt.END);
                appDescText.setTextColor(Color.parseColor("#7F8C8D")); // Light text color
                appDescText.setGravity(Gravity.START);
                textContainer.addView(appDescText);
            }
            
            // 실행 아이콘 버튼
            ImageButton runButton = new ImageButton(getContext());
            LinearLayout.LayoutParams runParams = new LinearLayout.LayoutParams(
                (int)(40 * getResources().getDisplayMetrics().density),
                (int)(40 * getResources().getDisplayMetrics().density)
            );
            runParams.setMarginEnd((int)(8 * getResources().getDisplayMetrics().density));
            runButton.setLayoutParams(runParams);
            runButton.setBackgroundResource(R.drawable.btn_app_launch_selector);
            runButton.setImageResource(R.drawable.ic_play_circle_24px);
            runButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            runButton.setPadding(
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density)
            );
            
            // The run button is enabled only when the install check succeeded; the disabled gray
            // variant keeps the same content description but gets no listener.
            if (isInstalled) {
                runButton.setColorFilter(Color.parseColor("#4CAF50")); // Green color when installed
                runButton.setEnabled(true);
                runButton.setContentDescription(getString(R.string.text_run_app));
                // packageName is a fresh local on each loop pass, so each row's lambda captures
                // its own package rather than the last one in the table.
                runButton.setOnClickListener(v1 -> launchApp(packageName, v1));
            } else {
                runButton.setColorFilter(Color.parseColor("#BDBDBD")); // Gray color when not installed
                runButton.setEnabled(false);
                runButton.setContentDescription(getString(R.string.text_run_app));
            }
            
            // 마켓 아이콘 버튼
            ImageButton marketButton = new ImageButton(getContext());
            LinearLayout.LayoutParams marketParams = new LinearLayout.LayoutParams(
                (int)(40 * getResources().getDisplayMetrics().density),
                (int)(40 * getResources().getDisplayMetrics().density)
            );
            marketButton.setLayoutParams(marketParams);
            marketButton.setBackgroundResource(R.drawable.btn_app_market_selector);
            marketButton.setImageResource(R.drawable.ic_shop_24px);
            marketButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            marketButton.setPadding(
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density),
                (int)(8 * getResources().getDisplayMetrics().density)
            );
            // The store button is styled and wired the same way whether or not the app is
            // installed.
            marketButton.setColorFilter(Color.parseColor("#2196F3")); // Blue color for market button
            marketButton.setContentDescription(getString(R.string.text_install_app));
            marketButton.setOnClickListener(v2 -> openMarketLink(packageName, v2)); // Add market link
            
            // 레이아웃에 요소 추가 (순서대로)
            itemLayout.addView(icon);
            // The order of addView calls sets the order from start to end: icon, text, run button,
            // store button.
            itemLayout.addView(textContainer);
            itemLayout.addView(runButton);
            itemLayout.addView(marketButton);
            
            // 전체 아이템 클릭 이벤트
            final boolean finalIsInstalled = isInstalled;
            itemLayout.setOnClickListener(v3 -> {
                // A tap anywhere on the row goes to launchApp through the run button for installed
                // packages, and to openMarketLink through the store button for the rest.
                if (finalIsInstalled) {
                    runButton.performClick(); // 실행 버튼 클릭 이벤트 발생
                } else {
                    marketButton.performClick(); // 마켓 버튼 클릭 이벤트 발생
                }
            });
            
            // Rows are appended in table order, so reordering the array reorders the list on
            // screen.
            layoutAppList.addView(itemLayout);
        }
        
        // btn_all_smartwho 버튼: 미지원 기능 안내
        v.findViewById(R.id.btn_all_smartwho).setOnClickListener(v1 -> {
            // Both paths only show the text_not_supported toast and log; no screen or link is
            // opened.
            try {
                Logger.d(SettingsFragment, CALC, "v.findViewById(R.id.btn_all_smartwho).setOnClickListener 1");
                
                // 토스트 메시지 추가
                Toast.makeText(getContext(), getString(R.string.text_not_supported), Toast.LENGTH_SHORT).show();
            } catch (ActivityNotFoundException e) {
                Logger.d(SettingsFragment, CALC, "v.findViewById(R.id.btn_all_smartwho).setOnClickListener 3");
                
                // 토스트 메시지 추가
                Toast.makeText(getContext(), getString(R.string.text_not_supported), Toast.LENGTH_SHORT).show();
            }
        });

        return v;
    }
    // CHECKSTYLE:ON MagicNumber

    @Override
    public void onDestroyView() {
        Logger.d(SettingsFragment, CALC, "onDestroyView()");
        // The helper was built around this view's ad container, so it is released with the view.
        // Nulling the field makes showBannerAdInternal create a new one for a rebuilt view.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
            bannerAdManager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.d(SettingsFragment, CALC, "onDestroy()");
        // The banner helper is normally released with the view; anything still held is released here.
        if (bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(SettingsFragment, CALC, "onViewCreated()");
        // onViewCreated runs after onCreateView returns, so requireView in setupAdMob finds the
        // inflated layout.
        super.onViewCreated(view, savedInstanceState);
        // 메뉴 설정
        setupMenu();
        // AdMob 광고 설정
        setupAdMob();
    }

    // 메뉴 설정
    private void setupMenu() {
        // onCreateMenu clears the menu first, so items added earlier by the activity or other
        // providers are dropped and only the share entry remains while this provider is active.
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menu.clear();
                menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Other IDs return false so the activity and other menu handlers can still process
                // them.
                if (menuItem.getItemId() == MENU_RECOMMEND) {
                    // 앱 공유하기
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }
                return false;
            }
        };
        // Tying the provider to the view lifecycle at RESUMED adds the menu once the view is
        // resumed and removes it when it drops below that state. No stale provider survives a view
        // rebuild.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    // AdMob 광고 설정
    private void setupAdMob() {
        Logger.d(SettingsFragment, CALC, "setupAdMob()");
        // ad_view_container must exist in fragment_settings, otherwise the post call below throws
        // NullPointerException.
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        
        // 배너 광고를 safe하게 표시하기 위해 컨테이너의 크기가 결정된 후 초기화
        adContainerView.post(() -> {
            // Runs on a later main-thread pass. The view may be gone or rebuilt before then: with
            // no view nothing is built, otherwise adContainerView points at the newest container.
            if (getView() != null) showBannerAdInternal();
        });
    }

    @Override
    public void onResume() {
        Logger.d(SettingsFragment, CALC, "onResume()");
        // The theme reset, analytics event, title and drawer selection run on every resume,
        // including a return from the back stack.
        super.onResume();
        // 테마 초기화: 기본 시스템 테마 적용
        ((MainActivity)requireActivity()).resetToDefaultTheme();
        
        // Logged on each resume, so coming back from the info or settings screen counts as another
        // view of this screen.
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_SettingsFragment","CALC_SettingsFragment");
        ((MainActivity)requireActivity()).setActionBarTitle(getString(R.string.sub_menu_21));
        ((MainActivity)requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_21);

        // On the first resume the helper is usually still null, because its creation is posted, so
        // resume is skipped until a later pass.
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    @Override
    public void onPause() {
        Logger.d(SettingsFragment, CALC, "onPause()");
        // The banner is paused before the superclass call, while the fragment is still in its
        // resumed state.
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(SettingsFragment, CALC, "onSaveInstanceState()");
        // Nothing is added to the bundle; all shown state is rebuilt in onCreateView.
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDetach() {
        Logger.d(SettingsFragment, CALC, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onStart() {
        Logger.d(SettingsFragment, CALC, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.d(SettingsFragment, CALC, "onStop()");
        super.onStop();
    }

    /**
     * 배너 광고를 표시하는 내부 메서드
     * 사용자의 광고 설정에 따라 광고 표시 여부를 결정
     */
    private void showBannerAdInternal() {
        // 배너 광고 담당 도우미 생성
        if (bannerAdManager == null) {
            // Created once per view. onDestroyView releases it, so a rebuilt view gets a new
            // instance with its own container.
            bannerAdManager = new AdmobBannerManager(this, adContainerView, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        }
        // 광고 표시할 수 있는 경우 배너 광고 표시
        bannerAdManager.showBannerIfAllowed();
    }
    
    /**
     * 위젯을 홈화면에 자동으로 추가 요청 (Android 8.0 이상)
     * 
     * @param widgetType 추가할 위젯의 타입 (1 또는 2)
     */
    private void requestAddWidgetToHomeScreen(int widgetType) {
        Logger.d(SettingsFragment, CALC, "requestAddWidgetToHomeScreen() widgetType: " + widgetType);
        
        // Android O (26) 이상에서만 requestPinAppWidget 사용 가능
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // AppWidgetManager 시스템 서비스 가져오기
            AppWidgetManager appWidgetManager = requireContext().getSystemService(AppWidgetManager.class);
            // getSystemService can return null when the service is unavailable; the method then
            // stops after logging and shows no message.
            if (appWidgetManager == null) {
                Logger.e(SettingsFragment, CALC, "AppWidgetManager가 null입니다.");
                return;
            }
            
            // 위젯 타입에 맞는 컴포넌트 이름 결정
            ComponentName myComponentName;
            // Only types 1 and 2 map to a provider class; any other value shows the invalid-type
            // toast and returns before any pin request.
            switch (widgetType) {
                case 1:
                    myComponentName = new ComponentName(requireContext(), WidgetProvider01.class);
                    break;
                case 2:
                    myComponentName = new ComponentName(requireContext(), WidgetProvider02.class);
                    break;
                default:
                    Toast.makeText(requireContext(), getString(R.string.text_widget_invalid_type), Toast.LENGTH_SHORT).show();
                    Logger.e(SettingsFragment, CALC, "잘못된 위젯 타입: " + widgetType);
                    return;
            }
            
            // 위젯 자동 추가 지원 확인
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                // 위젯 자동 추가 요청
                appWidgetManager.requestPinAppWidget(myComponentName, null, null);
                
                // 사용자에게 안내 메시지 표시
                Toast.makeText(requireContext(), getString(R.string.text_widget_add_request_msg), Toast.LENGTH_SHORT).show();
                // The request is handed to the launcher with a null callback, so the toast and
                // this log appear when the request is sent; the fragment never learns whether the
                // user placed the widget.
                Logger.d(SettingsFragment, CALC, "requestPinAppWidget() 호출 완료");
            } else {
                // 자동 추가가 지원되지 않는 경우
                Toast.makeText(requireContext(), getString(R.string.text_widget_add_not_supported), Toast.LENGTH_SHORT).show();
                // isRequestPinAppWidgetSupported is false when the current default launcher does
                // not accept pin requests, so nothing is sent.
                Logger.d(SettingsFragment, CALC, "requestPinAppWidget() 미지원");
            }
        } else {
            // Android O 미만에서는 자동 추가 불가
            Toast.makeText(requireContext(), getString(R.string.text_widget_add_os_version_low), Toast.LENGTH_SHORT).show();
            // requestPinAppWidget exists only from API 26, so older devices get an explanatory
            // toast instead.
            Logger.d(SettingsFragment, CALC, "requestPinAppWidget() 지원 안됨 (Android O 미만)");
        }
    }
    
    /**
     * 앱 실행 메서드
     */
    private void launchApp(String packageName, View v) {
        PackageManager pm = requireContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package has no launcher activity or
        // cannot be seen, and the toast covers that case.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Toast.makeText(requireContext(), getString(R.string.text_no_launch_activity), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 마켓 링크 열기 (Samsung Galaxy Store 우선)
     */
    private void openMarketLink(String packageName, View v) {
        // The samsungapps: scheme is tried first. If no installed app handles it, startActivity
        // throws ActivityNotFoundException, which the broad catch turns into the web fallback.
        try {
            // Samsung Galaxy Store 링크 시도
            Intent galaxyStoreIntent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("samsungapps://ProductDetail/" + packageName));
            startActivity(galaxyStoreIntent);
        } catch (Exception e1) {
            try {
                // 웹에서 Galaxy Store 열기
                Intent webIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("https://apps.samsung.com/appquery/appDetail.as?appId=" + packageName));
                // The https form of the same product page can be opened by any browser.
                startActivity(webIntent);
            } catch (Exception e2) {
                // Reached only when neither intent can be started; the second failure is logged
                // with its stack trace.
                Toast.makeText(requireContext(), getString(R.string.text_market_link_error), Toast.LENGTH_SHORT).show();
                Logger.e(SettingsFragment, CALC, "Market link error", e2);
            }
        }
    }
}
