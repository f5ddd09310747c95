/*
 * Consent-form dismissal listener that passes the FormError, if any, to one of two static
 * handlers, chosen by the integer given at construction.
 */
package com.evlavan.SmartCalculator.fragment;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

/**
 * ConsentForm 닫힘 리스너
 * kind=0: AppSettingsFragment 쪽 처리, 그 외: CalculatorFragment 쪽 처리
 */
public final class ConsentDismissedListener implements ConsentForm.OnConsentFormDismissedListener {
    public final int kind;

    public ConsentDismissedListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onConsentFormDismissed(FormError formError) {
        // Only 0 selects the AppSettingsFragment handler; every other value, negatives included,
        // goes to the CalculatorFragment handler.
        switch (kind) {
            case 0:
                AppSettingsFragment.ConsentCallback.handlePrivacyFormError(formError);
                break;
            default:
                CalculatorFragment.ConsentCallback.onPrivacyOptionsFormDismissed(formError);
                break;
        }
    }
}
