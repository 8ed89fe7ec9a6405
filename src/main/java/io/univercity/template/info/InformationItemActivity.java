/*
 * Screen that shows a single information item inside an InformationItemFragment. createIntent
 * packs the item identifier into a content URI as the intent's data. getInflatedFragment builds
 * the fragment from the inherited getIdentifier().
 */
package io.univercity.template.info;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import io.univercity.template.SingleItemActivity;

public class InformationItemActivity extends SingleItemActivity {

    public static Intent createIntent(Context context, String identifier) {

        Intent intent = new Intent(context, InformationItemActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // withAppendedPath treats the identifier as already-encoded path text, so characters such
        // as '/' or '?' in it are not escaped.
        intent.setData(Uri.withAppendedPath(Uri.fromParts(ContentResolver.SCHEME_CONTENT, ":///information_items", null), identifier));

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {

        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected Fragment getInflatedFragment() {

        return InformationItemFragment.newInstance(getIdentifier());
    }
}
