/*
 * Tests the client built by UnivercityApiHelper against a local HttpServer that records the last
 * request's headers. The server answers /status/N with status N and an XML error body, or "not
 * xml" for 200, and /json with a snake_case JSON body. With these the tests check request headers,
 * token persistence across client instances, the mapping of HTTP and connection failures to
 * exception types, and the token-free JSON client. setUp prepares storage and starts a fresh
 * server for each test; tearDown stops it.
 */
package io.univercity.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import io.univercity.api.auth.TokenContainer;
import io.univercity.api.news.NewsItem;
import io.univercity.api.persist.NotConnectedException;
import io.univercity.api.persist.UnivercityStorage;
import io.univercity.api.persist.exceptions.ConversionException;
import io.univercity.api.persist.exceptions.NetworkException;
import io.univercity.api.persist.exceptions.NotAuthorizedException;
import io.univercity.api.persist.exceptions.NotFoundException;
import io.univercity.api.persist.exceptions.ServerErrorException;
import io.univercity.api.persist.exceptions.UnivercityException;
import io.univercity.api.persist.exceptions.UnknownException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit.http.GET;
import retrofit.http.Path;
import rx.Observable;

/** A2, A3 and A4: headers, token keeping, error mapping and the third-party client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientTest {
    /** Answers /status/N with status N and an error body, /json with a snake_case body. */
    interface Probe {
        @GET("/status/{code}")
        Observable<NewsItem> status(@Path("code") int code);

        @GET("/json")
        Observable<Named> json();
    }

    /**
     * The field is camelCase while the JSON key is group_identifier. The json test passes only if
     * the client maps snake_case names to fields.
     */
    static class Named {
        String groupIdentifier;
    }

    private HttpServer server;
    private Headers lastHeaders;
    private String endpoint;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        UnivercityStorage.setupDatabase(context);
        // Port 0 lets the system pick a free port, and endpoint is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            String path = exchange.getRequestURI().getPath();
            // "/status/" is eight characters long, so /status/404 gives 404. Any other path gets
            // 200.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            // "not xml" cannot be read as a NewsItem, which produces the ConversionException case.
            // Error bodies carry "told N", so the tests can check that the server message reaches
            // the exception.
            String body = path.equals("/json") ? "{\"group_identifier\":\"g1\"}"
                    : status == 200 ? "not xml" : "<error><message>told " + status + "</message></error>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        endpoint = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Probe authenticated() {
        return UnivercityApiHelper.create(context, endpoint, "id", "secret").create(Probe.class);
    }

    /**
     * Returns the RuntimeException thrown while blocking for the single result. If the call emits
     * a value instead, the test fails with "no error".
     */
    private static Throwable failure(Observable<?> call) {
        try {
            call.toBlocking().single();
        } catch (RuntimeException e) {
            return e;
        }
        throw new AssertionError("no error");
    }

    @Test
    public void tokenHeaderFollowsLoginAcrossRestartsUntilLogout() {
        UnivercityApi api = UnivercityApiHelper.create(context, endpoint, "id", "secret");
        // The 404 still reaches the server, which is all this step needs to capture the headers.
        failure(api.create(Probe.class).status(404));
        assertEquals("application/xml", lastHeaders.getFirst("Accept"));
        assertNull(lastHeaders.getFirst("Univercity-Access-Token"));

        api.setAccessToken(new TokenContainer("t1", "u1", "g1"));
        failure(api.create(Probe.class).status(404));
        assertEquals("t1", lastHeaders.getFirst("Univercity-Access-Token"));

        // A fresh client from the same context reports the user, so the token outlives the
        // instance that received it.
        UnivercityApi restarted = UnivercityApiHelper.create(context, endpoint, "id", "secret");
        assertTrue(restarted.isLoggedIn());
        assertEquals("u1", restarted.getAuthenticatedUserId());

        restarted.logout();
        failure(restarted.create(Probe.class).status(404));
        assertNull(lastHeaders.getFirst("Univercity-Access-Token"));
        // After logout, a fresh client is not logged in either, so logout clears the kept token
        // and not just the header.
        assertFalse(UnivercityApiHelper.create(context, endpoint, "id", "secret").isLoggedIn());
    }

    @Test
    public void offlineRequestsFailWithNotConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline. lastHeaders staying null shows that
        // no request reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Throwable error = failure(authenticated().status(200));
        assertTrue(error instanceof NetworkException);
        assertTrue(error.getCause().getCause() instanceof NotConnectedException);
        assertNull(lastHeaders);
    }

    @Test
    public void statusesMapToExceptionsCarryingTheServerMessage() {
        // 403 maps to NotFoundException just as 404 does. 418 covers a status with no dedicated
        // mapping.
        Object[][] cases = {
                {401, NotAuthorizedException.class}, {403, NotFoundException.class}, {404, NotFoundException.class},
                {500, ServerErrorException.class}, {418, UnknownException.class}};
        for (Object[] c : cases) {
            Throwable error = failure(authenticated().status((Integer) c[0]));
            assertEquals(c[1], error.getClass());
            assertEquals("told " + c[0], error.getMessage());
        }
        assertTrue(failure(authenticated().status(200)) instanceof ConversionException);
        // Once the server is stopped the connection itself fails, giving a NetworkException for
        // which hasResult is false.
        server.stop(0);
        Throwable down = failure(authenticated().status(200));
        assertTrue(down instanceof NetworkException);
        assertFalse(((UnivercityException) down).hasResult());
    }

    @Test
    public void thirdPartyClientReadsSnakeCaseJsonWithoutToken() {
        // The token is first stored through an authenticated client. The missing header on the
        // third-party client's request shows that client does not send the kept token.
        UnivercityApiHelper.create(context, endpoint, "id", "secret").setAccessToken(new TokenContainer("t1", "u1", "g1"));
        UnivercityApi thirdParty = UnivercityApiHelper.create(endpoint);
        assertEquals("g1", thirdParty.create(Probe.class).json().toBlocking().single().groupIdentifier);
        assertNull(lastHeaders.getFirst("Univercity-Access-Token"));
        assertFalse(thirdParty.isLoggedIn());
    }
}
