package com.evlavan.SmartCalculator.util;

import androidx.annotation.NonNull;

/**
 * Single intermediate step in a problem's solution. {@code description} is a
 * plain-English label (e.g. "Add 5 to both sides") and {@code expression} is
 * the math state right after that step (e.g. {@code 2x = 20}).
 */
public final class AiVisionStep {

    @NonNull public final String description;
    @NonNull public final String expression;

    /**
     * The cache always passes non-null strings here, using "" for any missing value.
     */
    public AiVisionStep(@NonNull String description, @NonNull String expression) {
        this.description = description;
        this.expression  = expression;
    }
}
