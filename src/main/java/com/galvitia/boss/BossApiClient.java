/*
 * Wraps a JSON-over-HTTP backend for the Android app and keeps the login state in private
 * SharedPreferences: the session cookie, a restore token, the account and a display name. Every
 * call funnels into request(), which sends the stored cookie, saves any boss_session cookie from
 * the reply, parses the body and copies identity fields from it into the preferences. Data
 * endpoints go through requestWithRestore(), which on a 401 calls restoreSession() and repeats the
 * request once. All calls do blocking network I/O on the calling thread.
 */
package com.galvitia.boss;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BossApiClient {
    private static final String PREFS_NAME = "boss_native_client";
    private static final String KEY_SESSION_COOKIE = "session_cookie";
    private static final String KEY_RESTORE_TOKEN = "restore_token";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * Paths are appended to this value with plain concatenation, so each path passed in starts
     * with "/".
     */
    private final String baseUrl = BuildConfig.BOSS_API_BASE_URL;
    private final SharedPreferences prefs;

    public BossApiClient(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only checks local storage; a stored cookie or token may already have expired on the server.
     */
    public boolean hasSessionHints() {
        return !getSessionCookie().isEmpty() || !getRestoreToken().isEmpty();
    }

    /**
     * The empty JSON object makes request() send a "{}" body with a JSON content type, and
     * keepSession=false means a 401 here wipes the stored cookie and restore token.
     */
    public ApiResponse autoLogin() throws IOException, JSONException {
        ApiResponse response = request("POST", "/api/auth/login", new JSONObject(), false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    public ApiResponse restoreSession() throws IOException, JSONException {
        // Answers locally with no network call; ok() is false for this response because the body
        // carries "ok": false.
        if (getRestoreToken().isEmpty()) {
            return ApiResponse.error(401, new JSONObject().put("ok", false).put("message", "NO_RESTORE_TOKEN"));
        }
        JSONObject body = new JSONObject();
        body.put("restoreToken", getRestoreToken());
        ApiResponse response = request("POST", "/api/auth/restore", body, false);
        if (response.ok()) {
            rememberIdentity(response.json);
        }
        return response;
    }

    public ApiResponse getSession() throws IOException, JSONException {
        // keepSession=true keeps stored credentials on a 401, and there is no restore-and-retry on
        // this path.
        return request("GET", "/api/auth/session", null, true);
    }

    public ApiResponse getConversations() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/conversations", null);
    }

    public ApiResponse getDevices() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/devices", null);
    }

    public ApiResponse getOtaStatus() throws IOException, JSONException {
        return requestWithRestore("GET", "/api/v1/user/ota", null);
    }

    public ApiResponse logout() throws IOException, JSONException {
        // The stored session is dropped whatever the server answered, also when the request throws.
        try {
            return request("POST", "/api/auth/logout", new JSONObject(), false);
        } finally {
            clearSession();
        }
    }

    public String getAccountLabel() {
        // These defaults are returned until a response has supplied an account or displayName.
        return prefs.getString(KEY_ACCOUNT, "00000000000");
    }

    public String getDisplayName() {
        return prefs.getString(KEY_DISPLAY_NAME, "Boss 超级管理员");
    }

    public String getRestoreToken() {
        return prefs.getString(KEY_RESTORE_TOKEN, "");
    }

    public String getSessionCookie() {
        return prefs.getString(KEY_SESSION_COOKIE, "");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Retries the request once after restoring the session when the server answers 401. */
    private ApiResponse requestWithRestore(String method, String path, JSONObject body) throws IOException, JSONException {
        ApiResponse response = request(method, path, body, true);
        // Example: GET /api/v1/conversations returns 401 while a token is stored; restoreSession()
        // succeeds and saves a new cookie, so the GET is sent again. A second 401 is returned as
        // is, with no further retry. If the restore fails, its own 401 clears the stored session
        // and the first response is returned.
        if (response.statusCode == 401 && !getRestoreToken().isEmpty()) {
            ApiResponse restored = restoreSession();
            if (restored.ok()) {
                return request(method, path, body, true);
            }
        }
        return response;
    }

    private ApiResponse request(String method, String path, JSONObject body, boolean keepSession) throws IOException, JSONException {
        URL url = new URL(baseUrl + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Connect and read each get 12 seconds; a timeout surfaces as an IOException to the
        // caller.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("x-boss-native-app", "1");
        String cookie = getSessionCookie();
        if (!cookie.isEmpty()) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the writer here flushes the body before getResponseCode() sends the request.
            try (OutputStream outputStream = connection.getOutputStream();
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                writer.write(body.toString());
            }
        }

        // The cookie is captured before the body is parsed, so a new session cookie is still saved
        // if the body turns out not to be valid JSON.
        int statusCode = connection.getResponseCode();
        captureSessionCookie(connection.getHeaderFields());
        // Status 400 and above is read from the error stream, which can be null; readJson turns
        // that into an empty object.
        JSONObject json = readJson(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        // Only the login, restore and logout calls pass keepSession=false, so only a 401 from them
        // clears the stored session.
        if (statusCode == 401 && !keepSession) {
            clearSession();
        }
        if (json != null) {
            // Any endpoint whose body carries restoreToken, account or displayName updates the
            // stored values.
            rememberIdentity(json);
        }
        return new ApiResponse(statusCode, json == null ? new JSONObject() : json);
    }

    private JSONObject readJson(InputStream inputStream) throws IOException, JSONException {
        if (inputStream == null) {
            return new JSONObject();
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            // readLine drops line breaks. This is harmless for JSON, but a non-JSON body makes the
            // JSONObject constructor throw.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        String raw = text.toString().trim();
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    /** Stores the first boss_session cookie, or clears the session if the server expired it. */
    private void captureSessionCookie(Map<String, List<String>> headers) {
        if (headers == null) return;
        List<String> setCookie = headers.get("Set-Cookie");
        // The header map's keys are case-sensitive, so only these two spellings are found.
        if (setCookie == null) setCookie = headers.get("set-cookie");
        if (setCookie == null) return;
        for (String item : setCookie) {
            if (item != null && item.startsWith("boss_session=")) {
                // Keeps only the name=value part, e.g. "boss_session=abc; Path=/; HttpOnly"
                // becomes "boss_session=abc", which is sent back later as the Cookie header.
                String session = item.split(";", 2)[0];
                if (item.contains("Max-Age=0")) {
                    clearSession();
                } else {
                    prefs.edit().putString(KEY_SESSION_COOKIE, session).apply();
                }
                return;
            }
        }
    }

    private void rememberIdentity(JSONObject json) {
        if (json == null) return;
        JSONObject session = json.optJSONObject("session");
        // Fields come from a nested "session" object when one exists, otherwise from the top
        // level. Missing or empty fields leave the stored values untouched, so nothing is erased
        // here.
        JSONObject source = session == null ? json : session;
        SharedPreferences.Editor editor = prefs.edit();
        String restoreToken = source.optString("restoreToken", "");
        if (!restoreToken.isEmpty()) {
            editor.putString(KEY_RESTORE_TOKEN, restoreToken);
        }
        String account = source.optString("account", "");
        if (!account.isEmpty()) {
            editor.putString(KEY_ACCOUNT, account);
        }
        String displayName = source.optString("displayName", "");
        if (!displayName.isEmpty()) {
            editor.putString(KEY_DISPLAY_NAME, displayName);
        }
        editor.apply();
    }

    private void clearSession() {
        // The account and display name survive, so the labels still show the last identity after
        // logout or expiry.
        prefs.edit().remove(KEY_SESSION_COOKIE).remove(KEY_RESTORE_TOKEN).apply();
    }

    public static class ApiResponse {
        public final int statusCode;
        public final JSONObject json;

        public ApiResponse(int statusCode, JSONObject json) {
            this.statusCode = statusCode;
            this.json = json;
        }

        public boolean ok() {
            // Needs both a 2xx status and "ok": true in the body; a 200 with an empty body counts
            // as a failure.
            return statusCode >= 200 && statusCode < 300 && json.optBoolean("ok", false);
        }

        public String message() {
            return json.optString("message", "UNKNOWN");
        }

        public static ApiResponse error(int statusCode, JSONObject json) {
            return new ApiResponse(statusCode, json);
        }
    }
}
