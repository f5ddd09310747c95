package com.evlavan.SmartCalculator.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates deterministic step lists locally (no network).
 *
 * <p>Evaluates with {@link ExpressionCalculator} and builds readable phases:
 * parentheses -> multiplication/division -> addition/subtraction -> result.
 * Returns the intermediate steps followed by the final-result step, or an
 * empty list when no intermediate step could be produced.
 *
 * <p>Labels are localized from the supplied {@link Locale}.
 */
public final class LocalStepGenerator {

    private static final String LOG_TAG1 = "LocalStepGenerator";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Caps intermediate steps only; the final result step is appended after the loops, so a
     * returned list can hold up to 9 entries.
     */
    private static final int MAX_STEPS = 8;
    private static final int DECIMAL_DIGITS = 10;
    /**
     * The calculator is given the rounding mode as the int ordinal of HALF_UP, not the enum
     * itself.
     */
    private static final int ROUNDING_MODE = RoundingMode.HALF_UP.ordinal();

    // a*b or a/b  (optionally signed operands)
    private static final Pattern PATTERN_MUL_DIV =
            Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([*/])\\s*(-?\\d+(?:\\.\\d+)?)");
    // a+b or a-b  (optionally signed operands)
    private static final Pattern PATTERN_ADD_SUB =
            Pattern.compile("(-?\\d+(?:\\.\\d+)?)\\s*([+-])\\s*(-?\\d+(?:\\.\\d+)?)");

    private LocalStepGenerator() {
    }

