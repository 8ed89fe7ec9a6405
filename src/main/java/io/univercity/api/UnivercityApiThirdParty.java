/*
 * Session for third-party endpoints with no authentication. It only stores the adapter and creates
 * services from it. Its login methods report no user, return null or do nothing, and its request
 * and response hooks pass values through unchanged.
 */
package io.univercity.api;

import io.univercity.api.auth.TokenContainer;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

class UnivercityApiThirdParty implements UnivercityApi {
  private RestAdapter adapter;
  @Override
  public UnivercityApi setRestAdapter(RestAdapter adapter) {
    this.adapter = adapter;
    return this;
  }

  @Override
  public <T> T create(Class<T> service) {
    // Throws NullPointerException if setRestAdapter has not been called yet.
    return adapter.create(service);
  }

  @Override
  public boolean isLoggedIn() {
    return false;
  }

  @Override
  public String getAuthenticatedUserId() {
    return null;
  }

  @Override
  public void intercept(RequestInterceptor.RequestFacade request) {

  }

  @Override
  public Request preExecute(Request request) {
    return request;
  }

  @Override
  public Response postExecute(Response response) {
    return response;
  }

  @Override
  public String getAccessToken() {
    return null;
  }

  @Override
  public void setAccessToken(TokenContainer container) {

  }

  @Override
  public void logout() {

  }

  @Override
  public Client onSetClient(Client client) {
    // Returns the client as is; nothing is kept because this session supplies no credentials.
    return client;
  }
}
