package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

/**
 * Single access point for the dedicated {@code ai_vision_prefs} file.
 *
 * <p>Migration: on first access per process, moves any existing ai_vision_*
 * values out of the default prefs file into this one. Empty or default values
 * are not copied, but are still removed from the default file. The migration
 * is guarded by an in-memory flag and an on-disk flag, so it runs at most once
 * per install.</p>
 */
public final class AiVisionPrefs {

    private static final String LOG_TAG1 = "AiVisionPrefs";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Kept in the new file, not the default one. Its presence means an earlier run already
     * finished the migration.
     */
    private static final String KEY_MIGRATION_DONE = "_migration_v1_done";

    private static final String[] STRING_KEYS = {
        "ai_vision_last_date",
        "ai_vision_history_data",
        "ai_vision_pending_value",
        "ai_vision_cache_data"
    };
    private static final String[] INT_KEYS = {
        "ai_vision_daily_count"
    };
    private static final String[] BOOL_KEYS = {
        "ai_vision_graph_hint_shown"
    };

    // volatile: read outside the lock in get(), double-checked in migrateIfNeeded()
    private static volatile boolean sMigrationChecked = false;

    private AiVisionPrefs() {}

    /**
     * The dedicated ai_vision_* prefs file, with one-time migration from the
     * default prefs file on first call per process.
     */
    @NonNull
    public static SharedPreferences get(@NonNull Context context) {
        Context appCtx = context.getApplicationContext();
        SharedPreferences prefs = appCtx.getSharedPreferences("ai_vision_prefs", Context.MODE_PRIVATE);
        // Fast path: after the first call in a process, no lock is taken.
        if (!sMigrationChecked) {
            migrateIfNeeded(appCtx, prefs);
        }
        return prefs;
    }

    private static void migrateIfNeeded(@NonNull Context appCtx, @NonNull SharedPreferences newPrefs) {
        synchronized (AiVisionPrefs.class) {
            // Checked again under the lock, so threads that both passed the unlocked check migrate
            // only once.
            if (sMigrationChecked) return;
            try {
                // An earlier run persisted the flag, so there is nothing left to move.
                if (newPrefs.getBoolean(KEY_MIGRATION_DONE, false)) {
                    sMigrationChecked = true;
                    return;
                }
                SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(appCtx);
                SharedPreferences.Editor newEd = newPrefs.edit();
                SharedPreferences.Editor oldEd = oldPrefs.edit();
                int movedCount = 0;

                for (String k : STRING_KEYS) {
                    // The key is removed from the default file even when its empty value isn't
                    // copied. movedCount counts removals, not copies.
                    if (oldPrefs.contains(k)) {
                        String v = oldPrefs.getString(k, "");
                        if (v != null && !v.isEmpty()) newEd.putString(k, v);
                        oldEd.remove(k);
                        movedCount++;
                    }
                }
                for (String k : INT_KEYS) {
                    if (oldPrefs.contains(k)) {
                        int v = oldPrefs.getInt(k, 0);
                        // zero is not copied; readers default to 0 anyway
                        if (v != 0) newEd.putInt(k, v);
                        oldEd.remove(k);
                        movedCount++;
                    }
                }
                for (String k : BOOL_KEYS) {
                    if (oldPrefs.contains(k)) {
                        boolean v = oldPrefs.getBoolean(k, false);
                        // false is not copied; readers default to false anyway.
                        if (v) newEd.putBoolean(k, true);
                        oldEd.remove(k);
                        movedCount++;
                    }
                }

                // The flag goes into the same edit as the moved values, so they are applied
                // together.
                newEd.putBoolean(KEY_MIGRATION_DONE, true);
                newEd.apply();
                // The new file's edit is submitted before the old keys are removed.
                oldEd.apply();
                sMigrationChecked = true;
                Logger.d(LOG_TAG1, LOG_TAG2,
                        "migrateIfNeeded() \u2014 moved " + movedCount + " keys from default prefs");
            } catch (Throwable e) {
                // On any failure the flag is still set, so the migration is not retried. Keys not
                // yet moved stay in the default file.
                Logger.e(LOG_TAG1, LOG_TAG2, "migrateIfNeeded() failed \u2014 continuing with new prefs file", e);
                try {
                    newPrefs.edit().putBoolean(KEY_MIGRATION_DONE, true).apply();
                } catch (Throwable ignored) {
                    // can't persist the flag either; continue without it
                }
                sMigrationChecked = true;
            }
        }
    }
}
