/*
 * Sets up process-wide services once in onCreate: Timber debug logging, SQLite storage,
 * LeakCanary, and a Glide loader for HasBase64Content models. It also exposes one shared instance
 * of each through static accessors. Each accessor takes any Context and reaches this object
 * through getApplicationContext. The API client is built lazily on the first service call. The two
 * publishers are created with the application and pass each published value to whoever is
 * subscribed at that moment.
 */
package io.univercity.template;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import io.univercity.api.UnivercityApi;
import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.persist.HasBase64Content;
import io.univercity.api.persist.UnivercityStorage;
import io.univercity.template.glide.UnivercityContentLoader;
import io.univercity.template.rx.IntentPublisher;
import io.univercity.template.rx.SnackbarBuildAction;
import io.univercity.template.rx.SnackbarBuilderPublisher;

import java.io.InputStream;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import timber.log.Timber;

/**
 * Sets up logging, the database, leak watching and base64 image loading, and holds the one API
 * client and the publishers that every screen shares.
 */
public class UnivercityApplication extends Application {

    /**
     * Null until the first service call, then reused by every caller.
     */
    private UnivercityApi service;
    private RefWatcher refWatcher;
    private final IntentPublisher intentPublisher = new IntentSubjectPublisher();
    private final SnackbarBuilderPublisher snackbarBuilderPublisher = new SnackbarSubjectPublisher();

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        UnivercityStorage.setupDatabase(this);
        // Kept so refWatcher can hand the same watcher to any screen.
        refWatcher = LeakCanary.install(this);
        // Lets Glide load any HasBase64Content model as an InputStream through
        // UnivercityContentLoader.
        Glide.get(this).register(HasBase64Content.class, InputStream.class, new UnivercityContentLoader.Factory());
    }

    private static UnivercityApplication get(Context context) {
        // The cast succeeds only when the application context is an UnivercityApplication.
        // Otherwise it throws ClassCastException.
        return (UnivercityApplication) context.getApplicationContext();
    }

    /**
     * Synchronized on the class, so the null check and the creation run as one step. Concurrent
     * first calls therefore share a single client. The base URL, client id and secret come from
     * string resources.
     */
    public static synchronized UnivercityApi service(Context context) {
        UnivercityApplication application = get(context);
        if (application.service == null) {
            application.service = UnivercityApiHelper.create(application,
                    application.getString(R.string.api_base_url),
                    application.getString(R.string.client_id),
                    application.getString(R.string.client_secret));
        }
        return application.service;
    }

    public static SharedPreferences preferences(Context context) {
        // Every Context yields the same default preferences file, since the application context is
        // always used.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static IntentPublisher intentPublisher(Context context) {
        return get(context).intentPublisher;
    }

    public static SnackbarBuilderPublisher snackbarBuilderPublisher(Context context) {
        return get(context).snackbarBuilderPublisher;
    }

    public static RefWatcher refWatcher(Context context) {
        return get(context).refWatcher;
    }

    /**
     * Hands each published value to whoever is subscribed at that moment.
     */
    private static class SubjectPublisher<T> {
        /**
         * PublishSubject replays nothing, so a subscriber sees only values published after it
         * subscribed. The SerializedSubject wrapper lets publish be called from several threads
         * while keeping onNext calls serial.
         */
        private final Subject<T, T> subject = new SerializedSubject<>(PublishSubject.<T>create());

        public Observable<T> asObservable() {
            return subject.asObservable();
        }

        public void publish(T value) {
            subject.onNext(value);
        }
    }

    /**
     * The body is empty: asObservable and publish come from SubjectPublisher with T fixed to
     * Intent, and the same holds for the snackbar publisher below with SnackbarBuildAction.
     */
    private static class IntentSubjectPublisher extends SubjectPublisher<Intent> implements IntentPublisher {
    }

    private static class SnackbarSubjectPublisher extends SubjectPublisher<SnackbarBuildAction>
            implements SnackbarBuilderPublisher {
    }
}
