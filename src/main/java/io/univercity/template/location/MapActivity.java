/*
 * Opens a map screen for one location by putting its identifier as the last path segment of a
 * content URI on a view intent.
 */
package io.univercity.template.location;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import io.univercity.template.SingleItemActivity;

public class MapActivity extends SingleItemActivity {

  public static Intent createIntent(Context context, String identifier) {
    Intent intent = new Intent(context, MapActivity.class);
    intent.setAction(Intent.ACTION_VIEW);

    Uri dataUri = Uri.fromParts(ContentResolver.SCHEME_CONTENT, ":///locations", null);
    dataUri = Uri.withAppendedPath(dataUri, identifier);

    intent.setData(dataUri);
    return intent;
  }

  @Override
  public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
    super.onCreate(savedInstanceState, persistentState);
  }

  @Override
  protected Fragment getInflatedFragment() {
    // Builds the map fragment from getIdentifier() of the base class.
    return MapFragment.newInstance(getIdentifier());
  }
}
