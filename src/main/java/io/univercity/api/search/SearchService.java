/*
 * Declares the Retrofit endpoints: index fetches the flat XML search listing as a SearchIndexList,
 * and the other four fetch a single item of each kind by its path.
 */
package io.univercity.api.search;

import io.univercity.api.information.InformationItem;
import io.univercity.api.location.Location;
import io.univercity.api.news.NewsItem;
import io.univercity.api.program.ProgramItem;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

public interface SearchService {

    @GET("/api/v1/search/flat.xml")
    Observable<SearchIndexList> index();

    /**
     * With encode=false, slashes in url stay path separators, so "news/item-1" requests
     * "/news/item-1". All four share this template, so only the return type decides what the
     * response is parsed into.
     */
    @GET("/{url}")
    Observable<InformationItem> getInformationItemByUrl(@Path(value = "url", encode = false) String url);

    @GET("/{url}")
    Observable<NewsItem> getUpdateByUrl(@Path(value = "url", encode = false) String url);

    @GET("/{url}")
    Observable<Location> getLocationByUrl(@Path(value = "url", encode = false) String url);

    @GET("/{url}")
    Observable<ProgramItem> getProgramItemByUrl(@Path(value = "url", encode = false) String url);
}
