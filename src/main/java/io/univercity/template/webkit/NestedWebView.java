/*
 * A WebView declared as a nested-scrolling child. Its constructor calls init, which builds a
 * NestedScrollingChildHelper bound to the view itself.
 */
package io.univercity.template.webkit;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.webkit.WebView;

public class NestedWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper nestedScrolling;

    public NestedWebView(Context context) {
        super(context);
        init();
    }

    private void init() {
        nestedScrolling = new NestedScrollingChildHelper(this);
    }
}
