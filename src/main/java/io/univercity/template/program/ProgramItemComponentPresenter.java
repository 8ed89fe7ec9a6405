/*
 * Turns program item actions into intents and snackbars published to the UI. Opening an item
 * publishes an intent for ProgramItemActivity. Navigating resolves the item's Location, first
 * through Location.get and, if that errors, through the program service, then publishes the first
 * map intent the device can handle. Failures become short snackbars sent through the injected
 * snackbar publisher, which this class also exposes as its own publisher. Only one navigation
 * lookup runs at a time, and onDestroy cancels it.
 */
package io.univercity.template.program;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.Snackbar;

import io.univercity.api.UnivercityApi;
import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.location.Location;
import io.univercity.api.program.ProgramService;
import io.univercity.template.R;
import io.univercity.template.rx.IntentPublisher;
import io.univercity.template.rx.SnackbarBuildAction;
import io.univercity.template.rx.SnackbarBuilderPublisher;

import java.util.Locale;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ProgramItemComponentPresenter implements ShowProgramCallback, SnackbarBuilderPublisher {

    private final Context applicationContext;

    private final ProgramService programService;

    private final SnackbarBuilderPublisher snackbarBuilderPublisher;

    private final IntentPublisher intentPublisher;

    /**
     * Reference to the {@link Subscription} of the latest navigation task started.
     */
    private Subscription lastNavigateSubscription;

    public ProgramItemComponentPresenter(final Context applicationContext,
            final UnivercityApi service, final IntentPublisher intentPublisher,
            final SnackbarBuilderPublisher snackbarBuilderPublisher) {
        this.applicationContext = applicationContext;
        this.programService = service.create(ProgramService.class);
        this.intentPublisher = intentPublisher;
        this.snackbarBuilderPublisher = snackbarBuilderPublisher;
    }

    @Override
    public void programItem(final String identifier) {
        intentPublisher.publish(ProgramItemActivity.createIntent(applicationContext, identifier));
    }

    @Override
    public void navigate(final String identifier) {
        // A tap that arrives while a lookup is still pending is dropped rather than queued, so
        // repeated taps start at most one lookup.
        if (lastNavigateSubscription == null || lastNavigateSubscription.isUnsubscribed()) {
            // The remote call is only subscribed when the Location.get stream errors. Results come
            // back on the main thread, and an error shows its localized message in a snackbar.
            lastNavigateSubscription = Location.get(identifier)
                    .onErrorResumeNext(UnivercityApiHelper.store(programService.location(identifier)))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(l -> navigate(l), e -> snackbarBuilderPublisher
                            .publish(parent -> Snackbar
                                    .make(parent, e.getLocalizedMessage(), Snackbar.LENGTH_SHORT)));
        }
    }

    /**
     * Navigates to the given {@link Location}.
     *
     * @param location The {@link Location} to navigate to.
     */
    private void navigate(final Location location) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(String.format(Locale.US,
                "google.navigation:q=%s,%s&mode=w",
                location.latitude,
                location.longitude)));
        // resolveActivity returns null when no installed app handles the URI. Each fallback reuses
        // the same intent and replaces only its data.
        if (intent.resolveActivity(applicationContext.getPackageManager()) != null) {
            intentPublisher.publish(intent);
        } else {
            // The geo form repeats the coordinates inside q. The title is percent-encoded so that
            // spaces or parentheses in it cannot break the URI.
            intent.setData(Uri.parse(String.format(Locale.US, "geo:%s,%s?q=%s,%s(%s)",
                    location.latitude,
                    location.longitude,
                    location.latitude,
                    location.longitude, Uri.encode(location.title))));
            if (intent.resolveActivity(applicationContext.getPackageManager()) != null) {
                intentPublisher.publish(intent);
            } else {
                intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/?ll=%s,%s&q=%s",
                        location.latitude,
                        location.longitude,
                        Uri.encode(location.title))));
                if (intent.resolveActivity(applicationContext.getPackageManager()) != null) {
                    intentPublisher.publish(intent);
                } else {
                    // This snackbar is shown only when none of the three URIs resolves to an app.
                    snackbarBuilderPublisher.publish(parent -> Snackbar
                            .make(parent, R.string.error_no_mappable, Snackbar.LENGTH_SHORT));
                }
            }
        }
    }

    /**
     * The owner must call this, or a pending lookup can still publish an intent or snackbar after
     * the screen is gone.
     */
    public void onDestroy() {
        if (lastNavigateSubscription != null && !lastNavigateSubscription.isUnsubscribed()) {
            lastNavigateSubscription.unsubscribe();
        }
    }

    @Override
    public void publish(SnackbarBuildAction object) {
        snackbarBuilderPublisher.publish(object);
    }

    @Override
    public Observable<SnackbarBuildAction> asObservable() {
        return snackbarBuilderPublisher.asObservable();
    }
}
