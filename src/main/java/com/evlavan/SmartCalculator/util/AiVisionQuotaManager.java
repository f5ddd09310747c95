package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Tracks the daily use limit for the AI-VISION feature.
 *
 * <h3>Tier policy</h3>
 * <ul>
 *   <li><b>Free:</b> 5 uses/day</li>
 *   <li><b>Premium:</b> 20 uses/day</li>
 * </ul>
 *
 * <h3>Reset policy</h3>
 * A day is defined in UTC. When the first call of a new UTC day arrives,
 * the counter is reset to 0. The date is stored as yyyyMMdd in prefs.
 *
 * <h3>Persistence</h3>
 * Data (daily count + last date) lives in the dedicated {@code ai_vision_prefs}
 * file (via {@link AiVisionPrefs#get(Context)}).
 */
public final class AiVisionQuotaManager {

    private static final String LOG_TAG1 = "AiVisionQuotaManager";
    private static final String LOG_TAG2 = "CALC";

    /** UTC day format \u2014 yyyyMMdd. */
    private static final String DATE_FORMAT_PATTERN = "yyyyMMdd";

    /**
     * Floor on the daily limit, applied only when the running app is a
     * debuggable build.
     */
    private static final int DEBUG_DAILY_QUOTA_OVERRIDE = 10;

    private AiVisionQuotaManager() {}

    /**
     * Daily request limit for the given tier. In a debuggable build the limit
     * never goes below {@link #DEBUG_DAILY_QUOTA_OVERRIDE}.
     */
    public static int getDailyLimit(Context context, boolean hasPremium) {
        // Free gets 5 and premium gets 20. A debuggable build raises both to at least 10, so free
        // becomes 10 and premium stays 20.
        int limit = hasPremium ? 20 : 5;
        // A null context skips the debuggable check.
        if (context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            limit = Math.max(limit, DEBUG_DAILY_QUOTA_OVERRIDE);
        }
        return limit;
    }

    /**
     * Remaining uses for today.
     * @return Remaining count (0..limit)
     */
    public static int getRemainingToday(Context context, boolean hasPremium) {
        int limit = getDailyLimit(context, hasPremium);
        int used = getTodayUsage(context);
        // Clamped at 0 when the stored count is above the limit: 12 used against a limit of 5
        // gives 0, not -7.
        return Math.max(0, limit - used);
    }

    /** Whether any uses are left today. */
    public static boolean canUseToday(Context context, boolean hasPremium) {
        return getRemainingToday(context, hasPremium) > 0;
    }

    /** Increases today's usage count. */
    public static void recordUsage(Context context) {
        if (context == null) return;
        try {
            SharedPreferences sp = AiVisionPrefs.get(context);
            String todayDate = currentUtcDate();

            // getTodayUsage runs first, so on a new UTC day the count resets to 0 and this call
            // records 1.
            int used = getTodayUsage(context) + 1;
            // The date is written along with the count, so the next read sees today's date and
            // keeps the count.
            sp.edit()
                .putInt("ai_vision_daily_count", used)
                .putString("ai_vision_last_date", todayDate)
                .apply();

            Logger.d(LOG_TAG1, LOG_TAG2,
                "recordUsage() \u2014 today: " + used + " (Free=5 / Premium=20 / DebugOverride="
                    + DEBUG_DAILY_QUOTA_OVERRIDE + ")");
        } catch (Exception e) {
            // Recording usage is best-effort; not critical.
            Logger.e(LOG_TAG1, LOG_TAG2, "recordUsage() failed", e);
        }
    }

    /** Today's usage (auto-resets the daily counter when the date changes). */
    public static int getTodayUsage(Context context) {
        if (context == null) return 0;

        SharedPreferences sp = AiVisionPrefs.get(context);
        // A missing date never matches today's, so first use starts at 0.
        String storedDate = sp.getString("ai_vision_last_date", "");
        String todayDate = currentUtcDate();

        // New day \u2014 reset the counter.
        if (!todayDate.equals(storedDate)) {
            sp.edit()
                .putInt("ai_vision_daily_count", 0)
                .putString("ai_vision_last_date", todayDate)
                .apply();
            return 0;
        }
        return sp.getInt("ai_vision_daily_count", 0);
    }

    /** Current UTC date in yyyyMMdd format. */
    private static String currentUtcDate() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps ASCII digits, so stored dates compare equal whatever the device locale.
        DateFormat df = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.US);
        // UTC makes the reset fall at midnight UTC, not at local midnight.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    /** Daily limit without a context. */
    public static int getDailyLimit(boolean hasPremium) {
        // Reached with a null context: never applies the debug override, since
        // there is no context to check debuggability against.
        return getDailyLimit(null, hasPremium);
    }
}
