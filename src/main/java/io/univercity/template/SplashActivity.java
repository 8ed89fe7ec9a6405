/*
 * Shows a splash screen while bundled and remote data load, then opens the tabbed screen. If the
 * stored database version is below 12, it parses four bundled XML assets on an IO thread and
 * stores them, then subscribes five remote store streams under an 18-second timeout; otherwise it
 * only waits on a two-second timer. A shared countdown, decremented on each component's completion
 * or error, saves version 12 and navigates when it reaches zero. Navigation is held back while
 * paused and retried in onResume.
 */
package io.univercity.template;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;

import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import io.univercity.api.UnivercityApi;
import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.information.InformationItems;
import io.univercity.api.information.InformationService;
import io.univercity.api.location.LocationService;
import io.univercity.api.location.Locations;
import io.univercity.api.news.NewsItems;
import io.univercity.api.news.NewsService;
import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.PreferenceKeys;
import io.univercity.api.persist.Storable;
import io.univercity.api.program.ProgramService;
import io.univercity.api.program.Programs;
import io.univercity.api.search.SearchService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.simpleframework.xml.Serializer;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class SplashActivity extends RxAppCompatActivity {

    /**
     * Countdown of components still loading; onResume treats zero as finished. Null until onCreate
     * or load assigns it.
     */
    private AtomicInteger subscriptionsRunning;

    private Subscription timerSubscription;

    private boolean isPaused;

    /**
     * Set only when the fulfillment timer fires, so onResume can navigate even with components
     * still pending.
     */
    private boolean timedOut;

    /**
     * Slots left for subscribeComponent; starts at getComponentCount and must end at exactly zero.
     */
    private int subscriptionsAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setBackgroundDrawableResource(R.color.brand_main);

        if (checkFirstLoadForDatabaseVersion()) {
            // Emitted values are ignored; load runs from both the error and completion callbacks,
            // so network loading starts even if preloading fails.
            preload().subscribeOn(Schedulers.io())
                    .subscribe((n) -> {
            }, (t) -> {
                load();
                checkSubscriptionsAvailable();
            }, () -> {
                load();
                checkSubscriptionsAvailable();
            });
        } else {
            // A count of 1 lets the single timer tick reach zero in onLoadedComponent (1 to 0),
            // which also rewrites version 12 and navigates.
            subscriptionsRunning = new AtomicInteger(1);
            timerSubscription = Observable.timer(getSplashTime(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(l -> onLoadedComponent(), (t) -> onStopLoading());
        }
    }

    private Observable<Object> preload() {
        Serializer serializer = UnivercityApiHelper.SERVICE_XML;
        // Each preloader runs synchronously inside flatMap and emits true; preloaders catch and
        // log their own exceptions, so one bad asset does not end the stream.
        return Observable.from(getPreloaders()).flatMap((preloader) -> {
            preloader.call(serializer);
            return Observable.just(true);
        });
    }

    private <T extends PostProcessable<T> & Storable & Parcelable> T load(Class<T> clazz, Serializer serializer, String file) throws Exception {
        // Try-with-resources closes the asset stream even when deserialization throws.
        try (InputStream in = getAssets().open(file)) {
            return serializer.read(clazz, in);
        }
    }

    private Iterable<Action1<Serializer>> getPreloaders() {
        ArrayList<Action1<Serializer>> preloaders = new ArrayList<>();
        preloaders.add((serializer -> {
            try {
                store(load(InformationItems.class, serializer, "information_items.xml"));
            } catch (Exception e) {
                Timber.e(e, "[preload] information_items.xml");
            }
        }));
        preloaders.add((serializer -> {
            try {
                store(load(Locations.class, serializer, "locations.xml"));
            } catch (Exception e) {
                Timber.e(e, "[preload] locations.xml");
            }
        }));
        preloaders.add((serializer -> {
            try {
                store(load(Programs.class, serializer, "programs.xml"));
            } catch (Exception e) {
                Timber.e(e, "[preload] programs.xml");
            }
        }));
        preloaders.add((serializer -> {
            try {
                store(load(NewsItems.class, serializer, "updates.xml"));
            } catch (Exception e) {
                Timber.e(e, "[preload] updates.xml");
            }
        }));

        return preloaders;
    }

    private <T extends PostProcessable<I> & Storable, I extends Parcelable> T store(T loaded) {
        // Post-processing runs before the save, so the stored data reflects it.
        loaded.postDeserialization();
        loaded.annotatedSave();
        Timber.d("[preloaded] loaded %s", loaded);
        return loaded;
    }

    // True when the stored database version is older than the bundled one
    private boolean checkFirstLoadForDatabaseVersion() {
        int running = UnivercityApplication.preferences(this).getInt(PreferenceKeys.DATABASE_VERSION, 0);
        Timber.d("[preload] running %s, want %s", running, 12);
        // A fresh install reads the default 0, and 0 < 12 triggers preloading; once a load cycle
        // finishes, 12 is stored and later launches skip it.
        return running < 12;
    }

    private void checkSubscriptionsAvailable() {
        // Called right after load; leftover slots mean fewer components were subscribed than
        // counted, and the countdown would never reach zero.
        if (subscriptionsAvailable > 0) {
            throw new IllegalStateException("Did not subscribe enough components");
        }
    }

    protected void load() {
        subscriptionsRunning = new AtomicInteger(getComponentCount());
        subscriptionsAvailable = getComponentCount();

        UnivercityApi service = UnivercityApplication.service(this);
        // The timeout sets timedOut before stopping, so a paused activity can still navigate on
        // resume. Binding to DESTROY drops the timer with the activity.
        timerSubscription = Observable.timer(getSubscriptionFulfillmentTime(), TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe(l -> {
            timedOut = true;
            onStopLoading();
        }, (t) -> onStopLoading());
        // Each call uses one of the five slots; adding a component also means raising
        // getComponentCount.
        subscribeComponent(UnivercityApiHelper.store(service.create(ProgramService.class).all()));
        subscribeComponent(UnivercityApiHelper.store(service.create(LocationService.class).all()));
        subscribeComponent(UnivercityApiHelper.store(service.create(NewsService.class).all()));
        subscribeComponent(UnivercityApiHelper.store(service.create(InformationService.class).all()));
        subscribeComponent(UnivercityApiHelper.store(service.create(SearchService.class).index()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;

        // Loading may have finished or timed out while paused, when onStopLoading skipped
        // navigation; navigate now instead.
        if (subscriptionsRunning != null && (subscriptionsRunning.get() == 0 || timedOut)) {
            onStopLoading();
        }
    }

    protected long getSubscriptionFulfillmentTime() {
        return TimeUnit.SECONDS.toMillis(18);
    }

    protected long getSplashTime() {
        return TimeUnit.SECONDS.toMillis(2);
    }

    private int getComponentCount() {
        return 5;
    }

    protected Subscription subscribeComponent(Observable<?> observable) {
        // Decrements before subscribing; a sixth call takes the count to -1 and throws.
        if (--subscriptionsAvailable < 0) {
            throw new IllegalStateException("Change getComponentCount or subscriptions won't terminate correctly");
        }

        // onNext only logs; both error and completion decrement the countdown, so a failed
        // component still counts as done.
        return observable.observeOn(AndroidSchedulers.mainThread()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe((s) -> {
            Timber.v("[splash] %s", s.toString());
        }, (t -> onLoadedComponentWithError(t)), (() -> onLoadedComponent()));
    }

    final void onLoadedComponent() {
        int remaining = subscriptionsRunning.decrementAndGet();
        Timber.d("[splash] Waiting for %s more", remaining);

        // Reaching zero saves version 12 even when some components ended with errors.
        if (remaining <= 0) {
            final SharedPreferences preferences = UnivercityApplication.preferences(this);
            preferences.edit().putInt(PreferenceKeys.DATABASE_VERSION, 12).apply();
            onStopLoading();
        }
    }

    final void onLoadedComponentWithError(Throwable t) {
        Timber.e(t, "[splash] %s", t.getMessage());
        onLoadedComponent();
    }

    protected void onStopLoading() {
        Timber.d("[splash] Stop loading");
        // Cancels a pending timer so it cannot trigger a second stop after the components finish,
        // or the reverse.
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }

        timerSubscription = null;
        // Skipped while paused; onResume calls this again once the count is zero or the timeout
        // has fired.
        if (!isFinishing() && !isPaused) {
            gotoNext();
        }
    }

    protected void gotoNext() {
        // Finishing first keeps the splash screen off the back stack.
        finish();
        startActivity(getAfterSplashIntent());
    }

    protected Intent getAfterSplashIntent() {
        return new Intent(this, TabbedActivity.class);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu.
        return false;
    }
}
