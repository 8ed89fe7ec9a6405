package io.univercity.template;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.univercity.stub.StubApiServer;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Shared by the app's tests: the stub API server at the port R.string.api_base_url names, and a
 * wait that runs the main looper while background work finishes.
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
}
