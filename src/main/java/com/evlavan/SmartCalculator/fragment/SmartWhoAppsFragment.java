/*
 * Shows a scrollable list of other apps, each row with its icon, name, description, an installed
 * or install badge and a chevron, and opens an app or its store page on tap. onCreateView inflates
 * the layout, calls createAppList to build every row in code, and wires the bottom button to a
 * developer page. Row text and icons come from resource names in the static table, resolved once
 * per process into sResourceIdCache by ensureResourceCache before the rows read it. onResume
 * records a screen view and sets the activity title each time the screen comes back.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;

/**
 * Holds no instance state; every row is built from the static table and the per-process ID cache.
 */
public class SmartWhoAppsFragment extends Fragment {
    private static final String LOG_TAG1 = "SmartWhoAppsFragment";
    private static final String LOG_TAG2 = "CALC";

    /**
     * 앱 정보 배열
     * [0] = 앱 이름 리소스 이름
     * [1] = 패키지 이름
     * [2] = drawable 아이콘 리소스 이름
     * [3] = 앱 설명 리소스 이름
     */
    private static final String[][] SMARTWHO_APPS = {
        {"text_appname_all_currency_converter", "com.smartwho.SmartAllCurrencyConverter", "appicon_all_currency_converter", "text_appdesc_all_currency_converter"},
        {"text_appname_magnetic_field_meter", "com.smartwho.smartmetaldetector", "appicon_magnetic_field_meter", "text_appdesc_magnetic_field_meter"},
        {"text_appname_noise_meter", "com.smartwho.smartsoundmeter", "appicon_noise_meter", "text_appdesc_noise_meter"},
        {"text_appname_police_siren", "com.example.PoliceSiren", "appicon_police_siren", "text_appdesc_police_siren"},
        {"text_appname_smart_app_manager", "com.example.SmartUninstaller", "appicon_smart_app_manager", "text_appdesc_smart_app_manager"},
        {"text_appname_smart_brain", "com.smartwho.smartbrain", "appicon_smart_brain", "text_appdesc_smart_brain"},
        {"text_appname_smart_calculator", "com.example.SmartCalculator", "appicon_smart_calculator", "text_appdesc_smart_calculator"},
        {"text_appname_smart_distance", "com.smartwho.smartdistance", "appicon_smart_distance", "text_appdesc_smart_distance"},
        {"text_appname_smart_file_manager", "com.smartwho.SmartFileManager", "appicon_smart_file_manager", "text_appdesc_smart_file_manager"},
        {"text_appname_smart_gps", "com.smartwho.gpsset", "appicon_smart_gps", "text_appdesc_smart_gps"},
        {"text_appname_smart_heart_rate", "com.smartwho.smartheart", "appicon_smart_heart_rate", "text_appdesc_smart_heart_rate"},
        {"text_appname_smart_notes", "com.example.SmartNotepad", "appicon_smart_notes", "text_appdesc_smart_notes"},
        {"text_appname_smart_password_manager", "com.smartwho.smartpassword", "appicon_smart_password_manager", "text_appdesc_smart_password_manager"},
        {"text_appname_smart_quick_settings", "com.smartwho.SmartQuickSettings", "appicon_smart_quick_settings", "text_appdesc_smart_quick_settings"},
        {"text_appname_smart_scanner", "com.smartwho.scanner", "appicon_smart_scanner", "text_appdesc_smart_scanner"},
        {"text_appname_smart_translator", "com.example.GGTranslate", "appicon_smart_translator", "text_appdesc_smart_translator"},
        {"text_appname_smart_travel", "com.smartwho.traveler", "appicon_smart_travel", "text_appdesc_smart_travel"},
        {"text_appname_special_day_reminder", "com.smartwho.smartdday", "appicon_special_day_reminder", "text_appdesc_special_day_reminder"},
        {"text_appname_vibration_meter", "com.smartwho.vibrationmeter", "appicon_vibration_meter", "text_appdesc_vibration_meter"}
    };

    // 리소스 ID 캐시 (static으로 앱 프로세스 내 1회만 로드)
    private static int[][] sResourceIdCache = null;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");

        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // passing container still lets the root's layout params resolve.
        View v = inflater.inflate(R.layout.fragment_smartwho_apps, container, false);

        // LinearLayout에 직접 앱 아이템을 추가
        LinearLayout layoutAppList = v.findViewById(R.id.layout_app_list);
        // A layout without the list container still shows, just without rows.
        if (layoutAppList != null) {
            createAppList(layoutAppList);
        }

        // 개발자 스토어 버튼
        View btnMore = v.findViewById(R.id.btn_all_smartwho);
        if (btnMore != null) {
            btnMore.setOnClickListener(view -> openSmartWhoStore());
        }

