/*
 * Keeps a persistent notification that shows recent calculator history and reopens MainActivity,
 * or removes that notification. sendNotificationForNotiLink drives everything. It ensures the
 * channel via createChannel, gets the launch extra from getLastResultValue and the expanded text
 * from buildRecentHistoryText, then posts or cancels notification id 1. Both readers parse the
 * default SharedPreferences key PREFERENCE_CALC_HISTORY_DATA, splitting entries on a double <br />
 * and stripping HTML. Displayed entries have their numbers rewritten by convertNumbersToLocale
 * through LocaleNumberFormatter. Each method catches and logs exceptions rather than throwing.
 */
package com.evlavan.SmartCalculator.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.evlavan.SmartCalculator.MainActivity;
import com.evlavan.SmartCalculator.R;

import unnamed.CalcChannelPrep;
import unnamed.CalcChannelSetup;
import unnamed.CalcChannelVisibility;

public class SmartWhoNotificationManager {

    private static final String LOG_TAG1 = "SmartWhoNotificationManager";
    private static final String LOG_TAG2 = "CALC";

    private static final String MESSAGE_GROUP = "SmartCalculator";

    /**
     * Upper bound on history lines shown in the expanded notification.
     */
    private static final int MAX_HISTORY_ITEMS = 5;

    /**
     * Equal to 1. Posting and cancelling use this same id, so each re-post replaces the shown
     * notification instead of adding one.
     */
    private static final int SHORTCUT_NOTIFICATION_01 = 01;

    private static final String strChannelMsgQuickSettingID01  = "strChannelMsgSmartCalculatorID01";

