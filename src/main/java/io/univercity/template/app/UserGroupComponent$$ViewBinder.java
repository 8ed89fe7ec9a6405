/*
 * Connects a UserGroupComponent to its views. ButterKnife.bind finds the title and the toggle
 * button by their platform ids and stores them in the target's fields. It also sends toggle clicks
 * to onToggleExpansion, and unbind clears both fields again.
 */
package io.univercity.template.app;

import android.view.View;

public class UserGroupComponent$$ViewBinder<T extends io.univercity.template.app.UserGroupComponent> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.primary, "field 'toggleExpansionButton' and method 'onToggleExpansion'");
    target.toggleExpansionButton = finder.castView(view, android.R.id.primary, "field 'toggleExpansionButton'");
    // Rapid repeat clicks are filtered out before they reach the target.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onToggleExpansion(p0);
      }
    });
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.toggleExpansionButton = null;
  }
}
