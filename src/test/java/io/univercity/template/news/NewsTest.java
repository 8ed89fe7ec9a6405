/*
 * Tests the News tab and a single news item against the stub server. The first test waits for the
 * tab's list to render, then checks that the first card is the priority component with its text
 * and loaded image and that its view action opens the item screen. The second opens an item the
 * app has not stored yet, waits for its fetch, refreshes it, and inspects the web content, its
 * base URL and link handling.
 */
package io.univercity.template.news;

import static io.univercity.template.TestSupport.await;
import static io.univercity.template.TestSupport.find;
import static io.univercity.template.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ImageView;

import io.univercity.template.R;
import io.univercity.template.TabbedActivity;
import io.univercity.template.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J7 and J8: the News tab and a news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void newsTabShowsTheNewestAsTheLargeCardWithItsImage() throws Exception {
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class).setup().visible().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        LatestNewsFragment fragment = (LatestNewsFragment) pager.getAdapter().instantiateItem(pager, 1);
        // find returns null until a visible PriorityNewsItemComponent is laid out, so await keeps
        // idling the looper while the fetch completes.
        PriorityNewsItemComponent first = await(() -> find(fragment.getView(), PriorityNewsItemComponent.class));
        // texts lists the shown TextViews in layout order, so index 0 is the card's first text,
        // here the newest headline.
        assertEquals("City quiz: sign up your team", texts(first).get(0));
        assertTrue(texts(fragment.getView()).contains("Rain? The tour goes on"));
        ImageView header = first.findViewById(android.R.id.content);
        // The header image loads asynchronously; the wait ends once the ImageView has a drawable.
        await(() -> header.getDrawable());

        first.findViewById(R.id.action_view).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsItemActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("quiz-winners", opened.getData().getLastPathSegment());
    }

    @Test
    public void newsItemNotYetStoredIsFetchedAndRefreshedFromTheServer() throws Exception {
        Intent intent = NewsItemActivity.createIntent(RuntimeEnvironment.getApplication(), "rain-schedule");
        NewsItemActivity activity = Robolectric.buildActivity(NewsItemActivity.class, intent).setup().get();
        NewsItemFragment fragment = (NewsItemFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);

        await(() -> "Rain? The tour goes on".contentEquals(activity.getToolbar().getTitle()));
        // Clearing the title makes the second wait prove that the refresh set it again, rather
        // than passing on the old value.
        activity.getToolbar().setTitle("");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        await(() -> "Rain? The tour goes on".contentEquals(activity.getToolbar().getTitle()));
        WebView web = fragment.getWebView();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("covered walkways"));
        // The HTML is loaded with the stub server's root as base URL, so relative links and images
        // resolve against it.
        assertEquals("http://localhost:8437", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        // a link that no installed app takes is left to the web view
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric refuse to start intents that nothing installed
        // resolves, so the client must return false for a scheme that nothing handles.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nothing-takes:this"));
    }
}
