/*
 * Tests when ChannelUpdater downloads a new channel list, and what happens after it does. Each
 * check resets the updater's static "checked" flag, sets the update method and backdates the local
 * list file. It then calls checkForUpdate and watches a progress view: the view becomes visible
 * when a download starts and hidden when it ends. A changed list shows a confirm dialog, and yes
 * moves the file into place and reloads the groups. The last test runs ChannelListFetcher's item
 * generation against a throwaway HTTP server to show that titles keep XML-special characters.
 */
package com.seldeto.tv_leanback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;

import app.source.WebSearch;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class ChannelUpdaterTest {
    /**
     * 86,400,000 ms. Because DAY is a long, daysOld * DAY is worked out in long, so 400 days
     * (34,560,000,000 ms) does not overflow.
     */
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
        // Starts each test with an empty but present list file. Otherwise the missing-file case
        // would decide every check.
        Files.write(list.toPath(), "<?xml version=\"1.0\"?>\n<channel>\n</channel>\n".getBytes(StandardCharsets.UTF_8));
        // Empties the loaded channels, so group names read later come only from the file this test
        // writes.
        DataStore.clearChannels(false);
    }

    /** Checks once, as a new process does; true when a download started. Waits for it to end. */
    private boolean downloads(int method, int daysOld, ChannelUpdater.UpdateCallback onDone) throws Exception {
        // Without this reset, checkForUpdate would skip every check after the first one in the
        // same process.
        ReflectionHelpers.setStaticField(ChannelUpdater.class, "checked", false);
        prefs.edit().putInt("regular_update_method", method).commit();
        // For example, 61 days sets the file time to now minus 5,270,400,000 ms.
        list.setLastModified(System.currentTimeMillis() - daysOld * DAY);
        View progress = new View(activity);
        // Starting from GONE means VISIBLE right after the call can only come from a download that
        // started synchronously.
        progress.setVisibility(View.GONE);
        ChannelUpdater.checkForUpdate(activity, progress, onDone);
        boolean started = progress.getVisibility() == View.VISIBLE;
        // A download ends by hiding the view again. Waiting for that keeps one download from
        // overlapping the next check.
        assertTrue(Looper.idleUntil(() -> progress.getVisibility() == View.GONE));
        return started;
    }

    @Test
    public void theListIsDownloadedWhenMissingElseByUpdateMethodAndAge() throws Exception {
        // Method 2 never downloads by age, even at 400 days. Method 1 switches between 59 and 61
        // days, and method 0 between 13 and 15 days.
        assertFalse(downloads(2, 400, null));
        assertFalse(downloads(1, 59, null));
        assertTrue(downloads(1, 61, null));
        assertFalse(downloads(0, 13, null));
        assertTrue(downloads(0, 15, null));
        list.delete();
        // A missing file is downloaded whatever the method is, even at age 0.
        assertTrue(downloads(2, 0, null));
        assertTrue(list.exists());
    }

    @Test
    public void aChangedListStoresItsPrefsAndYesMovesItIntoPlace() throws Exception {
        boolean[] done = {false};
        assertTrue(downloads(1, 61, () -> done[0] = true));
        // The list's prefs are stored before the user is asked, so they are already there while
        // the dialog is open.
        assertEquals("['kb#','yj#','ff#']", prefs.getString("ziyuan_search", null));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.new_channel_list_found), shadowOf(ask).getMessage().toString());
        // The callback waits for the answer, so it has not run yet.
        assertFalse(done[0]);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(done[0]);
        assertTrue(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).contains("海港新聞台"));
        // After yes, the channels are reloaded from the moved file, and the downloaded list's
        // first group is 新聞.
        assertEquals("新聞", DataStore.getGroupNames(false).get(0));
    }

    @Test
    public void generatedTitlesKeepTheQuotesAndBracketsOfTheSitesText() throws Exception {
        // The name holds escaped quotes, the actor holds angle brackets and the picture link holds
        // an ampersand. All of these must survive being written to XML and parsed back.
        byte[] json = ("{\"data\":[{\"vod_id\":\"7\",\"vod_name\":\"他說\\\"好\\\"\",\"list_name\":\"劇\","
                + "\"vod_url\":\"1$https://localhost/vod/7/1.m3u8\",\"vod_area\":\"台灣\",\"vod_actor\":\"王<大>\","
                + "\"vod_addtime\":\"2024-01-01 00:00:00\",\"vod_continu\":\"1\",\"vod_pic\":\"https://localhost/img/vod/7.jpg?a=1&b=2\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port. Every path gets the same one-item JSON reply.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", x -> { x.sendResponseHeaders(200, json.length); x.getResponseBody().write(json); x.close(); });
        site.start();
        // The set_pref line changes WebSearch's static source list, so the old value is restored
        // in finally for later tests.
        String sources = ReflectionHelpers.getStaticField(WebSearch.class, "sourceConfig");
        try {
            ChannelListFetcher fetcher = new ChannelListFetcher(true, true, "none", "gen", text.BookPageParser.getInstance(activity), null);
            // set_pref points the kb# source at this server. gen_items asks for up to 3 items from
            // 'kb#t=1' into group 戲劇, but the server returns only one.
            String list = "<set_pref ziyuan_path=['kb#$http://127.0.0.1:" + site.getAddress().getPort() + "/vod$KB']/>\n"
                    + "<gen_items link=\"['kb#t=1']\" cnt=\"3\" group=\"戲劇\"/>\n";
            // buildChannelFile is reached by reflection and reads the list text from a stream, as
            // it would from a download.
            ReflectionHelpers.callInstanceMethod(fetcher, "buildChannelFile",
                    ClassParameter.from(InputStream.class, new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8))));
        } finally {
            site.stop(0);
            WebSearch.setSourceConfig(sources);
        }
        // The generated items are read back from gen.xml in AppUtils.dataDir.
        try (InputStream in = new FileInputStream(new File(AppUtils.dataDir, "gen.xml"))) {
            List<ChannelItem> items = DataStore.parseChannels(in);
            assertEquals("他說\"好\"", items.get(0).title);
            // The category is the area and the actors joined by a comma.
            assertEquals("台灣,王<大>", items.get(0).category);
            assertEquals("https://localhost/img/vod/7.jpg?a=1&b=2", items.get(0).thumbnailUrl);
        }
    }
}
