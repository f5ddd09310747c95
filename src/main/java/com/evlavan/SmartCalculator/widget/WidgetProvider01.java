package com.evlavan.SmartCalculator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.Logger;

public class WidgetProvider01 extends AppWidgetProvider {

    private static final String LOG_TAG1 = "WidgetProvider01";
    private static final String LOG_TAG2 = "CALC";

    // 새로고침 아이콘 표시 시간 (2초)
    private static final int REFRESH_ANIMATION_DURATION_MS = 2000;

    /**
     * 지연 콜백에서 사용하기 위한 static wrapper 메서드
     * WidgetProvider01의 인스턴스 메서드를 호출
     */
    public static void completeRefresh(WidgetProvider01 provider,
                                        Context context,
                                        AppWidgetManager appWidgetManager,
                                        int widgetId) {
        // Delegates to the private finishRefresh so the delayed lambda can reach it.
        provider.finishRefresh(context, appWidgetManager, widgetId);
    }

    /**
     * PendingIntent 생성 헬퍼 (API 31+ 대응)
     * getBroadcast / getActivity 모두 처리
     */
    private PendingIntent createPendingIntent(Context context, int requestCode, Intent intent) {
        int flags;
        // From Android 12 on, a flag stating mutability is required. Mutable is used so list
        // fill-in intents can merge into the template.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Verify if the intent targets the Activity
        if (intent.getComponent() != null &&
            intent.getComponent().getClassName().contains("MainActivity")) {
            return PendingIntent.getActivity(context, requestCode, intent, flags);
        } else {
            // Otherwise deliver as a broadcast
            return PendingIntent.getBroadcast(context, requestCode, intent, flags);
        }
    }

    /**
     * 새로고침 버튼 클릭 시 처리
     * 모든 위젯의 아이콘을 전환하고 ListView 데이터를 갱신
     */
    private void handleRefresh(Context context) {
        Logger.d(LOG_TAG1, LOG_TAG2, "handleRefresh()");
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider01.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Refreshes every instance of this provider, not only the one tapped.
        for (int widgetId : allWidgetIds) {
            Logger.d(LOG_TAG1, LOG_TAG2, "Refreshing widget: " + widgetId);

            // 새로고침 버튼 아이콘 변경 (시각적 피드백)
            updateWidgetContent(context, appWidgetManager, widgetId, true);

            // ListView 데이터 갱신 (이건 Service 호출을 유발함)
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_history_list);

            // 애니메이션 효과를 위한 지연 및 아이콘 복구
            final int finalId = widgetId;
            // Posted on the main looper. After 2000 ms the default icon returns through a second
            // full updateAppWidget for that widget.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // 이미 업데이트가 완료된 상태이므로 UI만 복구
                completeRefresh(WidgetProvider01.this, context, appWidgetManager, finalId);
            }, REFRESH_ANIMATION_DURATION_MS);
        }
    }

    /**
     * 새로고침 완료 후 기본 아이콘으로 복구
     * handleRefresh의 지연 콜백에서 사용
     */
    private void finishRefresh(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        updateWidgetContent(context, appWidgetManager, widgetId, false);
        Logger.d(LOG_TAG1, LOG_TAG2, "Refresh completed for widget: " + widgetId);
    }

    /**
     * UI 갱신 담당 메서드
     * @param isRefreshing true이면 새로고침 아이콘, false이면 기본 autorenew 아이콘
     */
    private void updateWidgetContent(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean isRefreshing) {
        Logger.d(LOG_TAG1, LOG_TAG2, "updateWidgetContent() - widgetId: " + appWidgetId + ", refreshing: " + isRefreshing);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout01);

        // Service에 전달할 Intent 설정 (ListView용)
        Intent serviceIntent = new Intent(context, WidgetHistoryService.class);
        // The widget id is also folded into the data URI below. Intents that differ only in extras
        // count as equal, so without it all widgets would share one adapter.
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Intent URI 고유화 (동일 Intent 재사용 버그 방지)
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // ListView와 RemoteViewsService 연결
        views.setRemoteAdapter(R.id.widget_history_list, serviceIntent);

        // 새로고침 버튼 클릭 이벤트
        Intent refreshIntent = new Intent(context, WidgetProvider01.class);
        // Must match the action checked in onReceive.
        refreshIntent.setAction("com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH");
        // Request code 0 is also used by the list template, but that one is an activity
        // PendingIntent and this one a broadcast, so they stay separate.
        PendingIntent refreshPendingIntent = createPendingIntent(context, 0, refreshIntent);
        views.setOnClickPendingIntent(R.id.widget_refresh_button, refreshPendingIntent);

        // ListView 아이템 클릭을 위한 Template 설정
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Template for list rows: opens the calculator. Each row's fill-in adds the expression and
        // its result as INTENT_VAL.
        clickIntent.putExtra("EXTRA_WIDGET_MENU_ID", R.id.left_main_menu_01);
        PendingIntent clickPendingIntentTemplate = createPendingIntent(context, 0, clickIntent);
        views.setPendingIntentTemplate(R.id.widget_history_list, clickPendingIntentTemplate);

        // 이미지 버튼 클릭 시 메인액티비티 실행
        Intent imageClickIntent = new Intent(context, MainActivity.class);
        imageClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The three MainActivity intents are otherwise identical, so distinct request codes (0, 1,
        // 2) keep them from replacing each other.
        PendingIntent imagePendingIntent = createPendingIntent(context, 1, imageClickIntent);
        views.setOnClickPendingIntent(R.id.widget_image, imagePendingIntent);

        // 타이틀 텍스트 클릭 시 메인액티비티 실행
        Intent titleClickIntent = new Intent(context, MainActivity.class);
        titleClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent titlePendingIntent = createPendingIntent(context, 2, titleClickIntent);
        views.setOnClickPendingIntent(R.id.widget_title, titlePendingIntent);

        // 새로고침 상태에 따라 아이콘 변경
        if (isRefreshing) {
            views.setImageViewResource(R.id.widget_refresh_button, R.drawable.ic_cached_24px);
        } else {
            views.setImageViewResource(R.id.widget_refresh_button, R.drawable.ic_autorenew_24px);
        }

        // 위젯 업데이트
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Logger.d(LOG_TAG1, LOG_TAG2, "updateWidgetContent() - completed for widgetId: " + appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass turns standard widget broadcasts into onUpdate and similar calls. The
        // custom refresh action is handled after it.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Logger.d(LOG_TAG1, LOG_TAG2, "onReceive() - action: " + action);

        if ("com.evlavan.SmartCalculator.ACTION_WIDGET_REFRESH".equals(action)) {
            handleRefresh(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onUpdate() - widgetIds: " + appWidgetIds.length);
        // 각 위젯 업데이트
        for (int appWidgetId : appWidgetIds) {
            // Each widget gets a full rebuild with the default refresh icon.
            updateWidgetContent(context, appWidgetManager, appWidgetId, false);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
