/*
 * Lets the user pick a From and a To date, compute the span between them in five ways with
 * DateUtils.ddayCalculator, and read the colored HTML summary in a result panel. onViewCreated
 * reads preferences and sets up the menu and banner, and onStart finds the views and attaches the
 * click and date listeners. Button clicks go through onClick, which ends in printResult. Static
 * helpers turn the user's date-format preference, or the system locale's country when that
 * preference is "0", into a Joda pattern, and showCalendar uses it to parse a date before opening
 * the calendar activity.
 */
package com.evlavan.SmartCalculator.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.activity.CalendarViewActivity;
import com.evlavan.SmartCalculator.activity.InAppPurchaseActivity;
import com.evlavan.SmartCalculator.classes.DDayCalc;
import com.evlavan.SmartCalculator.util.AdmobBannerManager;
import com.evlavan.SmartCalculator.util.CommonUtils;
import com.evlavan.SmartCalculator.util.DateUtils;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.GoogleMobileAdsConsentManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartAppsUtils;

import java.lang.reflect.Field;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import unnamed.ButtonClickListener;
import unnamed.DatePickerListener;
import unnamed.ConsentInfoHelper;
import unnamed.DateMessageBuilder;
import unnamed.FlagLabelFormatter;
import unnamed.FragmentTaskRunnable;
import unnamed.MessageFormatter;

public class DateCalculatorFragment extends Fragment implements View.OnClickListener {

    /**
     * Every Logger call in this class passes both tags.
     */
    private static final String LOG_TAG1 = "DateCalculatorFragment";
    private static final String LOG_TAG2 = "CALC";
    /**
     * These view fields stay null until onStart first runs, so onClick, printResult and
     * copyResultToClipboard depend on onStart having run.
     */
    Button buttonCalc;
    Button buttonReset;
    DatePicker datePickerFrom;
    DatePicker datePickerTo;
    LinearLayout linearLayoutResult;
    TextView textResult;
    /**
     * Holds the application context, set in onViewCreated and used only to open the default
     * preferences.
     */
    Context mContext = null;
    /**
     * The menu reads the ads-free purchase state from these preferences each time the menu is
     * built.
     */
    SharedPreferences prefsDefault;
    /**
     * Created only by showBannerAd, so the lifecycle callbacks check it for null before pausing,
     * resuming or destroying it.
     */
    private AdmobBannerManager bannerAdManager;
    private FrameLayout adContainerView;
    /**
     * Obtained in onCreate; here its consent answers only go into a debug log line.
     */
    private GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

    /**
     * Renders the message as HTML with flag 0, which is legacy mode, and gives a single "ok"
     * button with no listener, so the button only dismisses the dialog.
     */
    private void DialogHtmlView(String message) {
        final AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(
                requireActivity());
        alertdialogbuilder.setMessage(Html.fromHtml(message, 0));
        alertdialogbuilder.setPositiveButton("ok", null);
        AlertDialog alert = alertdialogbuilder.create();
        alert.show();
    }

    /**
     * The menu item IDs that onMenuItemSelected dispatches on.
     */
    private static final int MENU_REMOVE_ADS = 11002;

    private static final int MENU_RECOMMEND = 10008;

    /**
     * Builds the banner manager once and reuses it on later calls. The container is captured when
     * the manager is created, so adContainerView must already be set by setupAdMob.
     */
    public static void showBannerAd(DateCalculatorFragment activity) {
        // Create the banner manager on first use and show the banner if allowed
        if (activity.bannerAdManager == null) {
            activity.bannerAdManager = new AdmobBannerManager(
                    activity,
                    activity.adContainerView,
                    "ca-app-pub-0000000000000000/0000000000");
        }
        activity.bannerAdManager.showBannerIfAllowed();
    }

