/*
 * Connects a PriorityNewsItemComponent's title, subtitle and content fields to the views with the
 * platform ids title, text2 and content, and clears them again on unbind. Each lookup is required,
 * so bind fails with the quoted field description when one of these views is missing.
 */
package io.univercity.template.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class PriorityNewsItemComponent$$ViewBinder<T extends PriorityNewsItemComponent> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'subtitle'");
    target.subtitle = finder.castView(view, android.R.id.text2, "field 'subtitle'");
    view = finder.findRequiredView(source, android.R.id.content, "field 'content'");
    target.content = finder.castView(view, android.R.id.content, "field 'content'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.subtitle = null;
    target.content = null;
  }
}
