/*
 * Parses the Success XML that register returns and exposes its required message text.
 */
package io.univercity.api.auth;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Success")
public class RegisterSuccess {
    @Element
    String message;

    public String getMessage() {
        return message;
    }
}
