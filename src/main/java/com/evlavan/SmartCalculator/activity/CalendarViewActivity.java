/*
 * Shows a calendar picker centred on a date passed in the launching Intent as epoch milliseconds
 * under "SELECT_DATE_MILLIS", and uses the current time when the extra is absent. onCreate limits
 * the picker to two years either side of that date, selects it, and makes the OK view close the
 * screen. The other lifecycle overrides only log, except onResume, which also reports a screen
 * view to analytics.
 */
package com.evlavan.SmartCalculator.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.R;
import com.evlavan.SmartCalculator.util.FirebaseAnalyticsManager;
import com.evlavan.SmartCalculator.util.Logger;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarViewActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG1 = "CalendarViewActivity";
    private static final String LOG_TAG2 = "CALC";
    SharedPreferences prefsDefault;
    TextView buttonOk;

    @Override
    public void onClick(View v) {
        // Only buttonOk is given this listener; finishing returns to the caller without calling
        // setResult.
        if (v.getId() == R.id.buttonOk) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate()");

        super.onCreate(savedInstanceState);

        // Has to come before setContentView, because the framework rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_calendar_view);

        prefsDefault = PreferenceManager.getDefaultSharedPreferences(this);

        buttonOk = (TextView)findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        DateTime dateTimeNow = DateTime.now();
        long selectedDateMillis = dateTimeNow.getMillis();

        try {
            // The current time is the default, so a missing extra leaves selectedDateMillis at
            // now; if the lookup throws, the value computed above is kept.
            selectedDateMillis = getIntent().getLongExtra("SELECT_DATE_MILLIS", selectedDateMillis);
            Logger.d(LOG_TAG1, LOG_TAG2, "INTENT onCreate() selectedDateMillis : " + selectedDateMillis);
        }
        catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

        try {
            DateTime dateTimeSelDate = new DateTime(selectedDateMillis);
            // withYear keeps the month, day and time and changes only the year: 2024-03-05 gives
            // 2022-03-05 here and 2026-03-05 below, and Joda clamps a leap day, so 2024-02-29
            // becomes 2022-02-28.
            DateTime dateTimePerv = dateTimeSelDate.withYear(dateTimeSelDate.getYear() - 2);
            DateTime dateTimeNext = dateTimeSelDate.withYear(dateTimeSelDate.getYear() + 2);

            // date setting
            Date selDate = dateTimeSelDate.toDate();
            Date pervDate = dateTimePerv.toDate();
            Date nextDate = dateTimeNext.toDate();

            Logger.d(LOG_TAG1, LOG_TAG2, "INTENT onCreate() selDate : " + selDate);
            Logger.d(LOG_TAG1, LOG_TAG2, "INTENT onCreate() pervDate : " + pervDate);
            Logger.d(LOG_TAG1, LOG_TAG2, "INTENT onCreate() nextDate : " + nextDate);

            CalendarPickerView calendarPickerView = findViewById(R.id.calendar_view);
            // init sets the range bounds and withSelectedDate highlights the chosen date inside
            // them; a failure here is only logged, and the picker is left uninitialised.
            calendarPickerView.init(pervDate, nextDate).withSelectedDate(selDate);
        }
        catch (Exception e) {
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }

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
        FirebaseAnalyticsManager.getInstance(this).logScreenView("CALC_CalendarViewActivity", "CALC_CalendarViewActivity");
    }

    @Override
    public void onStart() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStart()");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.d(LOG_TAG1, LOG_TAG2, "onStop()");
        super.onStop();
    }

}
