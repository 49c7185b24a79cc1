/*
 * Tests VodListParser against replies served locally. Each reply sits behind a source config, is
 * parsed for page 1, and its items are collected until the parser signals the end with null. The
 * cases cover a JSON list, an XML list with whitespace between tags, and one title listed by two
 * sites.
 */
package app.source;

import static org.junit.Assert.*;

import com.seldeto.taiwan_news_yt.VideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import testsupport.Looper;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class VodListParserTest {

    private List<VideoItem> parse(String reply) throws Exception {
        // The reply's address becomes the kb# API base, and kb#cid=1 is the request sent to that
        // source.
        return parse("['kb#$" + Replies.serve("/", reply) + "/api.php/provide/vod$KB']", "kb#cid=1");
    }

    private List<VideoItem> parse(String config, String urls) throws Exception {
        WebSearch.setSourceConfig(config);
        List<VideoItem> items = new ArrayList<>();
        boolean[] ended = {false};
        new VodListParser().parse(new LinkedHashMap(), 1, urls, v -> {
            // Null marks the end of the list. The wait below depends on it, so a parser that never
            // sent null would fail the poll.
            if (v == null) ended[0] = true; else items.add(v);
        });
        assertTrue(Looper.idleUntil(() -> ended[0]));
        return items;
    }

    @Test
    public void aJsonReplyGivesItsM3u8Titles() throws Exception {
        List<VideoItem> items = parse("{\"list\":[{\"vod_id\":1,\"vod_name\":\"测试剧\",\"vod_pic\":\"http://x/p.jpg\",\"vod_year\":\"2020\","
                + "\"vod_area\":\"大陆\",\"vod_actor\":\"甲\",\"vod_time\":\"2024-01-01 10:00:00\",\"vod_remarks\":\"全10集\",\"vod_content\":\"c\","
                + "\"vod_play_url\":\"第1集$http://x/1.m3u8#第2集$http://x/2.m3u8\",\"type_name\":\"剧\"},"
                + "{\"vod_id\":2,\"vod_name\":\"只有mp4\",\"vod_area\":\"\",\"vod_actor\":\"\",\"vod_time\":\"\",\"vod_remarks\":\"\",\"vod_content\":\"\","
                + "\"vod_play_url\":\"a$http://x/a.mp4\",\"type_name\":\"剧\"}]}");
        // Only the first show is kept: the second one's only link is an mp4, and only titles with
        // m3u8 play urls are listed.
        assertEquals(1, items.size());
        // The title keeps its simplified script, because parsing does not convert it.
        assertEquals("测试剧", items.get(0).title);
        assertEquals("['kb#1']", items.get(0).getSourceKey());
        // The sources string joins the key kb#, the id 1 and the raw play url.
        assertEquals("kb#1第1集$http://x/1.m3u8#第2集$http://x/2.m3u8", items.get(0).getSources());
        // The picture URL is stored in list form.
        assertEquals("['http://x/p.jpg']", items.get(0).thumbnailUrl);
    }

    @Test
    public void anXmlReplyWithWhitespaceBeforeTheFirstItemParses() throws Exception {
        // Newlines and spaces sit between the XML tags, and the parser must skip them to reach the
        // first video.
        List<VideoItem> items = parse("<?xml version=\"1.0\"?>\n<rss>\n <list>\n  <video><last>2024-01-01</last><id>7</id><name>剧名</name>"
                + "<pic>http://x/7.jpg</pic><year>2021</year><note>更新</note><dl><dd flag=\"m3u8\">第1集$http://x/7.m3u8</dd></dl>"
                + "<des>d</des></video>\n </list>\n</rss>\n");
        assertEquals(1, items.size());
        assertEquals("剧名", items.get(0).title);
        // The dd text of the XML gives the same sources form as vod_play_url does in JSON.
        assertEquals("kb#7第1集$http://x/7.m3u8", items.get(0).getSources());
    }

    @Test
    public void aTitleFromTwoSitesKeepsThePlayUrlsOfBoth() throws Exception {
        // Both sites answer with the same name but with ids 7 and 8 and links a and b.
        String xml = "<rss><list><video><id>%s</id><name>剧名</name><dl><dd>第1集$http://x/%s.m3u8</dd></dl></video></list></rss>";
        List<VideoItem> items = parse("['kb#$" + Replies.serve("/", String.format(xml, "7", "a")) + "/api.php/provide/vod$KB','yj#$"
                + Replies.serve("/", String.format(xml, "8", "b")) + "/api.php/provide/vod$YJ']", "['kb#cid=1','yj#cid=1']");
        // The same-named items from the two sites merge into one, whose sources hold both entries.
        assertEquals(1, items.size());
        assertTrue(items.get(0).getSources(), items.get(0).getSources().contains("kb#7第1集$http://x/a.m3u8"));
        assertTrue(items.get(0).getSources(), items.get(0).getSources().contains("yj#8第1集$http://x/b.m3u8"));
    }
}
