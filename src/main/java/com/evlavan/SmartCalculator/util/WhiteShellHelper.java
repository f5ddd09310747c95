/*
 * Paints an AppCompat activity's chrome white: the window background and status bar, the support
 * action bar surface, dark status-bar icons, and a dark title and back arrow. Every step runs
 * inside one try block, so a failure is logged and the steps already applied stay in place.
 */
package com.evlavan.SmartCalculator.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.evlavan.SmartCalculator.R;

public final class WhiteShellHelper {

    private static final String LOG_TAG1 = "WhiteShellHelper";
    private static final String LOG_TAG2 = "CALC";
    /**
     * Opaque ARGB near-black, shared by the title span and the back-arrow tint so toolbar content
     * matches on the white surface.
     */
    private static final int DARK_CONTENT_COLOR = 0xFF1A1A1A;

    private WhiteShellHelper() {
        // Static utility
    }

    /**
     * Applies the white shell colors to an AppCompat activity.
     * Keeps status bar, toolbar surface, and toolbar text/icons in one palette.
     */
    public static void applyWhiteShell(@NonNull AppCompatActivity activity) {
        try {
            Window window = activity.getWindow();
            if (window != null) {
                window.setStatusBarColor(Color.WHITE);
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(
                    window,
                    window.getDecorView()
                );
                if (insetsController != null) {
                    // A true value asks for dark status-bar icons; without it, light icons would
                    // sit on the white status bar set above.
                    insetsController.setAppearanceLightStatusBars(true);
                }
            }

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                actionBar.setElevation(0f);

                CharSequence currentTitle = actionBar.getTitle();
                // Only a title already set before this call is recolored; a null or empty title is
                // left alone.
                if (currentTitle != null && currentTitle.length() > 0) {
                    SpannableString title = new SpannableString(currentTitle);
                    title.setSpan(
                        new ForegroundColorSpan(DARK_CONTENT_COLOR),
                        0,
                        title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    actionBar.setTitle(title);
                }

                Drawable backDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_24px);
                if (backDrawable != null) {
                    // mutate() keeps the tint on this instance instead of the drawable state other
                    // users of the resource may share.
                    Drawable wrappedDrawable = DrawableCompat.wrap(backDrawable.mutate());
                    DrawableCompat.setTint(wrappedDrawable, DARK_CONTENT_COLOR);
                    actionBar.setHomeAsUpIndicator(wrappedDrawable);
                }
            }
        } catch (Exception exception) {
            // The exception is swallowed after logging, so callers never see it.
            Logger.e(LOG_TAG1, LOG_TAG2, "applyWhiteShell() failed", exception);
        }
    }

    // Deprecated; forwards to applyWhiteShell(activity) for AppCompat activities.
    @Deprecated
    public static void applyWhiteStatusBar(@NonNull Activity activity) {
        // Other activities get no change, since only AppCompatActivity exposes the support action
        // bar this relies on.
        if (activity instanceof AppCompatActivity) {
            applyWhiteShell((AppCompatActivity) activity);
        }
    }
}
