package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Gathers the user's ad consent through the User Messaging Platform, once per process.
 */
public class GoogleMobileAdsConsentManager {
    private static final String LOG_TAG1 = "GoogleMobileAdsConsentManager";
    private static final String LOG_TAG2 = "CALC";

    private static GoogleMobileAdsConsentManager instance;
    private final ConsentInformation consentInformation;

    /**
     * Told once consent gathering has ended; formError is null when it ended without an error.
     */
    public interface OnConsentGatheringCompleteListener {
        void consentGatheringComplete(FormError formError);
    }

    private GoogleMobileAdsConsentManager(Context context) {
        this.consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public static synchronized GoogleMobileAdsConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleMobileAdsConsentManager(context.getApplicationContext());
        }
        return instance;
    }

    /** True once consent allows ad requests. */
    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    /** True when the privacy options entry point must be shown. */
    public boolean isPrivacyOptionsRequired() {
        return consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * True when GDPR applies to this user, as the consent SDK records it under the IAB TCF key
     * IABTCF_gdprApplies (1) in the default preferences.
     */
    public boolean isGDPR(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    /**
     * Updates the consent information and shows the consent form when one is required.
     */
    public void gatherConsent(Activity activity, OnConsentGatheringCompleteListener listener) {
        consentInformation.requestConsentInfoUpdate(
                activity,
                new ConsentRequestParameters.Builder().build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity, listener::consentGatheringComplete),
                formError -> {
                    Logger.w(LOG_TAG1, LOG_TAG2, "gatherConsent() error: " + formError.getMessage());
                    listener.consentGatheringComplete(formError);
                });
    }
}
