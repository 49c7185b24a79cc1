package app.source;

import static org.junit.Assert.*;

import com.seldeto.taiwan_news_yt.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class M3u8ParserTest {

    @Test
    public void episodesSplitOnHashOrNewlineAndKeepTheirNumberAsLabel() {
        M3u8Parser parser = new M3u8Parser(RuntimeEnvironment.getApplication(), null).parseEpisodes("kb#101",
                "第2季 第05集$https://localhost/vod/101/5.m3u8#第06集$https://localhost/share/101-6.html\n"
                        + "$https://localhost/vod/101/7.m3u8#壞$not a link#no label");
        assertEquals(3, parser.candidates.size());
        HashMap first = (HashMap) parser.candidates.get(0);
        assertEquals("05", first.get("show1"));
        assertEquals("fullplayer", first.get("type"));
        assertEquals("html", ((HashMap) parser.candidates.get(1)).get("type"));
        assertEquals("Play 1", ((HashMap) parser.candidates.get(2)).get("show1"));
        // only the m3u8 episodes go to the player's list, under their full label
        assertEquals(2, AppUtils.streamList.size());
        assertEquals("第2季 第05集", AppUtils.streamList.get(0).get("Name"));
    }
}
