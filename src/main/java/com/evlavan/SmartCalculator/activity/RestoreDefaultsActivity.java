/*
 * Shows a confirmation screen without a title bar. OK writes a fixed set of default settings into
 * the default shared preferences and closes, while Cancel only closes. Only the keys listed in
 * clearAllAppUsageData are overwritten. Any other key, including the purchase state, keeps its
 * value.
 */
package com.evlavan.SmartCalculator.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;

public class RestoreDefaultsActivity extends Activity implements View.OnClickListener {
    private static final String LOG_TAG1 = "RestoreDefaultsActivity";
    private static final String LOG_TAG2 = "CALC";

    SharedPreferences prefsDefault;

    /**
     * Resets the app's preferences to their default values
     */
    private void clearAllAppUsageData() {
        Logger.d(LOG_TAG1, LOG_TAG2, "clearAllAppUsageData()");
        try {
            // Numeric settings such as digits, rounding mode, shake threshold and tip percent are
            // stored as strings, so readers must parse them. Writing them as ints would break any
            // getString read of the same key.
            SharedPreferences.Editor editor = prefsDefault.edit();
            editor.putString("PREFERENCE_DIGITS", "5");
            editor.putString("PREFERENCE_CALC_ROUNDING_MODE", "4");
            editor.putBoolean("PREFERENCE_VIEW_LANGUAGE_LOCALE", true);
            editor.putBoolean("PREFERENCE_VIEW_ROUNDING_MODE", true);
            editor.putBoolean("PREFERENCE_VIBRATE", true);
            editor.putBoolean("PREFERENCE_SHAKE", true);
            editor.putString("PREFERENCE_SHAKECLEAR_VALUE", "1500");
            editor.putBoolean("PREFERENCE_SOUND", false);
            editor.putString("PREFERENCE_TIP_PERCENT", "15");
            editor.putString("PREFERENCE_BACKGROUND_THEME", "A");
            editor.putString("PREFERENCE_CALC_POSITION", "FS");
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so the toast can appear before the write finishes.
            editor.apply();
            Toast.makeText(getBaseContext(), "Success!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // On failure only a log entry is written; no toast is shown, and the screen still
            // closes through onClick.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk:
                clearAllAppUsageData();
                // Closes right after the reset; the new values are already visible to other
                // screens reading the same preferences.
                finish();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // Must come before setContentView; requesting a window feature after content is set throws
        // at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restore_defaults);
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);


        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

        getIntent();

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();
        // Records a screen view each time this screen comes to the front, not only when it is
        // created.
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_RestoreDefaultsActivity", "CALC_RestoreDefaultsActivity");
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }
}
