/*
 * Connects LoginComponent to the AuthService. register and confirm return service observables
 * subscribed on the io scheduler. When the component reports a confirmed user, authenticated
 * stores the token and passes the user on; one instance can serve as both of LoginComponent's
 * callbacks.
 */
package io.univercity.template.auth;

import android.content.Context;
import android.content.SharedPreferences;

import io.univercity.api.UnivercityApi;
import io.univercity.api.auth.AppUser;
import io.univercity.api.auth.AuthService;
import io.univercity.api.auth.RegisterSuccess;
import io.univercity.api.auth.TokenContainer;

import rx.Observable;
import rx.schedulers.Schedulers;

public class LoginComponentPresenter implements AuthenticatedCallback, LoginComponent.Callbacks {

    private final Context applicationContext;
    private final AuthService componentService;
    private final SharedPreferences sharedPreferences;
    private AuthenticatedCallback delegatedCallback;

    private final UnivercityApi service;

    public LoginComponentPresenter(Context applicationContext,
                                   UnivercityApi service, SharedPreferences sharedPreferences) {
        this.applicationContext = applicationContext;
        this.service = service;
        this.componentService = service.create(AuthService.class);
        this.sharedPreferences = sharedPreferences;
    }

    @Override public void authenticated(AppUser appUser) {
        // The token is saved to the injected preferences and installed on the UnivercityApi before
        // the delegate is told, so the delegate runs only after the token is in place.
        TokenContainer container = new TokenContainer(appUser.accessToken, appUser.identifier,
                appUser.groupIdentifier);
        container.save(sharedPreferences);
        service.setAccessToken(container);

        if (delegatedCallback != null)
            delegatedCallback.authenticated(appUser);
    }

    @Override public Observable<AppUser> confirm(String query, String value) {
        // subscribeOn moves the request off the caller's thread; the component switches back to
        // the main thread with observeOn.
        return componentService.confirm(query, value)
                .subscribeOn(Schedulers.io());
    }

    @Override public Observable<RegisterSuccess> register(String value) {
        return componentService.register(value)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns this for chaining. A null delegate is allowed and is simply skipped in
     * authenticated.
     */
    public LoginComponentPresenter setDelegatedCallback(AuthenticatedCallback delegatedCallback) {
        this.delegatedCallback = delegatedCallback;
        return this;
    }
}
