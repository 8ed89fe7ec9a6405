/*
 * Binds the title and score text views of a ScoredGroupComponent by the platform ids
 * android.R.id.title and android.R.id.text2. unbind clears both fields after use.
 */
package io.univercity.template.game;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

@SuppressWarnings("all")
public class ScoredGroupComponent$$ViewBinder<T extends ScoredGroupComponent> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception that names the field when the view with this id is
    // missing from the source.
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'score'");
    target.score = finder.castView(view, android.R.id.text2, "field 'score'");
  }

  @Override
  public void unbind(T target) {
    target.title = null;
    target.score = null;
  }
}
