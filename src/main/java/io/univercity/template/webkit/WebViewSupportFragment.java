/*
 * Base RxFragment that hosts a WebView and renders HTML strings in it, with URL routing and
 * cache-then-network loading. A subclass must call setBaseUrl before onCreateView, because that
 * method builds the WebView, wires the chrome and page clients, and creates the URL interceptor
 * from the base URL's host. The chrome client forwards progress to the activity and sends console
 * messages to Timber. The page client passes link navigation to interceptUrl. load() merges a
 * cached source and a stored network source into materialized notifications on the main thread,
 * bound to the lifecycle, and the subclass renders results through setData. The identifier lives
 * in the arguments bundle set by withIdentifier.
 */
package io.univercity.template.webkit;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.trello.rxlifecycle.components.support.RxFragment;

import io.univercity.api.UnivercityApiHelper;
import io.univercity.api.persist.PostProcessable;
import io.univercity.api.persist.Storable;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.persist.exceptions.NotFoundException;
import io.univercity.template.R;
import io.univercity.template.UnivercityApplication;
import io.univercity.template.deeplinking.InterceptingRouter;
import io.univercity.template.deeplinking.InterceptingRouterImpl;

import rx.Notification;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

public class WebViewSupportFragment extends RxFragment {
    /**
     * Replaces any existing arguments with a fresh bundle. getIdentifier and setIdentifier depend
     * on this bundle being present.
     */
    protected static <T extends Fragment> T withIdentifier(T result, String identifier) {
        Bundle b = new Bundle();
        b.putString("extra_identifier", identifier);
        result.setArguments(b);
        return result;
    }

    private WebView mWebView;
    /**
     * True from onCreateView until onDestroyView. In between, getWebView returns null even though
     * mWebView still exists until onDestroy.
     */
    private boolean mIsWebViewAvailable;
    private InterceptingRouter interceptor;
    private String baseUrl;

    /**
     * Called to instantiate the view. Creates and returns the WebView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // onDestroyView keeps the old WebView, so a recreated view has to destroy it here before
        // replacing it.
        if (mWebView != null) {
            mWebView.destroy();
        }

        mWebView = new NestedWebView(getActivity());
        mWebView.setBackgroundColor(getBackgroundColor());

        // force software rendering
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setLayerType exists only from API 11, so older versions skip this step.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setupWebChromeClient();
        setupWebViewClient();
        // Throws IllegalStateException unless setBaseUrl has already run, as ProgramItemFragment
        // does in onCreate.
        setupInterceptor();

        mIsWebViewAvailable = true;
        return mWebView;
    }

    /**
     * Subclasses override this to change the page background. White is the default.
     */
    protected @ColorInt int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void setupWebChromeClient() {
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                // The progress meter will automatically disappear when we reach 100%
                WebViewSupportFragment.this.onProgressChanged(progress);
            }

