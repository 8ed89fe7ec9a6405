package io.univercity.api.program;

import io.univercity.api.location.Location;

import retrofit.http.GET;
import retrofit.http.Path;

import rx.Observable;

/**
 * Retrofit interface whose responses are XML. In the by-URL methods the value is inserted
 * unencoded, so its slashes stay path separators, and the template already supplies the leading
 * slash.
 */
public interface ProgramService {

  /**
   * Retrieves all programs.
   */
  @GET("/api/v1/programs.xml")
  Observable<Programs> all();

  /**
   * Retrieves a specific program given its identifier.
   *
   * @param identifier Program identifier
   */
  @GET("/api/v1/programs/{identifier}.xml")
  Observable<Program> get(@Path("identifier") String identifier);

  /**
   * Retrieves a particular program given its identifier and a day.
   *
   * @param identifier Program identifier
   * @param day Day
   */
  @GET("/api/v1/programs/{identifier}/{day}.xml")
  Observable<DayProgram> get(@Path("identifier") String identifier, @Path("day") String day);

  /**
   * Grab a program using full URI.
   *
   * @param url Full URI
   */
  @GET("/{url}")
  Observable<Program> getByUrl(@Path(value = "url", encode = false) String url);

  /**
   * Grab a program day using full URI.
   *
   * @param url Full URI
   */
  @GET("/{url}")
  Observable<DayProgram> getDayByUrl(@Path(value = "url", encode = false) String url);

  /**
   * Grab a program item using full URI.
   *
   * @param url Full URI
   */
  @GET("/{url}")
  Observable<ProgramItem> getItemByUrl(@Path(value = "url", encode = false) String url);

  /**
   * Grab a location using full URI.
   *
   * @param url Full URI
   */
  @GET("/{url}")
  Observable<Location> getLocationByUrl(@Path(value = "url", encode = false) String url);

  /**
   * Grab a program item using identifier.
   *
   * @param identifier Program item identifier
   */
  @GET("/api/v1/program_items/{identifier}.xml")
  Observable<ProgramItem> item(@Path("identifier") String identifier);

  /**
   * Grab a location using identifier.
   *
   * @param identifier Location identifier
   */
  @GET("/api/v1/locations/{identifier}.xml")
  Observable<Location> location(@Path("identifier") String identifier);
}
