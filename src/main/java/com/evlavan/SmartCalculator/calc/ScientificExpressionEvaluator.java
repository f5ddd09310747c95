/*
 * Evaluates a calculator expression string to a double by recursive descent, reading one character
 * at a time with one character of lookahead. evaluate primes the cursor and calls parseExpression
 * for + and -. That calls parseTerm for *, / and %, which calls parseFactor for signs,
 * parentheses, numbers, ^ and named functions. parseFunction reads each function's arguments by
 * calling parseExpression again. All of these share the pos and ch cursor fields, which move only
 * through nextChar and eat. The degree flag makes trig functions take degrees and inverse trig
 * functions return degrees.
 */
package com.evlavan.SmartCalculator.calc;

import com.evlavan.SmartCalculator.util.Logger;

import unnamed.MessageFormatter;

public class ScientificExpressionEvaluator {

    private static final String LOG_TAG1 = "ScientificExpressionEvaluator";
    private static final String LOG_TAG2 = "CALC";

    private String expression;
    /**
     * Index of ch within expression; it starts at -1 so that the first nextChar call reads index
     * 0.
     */
    private int pos = -1;
    /**
     * Holds the current character, or -1 once pos has passed the end, which ends every scanning
     * loop.
     */
    private int ch;
    private boolean isDegreeMode;

    public ScientificExpressionEvaluator(String expression, boolean isDegreeMode) {
        // Trimming removes trailing spaces, so the end-of-input check in evaluate is not tripped
        // by them.
        this.expression = expression.trim();
        this.isDegreeMode = isDegreeMode;

    }

    /**
     * Returns n choose k as a double and rejects negative values or k greater than n; if the
     * product overflows, the loop stops and Infinity is returned instead of an error.
     */
    private double combination(int n, int k) throws Exception {
        if (n < 0 || k < 0 || k > n) {
            throw new Exception("Invalid combination parameters");
        }
        // The product is built one factor at a time, so every partial value is itself a
        // binomial coefficient and exact for small values. For example, C(5,2) = 4 / 1 * 5 / 2 = 10.
        int m = Math.min(k, n - k);
        double result = 1;
        for (int i = 1; i <= m; i++) {
            result = result * (n - m + i) / i;
            if (Double.isInfinite(result)) break;
        }
        return result;
    }

    /**
     * Skips spaces before testing, so spaces are allowed before any token that is read through
     * eat; the character is consumed only on a match, otherwise the cursor stays put.
     */
    private boolean eat(int charToEat) {
        while (ch == ' ') nextChar();
        if (ch == charToEat) {
            nextChar();
            return true;
        }
        return false;
    }

    private double factorial(int n) throws Exception {
        if (n < 0) throw new Exception("Factorial of negative");
        // 170! is the largest factorial a double can hold; 171! would overflow to Infinity, so the
        // limit is checked up front.
        if (n > 170) throw new Exception("Factorial too large");
        double result = 1;
        for (int i = 2; i <= n; i++) {
            result *= i;
        }
        return result;
    }

    /**
     * Euclid's algorithm on absolute values, e.g. gcd(12,18): (12,18) to (18,12) to (12,6) to
     * (6,0), giving 6; gcd(0,0) gives 0.
     */
    private int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    private long lcm(int a, int b) {
        if (a == 0 || b == 0) return 0;
        // Divides before multiplying and widens to long first, so lcm(4,6) = 4/2*6 = 12 without
        // int overflow.
        return Math.abs((long) a / gcd(a, b) * b);
    }

    private void nextChar() {
        ch = (++pos < expression.length()) ? expression.charAt(pos) : -1;
    }

    private double parseExpression() throws Exception {
        double result = parseTerm();
        while (true) {
            // The loop makes + and - left-associative: 8-3-2 becomes (8-3)-2 = 3.
            if (eat('+')) result += parseTerm();
            else if (eat('-')) result -= parseTerm();
            else return result;
        }
    }

