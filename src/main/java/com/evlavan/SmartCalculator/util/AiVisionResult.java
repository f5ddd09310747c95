package com.evlavan.SmartCalculator.util;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * Result of an AI Vision extraction, for both successful and error cases.
 *
 * <p>{@link #expression} may be null or empty; use {@link #hasExpression()}
 * to check for it.
 */
public final class AiVisionResult {

    /** Expression kind \u2014 controls which optional sections are present. */
    public static final String KIND_ARITHMETIC = "arithmetic";
    public static final String KIND_EQUATION = "equation";
    public static final String KIND_FUNCTION = "function";
    public static final String KIND_EXPRESSION = "expression";

    /** Plain expression; may be null or empty. */
    public final String expression;

    /** Display version of the expression. */
    public final String pretty;

    /** Pre-computed result of evaluating the expression. */
    public final String result;

    /** Kind of expression \u2014 arithmetic | equation | function | expression. */
    public final String kind;

    /** Reported confidence. */
    public final float confidence;

    /** Error message; null or empty on success. */
    public final String errorMessage;

    /** Step-by-step worked solution \u2014 may be empty, never null. */
    public final List<AiVisionStep> steps;

    /** Solutions \u2014 may be empty, never null. */
    public final List<String> solutions;

    /** Function to graph; only used when kind is function/equation. */
    public final String graphFunction;

    /** Second function for a comparison graph, or null (see hasCompareGraph()). */
    public final String graphCompare;

    public AiVisionResult(
            String kind,
            String expression,
            String pretty,
            String result,
            float confidence,
            String errorMessage,
            @Nullable List<AiVisionStep> steps,
            @Nullable List<String> solutions,
            @Nullable String graphFunction) {
        this(kind, expression, pretty, result, confidence, errorMessage, steps, solutions, graphFunction, null);
    }

    public AiVisionResult(
            String kind,
            String expression,
            String pretty,
            String result,
            float confidence,
            String errorMessage,
            @Nullable List<AiVisionStep> steps,
            @Nullable List<String> solutions,
            @Nullable String graphFunction,
            @Nullable String graphCompare) {
        // A null kind becomes "expression", which hasGraph() and isEquation() treat as a non-graph
        // kind.
        this.kind = kind != null ? kind : KIND_EXPRESSION;
        this.expression = expression;
        this.pretty = pretty;
        this.result = result;
        this.confidence = confidence;
        this.errorMessage = errorMessage;
        // Wrapping guarantees the lists are never null and are read-only here. Each wrapper is a
        // view, so later changes to the caller's list still show through.
        this.steps = steps != null ? Collections.unmodifiableList(steps) : Collections.<AiVisionStep>emptyList();
        this.solutions = solutions != null ? Collections.unmodifiableList(solutions) : Collections.<String>emptyList();
        this.graphFunction = graphFunction;
        this.graphCompare = graphCompare;
    }

    /** Convenience constructor for simple arithmetic (no steps/solutions/graph). */
    public AiVisionResult(String expression,
                          String pretty,
                          String result,
                          float confidence,
                          String errorMessage) {
        // The kind is arithmetic and no graph is set, so hasGraph() and hasCompareGraph() are both
        // false.
        this(KIND_ARITHMETIC, expression, pretty, result, confidence, errorMessage,
                null, null, null, null);
    }

    /** True when there's an error message. */
    public boolean isError() {
        // A null or empty message counts as success.
        return errorMessage != null && !errorMessage.isEmpty();
    }

    /** Whether an expression was extracted at all. */
    public boolean hasExpression() {
        return expression != null && !expression.isEmpty();
    }

    public boolean hasSteps() {
        // The null check never fails, because the constructor always substitutes an empty list.
        return steps != null && !steps.isEmpty();
    }

    public boolean hasSolutions() {
        return solutions != null && !solutions.isEmpty();
    }

    /** True when the kind is function/equation AND a graph function was supplied. */
    public boolean hasGraph() {
        // This needs both a graph kind and a non-empty function; a function string with kind
        // arithmetic or expression is not graphed.
        return (KIND_FUNCTION.equals(kind) || KIND_EQUATION.equals(kind))
                && graphFunction != null && !graphFunction.isEmpty();
    }

    /** True when a two-function comparison graph was supplied. */
    public boolean hasCompareGraph() {
        // Unlike hasGraph(), this checks neither kind nor graphFunction.
        return graphCompare != null && !graphCompare.isEmpty();
    }

    public boolean isEquation() {
        return KIND_EQUATION.equals(kind);
    }

    public static AiVisionResult error(String msg) {
        // The expression is null, so hasExpression() is false and confidence is 0.
        // AiVisionHistoryStore.add skips this result.
        return new AiVisionResult(KIND_EXPRESSION, null, null, null, 0.0f, msg, null, null, null, null);
    }
}
