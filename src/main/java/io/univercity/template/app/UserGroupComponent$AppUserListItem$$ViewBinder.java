/*
 * Connects one user row to its views for UserGroupComponent.AppUserListItem. findRequiredView
 * fails if text1, text2 or icon is missing from the row. castView puts each view into the item's
 * name, email and callButton fields, and a tap on the call button reaches onCall.
 */
package io.univercity.template.app;

import android.view.View;

public class UserGroupComponent$AppUserListItem$$ViewBinder<T extends io.univercity.template.app.UserGroupComponent.AppUserListItem> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.text1, "field 'name'");
    target.name = finder.castView(view, android.R.id.text1, "field 'name'");
    view = finder.findRequiredView(source, android.R.id.text2, "field 'email'");
    target.email = finder.castView(view, android.R.id.text2, "field 'email'");
    view = finder.findRequiredView(source, android.R.id.icon, "field 'callButton' and method 'onCall'");
    target.callButton = finder.castView(view, android.R.id.icon, "field 'callButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onCall(p0);
      }
    });
  }

  /**
   * Drops the item's references to its row views.
   */
  @Override public void unbind(T target) {
    target.name = null;
    target.email = null;
    target.callButton = null;
  }
}
