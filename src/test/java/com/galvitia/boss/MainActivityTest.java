/*
 * Launches MainActivity against the scripted server and checks what the screen shows and which
 * requests go out, in which order. Each test queues answers before the action that needs them,
 * since fail-fast answers anything unscripted with 404. After every launch or click,
 * StartApp.settle waits for the worker thread and the main looper, so assertions see the finished
 * screen. requests() drains what the server recorded, and cards() flattens list cards into text
 * for comparison.
 */
package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One test a job of the screen, through MainActivity and BossApiClient as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BossApiTestBase {
    private static final String CONVERSATION = "{\"projectTitle\":\"华东仓储\",\"preview\":\"客户确认上线\","
        + "\"riskLevel\":\"high\",\"unreadCount\":3,\"latestReplyLabel\":\"昨天\"}";
    /**
     * Starts with a comma because enqueueLists appends it right after currentVersion inside the
     * OTA body.
     */
    private static final String RELEASE = ",\"availableRelease\":{\"version\":\"2.0.2\",\"packageFileName\":\"boss.apk\"}";

    private MainActivity activity;

    @Test
    public void launchWithNothingStoredShowsLoginPanel() throws Exception {
        launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_panel).getVisibility());
        assertEquals("原生 Android 客户端已启用。点击下方按钮直接进入系统。", text(R.id.login_hint));
        Button login = activity.findViewById(R.id.login_button);
        assertTrue(login.isEnabled());
        assertEquals("登录", login.getText().toString());
    }

    @Test
    public void logInOpensContentAndLoadsAllLists() throws Exception {
        launch();
        // Only the login answer sets the cookie; the session check after it gets a plain SESSION,
        // so the cookie must have been saved from the login.
        server.enqueue(answer(200, SESSION).addHeader("Set-Cookie", "boss_session=new; Path=/; HttpOnly; Max-Age=60"));
        server.enqueue(answer(200, SESSION));
        enqueueLists("[" + CONVERSATION + "]", "[]", "");
        click(R.id.login_button);

        List<RecordedRequest> requests = requests();
        assertEquals(List.of("POST /api/auth/login", "GET /api/auth/session", "GET /api/v1/conversations",
            "GET /api/v1/devices", "GET /api/v1/user/ota"), paths(requests));
        // Index 4 is the OTA call, the last of the five, and it still carries the login cookie
        // without its attributes.
        assertEquals("boss_session=new", requests.get(4).getHeader("Cookie"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_panel).getVisibility());
        assertEquals(1, cards(R.id.conversations_list).size());
        assertEquals(1, cards(R.id.devices_list).size());
        // Three cards: account, native status and log out, with no OTA card since no release was
        // sent.
        assertEquals(3, cards(R.id.me_list).size());
    }

    @Test
    public void launchWithLiveCookieGoesStraightToContent() throws Exception {
        launchLoggedIn("[]", "[]", "");

        List<RecordedRequest> requests = requests();
        assertEquals(List.of("GET /api/auth/session", "GET /api/v1/conversations", "GET /api/v1/devices",
            "GET /api/v1/user/ota"), paths(requests));
        assertEquals("boss_session=live", requests.get(0).getHeader("Cookie"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_panel).getVisibility());
    }

    @Test
    public void launchWithDeadCookieRestoresWithToken() throws Exception {
        storeSession("boss_session=dead", "token-1");
        // The session check is refused, and because a token is stored the app posts a restore
        // before loading the lists.
        server.enqueue(answer(401, REFUSED));
        server.enqueue(answer(200, SESSION).addHeader("Set-Cookie", "boss_session=restored; Path=/"));
        enqueueLists("[]", "[]", "");
        launch();

        List<RecordedRequest> requests = requests();
        assertEquals(List.of("GET /api/auth/session", "POST /api/auth/restore", "GET /api/v1/conversations",
            "GET /api/v1/devices", "GET /api/v1/user/ota"), paths(requests));
        assertRestoredThenRetried(requests, 1, "token-1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_panel).getVisibility());
    }

    @Test
    public void launchWithDeadCookieAndNoTokenShowsIdleHint() throws Exception {
        // With an empty token no restore follows the 401, so only the session check goes out.
        storeSession("boss_session=dead", "");
        server.enqueue(answer(401, REFUSED));
        launch();

        assertEquals(List.of("GET /api/auth/session"), paths(requests()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals("点击登录后会直接进入系统。", text(R.id.login_hint));
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void conversationsTabShowsACardPerConversation() throws Exception {
        // The second entry has only a title, so its card shows an empty preview, risk unknown, 0
        // unread and an empty label.
        launchLoggedIn("[" + CONVERSATION + ",{\"projectTitle\":\"门店巡检\"}]", "[]", "");

        assertEquals(List.of("华东仓储|客户确认上线|风险 high · 未读 3 · 昨天", "门店巡检||风险 unknown · 未读 0 · "),
            cards(R.id.conversations_list));
    }

    @Test
    public void devicesTabShowsNoteElseEndpoint() throws Exception {
        // Node A's note replaces its endpoint; node B lacks note, status, account and quotas,
        // giving b.local, unknown, a dash and zeros.
        launchLoggedIn("[]", "[{\"name\":\"节点 A\",\"note\":\"主链路\",\"endpoint\":\"a.local\",\"status\":\"online\","
            + "\"account\":\"ops\",\"quota5h\":120,\"quota7d\":2400},{\"name\":\"节点 B\",\"endpoint\":\"b.local\"}]", "");

        assertEquals(List.of("节点 A|主链路|状态 online · 账号 ops · 5h 120 · 7d 2400",
            "节点 B|b.local|状态 unknown · 账号 - · 5h 0 · 7d 0"), cards(R.id.devices_list));
    }

    @Test
    public void emptyListsShowEmptyCards() throws Exception {
        launchLoggedIn("[]", "[]", "");

        // An empty array yields one placeholder card rather than an empty list.
        assertEquals(List.of("暂无内容|当前没有会话数据。|下拉或点击顶部刷新按钮重试。"), cards(R.id.conversations_list));
        assertEquals(List.of("暂无内容|当前没有接入设备。|下拉或点击顶部刷新按钮重试。"), cards(R.id.devices_list));
    }

    @Test
    public void meTabShowsAccountCardAndOtaCardOnlyWithRelease() throws Exception {
        launchLoggedIn("[]", "[]", "");

        // Without availableRelease the native status card takes index 1.
        List<String> cards = cards(R.id.me_list);
        assertEquals("当前账号|演示管理员|账号 13800000000 · 会话到期 2027-01-16T00:00:00Z", cards.get(0));
        assertEquals(3, cards.size());
        assertTrue(cards.get(1).startsWith("原生 Android 状态|"));
        assertTrue(cards.get(2).endsWith("|退出登录"));
    }

    @Test
    public void otaDownloadOpensPackageUrl() throws Exception {
        launchLoggedIn("[]", "[]", RELEASE);

        // With a release the OTA card takes index 1, showing the release version, the
        // currentVersion from enqueueLists and the file name.
        assertEquals("OTA 更新|2.0.2|当前版本 2.0.1 · 文件 boss.apk|下载最新 APK", cards(R.id.me_list).get(1));
        button("下载最新 APK").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The download opens the package path under the same base URL as an ACTION_VIEW intent.
        assertEquals(BuildConfig.BOSS_API_BASE_URL + "/api/v1/user/ota/package", intent.getDataString());
    }

    @Test
    public void pullToRefreshRestoresOnceAfter401AndRetries() throws Exception {
        launchLoggedIn("[]", "[]", "");
        // Drains the launch requests so the later list holds only what the refresh sends.
        requests();
        server.enqueue(answer(200, SESSION));
        // The session check passes, the conversations call is refused, and only one restore and
        // one retry follow before devices and OTA.
        server.enqueue(answer(401, REFUSED));
        server.enqueue(answer(200, SESSION).addHeader("Set-Cookie", "boss_session=restored; Path=/"));
        enqueueLists("[" + CONVERSATION + "]", "[]", "");
        // The listener is read from the layout's private mListener so onRefresh runs without a
        // swipe; click() is not used here, so settle is called by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.devices_refresh))).onRefresh();
        StartApp.settle(activity);

        List<RecordedRequest> requests = requests();
        assertEquals(List.of("GET /api/auth/session", "GET /api/v1/conversations", "POST /api/auth/restore",
            "GET /api/v1/conversations", "GET /api/v1/devices", "GET /api/v1/user/ota"), paths(requests));
        // The restore posts token-2 from the SESSION answers, not the token-1 stored before
        // launch.
        assertRestoredThenRetried(requests, 2, "token-2");
        assertEquals("华东仓储|客户确认上线|风险 high · 未读 3 · 昨天", cards(R.id.conversations_list).get(0));
    }

    @Test
    public void failedRefreshSendsUserBackToLogin() throws Exception {
        launchLoggedIn("[]", "[]", "");
        server.enqueue(answer(200, SESSION));
        server.enqueue(answer(200, "{\"ok\":true,\"conversations\":[]}"));
        // Devices fail with 500; the plain ok answer queued after it is there for any further
        // call, so fail-fast's 404 does not decide the outcome.
        server.enqueue(answer(500, "{\"ok\":false,\"message\":\"DOWN\"}"));
        server.enqueue(answer(200, "{\"ok\":true}"));
        click(R.id.refresh_button);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_panel).getVisibility());
        assertEquals("当前登录已失效或同步失败，请重新点击登录。", text(R.id.login_hint));
        // Even after a failed refresh the button ends with its label back and enabled.
        assertEquals("刷新", text(R.id.refresh_button));
        assertTrue(activity.findViewById(R.id.refresh_button).isEnabled());
    }

    @Test
    public void tabsSwitchPageAndHeaderAndLastTabIsKeptAcrossLogin() throws Exception {
        launchLoggedIn("[]", "[]", "");
        click(R.id.tab_devices);

        assertEquals(View.GONE, activity.findViewById(R.id.conversations_page).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.devices_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.me_page).getVisibility());
        assertEquals("设备", text(R.id.top_title));
        assertEquals("查看当前接入生产链路的设备状态。", text(R.id.top_subtitle));
        // The selected tab's text takes boss_surface while the others use boss_green.
        assertEquals(activity.getColor(R.color.boss_surface), ((Button) activity.findViewById(R.id.tab_devices)).getCurrentTextColor());
        assertEquals(activity.getColor(R.color.boss_green), ((Button) activity.findViewById(R.id.tab_me)).getCurrentTextColor());

        click(R.id.tab_me);
        server.enqueue(answer(200, "{\"ok\":true}"));
        button("退出登录").performClick();
        StartApp.settle(activity);
        // Logs in again; this login answer sets no cookie, and the session check and lists follow.
        server.enqueue(answer(200, SESSION));
        server.enqueue(answer(200, SESSION));
        enqueueLists("[]", "[]", "");
        click(R.id.login_button);

        // After logging back in, the tab left open before logout is shown again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.me_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.devices_page).getVisibility());
        assertEquals("我的", text(R.id.top_title));
        assertEquals("查看账号、OTA 和当前会话。", text(R.id.top_subtitle));
    }

    @Test
    public void logOutDropsStoredSessionAndShowsLogin() throws Exception {
        launchLoggedIn("[]", "[]", "");
        requests();
        server.enqueue(answer(200, "{\"ok\":true}"));
        button("退出登录").performClick();
        StartApp.settle(activity);

        assertEquals(List.of("POST /api/auth/logout"), paths(requests()));
        // A new client reads the stored preferences, so this checks what was persisted.
        assertFalse(new BossApiClient(activity).hasSessionHints());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals("已退出登录。点击登录可重新进入系统。", text(R.id.login_hint));
    }

    @Test
    public void logOutDropsStoredSessionWhenTheServerIsDown() throws Exception {
        launchLoggedIn("[]", "[]", "");
        // With the server gone the logout request fails, yet the stored session is still dropped.
        server.shutdown();
        button("退出登录").performClick();
        StartApp.settle(activity);

        assertFalse(new BossApiClient(activity).hasSessionHints());
        assertEquals("已退出登录。点击登录可重新进入系统。", text(R.id.login_hint));
    }

    @Test
    public void loginErrorsShowTheirMessage() throws Exception {
        launch();
        server.enqueue(answer(200, "{\"ok\":false,\"message\":\"ACCOUNT_LOCKED\"}"));
        click(R.id.login_button);
        assertEquals("登录失败：ACCOUNT_LOCKED", text(R.id.login_hint));

        server.enqueue(answer(502, "<html>Bad Gateway</html>"));
        click(R.id.login_button);
        // A non-JSON body is reported under another prefix with org.json's parse error text, which
        // this expects word for word.
        assertEquals("登录链路异常：Value <html>Bad of type java.lang.String cannot be converted to JSONObject",
            text(R.id.login_hint));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume; its startup requests run on
        // the worker thread, so settle follows.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(activity);
    }

    /** Launches with a live stored cookie: the session check and the three lists answer. */
    private void launchLoggedIn(String conversations, String devices, String otaRelease) throws Exception {
        storeSession("boss_session=live", "token-1");
        server.enqueue(answer(200, SESSION));
        enqueueLists(conversations, devices, otaRelease);
        launch();
    }

    private void enqueueLists(String conversations, String devices, String otaRelease) {
        // Queued in the order the app requests them: conversations, devices, then OTA; the list
        // strings go in as raw JSON.
        server.enqueue(answer(200, "{\"ok\":true,\"conversations\":" + conversations + "}"));
        server.enqueue(answer(200, "{\"ok\":true,\"devices\":" + devices + "}"));
        server.enqueue(answer(200, "{\"ok\":true,\"currentVersion\":\"2.0.1\"" + otaRelease + "}"));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // A click starts work on the activity's worker thread, so settle runs before any
        // assertion.
        StartApp.settle(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Each card of a list as its texts joined by '|'. */
    private List<String> cards(int listId) {
        List<String> cards = new ArrayList<>();
        ViewGroup list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup card = (ViewGroup) list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < card.getChildCount(); j++) {
                // Every child is read as a TextView; buttons are TextViews too, so a card's button
                // label ends its joined text.
                texts.add(((TextView) card.getChildAt(j)).getText().toString());
            }
            cards.add(String.join("|", texts));
        }
        return cards;
    }

    private Button button(String label) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only inside me_list; FIND_VIEWS_WITH_TEXT matches labels containing the text,
        // ignoring case, and the first match is taken, so a missing label throws.
        activity.findViewById(R.id.me_list).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    /** The restore at that index posts the stored token, and the next call carries the restored cookie. */
    private static void assertRestoredThenRetried(List<RecordedRequest> requests, int restore, String token) {
        assertEquals("{\"restoreToken\":\"" + token + "\"}", requests.get(restore).getBody().readUtf8());
        assertEquals("boss_session=restored", requests.get(restore + 1).getHeader("Cookie"));
    }

    private List<RecordedRequest> requests() throws InterruptedException {
        List<RecordedRequest> requests = new ArrayList<>();
        // A zero timeout makes takeRequest return null once nothing is left, so a later call
        // returns only newer requests.
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            requests.add(request);
        }
        return requests;
    }

    private static List<String> paths(List<RecordedRequest> requests) {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : requests) {
            // The method, then the path as the request line had it, so a query string would show
            // here.
            paths.add(request.getMethod() + " " + request.getPath());
        }
        return paths;
    }
}
