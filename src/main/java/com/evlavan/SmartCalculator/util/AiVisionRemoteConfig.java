package com.evlavan.SmartCalculator.util;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Remote Config bootstrap for the AI-VISION feature.
 *
 * <p>The only remote key used here is the emergency brake
 * (<code>{@value #KEY_EMERGENCY_BRAKE}</code>), which defaults to false.</p>
 */
public final class AiVisionRemoteConfig {

    private static final String LOG_TAG1 = "AiVisionRemoteConfig";
    private static final String LOG_TAG2 = "CALC";

    /** Emergency brake \u2014 defaults to <b>false</b>. */
    private static final String KEY_EMERGENCY_BRAKE = "ai_vision_emergency_brake";

    private AiVisionRemoteConfig() {}

    /**
     * Initialize Remote Config. Fetch is kicked off asynchronously; until it
     * completes, the defaults are used.
     */
    public static void init() {
        try {
            FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
            // Fetched values are reused for at least 3600 s (one hour) before another fetch goes
            // to the server.
            rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build());

            // Until a fetch is activated, the brake reads as false, so AI-VISION stays enabled.
            Map<String, Object> defaults = new HashMap<>();
            defaults.put(KEY_EMERGENCY_BRAKE, false);
            rc.setDefaultsAsync(defaults);

            // Non-blocking: isEmergencyBrakeOn() returns the default until this completes.
            rc.fetchAndActivate().addOnCompleteListener(AiVisionRemoteConfig::onFetchComplete);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "init() failed", e);
        }
    }

    /** Emergency brake \u2014 if true, AI-VISION must be disabled. */
    public static boolean isEmergencyBrakeOn() {
        try {
            return FirebaseRemoteConfig.getInstance().getBoolean(KEY_EMERGENCY_BRAKE);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "isEmergencyBrakeOn() failed", e);
            // If Remote Config can't be read, the brake counts as off.
            return false;
        }
    }

    private static void onFetchComplete(Task<Boolean> task) {
        if (task.isSuccessful()) {
            // The result is true only when new values were activated; a null result counts as
            // false.
            boolean updated = Boolean.TRUE.equals(task.getResult());
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "fetchAndActivate() \u2014 updated: " + updated +
                    ", brake: " + isEmergencyBrakeOn());
        } else {
            Throwable err = task.getException();
            Logger.e(LOG_TAG1, LOG_TAG2,
                    "fetchAndActivate() failed: " + (err != null ? err.getMessage() : "unknown"));
        }
    }
}
