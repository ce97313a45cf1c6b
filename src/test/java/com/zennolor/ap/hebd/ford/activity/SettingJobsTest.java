package com.zennolor.ap.hebd.ford.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.zennolor.ap.hebd.ford.api2.CloudJobsTest;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.dokodemodiga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;

/** Settings screens (part 9): each shows the stored value, changes it, and shows it again after a restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /** Starts the main screen afresh and opens a settings screen the way its menu does. */
    private static View open(BaseFragment screen) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment(screen);
        ShadowLooper.idleMainLooper();
        return screen.getView();
    }

    private static int shown(View screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tvGuideTextSizeIsChangedAndKeptAcrossARestart() {
        View screen = open(new EpgSettingFragment());
        screen.findViewById(R.id.large_text_layout).performClick();
        assertEquals("LARGE", AppPreferences.getEpgTextSize());
        assertEquals(View.VISIBLE, shown(screen, R.id.large_text_check));

        View again = open(new EpgSettingFragment());
        assertEquals(View.VISIBLE, shown(again, R.id.large_text_check));
        assertEquals(View.GONE, shown(again, R.id.small_text_check));
    }

    @Test
    public void autoDownloadTurnedOffIsSentToTheServer() throws Exception {
        CloudServer server = CloudServer.start();
        CloudJobsTest.login("viewer@example.com", "secret-1");
        AppPreferences.setAutoDownloadSetting(1);
        server.state().autoTakeout = "1";
        View screen = open(new AutoDownloadSettingFragment());
        assertEquals(View.VISIBLE, shown(screen, R.id.auto_download_setting_on_check));

        screen.findViewById(R.id.auto_download_setting_off_layout).performClick();
        assertEquals(0, AppPreferences.getAutoDownloadSetting());
        for (int i = 0; i < 1000 && !"0".equals(server.state().autoTakeout); i++) {
            Thread.sleep(10);
        }
        assertEquals("0", server.state().autoTakeout);
        View again = open(new AutoDownloadSettingFragment());
        assertTrue(shown(again, R.id.auto_download_setting_off_check) == View.VISIBLE);
        assertFalse(shown(again, R.id.auto_download_setting_on_check) == View.VISIBLE);
    }
}