        return v;
    }

    /**
     * 앱 아이템 행들을 동적으로 생성하여 LinearLayout에 추가
     * 구분선과 배지, 아이콘 등 모든 UI 요소를 코드로 구성합니다.
     */
    private void createAppList(LinearLayout container) {
        // Returns early when the fragment is detached, because getString and requireContext below
        // would throw.
        if (container == null) return;
        Context context = getContext();
        if (context == null) return;

        // Pixels per dp, used to turn dp sizes into pixels; for example 12 dp at density 2.625
        // gives 31.5, truncated to 31 by the int cast.
        float density = getResources().getDisplayMetrics().density;
        // Must run before the loop because the loop indexes sResourceIdCache directly.
        ensureResourceCache(getResources(), requireContext().getPackageName());

        for (int i = 0; i < SMARTWHO_APPS.length; i++) {
            String[] appInfo = SMARTWHO_APPS[i];

            String appName = appInfo[0];
            String packageName = appInfo[1];
            // Cache row i matches table row i, but its columns are ordered name, description,
            // icon, unlike the table's name, package, icon, description.
            int[] ids = sResourceIdCache[i];
            int resNameId = ids[0];
            int resDescId = ids[1];
            int iconId = ids[2];
            // getIdentifier returns 0 for a missing resource, so the raw resource key is shown as
            // the name in that case.
            if (resNameId != 0) {
                appName = getString(resNameId);
            }
            // An empty description makes the second TextView be skipped below, so the row shows a
            // single line.
            String displayDesc = "";
            if (resDescId != 0) {
                displayDesc = getString(resDescId);
            }
            // 설치 여부 확인
            boolean isInstalled = isAppInstalled(packageName);

            // === 행 레이아웃 ===
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_app_item_ripple);
            row.setClickable(true);
            row.setFocusable(true);
            int paddingVertical = (int) (12 * density);
            row.setPadding(0, paddingVertical, 0, paddingVertical);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            // --- 앱 아이콘 ---
            ImageView icon = new ImageView(getContext());
            if (iconId != 0) {
                icon.setImageResource(iconId);
            } else {
                icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            int iconSize = (int) (40 * density);
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconLp.setMarginEnd((int) (10 * density));
            icon.setLayoutParams(iconLp);

            // --- 텍스트 영역 (이름 + 설명) ---
            LinearLayout textContainer = new LinearLayout(getContext());
            textContainer.setOrientation(LinearLayout.VERTICAL);
            textContainer.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 gives the text whatever the icon, badge and arrow leave, so
            // long text is cut with an ellipsis instead of pushing the badge off screen.
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textContainer.setLayoutParams(textLp);

            // 앱 이름
            TextView tvName = new TextView(getContext());
            tvName.setText(appName);
            tvName.setTextSize(14);
            tvName.setMaxLines(1);
            tvName.setEllipsize(android.text.TextUtils.TruncateAt.END);
            tvName.setTextColor(ContextCompat.getColor(requireContext(), R.color.settings_text_primary));
            textContainer.addView(tvName);

            // 앱 설명
            if (!displayDesc.isEmpty()) {
                TextView tvDesc = new TextView(getContext());
                tvDesc.setText(displayDesc);
                tvDesc.setTextSize(12);
                tvDesc.setMaxLines(1);
                tvDesc.setEllipsize(android.text.TextUtils.TruncateAt.END);
                tvDesc.setTextColor(ContextCompat.getColor(requireContext(), R.color.settings_text_hint));
                LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                descLp.topMargin = (int) (2 * density);
                tvDesc.setLayoutParams(descLp);
                textContainer.addView(tvDesc);
            }

            // --- 설치 배지 ---
            TextView tvBadge = new TextView(getContext());
            tvBadge.setTextSize(11);
            tvBadge.setTypeface(null, Typeface.BOLD);
            int badgePaddingH = (int) (6 * density);
            int badgePaddingV = (int) (4 * density);
            tvBadge.setPadding(badgePaddingH, badgePaddingV, badgePaddingH, badgePaddingV);

            // The badge text, colour and background follow the install state read above.
            if (isInstalled) {
                // 설치됨 배지
                tvBadge.setText(getString(R.string.text_installed));
                tvBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.settings_badge_installed));
                tvBadge.setBackgroundResource(R.drawable.bg_badge_installed);
            } else {
                // 설치 배지
                tvBadge.setText(getString(R.string.text_install));
                tvBadge.setTextColor(ContextCompat.getColor(requireContext(), R.color.settings_badge_install));
                tvBadge.setBackgroundResource(R.drawable.bg_badge_install);
            }

            // --- 화살표 아이콘 ---
            ImageView arrow = new ImageView(getContext());
            arrow.setImageResource(R.drawable.ic_chevron_right_24);
            arrow.setColorFilter(ContextCompat.getColor(requireContext(), R.color.settings_arrow));
            int arrowSize = (int) (18 * density);
            LinearLayout.LayoutParams arrowLp = new LinearLayout.LayoutParams(arrowSize, arrowSize);
            // Reuses the badge's horizontal padding as the gap between badge and arrow.
            arrowLp.setMarginStart(badgePaddingH);
            arrow.setLayoutParams(arrowLp);

            // --- 행에 조립 ---
            row.addView(icon);
            row.addView(textContainer);
            row.addView(tvBadge);
            row.addView(arrow);

            // Per-row copies captured by the click lambda, so each row acts on its own package and
            // status.
            final boolean finalIsInstalled = isInstalled;
            final String finalPackageName = packageName;
            row.setOnClickListener(v -> {
                // An installed package can still have no launcher activity, in which case
                // getLaunchIntentForPackage returns null and the store page is opened instead.
                if (finalIsInstalled) {
                    // 설치 앱은 런처로 실행
                    Intent launchIntent = requireContext().getPackageManager().getLaunchIntentForPackage(finalPackageName);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    } else {
                        openAppInStore(finalPackageName);
                    }
                } else {
                    // 미설치 앱은 스토어로 이동
                    openAppInStore(finalPackageName);
                }
            });

            container.addView(row);

            // --- 마지막 항목 이후에는 구분선 없음 ---
            if (i < SMARTWHO_APPS.length - 1) {
                View divider = new View(getContext());
                divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.settings_divider));
                int dividerHeight = (int) (1 * density);
                LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight);
                // The start margin keeps the divider clear of the icon column (40 dp icon plus 10
                // dp gap).
                dividerLp.setMarginStart((int) (52 * density));
                divider.setLayoutParams(dividerLp);
                container.addView(divider);
            }
        }
    }

    /**
     * 리소스 ID 캐시 초기화 (앱 프로세스 내 1회만 실행)
     */
    private static synchronized void ensureResourceCache(Resources res, String packageName) {
        // Synchronized with this early return, so only the first caller in the process builds the
        // table and later calls reuse it.
        if (sResourceIdCache != null) return;  // 이미 초기화됨
        
        sResourceIdCache = new int[SMARTWHO_APPS.length][3];
        for (int i = 0; i < SMARTWHO_APPS.length; i++) {
            String[] appInfo = SMARTWHO_APPS[i];
            // Each lookup yields 0 when the name is absent; callers treat 0 as "use the fallback".
            sResourceIdCache[i][0] = res.getIdentifier(appInfo[0], "string", packageName);
            sResourceIdCache[i][1] = res.getIdentifier(appInfo[3], "string", packageName);
            sResourceIdCache[i][2] = res.getIdentifier(appInfo[2], "drawable", packageName);
        }
    }

    /**
     * 앱 설치 여부 확인 함수
     * PackageManager를 사용하여 지정된 패키지가 설치되어 있는지 확인합니다.
     *
     * @param packageName 확인할 앱의 패키지 이름
     * @return true: 설치됨, false: 설치되지 않음
     */
    private boolean isAppInstalled(String packageName) {
        try {
            // Flags 0 asks only for basic package info; the call's success alone means installed.
            requireContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package throws NameNotFoundException, which is mapped to false.
            return false;
        }
    }

    /**
     * 앱 스토어에서 앱 페이지를 여는 함수
     * Google Play 스토어 앱이 있으면 마켓으로, 없으면 웹 브라우저로 엽니다.
     *
     * @param packageName 열고자 하는 앱의 패키지 이름
     */
    private void openAppInStore(String packageName) {
        // The market: scheme is handled by a store app if one is present; the https URL is kept as
        // the second choice.
        String m = "market://details?id=" + packageName;  // Google Play 스토어 URI
        String g = "https://play.google.com/store/apps/details?id=" + packageName;  // 웹 URL

        try {
            // Google Play 스토어 앱으로 열기 시도
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(marketIntent);
        } catch (Exception s) {
            try {
                // 스토어 앱이 없으면 웹 브라우저로 열기
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(g)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(webIntent);
            } catch (Exception x) {
                // 웹 브라우저도 없으면 오류 메시지 표시
                CommonUtils.safeToast(getContext(), R.string.text_market_link_error, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 개발자 스토어 버튼 클릭 시
     * 개발자 스토어 페이지를 엽니다.
     * 열 수 없으면 오류 메시지를 표시합니다.
     */
    private void openSmartWhoStore() {
        // Only a web URL is tried here, so there is a single fallback: the toast below.
        String g = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";  // 웹 URL

        try {
            // 스토어 페이지 열기 시도
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(g)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(webIntent);
        } catch (Exception x) {
            // 열 수 없으면 오류 메시지 표시
            Toast.makeText(getContext(), R.string.text_market_link_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // The list is not rebuilt on resume; only analytics and the title are refreshed.
        super.onResume();
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");

        // 화면 뷰 이벤트 - Firebase Analytics 화면 추적
        try {
            // Wrapped separately so an analytics failure is only logged and the title below is
            // still set.
            FirebaseAnalyticsManager analyticsManager = FirebaseAnalyticsManager.getInstance(requireContext());
            analyticsManager.logScreenView("CALC_SmartWhoAppsFragment", "CALC_SmartWhoAppsFragment");

        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        try {
            // The title is set only when hosted by MainActivity, so requireActivity is cast only
            // after that check.
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) requireActivity();
                mainActivity.setActionBarTitle(getString(R.string.text_menu_smartwho_apps));
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

}
