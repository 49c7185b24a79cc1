/*
 * Tests M3u8Parser. It turns an episode string into player candidates and the shared stream list,
 * and it falls back to a site's detail page when the API lists no usable episode.
 */
package app.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.seldeto.taiwan_news_yt.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import testsupport.Looper;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class M3u8ParserTest {

    @Test
    public void episodesSplitOnHashOrNewlineAndKeepTheirNumberAsLabel() {
        // Episodes are split on # or a newline, each as label$link. These five segments give three
        // candidates: the entry whose link is not a link, and the one with no $, are dropped.
        M3u8Parser parser = new M3u8Parser(RuntimeEnvironment.getApplication(), null).parseEpisodes("kb#101",
                "第2季 第05集$https://localhost/vod/101/5.m3u8#第06集$https://localhost/share/101-6.html\n"
                        + "$https://localhost/vod/101/7.m3u8#壞$not a link#no label");
        assertEquals(3, parser.candidates.size());
        HashMap first = (HashMap) parser.candidates.get(0);
        // The label keeps only the episode number, 05 from 第2季 第05集. An m3u8 link becomes type
        // fullplayer, and an html page becomes type html.
        assertEquals("05", first.get("show1"));
        assertEquals("fullplayer", first.get("type"));
        assertEquals("html", ((HashMap) parser.candidates.get(1)).get("type"));
        // An episode with an empty label gets a generated label, here Play 1.
        assertEquals("Play 1", ((HashMap) parser.candidates.get(2)).get("show1"));
        // only the m3u8 episodes go to the player's list, under their full label
        assertEquals(2, AppUtils.streamList.size());
        // Two of the three candidates are m3u8, hence the size of 2; the player's entry keeps the
        // full label.
        assertEquals("第2季 第05集", AppUtils.streamList.get(0).get("Name"));
    }

    @Test
    public void sourcesWithNoValidEpisodeLoadTheDetailPage() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The API's only play url is not a link, so this source has no valid episode.
        String api = Replies.serve("/", "{\"list\":[{\"vod_id\":5,\"vod_name\":\"剧\",\"vod_area\":\"\",\"vod_actor\":\"\",\"vod_time\":\"\","
                + "\"vod_remarks\":\"\",\"vod_content\":\"\",\"vod_play_url\":\"第1集$not a link.m3u8\",\"type_name\":\"剧\"}]}");
        String page = Replies.serve("/", "<html><body><div class=\"vodplayinfo\"><li>第1集$http://x/5.m3u8</li></div></body></html>");
        // The entry joins the kb# key, the API base, the name KB and the detail page's address;
        // the page's vodplayinfo list holds the real link.
        WebSearch.setSourceConfig("['kb#$" + api + "/api.php/provide/vod$KB$" + page + "']");
        // Resets the finder so that state left by other tests does not steer this load.
        VideoLinkFinder.reset();
        new M3u8Parser(screen, null).setTitle("剧").load("kb#5", null);
        assertTrue(Looper.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null));
        // The link read from the detail page, not the one from the API, reaches the started
        // activity's web_url.
        assertEquals("http://x/5.m3u8", shadowOf(screen).getNextStartedActivity().getStringExtra("web_url"));
    }
}
