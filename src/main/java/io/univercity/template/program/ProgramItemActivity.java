package io.univercity.template.program;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import io.univercity.template.SingleItemActivity;

/**
 * A single item activity and it's starter it associated with {@link ProgramItemFragment}s.
 */
public class ProgramItemActivity extends SingleItemActivity {

    /**
     * Creates a new {@link android.content.Intent} that when used to start this
     * Activity a specific {@link Program item} will be loaded.
     *
     * @param context    The context to use for building.
     * @param identifier The id of the item to load in the activity.
     * @return A built {@link android.content.Intent} that will start a {@link ProgramItemActivity} with an item in it.
     */
    public static Intent createIntent(final Context context, final String identifier) {
        final Intent intent = new Intent(context, ProgramItemActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The identifier becomes the last path segment of the data URI, encoded by
        // withAppendedPath. The target class is explicit, so the action and data only describe the
        // item.
        intent.setData(Uri.withAppendedPath(Uri.fromParts(ContentResolver.SCHEME_CONTENT, ":///program_items", null), identifier));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected Fragment getInflatedFragment() {
        // The fragment receives the identifier this activity was started with.
        return ProgramItemFragment.newInstance(getIdentifier());
    }
}
