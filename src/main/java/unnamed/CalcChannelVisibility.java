/*
 * Makes a notification channel's lock-screen visibility public, so a locked device shows the
 * notification's full content; needs API 26.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The lock screen shows the status-bar calculator notification whole.
 */
public final class CalcChannelVisibility {

    private CalcChannelVisibility() {
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void applyLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
