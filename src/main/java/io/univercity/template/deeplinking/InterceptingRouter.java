/*
 * Decides whether a URL is handled for the given activity.
 */
package io.univercity.template.deeplinking;

import android.app.Activity;

public interface InterceptingRouter {
    boolean intercept(Activity activity, String url);
}
