package com.evlavan.SmartCalculator.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

/**
 * Pre-flight quality gate run on a captured bitmap before OCR. It only
 * samples a coarse grid of pixels, so the cost stays roughly independent of
 * the input resolution.
 *
 * <h3>What it rejects</h3>
 * <ul>
 *   <li><b>Too small</b> — shorter side below 300 px.</li>
 *   <li><b>Too dark</b> — average luminance &lt; 40/255.</li>
 *   <li><b>Too bright</b> — average luminance &gt; 240/255.</li>
 * </ul>
 *
 * <p>Contrast is not checked.</p>
 */
public final class BitmapQualityChecker {

    private static final String LOG_TAG1 = "BitmapQualityChecker";
    private static final String LOG_TAG2 = "CALC";

    private static final int MIN_SHORT_DIM     = 300;
    private static final int DARK_THRESHOLD    = 40;   /* mean luminance, 0..255 */
    private static final int BRIGHT_THRESHOLD  = 240;

    /* Sampling grid — each axis is sampled with a stride of
     * (size / SAMPLE_GRID), at least 1, giving roughly SAMPLE_GRID
     * samples per axis on large bitmaps. */
    private static final int SAMPLE_GRID       = 100;

    private BitmapQualityChecker() { /* utility */ }

    /** Outcome of {@link #check(Bitmap)}. {@link #OK} means proceed with OCR. */
    public enum Result {
        OK,
        SIZE_TOO_SMALL,
        TOO_DARK,
        TOO_BRIGHT
    }

    /**
     * Run all quality checks and return the first failing one, or
     * {@link Result#OK} if everything is fine.
     */
    @NonNull
    public static Result check(@NonNull Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int shortDim = Math.min(w, h);

        // The size check runs first, so a too-small bitmap is never sampled.
        if (shortDim < MIN_SHORT_DIM) {
            Logger.d(LOG_TAG1, LOG_TAG2,
                    "check() — SIZE_TOO_SMALL " + w + "x" + h + " (short=" + shortDim + " < " + MIN_SHORT_DIM + ")");
            return Result.SIZE_TOO_SMALL;
        }

        int avg = computeAverageLuminance(bitmap);
        if (avg < DARK_THRESHOLD) {
            Logger.d(LOG_TAG1, LOG_TAG2, "check() — TOO_DARK avgLuminance=" + avg + " (< " + DARK_THRESHOLD + ")");
            return Result.TOO_DARK;
        }
        if (avg > BRIGHT_THRESHOLD) {
            Logger.d(LOG_TAG1, LOG_TAG2, "check() — TOO_BRIGHT avgLuminance=" + avg + " (> " + BRIGHT_THRESHOLD + ")");
            return Result.TOO_BRIGHT;
        }

        Logger.d(LOG_TAG1, LOG_TAG2,
                "check() — OK " + w + "x" + h + " avgLum=" + avg);
        return Result.OK;
    }

    /* ─────────────────────── ANALYSIS ─────────────────────── */

    /**
     * Mean BT.709 luminance — {@code 0.2126 R + 0.7152 G + 0.0722 B}. Done in
     * integer arithmetic to avoid floating-point per-pixel cost.
     */
    private static int computeAverageLuminance(@NonNull Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Example: width 4000 gives stride 40 and 100 samples. Width 350 gives stride 3 and 117
        // samples.
        int strideX = Math.max(1, w / SAMPLE_GRID);
        int strideY = Math.max(1, h / SAMPLE_GRID);

        long sum = 0;
        long count = 0;
        for (int y = 0; y < h; y += strideY) {
            for (int x = 0; x < w; x += strideX) {
                // Alpha is ignored, so a transparent pixel counts by its RGB bits alone.
                int p = bitmap.getPixel(x, y);
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8)  & 0xFF;
                int b =  p        & 0xFF;
                /* BT.709 → multiply by 10000 to keep integer precision */
                int lum = (722 * b + (7152 * g + 2126 * r)) / 10000;
                sum += lum;
                count++;
            }
        }
        // count is 0 only for a zero-sized bitmap. The fallback 128 lies between the dark and
        // bright thresholds.
        return count > 0 ? (int) (sum / count) : 128;
    }
}
