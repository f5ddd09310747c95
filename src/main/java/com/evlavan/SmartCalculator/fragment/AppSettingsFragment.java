/*
 * Shows the app settings screen from an XML preference resource and keeps it in step with stored
 * preferences. Creation registers the theme-picker launcher, loads the preferences, caches the
 * consent manager and wires the theme row. On resume it registers for preference changes,
 * refreshes the theme summary and copies the stored status bar value into its list; pause
 * unregisters, so changes are handled only while resumed. A change to the status bar or
 * inverse-color key re-sends the status bar shortcut. The options menu comes from
 * AppSettingsMenuProvider, which reads this fragment's preferences and consent manager.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.ThemeSelectionActivity;
import com.evlavan.SmartCalculator.util.CalculatorThemeManager;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartWhoNotificationManager;

import java.util.Map;
import java.util.Objects;

public class AppSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

	static final String LOG_TAG1 = "AppSettingsFragment";
	static final String LOG_TAG2 = "CALC";

	private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
	/**
	 * Item IDs shared with AppSettingsMenuProvider, whose switch dispatches on them, so the three
	 * values must stay distinct.
	 */
	static final int MENU_PRIVACY_OPTION = 1119;
	static final int MENU_REMOVE_ADS = 11002;
	static final int MENU_RECOMMEND = 10008;
	/**
	 * Stays null when the XML has no theme key; updateThemeSummary checks for that before use.
	 */
	private Preference themePreference;
	private ActivityResultLauncher<Intent> themeSelectionLauncher;

	/**
	 * Application context, so the stored reference outlives neither more nor less than the app,
	 * not this activity instance.
	 */
	Context mContext = null;

	/**
	 * The default preferences file, read here and directly by AppSettingsMenuProvider, so it must
	 * be set before the menu is built.
	 */
	SharedPreferences sharedPreferences;

	///////////////////////////////////////////////////
	// Fragment Create
	///////////////////////////////////////////////////
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Registered during creation, as the Activity Result API requires; registering later, such
		// as inside the click handler, would throw.
		themeSelectionLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::applyThemeResult
		);
		addPreferencesFromResource(R.xml.app_settings);

		mContext = requireActivity().getApplicationContext();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		// ADS GDPR
		googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());

		// Logs the consent state for diagnosis only; the menu provider queries the privacy
		// requirement again when it builds the menu.
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());

		// 테마 설정 항목 연결
		themePreference = findPreference("PREFERENCE_BACKGROUND_THEME");
		if (themePreference != null) {
			updateThemeSummary();
			themePreference.setOnPreferenceClickListener(this::openThemeSelection);
		}

	}

	GoogleMobileAdsConsentManager getGoogleMobileAdsConsentManager() {
		return googleMobileAdsConsentManager;
	}

	///////////////////////////////////////////////////
	// Fragment Destroy
	///////////////////////////////////////////////////
	@Override
	public void onDestroy() {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onDestroy()");

		super.onDestroy();
	}

	///////////////////////////////////////////////////
	// Pause App
	///////////////////////////////////////////////////
	@Override
	public void onPause() {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onPause()");

		// Pairs with the registration in onResume; requireNonNull throws if the screen has no
		// preferences store.
		Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	///////////////////////////////////////////////////
	// ReOpen App
	///////////////////////////////////////////////////
	@Override
	public void onResume() {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onResume()");

		super.onResume();

		((MainActivity) requireActivity()).resetToDefaultTheme();

		// Firebase Analytics - 화면 정보
		FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_AppSettingsFragment", "CALC_AppSettingsFragment");
		
		// ActionBar Title
		((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_21));
		((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_21);
		
		// Registered only while resumed, so writes made in the theme activity do not reach
		// onSharedPreferenceChanged; the summary is refreshed directly below instead.
		Objects.requireNonNull(getPreferenceScreen().getSharedPreferences()).registerOnSharedPreferenceChangeListener(this);
		
		updateThemeSummary();
		
		try {
			////////////////////////////////////////////////////////////////////////////////
			// Get prefs and display it 
			Map<String, ?> preferences = sharedPreferences.getAll();		
			// Every stored entry is logged, but only the status bar key is pushed back into its
			// list preference, for example a stored "2" selects the entry with value "2".
			for (Map.Entry<String, ?> preferenceEntry : preferences.entrySet()) {

				Logger.d(LOG_TAG1, LOG_TAG2,
						"onResume() - preferenceEntry.getKey() : " + preferenceEntry.getKey());
				Logger.d(LOG_TAG1, LOG_TAG2,
						"onResume() - preferenceEntry.getValue() : " + preferenceEntry.getValue());
				
				if (preferenceEntry.getKey().equals("PREFERENCE_STATUSBAR_INTEGRATION")) {
					// If this key is missing from the XML, the null list causes an exception that
					// the catch below logs.
					ListPreference listPreference = (ListPreference) findPreference("PREFERENCE_STATUSBAR_INTEGRATION");
					listPreference.setValue(preferenceEntry.getValue().toString());
				}
			}
			////////////////////////////////////////////////////////////////////////////////			
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, e);
		}		
	}

	///////////////////////////////////////////////////
	// Save Instance State
	///////////////////////////////////////////////////
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onSaveInstanceState()");
		
		super.onSaveInstanceState(outState);
	}


	///////////////////////////////////////////////////
	// onSharedPreferenceChanged
	///////////////////////////////////////////////////
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"onSharedPreferenceChanged() - key : " + key);

		// Both keys re-send the shortcut; the inverse-color key leaves the shortcut number
		// unchanged and only triggers a fresh notification with it.
		if("PREFERENCE_STATUSBAR_INTEGRATION".equals(key) || "PREFERENCE_INVERSE_VIEW_COLOR".equals(key)) {
			updateStatusbarShortcut(prefs);
		}
	}


	///////////////////////////////////////////////////
	// Fragment Start
	///////////////////////////////////////////////////	
	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Done here because the provider is bound to getViewLifecycleOwner, which exists only once
		// the view is created.
		setupMenu();
	}

	@Override
	public void onStart() {
		Logger.d(LOG_TAG1, LOG_TAG2,
			"onStart()");
		super.onStart();
	}

	///////////////////////////////////////////////////
	// Fragment Stop
	///////////////////////////////////////////////////	
	@Override
	public void onStop() {
		Logger.d(LOG_TAG1, LOG_TAG2,
			"onStop()");
		super.onStop();
	}


		// View.OnClickListener
	@Override
	public void onClick(View v) {


	}


	private void setupMenu() {
		AppSettingsMenuProvider menuProvider = new AppSettingsMenuProvider(this);
		// With RESUMED, the items appear while this fragment is resumed and the provider is
		// removed when its view is destroyed.
		requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
	}

	/**
	 * Updates the status bar notification shortcut from the preference value.
	 */
	private void updateStatusbarShortcut(SharedPreferences sharedPreferences) {
		Logger.d(LOG_TAG1, LOG_TAG2,
				"updateStatusbarShortcut()");
		// Defaults to "2" when nothing is stored; a non-numeric stored value makes parseInt throw.
		String str = sharedPreferences.getString("PREFERENCE_STATUSBAR_INTEGRATION", "2");
		int shortcut = Integer.parseInt(str);
		SmartWhoNotificationManager.sendNotificationForNotiLink(requireActivity(), shortcut);
	}

	private void applyThemeResult(ActivityResult result) {
		// A cancelled or empty result skips the refresh here; onResume refreshes the summary again
		// on return anyway.
		if (result.getResultCode() == android.app.Activity.RESULT_OK && result.getData() != null) {
			// The returned key is only logged; the summary is re-read from preferences, so it
			// shows whatever the picker stored.
			String selectedKey = result.getData().getStringExtra("selected_theme");
			if (selectedKey != null) {
				updateThemeSummary();
				Logger.d(LOG_TAG1, LOG_TAG2, "Theme selected: " + selectedKey);
			}
		}
	}

	private boolean openThemeSelection(Preference preference) {
		Intent intent = new Intent(requireContext(), ThemeSelectionActivity.class);
		// Passes the stored key, or "A" if none, so the picker can mark the current theme.
		intent.putExtra("current_theme", sharedPreferences.getString("PREFERENCE_BACKGROUND_THEME", "A"));
		themeSelectionLauncher.launch(intent);
		// True marks the click as handled, so no default preference action follows.
		return true;
	}

	private void updateThemeSummary() {
		if (themePreference == null) {
			return;
		}
		try {
			String rawTheme = sharedPreferences.getString("PREFERENCE_BACKGROUND_THEME", "A");
			// The stored value is converted before lookup, so older stored keys still resolve to a
			// theme name.
			String themeKey = CalculatorThemeManager.convertLegacyKey(rawTheme);
			themePreference.setSummary(getString(CalculatorThemeManager.getTheme(themeKey).nameResId));
		} catch (Exception e) {
			Logger.e(LOG_TAG1, LOG_TAG2, "updateThemeSummary error", e);
			themePreference.setSummary(getString(R.string.text_pref_theme_detail));
		}
	}


}
