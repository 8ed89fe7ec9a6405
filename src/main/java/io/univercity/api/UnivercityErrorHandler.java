/*
 * Turns Retrofit failures into the library's own exception types. Network and conversion failures
 * are wrapped directly, and unexpected ones are logged and rethrown. HTTP failures are mapped by
 * status code after an attempt to read an ErrorMessage from the response body.
 */
package io.univercity.api;

import io.univercity.api.persist.exceptions.ConversionException;
import io.univercity.api.persist.exceptions.ErrorMessage;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.persist.exceptions.NotAuthorizedException;
import io.univercity.api.persist.exceptions.NotFoundException;
import io.univercity.api.persist.exceptions.ServerErrorException;
import io.univercity.api.persist.exceptions.UnknownException;

import java.net.HttpURLConnection;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

class UnivercityErrorHandler implements ErrorHandler {

  @Override
  public Throwable handleError(RetrofitError cause) {
    // Returned as is when an error of the remaining kinds carries no response.
    RuntimeException exception = cause;
    switch (cause.getKind()) {
      case NETWORK:
        exception = new NetworkException(cause);
        break;
      case CONVERSION:
        exception = new ConversionException(cause);
        break;
      case UNEXPECTED:
        Timber.w(cause, "[service] Unexpected exception: %s", cause.getLocalizedMessage());
        // Throws instead of returning, so the original RetrofitError propagates rather than a
        // replacement.
        throw cause;
      default:
        final Response response = cause.getResponse();
        if (null == response) {
          break;
        }
        else {
          // Parsed before the status switch so each mapped exception receives the same message
          // object.
          final ErrorMessage errorMessage = safeConvert(cause);
          Timber.v("[service] error for status %d", response.getStatus());
          if (null != errorMessage) {
            Timber.e("[service] %s", errorMessage.getMessage());
          }
          switch (response.getStatus()) {
            // 403 and 404 both become NotFoundException; any status other than 401, 403, 404 and
            // 500, such as 400 or 503, becomes UnknownException.
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_NOT_FOUND:
              exception = new NotFoundException(cause, errorMessage);
              break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
              exception = new ServerErrorException(cause, errorMessage);
              break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
              exception = new NotAuthorizedException(cause, errorMessage);
              break;
            default:
              exception = new UnknownException(cause, errorMessage);
              break;
          }
        }
    }
    return exception;
  }

  /**
   * If the body cannot be read as an ErrorMessage, returns a new one holding the RetrofitError's
   * localized message instead of throwing.
   */
  private ErrorMessage safeConvert(RetrofitError cause) {
    ErrorMessage errorMessage;
    try {
      errorMessage = (ErrorMessage) cause.getBodyAs(ErrorMessage.class);
    }
    catch (final RuntimeException e) {
      errorMessage = new ErrorMessage();
      errorMessage.setMessage(cause.getLocalizedMessage());
    }
    return errorMessage;
  }
}
