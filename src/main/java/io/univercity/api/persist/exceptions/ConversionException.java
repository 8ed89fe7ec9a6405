/*
 * Wraps a Retrofit error that never carries a server ErrorMessage, so getCode is always -1 and
 * getMessage falls back to the cause; creation logs a warning.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

import timber.log.Timber;

public class ConversionException extends UnivercityException {
    public ConversionException(RetrofitError cause) {
        super(cause);
        Timber.w(this, "[service] Conversion exception: %s", getLocalizedMessage());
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
