/*
 * Checks that intents and snackbar builders handed to the application's publishers reach the
 * activity while it is resumed, and that a publish after pause starts nothing. One TabbedActivity
 * is driven through setup, visible and pause by a Robolectric controller, with started activities
 * read from its shadow and snackbar text read from the decor view's TextViews.
 */
package io.univercity.template;

import static io.univercity.template.TestSupport.await;
import static io.univercity.template.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J21: what presenters publish reaches the resumed screen only. */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest {

    @Test
    public void publishedIntentsAndSnackbarsReachTheResumedScreen() throws Exception {
        ActivityController<TabbedActivity> controller = Robolectric.buildActivity(TabbedActivity.class).setup().visible();
        TabbedActivity activity = controller.get();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));

        UnivercityApplication.intentPublisher(activity).publish(web);
        // getNextStartedActivity pops the queue, so the null check at the end sees only what the
        // second publish started.
        assertEquals(web, shadowOf(activity).getNextStartedActivity());
        UnivercityApplication.snackbarBuilderPublisher(activity).publish(view -> Snackbar.make(view, "Published", Snackbar.LENGTH_SHORT));
        // The snackbar shows only after posted work runs, so await idles the main looper until its
        // text is among the shown TextViews.
        await(() -> texts(activity.getWindow().getDecorView()).contains("Published"));

        // Only pause is called, not stop or destroy, so the null below ties delivery to the
        // resumed state.
        controller.pause();
        UnivercityApplication.intentPublisher(activity).publish(web);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
