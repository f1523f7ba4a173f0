/*
 * Starts a MockWebServer on the host and port of BuildConfig.BOSS_API_BASE_URL before each test
 * and shuts it down after, so the app's own requests reach it unchanged. Tests queue replies with
 * answer() and seed a stored session with storeSession().
 */
package com.galvitia.boss;

import android.content.Context;

import java.net.InetAddress;
import java.net.URI;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Answers the app from a scripted server at the base URL the test build compiles in. */
public abstract class BossApiTestBase {
    /**
     * Its restoreToken, token-2, differs from the token-1 that tests store, which shows when a
     * token was taken from a response.
     */
    static final String SESSION = "{\"ok\":true,\"session\":{\"account\":\"13800000000\","
        + "\"displayName\":\"演示管理员\",\"restoreToken\":\"token-2\",\"expiresAt\":\"2027-01-16T00:00:00Z\"}}";
    static final String REFUSED = "{\"ok\":false,\"message\":\"SESSION_REQUIRED\"}";

    final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        URI base = URI.create(BuildConfig.BOSS_API_BASE_URL);
        server.start(InetAddress.getByName(base.getHost()), base.getPort());
        // A call the test did not script is answered 404 at once.
        ((QueueDispatcher) server.getDispatcher()).setFailFast(true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static MockResponse answer(int status, String json) {
        return new MockResponse().setResponseCode(status).setBody(json);
    }

    /**
     * Writes straight into the preferences file and keys the client reads, so a new client or
     * activity starts with this session.
     */
    static void storeSession(String cookie, String restoreToken) {
        RuntimeEnvironment.getApplication().getSharedPreferences("boss_native_client", Context.MODE_PRIVATE).edit()
            .putString("session_cookie", cookie).putString("restore_token", restoreToken).apply();
    }
}
