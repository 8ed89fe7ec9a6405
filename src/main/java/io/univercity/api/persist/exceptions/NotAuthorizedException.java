/*
 * Wraps a Retrofit failure for an unauthorized request together with an optional server
 * ErrorMessage.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

public class NotAuthorizedException extends UnivercityException {

    public static final int DEFAULT_CODE = 401;

    private ErrorMessage result;

    public NotAuthorizedException(RetrofitError cause, ErrorMessage errorMessage) {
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

    @Override
    protected int getCode() {
        // A nonzero server status wins; otherwise super gives -1 and this returns 401, so a result
        // without a status still reports 401.
        return super.getCode() != UnivercityException.DEFAULT_CODE ? super.getCode() :DEFAULT_CODE;
    }
}
