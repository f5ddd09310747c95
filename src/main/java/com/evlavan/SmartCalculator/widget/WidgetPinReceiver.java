/*
 * Logs every broadcast it receives at info level, including the intent, and does nothing else.
 */
package com.evlavan.SmartCalculator.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evlavan.SmartCalculator.util.Logger;

/**
 * 위젯 핀 고정 결과를 수신하는 BroadcastReceiver
 */
public class WidgetPinReceiver extends BroadcastReceiver {

    private static final String LOG_TAG1 = "WidgetPinReceiver";
    private static final String LOG_TAG2 = "CALC";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onReceive(): " + intent);
    }
}
