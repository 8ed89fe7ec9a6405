/*
 * Wraps a Retrofit failure of no more specific kind, keeping an optional server ErrorMessage; its
 * code comes from that result or is -1.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

public class UnknownException extends UnivercityException {

    private ErrorMessage result;

    public UnknownException(RetrofitError cause, ErrorMessage errorMessage) {
        super(cause);
        this.result = errorMessage;
    }

    @Override
    public ErrorMessage getResult() {
        return result;
    }

    @Override
    public boolean hasResult() {
        return result != null;
    }
}
