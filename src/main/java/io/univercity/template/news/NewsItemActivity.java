/*
 * Launches the single news item screen from a view intent whose data URI ends with the item
 * identifier. The activity supplies a white background and builds the detail fragment from its
 * identifier.
 */
package io.univercity.template.news;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import io.univercity.template.R;
import io.univercity.template.SingleItemActivity;

public class NewsItemActivity extends SingleItemActivity {

    public static Intent createIntent(Context context, String identifier) {
        final Intent intent = new Intent(context, NewsItemActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The identifier is appended as the last path segment of a content URI, so each item gets
        // its own intent data.
        intent.setData(Uri.withAppendedPath(Uri.fromParts(ContentResolver.SCHEME_CONTENT, ":///updates", null), identifier));
        return intent;
    }

    @Override
    protected int getBackgroundColor() {
        return R.color.white;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected Fragment getInflatedFragment() {
        // Passes the identifier that the base activity supplies to the fragment.
        return NewsItemFragment.newInstance(getIdentifier());
    }
}
