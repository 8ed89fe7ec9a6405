/*
 * Runs a two-step login: the user first enters a login query and registers, then enters a
 * confirmation code and confirms. isConfirming selects the step, and lastLoginQuery carries the
 * query from the first step into the confirm request along with the code. Requests go through the
 * Callbacks and are observed on the main thread until the view detaches. On success the token is
 * saved and the AuthenticatedCallback is notified. Both fields are kept across saved and restored
 * view state, and the nested Cardable describes the login card.
 */
package io.univercity.template.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jakewharton.rxbinding.view.RxView;

import io.univercity.api.auth.AppUser;
import io.univercity.api.auth.RegisterSuccess;
import io.univercity.api.auth.TokenContainer;
import io.univercity.template.R;
import io.univercity.template.UnivercityApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class LoginComponent extends LinearLayout {

    @Bind(android.R.id.title)
    TextView title;

    @Bind(android.R.id.text1)
    TextView body;
    /**
     * This field is not bound by ButterKnife; it is found by R.id.action_area after inflation and
     * hidden once the user is confirmed.
     */
    ViewGroup actionArea;

    @Bind(android.R.id.input)
    EditText queryInput;

    @Bind(android.R.id.primary)
    Button confirmButton;

    @Bind(android.R.id.progress)
    ProgressBar progressBar;

    @Bind(android.R.id.inputArea)
    TextInputLayout queryInputLayout;

    /**
     * False during registration; true once registration has succeeded and a confirmation code is
     * expected.
     */
    boolean isConfirming;
    String lastLoginQuery;
    private Callbacks componentCallbacks;
    private AuthenticatedCallback callback;

    public LoginComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
        actionArea = ButterKnife.findById(this, R.id.action_area);
    }

    @OnClick(android.R.id.primary)
    public void onRegisterOrConfirm(View view) {
        // Any error shown by the previous attempt is cleared before a new request is sent.
        queryInputLayout.setErrorEnabled(false);
        showProgressBar();

        if (isConfirming)
            onConfirm();
        else
            onRegister();
    }

    private String getQuery() {
        return queryInput.getText().toString();
    }

    private void onRegister() {
        // Nothing is sent until setCallbacks has supplied the callbacks.
        if (componentCallbacks != null) {
            showProgressBar();
            // Kept so that a failed registration can put the query back into the input.
            lastLoginQuery = getQuery();

            componentCallbacks
                    .register(getQuery())
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(RxView.detaches(this))
                    .subscribe(
                            registerSuccess -> {
                                onRegistered(registerSuccess);
                            },
                            throwable -> {
                                onRegistrationError(throwable);
                            });
        }
    }

    /**
     * A failed registration returns to the query step, puts lastLoginQuery back into the input,
     * and shows the error's localized message under the field.
     */
    final void onRegistrationError(Throwable throwable) {
        Timber.e(throwable, "[login] %s", throwable);
        onCancelRegistration();
        hideProgressBar();

        queryInputLayout.setErrorEnabled(true);
        queryInputLayout.setError(throwable.getLocalizedMessage());

        Snackbar.make(this, "What", Snackbar.LENGTH_SHORT).show();
    }

    final void onRegistered(RegisterSuccess registerSuccess) {
        Snackbar.make(this, registerSuccess.getMessage(), Snackbar.LENGTH_SHORT).show();

        onRegistered();
    }

    /**
     * Switches to the confirmation step. The hint and button text change, the submitted query is
     * kept in lastLoginQuery, and the input is cleared so the code can be typed.
     */
    private void onRegistered() {
        hideProgressBar();

        isConfirming = true;
        queryInputLayout.setHint(getResources().getString(R.string.hint_confirmation_code));
        confirmButton.setText(R.string.action_confirm);
        lastLoginQuery = getQuery();
        queryInput.setText("");
    }

    private void onConfirm() {
        if (componentCallbacks != null) {
            showProgressBar();

            // The query remembered from registration is sent together with the code now in the
            // input.
            componentCallbacks
                    .confirm(lastLoginQuery, getQuery())
                    .observeOn(AndroidSchedulers.mainThread())
                    .takeUntil(RxView.detaches(this))
                    .subscribe(
                            appUser -> {
                                onConfirmed(appUser);
                            },
                            throwable -> {
                                onConfirmationError(throwable);
                            });
        }
    }

    /**
     * Unlike a registration error, the view stays in the confirmation step, so another code can be
     * tried.
     */
    final void onConfirmationError(Throwable throwable) {
        Timber.e(throwable, "[login] %s", throwable);
        hideProgressBar();

        queryInputLayout.setErrorEnabled(true);
        queryInputLayout.setError(throwable.getLocalizedMessage());
    }

    /**
     * The token is written to the application preferences before the callback runs, and the action
     * area stays hidden from then on.
     */
    final void onConfirmed(AppUser appUser) {
        hideProgressBar();

        actionArea.setVisibility(GONE);

        /** Persist identity */
        new TokenContainer(appUser.accessToken, appUser.identifier, appUser.groupIdentifier)
                .save(UnivercityApplication.preferences(getContext()));

        if (callback != null)
            callback.authenticated(appUser);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Returns to the query step and puts the last submitted query back into the input.
     */
    private void onCancelRegistration() {
        isConfirming = false;
        queryInputLayout.setHint(getResources().getString(R.string.hint_login_query));
        confirmButton.setText(R.string.action_register);
        queryInput.setText(lastLoginQuery);
    }

    private void showProgressBar() {
        progressBar.setVisibility(VISIBLE);

        // Cancelling first stops a running hide animation from overriding this one.
        progressBar.animate().cancel();
        progressBar.animate()
                .scaleY(1)
                .alpha(1)
                .setDuration(250)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * The bar stays VISIBLE; it is only faded to alpha 0 and squashed to 10% of its height over
     * 250 ms.
     */
    private void hideProgressBar() {
        progressBar.animate().cancel();
        progressBar.animate()
                .scaleY(.1f)
                .alpha(0)
                .setDuration(250)
                .setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Wraps the parent's state together with the step flag and the remembered query, under
        // fixed keys that onRestoreInstanceState reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("state_parent", super.onSaveInstanceState());

        bundle.putBoolean("state_is_confirming", isConfirming);
        bundle.putString("state_last_query", lastLoginQuery);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by onSaveInstanceState goes to the parent unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
        } else {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("state_parent"));

            isConfirming = bundle.getBoolean("state_is_confirming");
            lastLoginQuery = bundle.getString("state_last_query");

            // Reapplies the step's hint, button text and input contents, since only the two fields
            // were restored.
            if (isConfirming) {
                onRegistered();
                // onRegistered read the query from the input; the saved one stands.
                lastLoginQuery = bundle.getString("state_last_query");
            } else
                onCancelRegistration();
        }
    }

    /**
     * The bound requires one object that implements both interfaces, such as
     * LoginComponentPresenter, and that object fills both fields.
     */
    public <T extends AuthenticatedCallback & Callbacks> void setCallbacks(T callbacks) {
        this.callback = callbacks;
        this.componentCallbacks = callbacks;
    }

    interface Callbacks {
        /**
         * API call to register with query
         *
         * @param value login query
         */
        Observable<RegisterSuccess> register(String value);

        /**
         * API call to confirm register with token.
         * @param query original login query
         * @param value confirmation code
         */
        Observable<AppUser> confirm(String query, String value);
    }

    /**
     * Describes the login card. The identifier is always login, the created and updated times are
     * both the construction time, and the card is never dirty.
     */
    public static class Cardable implements io.univercity.api.persist.Cardable {
        private final String createdAt;

        public Cardable() {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // The time is in UTC, to the minute, with a literal Z suffix; Locale.US keeps the
            // digits ASCII whatever the device locale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);
            df.setTimeZone(tz);

            this.createdAt = df.format(new Date());        }

            @Override
            public String getIdentifier() {
                return "login";
            }

    @Override
    public String getCreatedAt() {
        return createdAt;
    }

    @Override
    public String getUpdatedAt() {
        return getCreatedAt();
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only createdAt is written to the parcel.
        dest.writeString(createdAt);
    }

    @Override
    public int hashCode() {
        // All LoginComponent.Cardable instances are equal whatever their createdAt, and they share
        // one hash taken from the class's simple name.
        return Cardable.class.getSimpleName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cardable;
    }
}
}
