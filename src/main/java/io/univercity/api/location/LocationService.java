package io.univercity.api.location;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface LocationService {

    @GET("/api/v1/locations.xml")
    Observable<Locations> all();

    @GET("/api/v1/locations/{identifier}.xml")
    Observable<Location> get(@Path("identifier") String identifier);

    @GET("/{url}")
    Observable<Location> getByUrl(@Path(value = "url", encode = false) String url);

}
