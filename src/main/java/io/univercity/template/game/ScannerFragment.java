/*
 * Shows the logged-in group's score as a card list and lets the user scan a code to open a task.
 * refresh reads the last stored token. Without both a user id and a group id it adds a login card;
 * otherwise it builds an AppUser and calls authenticated. authenticated also runs from the
 * adapter's login callback. It starts push registration, decides whether location tracking should
 * run, and subscribes to the group score. Each score is added to the adapter and kept in model for
 * state saving. The scan menu item launches an external scanner, and its result is fetched through
 * service.scan to open ScannableItemActivity.
 */
package io.univercity.template.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import io.univercity.api.app.AppGroup;
import io.univercity.api.auth.AppUser;
import io.univercity.api.auth.AuthService;
import io.univercity.api.auth.TokenContainer;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.persist.exceptions.NotFoundException;
import io.univercity.template.R;
import io.univercity.template.Refreshable;
import io.univercity.template.RefreshableRecyclerFragment;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.auth.LoginComponent;
import io.univercity.template.gcm.RegistrationIntentService;
import io.univercity.template.location.HandleLocationService;
import io.univercity.template.now.NowAdapter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ScannerFragment
        extends RefreshableRecyclerFragment
        implements Refreshable {

    /**
     * The request code lets onActivityResult tell the scanner's result apart from others.
     */
    private static final int REQUEST_SCAN = 1;

    /**
     * This is the latest score received. It is saved in onSaveInstanceState and added back to the
     * adapter after recreation, so the card shows before a new refresh finishes.
     */
    private AppGroup.Score model;
    private NowAdapter adapter;
    /**
     * The service is assigned in setupRecyclerView; scan, authenticated and
     * checkLocationManagement use it without a null check.
     */
    private AuthService service;
    /**
     * This is kept so that a new authenticated call can cancel the previous score request.
     */
    private Subscription lastSubscription;

    public static ScannerFragment newInstance() {
        ScannerFragment fragment = new ScannerFragment();
        Bundle arguments = new Bundle();

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void setupRecyclerView(RecyclerView recyclerView) {
        super.setupRecyclerView(recyclerView);

        final Context ctx = getActivity();

        recyclerView.setAdapter(getAdapter(ctx));
        // The adapter is created here through getAdapter, so later calls with a non-null context
        // return the same instance.
        service = UnivercityApplication.service(ctx).create(AuthService.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On first creation there is no saved score to restore, so the fragment refreshes at once.
        if (savedInstanceState == null) {
            refresh();
            return;
        }

        NowAdapter adapter = getAdapter(getActivity());

        if (adapter == null) {
            return;
        }

        // The saved model may be null when no score had arrived before the state was saved; the
        // next line checks for that.
        model = savedInstanceState.getParcelable("state_model");

        if (model != null) {
            adapter.add(model);
        }

        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, R.id.action_scan, Menu.NONE, R.string.action_scan);
    }

    /**
     * "Scan" asks the standard barcode scanner for a code; its answer reaches onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_scan) {
            // The scanner is reached through an implicit intent action, so its result arrives in
            // onActivityResult under REQUEST_SCAN.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan that has data is handled here; a cancelled scan or any other
        // request goes to the superclass.
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && data != null) {
            scan(data.getStringExtra("SCAN_RESULT"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The scanned code is the task's URL: its path, without ".xml", is fetched and the task opens.
     */
    final void scan(String code) {
        String path = Uri.parse(code).getPath().replaceFirst("^/", "").replaceFirst("\\.xml$", "");
        service.scan(path)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(scannable -> startActivity(ScannableItemActivity.createIntent(getActivity(), scannable)),
                        error -> {
                            View view = getView();
                            // A NotFoundException means the code matched no task and shows a short
                            // not-found message. Any other error goes through onError, which also
                            // ends the refresh state.
                            if (error instanceof NotFoundException && view != null) {
                                Snackbar.make(view, R.string.error_not_found, Snackbar.LENGTH_SHORT).show();
                            } else {
                                onError(error);
                            }
                        });
    }

    @Override
    public void refresh() {
        final NowAdapter adapter = getAdapter(getActivity());

        // With no adapter there is nothing to show, so only the refresh state is ended.
        if (adapter == null) {
            refreshed();
            return;
        }

        final TokenContainer container = TokenContainer.getLast(UnivercityApplication.preferences(getActivity()));

        // A usable login needs both the user id and the group id; without one a login card is shown
        // instead of a score.
        if (TextUtils.isEmpty(container.userId) || TextUtils.isEmpty(container.groupId)) {
            // No network call follows, so the refresh is ended right after the login card is
            // added.
            adapter.add(new LoginComponent.Cardable());
            refreshed();
        } else {
            AppUser user = new AppUser();
            // The user is rebuilt from the stored token fields alone; no request is made to check
            // it.
            user.accessToken = container.token;
            user.groupIdentifier = container.groupId;
            user.identifier = container.userId;
            authenticated(user);
        }
    }

    @Override
    protected void refreshed() {
        super.refreshed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null model is written when no score has arrived yet, and onActivityCreated skips null
        // on restore.
        outState.putParcelable("state_model", model);
    }

    public NowAdapter getAdapter(Context context) {
        // With no context this returns the existing adapter, which is null if none was created
        // yet; callers check for that.
        if (context == null) {
            return adapter;
        }

        if (adapter == null) {
            adapter = new NowAdapter(context,
                    UnivercityApplication.service(context),
                    UnivercityApplication.preferences(context),
                    UnivercityApplication.intentPublisher(context),
                    UnivercityApplication.snackbarBuilderPublisher(context),
                    this::authenticated);
        }

        return adapter;
    }

    final void authenticated(AppUser user) {
        Context ctx = getActivity();

        // getActivity is null once the fragment is detached; returning here avoids starting
        // services without a context.
        if (ctx == null) {
            return;
        }

        Intent registrationIntent = new Intent(ctx, RegistrationIntentService.class);
        // Push registration is started on every authentication, including every refresh with a
        // stored login.
        ctx.startService(registrationIntent);

        checkLocationManagement(user);

        // Cancelling the earlier request keeps an older score request from adding to the adapter
        // after a newer one.
        if (lastSubscription != null && !lastSubscription.isUnsubscribed()) {
            lastSubscription.unsubscribe();
        }

        lastSubscription = service.score(user.groupIdentifier)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(this::add, this::onError, this::refreshed);
    }

    final void add(AppGroup.Score score) {
        final NowAdapter adapter = getAdapter(getActivity());

        if (adapter == null) {
            return;
        }

        // The field is updated before the adapter so a state save right after still holds this
        // score.
        model = score;
        adapter.add(score);
    }

    private void checkLocationManagement(AppUser user) {
        SharedPreferences prefs = UnivercityApplication.preferences(getActivity());

        // 0 = unknown, 1 = leader, -1 = not a leader
        int isLeader = prefs.getInt("isLeader", 0);

        // Only the unknown state triggers a network lookup. The result is cached as 1 or -1, so
        // later authentications decide from preferences without a request.
        if (isLeader == 0) {
            service.user(user.identifier)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe((u) -> {
                        prefs.edit().putInt("isLeader", u.isLeader ? 1 : -1).apply();
                        if (u.isLeader) {
                            startLocationTracking();
                        } else {
                            stopLocationTracking();
                        }
                    }, this::onError);
        } else if (isLeader == 1) {
            startLocationTracking();
        } else {
            stopLocationTracking();
        }
    }

    final void onError(Throwable error) {
        View view = getView();

        // The not-connected message is shown only for network errors while the fragment is
        // attached and has a view. Other errors are not shown, but every error still ends the
        // refresh state.
        if (error instanceof NetworkException &&
                isAdded() && !isDetached() &&
                view != null) {
            Snackbar.make(view, R.string.error_not_connected, Snackbar.LENGTH_SHORT).show();
        }

        refreshed();
    }

    private void startLocationTracking() {
        Context ctx = getActivity();

        if (ctx == null) {
            return;
        }

        Intent intent = new Intent(ctx, HandleLocationService.class);
        // The same service class is started with the ACTION_START or ACTION_STOP action string to
        // turn tracking on or off.
        intent.setAction("HandleLocationService.ACTION_START");
        ctx.startService(intent);
    }

    private void stopLocationTracking() {
        Context ctx = getActivity();

        if (ctx == null) {
            return;
        }

        Intent intent = new Intent(ctx, HandleLocationService.class);
        intent.setAction("HandleLocationService.ACTION_STOP");
        ctx.startService(intent);
    }
}
