/*
 * Fills a recycler list with news, upcoming program items and either a login card or the signed-in
 * user's group score, all fed into one adapter. setupRecyclerView creates that adapter and the
 * three API services, and load must run after it because it reads the service fields and the
 * adapter field directly. Each load joins a cached read with a network fetch, skips the cache on
 * refresh, and passes every result through the add methods. authenticated also works out whether
 * the user is a leader, caches the answer in preferences, and starts or stops location tracking to
 * match.
 */
package io.univercity.template.now;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import io.univercity.api.UnivercityApi;
import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.app.AppGroup;
import io.univercity.api.auth.AppUser;
import io.univercity.api.auth.AuthService;
import io.univercity.api.auth.TokenContainer;
import io.univercity.api.news.NewsItem;
import io.univercity.api.news.NewsService;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.program.ProgramItem;
import io.univercity.api.program.ProgramService;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.RefreshableRecyclerFragment;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.auth.LoginComponent;
import io.univercity.template.gcm.RegistrationIntentService;
import io.univercity.template.location.HandleLocationService;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class NowFragment extends RefreshableRecyclerFragment implements Refreshable {

    /**
     * Gives the fragment an empty argument bundle, so getArguments returns a bundle rather than
     * null.
     */
    public static NowFragment newInstance() {
        NowFragment result = new NowFragment();
        result.setArguments(new Bundle());
        return result;
    }

    /**
     * Created lazily by getAdapter and kept for the life of this fragment instance, so every add
     * call and the saved state use the same list.
     */
    private NowAdapter adapter;
    private ProgramService programService;
    private NewsService newsService;
    private AuthService authService;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The adapter state is written by onSaveInstanceState under "state_adapter". On a first
     * creation the bundle is null and nothing is restored.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(savedInstanceState != null)
        {
            NowAdapter adapter = getAdapter(getActivity());
            if(adapter != null) {
                adapter.restoreInstanceState(savedInstanceState.getParcelable("state_adapter"));
            }
        }
    }

    /**
     * If no adapter exists yet and the context is null, this returns null, so every caller checks
     * the result. The adapter gets the application context rather than the activity, and its login
     * callback leads into authenticated.
     */
    public NowAdapter getAdapter(Context forContext) {

        if(adapter == null && forContext != null) {

            Context applicationContext = forContext.getApplicationContext();

            adapter = new NowAdapter(
                applicationContext,
                UnivercityApplication.service(applicationContext),
                UnivercityApplication.preferences(applicationContext),
                UnivercityApplication.intentPublisher(applicationContext),
                UnivercityApplication.snackbarBuilderPublisher(applicationContext),
                user -> authenticated(user));
        }
        return adapter;
    }

    /**
     * Called both from the adapter's login callback and from load when a stored token exists. It
     * does nothing once the fragment has no activity.
     */
    final void authenticated(AppUser appUser) {

        Context context = getActivity();
        if(context != null) {

            Intent registrationIntent = new Intent(context, RegistrationIntentService.class);
            context.startService(registrationIntent);

            SharedPreferences preferences = UnivercityApplication.preferences(getActivity());
            // Leader status is stored as three values: 0 means not yet known, 1 means leader and
            // -1 means not a leader. Only 0 triggers a network lookup, and that lookup writes 1 or
            // -1, so later calls skip the request.
            int isLeader = preferences.getInt("isLeader", 0);

            if(isLeader == 0 /* unknown */) {
                authService
                        .user(appUser.identifier)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(
                                user -> {

                                    preferences
                                            .edit()
                                            .putInt("isLeader", user.isLeader ? 1 : -1)
                                            .apply();

                                    if(user.isLeader)
                                        startLocationTracking();
                                    else
                                        stopLocationTracking();
                                },
                                t -> onError(t)
                        );
            } else if( isLeader == 1 /* yes */) {
                startLocationTracking();
            } else /* no */ {
                stopLocationTracking();
            }

            // The score is fetched on every call. A failure here is only logged and shows no
            // snackbar.
            authService
                    .score(appUser.groupIdentifier)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(
                            score -> add(score),
                            t -> Timber.e(t, "[now] %s", t));
        }
    }

    /**
     * Both tracking methods send the same service an intent and differ only in the action string.
     */
    private void startLocationTracking() {
        Context context = getActivity();
        if(context != null) {

            Intent intent = new Intent(context, HandleLocationService.class);
            intent.setAction("HandleLocationService.ACTION_START");
            context.startService(intent);
        }
    }

    private void stopLocationTracking() {
        Context context = getActivity();
        if(context != null) {

            Intent intent = new Intent(context, HandleLocationService.class);
            intent.setAction("HandleLocationService.ACTION_STOP");
            context.startService(intent);
        }
    }
    /**
     * In each stream, concat lets the cached items arrive before the network ones. On a refresh
     * the cache is skipped, and a failed cache read turns into an empty stream. News takes at most
     * one item from each source, and program items take at most five unfinished items from each,
     * so up to ten reach the adapter. Because materialize turns a network error into a value
     * followed by completion, errors go to onError through dematerialize. prune and refreshed then
     * run on completion in both the success and the failure case.
     */
    @Override
    protected void load(boolean isRefresh) {
        super.load(isRefresh);

        // Population of adapter using reactive pattern with RXJava

        // News Items
        Observable.concat(
                isRefresh
                        ? Observable.empty()
                        : NewsItem.all().onErrorResumeNext(Observable.empty()).take(1),
                UnivercityApiHelper
                    .store(newsService.all())
                    .flatMap(news -> Observable.from(news))
                    .take(1))
                .filter(item -> item != null)
                .materialize()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(
                    material -> dematerializeNewsItem(material),
                    t -> Timber.e(t, "[now] %s", t));

        // Program Items
        Observable
                .concat(
                        isRefresh
                                ? Observable.empty()
                                : ProgramItem.all()
                                            .onErrorResumeNext(Observable.empty())
                                            .filter(p -> !p.hasEnded())
                                            .take(5),
                        UnivercityApiHelper
                                .store(programService.all())
                                .flatMap(programs -> Observable.from(programs))
                                .flatMap(program -> program.programItems())
                                .filter(p -> !p.hasEnded())
                                .take(5))
                .filter(pi -> pi != null)
                .materialize()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doOnCompleted(adapter::prune)
                .subscribe(
                        material -> dematerializeProgramItem(material),
                        t -> {
                            onError(t);
                            refreshed();
                        },
                        () -> refreshed());

        // An empty group id in the last stored token means nobody is signed in, so a login card is
        // added in place of the score.
        SharedPreferences preferences = UnivercityApplication.preferences(getActivity());
        TokenContainer tokenContainer = TokenContainer.getLast(preferences);

        if(TextUtils.isEmpty(tokenContainer.groupId)) {
            // We aren't logged in as a user...
            adapter.add(new LoginComponent.Cardable());

        } else {
            // We must already be logged in
            AppUser appUser = new AppUser();
            // Rebuilds the user from the stored token, so a returning user skips the login card.
            appUser.accessToken = tokenContainer.token;
            appUser.groupIdentifier = tokenContainer.groupId;
            appUser.identifier = tokenContainer.userId;

            authenticated(appUser);
        }
    }

    /**
     * Value notifications are added to the list and error notifications go to onError. Completion
     * notifications are ignored here.
     */
    final void dematerializeNewsItem(Notification<NewsItem> material) {
        if(material.hasValue())
            add(material.getValue());
        else if(material.hasThrowable())
            onError(material.getThrowable());

    }
    /**
     * Handles program items the same way the news version handles news items.
     */
    final void dematerializeProgramItem(Notification<ProgramItem> material) {
        if(material.hasValue())
            add(material.getValue());
        else if(material.hasThrowable())
            onError(material.getThrowable());
    }

    /**
     * Only a NetworkException raises a snackbar, and only while the fragment is attached and has a
     * view. Every other error is dropped silently.
     */
    final void onError(Throwable t) {
        View v = getView();

        if (t instanceof NetworkException && isAdded() && !isDetached() && v != null) {
            Snackbar.make(v, R.string.error_not_connected, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Each add fetches the adapter again through getAdapter and skips the item if it is null,
     * which can happen once the fragment has no activity and no adapter was ever made.
     */
    private void add(NewsItem newsItem) {
        NowAdapter adapter = getAdapter(getActivity());
        if(adapter != null) adapter.add(newsItem);
    }
    private void add(AppGroup.Score score) {
        NowAdapter adapter = getAdapter(getActivity());
        if(adapter != null) adapter.add(score);
    }
    private void add(ProgramItem programItem) {
        NowAdapter adapter = getAdapter(getActivity());
        if(adapter != null) adapter.add(programItem);
    }

    /**
     * Creates or reuses the adapter and calls notifyDataSetChanged, so items already held, for
     * example restored ones, appear in the new view. It also creates the services that load
     * depends on.
     */
    @Override
    public void setupRecyclerView(RecyclerView recyclerView) {

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        NowAdapter adapter = getAdapter(getActivity().getApplicationContext());
        if(adapter != null) adapter.notifyDataSetChanged();

        recyclerView.setAdapter(adapter);
        UnivercityApi api = UnivercityApplication.service(getActivity());

        programService = api.create(ProgramService.class);
        newsService = api.create(NewsService.class);
        authService = api.create(AuthService.class);

    }

    /**
     * The adapter is released, and the fragment is handed to the leak watcher, only while an
     * activity is still available.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Context context = getActivity();
        if(context != null) {
            NowAdapter adapter = getAdapter(context);
            if(adapter != null) {
                adapter.onDestroy();
            }
            UnivercityApplication.refWatcher(context).watch(this);
        }
    }

    /**
     * Stores the adapter state under the key that onViewStateRestored reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NowAdapter adapter = getAdapter(getActivity());
        if(adapter != null)
        {
            outState.putParcelable("state_adapter", adapter.saveInstanceState());
        }
    }

    /**
     * Called from both the completion path and the error path of the program item stream in load.
     */
    @Override
    protected void refreshed() {
        super.refreshed();
    }

}
