/*
 * Drives a home-screen widget that shows a grid of calculator menu icons. updateWidget builds one
 * widget's layout: the header, image and title each open MainActivity, the grid is bound to
 * WidgetGridService, and a broadcast template sends grid taps back to this provider. onReceive
 * turns a tapped cell's menu ID into an explicit MainActivity launch, and requestUpdate lets other
 * code redraw every placed instance.
 */
package com.evlavan.SmartCalculator.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.Logger;

/**
 * 위젯 - 계산기 메뉴
 * 상단 헤더/이미지/타이틀 클릭 시 앱 열기, 중앙 GridView
 * 아이콘 클릭 시 MainActivity로 이동하며 해당 메뉴 ID 전달
 */
public class WidgetProvider02 extends AppWidgetProvider {

    private static final String LOG_TAG1 = "WidgetProvider02";
    private static final String LOG_TAG2 = "CALC";

    private void bindOpenMain(Context context, RemoteViews views, int viewId, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // 🔥 핵심 1: viewId 기반 고유 action
        intent.setAction("com.evlavan.SmartCalculator.WIDGET_HEADER_CLICK." + viewId);

        // 🔥 핵심 2: viewId 기반 고유 data
        intent.setData(Uri.parse("smartcalc://widget/header/" + viewId));
        // The action, data URI and request code all differ per view, so the three header
        // PendingIntents stay distinct. Immutable is enough because nothing is filled into them.
        int flags = PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pi = PendingIntent.getActivity(
                context, requestCode, intent, flags
        );

        // 🔥 핵심 3: viewId에 클릭 연결
        views.setOnClickPendingIntent(viewId, pi);
    }


    /**
     * 외부에서 위젯 업데이트 요청
     */
    public static void requestUpdate(Context ctx) {
        Logger.i(LOG_TAG1, LOG_TAG2, "requestUpdate()");
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        ComponentName widgetComponent = new ComponentName(ctx, WidgetProvider02.class);
        int[] widgetIds = mgr.getAppWidgetIds(widgetComponent);

        // With no placed widgets, nothing is notified; otherwise a throwaway provider instance is
        // created just to reuse onUpdate for all IDs.
        if (widgetIds != null && widgetIds.length > 0) {
            // GridView 데이터 새로고침
            mgr.notifyAppWidgetViewDataChanged(widgetIds, R.id.widget_grid);
            // 전체 위젯 업데이트
            new WidgetProvider02().onUpdate(ctx, mgr, widgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onUpdate()");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * 위젯 UI 업데이트
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Each call starts from a fresh RemoteViews that updateAppWidget uses to replace the whole
        // layout, so every binding must be set here each time.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout02);
        // 1. 헤더 + 이미지 + 타이틀 클릭 → 앱 열기
        bindOpenMain(context, views, R.id.widget_header, 9001);
        bindOpenMain(context, views, R.id.widget_image, 9002);
        bindOpenMain(context, views, R.id.widget_title, 9003);

        // 2. GridView 어댑터 설정
        Intent gridServiceIntent = new Intent(context, WidgetGridService.class);
        gridServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Using the intent's own URI as its data makes the service intents for different widget
        // IDs unequal, since intent equality ignores extras.
        gridServiceIntent.setData(Uri.parse(gridServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_grid, gridServiceIntent);
        views.setEmptyView(R.id.widget_grid, android.R.id.empty); // 빈 화면 처리 추가

        // 3. GridView 아이템 클릭 템플릿 (Fill-In Intent 방식)
        Intent clickIntent = new Intent(context, WidgetProvider02.class);
        clickIntent.setAction("com.evlavan.SmartCalculator.ACTION_WIDGET_GRID_CLICK");
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The same URI step keeps each widget's template distinct, so FLAG_UPDATE_CURRENT on
        // another widget's template cannot overwrite this widget ID extra.
        clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
        
        // Android 12+ 대응: FLAG_MUTABLE 필수 (Fill-In Intent 사용 시)
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(
                context,
                0,
                clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        // Being mutable is what lets each cell's EXTRA_WIDGET_MENU_ID be merged in; without it,
        // clicks would arrive without a menu ID.
        views.setPendingIntentTemplate(R.id.widget_grid, clickPendingIntentTemplate);


        // 4. 위젯 업데이트
        appWidgetManager.updateAppWidget(appWidgetId, views);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts, such as APPWIDGET_UPDATE to onUpdate;
        // the custom grid action falls through to the check below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        Logger.i(LOG_TAG1, LOG_TAG2, "onReceive() action=" + action);

        // 그리드 아이템 클릭 처리
        if ("com.evlavan.SmartCalculator.ACTION_WIDGET_GRID_CLICK".equals(action)) {
            int menuId = intent.getIntExtra("EXTRA_WIDGET_MENU_ID", -1);
            Logger.i(LOG_TAG1, LOG_TAG2, "Grid item clicked, menuId=" + menuId);

            if (menuId != -1) {
                // MainActivity 실행 (Explicit Intent 방식)
                Intent launchIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is needed because the start comes from a receiver context, not from an
                // Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Action을 설정하여 MainActivity에서 처리 가능하게 함
                launchIntent.setAction("com.evlavan.SmartCalculator.WIDGET_CLICK." + menuId);
                // The per-menu action and data keep each launch intent distinct. For the first
                // cell, the action ends with the value of R.id.left_main_menu_01.
                launchIntent.setData(Uri.parse("smartcalc://widget/open/" + menuId));
                launchIntent.putExtra("EXTRA_WIDGET_MENU_ID", menuId);
                context.startActivity(launchIntent);
            }
        }
    }

}
