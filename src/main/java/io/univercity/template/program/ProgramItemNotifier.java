/*
 * Schedules and cancels wake-up alarms that broadcast to ProgramAlarmReceiver thirty minutes
 * before a program item starts. set parses the item's ISO 8601 start and registers the
 * PendingIntent made by build. cancel rebuilds an equal PendingIntent so that the alarm manager
 * can match it and drop the alarm.
 */
package io.univercity.template.program;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.ISO8601Parser;

import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class ProgramItemNotifier {
    private final AlarmManager alarmManager;
    private final Intent programItemIntent;

    public ProgramItemNotifier(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        programItemIntent = new Intent(context, ProgramAlarmReceiver.class);
    }

    public void set(Context context, ProgramItem programItem) {
        // skip items with an invalid start date
        long start;
        try {
            start = ISO8601Parser.parse(programItem.start).getTime();
        } catch (ParseException e) {
            // An unparseable start sets no alarm and reports nothing.
            return;
        }

        PendingIntent pi = build(context, programItem);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, delivery may fall anywhere in a ten minute window starting at the
            // target, so a 10:00 start fires between 9:30 and 9:40. Older versions fire at the
            // exact target.
            alarmManager.setWindow(
                AlarmManager.RTC_WAKEUP,
                start - TimeUnit.MINUTES.toMillis(30),
                TimeUnit.MINUTES.toMillis(10),
                pi
            );
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, start - TimeUnit.MINUTES.toMillis(30), pi);
        }
    }

    public PendingIntent build(Context context, ProgramItem programItem) {
        Intent i = new Intent(programItemIntent);
        i.setAction("ACTION_ITEM_STARTS");
        // The request code is always 0, so the data URI keeps each item's PendingIntent distinct.
        // An identifier abc gives data ending in program_items/abc.
        i.setData(Uri.parse(
            String.format(Locale.US, "content:///%s/%s", "program_items", programItem.identifier)
        ));
        Timber.i("[deeplink] pending %s = %s", i, i.getData());
        // A matching PendingIntent is reused, so calling set twice for one item replaces its alarm
        // instead of adding a second one.
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void cancel(Context context, ProgramItem programItem) {
        PendingIntent pi = build(context, programItem);
        alarmManager.cancel(pi);
    }
}