    /**
     * Copies the plain characters of the displayed result; toString drops the HTML styling of the
     * Spanned text.
     */
    public static void copyResultToClipboard(DateCalculatorFragment activity, View view) {
        ClipboardManager clipboardManager = (ClipboardManager) activity.requireActivity()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Text", activity.textResult.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * Uses reflection to reach the NumberPicker wheels stored as fields on the picker's own class;
     * getDeclaredFields does not see superclass fields. Any failure is logged and the picker keeps
     * its current look.
     */
    private void customizeDatePicker(DatePicker picker, float textSize) {
        try {
            // Set the text size of the date picker's number picker wheels
            for (Field field : picker.getClass().getDeclaredFields()) {
                if (field.getType().equals(NumberPicker.class)) {
                    field.setAccessible(true);
                    NumberPicker numberPicker = (NumberPicker) field.get(picker);

                    setNumberPickerTextSize(numberPicker, textSize);
                }
            }
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    /**
     * No-op date-change callback for the From picker.
     */
    public static void ignoreFromDateChange(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * No-op date-change callback for the To picker.
     */
    public static void ignoreToDateChange(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

    }

    /**
     * Reads the country of the first configured locale and maps it to a format kind: "1" is month
     * first, "3" is year first, and any other country is "2", day first. An empty country also
     * falls to "2". For example, ko_KR gives "KR", which returns "3".
     */
    public static String getDateFormatKind(Context context) {
        // 시스템의 로케일을 사용
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        LocaleList locales = config.getLocales();
        Locale locale = locales.get(0);

        String countryCode = locale.getCountry().toUpperCase();

        switch (countryCode) {
            case "US": // 미국
            case "CA": // 캐나다
            case "PW": // 팔라우
            case "PH": // 필리핀
            case "FM": // 미크로네시아
                return "1";
            case "DK": // 덴마크
            case "ZA": // 남아프리카 공화국
            case "SE": // 스웨덴
            case "HU": // 헝가리
            case "JP": // 일본
            case "KR": // 대한민국
            case "LT": // 리투아니아
            case "MN": // 몽골
            case "NP": // 네팔
            case "MO": // 마카오
            case "LV": // 라트비아
            case "TW": // 대만
            case "CN": // 중국
                return "3";
            default:
                return "2";
        }
    }

    /**
     * Turns the stored PREFERENCE_DATE_FORMAT value into a full date-time pattern. An unknown
     * value keeps the initial month-first pattern. For example, a preference of "0" on a de_DE
     * device gives country "DE", so the kind is "2" and the result is "dd/MM/yyyy HH:mm:ss".
     */
    public static String getDateTimeFormatString(Context requireContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext);
        // 사용자가 선택한 포맷 가져오기
        // 기본값 "0" (시스템 설정 따름)
        String user_pref_date_format = prefs.getString("PREFERENCE_DATE_FORMAT", "0");

        String dateTime_Format = "MM/dd/yyyy HH:mm:ss";
        switch (user_pref_date_format) {
            case "1":
                dateTime_Format = "MM/dd/yyyy HH:mm:ss";
                break;
            case "2":
                dateTime_Format = "dd/MM/yyyy HH:mm:ss";
                break;
            case "3":
                dateTime_Format = "yyyy/MM/dd HH:mm:ss";
                break;
            case "0": // "시스템 설정 따름"이 선택되었을 경우
                String dateFormatKind = getDateFormatKind(requireContext); // 시스템 국가 코드에 따른 날짜 형식 판단

                switch (dateFormatKind) {
                    case "1":
                        // 예: 1월 31일 2023년 23:59:01 -> 01/31/2023 23:59:01
                        dateTime_Format = "MM/dd/yyyy HH:mm:ss";
                        break;
                    case "2":
                        // 예: 1월 31일 2023년 23:59:01 -> 31/01/2023 23:59:01
                        dateTime_Format = "dd/MM/yyyy HH:mm:ss";
                        break;
                    case "3":
                        // 예: 1월 31일 2023년 23:59:01 -> 2023/01/31 23:59:01
                        dateTime_Format = "yyyy/MM/dd HH:mm:ss";
                        break;
                }
                break;
        }

        return dateTime_Format;
    }

    /**
     * Only direct TextView children are resized. That includes the NumberPicker's input field,
     * because EditText is a TextView.
     */
    private void setNumberPickerTextSize(NumberPicker picker, float textSize) {
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof TextView) {
                TextView textView = (TextView) child;
                textView.setTextSize(textSize);
            }
        }
    }

    private void setupAdMob() {
        Logger.d(LOG_TAG1, LOG_TAG2, "setupAdMob()");
        adContainerView = requireView().findViewById(R.id.ad_view_container);
        // post queues the task to run later on the UI thread instead of running it now. The
        // container must be found first because showBannerAd passes it to the banner manager.
        adContainerView.post(new FragmentTaskRunnable(this, 15)); // ad_view_container
    }

    private void setupMenu() {
        // Setup Action Bar Menu
        MenuProvider menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Clears the whole menu before adding items, so repeated calls do not duplicate
                // entries.
                menu.clear();
                try {

                    String inAppAdsfreePurchaseState = prefsDefault.getString("IN_APP_ADSFREE_PURCHASE_STATE", "NULL");
                    Logger.d(LOG_TAG1, LOG_TAG2,
                            "IN-APP-BILLING: onCreateOptionsMenu() - inAppAdsfreePurchaseState : "
                                    + inAppAdsfreePurchaseState);
                    // Any state except "0", including the "NULL" default when nothing is stored,
                    // shows the remove-ads item.
                    if (!inAppAdsfreePurchaseState.equals("0")) {
                        // INAPP_REMOVE_ADS
                        menu.add(0, MENU_REMOVE_ADS, 0,
                                CommonUtils.stringFirstUpper(getString(R.string.text_inapp_menu_remove_ads)));
                    }
                    menu.add(0, MENU_RECOMMEND, 0, CommonUtils.stringFirstUpper(getString(R.string.text_recom)));
                } catch (Exception e) {
                    Logger.e(LOG_TAG1, LOG_TAG2, e);
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_REMOVE_ADS:
                        Intent inappActivityIntent = new Intent(requireActivity(), InAppPurchaseActivity.class);
                        startActivity(inappActivityIntent);
                        return true;
                    case MENU_RECOMMEND:
                        SmartAppsUtils.linkAppShare(requireActivity());
                        return true;
                }
                return false;
            }
        };
        // Tying the provider to the view lifecycle at RESUMED shows the items only while the
        // fragment is resumed and removes them when the view is destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    /**
     * Builds a year/month/day string with "/" separators for DateUtils. For example, (2024, 11,
     * 25) becomes "2024/12/25".
     */
    public String getDateString(int year, int month, int day) {
        String date;

        date = String.valueOf(year);
        date += "/";

        // DatePicker months run from 0 to 11, so this shifts the month to 1 to 12 before
        // formatting.
        month++;

        if (month < 10) {
            date += DateMessageBuilder.pad("0", month);
        } else {
            date += month;
        }

        date += "/";

        if (day < 10) {
            date += DateMessageBuilder.pad("0", day);
        } else {
            date += day;
        }

        return date;

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.buttonReset) {
            // Joda's getMonthOfYear runs from 1 to 12, so 1 is subtracted for
            // DatePicker.updateDate.
            DateTime toDate = DateTime.now();

            datePickerFrom.updateDate(toDate.getYear(), toDate.getMonthOfYear() - 1, toDate.getDayOfMonth());
            datePickerTo.updateDate(toDate.getYear(), toDate.getMonthOfYear() - 1, toDate.getDayOfMonth());

            // Both wheels get 20sp text again after the reset.
            customizeDatePicker(datePickerFrom, 20f);
            customizeDatePicker(datePickerTo, 20f);

            // printResult always makes the panel visible, so the panel is hidden again after the
            // text is cleared; swapping these two lines would leave an empty panel showing.
            printResult("");
            linearLayoutResult.setVisibility(View.INVISIBLE);

        } else if (v.getId() == R.id.buttonCalc) {

            String fromYMD = getDateString(datePickerFrom.getYear(), datePickerFrom.getMonth(),
                    datePickerFrom.getDayOfMonth());

            // The yyyy/MM/dd string becomes a DateTime, which is then formatted with the user's
            // date pattern for the header line.
            DateTime startDate = DateUtils.getDatetimeFromDbToUserFormat(requireActivity(), fromYMD);
            String startDateString = startDate.toString(DateUtils.getDateFormatString(requireActivity()));

            String toYMD = getDateString(datePickerTo.getYear(), datePickerTo.getMonth(), datePickerTo.getDayOfMonth());
            DateTime endDate = DateUtils.getDatetimeFromDbToUserFormat(requireActivity(), toYMD);
            String endDateString = endDate.toString(DateUtils.getDateFormatString(requireActivity()));

            DDayCalc todayCalc, weekCalc, workWeekCalc, monthCalc, workMonthCalc;

            // All five calculations use the same start and end dates and the same "1000" argument
            // and differ only in the mode code. The order of these calls matches the order of the
            // lines in the output.
            todayCalc = DateUtils.ddayCalculator(requireActivity(), "1000", startDate, endDate, "D");
            workWeekCalc = DateUtils.ddayCalculator(requireActivity(), "1000", startDate, endDate, "OW");
            weekCalc = DateUtils.ddayCalculator(requireActivity(), "1000", startDate, endDate, "W");
            workMonthCalc = DateUtils.ddayCalculator(requireActivity(), "1000", startDate, endDate, "OM");
            monthCalc = DateUtils.ddayCalculator(requireActivity(), "1000", startDate, endDate, "M");

            // Print Result
            StringBuilder myResultMessage = FlagLabelFormatter.buildHtml("[ <b>", startDateString, " ~ ", endDateString,
                    "</b> ]<br><br><font color='#673AB7'>* ");
            myResultMessage.append(todayCalc.getTitle()).append(
                    "</font><br><font color='#3F51B5'>* ").append(workWeekCalc.getTitle()).append(
                    "</font><br><font color='#9C27B0'>* ").append(weekCalc.getTitle()).append(
                    "</font><br><font color='#E91E63'>* ").append(workMonthCalc.getTitle()).append(
                    "</font><br><font color='#FF9800'>* ").append(monthCalc.getTitle()).append("</font>");

            printResult(myResultMessage.toString());

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");
        super.onCreate(savedInstanceState);
        // The consent queries below are gathered only to build a single debug log message.
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(requireActivity());
        // AdMob
        Object[] privacyLogArgs = new Object[1];
        Object[] canRequestLogArgs = new Object[1];
        StringBuilder canRequestMessage = DateMessageBuilder.buildLogMessage(LOG_TAG1, LOG_TAG2,
                new Object[]{"onCreate() ADS UMP SDK:isGDPR()->"
                        + googleMobileAdsConsentManager.isGDPR(requireActivity())},
                "onCreate() ADS UMP SDK:canRequestAds()->");
        canRequestLogArgs[0] = ConsentInfoHelper.canRequestAds(googleMobileAdsConsentManager, canRequestMessage);
        StringBuilder privacyMessage = DateMessageBuilder.buildLogMessage(LOG_TAG1, LOG_TAG2, canRequestLogArgs,
                "onCreate() ADS UMP SDK:isPrivacyOptionsRequired()->");
        privacyLogArgs[0] = ConsentInfoHelper.isPrivacyOptionsRequired(googleMobileAdsConsentManager, privacyMessage);
        Logger.d(LOG_TAG1, LOG_TAG2, privacyLogArgs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_date_calculator, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroy()");
        // AdMob
        if (bannerAdManager != null) bannerAdManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onDetach()");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onPause()");
        // AdMob
        if (bannerAdManager != null) bannerAdManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onResume()");
        super.onResume();

        // The cast fails with ClassCastException if the fragment is hosted by any activity other
        // than MainActivity.
        MainActivity mainActivity = (MainActivity) requireActivity();
        mainActivity.resetToDefaultTheme();

        // Firebase Analytics
        FirebaseAnalyticsManager firebaseAnalyticsManager = FirebaseAnalyticsManager.getInstance(requireContext());
        // Each resume logs a screen view under the same name and class.
        firebaseAnalyticsManager.logScreenView("CALC_DateCalculatorFragment", "CALC_DateCalculatorFragment");

        mainActivity.setActionBarTitle(getString(R.string.sub_menu_09));
        mainActivity.setDrawerMenuChecked(R.id.left_main_menu_09);

        // AdMob
        if (bannerAdManager != null) bannerAdManager.resume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();

        // The views are looked up and the listeners re-attached on every start; repeating this
        // replaces the earlier listeners rather than adding more.
        buttonCalc = requireView().findViewById(R.id.buttonCalc);
        buttonReset = requireView().findViewById(R.id.buttonReset);

        // 버튼에 기능 연결
        buttonCalc.setOnClickListener(this);
        buttonReset.setOnClickListener(this);

        // 계산 결과가 출력되는 부분
        linearLayoutResult = requireView().findViewById(R.id.linearLayoutResult);
        // The result panel stays hidden until a calculation or printResult shows it.
        linearLayoutResult.setVisibility(View.INVISIBLE);
        textResult = requireView().findViewById(R.id.textResult);

        // Copy date calc result
        View.OnClickListener copyListener = new ButtonClickListener(this, 12);
        linearLayoutResult.setOnClickListener(copyListener);

        // 달력 피커
        datePickerFrom = requireView().findViewById(R.id.datePickerFrom);
        datePickerTo = requireView().findViewById(R.id.datePickerTo);

        // init keeps each picker's current date and registers a DatePickerListener, with 0 for the
        // From picker and 1 for the To picker.
        datePickerFrom.init(datePickerFrom.getYear(), datePickerFrom.getMonth(), datePickerFrom.getDayOfMonth(),
                new DatePickerListener(0));
        datePickerTo.init(datePickerTo.getYear(), datePickerTo.getMonth(), datePickerTo.getDayOfMonth(),
                new DatePickerListener(1));
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // The application context is kept instead of the activity, so the field does not hold a
        // reference to the activity.
        mContext = requireActivity().getApplicationContext();
        prefsDefault = PreferenceManager.getDefaultSharedPreferences(mContext);

        // setupMenu needs prefsDefault, so the preferences are read before it runs.
        setupMenu();

        // AdMob
        setupAdMob();
    }

