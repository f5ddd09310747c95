/*
 * Shows a confirmation dialog. OK overwrites a fixed set of calculator settings in the default
 * shared preferences with built-in values and closes. Cancel closes without changing anything.
 */
package com.evlavan.SmartCalculator.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.utils.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.utils.Logger;

public class RestoreDefaultsActivity extends Activity implements
        View.OnClickListener {
    private static final String LOG_TAG1 = "RestoreDefaultsDialog";
    private static final String LOG_TAG2 = "CALC";

    SharedPreferences prefsDefault;

    /**
     * Writes all defaults through one editor and saves them with apply(), which updates the
     * in-memory values at once and writes to disk asynchronously. Keys not listed here, including
     * the ads-free purchase flag, are left untouched. An exception is logged, and the success
     * toast is skipped.
     */
    private void clearAllAppUsageData() {
        Logger.d(LOG_TAG1, LOG_TAG2, "clearAllAppUsageData()");
        try {
            SharedPreferences.Editor editor = prefsDefault.edit();
            // Numeric settings are stored as strings rather than ints, so they must be read back
            // with getString.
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
            editor.apply();
            Toast.makeText(getBaseContext(), "Success!", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnOk) {
            // The defaults are written before finish, so they are already in place when the
            // previous screen resumes.
            clearAllAppUsageData();
            finish();
        } else if (id == R.id.btnCancel) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_restore_defaults);

        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

        getIntent();

        Button btnOk = findViewById(R.id.btnOk);
        Button btnCancel = findViewById(R.id.btnCancel);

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
        // Logs the screen view to analytics under a fixed screen name each time the dialog
        // resumes.
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_RestoreDefaultsDialog", "CALC_RestoreDefaultsDialog");
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }
}
