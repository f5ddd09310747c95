/*
 * Appends one consent-manager flag to a caller's log builder and returns the whole text. The flag
 * is either whether ads may be requested or whether privacy options are required. The caller's
 * builder is changed too.
 */
package unnamed;

import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;

/**
 * Appends a consent state to a log message.
 */
public final class ConsentInfoHelper {

    private ConsentInfoHelper() {
    }

    public static String canRequestAds(GoogleMobileAdsConsentManager manager, StringBuilder message) {
        return message.append(manager.canRequestAds()).toString();
    }

    public static String isPrivacyOptionsRequired(GoogleMobileAdsConsentManager manager, StringBuilder message) {
        return message.append(manager.isPrivacyOptionsRequired()).toString();
    }
}
