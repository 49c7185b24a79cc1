/*
 * Tests how rtmp_list1 turns a channel list file into groups. listFile writes a file and points
 * the tv_list_file preference at it, open() drops the static AppUtils.channelList so the activity
 * parses the file again, and shownGroups reads each group name and its count text from the
 * adapter. The cases cover JSON, M3U and TXT files, a malformed line, and imports fetched from the
 * local server. RtmpEditFileTest and RtmpList2Test reuse these helpers.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class RtmpList1Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These are statics that outlive a single test, so each test starts from the app's data
        // dir, an unparsed list and admin mode off.
        AppUtils.initDataDir(app);
        AppUtils.channelList = null;
        AppUtils.adminMode = false;
    }

    static File listFile(String name, String text) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The path is committed synchronously, so the next open() parses this file.
        AppUtils.getPreferencesEditor(RuntimeEnvironment.getApplication()).putString("tv_list_file", f.getPath()).commit();
        return f;
    }

    /** Group name to the count the row shows. */
    static Map<String, String> shownGroups(rtmp_list1 activity) {
        ListView list = activity.findViewById(R.id.tvlist_groups);
        ListAdapter adapter = list.getAdapter();
        // LinkedHashMap keeps the adapter's order, so comparing toString also checks the order of
        // the groups.
        Map<String, String> groups = new LinkedHashMap<>();
        // A null adapter gives an empty map instead of an exception, so idleUntil can poll before
        // the list is filled.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView count = adapter.getView(i, null, list).findViewById(R.id.tvlist_group_count);
            groups.put((String) adapter.getItem(i), count.getText().toString());
        }
        return groups;
    }

    static rtmp_list1 open() {
        // channelList is a static cache; clearing it makes the new activity reread the list file.
        AppUtils.channelList = null;
        return Robolectric.buildActivity(rtmp_list1.class).setup().get();
    }

    @Test
    public void aListFileOfEachFormatGivesItsGroups() throws Exception {
        // Channel C has an ftp address and is left out, and B, which has no itemid, goes to the My
        // file group.
        listFile("tv.json", "{\"live\":[{\"name\":\"A\",\"urllist\":\"https://localhost/live/harbor1.m3u8\",\"itemid\":\"News\"},"
                + "{\"name\":\"B\",\"urllist\":\"https://localhost/live/cooking.m3u8\"},{\"name\":\"C\",\"urllist\":\"ftp://localhost/x\"}]}");
        assertEquals("{News=1 channels, My file=1 channels}", shownGroups(open()).toString());

        listFile("tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-logo=\"https://localhost/img/logo/a.png\" group-title=\"News\",A\n"
                + "https://localhost/live/harbor1.m3u8\n#EXTINF:-1,Cooking show\nhttps://localhost/live/cooking.m3u8\n");
        // In M3U, group-title sets the group, and an entry without one goes to My file.
        assertEquals("{News=1 channels, My file=1 channels}", shownGroups(open()).toString());
        // The tvg-logo attribute is kept as the channel's Logo.
        assertEquals("https://localhost/img/logo/a.png", AppUtils.channelList.get(0).get("Logo"));

        // TXT lines cover a bare address followed by a name, #genre# headers, a group|name entry,
        // a newslive$ entry counted under the current News header, a group,name,address line, and
        // a line with no address, which is dropped.
        listFile("tv.txt", "https://localhost/live/movies.m3u8 Movies\nNews,#genre#\nA,https://localhost/live/harbor1.m3u8\n"
                + "Live|Harbor YouTube,https://www.youtube.com/watch?v=hnLiveNow0Q\nLatest,newslive$UCHarborNewsDesk_000001Q\n"
                + "Food,Cooking,https://localhost/live/cooking.m3u8\nnot a channel line\n");
        assertEquals("{My file=1 channels, News=2 channels, Live=1 channels, Food=1 channels}", shownGroups(open()).toString());
        HashMap<String, String> yt = AppUtils.getChannelsInGroup("Live").get(0);
        assertEquals("Harbor YouTube", yt.get("Name"));
        // A YouTube watch link gets a live thumbnail built from its video id as its logo.
        assertEquals("https://i.ytimg.com/vi/hnLiveNow0Q/mqdefault_live.jpg", yt.get("Logo"));
        assertEquals("Movies", AppUtils.getChannelsInGroup("My file").get(0).get("Name"));
    }

    @Test
    public void aLineOfOneFieldAndACommaIsSkippedAndTheRestOfTheListLoads() throws Exception {
        // The line Harbor, has an empty second field; it is skipped and the lines after it still
        // load.
        listFile("tv.txt", "Harbor,\nFood,Cooking,https://localhost/live/cooking.m3u8\n");
        assertEquals("{Food=1 channels}", shownGroups(open()).toString());
    }

    @Test
    public void aPastebinListAndTheChosenIptvListsLoadFromTheLocalServer() throws Exception {
        LocalServer.ensureRunning();
        // The IPTV index file is deleted and preferences cleared, so both imports must fetch from
        // the server.
        new File(AppUtils.dataDir, "iptv74.csv").delete();
        AppUtils.getPreferencesEditor(app).clear().commit();
        rtmp_list1 activity = open();
        activity.findViewById(R.id.tvlist_import).performClick();
        RtmpList2Test.clickMenuItem("Pastebin");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("tvTxt01");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The pasted list loads in the background, so the test waits until its three groups
        // appear.
        assertTrue(Looper.idleUntil(() -> shownGroups(activity).size() == 3));

        // the built-in IPTV index offers its lists; two are chosen
        activity.findViewById(R.id.tvlist_import).performClick();
        RtmpList2Test.clickMenuItem("IPTV list");
        // The choice dialog appears only after the index loads, so the wait is for any dialog
        // other than the previous one.
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask));
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Items 0 and 1 are checked; the stored preference lists both after the LookupIPTV prefix,
        // joined by $$.
        shadowOf(choose).clickOnItem(0);
        shadowOf(choose).clickOnItem(1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Looper.idleUntil(() -> shownGroups(activity).size() == 4));
        // Compared as a HashMap, so only the merged groups and their counts are checked, not their
        // order.
        assertEquals(Map.of("新聞", "10 channels", "生活", "5 channels", "電影", "3 channels", "海港新聞(JSON)", "1 channels"),
                new HashMap<>(shownGroups(activity)));
        assertEquals("LookupIPTV$$海港新聞$$綜合頻道_M3U", AppUtils.getAppPreferences(app).getString("tv_list_iptv", null));
        // the index is kept, and its #SET_PREF line was applied
        assertTrue(new File(AppUtils.dataDir, "iptv74.csv").isFile());
        assertEquals("json::VideoURL::Desc::AES", AppUtils.getAppPreferences(app).getString("hget_hinet_parser_aes_rule", null));
    }
}
