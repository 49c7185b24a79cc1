package com.seldeto.tv_leanback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class ChannelUpdaterTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Activity activity;
    private SharedPreferences prefs;
    private File list;

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureRunning();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = AppUtils.getAppPreferences(activity);
        list = new File(AppUtils.getChannelV6Path(activity));
        Files.write(list.toPath(), "<?xml version=\"1.0\"?>\n<channel>\n</channel>\n".getBytes(StandardCharsets.UTF_8));
        DataStore.clearChannels(false);
    }

    /** Checks once, as a new process does; true when a download started. Waits for it to end. */
    private boolean downloads(int method, int daysOld, ChannelUpdater.UpdateCallback onDone) throws Exception {
        ReflectionHelpers.setStaticField(ChannelUpdater.class, "checked", false);
        prefs.edit().putInt("regular_update_method", method).commit();
        list.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        View progress = new View(activity);
        progress.setVisibility(View.GONE);
        ChannelUpdater.checkForUpdate(activity, progress, onDone);
        boolean started = progress.getVisibility() == View.VISIBLE;
        assertTrue(Looper.idleUntil(() -> progress.getVisibility() == View.GONE));
        return started;
    }

    @Test
    public void theListIsDownloadedWhenMissingElseByUpdateMethodAndAge() throws Exception {
        assertFalse(downloads(2, 400, null));
        assertFalse(downloads(1, 59, null));
        assertTrue(downloads(1, 61, null));
        assertFalse(downloads(0, 13, null));
        assertTrue(downloads(0, 15, null));
        list.delete();
        assertTrue(downloads(2, 0, null));
        assertTrue(list.exists());
    }

    @Test
    public void aChangedListStoresItsPrefsAndYesMovesItIntoPlace() throws Exception {
        boolean[] done = {false};
        assertTrue(downloads(1, 61, () -> done[0] = true));
        assertEquals("['kb#','yj#','ff#']", prefs.getString("ziyuan_search", null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.new_channel_list_found), shadowOf(ask).getMessage().toString());
        assertFalse(done[0]);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        assertTrue(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).contains("海港新聞台"));
        assertEquals("新聞", DataStore.getGroupNames(false).get(0));
    }
}
