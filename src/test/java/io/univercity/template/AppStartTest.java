package io.univercity.template;

import static io.univercity.template.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.univercity.api.news.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @Test
    public void firstStartPreloadsFetchesAndOpensTheTabs() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(12, UnivercityApplication.preferences(splash).getInt("io.univercity.api.database_version", 0));
        System.out.println(NewsItem.all().toList().toBlocking().first());
    }
}
