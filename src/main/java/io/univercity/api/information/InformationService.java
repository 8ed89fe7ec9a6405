/*
 * Declares Retrofit GET calls that return information items parsed from XML.
 */
package io.univercity.api.information;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface InformationService {

    @GET("/api/v1/information_items.xml")
    Observable<InformationItems> all();

    @GET("/api/v1/information_items/root.xml")
    Observable<InformationItem> defaultRoot();

    @GET("/api/v1/information_items/{identifier}.xml")
    Observable<InformationItem> get(@Path("identifier") String identifier);

    /**
     * encode=false leaves slashes in url unescaped, so the value may span several path segments.
     */
    @GET("/{url}")
    Observable<InformationItem> getByUrl(@Path(value = "url", encode = false) String url);

}
