/*
 * Declares Retrofit endpoints that return RxJava Observables. Registration and confirmation post
 * form fields, while group, score, user, location and scan fetch or update XML resources keyed by
 * identifier or path.
 */
package io.univercity.api.auth;

import io.univercity.api.app.AppGroup;
import io.univercity.api.app.Scannable;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import rx.Observable;

public interface AuthService {
    @FormUrlEncoded
    @POST("/api/v1/auth/register.xml")
    Observable<RegisterSuccess> register(@Field("query") String query);

    @FormUrlEncoded
    @PUT("/api/v1/auth/confirm.xml")
    Observable<AppUser> confirm(@Field("query") String query, @Field("token") String token);

    @GET("/api/v1/app_groups/{identifier}.xml")
    Observable<AppGroup> group(@Path("identifier") String groupId);

    @GET("/api/v1/app_groups/{identifier}/score.xml")
    Observable<AppGroup.Score> score(@Path("identifier") String groupId);

    @GET("/api/v1/app_users/{identifier}.xml")
    Observable<io.univercity.api.app.AppUser> user(@Path("identifier") String userId);

    /**
     * Sends both coordinates as form fields, and the reply is typed as a plain String.
     */
    @FormUrlEncoded
    @PUT("/api/v1/app_users/{identifier}/location.xml")
    Observable<String> location(@Path("identifier") String userId,
                              @Field("latitude") Double latitude,
                              @Field("longitude") Double longitude);

    /**
     * With encode = false the url goes into the path unescaped, so "tasks/7" keeps its slash and
     * requests /tasks/7.xml.
     */
    @GET("/{url}.xml")
    Observable<Scannable> scan(@Path(encode = false, value = "url") String url);
}
