package com.evlavan.SmartCalculator.util;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small history of the last {@value #MAX_ENTRIES} AI-Vision extractions,
 * newest first.
 *
 * <p>Stored in the prefs file from {@link AiVisionPrefs#get(Context)}, key
 * {@code ai_vision_history_data}, as JSON: {@code [{e,p,r,c,t}, ...]}.</p>
 */
public final class AiVisionHistoryStore {

    private static final String LOG_TAG1 = "AiVisionHistoryStore";
    private static final String LOG_TAG2 = "CALC";

    /** How many past extractions to keep; oldest is dropped first. */
    private static final int MAX_ENTRIES = 10;

    /**
     * Single-letter JSON keys keep the stored string short. Renaming one makes entries saved
     * earlier read back with that field empty or zero.
     */
    private static final String K_EXPRESSION = "e";
    private static final String K_PRETTY = "p";
    private static final String K_RESULT = "r";
    private static final String K_CONFIDENCE = "c";
    private static final String K_TIMESTAMP = "t";

    private AiVisionHistoryStore() {}

    /**
     * Prepends {@code result} as the newest entry, dropping the oldest entries
     * beyond {@value #MAX_ENTRIES}. Skips error/blank results.
     */
    public static void add(@NonNull Context context, @NonNull AiVisionResult result) {
        // Errors and blank extractions are never added, so every entry added here has a non-empty
        // expression.
        if (result.isError() || !result.hasExpression()) {
            return;
        }
        List<AiVisionHistoryEntry> entries = load(context);
        // Index 0 is the newest. Pretty falls back to the expression and a null result becomes "",
        // so new entries carry no nulls.
        entries.add(0, new AiVisionHistoryEntry(
                result.expression,
                result.pretty != null && !result.pretty.isEmpty() ? result.pretty : result.expression,
                result.result == null ? "" : result.result,
                result.confidence,
                System.currentTimeMillis()));
        // With 10 entries already stored, the new one makes 11, and index 10 (the oldest) is cut.
        if (entries.size() > MAX_ENTRIES) {
            entries.subList(MAX_ENTRIES, entries.size()).clear();
        }
        save(context, entries);
    }

    /** Removes all history entries. */
    public static void clear(@NonNull Context context) {
        // History is emptied by writing an empty string rather than removing the key; load() reads
        // that as no entries.
        AiVisionPrefs.get(context).edit().putString("ai_vision_history_data", "").apply();
    }

    /**
     * Loads all stored entries, newest-first. Parse failure is logged and
     * treated as empty storage, never rethrown.
     */
    @NonNull
    public static List<AiVisionHistoryEntry> load(@NonNull Context context) {
        List<AiVisionHistoryEntry> out = new ArrayList<>();
        String raw = AiVisionPrefs.get(context).getString("ai_vision_history_data", "");
        // Nothing stored yet, or history was cleared.
        if (raw == null || raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Elements that are not objects are skipped rather than failing the whole list.
                if (o == null) continue;
                out.add(new AiVisionHistoryEntry(
                        o.optString(K_EXPRESSION, ""),
                        o.optString(K_PRETTY, ""),
                        o.optString(K_RESULT, ""),
                        (float) o.optDouble(K_CONFIDENCE, 0.0),
                        o.optLong(K_TIMESTAMP, 0)));
            }
        } catch (Exception e) {
            // treat unparsable data as empty, don't crash the caller
            Logger.e(LOG_TAG1, LOG_TAG2, "load() \u2014 JSON parse error, returning empty", e);
            // A fresh list is returned, so entries parsed before the error are dropped too.
            return new ArrayList<>();
        }
        return out;
    }

    /**
     * Removes every entry whose {@link AiVisionHistoryEntry#timestamp} equals
     * {@code timestamp} (no-op when nothing matches).
     */
    public static void removeByTimestamp(@NonNull Context context, long timestamp) {
        List<AiVisionHistoryEntry> entries = load(context);
        boolean removed = false;
        // Walks backwards so removing index i doesn't shift entries still to be checked. Every
        // entry with this timestamp is removed, not just the first.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).timestamp == timestamp) {
                entries.remove(i);
                removed = true;
            }
        }
        // Nothing is written when no entry matched.
        if (removed) save(context, entries);
    }

    private static void save(@NonNull Context context, @NonNull List<AiVisionHistoryEntry> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (AiVisionHistoryEntry e : entries) {
                JSONObject o = new JSONObject();
                o.put(K_EXPRESSION, e.expression != null ? e.expression : "");
                o.put(K_PRETTY, e.pretty != null ? e.pretty : "");
                o.put(K_RESULT, e.result != null ? e.result : "");
                o.put(K_CONFIDENCE, (double) e.confidence);
                o.put(K_TIMESTAMP, e.timestamp);
                arr.put(o);
            }
            // apply() writes to disk asynchronously, but a load() right after still sees the new
            // value through the in-memory prefs.
            AiVisionPrefs.get(context).edit()
                    .putString("ai_vision_history_data", arr.toString()).apply();
        } catch (Exception e) {
            // save is best-effort; don't crash the caller
            Logger.e(LOG_TAG1, LOG_TAG2, "save() failed", e);
        }
    }
}
