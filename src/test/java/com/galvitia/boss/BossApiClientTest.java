/*
 * Drives BossApiClient directly against the scripted server to pin down when it stores, keeps and
 * drops the session cookie and restore token, and when a response counts as ok. Each test queues
 * answers in the order the client asks for them, then checks what the client kept.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session rules that the screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BossApiClientTest extends BossApiTestBase {
    private final BossApiClient client = new BossApiClient(RuntimeEnvironment.getApplication());

    @Test
    public void keepsTheBossSessionCookieAndDropsSessionOnMaxAgeZero() throws Exception {
        // Two cookies arrive: only the boss_session pair is kept, without its attributes, and the
        // restore token comes from the session body.
        server.enqueue(answer(200, SESSION).addHeader("Set-Cookie", "theme=dark; Path=/")
            .addHeader("Set-Cookie", "boss_session=abc; Path=/; HttpOnly; Max-Age=60"));
        client.autoLogin();
        assertEquals("boss_session=abc", client.getSessionCookie());
        assertEquals("token-2", client.getRestoreToken());

        // An empty boss_session with Max-Age=0 clears both the cookie and the restore token to
        // empty strings.
        server.enqueue(answer(200, "{\"ok\":true}").addHeader("Set-Cookie", "boss_session=; Path=/; Max-Age=0"));
        client.getSession();
        assertEquals("", client.getSessionCookie());
        assertEquals("", client.getRestoreToken());
    }

    @Test
    public void unauthorizedDropsSessionOnlyOnLoginAndRestore() throws Exception {
        storeSession("boss_session=dead", "token-1");
        server.enqueue(answer(401, REFUSED));
        assertEquals(401, client.getSession().statusCode);
        server.enqueue(answer(401, REFUSED));
        // The 503 sits behind the devices 401, so any further call made there gets BUSY rather
        // than 401; either way the stored cookie and token must survive.
        server.enqueue(answer(503, "{\"ok\":false,\"message\":\"BUSY\"}"));
        assertEquals(401, client.getDevices().statusCode);
        assertEquals("boss_session=dead", client.getSessionCookie());
        assertEquals("token-1", client.getRestoreToken());

        server.enqueue(answer(401, REFUSED));
        assertFalse(client.restoreSession().ok());
        assertFalse(client.hasSessionHints());

        // Stored again because the refused restore above emptied it.
        storeSession("boss_session=dead", "token-1");
        server.enqueue(answer(401, REFUSED));
        assertEquals("SESSION_REQUIRED", client.autoLogin().message());
        assertFalse(client.hasSessionHints());
    }

    @Test
    public void okNeedsSuccessStatusAndOkTrue() throws Exception {
        assertTrue(new BossApiClient.ApiResponse(200, new JSONObject("{\"ok\":true}")).ok());
        assertFalse(new BossApiClient.ApiResponse(200, new JSONObject("{\"ok\":false}")).ok());
        assertFalse(new BossApiClient.ApiResponse(200, new JSONObject()).ok());
        // Status 500 fails even with ok true, and a body with no ok key counts as false.
        assertFalse(new BossApiClient.ApiResponse(500, new JSONObject("{\"ok\":true}")).ok());
    }
}
