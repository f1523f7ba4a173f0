package com.galvitia.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchWithNothingStoredShowsLoginPanel() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.settle(activity);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_panel).getVisibility());
        assertEquals("原生 Android 客户端已启用。点击下方按钮直接进入系统。",
            ((TextView) activity.findViewById(R.id.login_hint)).getText().toString());
        Button login = activity.findViewById(R.id.login_button);
        assertTrue(login.isEnabled());
        assertEquals("登录", login.getText().toString());
    }
}
