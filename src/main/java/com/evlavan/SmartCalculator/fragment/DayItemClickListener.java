/*
 * Sends a click on a calendar day view back to the adapter. Kind 0 calls onDayItemClicked and any
 * other kind calls onOtherMonthDayClicked, each with the stored day item and the clicked view.
 */
package com.evlavan.SmartCalculator.fragment;

import android.view.View;

public final class DayItemClickListener implements View.OnClickListener {
    public final int kind;
    public final LunarCalendarFragment.CalendarAdapter adapter;
    public final LunarCalendarFragment.CalendarAdapter.DayItem item;

    public DayItemClickListener(LunarCalendarFragment.CalendarAdapter adapter, LunarCalendarFragment.CalendarAdapter.DayItem item, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override public final void onClick(View view) {
        // The kind fixed at construction picks the handler, so one listener class covers both day
        // roles.
        switch (kind) {
            case 0: adapter.onDayItemClicked(item, view); break;
            default: adapter.onOtherMonthDayClicked(item, view); break;
        }
    }
}
