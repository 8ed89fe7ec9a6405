/*
 * Wraps ActiveAndroid queries in RxJava Observables that run each query when subscribed.
 * Single-row lookups go from findSingleByField to findSingle, which emits the row or fails with
 * NotFoundException. List queries go through findAll, which emits one List, and streamAll flattens
 * that list into one emission per row. queryTimed supplies the newest-first query used by the
 * one-argument findAll and streamAll, while streamAllUnordered uses a plain select. findSingle and
 * the one-argument methods subscribe on Schedulers.io(); findAll and streamAll given a query run
 * on the subscribing thread unless the caller schedules them.
 */
package io.univercity.api.rx;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import io.univercity.api.persist.exceptions.NotFoundException;

import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class ObservablePersistenceHelper {

    public static <T extends Model> Observable<T> findByIdentifier(final Class<T> clazz, String identifier) {

        return findSingleByField(clazz, "identifier", identifier)
                .subscribeOn(Schedulers.io());
    }

    public static <T extends Model> Observable<T> streamAll(final Class<T> clazz) {

        return streamAll(clazz, queryTimed(clazz))
                .subscribeOn(Schedulers.io());
    }

    public static <T extends Model> Observable<List<T>> findAll(final Class<T> clazz) {

        return findAll(clazz, queryTimed(clazz))
                .subscribeOn(Schedulers.io());
    }

    public static <T extends Model> Observable<T> streamAllUnordered(final Class<T> clazz) {
        return streamAll(clazz, new Select().from(clazz))
                .subscribeOn(Schedulers.io());
    }

    public static <T extends Model> Observable<T> findSingleByField(Class<T> clazz, String field, String value) {

        // Only the value is bound as a "?" argument; the field name is pasted into the SQL, so
        // field "url" with value "news/a" gives "url = ?" with the argument "news/a".
        From query = new Select().from(clazz).where(String.format(Locale.US, "%s = ?", field), value);
        return findSingle(clazz, query);
    }

    public static <T extends Model> Observable<T> findSingle(final Class<T> clazz, final From query) {

        return
                Observable.<T>create(subscriber -> {
                    // executeSingle yields null when no row matches, which is turned into an error
                    // rather than an empty completion.
                    final T fetched = query.executeSingle();
                    if (fetched == null) {
                        String sql = query.toSql();
                        String args = TextUtils.join(", ", query.getArguments());
                        Timber.v("[find] No %s found with %s %s", clazz.getSimpleName(), sql, args);
                        if (!subscriber.isUnsubscribed()) {
                            // The message carries the SQL and its arguments, so the failing lookup
                            // can be read from the error alone.
                            subscriber.onError(new NotFoundException(String.format(Locale.US, "%s with %s not found %s", clazz.getSimpleName(), sql, args)));
                        }
                    } else {
                        if (!subscriber.isUnsubscribed()) {
                            Timber.v("[find] %s found: %s", clazz.getSimpleName(), fetched.toString());
                        }
                        subscriber.onNext(fetched);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                })
                        .subscribeOn(Schedulers.io())
                ;
    }

    public static <T extends Model> Observable<List<T>> findAll(final Class<T> clazz, final From query) {

        return
                Observable.<List<T>>create(subscriber -> {
                    // Runs anew on every subscription and emits the whole result, an empty list
                    // included, as a single item.
                    List<T> fetched = query.execute();
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(fetched);
                    }
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onCompleted();
                    }
                })
        ;
    }

    public static <T extends Model> Observable<T> streamAll(final Class<T> clazz, final From query) {

        return
                findAll(clazz, query)
                        .flatMap(Observable::<T>from)
                        .doOnNext(t -> Timber.v("[find] %s found: %s", clazz.getSimpleName(), t.toString()))
                ;
    }

    public static <T extends Model> From queryTimed(Class<T> clazz) {
        // Sorts newest first by createdAt, so the model's table needs a createdAt column.
        return new Select().from(clazz).orderBy("createdAt DESC");
    }


}
