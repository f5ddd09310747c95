/*
 * Turns calculator input that uses display symbols (%, √, ², ×, ÷) into plain numeric text, and
 * checks and repairs such input. The percent, square-root and square methods each find their
 * symbol, work out the operand's value, and splice a formatted number back into the string.
 * Bracketed operands are evaluated by a fresh ExpressionCalculator after × and ÷ are mapped to *
 * and /. The square and square-root methods also call each other on bracket contents.
 * validateExpression reports the first problem as an ERROR_ code. fixMissingBrackets chains
 * removeExcessClosingBrackets, trailing-operator trimming and fixNegativeNumbers, then closes
 * unclosed brackets.
 */
package com.evlavan.SmartCalculator.calc;

import android.content.Context;

import com.evlavan.SmartCalculator.util.ConverterUtils;
import com.evlavan.SmartCalculator.util.ExpressionCalculator;
import com.evlavan.SmartCalculator.util.Logger;

import java.math.BigDecimal;

public class ExpressionProcessor {
    private static final String LOG_TAG1 = "ExpressionProcessor";
    private static final String LOG_TAG2 = "CALC";

    /**
     * Codes returned by validateExpression. The checks run in a fixed order and only the first
     * failure is returned, so the √-operator check wins over the start and end checks.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_EMPTY = 1;
    public static final int ERROR_SQRT_NEEDS_NUMBER = 2;
    public static final int ERROR_STARTS_WITH_OPERATOR = 3;
    public static final int ERROR_ENDS_WITH_OPERATOR = 4;
    public static final int ERROR_EMPTY_BRACKETS = 5;
    public static final int ERROR_CONSECUTIVE_MINUS = 6;
    public static final int ERROR_CONSECUTIVE_OPERATORS = 7;
    public static final int ERROR_SQUARE_NEEDS_NUMBER = 8;
    public static final int ERROR_PERCENT_NEEDS_NUMBER = 9;

    private final Context context;
    /**
     * decimalDigits and roundingMode are read at call time by every ExpressionCalculator and
     * ConverterUtils.setDecimalDigits call here, so updateSettings changes all later results.
     */
    private int decimalDigits;
    private int roundingMode;

    public ExpressionProcessor(Context context, int decimalDigits, int roundingMode) {
        this.context = context;
        this.decimalDigits = decimalDigits;
        this.roundingMode = roundingMode;
    }

