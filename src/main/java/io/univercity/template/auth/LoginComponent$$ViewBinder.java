/*
 * Connects a LoginComponent to six views. ButterKnife.bind finds each view by a platform id, casts
 * it into the matching field, and sends taps on the primary button to onRegisterOrConfirm. unbind
 * sets the same six fields to null.
 */
package io.univercity.template.auth;

import android.view.View;

public class LoginComponent$$ViewBinder<T extends io.univercity.template.auth.LoginComponent> implements butterknife.ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails if an id is absent, so the login layout must contain title, text1,
   * input, primary, progress and inputArea. actionArea is not bound here; onFinishInflate looks it
   * up instead.
   */
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.title, "field 'title'");
    target.title = finder.castView(view, android.R.id.title, "field 'title'");
    view = finder.findRequiredView(source, android.R.id.text1, "field 'body'");
    target.body = finder.castView(view, android.R.id.text1, "field 'body'");
    view = finder.findRequiredView(source, android.R.id.input, "field 'queryInput'");
    target.queryInput = finder.castView(view, android.R.id.input, "field 'queryInput'");
    view = finder.findRequiredView(source, android.R.id.primary, "field 'confirmButton' and method 'onRegisterOrConfirm'");
    target.confirmButton = finder.castView(view, android.R.id.primary, "field 'confirmButton'");
    // Rapid repeat taps are filtered out before they reach onRegisterOrConfirm.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onRegisterOrConfirm(p0);
      }
    });
    view = finder.findRequiredView(source, android.R.id.progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, android.R.id.progress, "field 'progressBar'");
    view = finder.findRequiredView(source, android.R.id.inputArea, "field 'queryInputLayout'");
    target.queryInputLayout = finder.castView(view, android.R.id.inputArea, "field 'queryInputLayout'");
  }

  @Override public void unbind(T target) {
    target.title = null;
    target.body = null;
    target.queryInput = null;
    target.confirmButton = null;
    target.progressBar = null;
    target.queryInputLayout = null;
  }
}
