/*
 * Binds the title, subtitle and image fields of a NewsItemComponent to the platform ids title,
 * text2 and content, and clears them again on unbind.
 */
package io.univercity.template.news;

import android.view.View;

import butterknife.ButterKnife;

public class NewsItemComponent$$ViewBinder<T extends io.univercity.template.news.NewsItemComponent> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout missing one of these ids fails at bind time instead of
    // later with a null field.
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'subtitle'");
    target.subtitle = finder.castView(view, android.R.id.text2, "field 'subtitle'");
    view = finder.findRequiredView(source, android.R.id.content, "field 'content'");
    target.content = finder.castView(view, android.R.id.content, "field 'content'");
  }

  /**
   * Setting the fields to null releases the views the target held.
   */
  @Override public void unbind(T target) {
    target.title = null;
    target.subtitle = null;
    target.content = null;
  }
}
