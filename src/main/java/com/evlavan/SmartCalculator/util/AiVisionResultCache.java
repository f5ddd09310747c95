package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small persistent cache that maps a stable hash of the input (bitmap or
 * text) to the {@link AiVisionResult} produced for it, so a repeated request
 * for the same input can be served without recomputing it.
 *
 * <h3>Storage</h3>
 * Entries are stored as a single JSON array string in the AI Vision
 * SharedPreferences, so cache state survives process death.
 *
 * <ul>
 *   <li><b>Capacity:</b> last {@value #MAX_ENTRIES} distinct hashes.</li>
 *   <li><b>TTL:</b> entries older than 24 h are ignored on read and removed
 *       by {@link #evictExpired(Context)}.</li>
 *   <li><b>Operation:</b> load JSON array → mutate list in memory →
 *       serialize back on write.</li>
 * </ul>
 *
 * <p>All entry points return safe defaults on internal failure (never throw).</p>
 */
public final class AiVisionResultCache {

    private static final String LOG_TAG1 = "AiVisionResultCache";
    private static final String LOG_TAG2 = "CALC";

    /** Maximum distinct hashes retained; oldest is dropped on overflow. */
    private static final int    MAX_ENTRIES = 50;
    /** Entries older than this are treated as expired. */
    private static final long   TTL_MS      = 24L * 60L * 60L * 1000L; // 24 h

    /* JSON field keys (compact to save storage) */
    private static final String K_HASH        = "h";
    private static final String K_TIMESTAMP   = "t";
    private static final String K_KIND        = "k";
    private static final String K_EXPRESSION  = "e";
    private static final String K_PRETTY      = "p";
    private static final String K_RESULT      = "r";
    private static final String K_CONFIDENCE  = "c";
    private static final String K_STEPS       = "s";
    private static final String K_SOLUTIONS   = "sol";
    private static final String K_GRAPH       = "g";
    private static final String K_GRAPH_COMPARE = "gc";
    private static final String K_STEP_DESC   = "d";
    private static final String K_STEP_EXPR   = "se";
    /**
     * Read-only fallback: a step object with no "se" value is read from "e". Both keys sit inside
     * a step object, so they never clash with the top-level "e" of the expression.
     */
    private static final String K_STEP_EXPR_LEGACY = "e";

    private AiVisionResultCache() { /* utility */ }

    /* ─────────────────────── KEY GENERATION ─────────────────────── */

    /**
     * Compute a hex key for the bitmap content: SHA-256 over the
     * JPEG-compressed bytes (quality 70), plus the optional instruction text.
     *
     * @return 64-char hex string, or {@code null} if anything went wrong
     *         (in which case the caller should treat this as a cache miss).
     */
    @Nullable
    public static String computeKey(@NonNull Bitmap bitmap,
                                    @Nullable String instructionText) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The format and quality 70 feed the hash. Changing either gives every bitmap a new
            // key, so all stored entries miss until they expire or are pushed out.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            md.update(bos.toByteArray());
            if (instructionText != null && !instructionText.isEmpty()) {
                // A zero byte separates image bytes from instruction text. A null or empty
                // instruction adds nothing, so it yields the same key as the image alone.
                md.update((byte) 0);
                md.update(instructionText.getBytes("UTF-8"));
            }
            return toHex(md.digest());
        } catch (Throwable t) {
            Logger.e(LOG_TAG1, LOG_TAG2, "computeKey() failed — cache will miss", t);
            return null;
        }
    }

    /**
     * Compute a stable hex key for a plain text input.
     * Uses a different domain prefix so text and image keys never collide.
     *
     * @return 64-char hex string, or {@code null} on failure.
     */
    @Nullable
    public static String computeKeyFromText(@NonNull String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The prefix is hashed only for text input, so a text key and an image key are never
            // digests of the same byte stream.
            md.update("TEXT_ONLY:".getBytes("UTF-8"));
            md.update(text.getBytes("UTF-8"));
            return toHex(md.digest());
        } catch (Throwable t) {
            Logger.e(LOG_TAG1, LOG_TAG2, "computeKeyFromText() failed", t);
            return null;
        }
    }

    /* ─────────────────────── PUBLIC API ─────────────────────── */

    /**
     * Look up a cached result by key. Returns {@code null} if not present or
     * if the cached entry has expired.
     */
    @Nullable
    public static AiVisionResult get(@NonNull Context context, @Nullable String key) {
        if (key == null) return null;
        List<JSONObject> entries = loadEntries(context);

        long now = System.currentTimeMillis();
        for (JSONObject entry : entries) {
            // put() removes duplicates before inserting, so at most one stored entry matches and
            // the first match is the only one.
            if (!key.equals(entry.optString(K_HASH))) continue;

            // An entry without a timestamp defaults to 0. Its age is then the whole epoch offset,
            // so it always counts as expired.
            long ageMs = now - entry.optLong(K_TIMESTAMP, 0L);
            if (ageMs > TTL_MS) {
                Logger.d(LOG_TAG1, LOG_TAG2, "get() expired key=" + shortKey(key)
                        + " age_ms=" + ageMs);
                // The expired entry stays stored until evictExpired() runs or put() replaces it
                // under the same key.
                return null;
            }
            try {
                AiVisionResult r = jsonToResult(entry);
                Logger.d(LOG_TAG1, LOG_TAG2, "get() HIT key=" + shortKey(key)
                        + " age_ms=" + ageMs + " kind=" + r.kind);
                return r;
            } catch (Exception ex) {
                // An unreadable entry is reported as a miss but is not removed from storage.
                Logger.e(LOG_TAG1, LOG_TAG2, "get() — JSON->Result parse error", ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Remove entries older than the TTL and rewrite the stored array if
     * anything was removed.
     */
    public static void evictExpired(@NonNull Context context) {
        List<JSONObject> entries = loadEntries(context);
        long now = System.currentTimeMillis();
        int before = entries.size();
        // Iterating from the end means remove(i) only shifts indices that were already visited.
        for (int i = entries.size() - 1; i >= 0; i--) {
            long ageMs = now - entries.get(i).optLong(K_TIMESTAMP, 0L);
            if (ageMs > TTL_MS) entries.remove(i);
        }
        // Storage is rewritten only when at least one entry was dropped.
        if (entries.size() != before) {
            save(context, entries);
            Logger.d(LOG_TAG1, LOG_TAG2, "evictExpired() removed=" + (before - entries.size())
                    + " remaining=" + entries.size());
        }
    }

    /**
     * Force-clear all entries.
     */
    public static void clear(@NonNull Context context) {
        // An empty string is what loadEntries() treats as "no entries", so this and a
        // never-written cache read the same.
        AiVisionPrefs.get(context).edit()
                .putString("ai_vision_cache_data", "")
                .apply();
    }

    /* ─────────────────────── INTERNALS ─────────────────────── */

    /**
     * Insert / refresh {@code result} under {@code key}. Existing entries with
     * the same key are removed first so only the newest result is kept.
     * Over-capacity tail entries are pruned.
     */
    public static void put(@NonNull Context context,
                           @Nullable String key,
                           @NonNull AiVisionResult result) {
        // Errors and results without an expression are never cached. A null key (failed hashing)
        // is ignored.
        if (key == null || result.isError() || !result.hasExpression()) return;

        List<JSONObject> entries = loadEntries(context);

        /* Dedupe — drop any older entry sharing this hash. */
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (key.equals(entries.get(i).optString(K_HASH))) entries.remove(i);
        }

        /* Insert at head so the JSON array is naturally newest-first. */
        JSONObject envelope;
        try {
            envelope = resultToJson(result);
            envelope.put(K_HASH, key);
            envelope.put(K_TIMESTAMP, System.currentTimeMillis());
            // Index 0 is always the newest entry. Trimming the tail therefore drops the oldest: 51
            // entries lose index 50.
            entries.add(0, envelope);
        } catch (Exception ex) {
            Logger.e(LOG_TAG1, LOG_TAG2, "put() — Result->JSON serialization failed", ex);
            return;
        }

        /* Bound the array size */
        if (entries.size() > MAX_ENTRIES) {
            // subList().clear() trims the backing list in place.
            entries.subList(MAX_ENTRIES, entries.size()).clear();
        }

        save(context, entries);
        Logger.d(LOG_TAG1, LOG_TAG2, "put() key=" + shortKey(key)
                + " size=" + entries.size()
                + " kind=" + result.kind);
    }

    /* ─────────────────────── JSON HELPERS ─────────────────────── */

    @NonNull
    private static JSONObject resultToJson(@NonNull AiVisionResult r) throws Exception {
        JSONObject o = new JSONObject();
        // Null strings are stored as "". On read, optString's defaults apply only when a key is
        // absent, so a stored "" kind comes back as "" and not "arithmetic".
        o.put(K_KIND,       r.kind       != null ? r.kind       : "");
        o.put(K_EXPRESSION, r.expression != null ? r.expression : "");
        o.put(K_PRETTY,     r.pretty     != null ? r.pretty     : "");
        o.put(K_RESULT,     r.result     != null ? r.result     : "");
        o.put(K_CONFIDENCE, r.confidence);

        JSONArray stepsArr = new JSONArray();
        for (AiVisionStep s : r.steps) {
            JSONObject so = new JSONObject();
            so.put(K_STEP_DESC,   s.description != null ? s.description : "");
            so.put(K_STEP_EXPR,   s.expression  != null ? s.expression  : "");
            stepsArr.put(so);
        }
        o.put(K_STEPS, stepsArr);

        JSONArray solArr = new JSONArray();
        for (String s : r.solutions) solArr.put(s);
        o.put(K_SOLUTIONS, solArr);

        /* Only persist non-null graph strings. */
        if (r.graphFunction != null) {
            o.put(K_GRAPH,         r.graphFunction);
        }
        if (r.graphCompare != null) {
            o.put(K_GRAPH_COMPARE, r.graphCompare);
        }
        return o;
    }

    @NonNull
    private static AiVisionResult jsonToResult(@NonNull JSONObject o) {
        String kind       = o.optString(K_KIND,       "arithmetic");
        String expression = o.optString(K_EXPRESSION, "");
        // When "p" is absent, pretty falls back to the expression.
        String pretty     = o.optString(K_PRETTY,     expression);
        String result     = o.optString(K_RESULT,     "");
        // Confidence round-trips float → JSON double → float. A missing value reads as 0.
        float  confidence = (float) o.optDouble(K_CONFIDENCE, 0);

        java.util.ArrayList<AiVisionStep> steps = new java.util.ArrayList<>();
        JSONArray stepsArr = o.optJSONArray(K_STEPS);
        if (stepsArr != null) {
            for (int i = 0; i < stepsArr.length(); i++) {
                JSONObject so = stepsArr.optJSONObject(i);
                if (so == null) continue;
                String stepExpr = so.optString(K_STEP_EXPR, "");
                if (stepExpr.isEmpty()) stepExpr = so.optString(K_STEP_EXPR_LEGACY, "");
                steps.add(new AiVisionStep(
                        so.optString(K_STEP_DESC, ""),
                        stepExpr));
            }
        }

        java.util.ArrayList<String> solutions = new java.util.ArrayList<>();
        JSONArray solArr = o.optJSONArray(K_SOLUTIONS);
        if (solArr != null) {
            for (int i = 0; i < solArr.length(); i++) {
                String s = solArr.optString(i, "");
                // Empty solution strings are dropped on read, so the list can shrink across a
                // round trip.
                if (!s.isEmpty()) solutions.add(s);
            }
        }

        String graphFn = o.optString(K_GRAPH, "").trim();
        if (graphFn.isEmpty()) graphFn = null;
        String graphCompare = o.optString(K_GRAPH_COMPARE, "").trim();
        if (graphCompare.isEmpty()) graphCompare = null;

        return new AiVisionResult(kind, expression, pretty, result, confidence,
                "",
                steps, solutions,
                graphFn, graphCompare);
    }

    @NonNull
    private static List<JSONObject> loadEntries(@NonNull Context context) {
        ArrayList<JSONObject> out = new ArrayList<>();
        String raw = AiVisionPrefs.get(context)
                .getString("ai_vision_cache_data", "");
        // Both an empty cache and a cleared one take this path.
        if (raw == null || raw.isEmpty()) return out;

        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception ex) {
            Logger.e(LOG_TAG1, LOG_TAG2,
                    "loadEntries() — JSON parse error, resetting", ex);
            // Any parse failure wipes the whole stored array and returns an empty list, so one
            // corrupt write costs every entry.
            clear(context);
        }
        return out;
    }

    private static void save(@NonNull Context context, @NonNull List<JSONObject> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject e : entries) arr.put(e);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            AiVisionPrefs.get(context).edit()
                    .putString("ai_vision_cache_data", arr.toString())
                    .apply();
        } catch (Exception ex) {
            Logger.e(LOG_TAG1, LOG_TAG2, "save() failed", ex);
        }
    }

    /* ─────────────────────── MISC ─────────────────────── */

    @NonNull
    private static String shortKey(@NonNull String key) {
        // Logs show only the first 12 hex characters of the key plus an ellipsis.
        return key.length() <= 12 ? key : key.substring(0, 12) + "…";
    }

    @NonNull
    private static String toHex(@NonNull byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            // Pads single-digit bytes: 0x0a becomes "0a" and not "a". 32 SHA-256 bytes therefore
            // always give 64 characters.
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
