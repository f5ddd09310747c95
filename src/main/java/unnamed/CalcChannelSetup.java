/*
 * Builds the notification channel group and channel for the ongoing status-bar calculator
 * notification, which needs API 26 or later. One group id and one channel id are shared as
 * constants. newGroup and newChannel create the objects, and the apply methods then configure a
 * channel: they put it in the group, turn off lights, vibration and sound, and hide its badge.
 * prepareGroup only logs the group id.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.evlavan.SmartCalculator.util.Logger;

/**
 * The group and channel of the ongoing status-bar calculator notification (SmartWhoNotificationManager).
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public final class CalcChannelSetup {
    public static final String GROUP_ID = "SmartCalculator";
    /**
     * CalcChannelPrep's log line also reads this id. Android identifies a channel by its id, so a
     * different id makes a new channel instead of updating the old one.
     */
    public static final String CHANNEL_ID = "strChannelMsgSmartCalculatorID01";

    private CalcChannelSetup() {
    }

    public static void prepareGroup() {
        Logger.d("CalcChannelSetup", "CALC", "prepareGroup() " + GROUP_ID);
    }

    public static NotificationChannelGroup newGroup() {
        // The group id also serves as the group's user-visible name.
        return new NotificationChannelGroup(GROUP_ID, GROUP_ID);
    }

    /** A low-importance channel: the ongoing notification shows without sound or pop-up. */
    public static NotificationChannel newChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyGroup(NotificationChannel channel) {
        channel.setGroup(GROUP_ID);
    }

    public static void applyAlerts(NotificationChannel channel) {
        channel.enableLights(false);
        channel.enableVibration(false);
        // A null sound with null attributes leaves the channel silent. Android applies these
        // settings only if they are set before the channel is created with the
        // NotificationManager.
        channel.setSound(null, null);
    }

    public static void applyBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