            // Known levels are logged at the matching Timber level and reported as handled. Any
            // other level returns false, so the WebView handles that message itself.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
                boolean handled = true;
                switch (messageLevel) {
                    case ERROR:
                        Timber.e("[webview] [%s:%s] %s", consoleMessage.sourceId(), consoleMessage.lineNumber(),
                            consoleMessage.message());
                        break;
                    case WARNING:
                        Timber.w("[webview] [%s:%s] %s", consoleMessage.sourceId(), consoleMessage.lineNumber(),
                            consoleMessage.message());
                        break;
                    case TIP:
                        Timber.i("[webview] [%s:%s] %s", consoleMessage.sourceId(), consoleMessage.lineNumber(),
                            consoleMessage.message());
                        break;
                    case LOG:
                    case DEBUG:
                        Timber.d("[webview] [%s:%s] %s", consoleMessage.sourceId(), consoleMessage.lineNumber(),
                            consoleMessage.message());
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        });
    }

    protected void setupWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.setProgress(Window.PROGRESS_END);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Timber.v("[route] should intercept %s", url);
                return interceptUrl(url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Timber.v("[route] onLoad %s", url);
            }
        });
    }

    protected void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    protected void setupInterceptor() {
        if (baseUrl == null)
            throw new IllegalStateException("Set baseUrl before onCreateView");

        // The interceptor receives only the host of the base URL. The scheme and path play no part
        // in its setup.
        interceptor = new InterceptingRouterImpl(Uri.parse(baseUrl).getHost());
    }

    /**
     * WebView progress runs from 0 to 100 and Activity progress from 0 to 10000, so 42 becomes
     * 4200.
     */
    protected void onProgressChanged(int percentage) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.setProgress(percentage * 100);
    }

    protected boolean interceptUrl(String url) {
        return interceptor.intercept(getActivity(), url);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming are forwarded so that the WebView stops its extra processing while
        // the fragment is hidden.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // This makes getWebView return null, so later setData calls are dropped. The WebView
        // itself is destroyed in onDestroy or in the next onCreateView.
        mIsWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Nulling the field after destroy keeps a later onCreateView from destroying it a second
        // time.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();

        // Passes the destroyed fragment to the application's ref watcher.
        UnivercityApplication.refWatcher(getActivity()).watch(this);
    }

    /**
     * Gets the WebView, or null when it is not available.
     */
    public WebView getWebView() {
        return mIsWebViewAvailable ? mWebView : null;
    }

    /**
     * Content is loaded against baseUrl so relative links and resources resolve against it. The
     * call does nothing while the view is unavailable.
     */
    protected void setData(String data) {
        WebView webView = getWebView();
        if (webView != null)
            webView.loadDataWithBaseURL(baseUrl, data, getMimeType(), getEncoding(), null);
    }

    /**
     * Subclasses can override the encoding and MIME type passed to loadDataWithBaseURL.
     */
    protected String getEncoding() {
        return "UTF-8";
    }

    protected String getMimeType() {
        return "text/html";
    }

    protected String getIdentifier() {
        // Returns null when no identifier was stored.
        return getArguments().getString("extra_identifier", null);
    }

    protected void setIdentifier(String identifier) {
        getArguments().putString("extra_identifier", identifier);
    }

    /**
     * Emits cached items first, then the fresh ones after they are stored. concat subscribes to
     * the fresh source only once the cached one completes, so a cached error (nothing stored yet)
     * ends the cached source quietly and the network is still asked. materialize turns a fresh
     * error into a notification followed by completion.
     */
    protected <T extends PostProcessable<T> & Parcelable & Storable>
    Observable<Notification<T>> load(
        Func1<String, Observable<T>> cachedFetch,
        Func1<String, Observable<T>> lazyFresh
    ) {
        // The identifier is read once and passed to both fetch functions.
        String identifier = getIdentifier();

        if (cachedFetch == null)
            throw new IllegalArgumentException("cachedFetch is null");
        if (lazyFresh == null)
            throw new IllegalArgumentException("lazyFresh is null");

        Observable<T> cached = cachedFetch.call(identifier).onErrorResumeNext(Observable.<T>empty());
        Observable<T> fresh = lazyFresh.call(identifier);

        // observeOn moves delivery to the main thread, where subscribers such as onLoad touch
        // views. bindToLifecycle ends the stream at the lifecycle event that matches the point
        // where it was subscribed.
        return Observable.concat(cached, UnivercityApiHelper.store(fresh))
            .materialize()
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle());
    }

    /**
     * Every error is logged. A not-found error also shows a short snackbar, but only while the
     * fragment is added and not detached, because the snackbar needs the fragment's view.
     */
    protected void onError(Throwable throwable) {
        Timber.e(throwable, "[information] while loading %s", throwable);
        if (throwable instanceof NotFoundException) {
            if (isAdded() && !isDetached()) {
                View view = getView();
                assert view != null;
                Snackbar.make(view, R.string.error_not_found, Snackbar.LENGTH_SHORT)
                    .show();
            }
        } else if (throwable instanceof NetworkException) {
            // noop
        }
    }
}
