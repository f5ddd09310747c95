/*
 * Screen listing other apps as twelve tappable rows. onCreate requests a titleless window,
 * inflates smart_apps, looks up each row by id and registers the activity as its click listener.
 * onClick then maps the clicked view's id to the matching AppLinks call, passing the activity as
 * the context. Back presses just finish the activity, and the remaining lifecycle overrides only
 * log through LogUtil before deferring to the superclass.
 */
package com.evlavan.SmartCalculator.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;

import util.AppConfig;
import util.AppLinks;
import util.LogUtil;

/**
 * @class description Recommend other apps.
 */
public class SmartAppsActivity extends Activity implements View.OnClickListener {
    private static final String TAG = AppConfig.INSTANCE.getLogTag();

    SharedPreferences preferences;

    /**
     * One field per row, so each row can be given the shared click listener in onCreate.
     */
    LinearLayout currencyConverterLink;
    LinearLayout appManagerLink;
    LinearLayout fileManagerLink;
    LinearLayout notesLink;
    LinearLayout quickSettingsLink;
    LinearLayout translateFreeLink;
    LinearLayout smartCalculatorLink;
    LinearLayout policeSirenLink;
    LinearLayout passwordManagerLink;
    LinearLayout soundMeterLink;
    LinearLayout metalDetectorLink;
    LinearLayout appShareLink;

    /**
     * Closes this activity with finish rather than deferring to super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, so one listener serves all twelve rows. An id with no case, such
        // as a view given this listener elsewhere, does nothing.
        switch (v.getId()) {
            case R.id.linearLinkCurrencyConverter:
                AppLinks.INSTANCE.openCurrencyConverter(this);
                break;
            case R.id.linearLinkAppManager:
                AppLinks.INSTANCE.openAppManager(this);
                break;
            case R.id.linearLinkNotes:
                AppLinks.INSTANCE.openNotes(this);
                break;
            case R.id.linearLinkFileManager:
                AppLinks.INSTANCE.openFileManager(this);
                break;
            case R.id.linearLinkQuickSettings:
                AppLinks.INSTANCE.openQuickSettings(this);
                break;
            case R.id.linearLinkTranslateFree:
                AppLinks.INSTANCE.openTranslateFree(this);
                break;
            case R.id.linearLinkSmartCalculator:
                AppLinks.INSTANCE.openSmartCalculator(this);
                break;
            case R.id.linearLinkPoliceSiren:
                AppLinks.INSTANCE.openPoliceSiren(this);
                break;
            case R.id.linearLinkPasswordManager:
                AppLinks.INSTANCE.openPasswordManager(this);
                break;
            case R.id.linearLinkMetalDetector:
                AppLinks.INSTANCE.openMetalDetector(this);
                break;
            case R.id.linearLinkSoundMeter:
                AppLinks.INSTANCE.openSoundMeter(this);
                break;
            case R.id.linearLinkAppShare:
                AppLinks.INSTANCE.openAppShare(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String methodName = "onCreate";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as window features must be set before the content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.smart_apps);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Every id must exist in smart_apps; findViewById returns null for a missing id, and the
        // setOnClickListener call below would then throw.
        currencyConverterLink = (LinearLayout) findViewById(R.id.linearLinkCurrencyConverter);
        appManagerLink = (LinearLayout) findViewById(R.id.linearLinkAppManager);
        fileManagerLink = (LinearLayout) findViewById(R.id.linearLinkFileManager);
        notesLink = (LinearLayout) findViewById(R.id.linearLinkNotes);
        quickSettingsLink = (LinearLayout) findViewById(R.id.linearLinkQuickSettings);
        translateFreeLink = (LinearLayout) findViewById(R.id.linearLinkTranslateFree);
        smartCalculatorLink = (LinearLayout) findViewById(R.id.linearLinkSmartCalculator);
        policeSirenLink = (LinearLayout) findViewById(R.id.linearLinkPoliceSiren);
        passwordManagerLink = (LinearLayout) findViewById(R.id.linearLinkPasswordManager);
        soundMeterLink = (LinearLayout) findViewById(R.id.linearLinkSoundMeter);
        metalDetectorLink = (LinearLayout) findViewById(R.id.linearLinkMetalDetector);
        appShareLink = (LinearLayout) findViewById(R.id.linearLinkAppShare);

        // Registering this activity as the listener routes every row tap to onClick.
        currencyConverterLink.setOnClickListener(this);
        appManagerLink.setOnClickListener(this);
        fileManagerLink.setOnClickListener(this);
        notesLink.setOnClickListener(this);
        quickSettingsLink.setOnClickListener(this);
        translateFreeLink.setOnClickListener(this);
        smartCalculatorLink.setOnClickListener(this);
        policeSirenLink.setOnClickListener(this);
        passwordManagerLink.setOnClickListener(this);
        soundMeterLink.setOnClickListener(this);
        metalDetectorLink.setOnClickListener(this);
        appShareLink.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Each lifecycle override traces its name before calling the superclass method, giving an
        // ordered record of this screen's lifecycle.
        String methodName = "onDestroy()";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        String methodName = "onPause()";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onPause();
    }

    @Override
    protected void onResume() {
        String methodName = "onResume()";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onResume();
    }

    /**
     * onStart is traced here too, unlike RestoreDefaultsDialog, which does not override it.
     */
    @Override
    protected void onStart() {
        String methodName = "onStart()";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onStart();
    }

    @Override
    protected void onStop() {
        String methodName = "onStop()";
        LogUtil.INSTANCE.trace("SmartAppsActivity", TAG, methodName);
        super.onStop();
    }
}
