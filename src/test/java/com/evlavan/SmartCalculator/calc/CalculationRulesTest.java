/*
 * Runs typed expressions through the step sequence each calculator screen uses and checks the text
 * or number that comes out. The basic path validates, closes brackets, folds squares, roots and
 * percents into numbers, maps the display operators to ASCII, then evaluates the string. The
 * scientific path closes parentheses, converts the text and evaluates it to a double.
 */
package com.evlavan.SmartCalculator.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.ExpressionCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The expression paths of the basic and the scientific calculator, in the order the screens run them. */
@RunWith(RobolectricTestRunner.class)
public class CalculationRulesTest {
    /**
     * Rounding-mode codes passed to both the processor and the evaluator; with two digits, 4
     * rounds 2÷3 up to 0.67 while 1 cuts it to 0.66.
     */
    private static final int HALF_UP = 4;
    private static final int DOWN = 1;

    private final Context context = RuntimeEnvironment.getApplication();

    /** CalculatorFragment's "=" in expression mode. */
    private String basic(String typed, int digits, int rounding) {
        ExpressionProcessor processor = new ExpressionProcessor(context, digits, rounding);
        // Any code other than ERROR_NONE fails the test here, so the later steps only see input
        // the validator accepted.
        assertEquals(ExpressionProcessor.ERROR_NONE, processor.validateExpression(typed));
        String expression = processor.fixMissingBrackets(typed);
        // Squares, then roots, then percents are each replaced by their value before evaluation;
        // in √√16+4 both roots fold to 2, giving 6.
        expression = processor.calculateAndReplaceSquare(expression);
        expression = processor.calculateAndReplaceSqrt(expression);
        expression = processor.calculateAndReplacePercent(expression);
        // The evaluator takes * and /, not the display signs, so this mapping must come before
        // evaluate.
        expression = expression.replace("×", "*").replace("÷", "/");
        return new ExpressionCalculator(context, digits, rounding).evaluate(expression);
    }

    /** ScientificCalculatorFragment's parseMath, from the converted text to the number. */
    private double scientific(String typed, boolean degrees) throws Exception {
        ScientificExpressionConverter converter = new ScientificExpressionConverter(degrees);
        // Parentheses are closed before conversion, which is why the unclosed sin(30 still
        // evaluates, to 0.5 in degrees.
        String expression = converter.convertScientificExpression(converter.autoCloseParentheses(typed));
        return new ScientificExpressionEvaluator(expression, degrees).evaluate();
    }

    @Test
    public void basicExpressionsFollowPrecedenceBracketsPercentRootAndSquare() {
        assertEquals("19", basic("12+7", 10, HALF_UP));
        assertEquals("20", basic("(2+3)×4", 10, HALF_UP));
        // The percent is taken of the left operand: 10% of 200 is 20, so 220.
        assertEquals("220", basic("200+10%", 10, HALF_UP));
        assertEquals("8", basic("√16+2²", 10, HALF_UP));
        assertEquals("-3", basic("-(1+2)", 10, HALF_UP));
        assertEquals("6", basic("√√16+4", 10, HALF_UP));
        assertEquals("25000000", basic("5000²", 10, HALF_UP));
    }

    @Test
    public void digitsAndRoundingModeShapeTheResult() {
        assertEquals("0.67", basic("2÷3", 2, HALF_UP));
        assertEquals("0.66", basic("2÷3", 2, DOWN));
        assertEquals("3.5", basic("7÷2", 2, HALF_UP));
    }

    @Test
    public void divisionByZeroIsReportedWithTheScreenMessage() {
        ArithmeticException e = assertThrows(ArithmeticException.class, () -> basic("5÷0", 10, HALF_UP));
        assertEquals(context.getString(R.string.text_error_divide_by_zero), e.getMessage());
        // Calling the evaluator directly skips bracket fixing, so an unclosed bracket raises
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new ExpressionCalculator(context, 2, HALF_UP).evaluate("2*(3"));
        // A NaN operand comes back as the text NaN rather than as an error, even with no Context.
        assertEquals("NaN", new ExpressionCalculator(null, 2, HALF_UP).evaluate("NaN+2"));
    }

    @Test
    public void scientificFunctionsAndOperators() throws Exception {
        assertEquals(0.5, scientific("sin(30", true), 1e-9);
        assertEquals(1.0, scientific("sin(π÷2)", false), 1e-9);
        assertEquals(2.0, scientific("log(100)", true), 1e-9);
        assertEquals(120.0, scientific("5!", true), 1e-9);
        assertEquals(20.0, scientific("P(5,2)", true), 1e-9);
        assertEquals(10.0, scientific("C(5,2)", true), 1e-9);
        assertEquals(1.0, scientific("10 mod 3", true), 1e-9);
        assertEquals(55.0, scientific("50+10%", true), 1e-9);
        assertEquals(2.0, scientific("³√(sin(30)+7.5)", true), 1e-9);
        // 200! alone is beyond double's range, so this finite result shows C(n,k) is not a plain
        // factorial quotient; 1e12 is a few units in the last place near 1.6e27.
        assertEquals(1.6135877879673506E27, scientific("C(200,180)", true), 1e12);
    }
}
