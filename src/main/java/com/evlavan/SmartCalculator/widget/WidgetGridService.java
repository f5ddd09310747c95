/*
 * Supplies the cells of a home-screen widget's icon grid from two parallel static arrays: the
 * service hands the host a factory, and the factory turns each position into a cell with an icon
 * and a menu ID. A cell has no click action of its own. It only carries a fill-in intent, which
 * the host merges into the broadcast template that WidgetProvider02 sets on the grid, so taps
 * arrive in WidgetProvider02.onReceive. Because the data never changes, the lifecycle callbacks do
 * nothing and item IDs are plain positions.
 */
package com.evlavan.SmartCalculator.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.evlavan.SmartCalculator.R;

/**
 * 위젯 하단 GridView용 Service
 * RemoteViewsFactory를 통해 아이콘 그리드 데이터 제공
 */
public class WidgetGridService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent, including its widget ID, is not read; each call returns a fresh factory over
        // the same static arrays.
        return new WidgetGridFactory(getApplicationContext());
    }

    /**
     * GridView 데이터 팩토리
     */
    public static class WidgetGridFactory implements RemoteViewsFactory {

        /**
         * Used only for the package name that RemoteViews needs to inflate the cell layout.
         */
        private final Context mContext;

        // 그리드 아이콘 (MENU_IDS와 같은 위치끼리 대응)
        private static final int[] ICONS = {
                R.drawable.ic_calculate_48px,
                R.drawable.ic_functions_48px,
                R.drawable.ic_percent_48px,
                R.drawable.ic_school_48px,
                R.drawable.ic_straighten_48px,
                R.drawable.ic_filter_1_48px,
                R.drawable.ic_palette_48px,
                R.drawable.ic_data_table_48px,
                R.drawable.ic_checkroom_48px,
                R.drawable.ic_real_estate_agent_48px,
                R.drawable.ic_savings_48px,
                R.drawable.ic_account_balance_48px,
                R.drawable.ic_percent_discount_48px,
                R.drawable.ic_local_gas_station_48px,
                R.drawable.ic_restaurant_48px,
                R.drawable.ic_local_mall_48px,
                R.drawable.ic_local_mall_48px,
                R.drawable.ic_calendar_month_48px,
                R.drawable.ic_event_48px,
                R.drawable.ic_nightlight_48px,
                R.drawable.ic_nest_clock_farsight_analog_48px,
                R.drawable.ic_monitor_heart_48px,
                R.drawable.ic_woman_48px
        };

        // 클릭 시 전달되는 drawer 메뉴 ID
        private static final int[] MENU_IDS = {
                R.id.left_main_menu_01,
                R.id.left_main_menu_08,
                R.id.left_main_menu_20,
                R.id.left_main_menu_25,
                R.id.left_main_menu_03,
                R.id.left_main_menu_19,
                R.id.left_main_menu_18,
                R.id.left_main_menu_27,
                R.id.left_main_menu_04,
                R.id.left_main_menu_10,
                R.id.left_main_menu_11,
                R.id.left_main_menu_12,
                R.id.left_main_menu_16,
                R.id.left_main_menu_24,
                R.id.left_main_menu_02,
                R.id.left_main_menu_13,
                R.id.left_main_menu_15,
                R.id.left_main_menu_09,
                R.id.left_main_menu_23,
                R.id.left_main_menu_22,
                R.id.left_main_menu_17,
                R.id.left_main_menu_14,
                R.id.left_main_menu_26
        };

        public WidgetGridFactory(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate() {
            // 데이터 초기화 (현재는 정적 데이터 사용)
        }

        @Override
        public void onDataSetChanged() {
            // 데이터 갱신 시 호출 (현재는 정적 데이터 사용)
        }

        @Override
        public void onDestroy() {
            // 정리할 리소스 없음
        }

        @Override
        public int getCount() {
            // The count comes from MENU_IDS, but getViewAt indexes ICONS by the same position, so
            // both arrays must keep the same length and order (23 entries each); a shorter ICONS
            // would throw ArrayIndexOutOfBoundsException.
            return MENU_IDS.length;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Positions outside the array give null instead of throwing.
            if (position < 0 || position >= MENU_IDS.length) {
                return null;
            }

            RemoteViews view = new RemoteViews(mContext.getPackageName(),
                    R.layout.widget_grid_item);

            // 아이콘 설정
            view.setImageViewResource(R.id.widget_grid_icon, ICONS[position]);

            // 아이콘 틴트 적용
            view.setInt(R.id.widget_grid_icon, "setColorFilter", ICON_TINT_COLOR);

            // 클릭 시 Fill-In Intent (PendingIntent 템플릿에 채워짐)
            Intent fillInIntent = new Intent();
            // The key must match the one WidgetProvider02.onReceive reads; if they differ, every
            // click arrives as -1 and is ignored. Example: position 4 shows ic_straighten_48px and
            // sends R.id.left_main_menu_03.
            fillInIntent.putExtra("EXTRA_WIDGET_MENU_ID", MENU_IDS[position]);
            // Bound to the cell's root view, so a tap anywhere on the cell fires it.
            view.setOnClickFillInIntent(R.id.widget_grid_item_root, fillInIntent);

            return view;
        }

        @Override
        public RemoteViews getLoadingView() {
            return null; // 기본 로딩 뷰 사용
        }

        @Override
        public int getViewTypeCount() {
            return 1; // 모든 아이템이 동일 레이아웃
        }

        @Override
        public long getItemId(int position) {
            return position; // 아이템 ID는 위치로 대체
        }

        @Override
        public boolean hasStableIds() {
            // Position-based IDs stay valid only while the arrays are not reordered under a
            // showing widget.
            return true; // 위치가 바뀌지 않으므로 stable
        }

        /**
         * Opaque white, passed to the ImageView's setColorFilter so every icon is drawn in the
         * same colour.
         */
        private static final int ICON_TINT_COLOR = 0xFFFFFFFF;
    }
}
