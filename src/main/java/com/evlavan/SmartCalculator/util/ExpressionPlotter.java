package com.evlavan.SmartCalculator.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlavan.SmartCalculator.calc.ScientificExpressionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-JVM helper that turns a single algebraic expression in {@code x}
 * into a list of {@code (x, y)} sample points the Graph tab can render.
 *
 * <h3>Approach</h3>
 * <p>The expression is fed through {@link ScientificExpressionEvaluator},
 * substituting the placeholder {@code x} with each sample value. This is
 * intentionally "naïve" — it works for linear, quadratic, trig and log
 * expressions without symbolic manipulation.</p>
 *
 * <h3>Domain selection</h3>
 * <p>{@link #computeDomain(String, List)} centres the domain on the real
 * roots found in the solution strings, if any. Otherwise it picks a
 * function-specific default or falls back to
 * {@code [DEFAULT_DOMAIN_MIN, DEFAULT_DOMAIN_MAX]}.</p>
 *
 * <h3>Failure mode</h3>
 * <p>If the expression references anything other than {@code x} (e.g.
 * a leftover unknown symbol), or if evaluation throws, we silently drop
 * those sample points rather than throwing. The caller renders an
 * empty-state message when the resulting list is empty.</p>
 */
public final class ExpressionPlotter {

    private static final String LOG_TAG1 = "ExpressionPlotter";
    private static final String LOG_TAG2 = "CALC";

    /** Default number of samples along the X axis. */
    public static final int   DEFAULT_SAMPLES   = 200;
    /** Default visible range when no roots are provided. */
    public static final float DEFAULT_DOMAIN_MIN = -10f;
    public static final float DEFAULT_DOMAIN_MAX =  10f;

    private ExpressionPlotter() { /* utility */ }

    /* ─────────────────────── PUBLIC API ─────────────────────── */

    /** Single (x, y) sample. Only finite values are produced. */
    public static final class Point {
        public final float x;
        public final float y;
        public Point(float x, float y) { this.x = x; this.y = y; }
    }

    /** One local extremum on the plotted curve. */
    public static final class Extremum {
        public final float   x;
        public final float   y;
        public final boolean isMaximum;
        public Extremum(float x, float y, boolean isMaximum) {
            this.x         = x;
            this.y         = y;
            this.isMaximum = isMaximum;
        }
    }

    /** Output of {@link #computeDomain(String, List)}. */
    public static final class Domain {
        public final float xMin;
        public final float xMax;
        public Domain(float xMin, float xMax) { this.xMin = xMin; this.xMax = xMax; }
    }

    /**
     * Plot {@code expression} over the default visible range.
     *
     * @param expression algebraic expression in {@code x} (e.g. {@code "2x^2+5"})
     * @return              sampled points; never {@code null}
     */
    @NonNull
    public static List<Point> plot(@Nullable String expression) {
        return plot(expression, DEFAULT_DOMAIN_MIN, DEFAULT_DOMAIN_MAX, DEFAULT_SAMPLES);
    }

    /**
     * Plot {@code expression} over an explicit {@code [xMin, xMax]}.
     */
    @NonNull
    public static List<Point> plot(@Nullable String expression,
                                    float xMin, float xMax, int samples) {
        List<Point> out = new ArrayList<>();
        if (expression == null || expression.trim().isEmpty()) return out;
        // An empty list also results for an inverted or empty range, or fewer than two samples.
        if (xMax <= xMin || samples < 2) return out;

        /* Strip a leading "y = " or "f(x) = " before substitution so we
         * evaluate only the body expression. */
        String body = stripFunctionPrefix(expression);
        if (body.isEmpty()) return out;

        // Dividing by samples−1 includes both endpoints. For −10..10 with 200 samples, step ≈
        // 0.1005.
        float step = (xMax - xMin) / (samples - 1);
        for (int i = 0; i < samples; i++) {
            // x is computed from i each time and not accumulated, so rounding error does not build
            // up along the axis.
            float xVal = xMin + i * step;
            Float y = evaluateAt(body, xVal);
            // Non-finite or failed samples are skipped. The list then has x gaps, and neighbouring
            // list entries need not be one step apart.
            if (y == null || Float.isNaN(y) || Float.isInfinite(y)) continue;
            out.add(new Point(xVal, y));
        }
        return out;
    }

    /* ─────────────────────── EVALUATION ─────────────────────── */

    /**
     * Evaluate the expression at a single x using
     * {@link ScientificExpressionEvaluator}; returns {@code null} if
     * anything throws.
     */
    @Nullable
    private static Float evaluateAt(@NonNull String body, float xVal) {
        try {
            String withX = substituteX(body, xVal);
            ScientificExpressionEvaluator evaluator =
                    new ScientificExpressionEvaluator(withX, true);
            double result = evaluator.evaluate();
            // Narrowing to float can turn a large double into infinity. Callers filter that out.
            return (float) result;
        } catch (Throwable t) {
            return null; /* drop this point, keep going */
        }
    }

    /**
     * Replace standalone occurrences of {@code x} (case-insensitive) with
     * the numeric value {@code xVal}. Skips matches that are part of a
     * larger identifier (e.g. won't touch "exp").
     *
     * <p>Negative values are wrapped in parentheses so {@code x^2} with
     * {@code x = -3} expands to {@code (-3)^2} (= 9) rather than
     * {@code -3^2} (= -9).</p>
     */
    @NonNull
    private static String substituteX(@NonNull String expr, float xVal) {
        // Example: x = −3 becomes "(-3.0)". Float.toString uses E notation below 10^-3 in
        // magnitude (e.g. "1.0E-4"), and the evaluator receives that text unchanged.
        String xLit = (xVal < 0f)
                ? "(" + xVal + ")"
                : String.valueOf(xVal);

        StringBuilder sb = new StringBuilder(expr.length() + 16);
        int n = expr.length();
        for (int i = 0; i < n; i++) {
            char ch = expr.charAt(i);
            if (ch != 'x' && ch != 'X') {
                sb.append(ch);
                continue;
            }
            char prev = i > 0     ? expr.charAt(i - 1) : 0;
            char next = i < n - 1 ? expr.charAt(i + 1) : 0;
            /* Leave it alone if either neighbour is a letter, i.e. the x is
             * part of a longer identifier (e.g. "exp"). */
            if (isAlpha(prev) || isAlpha(next)) {
                sb.append(ch);
            } else {
                sb.append(xLit);
            }
        }
        return sb.toString();
    }

    private static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Strip leading {@code "f(x) ="} / {@code "y ="} prefixes so we
     * substitute only the body expression.
     */
    @NonNull
    private static String stripFunctionPrefix(@NonNull String expr) {
        String trimmed = expr.trim();
        // Anything that starts with "y" and contains '=' is cut at the first '='. Input without
        // either prefix is only trimmed.
        if (trimmed.toLowerCase().startsWith("y")) {
            int eq = trimmed.indexOf('=');
            if (eq > 0) return trimmed.substring(eq + 1).trim();
        } else if (trimmed.toLowerCase().startsWith("f(")) {
            int eq = trimmed.indexOf('=');
            if (eq > 0) return trimmed.substring(eq + 1).trim();
        }
        return trimmed;
    }

    /* ─────────────────────── DOMAIN + Y-INT + EXTREMA ─────────────────────── */

    /** Regex matching a (possibly negative) real number, optional sign / decimals / exponent. */
    private static final Pattern SOLUTION_NUMBER =
            Pattern.compile("(?<![\\w.])([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)"
                    + "(?:\\s*/\\s*([-+]?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?))?");

    /**
     * Use the already-solved roots to pick a useful domain for the curve.
     * If the roots span less than 4, a ±5 window around their midpoint is
     * used; otherwise the root range is padded by 30 % of its span on each
     * side. The domain is then widened to include the y-axis. If no real
     * roots are available, a function-specific default (±6.5 for trig,
     * etc.) or the default range is used.
     *
     * @param expression the body expression (for trig / log default detection)
     * @param rootsHint  raw solution strings from {@code AiVisionResult.solutions}
     * @return a non-null {@link Domain} guaranteed to satisfy {@code xMax > xMin}
     */
    @NonNull
    public static Domain computeDomain(@Nullable String expression,
                                       @Nullable List<String> rootsHint) {
        List<Float> roots = parseRealRoots(rootsHint);
        if (!roots.isEmpty()) {
            float lo = Float.POSITIVE_INFINITY;
            float hi = Float.NEGATIVE_INFINITY;
            for (float r : roots) {
                if (r < lo) lo = r;
                if (r > hi) hi = r;
            }
            float span = hi - lo;
            float pad;
            // Example: roots 1 and 3 give mid 2 and domain [−3, 7]. Roots −2 and 8 give span 10,
            // pad 3 and domain [−5, 11].
            if (span < 4f) {
                /* Closely-spaced roots — center on them with a ±5 window. */
                float mid = (lo + hi) / 2f;
                lo = mid - 5f;
                hi = mid + 5f;
            } else {
                pad = span * 0.3f;
                lo -= pad;
                hi += pad;
            }
            /* Always make the y-axis visible. */
            if (lo > 0f) lo = -1f;
            if (hi < 0f) hi = 1f;
            return new Domain(lo, hi);
        }

        if (expression != null && !expression.isEmpty()) {
            String low = expression.toLowerCase();
            // The first matching family wins, so "sqrt(sin(x))" gets the trig window. Each check
            // is a plain substring test.
            if (low.contains("sin") || low.contains("cos") || low.contains("tan")) {
                return new Domain(-6.5f, 6.5f);
            }
            if (low.contains("log") || low.contains("ln")) {
                return new Domain(0.1f, 10f);
            }
            if (low.contains("sqrt") || low.contains("√")) {
                return new Domain(0f, 10f);
            }
            if (low.contains("exp") || low.contains("e^")) {
                return new Domain(-3f, 3f);
            }
        }
        return new Domain(DEFAULT_DOMAIN_MIN, DEFAULT_DOMAIN_MAX);
    }

    /**
     * Parse a list of solution strings into the list of REAL numbers they
     * contain, in order of appearance. Symbolic / complex solutions
     * ({@code "x = 2 + 3i"}, {@code "x = \u03C0/2 + k\u03C0"}) are skipped.
     */
    @NonNull
    private static List<Float> parseRealRoots(@Nullable List<String> hint) {
        List<Float> out = new ArrayList<>();
        if (hint == null) return out;
        for (String s : hint) {
            if (s == null) continue;
            /* Reject symbolic / complex forms — we only handle pure reals. */
            if (containsComplexOrSymbolic(s)) continue;
            Matcher m = SOLUTION_NUMBER.matcher(s);
            while (m.find()) {
                try {
                    float v = Float.parseFloat(m.group(1));
                    if (m.group(2) != null) v = v / Float.parseFloat(m.group(2));
                    // Values of magnitude 1,000,000 or more are dropped, so one huge root cannot
                    // stretch the domain.
                    if (!Float.isNaN(v) && !Float.isInfinite(v) && Math.abs(v) < 1_000_000f) {
                        out.add(v);
                    }
                } catch (NumberFormatException ignored) { /* skip malformed */ }
            }
        }
        return out;
    }

    /**
     * Detect imaginary unit / symbolic constants in a solution string. Cheap
     * heuristic.
     */
    private static boolean containsComplexOrSymbolic(@NonNull String s) {
        // Rejects π, "pi", k-period forms, and a sign followed by an optional number and "i" not
        // followed by a lowercase letter. Example: "x = 2 + 3i" and "x = -i" are rejected.
        return s.contains("π")
                || s.contains("pi")
                || s.contains(" k ") || s.contains("kπ") || s.contains("k*")
                || s.matches(".*[+\\-±]\\s*\\d*\\.?\\d*\\s*i(\\s|$|[^a-z]).*");
    }

    /**
     * Compute the y-intercept by evaluating the body expression at {@code x=0}.
     *
     * @return the y value, or {@code null} if the body cannot be evaluated at
     *         zero (e.g. divides by {@code x})
     */
    @Nullable
    public static Float evaluateYIntercept(@Nullable String expression) {
        if (expression == null || expression.trim().isEmpty()) return null;
        String body = stripFunctionPrefix(expression);
        if (body.isEmpty()) return null;
        Float y = evaluateAt(body, 0f);
        if (y == null || Float.isNaN(y) || Float.isInfinite(y)) return null;
        return y;
    }

    /**
     * Find local minima / maxima in the supplied points via a simple 5-point
     * window. A curve whose global Y range is zero (a flat line) has no
     * extrema.
     *
     * <p>Pure JVM.</p>
     *
     * @param points a sampled curve (sorted by x ascending)
     * @return list of detected extrema (possibly empty)
     */
    @NonNull
    public static List<Extremum> findExtrema(@NonNull List<Point> points) {
        List<Extremum> out = new ArrayList<>();
        int n = points.size();
        // The 5-point window needs at least 5 points. The first two and last two points are never
        // reported as extrema.
        if (n < 5) return out;

        /* Compute Y range so we can scale the noise floor. */
        float yMin = Float.POSITIVE_INFINITY;
        float yMax = Float.NEGATIVE_INFINITY;
        for (Point p : points) {
            if (p.y < yMin) yMin = p.y;
            if (p.y > yMax) yMax = p.y;
        }
        // Example: y from −4 to 96 gives a noise floor of 1.0. A constant curve gives 0, and no
        // extrema are reported.
        float noiseFloor = (yMax - yMin) * 0.01f;
        if (noiseFloor <= 0f) return out; /* flat line — no extrema */

        for (int i = 2; i < n - 2; i++) {
            float y    = points.get(i).y;
            float yM2  = points.get(i - 2).y;
            float yM1  = points.get(i - 1).y;
            float yP1  = points.get(i + 1).y;
            float yP2  = points.get(i + 2).y;

            // The point must beat its left neighbour, at least equal its right neighbour and beat
            // the points two away. A flat top three samples wide is therefore not reported.
            boolean isMax = y > yM1 && y >= yP1
                      && y > yM2 && y > yP2;
            boolean isMin = y < yM1 && y <= yP1
                      && y < yM2 && y < yP2;

            if (isMax) {
                out.add(new Extremum(points.get(i).x, y, true));
            } else if (isMin) {
                out.add(new Extremum(points.get(i).x, y, false));
            }
        }
        return out;
    }

    /**
     * Extract the real (non-symbolic, non-complex) roots from an
     * {@code AiVisionResult.solutions} list, in the order they appear.
     * Re-uses the parser used for domain computation so filtering rules
     * stay in one place.
     *
     * @param solutions raw solutions string list (e.g. {@code result.solutions})
     * @return list of real roots as floats; empty if none could be parsed
     */
    @NonNull
    public static List<Float> extractRealRoots(@Nullable List<String> solutions) {
        // Applies the same filter computeDomain uses, so the listed roots always match the ones
        // the domain is centred on.
        return parseRealRoots(solutions);
    }
}