    /**
     * Resolves the leftmost % on each pass. For "200+10%" the operand is 10 and the operator is
     * '+', so the prefix "200" is evaluated as the base and 200*10/100=20 gives "200+20". For
     * "50×10%" the value is just 10/100, giving "50×0.1". Any % that cannot be resolved is
     * deleted.
     */
    public String calculateAndReplacePercent(String input) {
        String result = input;

        // Each pass either replaces or deletes the first '%', removing one '%' from the string, so
        // the loop always ends.
        while (result.contains("%")) {
            int percentIndex = result.indexOf("%");
            int numStart;
            String numberStr;

            if (percentIndex > 0 && result.charAt(percentIndex - 1) == ')') {
                int bracketCount = 1;
                int checkIdx = percentIndex - 2;

                // Walks left counting brackets. The decrement is skipped once the count reaches
                // zero, so checkIdx stops exactly on the matching '('.
                while (checkIdx >= 0 && bracketCount > 0) {
                    char c = result.charAt(checkIdx);
                    if (c == ')') bracketCount++;
                    else if (c == '(') bracketCount--;
                    if (bracketCount > 0) checkIdx--;
                }

                // With no matching '(' the % is dropped and the next one is tried.
                if (bracketCount != 0) {
                    result = result.substring(0, percentIndex) + result.substring(percentIndex + 1);
                    continue;
                }

                // The bracketed value (including its brackets) is treated as the percent number
                numStart = checkIdx;
                // Takes only the text between the brackets, e.g. "(2+3)%" evaluates "2+3" to 5.
                // The splice later starts at the '(' so the whole group is replaced.
                String bracketExpr = result.substring(numStart + 1, percentIndex - 1);

                try {
                    String preprocessed = bracketExpr.replace("×", "*").replace("÷", "/");
                    ExpressionCalculator calculator = new ExpressionCalculator(context, decimalDigits, roundingMode);
                    numberStr = calculator.evaluate(preprocessed);
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, "Error evaluating bracketed percent: " + e.getMessage());
                    result = result.substring(0, percentIndex) + result.substring(percentIndex + 1);
                    continue;
                }
            } else {
                // Scans left over digits and dots only, so a sign is never part of the operand: in
                // "-5%" the operand is "5" and the '-' is seen as the operator.
                numStart = percentIndex - 1;
                while (numStart >= 0 && (Character.isDigit(result.charAt(numStart)) || result.charAt(numStart) == '.')) {
                    numStart--;
                }
                numStart++;

                // No digits directly before the %, as in "+%", so the symbol is dropped.
                if (numStart == percentIndex) {
                    result = result.substring(0, percentIndex) + result.substring(percentIndex + 1);
                    continue;
                }

                numberStr = result.substring(numStart, percentIndex);
            }

            // 0 means no recognised operator precedes the operand. This covers the start of the
            // string, a '(' or any other character.
            char operator = 0;
            int opIndex = numStart - 1;
            if (opIndex >= 0) {
                char op = result.charAt(opIndex);
                if (op == '+' || op == '-' || op == '×' || op == '÷') {
                    operator = op;
                }
            }

            // For addition/subtraction the percentage is taken of the preceding expression
            String baseExpression = null;
            // opIndex > 0 demands text before the operator. For a leading "-5%" opIndex is 0, so
            // it falls through to plain division and becomes "-0.05".
            if ((operator == '+' || operator == '-') && opIndex > 0) {
                // The base is the whole prefix, not just the last term. For "100+50+10%" the base
                // is 150, giving "100+50+15".
                String baseInput = result.substring(0, opIndex);
                if (!baseInput.isEmpty()) {
                    try {
                        String preprocessed = baseInput.replace("×", "*").replace("÷", "/");
                        ExpressionCalculator calculator = new ExpressionCalculator(context, decimalDigits, roundingMode);
                        baseExpression = calculator.evaluate(preprocessed);
                        Logger.d(LOG_TAG1, LOG_TAG2, "Percent base calculation: " + baseInput + " = " + baseExpression);
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating base expression: " + e.getMessage());
                        baseExpression = null;
                    }
                }
            }

            try {
                double percentValue = Double.parseDouble(numberStr);

                String strResult;
                // Falls back to value/100 when the operator is ×, ÷ or absent, or when the base
                // could not be evaluated.
                if (baseExpression != null && !baseExpression.isEmpty() && (operator == '+' || operator == '-')) {
                    double baseValue = Double.parseDouble(baseExpression);
                    double percentageValue = (baseValue * percentValue) / 100.0;

                    BigDecimal percentResult = BigDecimal.valueOf(percentageValue);
                    strResult = ConverterUtils.setDecimalDigits(percentResult, decimalDigits, roundingMode);

                    // Only the operand and % are replaced, so the operator and everything before
                    // it stay in place.
                    result = result.substring(0, numStart) + strResult + result.substring(percentIndex + 1);
                    Logger.d(LOG_TAG1, LOG_TAG2, "Percent calculation (Add/Sub): " + baseValue + operator + percentValue + "% = " + baseValue + operator + strResult);
                } else {
                    double percentResult = percentValue / 100.0;

                    BigDecimal bdResult = BigDecimal.valueOf(percentResult);
                    strResult = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);

                    result = result.substring(0, numStart) + strResult + result.substring(percentIndex + 1);
                    Logger.d(LOG_TAG1, LOG_TAG2, "Percent calculation (Mul/Div/Solo): " + percentValue + "% = " + strResult);
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating percent: " + e.getMessage());
                result = result.substring(0, percentIndex) + result.substring(percentIndex + 1);
            }
        }

