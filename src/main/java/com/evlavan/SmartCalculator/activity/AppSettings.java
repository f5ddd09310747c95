/*
 * Shows the app's settings screen from one preference XML resource and applies changes to the
 * status-bar settings. Each time the activity resumes, it loads that resource and registers itself
 * as a listener on the default shared preferences. On API 11 and later the resource goes through
 * SettingsFragment; on older versions it is added to the activity directly. onPause unregisters
 * the listener, so changes are handled here only between onResume and onPause. A handled change
 * calls ShortcutHelper with the stored shortcut setting parsed as an integer.
 */
package com.evlavan.SmartCalculator.activity;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Window;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.AppPrefs;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.ShortcutHelper;

public class AppSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

   private static final String TAG = AppPrefs.INSTANCE.getTag();

   /**
    * Static so that the static nested SettingsFragment, which has no activity instance, can read
    * the same resource id.
    */
   static private int preferencesResId = R.xml.app_settings;

   SharedPreferences preferences;

   private void updateStatusbarShortcut2(SharedPreferences prefs) {
      Logger.INSTANCE.debug("AppSettings", TAG, "updateStatusbarShortcut() ");
      // The setting is stored as a string, so it is parsed here: a stored "2" becomes 2, and a
      // non-numeric value throws NumberFormatException.
      int val = Integer.parseInt(prefs.getString(AppPrefs.INSTANCE.getStatusbarShortcutKey(), AppPrefs.INSTANCE.getStatusbarShortcutDefault()));
      ShortcutHelper.INSTANCE.setStatusbarShortcut(getApplicationContext(), val);
   }

   protected void loadPreferencesResource() {
      addPreferencesFromResource(preferencesResId);
   }

   @TargetApi(11)
   protected void showSettingsFragment() {
      // Display the fragment as the main content.
      getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

   }

   @Override
   public void onBackPressed() {
      finish();
   }

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {

      // The window feature must be requested before any content is set, so this call comes first.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onPause() {
      Logger.INSTANCE.debug("AppSettings", TAG, "onPause");
      super.onPause();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // Pairs with the registration in onResume, so changes made while the screen is paused are
      // not handled here.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
   }

   @Override
   public boolean onPreferenceClick(Preference pref) {
      Logger.INSTANCE.debug("AppSettings", TAG, "onPreferenceClick()");

      // Only the preference keyed "finishAppSettings" closes the screen, and every click is
      // reported as handled by returning true.
      if (pref.getKey().equals("finishAppSettings"))
         finish();

      return true;
   }

   @Override
   protected void onResume() {
      Logger.INSTANCE.debug("AppSettings", TAG, "onResume");
      super.onResume();

      if (Build.VERSION.SDK_INT >= 11)
         showSettingsFragment();
      else
         loadPreferencesResource();

      setContentView(R.layout.app_settings);

      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.registerOnSharedPreferenceChangeListener(this);

      // Color 0 is fully transparent, so the list shows the layout's own background, and the zero
      // cache hint stops scrolling from painting an opaque fill.
      getListView().setBackgroundColor(0);
      getListView().setCacheColorHint(0);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      Logger.INSTANCE.debug("AppSettings", TAG, " onSharedPreferenceChanged() - key : " + key);
      // An edit to either the shortcut key or the status-bar key re-reads the shortcut value and
      // applies it again.
      if (AppPrefs.INSTANCE.getStatusbarShortcutKey().equals(key)) {
         updateStatusbarShortcut2(prefs);
      } else
         if (AppPrefs.INSTANCE.getStatusbarShortcutKey().equals(key)) {
            updateStatusbarShortcut2(prefs);
         } else
            if (AppPrefs.INSTANCE.getStatusbarKey().equals(key)) {
               updateStatusbarShortcut2(prefs);
            }

   }

   @Override
   protected void onStart() {
      Logger.INSTANCE.debug("AppSettings", TAG, "onStart()");
      super.onStart();
   }

   @Override
   protected void onStop() {
      Logger.INSTANCE.debug("AppSettings", TAG, "onStop()");
      super.onStop();
   }

   @TargetApi(11)
   public static class SettingsFragment extends PreferenceFragment {
      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // Loads the same resource as the pre-API-11 path, so both paths show the same
         // preferences.
         addPreferencesFromResource(preferencesResId);
      }
   }

}
