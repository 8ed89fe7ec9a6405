/*
 * Exercises push handling by starting the services directly instead of through Play services.
 * RegistrationIntentService is judged by its side effects: the sentTokenToServer preference, the
 * device tokens the stub server records, the topics kept in the gcm_pubsub preferences and a local
 * registrationComplete broadcast. MyGcmListenerService is started with a message intent and judged
 * by the notification it posts and the intent that notification opens.
 */
package io.univercity.template.gcm;

import static io.univercity.template.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J18 and J19: push registration and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registrationLinksTheTokenSubscribesGlobalAndTellsTheScreens() throws Exception {
        // Linking the token needs a logged-in user, so the login comes before the service runs.
        TestSupport.login(context, "anna@example.org");
        AtomicBoolean told = new AtomicBoolean();
        // The service works off the main thread, so this receiver's flag is how the test learns it
        // finished; await polls the flag while idling the looper.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told.set(true);
            }
        }, new IntentFilter("registrationComplete"));

        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        await(() -> told.get());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false));
        // The token is read back from InstanceID so it can be looked for among the tokens the stub
        // server recorded.
        String token = InstanceID.getInstance(context).getToken("", "", null);
        assertTrue(TestSupport.server().deviceTokens().contains(token));
        assertTrue(context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE)
                .getStringSet("topics", null).contains("/topics/global"));
    }

    @Test
    public void aRefusedLinkLeavesTheTokenUnsent() throws Exception {
        // The flag starts true and no user is logged in; commit writes it at once, and the wait
        // passes only after the service has written it back as false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sentTokenToServer", true).commit();
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent()).create().startCommand(0, 1);
        await(() -> !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", true));
    }

    @Test
    public void messageShowsANotificationThatOpensItsUrl() throws Exception {
        Intent message = new Intent().putExtra("from", "/topics/global").putExtra("title", "Quiz tonight")
                .putExtra("message", "Sign up your team").putExtra("url", "http://localhost:8437/api/v1/updates/quiz-winners");
        // No await follows, so the notification must be posted within the start command itself.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Quiz tonight", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sign up your team", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent; its saved intent must open TabbedActivity with
        // the pushed url as data, whose last path segment is quiz-winners.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TabbedActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("quiz-winners", tap.getData().getLastPathSegment());
    }
}
