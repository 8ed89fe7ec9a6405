/*
 * Maps an XML error element to a required message and an optional status.
 */
package io.univercity.api.persist.exceptions;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "error")
public class ErrorMessage {
    @Element
    String message;

    /**
     * An absent status stays 0, which UnivercityException.getCode treats as no code.
     */
    @Element(required = false)
    int status;

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
