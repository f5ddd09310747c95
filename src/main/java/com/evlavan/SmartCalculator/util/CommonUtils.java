package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.Locale;

/**
 * 共用 Utils
 */
public class CommonUtils {
    //=============================================================================================
    // Private Static Field
    //=============================================================================================
    // Class 名稱簡碼 1
    private static final String LOG_TAG1 = "CommonUtils";


    // Class 名稱簡碼 2
    private static final String LOG_TAG2 = "CALC";

    //=============================================================================================
    // Private Method
    //=============================================================================================

    /**
     * 預設建構子
     */
    private CommonUtils() {
    } // end of CommonUtils Method


    //=============================================================================================
    // Public Method
    //=============================================================================================

    /**
     * 取得當前系統語系
     *
     * @return
     */
    public static Locale getCurrentLocale() {
        // This reads the device-wide configuration, not the app's own resources, and returns the
        // first preferred locale.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    } // end of getCurrentLocale


    /**
     * dp 轉為  pixel  ( 像素 pixel )
     *
     * @param dp
     * @param context
     * @return
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This scales by densityDpi / 160. Example: at 480 dpi, 10 dp gives 30 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * 將字串 第一個字 大寫
     *
     * @param instr
     * @return
     */
    public static String stringFirstUpper(String instr) {
        // Example: "hELLO" gives "Hello". On an empty or null input the exception is logged and
        // the input is returned as it was.
        String returnValue = instr;
        try {
            returnValue = instr.toLowerCase(Locale.ROOT).substring(0, 1);
            returnValue = returnValue.toUpperCase(Locale.ROOT) + instr.toLowerCase(Locale.ROOT).substring(1);
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
        return returnValue;
    }

    /**
     * 앱 추천 (공유)
     */
    public static void shareRecommendApp(Context context) {
        SmartAppsUtils.linkAppShare(context);
    }

    /**
     * Shows a toast when there is a context to show it in.
     */
    public static void safeToast(Context context, int resId, int duration) {
        if (context != null) {
            Toast.makeText(context, resId, duration).show();
        }
    }

} // end of CommonUtils class
