/*
 * Handles deep links with no UI: it reads the "val" query parameter from the launching URI,
 * forwards it to MainActivity as the INTENT_VAL extra, and finishes at once.
 */
package com.evlavan.SmartCalculator.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.utils.Logger;

public class LinkActivity extends Activity {
    private static final String LOG_TAG1 = "LinkActivity";
    private static final String LOG_TAG2 = "CALC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uriData = getIntent().getData();
        // Stays null when there is no URI or the URI has no val parameter, and in that case
        // MainActivity receives a null extra.
        String val = null;

        if (uriData != null) {
            val = uriData.getQueryParameter("val");
        } else {
            Logger.e(LOG_TAG1, LOG_TAG2, "onCreate() - uriData is null");
        }
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() - val : " + val);

        Intent intent = new Intent(LinkActivity.this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity, which then gets the
        // extra through onNewIntent, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("INTENT_VAL", val);
        startActivity(intent);
        finish();
    }
}
