/*
 * Tests VideoLauncher. launchPlayer reads a map of type, id and other keys and starts the screen
 * for that type, and parseVideoParams takes a video id or a playlist id out of YouTube links. The
 * helper builds the map from key-value pairs. It returns the intent that was started, or null if
 * none was.
 */
package app.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.common_VideoPlayerActivity;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_player.VideoPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoLauncherTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent launch(String title, String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are read in pairs, key then value; an odd count would throw on the last key.
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        new VideoLauncher().launchPlayer(activity, map, title);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static HashMap<String, String> stream(String path) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Name", path);
        map.put("Path", path);
        return map;
    }

    @Test
    public void launchPlayerRoutesEachTypeAsWritten() {
        // The id fills the %s of website_format, so id 42 gives a share page ending in 42-1.html.
        Intent web = launch(null, "type", "iframe", "id", "42", "website_format", "https://localhost/share/%s-1.html", "base_url", "https://localhost/");
        assertEquals(common_VideoPlayerActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost/share/42-1.html", web.getStringExtra("web_url"));
        assertEquals("https://localhost/", web.getStringExtra("baseUrl"));
        assertTrue(web.getBooleanExtra("iframe", false));
        // The embed type sets a flag on the intent instead of building a URL.
        assertTrue(launch(null, "type", "embed", "id", "https://localhost/a.swf").getBooleanExtra("embed", false));
        // A youku id is placed into the player's embed URL.
        assertEquals("https://player.youku.com/embed/XNDAw", launch(null, "type", "youku", "id", "XNDAw").getStringExtra("web_url"));
        // no Dailymotion app: the id goes to the web player
        Intent dm = launch(null, "type", "dailymotion", "id", "x8hn001");
        assertEquals(common_VideoPlayerActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("x8hn001", dm.getStringExtra("web_url"));

        // A youtube type with a list opens explain_activity with the list-item type and title
        // sort, both passed as ordinals.
        Intent list = launch(null, "type", "youtube", "list", "PLKitchenNotesHomeCooking000000003", "show", "阿嬤的廚房");
        assertEquals(explain_activity.class.getName(), list.getComponent().getClassName());
        assertEquals(ChannelItem.ListType.eYtListItems.ordinal(), list.getIntExtra("ItemYT", -1));
        assertEquals(ChannelItem.SortOrder.eTitle.ordinal(), list.getIntExtra("ItemSort", -1));

        // a stream with the built-in player, at its place in the stream list
        AppUtils.streamList = new ArrayList<>();
        AppUtils.streamList.add(stream("https://localhost/vod/101/1.m3u8"));
        AppUtils.streamList.add(stream("https://localhost/vod/101/2.m3u8"));
        Intent full = launch("第02集", "type", "fullplayer", "id", "https://localhost/vod/101/2.m3u8");
        assertEquals(VideoPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("full", full.getStringExtra("fragment"));
        // The group here is the bare get_stream_list, without the title hash that
        // PlayDispatcherTest's group has.
        assertEquals("get_stream_list", full.getStringExtra("Group"));
        assertEquals(1, full.getIntExtra("CH_IDX", -1));
        Intent vlc = launch(null, "type", "fullplayer", "id", "https://localhost/vod/101/2.m3u8", "playerTool", "org.videolan.vlc");
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals("video/*", vlc.getType());

        // an external app that is not installed
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // No activity is recorded, and a toast reports the failure.
        assertNull(launch(null, "type", "qvod", "id", "qvod://movie"));
        assertEquals("The video could not be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youTubeLinksGiveAVideoIdOrAList() {
        VideoLauncher launcher = new VideoLauncher();
        // The link carries both v and list, so the boolean decides the result: true returns the
        // list with no id, and false returns the video id.
        String both = "https://www.youtube.com/watch?v=mtTrail001g&list=PLMountainTrailsBestOf000000000002&index=2";
        HashMap list = launcher.parseVideoParams(both, true);
        assertEquals("PLMountainTrailsBestOf000000000002", list.get("list"));
        assertNull(list.get("id"));
        // The original link is kept under url.
        assertEquals(both, list.get("url"));
        assertEquals("mtTrail001g", launcher.parseVideoParams(both, false).get("id"));
        assertEquals("PLKitchenNotesHomeCooking000000003",
                launcher.parseVideoParams("https://www.youtube.com/playlist?list=PLKitchenNotesHomeCooking000000003", false).get("list"));
        // An embed path yields the id, and the query after it is ignored.
        assertEquals("hnLiveNow0Q", launcher.parseVideoParams("https://m.youtube.com/embed/hnLiveNow0Q?autoplay=1", false).get("id"));
        // A youtu.be link carries the id in its path.
        assertEquals("knCook0001w", launcher.parseVideoParams("https://youtu.be/knCook0001w", true).get("id"));
        // an embed id of ten characters or fewer is no video
        assertNull(launcher.parseVideoParams("https://www.youtube.com/embed/short", false));
    }
}
