/*
 * Keeps the main service's login state: user id, group id and access token. These are loaded from
 * shared preferences at construction, replaced by setAccessToken and cleared by logout. intercept
 * supplies the headers that the interceptor installed by UnivercityApiHelper.setup adds to every
 * request. It also acts as a CredentialsProvider by forwarding to the client that was passed to
 * onSetClient.
 */
package io.univercity.api;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;

import io.univercity.api.auth.TokenContainer;

import java.util.Map;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.Request;
import retrofit.client.Response;

import timber.log.Timber;

class UnivercityApiImpl implements CredentialsProvider, UnivercityApi {

  private String authenticatedUserId;
  private String authenticatedUserGroupId;
  private String authenticatedToken;
  private RestAdapter adapter;
  private final SharedPreferences sharedPreferences;
  /**
   * Set only by onSetClient; stays null if the installed client is not a CredentialsProvider, and
   * then insertCredentials does nothing.
   */
  private CredentialsProvider credentialsProvider;

  public UnivercityApiImpl(SharedPreferences sharedPreferences) {
    this.sharedPreferences = sharedPreferences;
    final TokenContainer lastContainer = TokenContainer.getLast(sharedPreferences);
    authenticatedUserId = lastContainer.userId;
    authenticatedUserGroupId = lastContainer.groupId;
    authenticatedToken = lastContainer.token;
    Timber.d("[access] got token for %s/%s", authenticatedUserId, authenticatedUserGroupId);
  }

  @Override
  public UnivercityApi setRestAdapter(RestAdapter adapter) {
    this.adapter = adapter;
    return this;
  }

  @Override
  public Client onSetClient(Client client) {
    if (client instanceof CredentialsProvider) {
      credentialsProvider = (CredentialsProvider) client;
    }
    return client;
  }

  @Override
  public <T> T create(Class<T> service) {
    // adapter is null until setRestAdapter runs, so calling this first throws
    // NullPointerException.
    return adapter.create(service);
  }

  @Override
  public boolean isLoggedIn() {
    // Only checks for null, so an empty token string still counts as logged in.
    return null != authenticatedToken;
  }

  @Override
  public String getAuthenticatedUserId() {
    return authenticatedUserId;
  }

  @Override
  public void intercept(RequestInterceptor.RequestFacade request) {
    // The XML Accept header goes on every request; the token header is added only when a token is
    // held.
    request.addHeader("Accept", "application/xml");
    if (isLoggedIn()) {
      request.addHeader("Univercity-Access-Token", getAccessToken());
    }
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
    return authenticatedToken;
  }

  @Override
  public void setAccessToken(TokenContainer container) {
    authenticatedToken = container.token;
    authenticatedUserId = container.userId;
    authenticatedUserGroupId = container.groupId;
    // Persists only when both ids are non-empty; otherwise the new token exists in memory only and
    // is not there when a new instance reads preferences.
    if (!TextUtils.isEmpty(authenticatedUserId) && !TextUtils.isEmpty(authenticatedUserGroupId)) {
      container.save(sharedPreferences);
    }
  }

  @Override
  public void logout() {
    authenticatedUserId = null;
    authenticatedToken = null;
    authenticatedUserGroupId = null;
    // endTransaction in finally runs even if save throws; if setTransactionSuccessful has not run,
    // the transaction is rolled back.
    ActiveAndroid.beginTransaction();
    try {
      new TokenContainer(null, null, null).save(sharedPreferences);
      ActiveAndroid.setTransactionSuccessful();
    }
    finally {
      ActiveAndroid.endTransaction();
    }
  }

  @Override
  public void insertCredentials(Map<String,String> params) {
    if (null != credentialsProvider) {
      credentialsProvider.insertCredentials(params);
    }
  }
}
