package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.regex.Pattern;

/**
 * Thin wrapper around ML Kit Text Recognition for the camera calculator flow.
 *
 * <ul>
 *   <li>Multi-stage fallback chain. A camera capture is processed up to three
 *       times: {@link Stage#ORIGINAL} → {@link Stage#LIGHT} →
 *       {@link Stage#STRONG}. Each stage runs ML Kit with a progressively
 *       heavier preprocessing pass (see {@link BitmapPreprocessor}). The next
 *       stage is only tried when the current one returns zero text; if all
 *       three return zero text, {@link Callback#onNeedFallback} is invoked
 *       with a null/null arg pair.</li>
 *   <li>Instrumentation: every stage logs the OCR block and line count, the
 *       ML Kit raw text length, a preview of that text, ML Kit's elapsed ms,
 *       and the rejection reason of each candidate.</li>
 *   <li>Singleton recognizer: a single static {@link TextRecognizer} is reused
 *       across calls.</li>
 *   <li>Tries to evaluate each line first, then each TextBlock, then the
 *       whole recognized text.</li>
 * </ul>
 */
public final class MlKitMathRecognizer {

    // ---------------------------------------------------------------
    // Public callback
    // ---------------------------------------------------------------
    public interface Callback {
        /**
         * Successful local evaluation.
         *
         * @param expression normalized expression string (handwriting cleaned)
         * @param pretty    sanitized display string
         * @param result   computed value as a plain-string (e.g. "4")
         * @param confidence fixed ML Kit confidence surface (0..1)
         * @param bbox      bounding box of the line or block that evaluated,
         *                  within the input Bitmap, or {@code null} when the
         *                  whole text was evaluated.
         */
        void onSuccess(@NonNull String expression,
                       @NonNull String pretty,
                       @NonNull String result,
                       float confidence,
                       @Nullable Rect bbox);

        /**
         * No local result: ML Kit found no text in any stage, found text that
         * could not be computed locally, or failed. Caller should offer the
         * fallback.
         *
         * @param ocrText the raw OCR text, or {@code null} when none is available
         * @param bbox    the math-shaped region (or the largest line) when
         *                text was found, otherwise {@code null}
         */
        void onNeedFallback(@Nullable String ocrText, @Nullable Rect bbox);

        /**
         * Recognizer itself failed (permission denied, ML Kit error, etc.).
         */
        void onError(@NonNull Throwable cause);
    }

    // ---------------------------------------------------------------
    // Preprocessing stage hierarchy
    // ---------------------------------------------------------------
    /**
     * Ordered preprocessing stages. {@link #recognize} walks them in the order
     * listed — the enum ordinal defines attempt sequence.
     */
    public enum Stage {
        /** No preprocessing — send the original captured bitmap straight to ML Kit. */
        ORIGINAL,
        /** See {@link BitmapPreprocessor#enhanceForOcr}. */
        LIGHT,
        /** See {@link BitmapPreprocessor#enhanceForOcrStrong}. */
        STRONG
    }

    // ---------------------------------------------------------------
    // Tunables
    // ---------------------------------------------------------------
    private static final float ML_KIT_CONFIDENCE = 0.85f;
    private static final int DECIMAL_DIGITS = 10;
    private static final int ROUNDING_MODE = java.math.RoundingMode.HALF_UP.ordinal();

    // Math-shaped regex: digits, operators, ^, parentheses, ², √, %, whitespace.
    private static final Pattern SIMPLE_MATH_PATTERN = Pattern.compile(
        "^[0-9.,+\\-*/^()²√%×÷\\s]+$"
    );

    // Lines containing any of these chars count as math context for the bbox union.
    private static final Pattern MATH_CONTEXT_PATTERN = Pattern.compile(".*[0-9+\\-*/=^()²³√%×÷].*");

    // Log tags
    private static final String LOG_TAG1 = "MlKitMathRecognizer";
    private static final String LOG_TAG2 = "CALC";

    // ---------------------------------------------------------------
    // Singleton recognizer
    // ---------------------------------------------------------------
    /**
     * One {@link TextRecognizer} for the lifetime of the process, created
     * lazily with double-checked locking.
     */
    @Nullable
    private static volatile TextRecognizer sRecognizer;

