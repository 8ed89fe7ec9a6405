/*
 * Drives SplashActivity and TabbedActivity under Robolectric with the shared test server
 * available. afterSplash builds the splash and polls until it starts its next activity. The tests
 * then check what was stored by then. A first start stores bundled assets, then server data, and
 * sets database_version to 12. Offline, the assets still load and the splash still moves on. With
 * version 12 already stored, nothing is loaded and the splash waits about two seconds. Two further
 * tests check the list fragment's padding and progress bar, and the main screen's tabs and deep
 * links.
 */
package io.univercity.template;

import static io.univercity.template.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import io.univercity.api.information.InformationItem;
import io.univercity.api.news.NewsItem;
import io.univercity.template.program.ProgramItemActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 and J2: the splash screen and the main screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        // Called only so the shared server is available; its return value is not needed here.
        TestSupport.server();
    }

    private static Intent afterSplash() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash moves on asynchronously, so await polls until getNextStartedActivity returns
        // an intent.
        return await(() -> shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void firstStartPreloadsAssetsFetchesAndOpensTheTabs() throws Exception {
        Intent next = afterSplash();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(12, UnivercityApplication.preferences(context).getInt("io.univercity.api.database_version", 0));
        // only in the bundled assets
        assertEquals("You're all set", NewsItem.get("download-the-app").toBlocking().single().title);
        // newer on the server than in the assets
        assertTrue(InformationItem.get("root").toBlocking().single().updatedAt.startsWith("20"));
        // Together with the previous check, this requires a year other than 2016: the server's
        // copy must have replaced the one from the assets.
        assertTrue(!InformationItem.get("root").toBlocking().single().updatedAt.startsWith("2016"));
    }

    @Test
    public void withTheServerOutOfReachTheSplashStillMovesOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(TabbedActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertEquals("You're all set", NewsItem.get("download-the-app").toBlocking().single().title);
    }

    @Test
    public void laterStartsShowTheSplashForTwoSecondsOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A stored version of 12 makes this a later start, so the news table stays empty. The 1900
        // ms bound leaves 100 ms of slack below two seconds.
        UnivercityApplication.preferences(context).edit().putInt("io.univercity.api.database_version", 12).commit();
        long start = System.currentTimeMillis();
        assertEquals(TabbedActivity.class.getName(), afterSplash().getComponent().getClassName());
        assertTrue(System.currentTimeMillis() - start >= 1900);
        assertEquals(0, NewsItem.all().count().toBlocking().single().intValue());
    }

    @Test
    public void aListKeepsItsProgressBarThroughARefreshAbove48dpOfPadding() {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        RefreshableRecyclerFragment list = new RefreshableRecyclerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // 48dp in pixels, 48 times density rounded; at density 2.0 that is 96.
        assertEquals(Math.round(48 * activity.getResources().getDisplayMetrics().density),
                list.getView().findViewById(android.R.id.list).getPaddingBottom());
        View bar = list.getView().findViewById(android.R.id.progress);
        // After refreshed and 400 ms of main-looper time, the bar must be hidden. After refresh
        // and the same delay it must show again, so each switch finishes within 400 ms.
        list.refreshed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, bar.getVisibility());
        list.refresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void mainScreenHasFiveTabsAndOpensTheItemOfItsUri() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabbedActivity.class)
                .setData(Uri.parse("content:///program_items/campus-tour"));
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class, intent).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.append(tabs.getTabAt(i).getText()).append(' ');
        }
        // Tab texts in pager order, each followed by one space, so the titles follow the TITLES
        // order.
        assertEquals("Now News Program Info Game ", titles.toString());
        assertEquals("Univercity", activity.getToolbar().getTitle().toString());

        // setup ran onCreate without saved state, so the content Uri was dispatched and started
        // ProgramItemActivity for campus-tour.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProgramItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("campus-tour", opened.getData().getLastPathSegment());

        // onNewIntent dispatches again without recreating the activity. The updates path yields
        // the identifier welcome.
        activity.onNewIntent(new Intent().setData(Uri.parse("http://localhost:8437/api/v1/updates/welcome")));
        assertEquals("welcome", shadowOf(activity).getNextStartedActivity().getData().getLastPathSegment());
    }
}
