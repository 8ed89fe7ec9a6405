/*
 * Shows one program item as HTML in the inherited WebView, keyed by the identifier passed to
 * newInstance. onCreate builds the ProgramService and sets the base URL before any view exists.
 * onActivityCreated then either starts a load or restores the model that onSaveInstanceState
 * parcelled. loadItem hands cached and network sources to load(), and every resulting notification
 * goes through dematerializeProgramItem into onLoad, which keeps the model, sets the toolbar title
 * and renders the content. The refresh menu action calls refresh(), which skips the cache so only
 * the network result is shown.
 */
package io.univercity.template.program;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.ToolbarProvider;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.webkit.WebViewSupportFragment;

import rx.Notification;
import rx.Observable;
import rx.Subscription;

import timber.log.Timber;

public class ProgramItemFragment extends WebViewSupportFragment implements Refreshable {
    /**
     * The identifier is stored in the arguments bundle, which survives recreation, and
     * getIdentifier reads it back when load runs.
     */
    public static ProgramItemFragment newInstance(String identifier) {
        return withIdentifier(new ProgramItemFragment(), identifier);
    }

    private Subscription subscription;
    /**
     * Last item shown. It stays null until a load delivers a value and is saved under state_model,
     * so a recreated fragment can redraw without a request.
     */
    private ProgramItem model;
    private ProgramService service;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        service = UnivercityApplication
            .service(getActivity())
            .create(ProgramService.class);

        // This must run before onCreateView, because setupInterceptor throws when no base URL is
        // set.
        setBaseUrl(getString(R.string.api_base_url));
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            // first request
            loadItem(false);
        } else {
            // onLoad ignores null, so a bundle without a saved model leaves model null and falls
            // into the refresh below.
            onLoad(savedInstanceState.getParcelable("state_model"));
            if (model == null) {
                // nothing was restored, fetch fresh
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
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            refresh();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null)
            if (!subscription.isUnsubscribed())
                subscription.unsubscribe();
    }

    /**
     * With force true the cached read becomes an empty stream, so only the network result
     * (stored on arrival) reaches onLoad.
     */
    private void loadItem(final boolean force) {
        // With force false, a cached item reaches onLoad first and the stored network item
        // replaces it, so onLoad can run twice for one request.
        subscription = load(
            identifier -> force ? Observable.empty()
                : ProgramItem.get(identifier),
            service::item
        ).subscribe(this::dematerializeProgramItem, this::onError);
    }

    /**
     * A completion notification has neither a value nor a throwable and passes both branches.
     * Errors arrive here as notifications because load materializes them, so they do not end the
     * subscription.
     */
    final void dematerializeProgramItem(Notification<ProgramItem> notification) {
        if (notification.hasThrowable()) {
            onError(notification.getThrowable());
        } else if (notification.hasValue()) {
            onLoad(notification.getValue());
        }
    }

    private void onLoad(@Nullable ProgramItem item) {
        if (item == null)
            return;
        model = item;

        // Only activities that implement ToolbarProvider get the title. Other activities still
        // show the content.
        if (getActivity() instanceof ToolbarProvider) {
            ((ToolbarProvider) getActivity()).getToolbar().setTitle(item.title);
        }
        setData(item.content);
    }

    /**
     * This replaces the base handler, so here a not-found error is only logged and no snackbar
     * appears.
     */
    @Override
    protected void onError(Throwable throwable) {
        Timber.e(throwable, "[program] while loading %s", throwable);
    }

    @Override
    public void refresh() {
        loadItem(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("state_model", model);
    }
}