    @NonNull
    private static TextRecognizer getRecognizer() {
        // The volatile read lets later callers return without taking the lock; the second read
        // inside the lock stops two racing threads from each creating a client.
        TextRecognizer local = sRecognizer;
        if (local != null) return local;
        synchronized (MlKitMathRecognizer.class) {
            local = sRecognizer;
            if (local == null) {
                local = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                sRecognizer = local;
            }
        }
        return local;
    }

    private MlKitMathRecognizer() {
        // instance only via static recognize(...)
    }

    // ---------------------------------------------------------------
    // Public entry point — starts the fallback chain at {@link Stage#ORIGINAL}.
    // ---------------------------------------------------------------
    /**
     * Start the fallback chain. The image is first passed to ML Kit as-is
     * (no preprocessing). If that returns no text at all, the pipeline
     * retries on the next stage of preprocessing, up to {@link Stage#STRONG}.
     * The callback is always invoked on the main thread.
     */
    public static void recognize(@NonNull Context context,
                                 @NonNull Bitmap bitmap,
                                 @NonNull Callback callback) {
        Logger.d(LOG_TAG1, LOG_TAG2,
            "recognize() — bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " config=" + bitmap.getConfig()
                + " bytes=" + bitmap.getByteCount()
                + " alpha=" + bitmap.hasAlpha()
                + " — cascade start");

        // Every callback is posted through this handler, so callers only ever see results on the
        // main thread.
        Handler main = new Handler(Looper.getMainLooper());
        processStage(context, bitmap, Stage.ORIGINAL, main, callback);
    }

