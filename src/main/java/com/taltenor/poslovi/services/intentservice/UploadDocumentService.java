/*
 * Runs one document upload per queued intent on the IntentService worker thread. It posts an
 * indeterminate progress notification, hands the intent's data URI to a new DocumentMediator, and
 * replaces the notification with the text of the returned status. It then sends a local broadcast
 * with ACTION_UPLOAD_SERVICE_RESPONSE, whatever the outcome. Both notification steps share
 * mNotifyManager and mBuilder, so startNotification must run before finishNotification.
 */
package com.taltenor.poslovi.services.intentservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltenor.poslovi.R;
import com.taltenor.poslovi.services.mediator.DocumentMediator;

public class UploadDocumentService extends IntentService {

    public final static String TAG = UploadDocumentService.class.getSimpleName();
    /**
     * Action of the broadcast sent after every handled intent, with the default category and no
     * result data; receivers registered with LocalBroadcastManager for this action get it.
     */
    public final static String ACTION_UPLOAD_SERVICE_RESPONSE = "com.taltenor.poslovi.services.intentservice.UploadDocumentService.RESPONSE";

    /**
     * The progress and result notifications use the same id, so the result replaces the progress
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private DocumentMediator documentMediator;

    public UploadDocumentService(String name) {
        super(name);
    }

    /**
     * Android creates services through this no-argument constructor; IntentService uses the name
     * to label its worker thread.
     */
    public UploadDocumentService() {
        super("UploadDocumentService");
    }

    /**
     * The document URI travels as the intent's data, which onHandleIntent reads back with getData.
     */
    public static Intent makeIntent(Context context, Uri documentUri) {
        return new Intent(context, UploadDocumentService.class).setData(documentUri);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startNotification();
        documentMediator = new DocumentMediator(getApplicationContext());
        // Blocks this worker thread until the upload ends; later intents wait, since IntentService
        // handles them one at a time.
        DocumentMediator.Status uploadStatus = documentMediator.uploadDocument(getApplicationContext(), intent.getData());
        // Each Status value carries the string resource that becomes the final notification title
        // and ticker.
        finishNotification(getResources().getString(uploadStatus.stringId));
        sendBroadcast();
    }

    private void sendBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPLOAD_SERVICE_RESPONSE).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void finishNotification(String uploadStatus) {
        // setProgress(0, 0, false) removes the progress bar, and the upload-done icon replaces the
        // upload icon.
        mBuilder.setContentTitle(uploadStatus)
                .setProgress(0, 0, false)
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setContentText("")
                .setTicker(uploadStatus);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void startNotification() {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyManager != null) {
            // setProgress(0, 0, true) shows an indeterminate bar, because the mediator reports no
            // byte progress.
            mBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.document_upload))
                    .setAutoCancel(true)
                    .setContentText(getString(R.string.upload_in_progress))
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setTicker(getString(R.string.uploading_document))
                    .setProgress(0, 0, true);

            // On Android O and later, a notification needs a channel to be shown, so the channel
            // is created and assigned before the first notify. Creating it again with the same id
            // keeps the existing channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name),NotificationManager.IMPORTANCE_DEFAULT);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                mNotifyManager.createNotificationChannel(channel);
                mBuilder.setChannelId(getString(R.string.default_notification_channel_id));
            }

            mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }
}
