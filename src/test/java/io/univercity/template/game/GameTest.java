/*
 * Checks the scanner tab: a scan is requested through the options menu and answered with a code,
 * then the opened task screen or the not-found text is examined; another test counts device
 * registrations caused by one refresh. setUp opens the tabbed screen, logs a user in against the
 * stub server and takes the fragment at pager position 4 as the scanner fragment.
 */
package io.univercity.template.game;

import static io.univercity.template.TestSupport.await;
import static io.univercity.template.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;
import io.univercity.template.gcm.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** J17: a scanned code opens its task. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private TabbedActivity activity;
    private ScannerFragment game;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        activity = Robolectric.buildActivity(TabbedActivity.class).setup().visible().get();
        TestSupport.login(activity, "chloe@example.org");
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(4);
        game = (ScannerFragment) pager.getAdapter().instantiateItem(pager, 4);
    }

    /**
     * Reproduces the round trip with a barcode scanner app: the menu item must start an activity
     * for result with the scan action, and the shadow then returns RESULT_OK with the code under
     * the SCAN_RESULT extra, as if the scanner had answered.
     */
    private void scan(String code) {
        RoboMenu menu = new RoboMenu(activity);
        game.onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertEquals("Scan", menu.findItem(R.id.action_scan).getTitle().toString());
        game.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void scannedCodeOpensItsTask() throws Exception {
        scan("http://localhost:8437/api/v1/scannables/statue.xml");
        // Handling the scanned code needs a fetch from the stub server, so the started activity
        // appears only after await has idled the looper.
        Intent opened = await(() -> shadowOf(activity).getNextStartedActivity());
        ScannableItemActivity task = Robolectric.buildActivity(ScannableItemActivity.class, opened).setup().get();
        assertEquals("The statue on the square", task.getToolbar().getTitle().toString());
        ScannableItemFragment fragment = (ScannableItemFragment) task.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertTrue(shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL().data.contains("Whose statue"));
    }

    @Test
    public void aRefreshRegistersTheDeviceOnce() throws Exception {
        // Waiting until the adapter exists lets the first load queue its services; the empty loop
        // then pops every started service so only those caused by refresh are counted.
        await(() -> game.getAdapter(null) != null);
        while (shadowOf(activity).getNextStartedService() != null) {
            // drops what the start asked for
        }
        game.refresh();
        int registrations = 0;
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            // Other services started by refresh are ignored; only starts of
            // RegistrationIntentService count, and exactly one must be found.
            registrations += started.getComponent().getClassName().equals(RegistrationIntentService.class.getName()) ? 1 : 0;
        }
        assertEquals(1, registrations);
    }

    @Test
    public void unknownCodeSaysNotFound() throws Exception {
        scan("http://localhost:8437/api/v1/scannables/nothing-here");
        // The not-found text may appear inside the fragment or elsewhere in the window, so either
        // place ends the wait.
        await(() -> texts(game.getView()).contains(activity.getString(R.string.error_not_found))
                || texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.error_not_found)));
    }
}
