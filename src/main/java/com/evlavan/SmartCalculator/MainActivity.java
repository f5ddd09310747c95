/*
 * Runs the calculator app's single screen, swapping one content fragment at a time into
 * R.id.fragment_container when a drawer item, a widget intent, a search result or a back press
 * asks for it. A one-time ad-removal purchase is mirrored into default SharedPreferences under
 * IN_APP_ADSFREE_PURCHASE_STATE, where "0" means purchased and "NULL" means not. Play Billing
 * queries in onCreate and onResume write that key, and the interstitial ad manager and the drawer
 * header read it. A widget's target menu id waits in pendingWidgetMenuId until the navigation view
 * exists and fragment state is not saved, and is then posted ahead of the INTENT_VAL paste that
 * onResume performs. History and memory popups forward their taps to whichever CalculatorFragment
 * is in the container.
 */
package com.evlavan.SmartCalculator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.navigation.NavigationView;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.fragment.AppInfoFragment;
import com.evlavan.SmartCalculator.fragment.AppSettingsFragment;
import com.evlavan.SmartCalculator.fragment.CalculatorFragment;
import com.evlavan.SmartCalculator.fragment.ColorFragment;
import com.evlavan.SmartCalculator.fragment.DataStorageFragment;
import com.evlavan.SmartCalculator.fragment.DateCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.DdayCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.DepositCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.DiscountCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.FormationFragment;
import com.evlavan.SmartCalculator.fragment.FuelCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.GpaCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.HealthAnalyzeFragment;
import com.evlavan.SmartCalculator.fragment.LoanCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.LunarCalendarFragment;
import com.evlavan.SmartCalculator.fragment.PercentCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.PeriodCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.PriceCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.QuantityCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.SavingsCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.ScientificCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.SettingsFragment;
import com.evlavan.SmartCalculator.fragment.SizeTableFragment;
import com.evlavan.SmartCalculator.fragment.TipCalculatorFragment;
import com.evlavan.SmartCalculator.fragment.UnitConverterFragment;
import com.evlavan.SmartCalculator.fragment.WorldClockFragment;
import com.evlavan.SmartCalculator.util.AdmobInterstitialManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.InAppReviewHelper;
import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.widget.WidgetProvider01;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import unnamed.DateMessageBuilder;
import unnamed.MessageFormatter;

/**
 * Serves as both the drawer's item-selected listener and the billing client's purchase listener.
 * Most of its fields are filled in onCreate, and later callbacks rely on that: prefsDefault,
 * navigationView, drawer, the popup views and the header views.
 */
