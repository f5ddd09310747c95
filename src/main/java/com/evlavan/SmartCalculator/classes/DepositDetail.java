/*
 * Carries six strings and returns them as given; the Formatted getters for the third to sixth
 * fields send the text through formatNumberString, which parses it and renders it again with
 * LocaleNumberFormatter at the requested precision. Nothing is parsed at construction, so bad text
 * shows up only when a Formatted getter runs.
 */
package com.evlavan.SmartCalculator.classes;

import com.evlavan.SmartCalculator.util.LocaleNumberFormatter;

import java.util.Locale;

public class DepositDetail {
    private String field01;
    private String field02;
    private String field03;
    private String field04;
    private String field05;
    private String field06;

    public DepositDetail(String field01, String field02, String field03, String field04, String field05, String field06) {
        this.field01 = field01;
        this.field02 = field02;
        this.field03 = field03;
        this.field04 = field04;
        this.field05 = field05;
        this.field06 = field06;
    }

    /**
     * Null and empty input both give an empty string. Otherwise every character except digits,
     * dots, minus signs and the exponent mark E is stripped before parsing, so String.valueOf
     * text such as "1.0041666E7" reads as 10041666.
     */
    private static String formatNumberString(String value, int precision) {
        try {
            if (value == null) return "";
            if (value.isEmpty()) return "";

            // Text that still fails after stripping skips the assignment below, so the caller gets
            // the original string back unchanged. For example, "abc" strips to "" and throws
            // NumberFormatException.
            double d = Double.parseDouble(value.replaceAll("[^\\d.\\-E]",""));

            // value is replaced only after toLocale returns, and any exception it throws also
            // leaves the input text as the result.
            value = LocaleNumberFormatter.getInstance().toLocale(d, precision);
        } catch (Exception e) {
            // Do nothing
        }

        return value;
    }

    public String getStr01() { return field01; }
    public String getStr02() { return field02; }
    public String getStr03() {
        return field03;
    }
    public String getStr04() {
        return field04;
    }
    public String getStr05() {
        return field05;
    }
    public String getStr06() {
        return field06;
    }

    public String getStr03Formatted(Locale locale, int precision) {
        return formatNumberString(field03, precision);
    }

    public String getStr04Formatted(Locale locale, int precision) {
        return formatNumberString(field04, precision);
    }

    public String getStr05Formatted(Locale locale, int precision) {
        return formatNumberString(field05, precision);
    }

    public String getStr06Formatted(Locale locale, int precision) {
        return formatNumberString(field06, precision);
    }
}