    /**
     * Shows the panel even when the HTML is empty. Any exception, such as a null view before
     * onStart, is logged instead of thrown.
     */
    public void printResult(String htmlView) {
        try {
            linearLayoutResult.setVisibility(View.VISIBLE);
            textResult.setText(Html.fromHtml(htmlView, 0));
        } catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }

    public void showCalendar(String _date) {
        Logger.d(LOG_TAG1, LOG_TAG2, MessageFormatter.format("showCalendar() - _date : ", _date));

        // The parsing pattern comes from the same preference and locale rules as
        // getDateTimeFormatString, so _date must be in that pattern's date part.
        org.joda.time.format.DateTimeFormatter dtf = DateTimeFormat.forPattern(getDateTimeFormatString(requireContext()));
        // " 00:00:00" fills the HH:mm:ss part of the pattern. For example, a preference of "3"
        // with "2024/03/01" parses "2024/03/01 00:00:00". A string that does not match makes
        // parseDateTime throw IllegalArgumentException.
        DateTime myDateTime = dtf.parseDateTime(_date + " 00:00:00");

        Intent cal_activity = new Intent(requireActivity(), CalendarViewActivity.class);

        // The date is passed as epoch milliseconds for midnight in the default time zone.
        cal_activity.putExtra("SELECT_DATE_MILLIS", myDateTime.getMillis());
        startActivity(cal_activity);

    }
}
