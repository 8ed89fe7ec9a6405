/*
 * Binds the four views of FutureProgramItemComponent by looking each one up by a platform
 * framework ID, casting it to the field's type and assigning it to the target. unbind sets the
 * same four fields back to null. findRequiredView fails with the quoted field name in its message
 * if a view is absent, so the inflated layout must contain all four IDs.
 */
package io.univercity.template.program;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.maps.MapView;

public class FutureProgramItemComponent$$ViewBinder<T extends FutureProgramItemComponent> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'timeDisplay'");
    target.timeDisplay = finder.castView(view, android.R.id.text2, "field 'timeDisplay'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'location'");
    target.location = finder.castView(view, android.R.id.text1, "field 'location'");
    // The map field uses android.R.id.content, so the MapView in the layout must carry that ID
    // rather than an app-defined one.
    view = finder.findRequiredView(source, android.R.id.content, "field 'map'");
    target.map = finder.castView(view, android.R.id.content, "field 'map'");
  }

  /**
   * Clears exactly the fields that bind set, leaving the target with no references to the views.
   */
  @Override public void unbind(final T target) {
    target.title = null;
    target.timeDisplay = null;
    target.location = null;
    target.map = null;
  }
}
