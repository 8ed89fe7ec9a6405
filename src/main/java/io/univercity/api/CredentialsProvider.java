/*
 * Callback contract for adding client credentials into a caller-supplied parameter map.
 */
package io.univercity.api;

import java.util.Map;

public interface CredentialsProvider {

  void insertCredentials(Map<String, String> params);
}