    // ---------------------------------------------------------------
    // Stage driver
    // ---------------------------------------------------------------
    /**
     * Run a single stage of the cascade. Each stage:
     * <ol>
     *   <li>Preprocesses the bitmap in-memory (or skips for {@link Stage#ORIGINAL}).</li>
     *   <li>Runs ML Kit and logs block/line counts, raw text length,
     *       a text preview, and how long ML Kit took.</li>
     *   <li>Passes the text through the sanitize + evaluate heuristic.</li>
     *   <li>Either delivers the outcome, or recurses to the next stage when
     *       ML Kit returned zero blocks AND zero text.</li>
     * </ol>
     */
    private static void processStage(@NonNull Context ctx,
                                     @NonNull Bitmap original,
                                     @NonNull Stage stage,
                                     @NonNull Handler main,
                                     @NonNull Callback callback) {
        // Pick the stage-specific bitmap. ORIGINAL skips preprocessing and we
        // flag ownership so we only recycle when we allocated the enhanced
        // bitmap — not when we handed ML Kit the caller's frame.
        Bitmap enhanced;
        switch (stage) {
            case LIGHT: enhanced = BitmapPreprocessor.enhanceForOcr(original); break;
            case STRONG: enhanced = BitmapPreprocessor.enhanceForOcrStrong(original); break;
            case ORIGINAL:
            default: enhanced = original; break;
        }
        // True only when a preprocessor returned a new bitmap; the caller's bitmap is never
        // recycled here.
        final boolean ownsEnhanced = enhanced != original;

        TextRecognizer recognizer = getRecognizer();
        // Rotation 0 means the bitmap is taken as upright, and returned boxes are in this bitmap's
        // pixel coordinates.
        InputImage image = InputImage.fromBitmap(enhanced, 0);
        final long tStart = System.currentTimeMillis();

        recognizer.process(image)
            .addOnSuccessListener(text -> {
                // Time from calling process() until ML Kit hands us the result.
                final long tRecognize = System.currentTimeMillis() - tStart;
                // Declared outside the try so the catch can forward whatever raw text was read
                // before the error.
                String rawText = null;
                try {
                    rawText = text.getText();
                    int blocks = text.getTextBlocks().size();
                    int lines = 0;
                    for (Text.TextBlock b : text.getTextBlocks()) lines += b.getLines().size();
                    int rawLen = rawText == null ? 0 : rawText.length();
                    Logger.d(LOG_TAG1, LOG_TAG2,
                        "processStage(" + stage + ") — ML Kit done in " + tRecognize + "ms, "
                            + "blocks=" + blocks + " lines=" + lines
                            + " raw_len=" + rawLen + " raw='" + excerpt(rawText, 80) + "'");

                    // Cascade decision #1: ML Kit found nothing at all.
                    // Walk the next stage when we have one; if not, tell
                    // the caller we're done trying and need fallback.
                    if (blocks == 0 && rawLen == 0) {
                        Stage next = nextStage(stage);
                        if (next != null) {
                            Logger.d(LOG_TAG1, LOG_TAG2,
                                "processStage(" + stage + ") — 0 text, cascading to " + next);
                            // The finally block still runs after the return below; the isRecycled
                            // guard makes that second recycle a no-op.
                            if (ownsEnhanced && !enhanced.isRecycled()) enhanced.recycle();
                            // Each stage preprocesses the caller's bitmap, not the previous
                            // stage's output, so LIGHT and STRONG never stack. Only the next
                            // stage's listener delivers a result for this capture.
                            processStage(ctx, original, next, main, callback);
                            return;
                        }
                        // Last stage also empty — report fallback with (null, null).
                        Logger.d(LOG_TAG1, LOG_TAG2,
                            "processStage(" + stage + ") — all stages 0 text, delegating to Gemini fallback");
                        // Reached only from STRONG, since nextStage returns null only there.
                        main.post(() -> notifyEmptyFallback(callback));
                        return;
                    }

                    // Cascade decision #2: we got text — try the heuristic.
                    Outcome outcome = tryEvaluate(ctx, text);
                    // Bbox priority:
                    //   1) outcome.bbox (the candidate that evaluated)
                    //   2) union of every line that contains math-context chars
                    //   3) largest single line by area
                    Rect computedBbox = null;
                    // On success the bbox is the winning candidate's own box, which is null for
                    // the whole-text candidate. The region heuristics run only when nothing
                    // evaluated.
                    if (outcome != null) {
                        computedBbox = outcome.bbox;
                    } else {
                        computedBbox = computeMathRegionBbox(text);
                        if (computedBbox == null) {
                            computedBbox = findLargestLineBbox(text);
                        }
                    }
                    if (outcome != null) {
                        Logger.d(LOG_TAG1, LOG_TAG2,
                            "processStage(" + stage + ") — SUCCESS: '"
                                + outcome.expression + "' = " + outcome.result
                                + ", bbox=" + outcome.bbox);
                        final Outcome fin = outcome;
                        final Rect bboxFinal = computedBbox;
                        // Confidence is the fixed constant, not a score read from ML Kit.
                        main.post(() -> callback.onSuccess(
                            fin.expression, fin.pretty, fin.result, ML_KIT_CONFIDENCE,
                            bboxFinal));
                    } else {
                        Logger.d(LOG_TAG1, LOG_TAG2,
                            "processStage(" + stage + ") — heuristic rejected, Gemini fallback"
                                + " (raw_len=" + rawLen + ", bbox=" + computedBbox + ")");
                        final Rect finalBbox = computedBbox;
                        final String finalRaw = rawText;
                        main.post(() -> notifyFallbackWithTextAndBounds(
                            callback, finalRaw, finalBbox));
                    }
                } catch (Throwable t) {
                    // Any throwable while reading or evaluating becomes a fallback with the raw
                    // text but no bbox.
                    Logger.e(LOG_TAG1, LOG_TAG2,
                        "processStage(" + stage + ") — post-process error", t);
                    final String finalRaw = rawText;
                    main.post(() -> notifyFallbackWithText(callback, finalRaw));
                } finally {
                    // Runs on every exit from the success listener, including the early returns
                    // above.
                    if (ownsEnhanced && !enhanced.isRecycled()) {
                        enhanced.recycle();
                    }
                }
            })
            .addOnFailureListener(e -> {
                final long tFail = System.currentTimeMillis() - tStart;
                Logger.e(LOG_TAG1, LOG_TAG2,
                    "processStage(" + stage + ") — ML Kit failure after " + tFail
                        + "ms (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ")", e);
                if (ownsEnhanced && !enhanced.isRecycled()) {
                    enhanced.recycle();
                }
                // This class never calls onError; an ML Kit failure is reported as a (null, null)
                // fallback.
                main.post(() -> notifyFallback(callback));
            });
    }

