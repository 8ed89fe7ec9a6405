/*
 * Turns each incoming GCM push message into a system notification. onMessageReceived logs the data
 * bundle and hands it to sendNotification. That method reads the optional url, title and message
 * keys and builds a notification that opens TabbedActivity. It then posts the notification under
 * an id taken from the shared counter in NotificationId.
 */
package io.univercity.template.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import io.univercity.template.R;
import io.univercity.template.TabbedActivity;

import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class MyGcmListenerService extends GcmListenerService {

    static AtomicInteger messageIdCounter = new AtomicInteger(10);

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Timber.i("[gcm] received %s", data);

        sendNotification(data);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param data GCM message received.
     */
    private void sendNotification(Bundle data) {

        // CLEAR_TOP together with SINGLE_TOP brings an existing TabbedActivity to the front and
        // delivers this intent to it, rather than stacking a new copy.
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // A null or empty url leaves the intent without data, so the activity opens in its default
        // state.
        String url = data.getString("url");
        if(!TextUtils.isEmpty(url)) {
            intent.setData(Uri.parse(url));
        }

        // The request code is fixed at 0, so PendingIntents are told apart only by their intent.
        // Messages with the same url, or with none, share one PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String message = data.getString("message", "No message");

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(data.getString("title", getResources().getString(R.string.app_name)))
                .setContentText(message)
                .setColor(getResources().getColor(R.color.brand_main_dark))
                .setTicker(message)
                .setDefaults(Notification.DEFAULT_ALL)
                .extend(new NotificationCompat.WearableExtender())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // getAndIncrement gives each message its own id (10, then 11, and so on), so a new push
        // adds a notification instead of replacing the previous one.
        notificationManager.notify(NotificationId.PUSH_MESSAGE_ID.getAndIncrement(), notificationBuilder.build());
    }
}
