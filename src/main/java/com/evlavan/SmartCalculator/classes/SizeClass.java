/*
 * Keeps a context reference and a fixed two-entry array of size category keys.
 */
package com.evlavan.SmartCalculator.classes;

import android.app.Application;
import android.content.Context;

public class SizeClass extends Application {
    public String[] SIZE_CATEGORY = { "CLOTHING", "SHOES" };
    Context mContext;

    public SizeClass(Context mContext) {
        this.mContext = mContext;
    }
}
