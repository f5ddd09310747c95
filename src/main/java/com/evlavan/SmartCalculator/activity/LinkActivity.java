/*
 * Receives a link intent, takes its "val" query parameter and forwards it to MainActivity as the
 * INTENT_VAL extra, then closes itself without showing any UI.
 */
package com.evlavan.SmartCalculator.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.util.Logger;

public class LinkActivity extends Activity {
    private static final String LOG_TAG1 = "LinkActivity";
    private static final String LOG_TAG2 = "CALC";

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        String strLinkData = null;

        Intent clickedIntent = getIntent();
        Uri uriData = clickedIntent.getData();
        // Without URI data the extra is still sent, holding null; a URI lacking "val" gives null
        // too.
        if (uriData != null)
            strLinkData = uriData.getQueryParameter("val");
        else Logger.e(LOG_TAG1, LOG_TAG2, "onCreate() - uriData is null");
        Logger.d(LOG_TAG1, LOG_TAG2, "onCreate() - val : " + strLinkData);

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity at the top of the stack is
        // reused and gets the extra through onNewIntent instead of a new onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("INTENT_VAL", strLinkData);
        startActivity(intent);

        finish();
    }
}
