/*
 * Renders a View into a single-page PDF, saves it in the public Downloads folder and posts a
 * notification that opens the saved file. createPdfAndDownload runs the whole path. On API 29 and
 * lower it first needs the legacy write permission. It then draws the view to a bitmap, places
 * that bitmap on one page, and writes the document through MediaStore on API 29 and up or a plain
 * File below that. Finally it calls generateFileName and showNotification. No state is kept
 * between calls.
 */
package com.evlavan.SmartCalculator.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import unnamed.PdfChannelFactory;

public class PdfHelper {

    private static final String LOG_TAG1                             = "PdfHelper";
    private static final String LOG_TAG2                             = "CALC";

    /**
     * Request code sent with the permission request; the activity's permission-result callback
     * receives it back.
     */
    private static final int STORAGE_PERMISSION_CODE                 = 100;

    /**
     * Channel id the completion notification is posted to; on Android O and later a notification
     * only shows if a channel with this id exists.
     */
    private static final String CHANNEL_ID                           = "pdf_download_channel";

    public static void createPdfAndDownload(Context context, View view) {

        // On API 29 and lower the legacy write permission is checked. If it is missing, the
        // request goes out and this call returns without exporting, so the export must be started
        // again after the user grants it. The cast means context has to be an Activity on these
        // versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                return;
            }
        }

        // Width is forced to the view's current laid-out width while height is left unconstrained,
        // so the measured height is the content's natural height at that width. A zero width or
        // height makes createBitmap throw, and since this runs before the try block, that
        // exception reaches the caller.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int height = view.getMeasuredHeight();

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        PdfDocument pdfDocument = new PdfDocument();
        // The page is sized to the bitmap, so each pixel maps to one PDF point and drawing the
        // bitmap at (0,0) covers the page exactly.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();
        PdfDocument.Page page = pdfDocument.startPage(pageInfo);

        page.getCanvas().drawBitmap(bitmap, 0, 0, null);
        pdfDocument.finishPage(page);

        String fileName = generateFileName();
        Uri fileUri = null;
        try {
            OutputStream outputStream = null;

            // On API 29 and up a row is inserted into MediaStore Downloads and written through the
            // returned content URI, which needs no storage permission. Older versions write a File
            // directly in the public Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                fileUri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                outputStream = context.getContentResolver().openOutputStream(fileUri);

            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                // A content URI, as the notification hands it to a viewer outside the app.
                fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                outputStream = new FileOutputStream(file);
            }

            // The stream is closed in finally even if writeTo throws. The toast and notification
            // follow only a write that completed.
            if (outputStream != null) {
                try {
                    pdfDocument.writeTo(outputStream);
                } finally {
                    outputStream.close();
                }

                Toast.makeText(context, "PDF : " + fileName, Toast.LENGTH_SHORT).show();
                showNotification(context, fileUri, fileName);
            }
        } catch (IOException e) {
            // An IOException from opening or writing the output lands here: the user sees an error
            // toast and no notification is posted.
            Logger.e(LOG_TAG1, LOG_TAG2, e);

            Toast.makeText(context, "Error saving PDF", Toast.LENGTH_SHORT).show();
        }

        // Releases the document's native resources after both the success path and the IOException
        // path.
        pdfDocument.close();
    }

    /**
     * Builds names of the form SmartCalculator_<yyyyMMdd_HHmmss>_<n>.pdf, where n is
     * nextInt(90000) + 10000. That makes n always five digits from 10000 to 99999, so two exports
     * within the same second rarely share a name.
     */
    private static String generateFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        int randomNum = new Random().nextInt(90000) + 10000;

        return "SmartCalculator_" + timeStamp + "_" + randomNum + ".pdf";
    }

    /**
     * Registers the channel on O and later, then posts a notification whose tap opens fileUri in
     * an app that handles application/pdf.
     */
    private static void showNotification(Context context, Uri fileUri, String fileName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Safe to repeat on every export: for a channel id that already exists,
        // createNotificationChannel changes only its name and description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = PdfChannelFactory.createDownloadChannel();

            notificationManager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, "application/pdf");
        // The read grant lets the receiving viewer open the content URI without storage access of
        // its own.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require for every
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("PDF Download Complete")
                .setContentText("" + fileName)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // Because the id is fixed at 2, each new export replaces the previous completion
        // notification instead of stacking a new one. Id 1 is the status-bar calculator's.
        notificationManager.notify(2, builder.build());
    }
}
