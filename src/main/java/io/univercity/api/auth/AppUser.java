/*
 * Holds the user id, group id and access token from confirmation; all are required.
 */
package io.univercity.api.auth;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "AppUser")
public class AppUser {
    @Element
    public String identifier;
    @Element
    public String groupIdentifier;
    @Element
    public String accessToken;
}
