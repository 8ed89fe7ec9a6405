/*
 * Signals a missing resource, either from a Retrofit failure that may carry the server's
 * ErrorMessage or from a plain cause or text; getCode prefers the server's status and falls back
 * to 404.
 */
package io.univercity.api.persist.exceptions;

import retrofit.RetrofitError;

public class NotFoundException extends UnivercityException {
    public static final int FORBIDDEN_CODE = 403; // accessing restricted resource.

    public static final int DEFAULT_CODE = 404;

    private ErrorMessage result;

    public NotFoundException(Throwable cause) {
        super(cause);
    }

    /**
     * Builds an exception with no server result, so getMessage returns this text.
     */
    public NotFoundException(String detailMessage) {
        super(detailMessage);
        result = null;
    }

    /** Information from server. */
    public NotFoundException(RetrofitError cause, ErrorMessage errorMessage) {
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
        return super.getCode() != UnivercityException.DEFAULT_CODE ? super.getCode() :DEFAULT_CODE;
    }
}
