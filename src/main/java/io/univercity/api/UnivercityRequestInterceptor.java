/*
 * Retrofit request interceptor that hands each request's header setup to the session's intercept
 * method.
 */
package io.univercity.api;

import retrofit.RequestInterceptor;

class UnivercityRequestInterceptor implements RequestInterceptor {

  private final UnivercityApi service;

  public UnivercityRequestInterceptor(UnivercityApi service) {
    this.service = service;
  }

  @Override
  public void intercept(RequestFacade request) {
    service.intercept(request);
  }
}
