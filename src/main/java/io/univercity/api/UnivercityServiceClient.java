/*
 * HTTP client for the main service, built on OkClient. Each execute first checks that the device
 * has a network. It then runs the request through the session's preExecute, the OkHttp call and
 * the session's postExecute, in that order. It also holds the client id and secret and writes them
 * into parameter maps when asked.
 */
package io.univercity.api;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.univercity.api.persist.NotConnectedException;

import java.io.IOException;
import java.util.Map;

import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

class UnivercityServiceClient extends OkClient implements CredentialsProvider {

  private final ConnectivityManager connectivityManager;
  private final UnivercityApi service;
  private String clientId;
  private String clientSecret;

  /**
   * Leaves clientId and clientSecret null until setCredentials is called.
   */
  public UnivercityServiceClient(UnivercityApi service, ConnectivityManager connectivityManager) {
    this.service = service;
    this.connectivityManager = connectivityManager;
  }

  public UnivercityServiceClient(UnivercityApi service,
                                 String clientId, String clientSecret,
                                 ConnectivityManager connectivityManager) {
    this(service, connectivityManager);
    setCredentials(clientId, clientSecret);
  }

  public UnivercityServiceClient setCredentials(String clientId, String clientSecret) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    return this;
  }

  @Override
  public void insertCredentials(Map<String,String> params) {
    // Overwrites any existing client_id and client_secret entries in the caller's map.
    params.put("client_id", clientId);
    params.put("client_secret", clientSecret);
  }

  @Override
  public Response execute(Request request) throws IOException {
    testConnection();
    return service.postExecute(super.execute(service.preExecute(request)));
  }

  private void testConnection() throws NotConnectedException {
    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    // No active network counts as offline; a network that is still connecting counts as connected.
    boolean isConnected = activeNetwork != null &&
            activeNetwork.isConnectedOrConnecting();
    if (!isConnected) {
      throw new NotConnectedException();
    }
  }

}
