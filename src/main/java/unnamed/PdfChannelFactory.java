/*
 * Creates the notification channel for finished PDF downloads, with a fixed id and a fixed English
 * name and description; needs API 26.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * The notification channel of finished PDF downloads (PdfHelper).
 */
public final class PdfChannelFactory {
    public static final String CHANNEL_ID = "pdf_download_channel";

    private PdfChannelFactory() {
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createDownloadChannel() {
        // Default importance lets these notifications make sound, unlike the low-importance
        // status-bar calculator channel.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "PDF downloads", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Saved PDF files");
        return channel;
    }
}
