/*
 * Retrofit interface fetching news as XML; getByUrl passes its url unencoded, so slashes stay path
 * separators.
 */
package io.univercity.api.news;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface NewsService {

    @GET("/api/v1/updates.xml")
    Observable<NewsItems> all();

    @GET("/api/v1/updates/{identifier}.xml")
    Observable<NewsItem> get(@Path("identifier") String identifier);

    @GET("/{url}")
    Observable<NewsItem> getByUrl(@Path(value = "url", encode = false) String url);

}