        return result;
    }

    /**
     * Copies the input while replacing each √ with the root of its operand. The operand can be a
     * bracketed group, a number literal with an optional minus, or another √. A negative operand
     * yields the text "NaN", and a missing operand yields "0".
     */
    public String calculateAndReplaceSqrt(String input) {
        StringBuilder result = new StringBuilder();
        int i = 0;

        while (i < input.length()) {
            char c = input.charAt(i);

            if (c == '√') {
                int nextIndex = i + 1;

                // A trailing √ becomes "0" and the scan stops, so "9+√" gives "9+0".
                if (nextIndex >= input.length()) {
                    result.append("0");
                    break;
                }

                if (input.charAt(nextIndex) == '(') {
                    // Collects the text up to the matching ')', leaving out the outer brackets
                    // themselves.
                    StringBuilder bracketExpr = new StringBuilder();
                    i = nextIndex + 1;
                    int bracketCount = 1;

                    while (i < input.length() && bracketCount > 0) {
                        char ch = input.charAt(i);
                        if (ch == '(') bracketCount++;
                        else if (ch == ')') {
                            bracketCount--;
                            if (bracketCount == 0) {
                                break;
                            }
                        }
                        bracketExpr.append(ch);
                        i++;
                    }
                    // Steps past the closing ')'. If the group was never closed, i is already past
                    // the end and the outer loop simply stops.
                    i++;

                    try {
                        String preprocessed = bracketExpr.toString();
                        // Inner symbols are resolved before evaluation: in "√(3²+4²)" the squares
                        // become 9 and 16, the sum evaluates to 25 and the root gives 5.
                        preprocessed = calculateAndReplaceSquare(preprocessed);
                        preprocessed = calculateAndReplaceSqrt(preprocessed);
                        preprocessed = preprocessed.replace("×", "*").replace("÷", "/");

                        ExpressionCalculator calculator = new ExpressionCalculator(context, decimalDigits, roundingMode);
                        String value = calculator.evaluate(preprocessed);
                        double num = Double.parseDouble(value);

                        // A negative radicand becomes the text "NaN" instead of Math.sqrt's NaN
                        // being formatted.
                        if (num < 0) {
                            result.append("NaN");
                        } else {
                            double sqrt = Math.sqrt(num);
                            BigDecimal bdResult = BigDecimal.valueOf(sqrt);
                            String strResult = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);
                            result.append(strResult);
                        }
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating sqrt of expression: " + e.getMessage());
                        result.append("NaN");
                    }
                } else {
                    StringBuilder numBuilder = new StringBuilder();
                    i = nextIndex;

                    // A leading minus joins the literal, so "√-4" becomes "NaN" rather than the
                    // root of 4.
                    if (i < input.length() && input.charAt(i) == '-') {
                        numBuilder.append('-');
                        i++;
                    }

                    while (i < input.length() &&
                        (Character.isDigit(input.charAt(i)) || input.charAt(i) == '.')) {
                        numBuilder.append(input.charAt(i));
                        i++;
                    }

                    // An empty literal means the √ is followed by something other than a digit,
                    // dot or minus. If that is another √ it is handled below; otherwise it becomes
                    // "0".
                    if (numBuilder.length() > 0) {
                        try {
                            double num = Double.parseDouble(numBuilder.toString());
                            if (num < 0) {
                                result.append("NaN");
                            } else {
                                double sqrt = Math.sqrt(num);
                                BigDecimal bdResult = BigDecimal.valueOf(sqrt);
                                String strResult = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);
                                result.append(strResult);
                            }
                        } catch (Exception e) {
                            Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating sqrt: " + e.getMessage());
                            result.append("NaN");
                        }
                    } else {
                        // For "√√16" the inner call processes the whole remainder. The leading
                        // number of its result is rooted again and the rest is copied after it.
                        // Setting i to the length ends the scan, since the remainder is used up.
                        if (i < input.length() && input.charAt(i) == '√') {
                            String nestedExpr = input.substring(i);
                            String nestedResult = calculateAndReplaceSqrt(nestedExpr);
                            int nestedEnd = 0;
                            // The inner result can start with "NaN". Double.parseDouble("NaN")
                            // yields NaN, which BigDecimal.valueOf rejects, so the catch appends
                            // "NaN" again.
                            if (nestedResult.startsWith("NaN")) {
                                nestedEnd = 3;
                            } else {
                                // Takes the leading number of the inner result: for "√√16+1" the
                                // inner call gives 4 followed by "+1", 4 is rooted to 2, and "+1"
                                // is copied after it.
                                while (nestedEnd < nestedResult.length() &&
                                    (Character.isDigit(nestedResult.charAt(nestedEnd)) || nestedResult.charAt(nestedEnd) == '.')) {
                                    nestedEnd++;
                                }
                            }

                            try {
                                double num = Double.parseDouble(nestedResult.substring(0, nestedEnd));
                                if (num < 0) {
                                    result.append("NaN");
                                } else {
                                    double sqrtOfSqrt = Math.sqrt(num);
                                    BigDecimal bdResult = BigDecimal.valueOf(sqrtOfSqrt);
                                    String strResult = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);
                                    result.append(strResult);
                                }
                            } catch (Exception e) {
                                Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating nested sqrt: " + e.getMessage());
                                result.append("NaN");
                            }
                            result.append(nestedResult.substring(nestedEnd));

                            i = input.length();
                        } else {
                            result.append("0");
                        }
                    }
                }
            } else {
                result.append(c);
                i++;
            }
        }

        return result.toString();
    }

    /**
     * Resolves the leftmost ² on each pass. The operand is either a bracketed group or a
     * digits-and-dots literal. "3²²" becomes "9²" and then "81", because every pass restarts from
     * the first ².
     */
    public String calculateAndReplaceSquare(String input) {
        String result = input;

        while (result.contains("²")) {
            int squareIndex = result.indexOf("²");

            // A leading ² has no operand, so "²+1" becomes "0+1".
            if (squareIndex == 0) {
                result = result.substring(0, squareIndex) + "0" + result.substring(squareIndex + 1);
                continue;
            }

            // Stays "NaN" when evaluation throws or the square overflows to infinity.
            String squareVal = "NaN";
            int numStart;
            int numEnd = squareIndex;

            if (result.charAt(squareIndex - 1) == ')') {
                int bracketCount = 1;
                int i = squareIndex - 2;

                // Unlike the percent scan, i is decremented even after the match, so it ends one
                // left of the '(' and numStart = i+1 lands on the '('.
                while (i >= 0 && bracketCount > 0) {
                    if (result.charAt(i) == ')') bracketCount++;
                    else if (result.charAt(i) == '(') bracketCount--;
                    i--;
                }

                numStart = i + 1;
                // Inner text of the group, e.g. "(1+2)²" evaluates "1+2" to 3 and the whole
                // "(1+2)²" becomes 9.
                String bracketExpr = result.substring(numStart + 1, numEnd - 1);

                try {
                    String preprocessed = bracketExpr;
                    preprocessed = calculateAndReplaceSquare(preprocessed);
                    preprocessed = calculateAndReplaceSqrt(preprocessed);
                    preprocessed = preprocessed.replace("×", "*").replace("÷", "/");

                    ExpressionCalculator calculator = new ExpressionCalculator(context, decimalDigits, roundingMode);
                    String value = calculator.evaluate(preprocessed);
                    double num = Double.parseDouble(value);
                    double squared = num * num;

                    if (!Double.isInfinite(squared) && !Double.isNaN(squared)) {
                        BigDecimal bdResult = BigDecimal.valueOf(squared);
                        squareVal = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);
                    }
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating square of expression: " + e.getMessage());
                }
            } else {
                numStart = squareIndex - 1;

                // No sign is taken, so "-3²" squares 3 and keeps the minus in front, giving "-9".
                while (numStart >= 0 && (Character.isDigit(result.charAt(numStart)) || result.charAt(numStart) == '.')) {
                    numStart--;
                }
                numStart++;

                String numberStr = result.substring(numStart, numEnd);

                if (numberStr.length() > 0) {
                    try {
                        double num = Double.parseDouble(numberStr);
                        double squared = num * num;

                        if (!Double.isInfinite(squared) && !Double.isNaN(squared)) {
                            BigDecimal bdResult = BigDecimal.valueOf(squared);
                            squareVal = ConverterUtils.setDecimalDigits(bdResult, decimalDigits, roundingMode);
                        }
                    } catch (Exception e) {
                        Logger.e(LOG_TAG1, LOG_TAG2, "Error calculating square: " + e.getMessage());
                        squareVal = "NaN";
                    }
                } else {
                    // Here numStart equals squareIndex, so only the ² is replaced: "5+²" becomes
                    // "5+0".
                    squareVal = "0";
                }
            }

            result = result.substring(0, numStart) + squareVal + result.substring(squareIndex + 1);
        }

        return result;
    }

    /**
     * Only + × ÷ are rejected at the ends, so a leading minus as in "-5" passes. A trailing '-'
     * also passes here, and fixMissingBrackets removes it.
     */
    public int validateExpression(String expr) {
        if (expr == null || expr.isEmpty()) {
            return ERROR_EMPTY;
        }

        // √ may be followed by '-' because the square-root handler reads a signed literal.
        for (int i = 0; i < expr.length() - 1; i++) {
            if (expr.charAt(i) == '√') {
                char nextChar = expr.charAt(i + 1);
                if (nextChar == '+' || nextChar == '×' || nextChar == '÷') {
                    return ERROR_SQRT_NEEDS_NUMBER;
                }
            }
        }

        char firstChar = expr.charAt(0);
        if (firstChar == '+' || firstChar == '×' || firstChar == '÷') {
            return ERROR_STARTS_WITH_OPERATOR;
        }

        char lastChar = expr.charAt(expr.length() - 1);
        if (lastChar == '+' || lastChar == '×' || lastChar == '÷') {
            return ERROR_ENDS_WITH_OPERATOR;
        }

        if (lastChar == '√') {
            return ERROR_SQRT_NEEDS_NUMBER;
        }

        // Only a literally adjacent "()" is caught; "( )" or "(+)" is not.
        if (expr.contains("()")) {
            return ERROR_EMPTY_BRACKETS;
        }

        // Operator pairs: '+', '×' or '÷' followed by '-' are allowed as a signed operand. "--"
        // gives ERROR_CONSECUTIVE_MINUS. Any other pair, such as "-+" or "×÷", gives
        // ERROR_CONSECUTIVE_OPERATORS.
        for (int i = 0; i < expr.length() - 1; i++) {
            char current = expr.charAt(i);
            char next = expr.charAt(i + 1);

            if (isOperator(current) && isOperator(next)) {
                if ((current == '+' || current == '×' || current == '÷') && next == '-') {
                    continue;
                }

                if (current == '-' && next == '-') {
                    return ERROR_CONSECUTIVE_MINUS;
                }

                if (next != '-') {
                    return ERROR_CONSECUTIVE_OPERATORS;
                }
            }
        }

        // ² must follow a digit, ')' or another ². A dot is not accepted, so "3.²" fails.
        for (int i = 0; i < expr.length(); i++) {
            if (expr.charAt(i) == '²') {
                if (i == 0) {
                    return ERROR_SQUARE_NEEDS_NUMBER;
                }
                char prevChar = expr.charAt(i - 1);
                if (!Character.isDigit(prevChar) && prevChar != ')' && prevChar != '²') {
                    return ERROR_SQUARE_NEEDS_NUMBER;
                }
            }
        }

        // % must follow a digit or ')', the same operands calculateAndReplacePercent can read.
        for (int i = 0; i < expr.length(); i++) {
            if (expr.charAt(i) == '%') {
                if (i == 0) {
                    return ERROR_PERCENT_NEEDS_NUMBER;
                }
                char prevChar = expr.charAt(i - 1);
                if (!Character.isDigit(prevChar) && prevChar != ')') {
                    return ERROR_PERCENT_NEEDS_NUMBER;
                }
            }
        }

        return ERROR_NONE;
    }

    /**
     * Order matters: stray ')' are removed before the bracket count, so each appended ')' pairs
     * with a real '('. Trailing operators are then stripped repeatedly, so "5+-" becomes "5+" and
     * then "5". Finally negatives are wrapped and ')' are appended. An empty input is returned
     * unchanged, but input reduced to nothing becomes "0".
     */
    public String fixMissingBrackets(String expr) {
        if (expr.isEmpty()) {
            return expr;
        }

        String working = removeExcessClosingBrackets(expr);

        while (working.length() > 0) {
            char lastChar = working.charAt(working.length() - 1);

            if (lastChar == '+' || lastChar == '×' || lastChar == '÷') {
                working = working.substring(0, working.length() - 1);
                Logger.d(LOG_TAG1, LOG_TAG2, "fixMissingBrackets() - Removed trailing operator: " + lastChar);
            } else if (lastChar == '-') {
                // Both branches remove the trailing minus; they differ only in the log message.
                if (working.length() >= 2) {
                    char prevChar = working.charAt(working.length() - 2);
                    if (prevChar == '+' || prevChar == '-' || prevChar == '×' || prevChar == '÷' || prevChar == '%') {
                        working = working.substring(0, working.length() - 1);
                        Logger.d(LOG_TAG1, LOG_TAG2, "fixMissingBrackets() - Removed trailing minus after operator");
                    } else {
                        working = working.substring(0, working.length() - 1);
                        Logger.d(LOG_TAG1, LOG_TAG2, "fixMissingBrackets() - Removed trailing minus");
                    }
                } else {
                    working = working.substring(0, working.length() - 1);
                }
            } else {
                break;
            }
        }

        if (working.isEmpty()) {
            return "0";
        }

        working = fixNegativeNumbers(working);

        int openCount = 0;
        int closeCount = 0;

        for (int i = 0; i < working.length(); i++) {
            char c = working.charAt(i);
            if (c == '(') {
                openCount++;
            } else if (c == ')') {
                closeCount++;
            }
        }

        // Counts include brackets added by fixNegativeNumbers, which are always balanced pairs.
        // For "(2+3×(4" two ')' are appended. A trailing '(' is kept, so "5+(" becomes "5+()".
        int missingCount = openCount - closeCount;

        if (missingCount > 0) {
            StringBuilder fixed = new StringBuilder(working);
            for (int i = 0; i < missingCount; i++) {
                fixed.append(')');
            }
            Logger.d(LOG_TAG1, LOG_TAG2, "fixMissingBrackets() - Original: " + working);
            Logger.d(LOG_TAG1, LOG_TAG2, "fixMissingBrackets() - Fixed: " + fixed.toString());
            return fixed.toString();
        }

        return working;
    }

    /**
     * Wraps a negative literal that follows + × or ÷ in brackets: "5×-3" becomes "5×(-3)". ² stays
     * inside, so "2+-1.5²" becomes "2+(-1.5²)", and later squaring gives "(-2.25)" because the
     * square scan stops at the minus.
     */
    public String fixNegativeNumbers(String expr) {
        StringBuilder fixed = new StringBuilder();
        int i = 0;

        while (i < expr.length()) {
            char currentChar = expr.charAt(i);

            fixed.append(currentChar);

            if ((currentChar == '+' || currentChar == '×' || currentChar == '÷') &&
                i + 1 < expr.length() && expr.charAt(i + 1) == '-') {

                int j = i + 1;
                j++;

                // A minus before '(' or √ is left as it is. Only i advances past the operator, and
                // the minus is copied on the next iteration.
                if (j < expr.length() && (expr.charAt(j) == '(' || expr.charAt(j) == '√')) {
                    i++;
                    continue;
                }

                fixed.append('(');
                fixed.append('-');

                while (j < expr.length() &&
                       (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.' || expr.charAt(j) == '²')) {
                    fixed.append(expr.charAt(j));
                    j++;
                }

                fixed.append(')');
                // Resumes after the consumed literal, so the minus and digits are not copied
                // twice.
                i = j;
            } else {
                i++;
            }
        }

        String result = fixed.toString();
        if (!result.equals(expr)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "fixNegativeNumbers() - Original: " + expr);
            Logger.d(LOG_TAG1, LOG_TAG2, "fixNegativeNumbers() - Fixed: " + result);
        }

        return result;
    }

    /**
     * Drops each ')' that has no earlier unmatched '(': "2)+(3)" becomes "2+(3)". Unclosed '(' are
     * kept for fixMissingBrackets to close.
     */
    public String removeExcessClosingBrackets(String expr) {
        StringBuilder result = new StringBuilder();
        int openCount = 0;

        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if (c == '(') {
                openCount++;
                result.append(c);
            } else if (c == ')') {
                if (openCount > 0) {
                    openCount--;
                    result.append(c);
                }
            } else {
                result.append(c);
            }
        }

        String fixed = result.toString();
        if (!fixed.equals(expr)) {
            Logger.d(LOG_TAG1, LOG_TAG2, "removeExcessClosingBrackets() - Original: " + expr);
            Logger.d(LOG_TAG1, LOG_TAG2, "removeExcessClosingBrackets() - Fixed: " + fixed);
        }

        return fixed;
    }

    /**
     * Only the four arithmetic signs count; %, √ and ² are not operators for the pair checks.
     */
    public boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '×' || c == '÷';
    }

    /**
     * Takes effect on the next call. Strings already produced are not recomputed.
     */
    public void updateSettings(int decimalDigits, int roundingMode) {
        this.decimalDigits = decimalDigits;
        this.roundingMode = roundingMode;
    }
}
