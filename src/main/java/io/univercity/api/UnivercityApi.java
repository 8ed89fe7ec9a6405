/*
 * Contract for an API session that builds Retrofit services, adds headers to each request, hooks
 * around each HTTP execution and holds the current access token.
 */
package io.univercity.api;

import io.univercity.api.auth.TokenContainer;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

public interface UnivercityApi {

  String getAuthenticatedUserId();

  /**
   * Returns the same instance so helpers can chain it; create depends on the adapter set here.
   */
  UnivercityApi setRestAdapter(RestAdapter adapter);

  Client onSetClient(Client client);

  <T> T create(Class<T> service);

  boolean isLoggedIn();

  void intercept(RequestInterceptor.RequestFacade request);

  Request preExecute(Request request);

  Response postExecute(Response response);

  String getAccessToken();

  void setAccessToken(TokenContainer container);

  void logout();
}
