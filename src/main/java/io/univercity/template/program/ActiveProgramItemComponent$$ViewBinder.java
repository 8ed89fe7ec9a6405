/*
 * Wires the four annotated views of an ActiveProgramItemComponent to children of the given source
 * by Android resource id, and clears them again on unbind. bind must run before the component uses
 * title, timeDisplay, body or content, and findRequiredView reports the quoted field name when an
 * id is not found.
 */
package io.univercity.template.program;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ActiveProgramItemComponent$$ViewBinder<T extends ActiveProgramItemComponent> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'timeDisplay'");
    target.timeDisplay = finder.castView(view, android.R.id.text2, "field 'timeDisplay'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'body'");
    target.body = finder.castView(view, android.R.id.text1, "field 'body'");
    view = finder.findRequiredView(source, android.R.id.content, "field 'content'");
    target.content = finder.castView(view, android.R.id.content, "field 'content'");
  }

  /**
   * Nulls exactly the four fields that bind set, so the component drops its references to those
   * child views.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.timeDisplay = null;
    target.body = null;
    target.content = null;
  }
}
