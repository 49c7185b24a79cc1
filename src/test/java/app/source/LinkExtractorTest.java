/*
 * Tests LinkExtractor. It takes a link text with a prefix such as web$, hweb$, hget$ or hpost$,
 * and its callback reports either a list of stream links or an error message. The helper polls the
 * main looper until the callback has run. It joins the links with spaces, so each case compares a
 * single string.
 */
package app.source;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.LocalServer;
import testsupport.Looper;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class LinkExtractorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The links (or, with none, the error) the extractor reports for the text. */
    private String extract(String text) throws Exception {
        // A one-slot array lets the lambda store the answer. The slot stays null until the
        // callback runs, and the poll below depends on that.
        Object[] got = new Object[1];
        new LinkExtractor(app, 7, text, (id, results, error) ->
                got[0] = results != null && !results.isEmpty() ? String.join(" ", (ArrayList<String>) results) : error);
        // The input text is the failure message, so a timeout names the case that hung.
        assertTrue(text, Looper.idleUntil(() -> got[0] != null));
        return (String) got[0];
    }

    @Test
    public void theRulesFindTheStreamOnLocalPages() throws Exception {
        LocalServer.ensureRunning();
        // Each row holds an input text and its expected joined result. A trailing $jsoup:: or
        // $reg:: field gives the rule to use in place of the default one.
        String[][] cases = {
                // an iframe's streamUrl parameter, the default rule for hweb$/web$
                {"hweb$https://localhost/live/harbor2.html", "https://localhost/live/harbor2.m3u8"},
                {"web$https://localhost/page/trails.html", "https://www.youtube.com/embed/mtTrail001g https://www.youtube.com/embed/mtTrail008g"},
                {"web$https://localhost/share/101-1.html$jsoup::video source[src]", "https://localhost/vod/101/1.m3u8"},
                {"web$https://localhost/live/harbor2.html$reg::streamUrl::.*streamUrl=(.*?\\.m3u8).*::$1", "https://localhost/live/harbor2.m3u8"},
                // hget$: the site's JSON, JSONP, or page data that names an hpost$ link
                {"hget$https://localhost/api2/streaming/get?streamingId=harborfin", "https://localhost/live/harborfin.m3u8"},
                {"hget$https://localhost/api2/streaming/get?streamingId=nosuch", "No video address found"},
                {"hget$https://localhost/HiNet/GetURL.ashx?id=movies", "https://localhost/live/movies.m3u8"},
                {"hget$https://www.ofiii.com/watch/ofiii77", "hpost$s://www.ofiii.com/?asset_id=ofiii77#prog-movies-classic&media_type=vod-channel"},
                {"hget$https://www.ofiii.com/vod/vod-harbor-s1", "hpost$s://www.ofiii.com/?asset_id=vod-harbor-s1&media_type=vod"},
                // hpost$: the JSON-RPC service
                {"hpost$s://www.ofiii.com/?asset_id=ofiii77#prog-movies-classic&media_type=vod-channel", "https://localhost/live/movies.m3u8"},
                {"hweb$https://localhost/live/none.html", "The server sent an empty answer"},
        };
        for (String[] c : cases) {
            // c[0] labels any failed assertion with its input.
            assertEquals(c[0], c[1], extract(c[0]));
        }
    }

    @Test
    public void aProtocolRelativeLinkKeepsItsOwnHost() throws Exception {
        // The served page embeds an iframe whose src has no scheme.
        String page = Replies.serve("/", "<html><body><iframe src=\"//www.youtube.com/embed/mtTrail001g\"></iframe></body></html>");
        // The trailing fields name another host and the selector iframe[src]. The link must gain
        // https while keeping the iframe's own host, not the named one.
        assertEquals("https://www.youtube.com/embed/mtTrail001g", extract("web$" + page + "/p.html$https://localhost$iframe[src]"));
    }
}
