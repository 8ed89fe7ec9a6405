/*
 * Shows one information item's content in a web view and reloads it on demand. onCreate sets up
 * the InformationService and the base URL. onActivityCreated then either loads the item or
 * restores the saved one. Loads go through loadItem, whose Notification stream
 * dematerializeInformationItem routes to onLoad or onError. onLoad keeps the item as the model
 * that onSaveInstanceState stores, and it sets the toolbar title and the page content.
 */
package io.univercity.template.info;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import io.univercity.api.information.InformationItem;
import io.univercity.api.information.InformationService;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.ToolbarProvider;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.webkit.WebViewSupportFragment;

import rx.Notification;
import rx.Observable;
import rx.Subscription;

public class InformationItemFragment extends WebViewSupportFragment
        implements Refreshable {

    private static final String STATE_MODEL = "state_model";

    private InformationService service;

    private Subscription subscription;

    private InformationItem model;

    public static InformationItemFragment newInstance(String identifier) {

        return newInstance(identifier, false);
    }

    public static InformationItemFragment newInstance(String identifier, boolean isRoot) {

        // putBoolean below relies on withIdentifier having given the fragment an arguments Bundle;
        // with a null one it would throw.
        InformationItemFragment result = withIdentifier(new InformationItemFragment(), identifier);

        Bundle params = result.getArguments();
        params.putBoolean("is_root", isRoot);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The service has to exist before onActivityCreated runs, because any load can reach
        // service.get.
        service = UnivercityApplication.service(getActivity()).create(InformationService.class);
        setBaseUrl(getString(R.string.api_base_url));

        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            loadItem(false);
        } else {
            // A saved model is shown again without a network call. onLoad ignores null, so model
            // stays null when nothing was saved.
            onLoad(savedInstanceState.<InformationItem>getParcelable(STATE_MODEL));

            if (model == null) {
                // With no saved item, a forced load fetches it from the service instead.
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

        boolean result = false;

        int id = item.getItemId();

        if (id == R.id.action_refresh) {
            result = true;
            refresh();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Stopping the running load keeps any late result from reaching onLoad after the fragment
        // is destroyed.
        if ((subscription != null) && (!subscription.isUnsubscribed())) {
            subscription.unsubscribe();
        }
    }

    protected void loadItem(final boolean force) {

        // When force is set, the first source is replaced by an empty one, so only service.get can
        // supply the item.
        // A load still running is stopped, so it cannot deliver after this one.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        subscription = load(
                (identifier) -> (force) ?
                        Observable.<InformationItem>empty() : InformationItem.get(identifier),
                (identifier) -> service.get(identifier))
                .subscribe(this::dematerializeInformationItem, (throwable) -> onError(throwable));
    }

    /**
     * Accepts a {@code Notification<InformationItem>} and deals with it as will be appropriate.
     *
     * @param notification a {@code Notification<InformationItem>}
     */
    final void dematerializeInformationItem(Notification<InformationItem> notification) {

        // An error notification goes to onError and a value goes to onLoad. A completion
        // notification carries neither, so it is dropped.
        if (notification.hasThrowable()) {
            onError(notification.getThrowable());
        } else if (notification.hasValue()) {
            onLoad(notification.getValue());
        }
    }

    protected void onLoad(InformationItem item) {

        // A null item is ignored, so the last shown item and its content stay on screen.
        if (item != null) {

            model = item;

            // Root fragments leave the toolbar title alone; other fragments show the item title
            // there, if the activity provides a toolbar.
            if ((getActivity() instanceof ToolbarProvider) && (!isRoot())) {
                ((ToolbarProvider) getActivity()).getToolbar().setTitle(item.title);
            }

            setData(item.content);
        }
    }

    private boolean isRoot() {

        return getArguments().getBoolean("is_root", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // model may still be null here, and onActivityCreated then treats it as a cue to refresh.
        outState.putParcelable(STATE_MODEL, model);
    }

    @Override
    public void refresh() {

        // Forcing replaces the first source given to load, so a refresh fetches through
        // service.get rather than reusing the InformationItem.get source.
        loadItem(true);
    }
}
