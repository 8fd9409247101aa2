/*
 * Receives GCM downstream messages, rebroadcasts the full data bundle locally under the
 * "gcm-message-intent" action, and posts a notification when ApplicationData.inForeground is
 * false. Only session invites get a content intent, which opens WhiteboardCanvasActivity with the
 * same bundle; other types show text and play sound but have no tap action. Every notification
 * uses ID 0, so each new one replaces the one before it.
 */
package com.pellevex.smartpaper.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.network.MessageLogType;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        // Integer.parseInt throws NumberFormatException when "messageType" is missing or not
        // numeric, so neither the broadcast nor the notification below happens for such a message.
        int messageType = Integer.parseInt(data.getString("messageType"));
        String jsonString = data.getString("data");

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message + " type: " + messageType);
        Log.d(TAG, "Data: " + data.toString());

        // Broadcast it to CanvasActivity
        Intent intent = new Intent("gcm-message-intent");
        // The whole bundle is forwarded rather than the parsed fields, so receivers read message,
        // type and data from it themselves.
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        // Notifications are posted only while the app is in the background; in the foreground the
        // local broadcast is the only signal.
        if(!ApplicationData.inForeground)
            sendNotification(message, messageType, data);
    }


    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, int messageType, Bundle extras) {
        Intent intent = new Intent(this, WhiteboardCanvasActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("data", extras);

        // FLAG_ONE_SHOT lets the intent fire only once; FLAG_UPDATE_CURRENT replaces the extras of
        // a matching pending intent with this bundle, so request code 0 always carries the latest
        // message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_white_24dp)
                .setContentTitle("SmartPaper")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);


        // Only SESSION_INVITE attaches the tap action; every other type yields a notification with
        // nothing to open.
        if(messageType == MessageLogType.SESSION_INVITE)
            notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());


    }
}
