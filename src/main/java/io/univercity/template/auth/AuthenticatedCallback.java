package io.univercity.template.auth;

import io.univercity.api.auth.AppUser;

/**
 * Interface definition for callbacks to be invoked after authentication.
 */
public interface AuthenticatedCallback {
    /**
     * Invoked with the user once confirmation succeeds.
     */
    void authenticated(AppUser appUser);
}
