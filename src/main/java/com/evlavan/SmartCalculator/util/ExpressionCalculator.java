package com.evlavan.SmartCalculator.util;

import android.content.Context;

import com.evlavan.SmartCalculator.R;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates an arithmetic expression of numbers, "+", "-", "*", "/", brackets and unary minus with
 * BigDecimal, for example "(2+3)*4" gives "20". The result is rounded by
 * ConverterUtils.setDecimalDigits with the given digits and rounding code.
 * <p>
 * An expression that holds "NaN" (an earlier pass could not compute a part of it) gives "NaN".
 * Division by zero throws an ArithmeticException, and any other malformed input an
 * IllegalArgumentException.
 */
public class ExpressionCalculator {

    private final Context context;
    private final int decimalDigits;
    private final int roundingMode;

    private String input;
    private int pos;

    /**
     * @param context       only used for the division-by-zero message; may be null
     * @param decimalDigits digits kept after the decimal point
     * @param roundingMode  rounding code of ConverterUtils.setDecimalDigits
     */
    public ExpressionCalculator(Context context, int decimalDigits, int roundingMode) {
        this.context = context;
        this.decimalDigits = decimalDigits;
        this.roundingMode = roundingMode;
    }

    public String evaluate(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty expression");
        }
        if (expression.contains("NaN")) {
            return "NaN";
        }
        input = expression.replace(" ", "");
        pos = 0;
        BigDecimal value = parseExpression();
        if (pos < input.length()) {
            throw new IllegalArgumentException("Unexpected '" + input.charAt(pos) + "'");
        }
        return ConverterUtils.setDecimalDigits(value, decimalDigits, roundingMode);
    }

    /** expression := term (("+" | "-") term)* */
    private BigDecimal parseExpression() {
        BigDecimal value = parseTerm();
        while (pos < input.length()) {
            char op = input.charAt(pos);
            if (op != '+' && op != '-') {
                break;
            }
            pos++;
            BigDecimal right = parseTerm();
            value = op == '+' ? value.add(right) : value.subtract(right);
        }
        return value;
    }

    /** term := factor (("*" | "/") factor)* */
    private BigDecimal parseTerm() {
        BigDecimal value = parseFactor();
        while (pos < input.length()) {
            char op = input.charAt(pos);
            if (op != '*' && op != '/') {
                break;
            }
            pos++;
            BigDecimal right = parseFactor();
            if (op == '*') {
                value = value.multiply(right);
            } else {
                if (right.signum() == 0) {
                    throw new ArithmeticException(context != null
                            ? context.getString(R.string.text_error_divide_by_zero) : "Division by zero");
                }
                value = value.divide(right, MathContext.DECIMAL128);
            }
        }
        return value;
    }

    /** factor := "-" factor | "+" factor | "(" expression ")" | number */
    private BigDecimal parseFactor() {
        if (pos >= input.length()) {
            throw new IllegalArgumentException("Missing number");
        }
        char c = input.charAt(pos);
        if (c == '-' || c == '+') {
            pos++;
            BigDecimal value = parseFactor();
            return c == '-' ? value.negate() : value;
        }
        if (c == '(') {
            pos++;
            BigDecimal value = parseExpression();
            if (pos >= input.length() || input.charAt(pos) != ')') {
                throw new IllegalArgumentException("Missing ')'");
            }
            pos++;
            return value;
        }
        int start = pos;
        while (pos < input.length() && (Character.isDigit(input.charAt(pos)) || input.charAt(pos) == '.')) {
            pos++;
        }
        // A number may carry an exponent, as BigDecimal and double texts do ("1E-10").
        if (pos > start && pos < input.length() && (input.charAt(pos) == 'E' || input.charAt(pos) == 'e')) {
            pos++;
            if (pos < input.length() && (input.charAt(pos) == '-' || input.charAt(pos) == '+')) {
                pos++;
            }
            while (pos < input.length() && Character.isDigit(input.charAt(pos))) {
                pos++;
            }
        }
        if (start == pos) {
            throw new IllegalArgumentException("Unexpected '" + c + "'");
        }
        return new BigDecimal(input.substring(start, pos));
    }
}
