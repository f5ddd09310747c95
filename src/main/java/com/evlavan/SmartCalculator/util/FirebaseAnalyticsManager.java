/*
 * Wraps one FirebaseAnalytics instance in a lazily created, process-wide singleton and sends every
 * event through logEvent, which writes a debug log line and then forwards the event. Screen views
 * carry the last theme key given to setCurrentTheme, which is also set as the calculator_theme
 * user property. logScreenViewWithTheme and logThemeChange update that theme themselves.
 * updateConsent switches collection on or off and can be called again whenever consent changes.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app's screen views and events to Firebase Analytics, once analytics consent is given.
 */
public class FirebaseAnalyticsManager {
    private static final String LOG_TAG1 = "FirebaseAnalyticsManager";
    private static final String LOG_TAG2 = "CALC";

    private static FirebaseAnalyticsManager instance;
    private final FirebaseAnalytics firebaseAnalytics;
    private String currentTheme;

    private FirebaseAnalyticsManager(Context context) {
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized FirebaseAnalyticsManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the singleton holds no
            // Activity, and the context passed on later calls is ignored.
            instance = new FirebaseAnalyticsManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Turns collection on or off after the consent result. */
    public void updateConsent(boolean analyticsAllowed, boolean adsAllowed) {
        Logger.d(LOG_TAG1, LOG_TAG2, "updateConsent() analytics: " + analyticsAllowed + ", ads: " + adsAllowed);
        firebaseAnalytics.setAnalyticsCollectionEnabled(analyticsAllowed);
    }

    /** The calculator theme, sent with the next screen views as a user property. */
    public void setCurrentTheme(String themeKey) {
        currentTheme = themeKey;
        firebaseAnalytics.setUserProperty("calculator_theme", themeKey);
    }

    public void logScreenView(String screenName, String screenClass) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName);
        bundle.putString("screen_class", screenClass);
        // Until a theme is set, the screen_view bundle holds only the name and class.
        if (currentTheme != null) {
            bundle.putString("theme", currentTheme);
        }
        logEvent("screen_view", bundle);
    }

    public void logScreenViewWithTheme(String screenName, String screenClass, String themeKey) {
        setCurrentTheme(themeKey);
        logScreenView(screenName, screenClass);
    }

    public void logThemeChange(String oldTheme, String newTheme) {
        Bundle bundle = new Bundle();
        bundle.putString("old_theme", oldTheme);
        bundle.putString("new_theme", newTheme);
        logEvent("theme_change", bundle);
        // The theme_change event is sent before the stored theme moves to newTheme, so screen
        // views logged after it carry the new key.
        setCurrentTheme(newTheme);
    }

    public void logEvent(String eventName, Bundle params) {
        Logger.d(LOG_TAG1, LOG_TAG2, "logEvent() " + eventName);
        firebaseAnalytics.logEvent(eventName, params);
    }
}
