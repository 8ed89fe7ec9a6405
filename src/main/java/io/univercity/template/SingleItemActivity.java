/*
 * Hosts one fragment, supplied by the subclass, inside the activity_single layout, and sets the
 * window background from an overridable resource. On first creation it adds the fragment to the
 * fragment container and hands the header ViewStub to an overridable hook. getIdentifier reads an
 * id from the launching intent's data URI.
 */
package io.univercity.template;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewStub;

import butterknife.ButterKnife;

/**
 * Base activity to use when launching a single fragment
 */
public abstract class SingleItemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getBackgroundColor returns a resource id that is applied as the window's background
        // drawable.
        getWindow().setBackgroundDrawableResource(getBackgroundColor());

        if (savedInstanceState == null) {
            // we don't setup anything if we already have a saved state, the fragment manager
            // will take care of re-attaching our fragment
            inflateFragment();
            // The header hook also runs only on first creation, so a recreated activity does not
            // call it again.
            inflateHeader();
        }
    }

    protected int getBackgroundColor() {
        return R.color.black;
    }

    protected void inflateHeader() {
        inflateHeader(ButterKnife.findById(this, R.id.header));
    }

    private void inflateFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment, getInflatedFragment())
                .commit();
    }

    protected void inflateHeader(ViewStub viewStub) {
        // NOOP by default
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_single;
    }

    protected abstract Fragment getInflatedFragment();

    protected String getIdentifier() {
        Uri uri = getIntent().getData();
        switch (uri.getScheme()) {
            case ("http"):
            case ("https"):
                return uri.getLastPathSegment();
            case (ContentResolver.SCHEME_CONTENT):
                return uri.getLastPathSegment();
            default:
                throw new UnsupportedOperationException("Scheme not supported.");
        }
    }
}