    /**
     * Return the next stage in the cascade. {@link Stage#ORIGINAL} →
     * {@link Stage#LIGHT} → {@link Stage#STRONG} → {@code null} (no more
     * attempts).
     */
    @Nullable
    private static Stage nextStage(@NonNull Stage stage) {
        // Must follow the Stage declaration order; a stage added to the enum is never tried unless
        // it is linked here.
        switch (stage) {
            case ORIGINAL: return Stage.LIGHT;
            case LIGHT: return Stage.STRONG;
            case STRONG:
            default: return null;
        }
    }

    // ---------------------------------------------------------------
    // Heuristic — line-first, block-second
    // ---------------------------------------------------------------

    /** Result of a candidate that evaluated successfully. */
    public static final class Outcome {
        final String expression;
        final String pretty;
        final String result;
        @Nullable
        final Rect bbox;
        public Outcome(String expression, String pretty, String result, @Nullable Rect bbox) {
            this.expression = expression;
            this.pretty = pretty;
            this.result = result;
            this.bbox = bbox;
        }
    }


    /**
     * Walk every recognized line, then every block, then the whole text,
     * looking for the first candidate that both looks math-shaped AND
     * actually evaluates. Rejected candidates are logged.
     */
    private static Outcome tryEvaluate(@NonNull Context ctx, @NonNull Text text) {
        // Both counters number candidates across all blocks and are used only in log tags. For
        // example, with two lines in block 0, the first line of block 1 logs as line[2].
        int blockIdx = 0;
        int lineIdx = 0;
        // Line-first: finer-grained candidates.
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String s = line.getText();
                Rect b = line.getBoundingBox();
                int idx = lineIdx++;
                Outcome out = tryOne(ctx, s, b, "line[" + idx + "]");
                if (out != null) return out;
            }
        }
        // Block-second: if line-level failed, try concatenated block text.
        for (Text.TextBlock block : text.getTextBlocks()) {
            // Lines are joined with a space, and sanitizeForEvaluation strips spaces. For example,
            // "12 +" and "3" become "12+3".
            StringBuilder sb = new StringBuilder();
            for (Text.Line line : block.getLines()) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(line.getText());
            }
            String s = sb.toString();
            Rect b = block.getBoundingBox();
            int idx = blockIdx++;
            Outcome out = tryOne(ctx, s, b, "block[" + idx + "]");
            if (out != null) return out;
        }
        // Last-ditch: whole-text one shot.
        return tryOne(ctx, text.getText(), null, "whole");
    }

    /**
     * Attempt one candidate. Returning a non-null {@link Outcome} wins the
     * race; returning null tells the caller to try the next candidate.
     */
    private static Outcome tryOne(@NonNull Context ctx,
                                  String rawText,
                                  @Nullable Rect bbox,
                                  @NonNull String tag) {
        if (rawText == null || rawText.isEmpty()) {
            Logger.d(LOG_TAG1, LOG_TAG2, "tryOne(" + tag + ") rejected: empty");
            return null;
        }
        // The display string comes from the raw text, so it keeps the original glyphs such as ×
        // and ÷. The expression comes from the cleaned text.
        String pretty = sanitizeForPretty(rawText);
        String cleaned = sanitizeForEvaluation(rawText);
        String why = rejectionReason(cleaned);
        if (why != null) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                "tryOne(" + tag + ") rejected: " + why
                    + " raw='" + excerpt(rawText, 80) + "'"
                    + " cleaned='" + excerpt(cleaned, 80) + "'");
            return null;
        }
        try {
            // A new calculator is built for each candidate that passes the gates.
            ExpressionCalculator calc = new ExpressionCalculator(
                ctx, DECIMAL_DIGITS, ROUNDING_MODE);
            String result = calc.evaluate(cleaned);
            // The result is text, so an invalid value shows up as null, empty or the literal "NaN"
            // rather than as an exception.
            if (result == null || result.isEmpty() || "NaN".equals(result)) {
                Logger.d(LOG_TAG1, LOG_TAG2,
                    "tryOne(" + tag + ") rejected: eval_invalid_result='" + result
                        + "' for cleaned='" + excerpt(cleaned, 80) + "'");
                return null;
            }
            // The expression reported to the caller is the cleaned form, not the raw OCR line.
            return new Outcome(cleaned, pretty, result, bbox);
        } catch (Exception e) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                "tryOne(" + tag + ") rejected: eval_exception="
                    + e.getClass().getSimpleName()
                    + " msg='" + e.getMessage() + "'"
                    + " cleaned='" + excerpt(cleaned, 80) + "'");
            return null;
        }
    }

    // null means OK, non-null describes the first failing gate (for LOGs).
    @Nullable
    private static String rejectionReason(@Nullable String cleaned) {
        if (cleaned == null) return "null";
        int len = cleaned.length();
        if (len < 1) return "empty_after_sanitize";
        // The 80-character cap applies after cleaning, so spaces and commas do not count toward
        // it.
        if (len > 80) return "too_long(" + len + ")";
        // Letters left after cleaning, '=' and anything else outside the pattern fail this gate.
        // '=' is never present here because cleaning cuts at it.
        if (!SIMPLE_MATH_PATTERN.matcher(cleaned).matches()) {
            return "pattern_mismatch";
        }
        // The pattern alone accepts digit-free strings such as "(+)". This gate rejects them.
        if (!cleaned.matches(".*[0-9].*")) return "no_digit";
        // A bare number such as "12" or "-3.5" has nothing to compute, so it is rejected.
        if (cleaned.matches("[+\\-]?[0-9.]+")) return "bare_number";
        return null;
    }

    // ---------------------------------------------------------------
    // Sanitization helpers
    // ---------------------------------------------------------------

    private static String sanitizeForEvaluation(String input) {
        // Letter swaps apply everywhere in the string, so "l2 O" becomes "120". Commas are dropped
        // as separators: "1,000" becomes "1000". All whitespace goes before the x pass, so "2 x 3"
        // reaches it as "2x3".
        String normalized = input
            .replace('O', '0').replace('o', '0')
            .replace('l', '1').replace('I', '1')
            .replace('×', '*').replace('·', '*')
            .replace('÷', '/').replace('∕', '/')
            .replace('−', '-').replace('–', '-').replace('—', '-')
            .replace(",", "")
            .replace(" ", "").replace("\u00A0", "")
            .replace("\n", "").replace("\t", "");
        // This must run after whitespace removal, because the x check looks only at its immediate
        // neighbours.
        normalized = convertAsciiXMultiplication(normalized);
        int eq = normalized.indexOf('=');
        // Only the left side of '=' is kept. "2+3=5" becomes "2+3", and "=5" becomes empty and is
        // then rejected as empty_after_sanitize.
        if (eq >= 0) normalized = normalized.substring(0, eq);
        return normalized;
    }

    private static String sanitizeForPretty(String input) {
        return input.replace("\n", " ").replace("\t", " ").trim();
    }

    @NonNull
    private static String convertAsciiXMultiplication(@NonNull String input) {
        int len = input.length();
        if (len == 0) return input;

        StringBuilder out = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            char current = input.charAt(i);
            if (current != 'x' && current != 'X') {
                out.append(current);
                continue;
            }

            // At either end the neighbour is '\0', which is never a digit, so a leading or
            // trailing x is kept and later fails the pattern.
            char previous = i > 0 ? input.charAt(i - 1) : '\0';
            char next = i < len - 1 ? input.charAt(i + 1) : '\0';

            // An x turns into '*' only between digit-or-')' and digit-or-'('. "(1+2)x(3)" becomes
            // "(1+2)*(3)", while "2xy" stays unchanged.
            boolean leftSide = isDigit(previous) || previous == ')';
            boolean rightSide = isDigit(next) || next == '(';
            if (leftSide && rightSide) {
                out.append('*');
            } else {
                out.append(current);
            }
        }
        return out.toString();
    }

    private static boolean isDigit(char value) {
        return value >= '0' && value <= '9';
    }

    /** Single-line excerpt for logcat — avoids very long log lines. */
    private static String excerpt(@Nullable String s, int max) {
        if (s == null) return "<null>";
        // Newlines are escaped so each log entry stays on one line.
        String flat = s.replace("\n", "\\n").replace("\r", "");
        if (flat.length() <= max) return flat;
        // For a 100-character string with max 80, this returns the first 80 characters followed by
        // "…(+20)".
        return flat.substring(0, max) + "…(+" + (flat.length() - max) + ")";
    }

    /** One-line summary of an ML Kit result for logging. */
    private static String summarizeMlKitResult(@NonNull Text text, @Nullable String rawText) {
        int blocks = text.getTextBlocks().size();
        int lines = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            lines += block.getLines().size();
        }
        return "blocks=" + blocks + " lines=" + lines
            + " raw_len=" + (rawText != null ? rawText.length() : 0)
            + " raw='" + excerpt(rawText, 80) + "'";
    }

    // ---------------------------------------------------------------
    // Bbox helpers
    // ---------------------------------------------------------------

    /**
     * Compute the union of bounding boxes for every line that looks
     * math-context-shaped, so math split across multiple lines is
     * wrapped by one rectangle.
     * <p>Returns {@code null} when no line in the result looks
     * math-shaped.
     */
    @Nullable
    private static Rect computeMathRegionBbox(@NonNull Text text) {
        Rect region = null;
        int matched = 0;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                String raw = line.getText();
                // Blank lines and lines without a box are skipped and not counted in matched.
                if (raw == null || raw.isEmpty()) continue;
                // This pattern is looser than the evaluation pattern: any digit or '=' qualifies,
                // so a line like "Page 3" widens the region.
                if (!containsMathContext(raw)) continue;
                Rect lb = line.getBoundingBox();
                if (lb == null) continue;
                matched++;
                if (region == null) {
                    // The first match is copied because union mutates region in place, and
                    // mutating it directly would change the line's own box.
                    region = new Rect(lb);
                } else {
                    region.union(lb);
                }
            }
        }
        Logger.d(LOG_TAG1, LOG_TAG2,
            "computeMathRegionBbox() — included=" + matched
                + " union=" + region);
        return region;
    }

    /**
     * Cheap "does this string look like math" check using
     * {@code MATH_CONTEXT_PATTERN}.
     */
    private static boolean containsMathContext(@NonNull String raw) {
        return MATH_CONTEXT_PATTERN.matcher(raw).matches();
    }

    /**
     * Find the single line across every block with the largest area
     * by {@code width*height}, or {@code null} when no line has a box.
     */
    @Nullable
    private static Rect findLargestLineBbox(@NonNull Text text) {
        Rect best = null;
        long bestArea = 0L;
        for (Text.TextBlock block : text.getTextBlocks()) {
            for (Text.Line line : block.getLines()) {
                Rect lb = line.getBoundingBox();
                if (lb == null) continue;
                // The product is computed as a long, so large boxes cannot overflow int.
                long area = (long) lb.width() * lb.height();
                // A strict comparison against a start of 0 means zero-area boxes are never chosen.
                // On ties the earlier line wins.
                if (area > bestArea) {
                    bestArea = area;
                    // This keeps the line's own Rect rather than a copy.
                    best = lb;
                }
            }
        }
        return best;
    }

    /**
     * Notify caller of a fallback with the captured OCR snapshot and
     * suggested bbox.
     */
    public static void notifyFallbackWithTextAndBounds(
        @NonNull Callback callback, @Nullable String snapshot, @Nullable Rect bbox) {
        callback.onNeedFallback(snapshot, bbox);
    }

    /**
     * Used when all OCR stages returned empty text; forwards
     * {@code (null, null)} to {@link Callback#onNeedFallback}.
     */
    public static void notifyEmptyFallback(@NonNull Callback callback) {
        callback.onNeedFallback(null, null);
    }

    // Used when ML Kit itself fails; forwards (null, null).
    public static void notifyFallback(@NonNull Callback callback) {
        callback.onNeedFallback(null, null);
    }

    // Used when post-processing fails; forwards the OCR text without a bbox.
    public static void notifyFallbackWithText(
        @NonNull Callback callback, @Nullable String ocrText) {
        callback.onNeedFallback(ocrText, null);
    }
}
