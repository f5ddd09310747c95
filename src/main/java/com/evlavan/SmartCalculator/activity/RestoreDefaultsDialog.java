/*
 * Activity with a two-button confirmation layout for resetting settings. OK calls
 * clearAllAppUsageData2, which writes a fixed set of nine string and six boolean defaults from
 * AppConfig into the default SharedPreferences, and then finishes; Cancel just finishes. The
 * preferences object is fetched in onCreate before the buttons get their listeners, so a click
 * always finds it set. The remaining lifecycle overrides only add trace logging.
 */
package com.evlavan.SmartCalculator.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;

import util.AppConfig;
import util.LogUtil;

/**
 * @class description This activity class will pop up a dialog asking for user's confirmation
 * to restore all the default settings before he actually does it.
 */
@SuppressWarnings("deprecation")
public class RestoreDefaultsDialog extends Activity implements View.OnClickListener {
    private static final String TAG = AppConfig.INSTANCE.getLogTag();
    private Button okButton;
    private Button cancelButton;
    SharedPreferences preferences;
    Context appContext;

    String kind;
    int preferenceColorTitle;
    int preferenceColorContent;

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Any other view id falls through and leaves the dialog open.
        switch (id) {
            case R.id.btnOk:
                //Reset the settings to default.
                clearAllAppUsageData2();
                // finish runs even when the reset threw, since clearAllAppUsageData2 catches its
                // own exceptions.
                finish();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }

    }

    /**
     * Method Name:clearAllAppUsageData2
     * Method Description: Clear all application usage data by writing the default values back.
     */
    private void clearAllAppUsageData2() {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "clearAllAppUsageData()");

        try {
            // Overwrites each listed key with its default rather than clearing the file, so keys
            // not listed here keep their current values.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(AppConfig.INSTANCE.getStringPrefKey1(), AppConfig.INSTANCE.getStringPrefDefault1());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey2(), AppConfig.INSTANCE.getStringPrefDefault2());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey1(), AppConfig.INSTANCE.getBooleanPrefDefault1());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey2(), AppConfig.INSTANCE.getBooleanPrefDefault2());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey3(), AppConfig.INSTANCE.getBooleanPrefDefault3());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey4(), AppConfig.INSTANCE.getBooleanPrefDefault4());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey3(), AppConfig.INSTANCE.getStringPrefDefault3());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey5(), AppConfig.INSTANCE.getBooleanPrefDefault5());
            editor.putBoolean(AppConfig.INSTANCE.getBooleanPrefKey6(), AppConfig.INSTANCE.getBooleanPrefDefault6());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey4(), AppConfig.INSTANCE.getStringPrefDefault4());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey5(), AppConfig.INSTANCE.getStringPrefDefault5());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey6(), AppConfig.INSTANCE.getStringPrefDefault6());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey7(), AppConfig.INSTANCE.getStringPrefDefault7());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey8(), AppConfig.INSTANCE.getStringPrefDefault8());
            editor.putString(AppConfig.INSTANCE.getStringPrefKey9(), AppConfig.INSTANCE.getStringPrefDefault9());

            // commit writes synchronously, so the defaults are stored before the toast shows and
            // finish closes the dialog. An exception anywhere in this block skips the toast and is
            // only printed.
            editor.commit();
            Toast.makeText(getBaseContext(), "Succeeded!", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Must come before setContentView, which the platform requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.restore_defaults_dialog);
        // Assigned before the listeners below, so clearAllAppUsageData2 never sees a null
        // preferences field.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The 'kind' extra is null when the starting intent does not carry it.
        kind = getIntent().getStringExtra("kind");

        okButton = (Button) findViewById(R.id.btnOk);
        cancelButton = (Button) findViewById(R.id.btnCancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Keeps the application context rather than the activity itself.
        appContext = this.getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "onResume()");
        super.onResume();

        String logMessage;

        // Logs the current values of the two color fields on each resume.
        logMessage = "preferenceColorTitle get: " + preferenceColorTitle;
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, logMessage);
        logMessage = "preferenceColorContent get: " + preferenceColorContent;
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, logMessage);

    }

    @Override
    protected void onStop() {
        LogUtil.INSTANCE.trace("RestoreDefaultsDialog", TAG, "onStop()");
        super.onStop();
    }
}
