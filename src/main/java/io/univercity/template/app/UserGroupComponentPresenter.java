/*
 * Answers UserGroupComponent's refresh requests by asking the AuthService, built from the
 * UnivercityApi, for the group with the given identifier. No subscribe scheduler is set here, and
 * the component observes the result on the main thread.
 */
package io.univercity.template.app;

import android.content.Context;

import io.univercity.api.UnivercityApi;
import io.univercity.api.app.AppGroup;
import io.univercity.api.auth.AuthService;

import rx.Observable;

public class UserGroupComponentPresenter implements UserGroupComponent.Callbacks {

    private final Context applicationContext;
    private final AuthService componentService;

    public UserGroupComponentPresenter(Context applicationContext,
                                       UnivercityApi service) {
        this.applicationContext = applicationContext;
        this.componentService = service.create(AuthService.class);
    }

    @Override public Observable<AppGroup> refresh(String identifier) {
        return componentService.group(identifier);
    }
}
