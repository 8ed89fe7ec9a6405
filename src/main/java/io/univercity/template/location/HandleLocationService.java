/*
 * Turns start and stop actions into restarting or stopping TrackLocationService; a static flag
 * records a start, so stop acts only after one has happened in the same process.
 */
package io.univercity.template.location;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class HandleLocationService extends IntentService {

  private static boolean started;
  private static final String ACTION_START = "HandleLocationService.ACTION_START";
  private static final String ACTION_STOP = "HandleLocationService.ACTION_STOP";

  public HandleLocationService() {
    this("Handle Location Service");
  }

  public HandleLocationService(String name) {
    super(name);
  }

  @Override protected void onHandleIntent(Intent intent) {
    String action = intent.getAction();
    Timber.i("[location] %s", action);
    switch (action) {
      case ACTION_STOP:
        stop();
        break;
      case ACTION_START:
        start();
        break;
      default:
        break;
    }
  }

  private void start() {
    // Stopping first makes a running tracker go through creation again, so it redoes its program
    // lookup instead of ignoring the start.
    stopService(createTrackLocationIntent());
    startService(createTrackLocationIntent());
    started = true;
  }

  private void stop() {
    if (started) {
      stopService(createTrackLocationIntent());
      started = false;
    }
  }

  private Intent createTrackLocationIntent() {
    return new Intent(this, TrackLocationService.class);
  }

  public static PendingIntent createPendingStart(Context context) {
    Intent intent = new Intent(context, HandleLocationService.class);
    intent.setAction(ACTION_START);
    // Every call yields an equal PendingIntent, so a new alarm set with it replaces the earlier
    // one.
    return PendingIntent.getService(context, 0, intent, 0);
  }
}
