/*
 * Holds one row as two strings and four doubles, stored exactly as given without parsing or
 * formatting. There are no setters, so the values are fixed after construction.
 */
package com.evlavan.SmartCalculator.classes;

public class SavingsDetail {
    private String field01;
    private String field02;
    private double field03;
    private double field04;
    private double field05;
    private double field06;

    /**
     * args01 to args04 land in field03 to field06 in that order, and getValue03 to getValue06
     * return them.
     */
    public SavingsDetail(String field01, String field02, double args01, double args02, double args03, double args04) {
        this.field01 = field01;
        this.field02 = field02;
        this.field03 = args01;
        this.field04 = args02;
        this.field05 = args03;
        this.field06 = args04;
    }

    public String getStr01() {
        return field01;
    }

    public String getStr02() {
        return field02;
    }

    public double getValue03() {
        return field03;
    }

    public double getValue04() {
        return field04;
    }

    public double getValue05() {
        return field05;
    }

    public double getValue06() {
        return field06;
    }
}
