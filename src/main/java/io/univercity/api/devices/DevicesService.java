/*
 * Declares a Retrofit call that registers this device's token with the server through a
 * form-encoded PUT.
 */
package io.univercity.api.devices;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.PUT;

import rx.Observable;

public interface DevicesService {

    @PUT("/api/v1/devices.xml?type=android")
    @FormUrlEncoded
    Observable<String> link(@Field("token") String token);

}
