/*
 * Exercises DataStore through the file at getChannelV6Path. It covers parsing into groups, merging
 * and saving a user channel, reloading after resetGroups, keeping favourites in order, and the
 * live-TV group lookups in AppUtils. setUp rewrites a three-item list and clears channels before
 * each test. The static state in DataStore and AppUtils is still shared across tests.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Three items in two groups. Feed is hidden, the combo item's link is a list of source ids,
     * and its name uses &amp;, which must come back decoded as "&".
     */
    private static final String CHANNELS = "<?xml version=\"1.0\"?>\n<channel>\n"
            + "<item group=\"News\" name=\"TVBS\" type=\"yt\" show=\"true\" link=\"UCa\" url=\"https://i.ytimg.com/a.jpg\" description=\"d\"/>\n"
            + "<item group=\"News\" name=\"Feed\" type=\"rss\" show=\"false\" link=\"https://localhost/rss.xml\" url=\"\"/>\n"
            + "<item group=\"Drama\" name=\"Show &amp; Tell\" type=\"combo\" show=\"true\" link=\"['kb#1','yj#2']\" url=\"\"/>\n"
            + "</channel>\n";
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Files.write(new File(AppUtils.getChannelV6Path(context)).toPath(), CHANNELS.getBytes(StandardCharsets.UTF_8));
        // Clearing after the write means the next loadChannels starts from this file rather than
        // from channels an earlier test left in memory.
        DataStore.clearChannels(false);
    }

    @Test
    public void theChannelFileFillsGroupsAndAUserChannelSurvivesSaveAndReload() {
        DataStore.loadChannels(context, false, null);
        // Groups keep the order of the file, News before Drama, so the returned map iterates in
        // insertion order.
        assertEquals(Arrays.asList("News", "Drama"), new ArrayList<>(DataStore.getChannelGroups().keySet()));
        ChannelItem feed = DataStore.getChannelGroups().get("News").get(1);
        assertEquals(ChannelItem.ListType.eRss, feed.sourceType);
        assertFalse(feed.shown);
        assertEquals("['kb#1','yj#2']", DataStore.getChannelGroups().get("Drama").get(0).url);
        assertEquals(Arrays.asList("News", "Drama"), DataStore.getGroupNames(false));

        ChannelItem mine = new ChannelItem("Mine", "UCm", null, null, "true");
        mine.setGroup("Own");
        mine.userDefined = true;
        // mergeChannel returns true when it adds the channel. The same channel a second time
        // returns false and is not added again.
        assertTrue(DataStore.mergeChannel(mine, true));
        assertFalse(DataStore.mergeChannel(mine, true));
        DataStore.saveUserChannels(context);

        // resetGroups followed by a new load shows that the user channel comes back from the saved
        // file, not from memory.
        DataStore.resetGroups();
        DataStore.loadChannels(context, false, null);
        ChannelItem back = DataStore.getChannelGroups().get("Own").get(0);
        assertEquals("UCm", back.url);
        assertTrue(back.userDefined);
        assertEquals("Show & Tell", DataStore.getChannelGroups().get("Drama").get(0).title);

        // a new downloaded list keeps the user's own channel
        DataStore.clearChannels(false);
        // Loading with true after a clear still gives 4: the three listed channels plus the saved
        // user channel.
        DataStore.loadChannels(context, true, null);
        assertEquals(4, DataStore.getAllChannels().size());
    }

    @Test
    public void anImportedListParses() throws Exception {
        // parseChannels reads any stream, separately from the stored file, and keeps the file
        // order.
        ArrayList<ChannelItem> list = DataStore.parseChannels(new ByteArrayInputStream(CHANNELS.getBytes(StandardCharsets.UTF_8)));
        assertEquals(3, list.size());
        assertEquals(ChannelItem.ListType.eCombo, list.get(2).sourceType);
    }

    @Test
    public void favouritesKeepTheirOrderThroughMoves() {
        for (String id : new String[] {"a", "b", "c"}) {
            VideoItem v = new VideoItem();
            v.setId(id);
            DataStore.addFavorite(context, v);
        }
        // Moving to 0 puts c first (c, a, b). Moving to -1 sends c to the end (a, b, c). A second
        // -1 returns false because c is already last, and removing a leaves b, c.
        assertTrue(DataStore.moveFavorite(context, "c", 0));
        assertEquals(Arrays.asList("c", "a", "b"), new ArrayList<>(DataStore.loadFavorites(context).keySet()));
        assertTrue(DataStore.moveFavorite(context, "c", -1));
        assertFalse(DataStore.moveFavorite(context, "c", -1));
        VideoItem a = DataStore.loadFavorites(context).get("a");
        DataStore.removeFavorite(context, a);
        assertFalse(DataStore.isFavorite(context, "a"));
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(DataStore.loadFavorites(context).keySet()));
    }

    @Test
    public void liveTvGroupsComeFromTheListOrFromTheStreamList() {
        HashMap<String, String> one = new HashMap<>();
        one.put("Group", "News");
        HashMap<String, String> two = new HashMap<>();
        two.put("Group", "Sport");
        // The static lists are assigned directly. A group name is matched against each map's
        // "Group" value, and the get_stream_list name followed by an md5 returns streamList
        // itself, the same object. countGroups counts Sport once, from channelList.
        AppUtils.channelList = new ArrayList<>(Arrays.asList(one, two));
        AppUtils.streamList = new ArrayList<>(Arrays.asList(two));
        assertSame(one, AppUtils.getChannelsInGroup("News").get(0));
        assertEquals(1, AppUtils.getChannelsInGroup("News").size());
        assertSame(AppUtils.streamList, AppUtils.getChannelsInGroup("get_stream_list" + AppUtils.md5("x")));
        assertEquals(Integer.valueOf(1), AppUtils.countGroups().get("Sport"));
    }
}
