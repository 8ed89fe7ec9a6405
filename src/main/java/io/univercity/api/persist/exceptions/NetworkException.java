/*
 * Wraps a Retrofit error that never carries a server ErrorMessage, so getCode is always -1 and
 * getMessage falls back to the cause; creation logs at verbose level.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

import timber.log.Timber;

public class NetworkException extends UnivercityException {

    public NetworkException(RetrofitError cause) {
        super(cause);
        Timber.v(this, "[service] Network exception: %s", getLocalizedMessage());
    }

    @Override
    public ErrorMessage getResult() {
        return null;
    }

    @Override
    public boolean hasResult() {
        return false;
    }
}
