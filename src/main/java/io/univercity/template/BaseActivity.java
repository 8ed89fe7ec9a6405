/*
 * Base activity that sets the subclass's layout, binds its views, installs the toolbar as the
 * action bar and, when Google Play services are available, starts the registration service. While
 * resumed, it listens for the local "registrationComplete" broadcast and subscribes to two
 * application-wide publishers. Published intents are started as activities, and published snackbar
 * builders are shown against a root view. The receiver is created in onCreate, registered in
 * onResume and unregistered in onPause, so that order of calls must hold.
 */
package io.univercity.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import io.univercity.template.gcm.RegistrationIntentService;
import io.univercity.template.rx.SnackbarBuildAction;

import timber.log.Timber;

public abstract class BaseActivity extends RxAppCompatActivity implements ToolbarProvider {

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private Toolbar toolbar;

    protected abstract int getContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife binds, because binding and the toolbar lookup
        // search the current content view.
        setContentView(getContentViewId());
        ButterKnife.bind(this);

        toolbar = ButterKnife.findById(this, R.id.toolbar);
        setSupportActionBar(toolbar);

        setupGcm();
    }

    private void setupGcm() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("sentTokenToServer", false);
            }
        };

        // The service starts only when the check passes; any failure leaves the token unregistered
        // for this creation.
        if (checkPlayServices()) {
            final Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play services dialog with
     * request code 9000, unless the activity is finishing. Any other error logs and finishes the
     * activity. Both failure paths return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (!isFinishing()) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            9000).show();
                }
            } else {
                Timber.i("[play-services] This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing here with bindToLifecycle ties each subscription to the resumed period, so
        // every resume makes fresh subscriptions and pause ends them.
        connectToPublishers();

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    private void connectToPublishers() {
        UnivercityApplication.intentPublisher(this).asObservable()
                .compose(bindToLifecycle())
                .subscribe(this::onIntentPublished, this::onIntentError);

        UnivercityApplication.snackbarBuilderPublisher(this).asObservable()
                .compose(bindToLifecycle())
                .subscribe(this::onSnackbarBuilderPublished, this::onSnackbarError);
    }

    /**
     * The action builds its snackbar on the view from getSnackBarRootView; a null result means
     * nothing is shown.
     */
    final void onSnackbarBuilderPublished(SnackbarBuildAction snackbarBuildAction) {
        Snackbar snackbar = snackbarBuildAction.call(getSnackBarRootView());
        if (snackbar == null) {
            return;
        }
        snackbar.show();
    }

    /**
     * Subclasses can override this to anchor snackbars to a more specific view than the window's
     * root.
     */
    protected View getSnackBarRootView() {
        return getWindow().getDecorView().getRootView();
    }

    protected void onIntentPublished(Intent intent) {
        startActivity(intent);
    }

    protected void onIntentError(Throwable throwable) {
        Timber.e(throwable, "[intent-publisher] %s", throwable);
    }

    protected void onSnackbarError(Throwable throwable) {
        Timber.e(throwable, "[snackbar-publisher] %s", throwable);
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
