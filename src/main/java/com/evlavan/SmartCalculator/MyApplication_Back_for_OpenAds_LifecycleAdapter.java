/*
 * Routes process lifecycle events to MyApplication_Back_for_OpenAds. Only a non-onAny ON_START
 * call reaches onMoveToForeground, and when a MethodCallsLogger is supplied the call runs only if
 * approveCall accepts it.
 */
package com.evlavan.SmartCalculator;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MyApplication_Back_for_OpenAds_LifecycleAdapter implements GeneratedAdapter {

    final MyApplication_Back_for_OpenAds target;

    MyApplication_Back_for_OpenAds_LifecycleAdapter(MyApplication_Back_for_OpenAds receiver) {
        this.target = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // onAny dispatches return at once because the target has no handler for every event.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                target.onMoveToForeground();
            }
            return;
        }
    }
}
