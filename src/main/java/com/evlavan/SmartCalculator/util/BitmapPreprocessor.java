package com.evlavan.SmartCalculator.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import androidx.annotation.NonNull;

/**
 * Image-space preprocessing utilities intended to improve OCR accuracy.
 *
 * <h3>What it does</h3>
 * <ul>
 *   <li><b>Grayscaling</b> — removes colour so OCR sees grey-scale glyphs.</li>
 *   <li><b>Linear contrast / brightness</b> — per-channel
 *       {@code out = in × scale + offset}.</li>
 * </ul>
 *
 * <p>Both helpers return a *new* ARGB_8888 Bitmap; the source is left
 * untouched.</p>
 */
public final class BitmapPreprocessor {

    private BitmapPreprocessor() { /* utility */ }

    /**
     * Shared enhancement: desaturate, then apply
     * {@code out = clamp(in × scale + offset, 0, 255)} per colour channel.
     * A recycled source is returned as-is.
     */
    @NonNull
    private static Bitmap enhance(@NonNull Bitmap src, float scale, float offset) {
        // A recycled source is returned itself, not a copy. The caller may then get back the same
        // unusable instance.
        if (src.isRecycled()) return src;

        // The output is always ARGB_8888 whatever the source config. The caller owns and must
        // recycle both bitmaps.
        Bitmap out = Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        /* Step 1 — desaturate to neutral grey. */
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0f);

        /* Step 2 — apply contrast/brightness:
         *   new = clamp(in × scale + offset)
         * expressed as a 4x5 colour matrix; alpha is left unchanged. */
        ColorMatrix contrast = new ColorMatrix(new float[] {
                scale, 0,     0,     0, offset,
                0,     scale, 0,     0, offset,
                0,     0,     scale, 0, offset,
                0,     0,     0,     1, 0
        });
        // postConcat applies the contrast matrix after desaturation. R, G and B are already equal
        // at that point, so they stay equal and the result remains grey.
        gray.postConcat(contrast);

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(gray));

        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, 0f, 0f, paint);
        return out;
    }

    /**
     * Modest pre-OCR enhancement — grayscale, 1.2× contrast and a brightness
     * offset of -25.
     */
    @NonNull
    public static Bitmap enhanceForOcr(@NonNull Bitmap src) {
        // Worked values: grey 128 → 128×1.2−25 = 128.6; 200 → 215; 20 → −1, clamped to 0.
        return enhance(src, /* contrast */ 1.20f, /* brightness */ -25f);
    }

    /**
     * Stronger pre-OCR enhancement — grayscale, 1.4× contrast and a
     * brightness offset of -50.
     */
    @NonNull
    public static Bitmap enhanceForOcrStrong(@NonNull Bitmap src) {
        // Worked values: grey 128 → 128×1.4−50 = 129.2; 200 → 230; 35 → −1, clamped to 0.
        return enhance(src, /* contrast */ 1.40f, /* brightness */ -50f);
    }
}
