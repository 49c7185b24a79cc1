/*
 * Tests PlayDispatcher. It takes a link text and starts the matching screen: a single URL opens
 * VideoPlayerActivity, and a quoted list first asks which entry to play. A yt# playlist becomes a
 * stream group for the player or opens in explain_activity, depending on a saved preference.
 * DataStore is reset after each test so saved groups do not leak into the next one.
 */
package app.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PlayDispatcherTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void forgetTabs() {
        DataStore.reset();
    }

    @Test
    public void oneUrlGoesToThePlayerAndAListOffersAChoice() {
        // The value given to setTitle reaches the player as the name extra.
        new PlayDispatcher("直播", null).setTitle("海港一台").play(activity, "https://localhost/live/harbor1.m3u8");
        Intent one = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("https://localhost/live/harbor1.m3u8", one.getStringExtra("web_url"));
        assertEquals("海港一台", one.getStringExtra("name"));

        // A text in list form opens a choice dialog, and clicking row 1 plays the second URL.
        new PlayDispatcher("直播", null).play(activity, "['https://localhost/live/harbor1.m3u8', 'https://localhost/live/cooking.m3u8']");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("https://localhost/live/cooking.m3u8", shadowOf(activity).getNextStartedActivity().getStringExtra("web_url"));
    }

    @Test
    public void aYouTubePlaylistPlaysAsAStreamListFromTheSavedChannel() throws Exception {
        LocalServer.ensureRunning();
        AppUtils.initDataDir(activity);   // as the screens do: the cache folder
        // The group key is the fixed prefix plus the md5 of the title, so the same title always
        // maps to the same group.
        String group = "get_stream_list" + AppUtils.md5("直播頻道");
        AppUtils.getPreferencesEditor(activity).putBoolean("ClickLive2YoutubeBmTvPlayer", true)
                .putInt("rtmp_group_index_" + group, 2).commit();
        new PlayDispatcher("直播", null).setTitle("直播頻道").play(activity, "yt#PLU12uITxBEPFJGVb2zSgCaWvMBe7vHonB");
        // The playlist is fetched asynchronously, so the test polls until an activity has started.
        assertTrue(testsupport.Looper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("live", player.getStringExtra("fragment"));
        assertEquals(group, player.getStringExtra("Group"));
        assertEquals(2, player.getIntExtra("CH_IDX", -1));
        // The playlist's three videos are stored as the group's channels, each with a watch URL as
        // its Path.
        assertEquals(3, AppUtils.getChannelsInGroup(group).size());
        assertEquals("https://www.youtube.com/watch?v=knLiveCookw", AppUtils.getChannelsInGroup(group).get(2).get("Path"));

        // without that setting the playlist opens in the list screen
        AppUtils.getPreferencesEditor(activity).putBoolean("ClickLive2YoutubeBmTvPlayer", false).commit();
        new PlayDispatcher("直播", null).setTitle("直播頻道").play(activity, "yt#PLU12uITxBEPFJGVb2zSgCaWvMBe7vHonB");
        // No wait is needed here, because the list screen is started before play returns.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), list.getComponent().getClassName());
        assertEquals("PLU12uITxBEPFJGVb2zSgCaWvMBe7vHonB", list.getStringExtra("ItemSrc"));
        // ItemYT carries the list type as its ordinal, eLive in this case.
        assertEquals(ChannelItem.ListType.eLive.ordinal(), list.getIntExtra("ItemYT", -1));
    }
}
