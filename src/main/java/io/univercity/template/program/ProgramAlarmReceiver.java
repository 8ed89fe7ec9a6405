/*
 * Handles alarm broadcasts for program items. It reloads the item named by the last segment of the
 * intent's data URI and posts a high-priority notification that opens TabbedActivity with the same
 * URI. Nothing is posted if the item cannot be loaded, is no longer subscribed, or has already
 * started and ended. Only ACTION_ITEM_STARTS is acted on; any other action is ignored.
 */
package io.univercity.template.program;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.gcm.NotificationId;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ProgramAlarmReceiver extends BroadcastReceiver {

	/**
	 * The receiver matches this action string in onReceive.
	 */
	private static final String ACTION_ITEM_STARTS = "ACTION_ITEM_STARTS";

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		switch (action) {
			case ACTION_ITEM_STARTS:
				onShowAlarmedItem(context, intent.getData());
				break;
			default:
				break;
		}
	}

	private void onShowAlarmedItem(final Context context, final Uri data) {
		// Blocks until the item loads. The last path segment of the data URI is the item
		// identifier. Errors and a missing item become null.
		ProgramItem item = ProgramItem.get(data.getLastPathSegment())
				.onErrorReturn(throwable -> null)
				.toBlocking()
				.firstOrDefault(null);
		if (item == null || !item.subscribed) {
			// item is no longer subscribed
			return;
		}
		// The time stays "soon" if the start cannot be parsed; otherwise it becomes, for example,
		// "at 14:30".
		String time = "soon";
		Date startDate = null;
		try {
			startDate = ISO8601Parser.parse(item.start);
			DateFormat sdf = SimpleDateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
			sdf.setTimeZone(TimeZone.getDefault());
			time = String.format(Locale.US, "at %s", sdf.format(startDate));
		} catch (ParseException ignore) {
		}
		// The alarm is skipped only if the start is in the past and the item reports that it has
		// ended, so an item still running is notified.
		if (startDate != null && startDate.getTime() < System.currentTimeMillis() && item.hasEnded()) {
			return;
		}
		// Gives, for example, "The event 'Keynote' starts at 14:30".
		String ticker = String.format(Locale.US, "The event '%s' starts %s", item.title, time);
		String title = String.format(Locale.US, "%s starts soon", item.title);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(item.description)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.brand_main_dark))
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_EVENT)
				.setDefaults(Notification.DEFAULT_ALL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(item.description));
		// The notification's timestamp is the item's start, and only when that start parsed.
		if (startDate != null) {
			mBuilder.setWhen(startDate.getTime())
					.setShowWhen(true);
		}
		Intent resultIntent = new Intent(context, TabbedActivity.class);
		resultIntent.setData(data);
		// Brings an existing TabbedActivity to the front and hands it the URI, instead of stacking
		// a new instance.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With request code 0 and FLAG_UPDATE_CURRENT, every alarm reuses one PendingIntent and
		// updates its extras to this item's.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed ID means a newer reminder replaces an earlier one that is still showing.
		mNotificationManager.notify(NotificationId.ALARM_RECEIVER_ID, mBuilder.build());
	}

}