    /**
     * Evaluates an arithmetic expression using the shared calculator class.
     *
     * @param expression Source expression (UI glyphs or ASCII)
     * @return Trimmed plain number text, or null if it cannot be evaluated
     */
    @Nullable
    private static String evaluate(@NonNull String expression) {
        try {
            String result = new ExpressionCalculator(null, DECIMAL_DIGITS, ROUNDING_MODE).evaluate(expression);

            // A "NaN" result counts as a failure, just like null or empty.
            if (result == null || result.isEmpty() || "NaN".equals(result)) {
                return null;
            }

            // Trailing zeros are stripped only when a decimal point exists, so "100" stays "100".
            // "2.500" becomes "2.5", and "3.000" becomes "3." and then "3".
            if (result.contains(".")) {
                result = result.replaceAll("0+$", "").replaceAll("\\.$", "");
            }

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Best-effort display formatting of the final number (US separators).
     */
    private static String formatResult(@Nullable String result, @Nullable Locale locale) {
        if (result == null || result.isEmpty()) {
            return "";
        }

        try {
            double value = Double.parseDouble(result);
            // Always formats with US grouping and decimal separators, whatever locale is passed.
            // For example, 1234567.5 becomes "1,234,567.5". Parsing through double keeps only
            // about 15-17 significant digits.
            NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
            format.setMaximumFractionDigits(DECIMAL_DIGITS);

            return format.format(value);
        } catch (NumberFormatException e) {
            // Text that is not a number is shown unchanged.
            return result;
        }
    }

    /**
     * Generate the step list for an expression.
     *
     * <p>Ends with a localized final-result step; returns an empty list when
     * no intermediate step could be produced.
     *
     * @param expression Source expression (may be null/empty)
     * @param result     Final result string (may be null/empty)
     * @param locale     UI locale used to localize labels (may be null for English)
     * @return Ordered step list, possibly empty
     */
    @NonNull
    public static List<AiVisionStep> generate(@Nullable String expression, @Nullable String result, @Nullable Locale locale) {
        List<AiVisionStep> steps = new ArrayList<>();

        if (expression == null || expression.isEmpty()) {
            return steps;
        }

        Labels labels = labelsFor(locale);
        String working = sanitize(expression);

        try {
            // Phase 1: parentheses (innermost first)
            int guard = 20;

            // The guard bounds this loop to 20 passes, on top of the MAX_STEPS limit.
            while (working.contains("(") && guard-- > 0 && steps.size() < MAX_STEPS) {
                int close = working.indexOf(')');

                // If a '(' has no matching ')', this phase stops and the later phases still run on
                // the remaining text.
                if (close < 0) {
                    break;
                }

                // The first ')' and the last '(' before it always enclose an innermost group. In
                // "(2+(3*4))" this picks "3*4".
                int open = working.lastIndexOf('(', close);

                if (open < 0) {
                    break;
                }

                String inside = working.substring(open + 1, close);
                String value = evaluate(inside);

                if (value == null) {
                    break;
                }

                steps.add(new AiVisionStep(labels.paren, toPretty(inside) + " = " + toPretty(value)));
                // The whole group, parentheses included, is replaced by its value. A negative
                // value can leave text such as "2*-3", which the signed right operand of both
                // patterns accepts.
                working = working.substring(0, open) + value + working.substring(close + 1);
            }

            // Phase 2: multiplication / division (collapse one pair at a time)
            guard = 20;

            while (guard-- > 0 && steps.size() < MAX_STEPS) {
                Matcher matcher = PATTERN_MUL_DIV.matcher(working);

                // find() returns the leftmost pair, so operators collapse left to right. "8/2*3"
                // becomes "4*3" and then "12".
                if (!matcher.find()) {
                    break;
                }

                // Each match is a single binary operation, so it is evaluated on its own.
                String value = evaluate(matcher.group());

                if (value == null) {
                    break;
                }

                steps.add(new AiVisionStep(labels.muldiv, toPretty(matcher.group()) + " = " + toPretty(value)));
                working = working.substring(0, matcher.start()) + value + working.substring(matcher.end());
            }

            // Phase 3: addition / subtraction (collapse one pair at a time)
            guard = 20;

            while (guard-- > 0 && steps.size() < MAX_STEPS) {
                Matcher matcher = PATTERN_ADD_SUB.matcher(working);

                if (!matcher.find()) {
                    break;
                }

                String value = evaluate(matcher.group());

                if (value == null) {
                    break;
                }

                steps.add(new AiVisionStep(labels.addsub, toPretty(matcher.group()) + " = " + toPretty(value)));
                working = working.substring(0, matcher.start()) + value + working.substring(matcher.end());
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, "generate() failed", e);
        }

        // Final result step
        String finalResult = formatResult(result, locale);

        steps.add(new AiVisionStep(labels.result, finalResult));

        // No intermediate steps: return an empty list
        if (steps.size() <= 1) {
            return new ArrayList<>();
        }

        return steps;
    }

    /**
     * Localized phase labels for the supported languages (ko / ja / zh / en).
     */
    private static Labels labelsFor(@Nullable Locale locale) {
        // A null locale and any unlisted language both fall back to English. Every "zh" locale
        // gets the same labels.
        String language = (locale != null) ? locale.getLanguage() : "en";

        if ("ko".equals(language)) {
            return new Labels("괄호 안 계산", "곱셈과 나눗셈", "덧셈과 뺄셈", "결과");
        }

        if ("ja".equals(language)) {
            return new Labels("括弧の計算", "乗算と除算", "加算と減算", "結果");
        }

        if ("zh".equals(language)) {
            return new Labels("括號計算", "乘法和除法", "加法和減法", "結果");
        }

        return new Labels("Evaluate parentheses", "Multiplication and division", "Addition and subtraction", "Result");
    }

    /**
     * Maps the UI glyphs to ASCII so the patterns and the calculator can read them. Only plain
     * spaces are removed.
     */
    private static String sanitize(@NonNull String expression) {
        return expression.replace('×', '*')
                .replace('÷', '/')
                .replace('−', '-')
                .replace(" ", "");
    }

    /**
     * Inverse of sanitize, for display only. Negative signs also become '−'.
     */
    private static String toPretty(@NonNull String expression) {
        return expression.replace('*', '×')
                .replace('/', '÷')
                .replace('-', '−');
    }

    /**
     * Localized phase labels.
     */
    public static final class Labels {
        final String paren;
        final String muldiv;
        final String addsub;
        final String result;

        public Labels(String paren, String muldiv, String addsub, String result) {
            this.paren = paren;
            this.muldiv = muldiv;
            this.addsub = addsub;
            this.result = result;
        }
    }
}
