/*
 * Hosts a scanned task on a full screen. createIntent stores the Scannable under "extra_model",
 * and getInflatedFragment reads that same extra to build a ScannableItemFragment. That fragment
 * then shows the task on a white background.
 */
package io.univercity.template.game;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;

import io.univercity.api.app.Scannable;
import io.univercity.template.R;
import io.univercity.template.SingleItemActivity;

public class ScannableItemActivity extends SingleItemActivity {

    public ScannableItemActivity() {
    }

    public static Intent createIntent(Context context, Scannable model) {

        // The extra key must stay the same as the one read in getInflatedFragment, or the fragment
        // receives null.
        Intent intent = new Intent(context, ScannableItemActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra("extra_model", model);

        return intent;
    }

    @Override
    protected int getBackgroundColor() {
        return R.color.white;
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // This two-argument overload only forwards to the superclass and adds no behaviour.
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected Fragment getInflatedFragment() {
        // Builds the fragment from the intent extra. This assumes the extra was set by
        // createIntent.
        return ScannableItemFragment.newInstance(getIntent().getParcelableExtra("extra_model"));
    }
}
