/*
 * Immutable value holding a code, an int name id and the kcal-per-100-g figure, kept as unparsed
 * text.
 */
package com.evlavan.SmartCalculator.classes;

public class FoodItem {
    public final String code;
    public final int nameResId;
    public final String kcalPer100g;

    public FoodItem(String code, int nameResId, String kcalPer100g) {
        this.code = code;
        this.nameResId = nameResId;
        this.kcalPer100g = kcalPer100g;
    }
}
