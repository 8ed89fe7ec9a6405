package io.univercity.template.program;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import io.univercity.api.program.DayProgram;
import io.univercity.api.program.Program;
import io.univercity.api.program.ProgramService;
import io.univercity.api.program.Programs;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.deeplinking.InterceptingRouterImpl;
import io.univercity.template.webkit.WebViewSupportFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rx.Notification;
import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

/**
 * A fragment to display {@link Program program} items.
 */
public class ProgramFragment extends WebViewSupportFragment implements Refreshable {

    /**
     * The {@link SimpleDateFormat format} used to format dates in the form "yyyy-MM-dd".
     */
    final static DateFormat CURRENT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * The loaded model or null if not yet loaded.
     */
    private Program model;

    /**
     * Service used to fetch remote models.
     */
    private ProgramService service;

    /**
     * Reference to last load subscription made.
     */
    private Subscription subscription;

    /**
     * Creates a new instance of {@link ProgramFragment}
     *
     * @return An instance of {@link ProgramFragment}
     */
    public static ProgramFragment newInstance() {
        // A null identifier loads the first of all programs, and the instance is marked as root.
        return newInstance(null, true);
    }

    /**
     * Creates a new instance of {@link ProgramFragment}
     *
     * @return An instance of {@link ProgramFragment}
     */
    public static ProgramFragment newInstance(final String identifier, final boolean isRoot) {
        ProgramFragment result = withIdentifier(new ProgramFragment(), identifier);
        result.getArguments().putBoolean("extra_is_root", isRoot);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = UnivercityApplication.service(getActivity()).create(ProgramService.class);
        setBaseUrl(getString(R.string.api_base_url));
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start may reuse a stored program. On restore the saved model is shown, and if
        // none was saved a forced reload follows.
        if (savedInstanceState == null) {
            loadProgram(false);
        } else {
            onLoad(savedInstanceState.<Program>getParcelable("state_model"));
            if (model == null) {
                refresh();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_refresh, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void refresh() {
        loadProgram(true);
    }

    @Override
    protected boolean interceptUrl(final String url) {
        final Pair<String, String> routableData = InterceptingRouterImpl.getRoutableData(url);
        // Only "programs" routes are handled here. The identifier is set first because loadProgram
        // reads it.
        if (routableData != null && "programs".equals(routableData.first)) {
            setIdentifier(routableData.second);
            loadProgram(false);
            return true;
        } else {
            return super.interceptUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending load so no result reaches a destroyed fragment.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Tries loading the program with the {@link #getIdentifier()} set as argument to the fragment,
     * And handles the successful load by setting it as the {@link android.webkit.WebView}'s data.
     * <p>
     * A stored copy is shown first and then replaced by the server's copy once that arrives. A
     * forced load skips the stored copy.
     *
     * @param force Should the item be forcefully loaded
     */
    private void loadProgram(final boolean force) {
        // With force the local source yields nothing, so a stored program is not reused. An empty
        // identifier selects all programs, and remotely only the first is kept. An empty list
        // makes next() throw, which ends in onError. A load still running is stopped first.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = this.<Program>load(
                s -> force ? Observable.empty()
                        : TextUtils.isEmpty(s) ? Program.all() : Program.get(s),
                s -> TextUtils.isEmpty(s)
                        ? service.all().map(programs -> programs.iterator().next())
                        : service.get(s)
        ).subscribe(notification -> dematerializeProgram(notification), throwable -> onError(throwable));
    }

    /**
     * Dematerializes program if possible and handles the result.
     *
     * @param material The material to dematerialize.
     */
    final void dematerializeProgram(final Notification<Program> material) {
        // A completed notification carries neither value nor error and is ignored.
        if (material.hasThrowable()) {
            onError(material.getThrowable());
        } else if (material.hasValue()) {
            onLoad(material.getValue());
        }
    }

    /**
     * Handles loaded {@link Program} by loading it's contents directly in the
     * {@link android.webkit.WebView}.
     *
     * @param program The loaded {@link Program} to populate with.
     */
    private void onLoad(final Program program) {
        // Null, as from a restore with nothing saved, leaves the model unchanged.
        if (program != null) {
            model = program;

            // The format is static and shared, so its zone is reset on each load to follow the
            // current default zone.
            CURRENT_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
            final String now = CURRENT_DATE_FORMAT.format(new Date());

            // Shows the day program dated today, falling back to the first one. first() takes the
            // earliest emitted item, and with no day programs it signals onError.
            model.dayPrograms()
                    .filter(d -> now.equals(d.day))
                    .mergeWith(model.dayPrograms().first())
                    .filter(d -> d != null)
                    .first()
                    .subscribe(d -> setData(d.content), throwable -> onError(throwable));
        }
    }

    @Override
    protected void onError(final Throwable throwable) {
        Timber.e(throwable, "[program] while loading %s", throwable);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, in which case onActivityCreated forces a reload.
        outState.putParcelable("state_model", model);
    }
}
