/*
 * Tests information items, the map of a location and the routing of links in web content, all
 * against the stub server. rootPage reaches the information fragment at pager position 3, forces a
 * refresh through its menu and waits for the web view to load; the first and third tests build on
 * it. The map test checks the location both through Location.get and as a MapView inside the
 * fragment container.
 */
package io.univercity.template.info;

import static io.univercity.template.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.MapView;

import io.univercity.api.location.Location;
import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;
import io.univercity.template.location.MapActivity;
import io.univercity.template.news.NewsItemActivity;
import io.univercity.template.program.ProgramItemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J14 to J16: information items, the map of a location and the links in web content. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    private static WebView rootPage(TabbedActivity activity) throws Exception {
        ViewPager pager = activity.findViewById(R.id.pager);
        InformationItemFragment root = (InformationItemFragment) pager.getAdapter().instantiateItem(pager, 3);
        root.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // The shadow's recorded loadDataWithBaseURL call stays null until the refresh has
        // rendered, so await returns on the first load.
        await(() -> shadowOf(root.getWebView()).getLastLoadDataWithBaseURL());
        return root.getWebView();
    }

    @Test
    public void infoTabShowsTheRootAndAnItemShowsItsTitleAndContent() throws Exception {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        // The root page's HTML must link to the campus item by its API path.
        assertTrue(shadowOf(rootPage(activity)).getLastLoadDataWithBaseURL().data.contains("/api/v1/information_items/campus"));
        assertEquals("Univercity", activity.getToolbar().getTitle().toString());

        Intent intent = InformationItemActivity.createIntent(RuntimeEnvironment.getApplication(), "campus");
        InformationItemActivity item = Robolectric.buildActivity(InformationItemActivity.class, intent).setup().get();
        InformationItemFragment fragment = (InformationItemFragment) item.getSupportFragmentManager().findFragmentById(R.id.fragment);
        fragment.refresh();
        // The title changes only once the fetched item arrives, so await idles until the toolbar
        // shows it; contentEquals accepts the CharSequence the toolbar returns.
        await(() -> "The campus".contentEquals(item.getToolbar().getTitle()));
        assertTrue(shadowOf(fragment.getWebView()).getLastLoadDataWithBaseURL().data.length() > 0);
    }

    @Test
    public void mapShowsALocationFetchedAndKept() throws Exception {
        Intent intent = MapActivity.createIntent(RuntimeEnvironment.getApplication(), "university-hall");
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Location.get fails until the activity's fetch has kept the location; onErrorReturn turns
        // that failure into null, which await treats as not done yet.
        Location kept = await(() -> Location.get("university-hall").onErrorReturn(t -> null).toBlocking().single());
        assertEquals("University Hall", kept.title);
        assertTrue(activity.findViewById(R.id.fragment) != null);
        // The fragment container's first child must be the MapView itself.
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.fragment)).getChildAt(0) instanceof MapView);
    }

    @Test
    public void linksOpenTheirScreenOrGoOutside() throws Exception {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().get();
        WebView web = rootPage(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each row pairs a link with the activity it must start, covering relative API paths and
        // an absolute URL ending in .xml.
        Object[][] routes = {
                {"/api/v1/updates/welcome", NewsItemActivity.class},
                {"http://localhost:8437/api/v1/program_items/city-quiz.xml", ProgramItemActivity.class},
                {"/api/v1/locations/market-square", MapActivity.class},
                {"/api/v1/information_items/practical", InformationItemActivity.class}};
        for (Object[] route : routes) {
            assertTrue(client.shouldOverrideUrlLoading(web, (String) route[0]));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) route[1]).getName(), opened.getComponent().getClassName());
            // The regex strips everything up to the last slash and any .xml, so
            // program_items/city-quiz.xml gives city-quiz, which must equal the intent data's last
            // path segment.
            assertEquals(((String) route[0]).replaceAll(".*/|\\.xml", ""), opened.getData().getLastPathSegment());
        }
        // A link outside the API is still consumed, returning true, but leaves the app as a plain
        // ACTION_VIEW carrying the unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/tickets"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/tickets", outside.getDataString());
    }
}
