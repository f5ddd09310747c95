/*
 * Reacts to two broadcasts: boot completion and a custom statusbar-integration update action. Both
 * read the PREFERENCE_STATUSBAR_INTEGRATION setting as a string and parse it to an int, then pass
 * it to SmartWhoNotificationManager.sendNotificationForNotiLink. Other actions do nothing.
 */
package com.evlavan.SmartCalculator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartWhoNotificationManager;

public class StatusBarReceiver extends BroadcastReceiver {
    private static final String LOG_TAG1 = "StatusBarReceiver";
    private static final String LOG_TAG2 = "CALC";

    private static final String ACTION_UPDATE_STATUSBAR_INTEGRATION = "com.evlavan.SmartCalculator.UPDATE_STATUSBAR_INTEGRATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.i(LOG_TAG1, LOG_TAG2, "onReceive()");

        SharedPreferences sharedPreferences   = PreferenceManager.getDefaultSharedPreferences(context);
        String            action              = intent.getAction();

        try {
            // On boot the stored value is read with "2" as the default, so a fresh install with no
            // stored preference sends mode 2.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                String statusbarIntegrationString = sharedPreferences.getString("PREFERENCE_STATUSBAR_INTEGRATION", "2");
                int    statusbarIntegration       = statusbarIntegrationString != null ? Integer.parseInt(statusbarIntegrationString) : 2;

                // Only the boot path skips negative values. For a stored "-1", boot sends nothing,
                // but the update action below still passes -1 on.
                if (statusbarIntegration >= 0) {
                    SmartWhoNotificationManager.sendNotificationForNotiLink(context, statusbarIntegration);
                }
            } else if (ACTION_UPDATE_STATUSBAR_INTEGRATION.equals(action)) {
                // Update Statusbar integration
                String statusbarIntegrationString = sharedPreferences.getString("PREFERENCE_STATUSBAR_INTEGRATION", "2");
                int    statusbarIntegration       = statusbarIntegrationString != null ? Integer.parseInt(statusbarIntegrationString) : 2;

                // Unlike the boot branch, this path forwards the parsed value with no range check.
                SmartWhoNotificationManager.sendNotificationForNotiLink(context, statusbarIntegration);
            }
        } catch (NumberFormatException e) {
            // A stored value that is not an integer, such as "abc", ends up here. No notification
            // call is made in either branch.
            Logger.e(LOG_TAG1, LOG_TAG2, e);
        }
    }
}
