/*
 * Robolectric tests for the program features: the Program tab's web view, a program item's screen,
 * the current and upcoming item cards on the first pager page, and an item's reminder alarm and
 * notification. Each test builds an activity or calls a receiver directly, then uses await to
 * retry a check until asynchronous loading has produced its result. The effects are read through
 * Robolectric shadows of the web view, activity, alarm manager and notification manager. Three
 * tests first call storePrograms, so that program items and locations are in storage before any
 * screen reads them. The reminder tests expect an alarm 30 minutes before an item's start.
 */
package io.univercity.template.program;

import static io.univercity.template.TestSupport.await;
import static io.univercity.template.TestSupport.find;
import static io.univercity.template.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.maps.MapView;

import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.location.Location;
import io.univercity.api.location.LocationService;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.api.util.ISO8601Parser;
import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.now.NowAdapter;
import io.univercity.template.now.NowFragment;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J9 to J13: the Program tab, a program item, its cards and its reminder. */
@RunWith(RobolectricTestRunner.class)
public class ProgramTest {
    /**
     * The application Robolectric creates for each test, used for intents, system services and the
     * package manager.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
    }

    /** As the splash screen keeps them. */
    private void storePrograms() {
        // toBlocking().single() waits until the store emits its one result, so the rows exist when
        // the caller continues; locations are stored too because the current-item card looks up
        // its item's location.
        UnivercityApiHelper.store(UnivercityApplication.service(context).create(ProgramService.class).all())
                .toBlocking().single();
        UnivercityApiHelper.store(UnivercityApplication.service(context).create(LocationService.class).all())
                .toBlocking().single();
    }

    @Test
    public void programTabShowsTodayAndLoadsProgramLinksInPlace() throws Exception {
        // setup() takes the activity through create, start and resume, so the pager and its
        // fragments exist.
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page index 2 of the pager is expected to hold the ProgramFragment; instantiateItem
        // returns the fragment for that page.
        ProgramFragment fragment = (ProgramFragment) pager.getAdapter().instantiateItem(pager, 2);
        WebView web = fragment.getWebView();
        // The page is loaded asynchronously, so the test waits until the web view has received
        // data before checking it.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<p>Today:"));

        // Kept so that a new load can be told from this one by reference.
        Object shown = shadowOf(web).getLastLoadDataWithBaseURL();
        // A true result means the client handles the program link itself; the checks below show
        // that it loads new data into the same web view and starts no activity.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8437/api/v1/programs/intro"));
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != shown);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<p>Today:"));
        // A null result means no activity was started, so the link stayed inside the tab.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void programItemShowsTitleAndContentFromStorageThenServer() throws Exception {
        storePrograms();
        // The intent carries the item identifier "city-quiz", which the stored programs must
        // contain.
        Intent intent = ProgramItemActivity.createIntent(context, "city-quiz");
        ProgramItemActivity activity = Robolectric.buildActivity(ProgramItemActivity.class, intent).setup().get();
        ProgramItemFragment fragment = (ProgramItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // The toolbar title comes from the stored item; contentEquals compares the CharSequence
        // title with the expected text.
        await(() -> "City quiz".contentEquals(activity.getToolbar().getTitle()));
        // Kept so that the server reload after refresh can be detected as a new load.
        Object stored = shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL();
        assertTrue(shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL().data.contains("Scan the QR codes"));

        fragment.refresh();
        await(() -> shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL() != stored);
    }

