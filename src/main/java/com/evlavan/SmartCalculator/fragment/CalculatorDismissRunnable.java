/*
 * Runnable that, when run, hands its stored CalculatorFragment.ConsentCallback to that class's
 * static sendStatusBarNotification, so the call can be deferred to whoever runs it.
 */
package com.evlavan.SmartCalculator.fragment;

/**
 * CalculatorFragment.ConsentCallback.sendStatusBarNotification 을 실행하는 Runnable
 */
public final class CalculatorDismissRunnable implements Runnable {
    public final CalculatorFragment.ConsentCallback fragment;

    public CalculatorDismissRunnable(CalculatorFragment.ConsentCallback fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        CalculatorFragment.ConsentCallback.sendStatusBarNotification(fragment);
    }
}
