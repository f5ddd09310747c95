/*
 * Binds a widget's history list: each onGetViewFactory call logs and returns a new
 * WidgetHistoryViewsFactory built from the application context and the incoming intent.
 */
package com.evlavan.SmartCalculator.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.evlavan.SmartCalculator.util.Logger;

public class WidgetHistoryService extends RemoteViewsService {

    private static final String LOG_TAG1 = "WidgetHistoryService";
    private static final String LOG_TAG2 = "CALC";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onGetViewFactory()");
        return new WidgetHistoryViewsFactory(getApplicationContext(), intent);
    }
}
