/*
 * Builds configured UnivercityApi sessions on top of Retrofit. For the main service,
 * create(Context, ...) makes the session first and hands it to setup, which links the HTTP client,
 * request interceptor and error handler to it. It then builds the adapter and attaches it through
 * create(service, builder). Third-party endpoints get a plain OkClient, no interceptor, and JSON
 * instead of XML. The static Serializer and Gson instances are shared by every adapter built here.
 */
package io.univercity.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcelable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.CamelCaseStyle;
import org.simpleframework.xml.stream.Format;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.converter.SimpleXMLConverter;

import rx.Observable;
import rx.functions.Func1;

public class UnivercityApiHelper {

  private static final String PREFERENCES_NAME = "io.univercity.api.2016.2";
  /**
   * XML serializer for the main service; CamelCaseStyle maps Java field names to camel-case XML
   * names.
   */
  public static final Serializer SERVICE_XML = new Persister(new Format(new CamelCaseStyle()));
  /**
   * JSON naming for third-party endpoints: a field named userId reads and writes the key user_id.
   */
  private static final Gson SERVICE_GSON
          = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
  private static final RestAdapter.LogLevel REST_LOG_LEVEL = RestAdapter.LogLevel.BASIC;

  /**
   * The client passes through service.onSetClient before it is installed, which lets the session
   * keep it as its credentials source. The false given to SimpleXMLConverter turns off strict XML
   * parsing.
   */
  public static RestAdapter.Builder setup(UnivercityApi service,
                                          RestAdapter.Builder builder, String endpoint, String clientId, String clientSecret,
                                          ConnectivityManager connectivityManager) {
    return builder.setErrorHandler(new UnivercityErrorHandler())
            .setClient(service.onSetClient(new UnivercityServiceClient(service,
                    clientId, clientSecret, connectivityManager)))
            .setRequestInterceptor(new UnivercityRequestInterceptor(service))
            .setEndpoint(endpoint)
            .setLogLevel(REST_LOG_LEVEL)
            .setConverter(new SimpleXMLConverter(SERVICE_XML, false));
  }

  public static RestAdapter.Builder setupThirdParty(RestAdapter.Builder builder, String endpoint) {
    return builder.setErrorHandler(new UnivercityErrorHandler())
            .setClient(new OkClient())
            .setEndpoint(endpoint)
            .setLogLevel(REST_LOG_LEVEL)
            .setConverter(new GsonConverter(SERVICE_GSON));
  }

  /**
   * The session loads its last saved token from private preferences in its constructor, so
   * isLoggedIn reflects an earlier login right away.
   */
  public static UnivercityApi create(Context context, String endpoint, String clientId, String clientSecret) {
    final UnivercityApi service = new UnivercityApiImpl(context
            .getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
    final RestAdapter.Builder builder = setup(service, new RestAdapter.Builder(), endpoint, clientId, clientSecret,
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    return create(service, builder);
  }

  public static UnivercityApi create(String endpoint) {
    final UnivercityApi service = new UnivercityApiThirdParty();
    return create(service, setupThirdParty(new RestAdapter.Builder(), endpoint));
  }

  /**
   * Builds the adapter and attaches it to the session, returning the same service object, ready
   * for create.
   */
  public static UnivercityApi create(UnivercityApi service, RestAdapter.Builder builder) {
    return service.setRestAdapter(builder.build());
  }

  /**
   * Post-processes each emitted item and saves it locally.
   */
  public static <V extends PostProcessable<V> & Parcelable & Storable> Observable<V> store(final Observable<V> createdObservable) {
    return createdObservable.map(new Func1<V, V>() {
      @Override
      public V call(V v) {
        // Null items pass through unchanged; otherwise the object returned by postDeserialization,
        // not the original, is saved and emitted.
        if (v != null) {
          v = v.postDeserialization();
          v.annotatedSave();
        }
        return v;
      }
    });
  }
}
