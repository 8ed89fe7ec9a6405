/*
 * Shows a scanned task's HTML content in a web view, with the task title on the hosting activity.
 * newInstance stores the Scannable in the fragment arguments. onCreate points the web view's base
 * URL at the API base URL. On first creation, onActivityCreated reads the model back from the
 * arguments and onLoad sets the title and content. Loading errors are only logged.
 */
package io.univercity.template.game;

import android.graphics.Color;
import android.os.Bundle;

import io.univercity.api.app.Scannable;
import io.univercity.template.R;
import io.univercity.template.ToolbarProvider;
import io.univercity.template.webkit.WebViewSupportFragment;

import rx.Subscription;

import timber.log.Timber;

public class ScannableItemFragment extends WebViewSupportFragment {
    /**
     * The model holds the task currently shown and is set in onLoad.
     */
    private Scannable model;

    public ScannableItemFragment() {
    }

    public static ScannableItemFragment newInstance(Scannable model) {
        ScannableItemFragment fragment = new ScannableItemFragment();
        Bundle arguments = new Bundle();
        // The argument key matches the one loadItem reads back.
        arguments.putParcelable("extra_model", model);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base URL is set in onCreate, before any content is loaded in onActivityCreated, so
        // relative links in the content resolve against the API.
        setBaseUrl(getString(R.string.api_base_url));
    }

    @Override
    protected int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    protected void onError(Throwable throwable) {
        Timber.e(throwable, "[game] while loading %s", throwable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The item is loaded only on first creation; after a recreation with saved state this
        // fragment does not call loadItem again.
        if (savedInstanceState == null) {
            loadItem();
        }
    }

    private Subscription subscription;

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    private void loadItem() {
        Scannable model = getArguments().getParcelable("extra_model");
        onLoad(model);
    }

    private void onLoad(Scannable model) {
        this.model = model;

        // The title is set only when the hosting activity provides a toolbar. This runs before the
        // activity puts its own title on the toolbar, so it goes through the activity's title.
        if (this.getActivity() instanceof ToolbarProvider) {
            getActivity().setTitle(model.taskTitle);
        }

        // model.content is passed straight to the web view setup in the superclass.
        this.setData(model.content);
    }
}
