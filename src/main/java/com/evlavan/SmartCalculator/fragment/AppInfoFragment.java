package com.evlavan.SmartCalculator.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.FoodCalorieActivity;
import com.evlavan.SmartCalculator.activity.WorldBankInfoActivity;
import com.evlavan.SmartCalculator.activity.WorldOnlineShopActivity;
import com.evlavan.SmartCalculator.activity.WorldTipsInfoActivity;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.InAppReviewHelper;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.util.Locale;

public class AppInfoFragment extends Fragment implements View.OnClickListener {
    private static final String LOG_TAG1 = "AppInfoFragment";
	private static final String LOG_TAG2 = "CALC";

    SharedPreferences prefsDefault;
    /**
     * Item id of the one entry added in onCreateMenu; onMenuItemSelected compares against it.
     */
    private static final int MENU_RECOMMEND = 1008;
    private static final int MENU_CURRENCY_SUPPORT_INFO = 1121;
    private static final int MENU_REMOVE_ADS = 11002;

    private FrameLayout adContainerView;
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;
    private AdmobBannerManager bannerAdManager;

	/**
	 * The manager is created on the first call and reused afterwards. Until then bannerAdManager
	 * is null, which is why the pause, resume and destroy hooks check it first.
	 */
	private void showBannerAd() {
		if (bannerAdManager == null) {
			bannerAdManager = new AdmobBannerManager(this, adContainerView,
					"ca-app-pub-0000000000000000/0000000000");
		}
		bannerAdManager.showBannerIfAllowed();
	}
    private void setupAdMob() {
        Logger.d("AppInfoFragment", "CALC", "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // Posting runs showBannerAd later on the UI thread, after the current view setup has
        // finished, rather than directly inside onViewCreated.
        adContainerView.post(this::showBannerAd);
    }

    /**
     * Registration is tied to the view lifecycle and RESUMED state, so the item shows only while
     * this fragment's view is resumed and is removed when the view is destroyed.
     */
    private void setupMenu() {
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clearing removes any items already added to the menu before this provider runs,
                // leaving only the recommend entry.
                menu.clear();
                menu.add(0, MENU_RECOMMEND, Menu.NONE,
                        CommonUtils.stringFirstUpper(getString(R.string.text_recom)));

            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == MENU_RECOMMEND) {
                    SmartAppsUtils.linkAppShare(requireActivity());
                    return true;
                }
                // Returning false leaves items this provider did not add to other handlers.
                return false;
            }
        };
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onClick(View in) {
    	if(in.getId()==R.id.TextCopyright){
    		return;
    	}
    	if(in.getId()==R.id.TextPrivacyPolicy){
			// startActivity throws ActivityNotFoundException when no app can open the link, so the
			// try keeps the tap from crashing and only logs the failure.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.text_privacy_link))));
			} catch (Exception e) {
				Logger.e("AppInfoFragment", "CALC", e);
			}
			return;
    	}
        if (in.getId() == R.id.buttonUpdate) {
        	SmartAppsUtils.linkCheckForUpdates(requireContext());
    	} else if (in.getId() == R.id.text05) {
            // company name, no action
		} else if (in.getId() == R.id.text07) {
			try {
				Locale locale = CommonUtils.getCurrentLocale();
				// The send intent is addressed to the info email, with the app name as subject.
				// Its body is three blank lines followed by device details, for example "(maker,
				// model, en, SDK 33)", built from manufacturer, model, locale language and SDK
				// level.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				String [] receivers = new String [] {getString(R.string.text_info_email) };
				i.putExtra(Intent.EXTRA_EMAIL, receivers); 
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				i.putExtra(Intent.EXTRA_TEXT, "\n\n\n(" + Build.MANUFACTURER + ", " + 
								Build.MODEL + ", " + locale.getLanguage() + ", SDK "+ Build.VERSION.SDK_INT + ") \n");
				startActivity(i);
			} catch (Exception e) {
				Logger.e("AppInfoFragment", "CALC", e);
			}
		} else if (in.getId() == R.id.buttonWorldBank) {
			startActivity(new Intent(requireActivity(), WorldBankInfoActivity.class));
		} else if (in.getId() == R.id.buttonTipsInfo) {
			startActivity(new Intent(requireActivity(), WorldTipsInfoActivity.class));
		} else if (in.getId() == R.id.buttonCalorieInfo) {
			startActivity(new Intent(requireActivity(), FoodCalorieActivity.class));
		} else if (in.getId() == R.id.buttonOnlineShop) {
			startActivity(new Intent(requireActivity(), WorldOnlineShopActivity.class));
        } else if (in.getId() == R.id.buttonRateApp) {
            // In-App Review 이벤트 기록
            try {
                // If the host is not MainActivity, the cast throws and the catch still opens the
                // rating link, so the user reaches it either way. Only the click recording is
                // skipped, and it is also skipped when the helper is null.
                MainActivity mainActivity = (MainActivity) requireActivity();
                InAppReviewHelper reviewHelper = mainActivity.getInAppReviewHelper();
                if (reviewHelper != null) {
                    reviewHelper.recordRateButtonClick();
                }
                SmartAppsUtils.linkRateApp(requireContext());
            } catch (Exception e) {
                Logger.e("AppInfoFragment", "CALC", e);
                SmartAppsUtils.linkRateApp(requireContext());
            }

		} 

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("AppInfoFragment", "CALC", "onCreate()");
        super.onCreate(savedInstanceState);

        // Fetched as a shared instance. The three log lines that follow only report consent state
        // and change nothing.
        googleMobileAdsConsentManager =
                GoogleMobileAdsConsentManager.getInstance(requireActivity());
        Logger.d("AppInfoFragment", "CALC", "onCreate() ADS UMP SDK:isGDPR()->" + googleMobileAdsConsentManager.isGDPR(requireActivity()));
        Logger.d("AppInfoFragment", "CALC", "onCreate() ADS UMP SDK:canRequestAds()->" + googleMobileAdsConsentManager.canRequestAds());
        Logger.d("AppInfoFragment", "CALC", "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->" + googleMobileAdsConsentManager.isPrivacyOptionsRequired());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.d("AppInfoFragment", "CALC", "onCreateView()");
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        View view = inflater.inflate(R.layout.fragment_app_info, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.d("AppInfoFragment", "CALC", "onDestroy()");
        // The banner is released when the fragment itself is destroyed, after the null check for
        // the case where showBannerAd never ran.
        if (bannerAdManager != null) {
            bannerAdManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.d("AppInfoFragment", "CALC", "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d("AppInfoFragment", "CALC", "onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.d("AppInfoFragment", "CALC", "onPause()");
        // The banner is paused before the superclass pause; the matching resume is at the end of
        // onResume.
        if (bannerAdManager != null) {
            bannerAdManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d("AppInfoFragment", "CALC", "onResume()");
        super.onResume();
        ((MainActivity) requireActivity()).resetToDefaultTheme();
        FirebaseAnalyticsManager.getInstance(requireContext()).logScreenView("CALC_AppInfoFragment", "CALC_AppInfoFragment");
        ((MainActivity) requireActivity()).setActionBarTitle(getString(R.string.sub_menu_21));
        ((MainActivity) requireActivity()).setDrawerMenuChecked(R.id.left_main_menu_21);
        ((Button) requireView().findViewById(R.id.buttonUpdate)).setOnClickListener(this);
        
        TextView appVersion = (TextView) requireView().findViewById(R.id.text03);
        TextView address = (TextView) requireView().findViewById(R.id.text05);
        TextView email = (TextView) requireView().findViewById(R.id.text07);

        address.setText(Html.fromHtml("Example Studio Ltd.", Html.FROM_HTML_MODE_LEGACY));
        // 0xFF58A4E9 is an ARGB value: FF makes it fully opaque, and the version and email texts
        // use the same colour.
        address.setTextColor(0xFF58A4E9);
        email.setOnClickListener(this);
        // The <u> tags underline the email, and a tap on it goes to the text07 branch of onClick.
        email.setText( Html.fromHtml("<u>" + getString(R.string.text_info_email) + "</u>", Html.FROM_HTML_MODE_LEGACY));
        email.setTextColor(0xFF58A4E9);
        String version;
        try {
            // versionName is read from the installed package; if the lookup throws
            // NameNotFoundException, the screen shows "1.0" instead.
            version = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "1.0";
            Logger.e("AppInfoFragment", "CALC", e);
        }
        appVersion.setText(version);
        appVersion.setTextColor(0xFF58A4E9);

        TextView smartwho = (TextView) requireView().findViewById(R.id.TextCopyright);
        smartwho.setOnClickListener(this);
    	smartwho.setText( Html.fromHtml("<u>" + getString(R.string.text_smartwho_group) + "</u>", Html.FROM_HTML_MODE_LEGACY));
        //Privacy Policy
        TextView privacy = (TextView) requireView().findViewById(R.id.TextPrivacyPolicy);
        privacy.setOnClickListener(this);
    	privacy.setText( Html.fromHtml("<u>" + getString(R.string.text_privacy) + "</u>", Html.FROM_HTML_MODE_LEGACY));

    	Button buttonCalorieInfo = (Button) requireView().findViewById(R.id.buttonCalorieInfo); 
    	Button buttonOnlineShop = (Button) requireView().findViewById(R.id.buttonOnlineShop); 
    	Button buttonWorldBank = (Button) requireView().findViewById(R.id.buttonWorldBank); 
    	Button buttonTipsInfo = (Button) requireView().findViewById(R.id.buttonTipsInfo); 

        buttonCalorieInfo.setOnClickListener(this);
        buttonOnlineShop.setOnClickListener(this);
        buttonWorldBank.setOnClickListener(this);
        buttonTipsInfo.setOnClickListener(this);

        // Rate App 버튼 리스너 추가
        Button buttonRateApp = (Button) requireView().findViewById(R.id.buttonRateApp);
        buttonRateApp.setOnClickListener(this);

        // The manager exists only after the posted showBannerAd has run, so this resume is skipped
        // before the first banner setup.
        if (bannerAdManager != null) {
            bannerAdManager.resume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d("AppInfoFragment", "CALC", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.d("AppInfoFragment", "CALC", "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.d("AppInfoFragment", "CALC", "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d("AppInfoFragment", "CALC", "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Both calls need the view: setupMenu uses getViewLifecycleOwner and setupAdMob calls
        // requireView, and each of these throws before a view exists.
        setupMenu();
        setupAdMob();
    }
}
