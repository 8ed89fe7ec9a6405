/*
 * Tests tracking of a leader's position: after a leader logs in, the tabbed screen starts
 * HandleLocationService with its start action, which in turn starts TrackLocationService.
 * TrackLocationService shows a foreground notification and schedules an alarm tied to a program
 * item's start or end. tracking() logs in and stores all program items from the server before
 * creating the service, so ProgramItem.get can find them. The alarm shadow from setUp lets each
 * test read the next trigger time and its PendingIntent.
 */
package io.univercity.template.location;

import static io.univercity.template.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;
import io.univercity.template.UnivercityApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J20: a leader's position is tracked during the current program item. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application context;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private TrackLocationService tracking() throws Exception {
        TestSupport.login(context, "anna@example.org");
        // toBlocking().single() blocks until the items are stored, so the lookups that follow find
        // them.
        UnivercityApiHelper.store(UnivercityApplication.service(context).create(ProgramService.class).all()).toBlocking().single();
        return Robolectric.buildService(TrackLocationService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void aLeaderLoggedInStartsTracking() throws Exception {
        TestSupport.login(context, "anna@example.org");
        Robolectric.buildActivity(TabbedActivity.class).setup();
        // Services queued before HandleLocationService are popped and dropped; returning null
        // keeps await polling until that service turns up.
        Intent handle = await(() -> {
            for (Intent started = shadowOf(context).getNextStartedService(); started != null;
                    started = shadowOf(context).getNextStartedService()) {
                if (started.getComponent().getClassName().equals(HandleLocationService.class.getName())) {
                    return started;
                }
            }
            return null;
        });
        assertEquals("HandleLocationService.ACTION_START", handle.getAction());
        // The login stored this user as a leader under isLeader, with 0 read as the default when
        // the key is missing.
        assertEquals(1, UnivercityApplication.preferences(context).getInt("isLeader", 0));

        // The intent service is created and its command called with the captured intent, so the
        // start action is handled as if the system had delivered it.
        Robolectric.buildIntentService(HandleLocationService.class, handle).create().get().onStartCommand(handle, 0, 1);
        await(() -> {
            Intent started = shadowOf(context).getNextStartedService();
            return started != null && TrackLocationService.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @Test
    public void loggedOutNothingIsTracked() throws Exception {
        TrackLocationService service = Robolectric.buildService(TrackLocationService.class).create().startCommand(0, 1).get();
        // onConnected(null) simulates the location client connecting; with no login neither a
        // foreground notification nor an alarm may follow.
        service.onConnected(null);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void beforeTheItemTrackingPausesUntilTwelveMinutesBeforeItsStart() throws Exception {
        TrackLocationService service = tracking();
        ProgramItem quiz = ProgramItem.get("city-quiz").toBlocking().single();
        service.startLocationUpdatesAt(quiz);
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertEquals("Group tracking paused", paused.extras.getString(Notification.EXTRA_TITLE));
        // The alarm is set twelve minutes before the start: a start at time t gives t minus 720000
        // ms, and its PendingIntent carries the same start action HandleLocationService handles.
        assertEquals(ISO8601Parser.parse(quiz.start).getTime() - TimeUnit.MINUTES.toMillis(12),
                alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals("HandleLocationService.ACTION_START",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void duringTheItemTrackingRunsUntilTwelveMinutesAfterItsEnd() throws Exception {
        TrackLocationService service = tracking();
        ProgramItem tour = ProgramItem.get("campus-tour").toBlocking().single();
        // The try lets the test go on when starting location updates throws IllegalStateException
        // under Robolectric; the notification and alarm are still expected afterwards.
        try {
            service.startLocationUpdatesAt(tour);
        } catch (IllegalStateException notConnected) {
            // the fused location client answers only where the Play services app runs
        }
        Notification active = shadowOf(service).getLastForegroundNotification();
        assertEquals("Group tracking active", active.extras.getString(Notification.EXTRA_TITLE));
        // Tracking ends twelve minutes after the tour, so the alarm fires at its end plus 720000
        // ms.
        assertEquals(ISO8601Parser.parse(tour.end).getTime() + TimeUnit.MINUTES.toMillis(12),
                alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
