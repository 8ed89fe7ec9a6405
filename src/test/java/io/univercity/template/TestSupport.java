package io.univercity.template;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.univercity.api.auth.AppUser;
import io.univercity.api.auth.AuthService;
import io.univercity.api.auth.TokenContainer;
import io.univercity.stub.StubApiServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the app's tests: the stub API server at the port R.string.api_base_url names, a wait
 * that runs the main looper while background work finishes, a login and the views' texts.
 */
public final class TestSupport {
    private static StubApiServer server;

    private TestSupport() {
    }

    public static synchronized StubApiServer server() throws IOException {
        if (server == null) {
            server = StubApiServer.start(StubApiServer.DEFAULT_PORT);
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds; fails after thirty seconds.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Logs the user in through the server, as LoginComponentPresenter keeps the result.
     */
    public static AppUser login(Context context, String query) throws Exception {
        AuthService auth = UnivercityApplication.service(context).create(AuthService.class);
        auth.register(query).toBlocking().single();
        AppUser user = auth.confirm(query, server().lastCode(query)).toBlocking().single();
        TokenContainer container = new TokenContainer(user.accessToken, user.identifier, user.groupIdentifier);
        container.save(UnivercityApplication.preferences(context));
        UnivercityApplication.service(context).setAccessToken(container);
        return user;
    }

    /** The texts of the shown TextViews under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** The first shown view of the type under the view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
