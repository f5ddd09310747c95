package com.evlavan.SmartCalculator.util;

/**
 * One entry in the history of the last 10 AI Vision extractions.
 *
 * <p>Only the expression, its display form, the result, the confidence and
 * the time it was stored are kept.</p>
 */
public final class AiVisionHistoryEntry {

    /** Plain expression as extracted. */
    public final String expression;

    /**
     * Display string. Falls back to {@link #expression} when the result had
     * no {@code pretty} form.
     */
    public final String pretty;

    /** Evaluation result; empty when none was given. */
    public final String result;

    /** Reported confidence. */
    public final float confidence;

    /** Epoch millis at the moment the entry was stored. */
    public final long timestamp;

    /**
     * Fields are kept exactly as given, with no null checks. AiVisionHistoryStore.add passes a
     * non-null pretty and result. Entries read back from storage use "" for any missing text
     * field.
     */
    public AiVisionHistoryEntry(String expression, String pretty, String result, float confidence, long timestamp) {
        this.expression = expression;
        this.pretty = pretty;
        this.result = result;
        this.confidence = confidence;
        this.timestamp = timestamp;
    }
}
