/*
 * Shows one news item's content in a web view and its title in the activity toolbar, with a menu
 * action that reloads from the server. A fresh start loads cache first, then the network. A
 * restored fragment reuses the saved item and refetches only if none was saved. One subscription
 * field holds the running load, so starting a new load or destroying the fragment cancels it.
 * Errors are only logged.
 */
package io.univercity.template.news;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import io.univercity.api.news.NewsItem;
import io.univercity.api.news.NewsService;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.ToolbarProvider;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.webkit.WebViewSupportFragment;

import rx.Notification;
import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class NewsItemFragment extends WebViewSupportFragment implements Refreshable {

    private NewsItem model;
    private NewsService service;
    private Subscription subscription;

    public static NewsItemFragment newInstance(String identifier) {
        return withIdentifier(new NewsItemFragment(), identifier);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        service = UnivercityApplication.service(getActivity())
                .create(NewsService.class);
        // The base URL is set before any content is loaded, so relative links in the item's
        // content resolve against the API.
        setBaseUrl(getString(R.string.api_base_url));

        setHasOptionsMenu(true);
    }

    @Override
    protected int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState == null) {
            loadItem(false);
        }
        else {
            // The saved model can be null if the first load never finished. In that case the item
            // is fetched again from the server.
            onLoad(savedInstanceState.getParcelable("state_model"));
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
        final int id = item.getItemId();
        boolean handled;
        if (id == R.id.action_refresh) {
            refresh();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void refresh() {
        loadItem(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a load still in flight so it cannot deliver to a destroyed fragment.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void loadItem(final boolean force) {
        // Forcing makes the first source empty, so only the second source supplies the item.
        // A load still running is stopped, so it cannot deliver after this one.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // Passes a cache lookup and a server lookup to the base class's load, which receives the
        // identifier for each one and emits notifications.
        subscription = load(
                new Func1<String, Observable<NewsItem>>() {
                    @Override
                    public Observable<NewsItem> call(String identifier) {
                        return force ? Observable.<NewsItem>empty() : NewsItem.get(identifier);
                    }
                },
                new Func1<String, Observable<NewsItem>>() {
                    @Override
                    public Observable<NewsItem> call(String identifier) {
                        return service.get(identifier);
                    }
                })
                .subscribe(new Action1<Notification<NewsItem>>() {
                               @Override
                               public void call(Notification<NewsItem> notification) {
                                   dematerializeNewsItem(notification);
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                onError(throwable);
                            }
                        });
    }

    @SuppressWarnings("Convert2MethodRef")
    final void dematerializeNewsItem(Notification<NewsItem> material) {
        // The error check comes first, so a failure notification is never treated as an item.
        // Completion notifications are ignored.
        if (material.hasThrowable()) {
            onError(material.getThrowable());
        }
        else if (material.hasValue()) {
            onLoad(material.getValue());
        }
    }

    private void onLoad(NewsItem item) {
        // A null item leaves the current model and page untouched.
        if (item != null) {
            this.model = item;
            // The title is set only when the host activity provides a toolbar.
            if (getActivity() instanceof ToolbarProvider) {
                ((ToolbarProvider) getActivity()).getToolbar().setTitle(item.title);
            }

            setData(item.content);
        }
    }

    @Override
    protected void onError(Throwable throwable) {
        Timber.e(throwable, "[news] while loading %s", throwable);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current item is saved even when it is null. onActivityCreated uses the null to
        // decide whether to refetch.
        outState.putParcelable("state_model", model);
    }
}