    /**
     * Looks on the Now page (pager index 0) for a card of the given type. Each adapter position
     * whose view type matches is scrolled to so that the RecyclerView binds that card, and then
     * the list is searched for a view of the type. ActiveProgramItemComponent maps to the
     * current-item view type and every other type maps to the upcoming one. The whole search is
     * retried by await until a card is found.
     */
    private <T extends View> T card(TabbedActivity activity, Class<T> type) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        NowFragment now = (NowFragment) pager.getAdapter().instantiateItem(pager, 0);
        NowAdapter adapter = now.getAdapter(null);
        RecyclerView list = now.getView().findViewById(android.R.id.list);
        return await(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemViewType(i) == (type == ActiveProgramItemComponent.class
                        ? R.id.view_type_card_program_item_current : R.id.view_type_card_program_item_upcoming)) {
                    list.scrollToPosition(i);
                }
            }
            return find(list, type);
        });
    }

    @Test
    public void currentItemCardShowsTheItemAndNavigates() throws Exception {
        storePrograms();
        // visible() attaches the window, so the cards are laid out and clicks and snackbars reach
        // the views.
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().visible().get();
        ActiveProgramItemComponent card = card(activity, ActiveProgramItemComponent.class);
        // The card's texts are expected in order, with the title second and a time range holding "
        // - " third.
        assertEquals("Campus tour", texts(card).get(1));
        assertTrue(texts(card).get(2).contains(" - "));
        assertTrue(texts(card).contains("A walk past the lecture halls and the library."));
        MapView map = card.findViewById(R.id.map);
        // A child in the MapView shows that the card's map was created.
        assertTrue(map.getChildCount() > 0);

        card.findViewById(R.id.action_view).performClick();
        // The started activity's data ends with the item identifier.
        Intent view = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("campus-tour", view.getData().getLastPathSegment());

        card.findViewById(R.id.action_navigate).performClick();
        // No app resolves the geo intent yet, so the card shows the error_no_mappable text instead
        // of starting an activity.
        await(() -> texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.error_no_mappable)));

        // Rebuilds the exact geo intent the card should send: "geo:lat,lon?q=lat,lon(title)" with
        // the title URI-encoded. Locale.US keeps a decimal point, so a latitude of 52.5 is written
        // as "52.5" and not "52,5".
        Location place = Location.get(ProgramItem.get("campus-tour").toBlocking().single().locationIdentifier).toBlocking().single();
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "Maps";
        // Registering an activity for exactly this intent lets the package manager resolve it, so
        // the second click starts the activity.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(
                Locale.US, "geo:%s,%s?q=%s,%s(%s)", place.latitude, place.longitude, place.latitude, place.longitude,
                Uri.encode(place.title)))), maps);
        card.findViewById(R.id.action_navigate).performClick();
        Intent navigate = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("geo", navigate.getData().getScheme());
    }

    @Test
    public void bellOnAComingItemSetsTheReminderAndUndoCancelsIt() throws Exception {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().visible().get();
        FutureProgramItemComponent card = card(activity, FutureProgramItemComponent.class);
        String title = texts(card).get(1);
        // No storePrograms call here, so the card's item is found in storage by its title, and
        // await retries until it is present.
        ProgramItem shown = await(() -> ProgramItem.all().filter(p -> p.title.equals(title)).toBlocking().firstOrDefault(null));
        // The time text should begin with three word characters and a space, such as "Mon 10:00 -
        // 11:00".
        assertTrue(texts(card).get(2).matches("\\w{3} .* - .*"));

        // The bell click is expected to mark the item subscribed in storage and to schedule an
        // alarm at the same time.
        card.findViewById(R.id.action_toggle_notification).performClick();
        assertTrue(ProgramItem.get(shown.identifier).toBlocking().single().subscribed);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Trigger time is the start minus 30 minutes, so an item starting at 10:00 is expected to
        // have its alarm at 09:30.
        assertEquals(ISO8601Parser.parse(shown.start).getTime() - TimeUnit.MINUTES.toMillis(30),
                alarms.peekNextScheduledAlarm().triggerAtTime);
        View decor = activity.getWindow().getDecorView();
        await(() -> texts(decor).contains("You will be notified about 30 minutes in advance."));

        // The snackbar's action is the undo: it must unsubscribe the item and cancel the alarm,
        // leaving nothing scheduled.
        await(() -> find(decor, android.support.design.widget.Snackbar.SnackbarLayout.class)).findViewById(R.id.snackbar_action).performClick();
        assertFalse(ProgramItem.get(shown.identifier).toBlocking().single().subscribed);
        assertNull(alarms.peekNextScheduledAlarm());

        card.findViewById(R.id.action_toggle_subscription).performClick();
        // This button opens the item, with its identifier as the data's last path segment.
        assertEquals(shown.identifier, await(() -> shadowOf(activity).getNextStartedActivity()).getData().getLastPathSegment());
    }

    @Test
    public void reminderNotifiesASubscribedItemAndBootSetsItsAlarmAgain() throws Exception {
        storePrograms();
        ProgramItem quiz = ProgramItem.get("city-quiz").toBlocking().single();
        quiz.subscribe();
        // Built the way the alarm is expected to arrive, with action ACTION_ITEM_STARTS and a
        // content URI whose last segment names the item.
        Intent alarm = new Intent("ACTION_ITEM_STARTS", Uri.parse("content:///program_items/city-quiz"));
        new ProgramAlarmReceiver().onReceive(context, alarm);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // an alarm for an item that is no longer stored shows nothing
        new ProgramAlarmReceiver().onReceive(context, new Intent("ACTION_ITEM_STARTS", Uri.parse("content:///program_items/gone")));
        // Exactly one notification: the alarm for the unknown item "gone" added none.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("City quiz starts soon", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the intent wrapped by the notification's PendingIntent; tapping
        // should open TabbedActivity on the quiz.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TabbedActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("city-quiz", tap.getData().getLastPathSegment());

        // After a boot, only the quiz subscribed above should be scheduled again, with one alarm
        // 30 minutes before its start.
        new BootAlarmManagerReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(ISO8601Parser.parse(quiz.start).getTime() - TimeUnit.MINUTES.toMillis(30),
                alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
