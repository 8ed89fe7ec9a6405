/*
 * Wraps a Retrofit failure for a server error with the server's ErrorMessage when one was parsed,
 * which may be null.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

public class ServerErrorException extends UnivercityException {

    public static final int DEFAULT_CODE = 500;

    private ErrorMessage result;

    public ServerErrorException(RetrofitError cause, ErrorMessage errorMessage) {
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
        // A nonzero server status such as 503 is kept; a missing or zero one comes back from super
        // as -1 and becomes 500.
        return super.getCode() != UnivercityException.DEFAULT_CODE ? super.getCode() :DEFAULT_CODE;
    }
}