    private double parseFactor() throws Exception {
        // Signs recurse into the whole factor, including any ^, so the power binds tighter: -2^2
        // reads as -(2^2) = -4.
        if (eat('+')) return parseFactor();
        if (eat('-')) return -parseFactor();

        double result;
        // Taken after eat has skipped spaces, so it marks the first character of the number or
        // name that follows.
        int startPos = this.pos;

        if (eat('(')) {
            result = parseExpression();
            eat(')');
        } else if ((ch >= '0' && ch <= '9') || ch == '.') {
            while ((ch >= '0' && ch <= '9') || ch == '.') nextChar();

            // Accepts scientific notation such as 1.5e-3: an e or E, an optional sign, then digits
            // are all kept in the same substring.
            if (ch == 'e' || ch == 'E') {
                Logger.d(LOG_TAG1, LOG_TAG2, "parseFactor() - Detected exponent notation at pos: " + pos);
                nextChar();
                if (ch == '+' || ch == '-') nextChar();
                while (ch >= '0' && ch <= '9') nextChar();
            }

            String numberStr = expression.substring(startPos, this.pos);
            Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("parseFactor() - Parsed number: ", numberStr));
            // A scan with several dots, such as 1.2.3, reaches Double.parseDouble intact, and its
            // NumberFormatException propagates to the caller.
            result = Double.parseDouble(numberStr);
        } else if (ch >= 'a' && ch <= 'z') {
            while ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) nextChar();
            // Names start with a lowercase letter and may contain digits, which lets log10 match;
            // uppercase letters fall through to Unexpected.
            result = parseFunction(expression.substring(startPos, this.pos));
        } else {
            throw new Exception("Unexpected: " + (char)ch);
        }

        if (eat('^')) {
            // The exponent is parsed as a full factor, so ^ is right-associative: 2^3^2 = 2^9 =
            // 512.
            double power = parseFactor();
            double res = Math.pow(result, power);
            if (Double.isNaN(res)) throw new Exception("Undefined result");
            if (Double.isInfinite(res)) throw new Exception("Number too large");
            Logger.d(LOG_TAG1, LOG_TAG2, "parseFactor() - Power operation: " + result + "^" + power + " = " + res);
            result = res;
        }

        return result;
    }

    private double parseFunction(String func) throws Exception {
        double x;

        switch (func) {
            case "sqrt":
                eat('('); x = parseExpression(); eat(')');
                if (x < 0) throw new Exception("Square root of negative");
                return Math.sqrt(x);

            case "cbrt":
                eat('('); x = parseExpression(); eat(')');
                return Math.cbrt(x);

            case "sin":
                eat('('); x = parseExpression(); eat(')');
                return isDegreeMode ? Math.sin(Math.toRadians(x)) : Math.sin(x);

            case "cos":
                eat('('); x = parseExpression(); eat(')');
                return isDegreeMode ? Math.cos(Math.toRadians(x)) : Math.cos(x);

            case "tan":
                eat('('); x = parseExpression(); eat(')');
                if (isDegreeMode) {
                    // The angle is reduced to [0,180) so that negative inputs are caught as well:
                    // -90 % 180 = -90, plus 180 gives 90, which throws.
                    double mod = x % 180;
                    if (mod < 0) mod += 180;
                    if (Math.abs(mod - 90) < 1e-10)
                        throw new Exception("tan undefined at " + (int) x + "\u00b0");
                    return Math.tan(Math.toRadians(x));
                } else {
                    // Same test in radians: any odd multiple of pi/2, within 1e-10, is rejected
                    // before Math.tan returns a huge value.
                    double rem = x % Math.PI;
                    if (rem < 0) rem += Math.PI;
                    if (Math.abs(rem - Math.PI / 2) < 1e-10)
                        throw new Exception("tan undefined");
                    return Math.tan(x);
                }

            case "asin":
                eat('('); x = parseExpression(); eat(')');
                // Values within 1e-9 outside the range are snapped to the edge, so 1.0000000001
                // gives asin 90 degrees instead of a domain error.
                if (x > 1 && x < 1.000000001) x = 1;
                if (x < -1 && x > -1.000000001) x = -1;
                if (x < -1 || x > 1) throw new Exception("asin domain: -1 to 1");
                double asinRes = Math.asin(x);
                return isDegreeMode ? Math.toDegrees(asinRes) : asinRes;

            case "acos":
                eat('('); x = parseExpression(); eat(')');
                if (x > 1 && x < 1.000000001) x = 1;
                if (x < -1 && x > -1.000000001) x = -1;
                if (x < -1 || x > 1) throw new Exception("acos domain: -1 to 1");
                double acosRes = Math.acos(x);
                return isDegreeMode ? Math.toDegrees(acosRes) : acosRes;

            case "atan":
                eat('('); x = parseExpression(); eat(')');
                double atanRes = Math.atan(x);
                return isDegreeMode ? Math.toDegrees(atanRes) : atanRes;

            case "ln":
                eat('('); x = parseExpression(); eat(')');
                if (x <= 0) throw new Exception("ln undefined for " + (x == 0 ? "zero" : "negative"));
                return Math.log(x);

            case "log":
            case "log10":
                eat('('); x = parseExpression(); eat(')');
                if (x <= 0) throw new Exception("log undefined for " + (x == 0 ? "zero" : "negative"));
                return Math.log10(x);

            case "exp":
                eat('('); x = parseExpression(); eat(')');
                double expResult = Math.exp(x);
                if (Double.isInfinite(expResult))
                throw new Exception("Number too large");
                Logger.d(LOG_TAG1, LOG_TAG2, "parseFunction() - exp(" + x + ") = " + expResult);
                return expResult;

            case "pow":
            case "power":
                // The two arguments are separated by a comma, and each is a full expression.
                eat('('); x = parseExpression(); eat(',');
                double y = parseExpression(); eat(')');
                double powerResult = Math.pow(x, y);
                if (Double.isNaN(powerResult)) {
                    throw new Exception("Undefined result");
                }
                if (Double.isInfinite(powerResult)) {
                    throw new Exception("Number too large");
                }
                Logger.d(LOG_TAG1, LOG_TAG2, "parseFunction() - pow(" + x + ", " + y + ") = " + powerResult);
                return powerResult;

            case "abs":
                eat('('); x = parseExpression(); eat(')');
                return Math.abs(x);

            case "floor":
                eat('('); x = parseExpression(); eat(')');
                return Math.floor(x);

            case "ceil":
                eat('('); x = parseExpression(); eat(')');
                return Math.ceil(x);

            case "round":
                eat('('); x = parseExpression(); eat(')');
                // Math.round returns a long here, which is widened back to double.
                return Math.round(x);

            case "sinh":
                eat('('); x = parseExpression(); eat(')');
                double sinhRes = Math.sinh(x);
                if (Double.isInfinite(sinhRes))
                    throw new Exception("Number too large");
                return sinhRes;

            case "cosh":
                eat('('); x = parseExpression(); eat(')');
                double coshRes = Math.cosh(x);
                if (Double.isInfinite(coshRes))
                    throw new Exception("Number too large");
                return coshRes;

            case "tanh":
                eat('('); x = parseExpression(); eat(')');
                return Math.tanh(x);

            case "rand":
                eat('('); eat(')');
                return Math.random();

            case "factorial":
                eat('('); x = parseExpression(); eat(')');
                // Rejects fractional input such as 2.5 before the int cast, which would otherwise
                // truncate it silently.
                if (x < 0 || x != Math.floor(x))
                    throw new Exception("Factorial requires non-negative integer");
                return factorial((int) x);

            case "permutation":
                eat('('); x = parseExpression(); eat(',');
                double r = parseExpression(); eat(')');
                if (x != Math.floor(x) || r != Math.floor(r))
                    throw new Exception("Permutation requires integers");
                // Checked before the int cast, since a larger double would clamp to
                // Integer.MAX_VALUE.
                if (x > Integer.MAX_VALUE || r > Integer.MAX_VALUE)
                    throw new Exception("Permutation input too large");
                return permutation((int) x, (int) r);

            case "combination":
                eat('('); x = parseExpression(); eat(',');
                r = parseExpression(); eat(')');
                if (x != Math.floor(x) || r != Math.floor(r))
                    throw new Exception("Combination requires integers");
                if (x > Integer.MAX_VALUE || r > Integer.MAX_VALUE)
                    throw new Exception("Combination input too large");
                return combination((int) x, (int) r);

            case "gcd":
                eat('('); x = parseExpression(); eat(',');
                r = parseExpression(); eat(')');
                if (x != Math.floor(x) || r != Math.floor(r))
                    throw new Exception("GCD requires integers");
                // gcd and lcm accept negative integers, so the bound is applied to absolute
                // values, and the sign is dropped inside gcd.
                if (Math.abs(x) > Integer.MAX_VALUE || Math.abs(r) > Integer.MAX_VALUE)
                    throw new Exception("GCD input too large");
                return gcd((int) x, (int) r);

            case "lcm":
                eat('('); x = parseExpression(); eat(',');
                r = parseExpression(); eat(')');
                if (x != Math.floor(x) || r != Math.floor(r))
                    throw new Exception("LCM requires integers");
                if (Math.abs(x) > Integer.MAX_VALUE || Math.abs(r) > Integer.MAX_VALUE)
                    throw new Exception("LCM input too large");
                return lcm((int) x, (int) r);

            default:
                try {
                    // A name that is not a known function is tried as a number before it is
                    // reported as unknown.
                    return Double.parseDouble(func);
                } catch (NumberFormatException e) {
                    throw new Exception("Unknown function: " + func);
                }
        }
    }

    private double parseTerm() throws Exception {
        double result = parseFactor();
        while (true) {
            if (eat('*')) {
                result *= parseFactor();
            } else if (eat('/')) {
                double divisor = parseFactor();
                // Only an exact zero divisor is rejected; tiny nonzero divisors still divide
                // normally.
                if (divisor == 0) throw new Exception("Division by zero");
                result /= divisor;
            } else if (eat('%')) {
                double divisor = parseFactor();
                if (divisor == 0) throw new Exception("Modulo by zero");
                // Java's % keeps the sign of the dividend: -7 % 3 = -1.
                result %= divisor;
            } else {
                return result;
            }
        }
    }

    /**
     * Returns n!/(n-r)! by multiplying the r factors from n downward, e.g. P(5,2) = 5*4 = 20; if
     * the product overflows, Infinity is returned.
     */
    private double permutation(int n, int r) throws Exception {
        if (n < 0 || r < 0 || r > n) {
            throw new Exception("Invalid permutation parameters");
        }
        double result = 1;
        for (int i = n; i > n - r; i--) {
            result *= i;
            if (Double.isInfinite(result)) break;
        }
        return result;
    }

    public double evaluate() throws Exception {
        Logger.d(LOG_TAG1, LOG_TAG2, "evaluate() - Expression: " + expression + ", DegreeMode: " + isDegreeMode);

        // Loads the first character; every parse method expects ch to already hold the current
        // character.
        nextChar();
        double result = parseExpression();
        // Input left over after a complete expression is an error: for "2)", parsing stops at ')'
        // with pos 1, which is below length 2.
        if (pos < expression.length()) {
            Logger.e(LOG_TAG1, LOG_TAG2, "evaluate() - ERROR: Unexpected character at pos " + pos + ": " + (char)ch);
            throw new Exception("Unexpected: " + (char)ch);
        }

        Logger.d(LOG_TAG1, LOG_TAG2, "evaluate() - Result: " + result);
        return result;
    }
}
