/*
 * Handles a news request by publishing the detail activity's intent through an IntentPublisher
 * instead of starting it, so whoever receives the published intent decides when to launch it.
 */
package io.univercity.template.news;

import android.content.Context;

import io.univercity.api.UnivercityApi;
import io.univercity.template.rx.IntentPublisher;

public class NewsItemComponentPresenter implements ShowNewsCallback {
    private final Context applicationContext;
    private final IntentPublisher intentPublisher;

    public NewsItemComponentPresenter(Context applicationContext, UnivercityApi service,
                                      IntentPublisher intentPublisher) {
        this.applicationContext = applicationContext;
        this.intentPublisher = intentPublisher;
    }

    @Override
    public void news(String identifier) {
        intentPublisher.publish(NewsItemActivity.createIntent(applicationContext, identifier));
    }
}
