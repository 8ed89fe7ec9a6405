/*
 * Base unchecked exception for API failures; each subclass reports whether it holds a server
 * ErrorMessage, and the code and message come from that result when it is present.
 */
package io.univercity.api.persist.exceptions;

public abstract class UnivercityException extends RuntimeException {

    public static final int DEFAULT_CODE = -1; // arbitrary code indicating that there was no result to get a code from.

    protected UnivercityException() { }
    protected UnivercityException(Throwable cause) {
        super(cause);
    }
    protected UnivercityException(String detailMessage) {
        super(detailMessage);
    }
    protected UnivercityException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }

    protected int getCode() {
        // A zero status, as when the XML omitted it, counts as absent and gives -1.
        return hasResult() && getResult().getCode() != 0 ? getResult().getCode() : DEFAULT_CODE;
    }

    @Override
    public String getMessage() {
        // A present result always wins over the cause's text, even when its own message is null.
        return hasResult() ? getErrorFromResult() : super.getMessage();
    }

    private String getErrorFromResult() {
        return getResult().getMessage();
    }

    public abstract ErrorMessage getResult();

    public abstract boolean hasResult();
}
