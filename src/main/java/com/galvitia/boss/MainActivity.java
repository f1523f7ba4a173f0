/*
 * Runs a single-screen client that shows a login panel first and, once a server session exists,
 * switches to a three-tab content panel of conversations, devices and account details loaded
 * through BossApiClient. All request calls run on one background executor, and each result is
 * posted back with runOnUiThread so views change only on the main thread. bootstrapSession tries
 * to resume an earlier session at startup and performAutoLogin creates a new one; both then hand
 * off to refreshAllData, which loads all three data sets and renders them as cards built in code.
 * Any failed session check or refresh sends the user back to the login panel, while activeTab is
 * kept across these switches.
 */
package com.galvitia.boss;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Single worker thread, so login, restore, refresh and logout tasks never overlap and run in
     * the order they were submitted; a refresh requested while another is running waits behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Its request methods (getSession, restoreSession, autoLogin, the three list fetches and
     * logout) are called only inside executor tasks, while hasSessionHints and the stored-label
     * getters are read on the main thread.
     */
    private BossApiClient apiClient;

    private View loginPanel;
    private View contentPanel;
    private TextView loginHint;
    private Button loginButton;
    private ProgressBar loginProgress;
    private TextView topTitle;
    private TextView topSubtitle;
    private Button refreshButton;
    private Button tabConversations;
    private Button tabDevices;
    private Button tabMe;
    private SwipeRefreshLayout conversationsRefresh;
    private SwipeRefreshLayout devicesRefresh;
    private SwipeRefreshLayout meRefresh;
    private ScrollView conversationsPage;
    private ScrollView devicesPage;
    private ScrollView mePage;
    private LinearLayout conversationsList;
    private LinearLayout devicesList;
    private LinearLayout meList;

    /**
     * Holds "conversations", "devices" or "me"; it is not reset on logout or on a failed refresh,
     * so showContent reopens whichever tab was last shown.
     */
    private String activeTab = "conversations";

    /**
     * Order matters: views must be bound before listeners are attached to them, and
     * bootstrapSession runs last because it writes to the login views straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        apiClient = new BossApiClient(this);
        bindViews();
        bindActions();
        bootstrapSession();
    }

    /**
     * shutdownNow interrupts a running task and drops any queued ones, so no new network work
     * starts once the activity is being destroyed.
     */
    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Must run after setContentView, since findViewById searches the layout that call inflated.
     */
    private void bindViews() {
        loginPanel = findViewById(R.id.login_panel);
        contentPanel = findViewById(R.id.content_panel);
        loginHint = findViewById(R.id.login_hint);
        loginButton = findViewById(R.id.login_button);
        loginProgress = findViewById(R.id.login_progress);
        topTitle = findViewById(R.id.top_title);
        topSubtitle = findViewById(R.id.top_subtitle);
        refreshButton = findViewById(R.id.refresh_button);
        tabConversations = findViewById(R.id.tab_conversations);
        tabDevices = findViewById(R.id.tab_devices);
        tabMe = findViewById(R.id.tab_me);
        conversationsRefresh = findViewById(R.id.conversations_refresh);
        devicesRefresh = findViewById(R.id.devices_refresh);
        meRefresh = findViewById(R.id.me_refresh);
        conversationsPage = findViewById(R.id.conversations_page);
        devicesPage = findViewById(R.id.devices_page);
        mePage = findViewById(R.id.me_page);
        conversationsList = findViewById(R.id.conversations_list);
        devicesList = findViewById(R.id.devices_list);
        meList = findViewById(R.id.me_list);
    }

    private void bindActions() {
        loginButton.setOnClickListener(v -> performAutoLogin());
        refreshButton.setOnClickListener(v -> refreshCurrentTab());
        tabConversations.setOnClickListener(v -> switchTab("conversations"));
        tabDevices.setOnClickListener(v -> switchTab("devices"));
        tabMe.setOnClickListener(v -> switchTab("me"));
        // The three swipe containers and the top button all call the same refresh, which reloads
        // every tab rather than only the visible one.
        conversationsRefresh.setOnRefreshListener(this::refreshCurrentTab);
        devicesRefresh.setOnRefreshListener(this::refreshCurrentTab);
        meRefresh.setOnRefreshListener(this::refreshCurrentTab);
    }

    /**
     * Shows the login panel with its default hint first. Only when the client reports stored
     * session hints does it try to resume in the background without user input.
     */
    private void bootstrapSession() {
        showLogin("原生 Android 客户端已启用。点击下方按钮直接进入系统。");
        if (!apiClient.hasSessionHints()) {
            return;
        }
        setLoginLoading(true, "正在恢复上次登录状态...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.getSession();
                // A failed session lookup gets one more attempt through restoreSession; the user
                // stays on the login panel only if that also fails.
                if (!response.ok()) {
                    response = apiClient.restoreSession();
                }
                if (response.ok()) {
                    // The session object is passed on as preloadedSession so refreshAllData does
                    // not fetch it a second time.
                    JSONObject session = response.json.optJSONObject("session");
                    runOnUiThread(() -> {
                        showContent();
                        refreshAllData(session);
                    });
                    return;
                }
            } catch (Exception ignored) {
            }
            // Reached both when neither call succeeds and when either one throws, because the
            // catch block swallows the exception and falls through to here.
            runOnUiThread(() -> setLoginLoading(false, "点击登录后会直接进入系统。"));
        });
    }

    /**
     * The button is disabled while the request is pending, so repeated taps cannot queue duplicate
     * logins.
     */
    private void performAutoLogin() {
        setLoginLoading(true, "正在创建会话...");
        executor.execute(() -> {
            try {
                BossApiClient.ApiResponse response = apiClient.autoLogin();
                if (!response.ok()) {
                    // On a non-ok response the server's message is appended to the error hint, and
                    // the button is enabled again for another try.
                    runOnUiThread(() -> setLoginLoading(false, "登录失败：" + response.message()));
                    return;
                }
                runOnUiThread(() -> {
                    showContent();
                    // Passing null makes refreshAllData look up the newly created session itself.
                    refreshAllData(null);
                });
            } catch (Exception exception) {
                runOnUiThread(() -> setLoginLoading(false, "登录链路异常：" + exception.getMessage()));
            }
        });
    }

    /**
     * Ignores activeTab: every refresh reloads all three tabs together.
     */
    private void refreshCurrentTab() {
        refreshAllData(null);
    }

    /**
     * Turns on every refresh indicator. On the worker it then resolves the session unless one was
     * passed in, fetches conversations, devices and OTA status one after another, and renders all
     * of them in a single main-thread block.
     */
    private void refreshAllData(JSONObject preloadedSession) {
        setRefreshing(true);
        topSubtitle.setText("正在同步最新数据...");
        executor.execute(() -> {
            try {
                JSONObject sessionJson = preloadedSession;
                // Uses the same getSession-then-restoreSession fallback as bootstrapSession; the
                // exception thrown here routes to the catch block, which returns the user to
                // login.
                if (sessionJson == null) {
                    BossApiClient.ApiResponse sessionResponse = apiClient.getSession();
                    if (!sessionResponse.ok()) {
                        sessionResponse = apiClient.restoreSession();
                    }
                    if (!sessionResponse.ok()) {
                        throw new IOException("SESSION_UNAVAILABLE");
                    }
                    sessionJson = sessionResponse.json.optJSONObject("session");
                }
                BossApiClient.ApiResponse conversationsResponse = apiClient.getConversations();
                BossApiClient.ApiResponse devicesResponse = apiClient.getDevices();
                BossApiClient.ApiResponse otaResponse = apiClient.getOtaStatus();
                // All three responses must be ok. If any one fails, nothing is rendered, the
                // earlier cards are left as they were, and the login panel is shown.
                if (!conversationsResponse.ok() || !devicesResponse.ok() || !otaResponse.ok()) {
                    throw new IOException("API_REFRESH_FAILED");
                }
                // Copied into an effectively final local because sessionJson is reassigned above
                // and the lambda below cannot capture it.
                JSONObject finalSessionJson = sessionJson;
                runOnUiThread(() -> {
                    renderConversations(conversationsResponse.json.optJSONArray("conversations"));
                    renderDevices(devicesResponse.json.optJSONArray("devices"));
                    renderMe(finalSessionJson, otaResponse.json);
                    // Replaces the "syncing" subtitle set at the start with the tab's own title
                    // and subtitle.
                    updateHeaderForTab();
                    setRefreshing(false);
                });
            } catch (Exception exception) {
                // Every exception, including the two thrown above and any request error, ends in
                // the same message asking the user to log in again.
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showLogin("当前登录已失效或同步失败，请重新点击登录。");
                });
            }
        });
    }

    /**
     * Hides the content panel. setLoginLoading also re-enables the button and hides the spinner,
     * so the panel is left ready for a new tap.
     */
    private void showLogin(String message) {
        loginPanel.setVisibility(View.VISIBLE);
        contentPanel.setVisibility(View.GONE);
        loginHint.setText(message);
        setLoginLoading(false, message);
    }

    /**
     * Reapplies the stored activeTab so page visibility, tab styles and the header all match it.
     */
    private void showContent() {
        loginPanel.setVisibility(View.GONE);
        contentPanel.setVisibility(View.VISIBLE);
        switchTab(activeTab);
    }

    private void setLoginLoading(boolean loading, String message) {
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
        loginButton.setText(loading ? "处理中..." : "登录");
        loginHint.setText(message);
    }

    /**
     * Exactly one page becomes visible for each of the three known values.
     */
    private void switchTab(String tab) {
        activeTab = tab;
        conversationsPage.setVisibility("conversations".equals(tab) ? View.VISIBLE : View.GONE);
        devicesPage.setVisibility("devices".equals(tab) ? View.VISIBLE : View.GONE);
        mePage.setVisibility("me".equals(tab) ? View.VISIBLE : View.GONE);
        updateTabStyles();
        updateHeaderForTab();
    }

    private void updateTabStyles() {
        styleTab(tabConversations, "conversations".equals(activeTab));
        styleTab(tabDevices, "devices".equals(activeTab));
        styleTab(tabMe, "me".equals(activeTab));
    }

    /**
     * The active tab gets the primary background with surface-colored text; inactive tabs get the
     * secondary background with green text.
     */
    private void styleTab(Button button, boolean active) {
        button.setBackgroundResource(active ? R.drawable.bg_primary_button : R.drawable.bg_secondary_button);
        button.setTextColor(getColor(active ? R.color.boss_surface : R.color.boss_green));
    }

    /**
     * The default branch shares the conversations case, so any unrecognized value shows the
     * conversations header.
     */
    private void updateHeaderForTab() {
        switch (activeTab) {
            case "devices":
                topTitle.setText("设备");
                topSubtitle.setText("查看当前接入生产链路的设备状态。");
                break;
            case "me":
                topTitle.setText("我的");
                topSubtitle.setText("查看账号、OTA 和当前会话。");
                break;
            case "conversations":
            default:
                topTitle.setText("会话");
                topSubtitle.setText("原生 Android 客户端，直接消费 Boss API。");
                break;
        }
    }

    /**
     * All three swipe indicators toggle together because a refresh covers every tab no matter
     * which one started it. The top button is disabled and relabeled for the same span.
     */
    private void setRefreshing(boolean refreshing) {
        conversationsRefresh.setRefreshing(refreshing);
        devicesRefresh.setRefreshing(refreshing);
        meRefresh.setRefreshing(refreshing);
        refreshButton.setEnabled(!refreshing);
        refreshButton.setText(refreshing ? "同步中" : "刷新");
    }

    /**
     * Clears the old cards first, so each refresh replaces them rather than appending. A null or
     * empty array shows a single placeholder card instead.
     */
    private void renderConversations(JSONArray conversations) {
        conversationsList.removeAllViews();
        if (conversations == null || conversations.length() == 0) {
            conversationsList.addView(buildEmptyCard("当前没有会话数据。"));
            return;
        }
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject item = conversations.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so there can be fewer cards than
            // array elements.
            if (item == null) {
                continue;
            }
            String title = item.optString("projectTitle", "未命名会话");
            String body = item.optString("preview", "");
            // Missing fields fall back to defaults. For example, an item with only projectTitle
            // yields the footer "风险 unknown · 未读 0 · " with an empty last label.
            String meta = "风险 " + item.optString("riskLevel", "unknown")
                + " · 未读 " + item.optInt("unreadCount", 0)
                + " · " + item.optString("latestReplyLabel", "");
            conversationsList.addView(buildCard(title, body, meta));
        }
    }

    private void renderDevices(JSONArray devices) {
        devicesList.removeAllViews();
        if (devices == null || devices.length() == 0) {
            devicesList.addView(buildEmptyCard("当前没有接入设备。"));
            return;
        }
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String title = item.optString("name", "未命名设备");
            // The body uses note when present, otherwise endpoint, otherwise an empty string.
            String body = item.optString("note", item.optString("endpoint", ""));
            // quota5h and quota7d are read with optInt, so they show 0 when a value is absent.
            String meta = "状态 " + item.optString("status", "unknown")
                + " · 账号 " + item.optString("account", "-")
                + " · 5h " + item.optInt("quota5h", 0)
                + " · 7d " + item.optInt("quota7d", 0);
            devicesList.addView(buildCard(title, body, meta));
        }
    }

    /**
     * Rebuilds the tab from scratch in this order: the account card, an OTA card only when
     * availableRelease is present, a fixed status card, and the logout card.
     */
    private void renderMe(JSONObject session, JSONObject otaStatus) {
        meList.removeAllViews();
        String storedDisplayName = apiClient.getDisplayName();
        // Session fields take precedence over the values stored in the client. When session is
        // null, the stored display name and account label are used and the expiry shows "-".
        String displayName = session != null ? session.optString("displayName", storedDisplayName) : storedDisplayName;
        String account = session != null ? session.optString("account", apiClient.getAccountLabel()) : apiClient.getAccountLabel();
        String expiresAt = session != null ? session.optString("expiresAt", "-") : "-";
        meList.addView(buildCard("当前账号", displayName, "账号 " + account + " · 会话到期 " + expiresAt));

        JSONObject release = otaStatus.optJSONObject("availableRelease");
        if (release != null) {
            LinearLayout releaseCard = buildCard(
                "OTA 更新",
                release.optString("version", "未知版本"),
                "当前版本 " + otaStatus.optString("currentVersion", "-") + " · 文件 " + release.optString("packageFileName", "-")
            );
            Button downloadButton = buildActionButton("下载最新 APK");
            // The URL is built at tap time from the client's base URL plus a fixed path, then
            // handed to whichever app handles ACTION_VIEW.
            downloadButton.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(apiClient.getBaseUrl() + "/api/v1/user/ota/package"))
            ));
            releaseCard.addView(downloadButton);
            meList.addView(releaseCard);
        }

        LinearLayout nativeCard = buildCard(
            "原生 Android 状态",
            "当前 APK 已经不再使用 WebView 壳。",
            "底部导航、登录和数据拉取都由原生 Activity + HTTP API 完成。"
        );
        meList.addView(nativeCard);

        LinearLayout accountCard = buildCard(
            "账号操作",
            "如需切回登录页，可立即退出当前会话。",
            "当前会话保留 30 天。"
        );
        Button logoutButton = buildActionButton("退出登录");
        // Logout errors are ignored: the UI returns to the login panel whether the call finishes
        // or throws.
        logoutButton.setOnClickListener(v -> {
            setRefreshing(true);
            executor.execute(() -> {
                try {
                    apiClient.logout();
                } catch (Exception ignored) {
                }
                runOnUiThread(() -> {
                    setRefreshing(false);
                    showLogin("已退出登录。点击登录可重新进入系统。");
                });
            });
        });
        accountCard.addView(logoutButton);
        meList.addView(accountCard);
    }

    /**
     * Builds a vertical card with a bold title, a body and a muted footer. Margin and padding go
     * through dp so spacing scales with screen density.
     */
    private LinearLayout buildCard(String title, String body, String footer) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(12);
        card.setLayoutParams(params);
        card.setPadding(dp(18), dp(18), dp(18), dp(18));
        card.setBackgroundResource(R.drawable.bg_card);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(18f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(getColor(R.color.boss_text_primary));

        TextView bodyView = new TextView(this);
        bodyView.setText(body);
        bodyView.setTextSize(14f);
        bodyView.setTextColor(getColor(R.color.boss_text_primary));
        bodyView.setPadding(0, dp(8), 0, 0);

        TextView footerView = new TextView(this);
        footerView.setText(footer);
        footerView.setTextSize(12f);
        footerView.setTextColor(getColor(R.color.boss_text_muted));
        footerView.setPadding(0, dp(10), 0, 0);

        card.addView(titleView);
        card.addView(bodyView);
        card.addView(footerView);
        return card;
    }

    /**
     * Shared placeholder for empty lists, with a fixed title and a hint to pull down or tap
     * refresh.
     */
    private LinearLayout buildEmptyCard(String message) {
        return buildCard("暂无内容", message, "下拉或点击顶部刷新按钮重试。");
    }

    private Button buildActionButton(String title) {
        Button button = new Button(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = dp(14);
        button.setLayoutParams(params);
        button.setText(title);
        button.setTextColor(getColor(R.color.boss_surface));
        button.setBackgroundResource(R.drawable.bg_primary_button);
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Turns off the default all-caps styling so the label shows exactly as given.
        button.setAllCaps(false);
        return button;
    }

    /**
     * Converts dp to pixels by rounding to the nearest int. At density 2.75, dp(18) gives 49.5,
     * which rounds to 50, while dp(12) gives exactly 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