    public static void createChannel(Context context) {

        // Channels exist only on O and later; earlier versions go straight to posting. The group
        // is registered before the channel is built. Every setting is applied before
        // createNotificationChannel, because once a channel exists the system ignores later
        // changes to most of its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = getManager(context);

                CalcChannelSetup.prepareGroup();
                notificationManager.createNotificationChannelGroup(CalcChannelSetup.newGroup());
                CalcChannelPrep.prepareChannel();

                NotificationChannel newChannel = CalcChannelSetup.newChannel(context.getString(R.string.app_name));
                newChannel.setDescription(context.getString(R.string.text_notif_msg));
                CalcChannelSetup.applyGroup(newChannel);
                CalcChannelSetup.applyAlerts(newChannel);
                CalcChannelSetup.applyBadge(newChannel);
                CalcChannelVisibility.applyLockscreenVisibility(newChannel);
                notificationManager.createNotificationChannel(newChannel);
            } catch (Exception e) { Logger.e(LOG_TAG1, LOG_TAG2, e); }
        }
    }

    private static NotificationManager getManager(Context context) {

        Logger.d(LOG_TAG1, LOG_TAG2, "getManager()");

        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A visibility of 0 cancels the notification; any other value posts or refreshes it. The
     * channel is ensured on every call, so posting works even when nothing else created it first.
     */
    public static void sendNotificationForNotiLink(Context context, int visibility) {

        try {

            createChannel(context);

            Intent intent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and clears
            // activities above it, rather than stacking a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_WIDGET_MENU_ID", R.id.left_main_menu_01);

            String lastResult = getLastResultValue(context);

            // INTENT_VAL is added only when a result was found, so the receiver sees no extra at
            // all instead of an empty string.
            if (!lastResult.isEmpty()) intent.putExtra("INTENT_VAL", lastResult);

            // The request code is the current time cast to int, giving a distinct PendingIntent
            // per call. Since no update flag is set, reusing a code could hand back an earlier
            // PendingIntent still carrying its old INTENT_VAL.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_IMMUTABLE);

            // Calculation history text
            String historyText = buildRecentHistoryText(context);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            // With no stored history, the expanded view falls back to the same message as the
            // collapsed text.
            if (!historyText.isEmpty()) {

                bigTextStyle.bigText(historyText);

            } else {

                bigTextStyle.bigText(context.getString(R.string.text_notif_msg));
            }

            // Ongoing and without auto-cancel, so tapping it leaves it in place. setOnlyAlertOnce
            // keeps re-posts under the same id silent, and setWhen(0) fixes the timestamp instead
            // of showing post time.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, strChannelMsgQuickSettingID01)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.text_notif_msg))
                    .setStyle(bigTextStyle)
                    .setSmallIcon(R.drawable.ic_round_128)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setOnlyAlertOnce(true)
                    .setWhen(0)
                    .setContentIntent(pendingIntent);


            NotificationManager notificationManager = getManager(context);

            if (visibility == 0) {

                notificationManager.cancel(SHORTCUT_NOTIFICATION_01);

            } else {

                notificationManager.notify(SHORTCUT_NOTIFICATION_01, builder.build());
            }
        } catch (Exception e) { Logger.e(LOG_TAG1, LOG_TAG2, e); }
    }

    /**
     *   Builds the text of the last few calculations stored in the shared preference PREFERENCE_CALC_HISTORY_DATA.
     */
    private static String buildRecentHistoryText(Context context) {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String rawText = sharedPreferences.getString("PREFERENCE_CALC_HISTORY_DATA", "");

            if (rawText.isEmpty()) {

                return "";
            }

            // Entries are taken in stored order, so the first five non-empty ones are shown. For
            // example, "1+2=3<br /><br />4×5=20" becomes the two lines "1+2=3" and "4×5=20", each
            // with its numbers localized.
            String[] entries = rawText.split("<br /><br />");

            StringBuilder builder = new StringBuilder();

            LocaleNumberFormatter manager = LocaleNumberFormatter.getInstance();

            int count = 0;

            for (String entry : entries) {

                String trimmed = entry.trim();

                if (trimmed.isEmpty()) {

                    continue;
                }

                // The cap is checked before cleaning, and count grows only for entries still
                // non-empty after HTML is stripped, so blank entries never use up one of the five
                // slots.
                if (count >= MAX_HISTORY_ITEMS) {

                    break;
                }

                // clean HTML
                String cleanEntry = Html.fromHtml(trimmed, Html.FROM_HTML_MODE_LEGACY).toString().trim();

                if (cleanEntry.isEmpty()) {

                    continue;
                }
                String localized = convertNumbersToLocale(cleanEntry, manager);

                // A newline goes only between entries, leaving no trailing line break.
                if (count > 0) {

                    builder.append("\n");
                }

                builder.append(localized);
                count++;

            }

            return builder.toString();

        } catch (Exception e) { Logger.e(LOG_TAG1, LOG_TAG2, e); }

        // Reached only after an exception, in which case the notification falls back to the
        // default message.
        return "";
    }

    /**
     *   Fetches the latest calculation result from the shared preference for display in the notification.
     */
    private static String getLastResultValue (Context context) {

        try {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String rawText = sharedPreferences.getString("PREFERENCE_CALC_HISTORY_DATA", "");

            if (rawText.isEmpty()) {

                return "";
            }

            String[] calculationHistory = rawText.split("<br /><br />");

            for (String entry : calculationHistory) {

                String trimmed = entry.trim();

                if (trimmed.isEmpty()) {

                    continue;
                }

                String cleanEntry = Html.fromHtml(trimmed, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                // Only the first non-empty entry is examined, and the trimmed text after its last
                // '=' is returned: "12×3=36" gives "36". If that entry has no '=' or ends with
                // one, as in "5+=", the method returns "" without looking at later entries.
                int index = cleanEntry.lastIndexOf('=');

                if (index >= 0 && index < cleanEntry.length() - 1) {

                    cleanEntry = cleanEntry.substring(index + 1).trim();
                    return cleanEntry;

                } else {

                    return "";
                }
            }

        } catch (Exception e) { Logger.e(LOG_TAG1, LOG_TAG2, e); }

        return "";
    }

    /**
     * Scans the text once, collecting runs of digits and '.' in numberBuffer and replacing each
     * run with manager.toLocale of it. Every other character is copied unchanged. A '-' opens a
     * number only when no number is being collected and a digit follows it. So in "3-2" the minus
     * stays an operator ("3", "-", "2"), while in "5×-2" it becomes the sign of "-2".
     */
    private static String convertNumbersToLocale(String text, LocaleNumberFormatter manager) {

        StringBuilder result = new StringBuilder();

        StringBuilder numberBuffer = new StringBuilder();

        boolean isBufferingNumber = false;

        for (int i = 0; i < text.length(); i++) {

            char currentChar = text.charAt(i);

            boolean isPartOfNumber = Character.isDigit(currentChar) ||
                    currentChar == '.' ||
                    (currentChar == '-' && !isBufferingNumber && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1)));

            if (isPartOfNumber) {

                numberBuffer.append(currentChar);
                isBufferingNumber = true;

            } else {

                if (numberBuffer.length() > 0) {

                    result.append(manager.toLocale(numberBuffer.toString()));
                    numberBuffer.setLength(0);
                    isBufferingNumber = false;
                }

                result.append(currentChar);
            }
        }

        // Flushes a number that runs to the end of the text, such as the result in "1+2=3".
        if (numberBuffer.length() > 0) {

            result.append(manager.toLocale(numberBuffer.toString()));
        }

        return result.toString();
    }

}
