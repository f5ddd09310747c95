/*
 * Handles one broadcast action by reading the status-bar integration preference, which defaults to
 * "2", and passing it as an int to SmartWhoNotificationManager.sendNotificationForNotiLink.
 */
package com.evlavan.SmartCalculator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.util.Logger;
import com.evlavan.SmartCalculator.util.SmartWhoNotificationManager;

public class StatusBarUpdateReceiver extends BroadcastReceiver {
	private final static String LOG_TAG1 = "StatusBarUpdateReceiver";
	private final static String LOG_TAG2 = "CALC";
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.i(LOG_TAG1, LOG_TAG2, "onReceive()");
    	
    	// Broadcasts with any other action return here, after the log line, without reading
    	// preferences.
    	if(!"com.evlavan.SmartCalculator.UPDATE_STATUSBAR_INTEGRATION".equals(intent.getAction()))
    		return;    	
    	try {
    		final String DEFAULT = "2";
    		String preference_statusbarIntegration = PreferenceManager.getDefaultSharedPreferences(context).getString("PREFERENCE_STATUSBAR_INTEGRATION", DEFAULT);
    		// A stored value that is not numeric makes parseInt throw NumberFormatException, which
    		// is only logged, so no notification call is made.
    		SmartWhoNotificationManager.sendNotificationForNotiLink(context,
                    Integer.parseInt(preference_statusbarIntegration != null ? preference_statusbarIntegration : DEFAULT));
                    
    	} catch (NumberFormatException e) {
    		Logger.e(LOG_TAG1,LOG_TAG2,e);
    	}
    }
}
