/*
 * Stores one row as two leading strings plus the principal-and-interest, principal, interest and
 * balance amounts. Each amount is kept both as text and as a double, so callers can show the text
 * and compute with the number. One constructor parses supplied text and the other formats supplied
 * doubles. Either way, getStr03 to getStr06 and the four numeric getters describe the same
 * amounts.
 */
package com.evlavan.SmartCalculator.classes;

public class LoanDetail {
    private String field01;
    private String field02;
    private double principalAndInterest;
    private double principal;
    private double interest;
    private double balance;
    private String field03;
    private String field04;
    private String field05;
    private String field06;

    public LoanDetail(String field01, String field02, String field03, String field04, String field05, String field06) {
        this.field01 = field01;
        this.field02 = field02;

        this.field03 = field03;
        this.field04 = field04;
        this.field05 = field05;
        this.field06 = field06;

        // Commas are removed only for parsing, so "1,234.5" gives 1234.5 while field03 keeps the
        // text with the comma. Null input, or text that still won't parse, leaves the amount at 0.
        try {
            this.principalAndInterest = Double.parseDouble(field03.replaceAll(",", ""));
        } catch (Exception e) {
            principalAndInterest = 0;
        }

        try {
            this.principal = Double.parseDouble(field04.replaceAll(",", ""));
        } catch (Exception e) {
            principal = 0;
        }

        try {
            this.interest = Double.parseDouble(field05.replaceAll(",", ""));
        } catch (Exception e) {
            interest = 0;
        }

        try {
            this.balance = Double.parseDouble(field06.replaceAll(",", ""));
        } catch (Exception e) {
            balance = 0;
        }
    }

    public LoanDetail(String field01, String field02, double args01, double args02, double args03, double args04) {
        this.field01 = field01;
        this.field02 = field02;

        this.principalAndInterest = args01;
        this.principal = args02;
        this.interest = args03;
        this.balance = args04;

        // String.valueOf switches to scientific form for magnitudes of 10,000,000 or more, so
        // 10041666.0 is stored as "1.0041666E7". The string constructor's parser accepts that
        // form.
        this.field03 = String.valueOf(args01);
        this.field04 = String.valueOf(args02);
        this.field05 = String.valueOf(args03);
        this.field06 = String.valueOf(args04);
    }

    public double getBalance() {
        return balance;
    }

    public double getInterest() {
        return interest;
    }

    public double getPrincipal() {
        return principal;
    }

    public double getPrincipalAndInterest() {
        return principalAndInterest;
    }

    public String getStr01() {
        return field01;
    }

    public String getStr02() {
        return field02;
    }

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
}
