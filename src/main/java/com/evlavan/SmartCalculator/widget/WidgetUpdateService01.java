/*
 * A started service that only logs: each start command records the current hour and minute as a
 * number next to a localized time, and binding is refused.
 */
package com.evlavan.SmartCalculator.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evlavan.SmartCalculator.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WidgetUpdateService01 extends Service { // Service 클래스를 상속(extends)받아 서비스로 만듭니다.

    private static final String LOG_TAG1 = "WidgetUpdateService01";
    private static final String LOG_TAG2 = "CALC";

    private final SimpleDateFormat format = (SimpleDateFormat) DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onStartCommand()");

        // Parsing "HHmm" as an int drops leading zeros: 14:05 becomes 1405 and 00:07 becomes 7.
        int curTime = Integer.parseInt(new SimpleDateFormat("HHmm", Locale.KOREA).format(new Date()));

        Logger.i(LOG_TAG1, LOG_TAG2, new StringBuilder("Onstart: ").append(curTime).append(" ... ").append(format.format(new Date())).toString());

        // 종료된 뒤 다시 실행되지 않도록 START_NOT_STICKY를 반환합니다.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onBind()");
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

}
