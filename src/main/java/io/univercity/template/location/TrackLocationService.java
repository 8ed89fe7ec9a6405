/*
 * Keeps the device sharing its position with the server while a program item is in progress.
 * Creation connects a Google API client, and once the client is connected and a start command has
 * arrived, the first program item that has not ended is looked up. Before that item starts, the
 * service shows a paused notification and sets an alarm 12 minutes ahead of the start. During the
 * item, it shows an active notification, sets an alarm 12 minutes after the end, and pushes
 * filtered location fixes for the logged-in user. Both alarms go through HandleLocationService,
 * which restarts this service so the decision is made afresh.
 */
package io.univercity.template.location;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.univercity.api.auth.AuthService;
import io.univercity.api.auth.TokenContainer;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.R;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.gcm.NotificationId;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class TrackLocationService extends Service
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  /**
   * Shared by both notification builders, in short date and time style; its time zone is reset
   * before each use so a changed device zone is picked up.
   */
  static DateFormat dateFormat =
      SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);

  private LocationListener locationListener;
  private GoogleApiClient mGoogleApiClient;
  /**
   * isConnected and isStarted gate the lookup: whichever of onConnected and onStartCommand comes
   * second runs it, so neither order is required.
   */
  private boolean isConnected;
  private boolean isStarted;
  /**
   * Held so onDestroy can cancel a lookup still in flight.
   */
  private Subscription lookup;

  /**
   * Ten seconds, used by isBetterLocation as the tolerance between fix times.
   */
  private long TIME_DIFFERENCE_THRESHOLD = TimeUnit.SECONDS.toMillis(10L);
  /**
   * Static, so the last accepted fix is shared across instances and survives the restarts done
   * through HandleLocationService within one process.
   */
  private static Location mCurrentLocation;

  @Override public void onCreate() {
    super.onCreate();

    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
    // connect() returns at once; the outcome arrives later in onConnected or onConnectionFailed.
    mGoogleApiClient.connect();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.i("[location] start tracking service");
    isStarted = true;
    if (isConnected) {
      determineIfNeedsToStartLocationUpdates();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override public void onConnected(Bundle bundle) {
    Timber.i("[location] connected google api");
    isConnected = true;
    if (isStarted) {
      determineIfNeedsToStartLocationUpdates();
    }
  }

  @Override public void onConnectionSuspended(int i) {

  }

  @Override public void onConnectionFailed(ConnectionResult connectionResult) {
    isConnected = false;
    Timber.i("[location] failed connecting %s", connectionResult);
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  private void determineIfNeedsToStartLocationUpdates() {
    Timber.i("[location] determine starting or pausing");
    // Clears any earlier notification first; if the user is logged out the method returns with the
    // service in the background and no alarm set.
    stopForeground(true);

    if (TextUtils.isEmpty(TokenContainer.getLast(UnivercityApplication.preferences(getApplicationContext())).userId)) {
      Timber.i("[location] logged out, no thank you");
      return;
    }

    // Takes the first item from ProgramItem.all() that has not ended, fetched on an io thread and
    // delivered on the main thread; if none remains, the callback never runs and nothing is
    // scheduled.
    lookup = ProgramItem.all()
        .filter(item -> !item.hasEnded())
        .take(1)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(this::startLocationUpdatesAt, t -> Timber.e(t, "[location] %s", t));
  }

  final void startLocationUpdatesAt(ProgramItem item) {
    // Upcoming item: show the paused notice and wake 12 minutes ahead, e.g. a 14:00 start sets the
    // alarm for 13:48; an unparsable start returns with no notification and no alarm.
    if (!item.hasStarted()) {
      Timber.i("[location] found start, but hasn't started yet.");
      Date date;
      try {
        date = ISO8601Parser.parse(item.start);
      } catch (ParseException e) {
        return;
      }

      setForegroundTrackingPaused(date);
      AlarmManager alarmManager =
          (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      // From KitKat, set() may be deferred by the system, so setExact keeps the wake-up on time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.RTC, date.getTime() - TimeUnit.MINUTES.toMillis(12),
            HandleLocationService.createPendingStart(getApplicationContext()));
      } else {
        alarmManager.set(AlarmManager.RTC, date.getTime() - TimeUnit.MINUTES.toMillis(12),
            HandleLocationService.createPendingStart(getApplicationContext()));
      }
      return;
    }

    Timber.i("[location] event in progress, tracking!");
    // In progress: trackUntilEnd schedules the next re-evaluation before updates are requested.
    trackUntilEnd(item);

    // Asks for a fix about every minute, accepting them as often as every 30 seconds, at high
    // accuracy.
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setInterval(TimeUnit.MINUTES.toMillis(1L));
    locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(30L));
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    AuthService authService = UnivercityApplication.service(getApplicationContext()).create(AuthService.class);
    // Read once and captured by the listener, so every push from this instance goes to this user.
    String userId = TokenContainer.getLast(UnivercityApplication.preferences(getApplicationContext())).userId;

    // The last known fix, if any, is pushed at once without the isBetterLocation check and becomes
    // the baseline for later fixes.
    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    if (mCurrentLocation != null) {
      authService.location(userId, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())
          .subscribe(l -> Timber.i("[location] INITIAL pushed %s", mCurrentLocation),
              t -> Timber.e(t, "[location] fault INITIAL %s", t));
    }

    // Each fix passing isBetterLocation replaces the baseline and is posted; failures are only
    // logged.
    locationListener = location -> {
      if (!isBetterLocation(location)) {
        Timber.i("[location] skipped %s", location);
        return;
      }

      mCurrentLocation = location;
      Timber.i("[location] found %s", location);
      authService.location(userId, location.getLatitude(), location.getLongitude())
          .subscribe(l -> Timber.i("[location] pushed %s", location),
              t -> Timber.e(t, "[location] fault %s", t));
    };
    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, locationListener);
  }

  private void trackUntilEnd(ProgramItem item) {
    Date date;
    try {
      // On an unparsable end no active notification or alarm is set, but the caller still goes on
      // to request updates.
      date = ISO8601Parser.parse(item.end);
    } catch (ParseException e) {
      return;
    }
    Timber.i("[location] tracking until %s", date);
    setForegroundTrackingActive(date);
    AlarmManager alarmManager =
        (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Fires 12 minutes after the end, e.g. 16:00 gives 16:12, so the restarted service looks
      // again for an item that has not ended.
      alarmManager.setExact(AlarmManager.RTC, date.getTime() + TimeUnit.MINUTES.toMillis(12),
          HandleLocationService.createPendingStart(getApplicationContext()));
    } else {
      alarmManager.set(AlarmManager.RTC, date.getTime() + TimeUnit.MINUTES.toMillis(12),
          HandleLocationService.createPendingStart(getApplicationContext()));
    }
  }

  /** Determines whether one Location reading is better than the current Location fix
   * @param location  The new Location that you want to evaluate
   */
  private boolean isBetterLocation(Location location) {
    boolean isBetterLocation = true;

    // With no baseline the first fix is always accepted.
    if (mCurrentLocation == null) {
      return isBetterLocation;
    }

    boolean isNewer = location.getTime() > mCurrentLocation.getTime();
    // Accuracy is a radius in metres, so smaller is better; an equal radius counts as more
    // accurate.
    boolean isMoreAccurate = location.getAccuracy() <= mCurrentLocation.getAccuracy();
    if (isMoreAccurate && isNewer) {
      isBetterLocation = true;
    } else if (isMoreAccurate && !isNewer) {
      long timeDifference = location.getTime() - mCurrentLocation.getTime();
      // Accepts slightly older fixes. With equal accuracy, a fix 5 s older gives -5000 > -10000
      // and is kept, while one 15 s older is dropped.
      if (timeDifference > -TIME_DIFFERENCE_THRESHOLD) {
        isBetterLocation = true;
      } else {
        isBetterLocation = false;
      }
    } else {
      // A less accurate fix is kept once it is more than the threshold newer, so a moving user's
      // position is still pushed.
      isBetterLocation = location.getTime() - mCurrentLocation.getTime() > TIME_DIFFERENCE_THRESHOLD;
    }

    return isBetterLocation;
}

  private void setForegroundTrackingActive(Date date) {
    dateFormat.setTimeZone(TimeZone.getDefault());
    String dateStr = dateFormat.format(date);
    Notification note = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(getResources().getColor(R.color.brand_accent))
        .setContentTitle("Group tracking active")
        .setContentText(String.format(Locale.US, "Pauses at %s", dateStr))
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build();

    // Both notices use one notification ID, so the paused and active notices replace each other.
    startForeground(NotificationId.LOCATION_TRACKING_ID, note);
  }

  private void setForegroundTrackingPaused(Date date) {
    dateFormat.setTimeZone(TimeZone.getDefault());
    String dateStr = dateFormat.format(date);
    Notification note = new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(getResources().getColor(R.color.brand_accent))
        .setContentTitle("Group tracking paused")
        .setContentText(String.format(Locale.US, "Starts at %s", dateStr))
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setCategory(Notification.CATEGORY_SERVICE)
        .build();

    startForeground(NotificationId.LOCATION_TRACKING_ID, note);
  }

  @Override public void onDestroy() {
    Timber.i("[location] bye");
    isStarted = false;
    super.onDestroy();
    stopForeground(true);
    // A lookup still running would start tracking in this destroyed instance.
    if (lookup != null) {
      lookup.unsubscribe();
    }
    if (locationListener != null) {
      // The listener exists only once tracking began; updates are removed before disconnect, while
      // the client can still take the call.
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
    }
    mGoogleApiClient.disconnect();
  }
}