public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener, PurchasesUpdatedListener {
    /**
     * The two tags are passed together to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "MainActivity";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Holds the application context, assigned in onCreate. It is used to build popup windows and
     * to send the widget update broadcast. It stays null until that point in onCreate.
     */
    public Context context;
    /**
     * Shared default preferences. They hold the purchase flag, the history strings and their
     * timestamps, and the notification permission retry time. They are assigned only after the
     * start fragment transaction has run in onCreate, so code running inside that transaction
     * would still see null.
     */
    public SharedPreferences prefsDefault;

    /**
     * The preference key whose history the open popup shows. It is set by showMenuPopupHistory and
     * read by onMenuClickClearHistory. It is null until the first history popup opens, and
     * clearing then falls back to PREFERENCE_CALC_HISTORY_DATA.
     */
    private String currentHistoryDataKey;
    /**
     * A value to paste into the calculator, copied from the INTENT_VAL extra by handleWidgetIntent
     * and by onStart. The task posted in onResume consumes it once and sets it back to null.
     */
    String mIntentVal = "";
    LayoutInflater inflator;
    /**
     * The custom action bar title view, inflated once in onCreate and reused by every
     * setActionBarTitle call.
     */
    View abView;

    NavigationView navigationView;
    DrawerLayout drawer;
    /**
     * Popup content views are inflated once in onCreate and reused. The PopupWindow objects that
     * hold them are recreated on every show.
     */
    private View popupViewHistory;
    private View popupViewMemory;
    private PopupWindow popupWindowHistory;
    private PopupWindow popupWindowMemory;

    /**
     * Built and connected in onCreate, and its connection is ended in onDestroy.
     * refreshPurchaseStateFromGooglePlay checks isReady before using it, because the connection
     * completes asynchronously.
     */
    @Nullable BillingClient mBillingClient; // 인앱결재
    /**
     * A cached copy of the stored purchase flag. It is re-read from preferences right before each
     * use, so its value between calls carries no meaning.
     */
    private String inAppAdsfreePurchaseState;

    // 상태바 알림 권한 요청
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    // 광고 관련
    private AdmobInterstitialManager interstitialAdManager;

    /**
     * Created in onCreate, where it records one app launch. onResume uses it through
     * tryInAppReview, and fragments can reach it through getInAppReviewHelper.
     */
    private InAppReviewHelper inAppReviewHelper;

    /**
     * Callback for a purchase consume request. A consume that finishes with OK resets the stored
     * flag to "NULL", so ads show again on the next check. Any other response code is only logged.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String outToken) {
            // Logs the purchase token together with the readable name of the response code from
            // getBillingResponseTextFromInt.
            Logger.d(LOG_TAG1, LOG_TAG2, DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{MessageFormatter.concat("IN-APP-BILLING: onConsumeResponse() - 소진처리 프로세스 진행됨 - 구매토큰값 :", outToken)}, "IN-APP-BILLING: onConsumeResponse() - getBillingResponseText(billingResult) 결제완료후리턴값: ").append(getBillingResponseTextFromInt(billingResult.getResponseCode())).toString());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onConsumeResponse() OK - 소진(결제)이 완료된 상태 확인");

                SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                editorPreferences.putString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                // Commit to storage
                editorPreferences.apply();

            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onConsumeResponse() Failed!- 결제상태에 문제가 있음 - billingResult:" + billingResult);
            }
        }
    };

    // ── WidgetProvider에서 전달받은 메뉴 ID 보류 ──
    private static final int REQUEST_CODE_SEARCH = 1001;
    /**
     * A menu id a widget asked to open, or null when nothing is waiting. handleWidgetIntent sets
     * it, and consumePendingWidgetRouteIfReady clears it before posting the route, so each request
     * opens at most once.
     */
    private Integer pendingWidgetMenuId = null;

    /**
     * Handles a launch intent delivered to the already running activity. setIntent comes first so
     * that onStart and onResume later read the new extras through getIntent. If the fragment state
     * is saved at this moment, the route stays pending and onPostResume picks it up.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(LOG_TAG1, LOG_TAG2, "onNewIntent()");
        setIntent(intent);
        handleWidgetIntent(intent);
        consumePendingWidgetRouteIfReady();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        consumePendingWidgetRouteIfReady();
    }

    /**
     * Copies the two widget extras into fields. A null intent is ignored, and a menu id of -1
     * means the extra was absent.
     */
    private void handleWidgetIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // getStringExtra returns null when INTENT_VAL is absent. So a new intent without the
            // extra also drops any value that had not been pasted yet.
            mIntentVal = intent.getStringExtra("INTENT_VAL");
            Logger.d(LOG_TAG1, LOG_TAG2, "handleWidgetIntent() - mIntentVal : " + mIntentVal);
        } catch (Exception ignored) {
        }

        try {
            int menuId = intent.getIntExtra("EXTRA_WIDGET_MENU_ID", -1);
            if (menuId != -1) {
                pendingWidgetMenuId = menuId;
                // Taken out of the intent, so onStart does not open the same menu a second time.
                intent.removeExtra("EXTRA_WIDGET_MENU_ID");
                Logger.d(LOG_TAG1, LOG_TAG2, "handleWidgetIntent() - pendingWidgetMenuId set : " + menuId);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Opens the held widget menu only when three conditions hold: an id is waiting, the drawer
     * view exists, and the fragment manager can still commit. Otherwise the id stays held for the
     * next caller, which is onNewIntent, onResume or onPostResume.
     */
    private void consumePendingWidgetRouteIfReady() {
        if (pendingWidgetMenuId == null) return;
        if (navigationView == null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "consumePendingWidgetRouteIfReady() - navigationView not ready, keep pending");
            return;
        }
        // 상태가 저장된 뒤에는 라우팅을 보류한다.
        if (getSupportFragmentManager().isStateSaved()) {
            Logger.d(LOG_TAG1, LOG_TAG2, "consumePendingWidgetRouteIfReady() - stateSaved, defer");
            return;
        }

        // The field is cleared before posting. This matters when onResume and then onPostResume
        // both reach this point in one resume: only the first queues the route.
        int menuId = pendingWidgetMenuId;
        pendingWidgetMenuId = null;

        // 메뉴 이동은 post로 넘겨서 실행
        navigationView.post(() -> {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    DateMessageBuilder.concat("consumePendingWidgetRouteIfReady() - opening menuId : ", menuId));
            openFromWidgetMenuId(menuId);
        });
    }

    // ── MainActivity - Interstitial 광고 (전면 광고) ──

    private void displayInterstitial() {
        try {
            String currentPurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
            if ("0".equals(currentPurchaseState)) {
                Logger.d(LOG_TAG1, LOG_TAG2, "displayInterstitial() - 광고 제거 결제 확인됨, 광고 표시 취소");
                if (interstitialAdManager != null) {
                    interstitialAdManager.setAdFreePurchased(true);
                    interstitialAdManager.clearAd(); // 이미 로드된 광고 정리
                }
                return;
            }

            if (interstitialAdManager != null && interstitialAdManager.isAdLoaded()) {
                interstitialAdManager.showAdIfAvailable();
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "displayInterstitial() - Interstitial Ad not ready yet.");
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Decides, by fragment tag, which screens trigger an interstitial. The tag is the one assigned
     * in onNavigationItemSelected. For example, "TipCalculatorFragment" returns true and
     * "ScientificCalculatorFragment" returns false. Only these five tags ever return true.
     */
    private boolean shouldShowInterstitialAd(@NonNull String fragmentTag) {
        return "TipCalculatorFragment".equals(fragmentTag)
                || "UnitConverterFragment".equals(fragmentTag)
                || "SizeTableFragment".equals(fragmentTag)
                || "DateCalculatorFragment".equals(fragmentTag)
                || "LoanCalculatorFragment".equals(fragmentTag);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Touches the window's decor view before super.onCreate. Any exception from this is
            // only logged.
            Window w = getWindow();
            w.getDecorView();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ── portrait_only == true 일 때 세로모드 고정 ──
        try {
            // The portrait_only resource boolean can differ between resource configurations. Only
            // when it is true is the activity forced into portrait.
            if (getResources().getBoolean(R.bool.portrait_only)) {
                Logger.d(LOG_TAG1, LOG_TAG2, "onResume() getResources().getBoolean(R.bool.portrait_only) : "
                        + getResources().getBoolean(R.bool.portrait_only));
                // Locking to portrait orientation manually for Portrait Only bool control purposes
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        // ── 전면 광고 (Interstitial Ad) 초기화 ──
        // AdmobInterstitialManager 인스턴스 생성
        interstitialAdManager = new AdmobInterstitialManager(this, "ca-app-pub-0000000000000000/0000000000");
        interstitialAdManager.loadAd(); // MainActivity 생성 시 광고 로드 시작
        // ── 전면 광고 (Interstitial Ad) 초기화 완료 ──

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowCustomEnabled(true); // 액션바 커스터마이징 사용.
        // The action bar was already checked non-null by requireNonNull on the line above. Its
        // built-in title is turned off because setActionBarTitle supplies a custom view.
        getSupportActionBar().setDisplayShowTitleEnabled(false); // 기본 제목을 액션바에 보여주기 않기

        inflator = LayoutInflater.from(this);
        // Inflated with no parent, which is why InflateParams is suppressed. setActionBarTitle
        // attaches it later through setCustomView.
        abView = inflator.inflate(R.layout.actionbar_custom_title, null);
        popupViewHistory = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_window_calculator_history, null, false);
        popupViewMemory = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_window_memory_calculate, null, false);

        drawer = findViewById(R.id.drawer_layout);
        final FrameLayout navContainer = findViewById(R.id.nav_container);
        // Corner radius for the drawer panel, in pixels, taken from a dimension resource.
        float radius = getResources().getDimension(R.dimen.drawer_corner_radius);

        // Round the corners on the right side only
        navContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Round rect starts off-screen to the left by radius
                outline.setRoundRect(
                        (int) -radius,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        radius);
            }
        });
        // Without clipping, the outline would only shape the shadow, and the drawer contents would
        // still draw square corners.
        navContainer.setClipToOutline(true);

        // Links the toolbar's menu icon to the drawer, and its two callbacks add work each time
        // the drawer opens or closes.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.text_drawer_open,
                R.string.text_drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                Logger.d(LOG_TAG1, LOG_TAG2, "ActionBarDrawerToggle onDrawerClosed()");
                // drawer is closed
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                Logger.d(LOG_TAG1, LOG_TAG2, "ActionBarDrawerToggle onDrawerOpened()");
                // drawer is open

                // 키패드가 열려있을 경우 접어버림.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null && getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // Re-reads the purchase flag on every drawer open, so a purchase recorded after
                // onCreate hides the remove-ads header entries.
                goneRemoveAdsText();

                // 네비게이션 드로어를 열 때마다 스크롤 가능 여부 상태 즉시 검사
                refreshNavScrollIndicator();
            }
        };
        drawer.addDrawerListener(toggle);
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        try {
            // 아이콘 기본 틴트 제거 후 메뉴별 색상 적용
            navigationView.setItemIconTintList(null);

            // Each drawer icon gets its own SRC_ATOP color filter. If an item or icon is missing,
            // requireNonNull or findItem throws, the catch below logs it, and the icons after that
            // point keep no tint.
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_01).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFD32F2F, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_02).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFC2185B, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_03).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF7B1FA2, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_04).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF512DA8, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_08).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF009688, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_09).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFAFB42B, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_10).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF795548, BlendModeCompat.SRC_ATOP));

            // 11-27 icons
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_11).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF00796B, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_12).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF303F9F, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_13).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFFFA000, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_14).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFFF6E40, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_15).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF4CAF50, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_16).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFFBC02D, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_17).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF00BCD4, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_18).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF29B6F6, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_19).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF673AB7, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_20).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF26A69A, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_21).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFE91E63, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_22).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF5C6BC0, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_23).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF8D6E63, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_24).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF42A5F5, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_25).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFAB47BC, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_26).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFFFF7043, BlendModeCompat.SRC_ATOP));
            Objects.requireNonNull(navigationView.getMenu().findItem(R.id.left_main_menu_27).getIcon()).setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            0xFF66BB6A, BlendModeCompat.SRC_ATOP));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        // The header is inflated from code rather than declared, and its views are looked up here.
        // The remove-ads row, image and text all lead to linkRemoveAds.
        View navheader = navigationView.inflateHeaderView(R.layout.nav_header_main);
        linearRemoveAds = navheader.findViewById(R.id.linearRemoveAds);
        linearRemoveAds.setOnClickListener(this::onRemoveAdsLayoutClick);
        imageRemoveAds = navheader.findViewById(R.id.imageRemoveAds);
        imageRemoveAds.setOnClickListener(this::onRemoveAdsClick);

        textRemoveAds = navheader.findViewById(R.id.textRemoveAds);
        textRemoveAds.setOnClickListener(this::onRemoveAdsTextClick);

        imageInfo = navheader.findViewById(R.id.imageInfo);
        imageInfo.setOnClickListener(this::onAppInfoClick);

        imageSetting = navheader.findViewById(R.id.imageSetting);
        imageSetting.setOnClickListener(this::onSettingsClick);

        imageSearch = navheader.findViewById(R.id.imageSearch);
        imageSearch.setOnClickListener(this::onSearchClick);

        // Setup floating "More items below" indicator for navigation drawer
        setupNavScrollIndicator();

        // 중요 코드 - 먼저 시작프래그먼트를 설정해준다.
        Fragment mainFragment = new CalculatorFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        if (savedInstanceState == null) transaction.replace(R.id.fragment_container, mainFragment, "CalculatorFragment");
        transaction.commit();
        // Runs the transaction at once so that the calculator fragment exists before the rest of
        // onCreate and the first onResume look it up. It is skipped when state is saved, because
        // executing transactions then throws.
        if (!manager.isStateSaved()) {
            try {
                manager.executePendingTransactions();
            } catch (IllegalStateException e) {
                Logger.w(LOG_TAG1, LOG_TAG2, "executePendingTransactions skipped: " + e.getMessage());
            }
        }
        // 중요 코드 - 먼저 시작프래그먼트를 설정해준다.(끝)

        context = getApplicationContext();
        // 외부 노출용 퍼블릭 전역변수 설정
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

        // 알림 권한 런처 등록
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onNotificationPermissionResult);

        // API 레벨 33 이상인 경우 앱의 알림 권한 허용 여부 확인
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_DENIED) {

                // 다음 알림 권한 요청 가능 시간
                long calledDate = prefsDefault.getLong("PREFERENCE_NOTIFICATION_PERMISSION_CHECK_DATE", 0);
                // 현재 시간
                long nowDate = System.currentTimeMillis();

                // API 레벨 33 이상이면서 아직 알림 권한 없을때 권한요청
                if (nowDate > calledDate)
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } else {
                // 알림 권한 이미 허용된 경우 바로 상태 알림 표시
                Logger.d(LOG_TAG1, LOG_TAG2, "알림 권한 이미 허용됨");
                showStatusbarNotification();
            }
        } else {
            // API 레벨 33 미만은 권한 없이 바로 표시
            showStatusbarNotification();
        }

        // 인앱결제
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Connects asynchronously. Only a setup result of OK leads to the purchase query, and a
        // disconnect is only logged.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onBillingServiceDisconnected()");
            }

            /**
             * 인앱결제 설정이 완료되고 나서 콜백되는 리스너
             * 구매 내역을 조회하여 최종 결제상태 값을 로컬에 저장한다.
             */
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Logger.d(LOG_TAG1, LOG_TAG2,
                        "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() billingResult.getResponseCode():"
                                + billingResult.getResponseCode());
                // Any other setup response code leaves the stored purchase flag untouched.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.d(LOG_TAG1, LOG_TAG2,
                            "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() IN-APP-BILLING 결제 관련 시스템 상황은 정상임");
                    // The BillingClient is ready. You can query purchases here.
                    if (mBillingClient.isReady()) {
                        // 구매 내역 조회
                        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build(),
                                (billingResult1, purchases) -> {
                                    Logger.d(LOG_TAG1, LOG_TAG2, DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{"IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() billingResult.getResponseCode():" + billingResult1.getResponseCode()}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() billingResult.getDebugMessage():").append(billingResult1.getDebugMessage()).toString()}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() getBillingResponseTextFromInt(billingResult1.getResponseCode()):").append(getBillingResponseTextFromInt(billingResult1.getResponseCode())).toString());

                                    // The purchase callback first reconciles the stored flag. If
                                    // the flag is "0" but the text of the returned purchase list
                                    // does not contain the remove-ads product id, the flag goes
                                    // back to "NULL". So an empty list after a refund shows ads
                                    // again on this path.
                                    inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE",
                                            "NULL"); // 기본값은 일반상태 넣음.
                                    Logger.d(LOG_TAG1, LOG_TAG2,
                                            "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() inAppAdsfreePurchaseState 조회 1 - (0-결제상태,NULL-일반상태):"
                                                    + inAppAdsfreePurchaseState);


                                    // 바로 위의 변수 inAppAdsfreePurchaseState = 0 으로 설정됐는데, 실제 결제 조회결과에 removeAds 결과가 없을 때
                                    // PREFERENCE_IN_APP_ADSFREE_PURCHASE_STATE 0값 무조건 삭제하기 - 결제 취소/환불처리 해야함.
                                    if (!purchases.toString().contains("remove_ads_calculator_01".toLowerCase())
                                            && inAppAdsfreePurchaseState.equals("0")) {
                                        Logger.d(LOG_TAG1, LOG_TAG2,
                                                "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 여기에도 결제 취소/환불 처리해야 함");
                                        Logger.d(LOG_TAG1, LOG_TAG2,
                                                "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 광고 제거 인앱 결제 후에 취소 또는 환불되었을 때 여기 진입함.");
                                        SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                                        editorPreferences.putString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                                        // Commit to storage
                                        editorPreferences.apply();
                                    } else {
                                        Logger.d(LOG_TAG1, LOG_TAG2,
                                                "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 결제 상태 확인을 위해 Preference 값 확인용-inAppAdsfreePurchaseState:"
                                                        + inAppAdsfreePurchaseState);
                                    }

                                    // Re-read after the possible reset above, so the following log
                                    // shows the value the loop starts from.
                                    inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE",
                                            "NULL"); // 기본값은 일반상태 넣음.
                                    Logger.d(LOG_TAG1, LOG_TAG2,
                                            "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() inAppAdsfreePurchaseState 조회 2 - (0-결제상태,NULL-일반상태):"
                                                    + inAppAdsfreePurchaseState);


                                    // For each purchase whose first product id contains the
                                    // remove-ads id, the state decides the flag. PURCHASED writes
                                    // "0", while UNSPECIFIED_STATE and any other state, such as
                                    // PENDING, write "NULL". When several purchases match, the
                                    // last one in the list decides.
                                    for (Purchase purchase : purchases) {
                                        // The log text is assembled in steps through
                                        // DateMessageBuilder and written once through Logger.d.
                                        String productsMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{"IN-APP-BILLING: >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() purchase.getProducts() :").append(purchase.getProducts()).toString();
                                        String firstProductMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{productsMessage}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() purchase.getProducts().get(0) :").append(purchase.getProducts().get(0)).toString();
                                        String purchaseStateMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{firstProductMessage}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() purchase.getPurchaseState() :").append(purchase.getPurchaseState()).toString();
                                        String purchaseTimeMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{purchaseStateMessage}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() getTimestampToDate(purchase.getPurchaseTime() :").append(getTimestampToDate("" + purchase.getPurchaseTime())).toString();
                                        String purchaseStateTextMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{purchaseTimeMessage}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() getPurchaseResponseTextFromInt(billingResult) :").append(getPurchaseResponseTextFromInt(purchase.getPurchaseState())).toString();
                                        String acknowledgedMessage = DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{purchaseStateTextMessage}, "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() purchases.isAcknowledged() :").append(purchase.isAcknowledged()).toString();
                                        Logger.d(LOG_TAG1, LOG_TAG2, acknowledgedMessage);
                                        if (purchase.getProducts().get(0).contains("remove_ads_calculator_01")) {
                                            // 결제상태 확인
                                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                Logger.d(LOG_TAG1, LOG_TAG2,
                                                        "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 광고 제거 인앱 정상 결제 확인됨 (PURCHASED) :"
                                                                + purchase.getPurchaseState());
                                                SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                                                editorPreferences.putString("IN_APP_ADSFREE_PURCHASE_STATE", "0");
                                                // Commit to storage
                                                editorPreferences.apply();
                                            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                                                Logger.d(LOG_TAG1, LOG_TAG2,
                                                        "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 광고 제거 인앱 결제 취소/환불됨 (UNSPECIFIED_STATE) :"
                                                                + purchase.getPurchaseState());
                                                SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                                                editorPreferences.putString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                                                // Commit to storage
                                                editorPreferences.apply();
                                            } else {
                                                Logger.d(LOG_TAG1, LOG_TAG2,
                                                        "IN-APP-BILLING: BillingClientStateListener() - onBillingSetupFinished() 광고 제거 인앱 결제 확인되지 않음(이유는 상태코드로 확인할 것) :"
                                                                + purchase.getPurchaseState());
                                                SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                                                editorPreferences.putString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                                                // Commit to storage
                                                editorPreferences.apply();
                                            }
                                        }
                                    }

                                    // on the UI thread
                                    runOnUiThread(() -> {
                                        try {
                                            // 광고 매니저 상태 업데이트
                                            updateAdManagerWithPurchaseState();
                                            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onBillingSetupFinished() - 광고 매니저 상태 업데이트 완료");
                                        } catch (Exception e) {
                                            Logger.e(LOG_TAG1, LOG_TAG2, e);
                                        }
                                    });
                                });
                    }
                }
            }
        });

        // Back handling checks these cases in order. An open drawer closes first. Otherwise one
        // back stack entry is popped. With an empty back stack, the app moves to the background
        // when the calculator is showing, or switches to the calculator from any other screen.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Calculator fragment 확인 및 초기화
                Menu menu = navigationView.getMenu();
                // The first drawer item is treated as the calculator entry, and it is checked
                // again when back returns to the calculator.
                MenuItem menuItem_base = menu.getItem(0);

                // Determine which fragment is currently displayed
                String lastTag = null;
                Fragment currentFragment = getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                if (currentFragment != null) {
                    lastTag = currentFragment.getTag();
                }

                Logger.d(LOG_TAG1, LOG_TAG2,
                        MessageFormatter.concat("onBackPressed() lastTag : ", lastTag));
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        Logger.d(LOG_TAG1, LOG_TAG2, "onBackPressed() BackStack pop");
                        // The pop runs synchronously, so the count checked next already reflects
                        // it. When the stack becomes empty and Settings is showing, the Settings
                        // drawer item is checked again.
                        fragmentManager.popBackStackImmediate();

                        if (fragmentManager.getBackStackEntryCount() == 0) {
                            Fragment fragment = getSupportFragmentManager()
                                    .findFragmentById(R.id.fragment_container);
                            if (fragment != null && "SettingsFragment".equals(fragment.getTag())) {
                                menu.findItem(R.id.left_main_menu_21).setChecked(true);
                            }
                        }
                    } else {
                        // If we are already on CalculatorFragment, exit app. Otherwise, navigate to
                        // CalculatorFragment.
                        if ("CalculatorFragment".equals(lastTag)) {
                            Logger.d(LOG_TAG1, LOG_TAG2, "onBackPressed() Here 1");
                            // Moves the task to the background instead of finishing, so the
                            // activity and its fragment stay alive.
                            moveTaskToBack(true);
                        } else {
                            Logger.d(LOG_TAG1, LOG_TAG2, "onBackPressed() Here 2");
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.fragment_container,
                                    new CalculatorFragment(), "CalculatorFragment");
                            transaction.commit();

                            menuItem_base.setChecked(true); // 첫번째 아이템 체크표시
                        }
                    }
                }
            }
        };
        // Tied to this activity's lifecycle, so the callback is active only while the activity is
        // started.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        // --------------------- Calculator fragment 확인 및 초기화 (An End) ---------------------

        try {
            // 설치된 위젯이 있으면 위젯 갱신 요청
            AppWidgetManager appWigetmager = AppWidgetManager.getInstance(context);
            int[] ids = appWigetmager.getAppWidgetIds(new ComponentName(context, WidgetProvider01.class));

            if(ids != null && ids.length > 0) { // 예외처리 추가
                Intent intentUpdate = new Intent(context, WidgetProvider01.class);
                intentUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intentUpdate);
            }
        } catch (Exception e) {Logger.e(LOG_TAG1, LOG_TAG2, e);}

        // Runs before onStart. It takes the widget menu id out of the intent and holds it, and
        // onResume or onPostResume opens it, since navigationView is already set at this point.
        handleWidgetIntent(getIntent());
        // Styles the disabled category rows in the drawer once. Later title changes to those items
        // would lose the styling.
        styleNavigationCategories();

        // 인앱 리뷰 헬퍼 초기화 및 앱 실행 카운트 기록
        inAppReviewHelper = new InAppReviewHelper(this);
        // Counts this launch for the review helper, whose prompt onResume may try later.
        inAppReviewHelper.recordAppLaunch();

        // GoogleMobileAdsConsentManager - 동의 확인
        GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager
                .getInstance(this);
        // Consent is gathered asynchronously. The result goes to onConsentGathered, which may
        // trigger another ad load.
        googleMobileAdsConsentManager.gatherConsent(this,
                consentError -> onConsentGathered(googleMobileAdsConsentManager, consentError));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated options menu.
        getMenuInflater().inflate(R.menu.menu_spinner, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection opened in onCreate when the activity is destroyed.
        super.onDestroy();
        if (mBillingClient != null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onDestroy()");
            mBillingClient.endConnection();
        }
    }

    /**
     * 사이드바(Navigation Drawer)를 열 때마다 호출됩니다.
     * navigationView 내부 RecyclerView를 찾아 스크롤 가능 여부를 판단하고
     * 화살표 힌트의 가시성을 제어합니다.
     * 레이아웃이 끝난 뒤 측정하도록 post로 실행합니다.
     */
    private void refreshNavScrollIndicator() {
        // Finds the first RecyclerView child of the navigation view and checks it after the next
        // layout pass, when its scroll range is known. The scan returns after the first match, and
        // it does nothing when either view is missing.
        if (navScrollIndicator == null || navigationView == null) return;
        // NavigationView 내부에서 RecyclerView(메뉴 항목들을 담는 스크롤 컨테이너)를 직접 탐색
        for (int i = 0; i < navigationView.getChildCount(); i++) {
            View child = navigationView.getChildAt(i);
            if (child instanceof RecyclerView) {
                RecyclerView rv = (RecyclerView) child;
                // 한 프레임 지연 후 실행
                rv.post(() -> updateNavScrollIndicator(rv));
                return;
            }
        }
    }

    /**
     * NavigationView 내부 RecyclerView(메뉴 항목 목록 컨테이너)에 스크롤 리스너를 부착하여,
     * 사용자가 스크롤할 때마다 화살표 상태를 갱신합니다.
     */
    private void setupNavScrollIndicator() {
        try {
            // Looks up the floating hint view and attaches a scroll listener to the navigation
            // view's inner RecyclerView. The hint then tracks scrolling, and
            // refreshNavScrollIndicator covers the moment the drawer opens. A missing view or
            // RecyclerView is only logged.
            navScrollIndicator = findViewById(R.id.nav_scroll_indicator);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "setupNavScrollIndicator() - indicator found: " + (navScrollIndicator != null)
                    + ", navView found: " + (navigationView != null));

            if (navScrollIndicator == null || navigationView == null) return;

            // NavigationView 내부 RecyclerView 탐색
            RecyclerView recyclerView = null;
            for (int i = 0; i < navigationView.getChildCount(); i++) {
                View child = navigationView.getChildAt(i);
                Logger.d(LOG_TAG1, LOG_TAG2, "setupNavScrollIndicator() - navView child[" + i + "]: " + child.getClass().getSimpleName() + " isRecyclerView=" + (child instanceof RecyclerView));
                if (child instanceof RecyclerView) {
                    recyclerView = (RecyclerView) child;
                    break;
                }
            }

            // RecyclerView에 스크롤 리스너를 부착
            if (recyclerView != null) {
                // Re-evaluates the hint on every scroll event.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                        updateNavScrollIndicator(rv);
                    }
                });
                Logger.d(LOG_TAG1, LOG_TAG2, "setupNavScrollIndicator() - scroll listener registered");
            } else {
                Logger.d(LOG_TAG1, LOG_TAG2, "setupNavScrollIndicator() - RecyclerView NOT found in NavigationView!");
            }

            Logger.d(LOG_TAG1, LOG_TAG2, "setupNavScrollIndicator() completed");
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * 지정된 RecyclerView의 세로 스크롤 가능 여부를 판단하고
     * 화살표 힌트 표시/숨김을 제어합니다.
     *
     * <p>canScrollVertically(1)이 true면 아래로 더 이동 가능한 콘텐츠가 존재하는 것.</p>
     *
     * @param recyclerView 현재 스크롤 상태를 확인할 NavigationView 내부의 메뉴 컨테이너 RecyclerView
     */
    private void updateNavScrollIndicator(@NonNull RecyclerView recyclerView) {
        // canScrollVertically(1) asks whether content remains below. The hint fades in over 200 ms
        // when content remains and fades out before turning GONE at the end. The visibility checks
        // keep repeated scroll events from restarting the fade-in once the hint is already
        // showing.
        if (navScrollIndicator == null) return;
        boolean canScroll = recyclerView.canScrollVertically(1);
        if (canScroll && navScrollIndicator.getVisibility() != View.VISIBLE) {
            // 스크롤 가능: 화살표를 완전 투명 상태로 준비 후 서서히 나타냄
            navScrollIndicator.setAlpha(0f);
            navScrollIndicator.setVisibility(View.VISIBLE);
            navScrollIndicator.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start();
        } else if (!canScroll && navScrollIndicator.getVisibility() == View.VISIBLE) {
            // 스크롤 끝에 도달: 서서히 사라진 뒤 GONE 처리
            navScrollIndicator.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(() -> navScrollIndicator.setVisibility(View.GONE))
                    .start();
        }
    }


    /**
     * Empties the history string under the key of the last opened history popup. For the basic and
     * scientific history keys, it also stamps the save time as now, which restarts the five-day
     * pruning clock that onStart checks.
     */
    public void onMenuClickClearHistory(View view) {
        try {
            // 팝업 닫기
            popupWindowHistory.dismiss();
            String keyToClear = currentHistoryDataKey != null ? currentHistoryDataKey : "PREFERENCE_CALC_HISTORY_DATA";
            SharedPreferences.Editor editorPreferences = prefsDefault.edit();
            editorPreferences.putString(keyToClear, "");
            if (keyToClear.equals("PREFERENCE_CALC_HISTORY_DATA")) {
                editorPreferences.putLong("PREFERENCE_CALC_HISTORY_SAVE_DATE", System.currentTimeMillis());
            } else if (keyToClear.equals("PREFERENCE_CALC_SCIENTIFIC_HISTORY_DATA")) {
                editorPreferences.putLong("PREFERENCE_CALC_SCIENTIFIC_HISTORY_SAVE_DATE", System.currentTimeMillis());
            }
            editorPreferences.apply();
            Logger.d(LOG_TAG1, LOG_TAG2, "onMenuClickClearHistory() - cleared: " + keyToClear);
            Toast.makeText(this, "Cleared!", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Applies memory-plus through the calculator in the container after closing the popup. If the
     * container holds another fragment type, the cast throws and the exception is logged. A popup
     * that was never shown leaves popupWindowMemory null, and that is caught in the same way. The
     * three memory handlers below follow the same pattern.
     */
    public void onMenuClickMemoryMplus(View view) {
        try {
            // 팝업 닫기
            popupWindowMemory.dismiss();

            CalculatorFragment fragment = (CalculatorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.calcMemoryPlus();
            } else {
                Logger.e(LOG_TAG1, LOG_TAG2, "CalculatorFragment is null in onMenuClickMemoryMplus()");
            }

        } catch (Exception e) {Logger.e(LOG_TAG1, LOG_TAG2, e);}
    }

    public void onMenuClickMemoryMminus(View view) {
        try {
            // 팝업 닫기
            popupWindowMemory.dismiss();

            CalculatorFragment fragment = (CalculatorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.calcMemoryMinus();
            } else {
                Logger.e(LOG_TAG1, LOG_TAG2, "CalculatorFragment is null in onMenuClickMemoryMminus()");
            }

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void onMenuClickMemoryMproduct(View view) {
        try {
            // 팝업 닫기
            popupWindowMemory.dismiss();

            CalculatorFragment fragment = (CalculatorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.calcMemoryMultiply();
            } else {
                Logger.e(LOG_TAG1, LOG_TAG2, "CalculatorFragment is null in onMenuClickMemoryMproduct()");
            }

        } catch (Exception e) {Logger.e(LOG_TAG1, LOG_TAG2, e);}
    }

    public void onMenuClickMemoryMdivide(View view) {
        try {
            // 팝업 닫기
            popupWindowMemory.dismiss();

            CalculatorFragment fragment = (CalculatorFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragment.calcMemoryDivide();
            } else {
                Logger.e(LOG_TAG1, LOG_TAG2, "CalculatorFragment is null in onMenuClickMemoryMdivide()");
            }

        } catch (Exception e) {Logger.e(LOG_TAG1, LOG_TAG2, e);}
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Logger.d(LOG_TAG1, LOG_TAG2,
                DateMessageBuilder.logAndStart(LOG_TAG1, LOG_TAG2, new Object[]{"IN-APP-BILLING: onPurchasesUpdated() - billingResult.getResponseCode() :" + billingResult.getResponseCode()}, "IN-APP-BILLING: onPurchasesUpdated() - getBillingResponseTextFromInt(billingResult.getResponseCode()) :").append(getBillingResponseTextFromInt(billingResult.getResponseCode())).toString());
        Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING: onPurchasesUpdated() - purchases :" + purchases);
    }

    /**
     * Turns a billing response code into its constant name for logs. Unknown codes fall back to
     * their decimal text, for example 99 gives "99".
     */
    private static String getBillingResponseTextFromInt(int billingResultInt) {
        switch (billingResultInt) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            default:
                break;
        }
        return Integer.toString(billingResultInt);
    }


    /**
     * Turns a purchase state into its constant name for logs, with the number as text for any
     * other state.
     */
    private static String getPurchaseResponseTextFromInt(int billingResultInt) {
        switch (billingResultInt) {
            case Purchase.PurchaseState.PURCHASED:
                return "PURCHASED";
            case Purchase.PurchaseState.PENDING:
                return "PENDING";
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                return "UNSPECIFIED_STATE";
        }
        return Integer.toString(billingResultInt);
    }


    /**
     * Parses a decimal milliseconds string and formats it in the fixed GMT+9 zone, whatever the
     * device's zone. For example, "0" gives "1970-01-01 09:00:00". Text that is not a number
     * throws NumberFormatException.
     */
    private static String getTimestampToDate(String timestamp) {
        // 밀리초 타임스탬프를 GMT+9 기준 날짜 문자열로 변환
        long milliSecond = Long.parseLong(timestamp);
        Date result = new Date(milliSecond);
        String STR_DATE = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat df = new SimpleDateFormat(STR_DATE);
        df.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        return df.format(result);
    }


    /**
     * Hides the three remove-ads header views when the stored flag is "0", and shows them for any
     * other value. Header views that were never assigned make the call throw, and that is logged.
     */
    public void goneRemoveAdsText() {
        try {
            inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
            Logger.d(LOG_TAG1, LOG_TAG2, "IN-APP-BILLING:  goneRemoveAdsText() - inAppAdsfreePurchaseState : " + inAppAdsfreePurchaseState);
            if (inAppAdsfreePurchaseState.equals("0")) {
                linearRemoveAds.setVisibility(View.GONE);
                imageRemoveAds.setVisibility(View.GONE);
                textRemoveAds.setVisibility(View.GONE);
            } else {
                linearRemoveAds.setVisibility(View.VISIBLE);
                imageRemoveAds.setVisibility(View.VISIBLE);
                textRemoveAds.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Google Play 결제 내역을 다시 조회하여 취소/환불 또는 결제 복원을 감지합니다.
     */
    private void refreshPurchaseStateFromGooglePlay() {
        if (mBillingClient == null || !mBillingClient.isReady()) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "refreshPurchaseStateFromGooglePlay() - BillingClient not ready, 기존 상태 유지");
            return;
        }
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                this::onPurchaseQueryResult);
    }

    /**
     * Handles the purchase query result of {@link #refreshPurchaseStateFromGooglePlay()}.
     *
     * @param billingResult The billing result.
     * @param purchases     The purchases.
     */
    private void onPurchaseQueryResult(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "refreshPurchaseStateFromGooglePlay() - 조회 실패: " + billingResult.getResponseCode()
                            + ", 기존 상태 유지");
            return;
        }
        if (purchases == null) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "refreshPurchaseStateFromGooglePlay() - purchases null, 기존 상태 유지");
            return;
        }

        String currentState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
        boolean isCurrentlyRemoved = "0".equals(currentState);

        // purchases가 빈 리스트일 때는 취소/환불로 판단하지 않고 결제 상태를 유지
        if (purchases.isEmpty() && isCurrentlyRemoved) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "refreshPurchaseStateFromGooglePlay() - purchases 빈 리스트, 결제자 기존 상태 유지");
            return;
        }

        boolean foundCanceled = false;
        boolean hasValidPurchase = false;
        for (Purchase purchase : purchases) {
            if (purchase.getProducts().contains("remove_ads_calculator_01")) {
                int state = purchase.getPurchaseState();
                if (state == Purchase.PurchaseState.PURCHASED) {
                    hasValidPurchase = true;
                    break;
                } else if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    foundCanceled = true;
                }
            }
        }

        // For example, with the flag at "0" and the product present only in UNSPECIFIED_STATE, the
        // flag becomes "NULL". With the flag at "NULL" and a PURCHASED entry, it becomes "0". A
        // non-empty list without the product changes nothing.
        if (isCurrentlyRemoved && foundCanceled && !hasValidPurchase) {
            Logger.w(LOG_TAG1, LOG_TAG2,
                    "refreshPurchaseStateFromGooglePlay() - 결제 취소/환불 감지됨! (UNSPECIFIED_STATE)");
            prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL").apply();
            // The query callback may run off the main thread, so the ad manager and header update
            // is posted to the UI thread.
            runOnUiThread(this::onPurchaseStateRefreshed);
        } else if (!isCurrentlyRemoved && hasValidPurchase) {
            Logger.d(LOG_TAG1, LOG_TAG2, "refreshPurchaseStateFromGooglePlay() - 결제 상태 복원됨");
            prefsDefault.edit().putString("IN_APP_ADSFREE_PURCHASE_STATE", "0").apply();
            runOnUiThread(this::onPurchaseRefreshUpdateAds);
        } else {
            Logger.d(LOG_TAG1, LOG_TAG2, "refreshPurchaseStateFromGooglePlay() - 상태 변경 없음");
        }
    }

    /**
     * Updates the interstitial ad manager and the remove-ads header for the stored purchase state.
     */
    private void updateAdManagerWithPurchaseState() {
        try {
            String currentPurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
            boolean isAdRemoved = "0".equals(currentPurchaseState);
            Logger.d(LOG_TAG1, LOG_TAG2, "updateAdManagerWithPurchaseState() - currentPurchaseState: "
                    + currentPurchaseState);
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "updateAdManagerWithPurchaseState() - isAdRemoved: " + isAdRemoved);

            // AdmobInterstitialManager의 결제 상태를 업데이트
            if (interstitialAdManager != null) {
                interstitialAdManager.setAdFreePurchased(isAdRemoved);
                if (isAdRemoved) {
                    interstitialAdManager.clearAd();
                    Logger.d(LOG_TAG1, LOG_TAG2,
                            "updateAdManagerWithPurchaseState() - 광고 제거 결제 확인, 광고 객체 해제");
                }
            }

            goneRemoveAdsText();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    private void onPurchaseRefreshUpdateAds() {
        updateAdManagerWithPurchaseState();
    }

    /**
     * Opens the purchase screen and closes the drawer if it is open. All three remove-ads header
     * views and the dialog's buy button lead here.
     */
    public void linkRemoveAds() {
        Logger.d(LOG_TAG1, LOG_TAG2, "linkRemoveAds()");
        Intent intent = new Intent(MainActivity.this, InAppPurchaseActivity.class);
        startActivity(intent);

        try {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SEARCH && resultCode == RESULT_OK && data != null) {
            int menuId = data.getIntExtra("menu_id", -1);
            if (menuId != -1) {
                MenuItem item = ((com.google.android.material.navigation.NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(menuId);
                if (item != null) {
                    onNavigationItemSelected(item);
                }
            }
        }
    }

    /**
     * Posts to the main looper, so callers on any thread can use it, and the switch runs after the
     * current work on the main thread.
     */
    public void handleSearchResult(int menuId) {
        new Handler(Looper.getMainLooper()).post(() -> selectSearchResultItem(menuId));
    }

    /**
     * Opens the drawer item with the given id through onNavigationItemSelected. An id with no
     * matching item is ignored.
     */
    private void selectSearchResultItem(int menuId) {
        try {
            NavigationView navigationView = findViewById(R.id.nav_view);
            android.view.MenuItem item = navigationView.getMenu().findItem(menuId);
            if (item != null) {
                onNavigationItemSelected(item);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        updateAdManagerWithPurchaseState();

        // 인앱결제 취소/환불 체크 - 결제 상태 재질의
        refreshPurchaseStateFromGooglePlay();

        // Screen routing that the same intent asked for is posted first (in onStart or here), so
        // the value lands in the calculator that stays on screen, also on a cold start.
        consumePendingWidgetRouteIfReady();
        // The paste runs only for a non-empty value. The value is cleared before the fragment
        // cast, so if the container holds something other than the calculator, the cast fails and
        // the value is dropped rather than retried.
        navigationView.post(() -> {
            try {
                if (mIntentVal != null && !mIntentVal.isEmpty()) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "onResume() mIntentVal : " + mIntentVal);
                    // Pasted once: cleared and taken out of the intent, so neither a later resume
                    // nor onStart puts it back.
                    String intentVal = mIntentVal;
                    mIntentVal = null;
                    getIntent().removeExtra("INTENT_VAL");
                    CalculatorFragment fragment = (CalculatorFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        fragment.commandClear();
                        fragment.callClearVariable();
                        fragment.computeCustomCalc();
                        fragment.txtCalcSetText(intentVal);
                    } else {
                        Logger.e(LOG_TAG1, LOG_TAG2, "CalculatorFragment is null in onResume()");
                    }
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        });

        try {
            // CalculatorFragment일 때 2초 후 인앱 리뷰 표시 시도
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (currentFragment != null && "CalculatorFragment".equals(currentFragment.getTag())) {
                new Handler(Looper.getMainLooper()).postDelayed(this::tryInAppReview, 2000);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    // 팝업 메뉴에 대한 코드 시작 ---------------------------------
    public void showMenuPopupHistory(View v, String dataKey) {
        try {
            currentHistoryDataKey = dataKey;

            // 팝업창에 history data 적용
            String calcHistoryData = prefsDefault.getString(dataKey, "");
            Logger.d(LOG_TAG1, LOG_TAG2, "showMenuPopupHistory()- key: " + dataKey + ", data (internal): " + calcHistoryData);

            // Locale-aware formatting for display
            String formattedHistoryData = LocaleNumberFormatter.getInstance().formatHistoryForDisplay(calcHistoryData);
            Logger.d(LOG_TAG1, LOG_TAG2, "showMenuPopupHistory()- data (locale): " + formattedHistoryData);

            TextView tvHistory = popupViewHistory.findViewById(R.id.text_calc_history);

            tvHistory.setMovementMethod(LinkMovementMethod.getInstance());
            // Newlines become <br /> because HTML rendering would otherwise collapse them into
            // spaces. LinkMovementMethod makes any links in the rendered text tappable.
            tvHistory.setText(
                    Html.fromHtml(formattedHistoryData.replace("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY));

            // Creating the PopupWindow
            popupWindowHistory = new PopupWindow(context);
            popupWindowHistory.setTouchable(true);
            popupWindowHistory.setFocusable(true);
            popupWindowHistory.setOutsideTouchable(true);
            // Touches outside the popup are dismissed by onHistoryPopupTouch.
            popupWindowHistory.setTouchInterceptor(this::onHistoryPopupTouch);
            popupWindowHistory.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindowHistory.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindowHistory.setOutsideTouchable(false);
            popupWindowHistory.setContentView(popupViewHistory);

            popupWindowHistory.showAsDropDown(v, 0, 0);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Shows the memory operations popup under the anchor view. Its buttons reach the
     * onMenuClickMemory handlers, which dismiss this window through popupWindowMemory.
     */
    public void showMenuPopupMemory(View v) {
        try {
            // Creating the PopupWindow
            popupWindowMemory = new PopupWindow(context);
            popupWindowMemory.setTouchable(true);
            popupWindowMemory.setFocusable(true);
            popupWindowMemory.setOutsideTouchable(true);
            popupWindowMemory.setTouchInterceptor(this::onMemoryPopupTouch);
            popupWindowMemory.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindowMemory.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindowMemory.setOutsideTouchable(false);
            popupWindowMemory.setContentView(popupViewMemory);

            popupWindowMemory.showAsDropDown(v, 0, 0);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Deprecated
    public void showMenuPopupHistory(View v) {
        showMenuPopupHistory(v, "PREFERENCE_CALC_HISTORY_DATA");
    }
    // 팝업 메뉴에 대한 코드 끝 ---------------------------------


    // --------------------------- AppCpmpatactivity 기본 메소드 ---------------------------
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Fragment fragment = null;
        String fragment_title = "CalculatorFragment";

        if (id == R.id.left_main_menu_01) {
            fragment = new CalculatorFragment();
            fragment_title = "CalculatorFragment";
        } else if (id == R.id.left_main_menu_02) {
            fragment = new TipCalculatorFragment();
            fragment_title = "TipCalculatorFragment";
        } else if (id == R.id.left_main_menu_10) {
            fragment = new LoanCalculatorFragment();
            fragment_title = "LoanCalculatorFragment";
        } else if (id == R.id.left_main_menu_11) {
            fragment = new SavingsCalculatorFragment();
            fragment_title = "SavingsCalculatorFragment";
        } else if (id == R.id.left_main_menu_12) {
            fragment = new DepositCalculatorFragment();
            fragment_title = "DepositCalculatorFragment";
        } else if (id == R.id.left_main_menu_13) {
            fragment = new PriceCalculatorFragment();
            fragment_title = "PriceCalculatorFragment";
        } else if (id == R.id.left_main_menu_03) {
            fragment = new UnitConverterFragment();
            fragment_title = "UnitConverterFragment";
        } else if (id == R.id.left_main_menu_04) {
            fragment = new SizeTableFragment();
            fragment_title = "SizeTableFragment";
        } else if (id == R.id.left_main_menu_08) {
            fragment = new ScientificCalculatorFragment();
            fragment_title = "ScientificCalculatorFragment";
        } else if (id == R.id.left_main_menu_09) {
            fragment = new DateCalculatorFragment();
            fragment_title = "DateCalculatorFragment";
        } else if (id == R.id.left_main_menu_14) {
            fragment = new HealthAnalyzeFragment();
            fragment_title = "HealthAnalyzeFragment";
        } else if (id == R.id.left_main_menu_15) {
            fragment = new QuantityCalculatorFragment();
            fragment_title = "QuantityCalculatorFragment";
        } else if (id == R.id.left_main_menu_16) {
            fragment = new DiscountCalculatorFragment();
            fragment_title = "DiscountCalculatorFragment";
        } else if (id == R.id.left_main_menu_17) {
            fragment = new WorldClockFragment();
            fragment_title = "WorldClockFragment";
        } else if (id == R.id.left_main_menu_18) {
            fragment = new ColorFragment();
            fragment_title = "ColorFragment";
        } else if (id == R.id.left_main_menu_19) {
            fragment = new FormationFragment();
            fragment_title = "FormationFragment";
        } else if (id == R.id.left_main_menu_20) {
            fragment = new PercentCalculatorFragment();
            fragment_title = "PercentCalculatorFragment";
        } else if (id == R.id.left_main_menu_21) {
            fragment = new SettingsFragment();
            fragment_title = "SettingsFragment";
        } else if (id == R.id.left_main_menu_22) {
            fragment = new LunarCalendarFragment();
            fragment_title = "LunarCalendarFragment";
        } else if (id == R.id.left_main_menu_23) {
            fragment = new DdayCalculatorFragment();
            fragment_title = "DdayCalculatorFragment";
        } else if (id == R.id.left_main_menu_24) {
            fragment = new FuelCalculatorFragment();
            fragment_title = "FuelCalculatorFragment";
        } else if (id == R.id.left_main_menu_25) {
            fragment = new GpaCalculatorFragment();
            fragment_title = "GpaCalculatorFragment";
        } else if (id == R.id.left_main_menu_26) {
            fragment = new PeriodCalculatorFragment();
            fragment_title = "PeriodCalculatorFragment";
        } else if (id == R.id.left_main_menu_27) {
            fragment = new DataStorageFragment();
            fragment_title = "DataStorageFragment";
        }

        // ── 라우팅이 성공했을 때만 전면 광고 필요 시 실행하고 로드합니다. ──
        if (fragment != null) {
            // The interstitial is tried before the switch, and only when the purchase is not
            // recorded and the target tag is one of the five that show ads.
            if (interstitialAdManager != null && !interstitialAdManager.isAdFreePurchased() && shouldShowInterstitialAd(fragment_title)) {
                Logger.d(LOG_TAG1, LOG_TAG2, "ADS Interstitial Ad called!!! (fragment)");
                displayInterstitial();
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Replaces without adding to the back stack, so back from any of these screens goes
            // through the else branch of the back callback. executePendingTransactions makes the
            // new fragment current before this method returns.
            transaction.replace(R.id.fragment_container, fragment, fragment_title);
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
        try {
            mIntentVal = getIntent().getStringExtra("INTENT_VAL");
            Logger.d(LOG_TAG1, LOG_TAG2, "onStart() - mIntentVal : " + mIntentVal);
        } catch (Exception ignored) {
        }

        // ── WidgetProvider added extras: route to the target menu right after launch ──
        try {
            // Reached only when the id is still in the intent. handleWidgetIntent normally removes
            // it first.
            int menuId = getIntent().getIntExtra("EXTRA_WIDGET_MENU_ID", -1);
            if (menuId != -1) {
                getIntent().removeExtra("EXTRA_WIDGET_MENU_ID");
                navigationView.post(() -> openWidgetMenuOnStart(menuId));
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        try {
            // 계산 기록 저장 후 5일이 지나면 기록 삭제
            long preferenceCalcHistorySaveDate = prefsDefault.getLong("PREFERENCE_CALC_HISTORY_SAVE_DATE", 0);
            //현재 시간 가져오기
            long nowDate = System.currentTimeMillis();
            // 432000000 ms equals 5 × 24 × 60 × 60 × 1000, which is five days. For example,
            // history saved at time T is cleared on the first start after T + 432,000,000. A
            // missing save time of 0 clears it on the first start and stamps the current time.
            // Scientific history is not pruned here.
            long compareDate = preferenceCalcHistorySaveDate + 432000000; // 마지막 계산시간 + 5일(432000000)
            Logger.d(LOG_TAG1, LOG_TAG2, "History - nowDate:" + nowDate);
            Logger.d(LOG_TAG1, LOG_TAG2, "History - preferenceCalcHistorySaveDate:" + preferenceCalcHistorySaveDate);
            Logger.d(LOG_TAG1, LOG_TAG2, "History - compareDate:" + compareDate);

            if (nowDate > compareDate) {
                // Preferences 값 업데이트
                SharedPreferences.Editor editorPreferences = prefsDefault.edit();
                editorPreferences.putString("PREFERENCE_CALC_HISTORY_DATA", "");
                // last sync time.
                editorPreferences.putLong("PREFERENCE_CALC_HISTORY_SAVE_DATE", System.currentTimeMillis());
                editorPreferences.apply();
                Logger.d(LOG_TAG1, LOG_TAG2, "History deleted!");
            }

        } catch (Exception e) {Logger.e(LOG_TAG1, LOG_TAG2, e);}
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Replaces the content fragment and closes the drawer if it is open.
     *
     * @param fragment The fragment.
     * @param tag      The fragment tag.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        try {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, tag).commit();

            try {
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, e);
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * Reset the ActionBar and status bar to the default theme.
     */
    public void resetToDefaultTheme() {
        try {
            // ActionBar: 기본 배경으로 복귀
            androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            if (ab != null) {
                android.graphics.drawable.Drawable bgDrawable = androidx.core.content.ContextCompat
                        .getDrawable(this, R.drawable.bg_appbar_3d);
                ab.setBackgroundDrawable(bgDrawable);
            }
            // 상태바: 검은색으로 복귀
            android.view.Window window = getWindow();
            window.setStatusBarColor(android.graphics.Color.BLACK);
            // LIGHT_STATUS_BAR 해제 (아이콘 흰색으로)
            android.view.View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decorView.setSystemUiVisibility(flags);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 액션바 커스텀 뷰에 타이틀을 적용합니다.
     *
     * @param title 액션바에 표시할 타이틀 텍스트
     */
    public void setActionBarTitle(String title) {
        Logger.d(LOG_TAG1, LOG_TAG2,
                MessageFormatter.concat("setActionBarTitle() title : ", title));
        AppCompatTextView titleTextView = abView.findViewById(R.id.acionbar_title);
        titleTextView.setText(title);

        Objects.requireNonNull(getSupportActionBar()).setCustomView(abView);
    }
    // --------------------- 액션바 제목적용하는 메소드 (An End) ---------------------

    /**
     * Checks only the drawer menu item with the given id.
     *
     * @param menuItemId the menu item id to check
     */
    public void setDrawerMenuChecked(int menuItemId) {
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            android.view.Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                item.setChecked(item.getItemId() == menuItemId);
            }
        }
    }

    /**
     * Header views, all assigned in onCreate from the inflated nav header.
     */
    TextView textRemoveAds;
    ImageView imageRemoveAds;
    ImageView imageInfo;
    ImageView imageSetting;

    ImageView imageSearch;
    LinearLayout linearRemoveAds;
    /**
     * Floating hint shown while the drawer list has more items below. It is null when the layout
     * lacks it, and the update methods then return early.
     */
    private View navScrollIndicator;


    /**
     * Lets other screens reach the review helper created in onCreate. It returns null before
     * onCreate runs.
     */
    public InAppReviewHelper getInAppReviewHelper() {
        return inAppReviewHelper;
    }

    // ── 리스너 및 콜백 처리 메소드 ──

    private void onNotificationPermissionResult(Boolean isGranted) {
        if (isGranted) {
            Logger.d(LOG_TAG1, LOG_TAG2, "알림 권한 허용됨");
            // 권한 허용 후 상태 알림 표시
            showStatusbarNotification();
        } else {
            Logger.d(LOG_TAG1, LOG_TAG2, "알림 권한 거부됨");
            android.widget.Toast.makeText(this, getString(com.evlavan.SmartCalculator.R.string.text_perm_denied),
                    Toast.LENGTH_SHORT).show();

            // 권한 거부를 알았으므로 해당 PREFERENCE에 1주 이후로 재확인시간 기록
            SharedPreferences.Editor editorPreferences = prefsDefault.edit();
            editorPreferences.putLong("PREFERENCE_NOTIFICATION_PERMISSION_CHECK_DATE",
                    System.currentTimeMillis() + (7 * 24 * 60 * 60 * 1000L));
            editorPreferences.apply();
        }
    }

    /**
     * The setting is stored as a string with a default of "2" and parsed to an int here. A
     * non-numeric stored value throws NumberFormatException to the caller.
     */
    public void showStatusbarNotification() {
        com.evlavan.SmartCalculator.util.SmartWhoNotificationManager.sendNotificationForNotiLink(
                this,
                Integer.parseInt(
                        prefsDefault.getString("PREFERENCE_STATUSBAR_INTEGRATION", "2")));
    }

    /**
     * Asks before opening the purchase screen that removes the ads.
     *
     * @return true, the menu item is handled
     */
    public boolean showRemoveAdsDialog(Activity activity, boolean cancelable) {
        new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setTitle(R.string.text_inapp_text_title)
                .setMessage(R.string.text_inapp_text_details)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.text_inapp_button_buy, (dialog, which) -> linkRemoveAds())
                .setNegativeButton(R.string.text_inapp_button_cancel, null)
                .show();
        return true;
    }

    /** Opens the consent SDK's privacy options form. */
    public void showPrivacyOptionsForm(Activity activity, GoogleMobileAdsConsentManager consentManager) {
        Logger.d(LOG_TAG1, LOG_TAG2, "showPrivacyOptionsForm() required: " + consentManager.isPrivacyOptionsRequired());
        com.google.android.ump.UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> {
            if (formError != null) {
                Logger.d(LOG_TAG1, LOG_TAG2, "showPrivacyOptionsForm() error: " + formError.getMessage());
            }
        });
    }

    /** Opens the search screen; the chosen screen comes back to the caller's launcher. */
    public void launchSearchActivity(androidx.activity.result.ActivityResultLauncher<Intent> launcher) {
        launcher.launch(new Intent(this, com.evlavan.SmartCalculator.activity.SearchActivity.class));
    }

    /**
     * Closes the drawer and starts search with REQUEST_CODE_SEARCH, so the chosen item comes back
     * through onActivityResult.
     */
    private void onSearchClick(View v) {
        drawer.closeDrawer(GravityCompat.START);
        Intent searchIntent = new Intent(MainActivity.this, com.evlavan.SmartCalculator.activity.SearchActivity.class);
        startActivityForResult(searchIntent, REQUEST_CODE_SEARCH);
    }

    private void onSettingsClick(View v) {
        replaceFragment(new AppSettingsFragment(), "AppSettingsFragment");
    }

    /**
     * Registered under the tag "ProgramInfoFragment", and any lookup by tag must use that string.
     */
    private void onAppInfoClick(View v) {
        replaceFragment(new AppInfoFragment(), "ProgramInfoFragment");
    }

    /**
     * A touch outside the popup dismisses it and is consumed. ACTION_UP calls performClick, and
     * returning false lets the popup handle the touch as usual.
     */
    private boolean onHistoryPopupTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindowHistory.dismiss(); // dismiss the popup window
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        return false;
    }

    private boolean onMemoryPopupTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popupWindowMemory.dismiss(); // dismiss the popup window
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        return false;
    }

    private void onRemoveAdsClick(View v) {
        linkRemoveAds();
    }

    private void onRemoveAdsTextClick(View v) {
        linkRemoveAds();
    }

    private void onRemoveAdsLayoutClick(View v) {
        linkRemoveAds();
    }

    private void onPurchaseStateRefreshed() {
        updateAdManagerWithPurchaseState();
    }

    /**
     * A consent error is only logged, and the ad-request decision below still runs. The analytics
     * consent is updated with the current answer. When ads may be requested, the interstitial is
     * loaded again, because the load started in onCreate came before consent.
     */
    private void onConsentGathered(GoogleMobileAdsConsentManager consentManager, com.google.android.ump.FormError consentError) {
        if (consentError != null) {
            Logger.d(LOG_TAG1, LOG_TAG2, "gatherConsent() 동의 에러: " + consentError.getErrorCode());
        }
        // Google Mobile Ads SDK 광고 요청 가능 여부 확인
        boolean canAds = consentManager.canRequestAds();

        // Firebase Analytics 동의 상태 갱신
        com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager.getInstance(this)
                .updateConsent(canAds, true);
        Logger.d(LOG_TAG1, LOG_TAG2, "gatherConsent() canRequestAds: " + canAds);

        if (canAds) {
            // 동의가 완료되면 전면 광고를 다시 로드 시도
            if (interstitialAdManager != null) {
                interstitialAdManager.loadAd();
                Logger.d(LOG_TAG1, LOG_TAG2, "gatherConsent() 전면광고 재로드 트리거");
            }
        }
    }

    /**
     * Skipped when the helper is missing or the activity is finishing, as can happen when the
     * two-second delay from onResume ends after the user left.
     */
    private void tryInAppReview() {
        if (inAppReviewHelper != null && !isFinishing()) {
            inAppReviewHelper.tryShowInAppReview(this);
        }
    }

    private void openWidgetMenuOnStart(int menuId) {
        openFromWidgetMenuId(menuId);
    }

    // ── Widget menu ID → route to the corresponding fragment menu item ──
    private void openFromWidgetMenuId(int menuId) {
        try {
            if (navigationView == null) return;
            android.view.Menu menu = navigationView.getMenu();
            android.view.MenuItem item = menu.findItem(menuId);
            if (item == null) return;

            // Highlight the NavigationView check
            item.setChecked(true);
            // Reuse the existing menu switching logic (fragment replacement)
            this.onNavigationItemSelected(item);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    // ── 사이드바 카테고리 메뉴 스타일링 (핑크 컬러) ──

    private void styleNavigationCategories() {
        android.view.Menu menu = ((com.google.android.material.navigation.NavigationView) findViewById(
                com.evlavan.SmartCalculator.R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i);

            // If this is a category header
            if (!item.isEnabled()) {
                android.text.SpannableString title = new android.text.SpannableString(item.getTitle());

                // Category text: Pink
                title.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor("#EC4899")),
                        0, title.length(), 0);

                // Category text: Bold
                title.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, title.length(), 0);

                // Category text: slightly smaller font size
                title.setSpan(new android.text.style.RelativeSizeSpan(0.85f), 0, title.length(), 0);

                item.setTitle(title);
            }
        }
    }
}
