/*
 * Checks how the web page screen deals with links whose address matches the channel's ckaddr. A
 * matching link is not loaded. Instead the linked page is searched for videos using the ckiframe
 * rule, and a grid dialog of choices opens. Links to YouTube lists, player pages and VOD detail
 * pages go to each site's own finder. A page that gives no choices loads into the WebView. The
 * local test server serves every page, and VideoLinkFinder is reset before each test because it
 * keeps static state between runs.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.seldeto.tv_player.VideoPlayerActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.source.VideoLinkFinder;
import testsupport.LocalServer;
import testsupport.Looper;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class ToWebActivityTest {
    /**
     * The first page the screen loads. Only links clicked from it are checked against ckaddr.
     */
    private static final String PAGE = "https://localhost/page/trails.html";

    @Before
    public void setUp() {
        LocalServer.ensureRunning();
        AppUtils.initDataDir(RuntimeEnvironment.getApplication());
        // Clears what an earlier test left in the finder, such as the stored list of choices.
        VideoLinkFinder.reset();
    }

    /** Starts the page screen as ChannelItem.openItem does for a web channel with ckaddr and ckiframe. */
    private to_web_activity open(String url, String ckaddr, String ckiframe) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), to_web_activity.class)
                .putExtra("url", url).putExtra("ckaddr", ckaddr).putExtra("ckiframe", ckiframe);
        // setup() runs onCreate, which loads the url extra into the WebView.
        return Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
    }

    /**
     * Link finding finishes after a delay, so this polls until a dialog is showing. The assertion
     * fails if none ever appears. The choices grid is the dialog's link_myGV view.
     */
    private static GridView choicesShown() throws InterruptedException {
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV);
    }

    @Test
    public void aMatchingLinkIsReadForItsVideosAndThePickPlaysThenTheStoredListShowsAgain() throws Exception {
        // "harbor-week" is matched against clicked links. The iframe rule picks the video frames
        // out of the fetched page.
        to_web_activity activity = open(PAGE, "harbor-week", "iframe[src~=(STD)]");
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        // A return of true means the WebView does not load the link itself, so only the screen's
        // own handling of the link goes on.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/page/harbor-week.html"));
        GridView grid = choicesShown();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // three YouTube iframes, then the save, player-tool and close rows
        assertEquals(6, grid.getCount());
        // Position 1 is the second of the three iframes. A YouTube frame opens the API player,
        // with the bare video id as ItemUrl.
        grid.performItemClick(null, 1, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeApiActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("hnDaily059A", play.getStringExtra("ItemUrl"));

        // The candidates button shows the list kept from the last search again, without reading
        // the page a second time.
        activity.findViewById(R.id.candidates).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView stored = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV);
        // The stored list has 5 rows, one fewer than the first list's 6.
        assertEquals(5, stored.getCount());
        // the list shown in place of the first one still closes from its close row
        assertFalse(first.isShowing());
        // Position 4 is the last of the five rows.
        stored.performItemClick(null, 4, 4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aPageWhoseScriptOnlyReadsItsLocationOpensInTheWebView() throws Exception {
        // Replies.serve returns the base address of a page whose only script reads
        // window.location. The path contains "show", so it matches the ckaddr below.
        String page = Replies.serve("/show", "<html><body><script>var host = window.location.hostname;</script></body></html>") + "/show/p.html";
        to_web_activity activity = open(PAGE, "show", "iframe[src~=(STD)]");
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
        // The page gave no choices, so after the finder is done it is loaded into the WebView as a
        // normal page.
        assertTrue(Looper.idleUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl())));
    }

    @Test
    public void linksGoToTheFinderForTheirSite() throws Exception {
        // Each of the three links below contains one of the alternatives in the ckaddr. The
        // ckiframe text is what the player-page finder looks for in the script.
        to_web_activity activity = open(PAGE, "youtube|duboku|vod-detail", "var player_aaaa=");
        WebView web = activity.findViewById(R.id.webView);

        // A watch link that has a list parameter opens the list screen, and only the list id is
        // passed as ItemSrc.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://www.youtube.com/watch?v=mtTrail001g&list=PLMountainTrailsBestOf000000000002");
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), list.getComponent().getClassName());
        assertEquals("PLMountainTrailsBestOf000000000002", list.getStringExtra("ItemSrc"));

        // a page with one player stream plays it at once
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/duboku/xinghe.html");
        // The player page is fetched off the main thread, so the test waits until an activity has
        // been started.
        assertTrue(Looper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent stream = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals("https://localhost/vod/104/1.m3u8", stream.getStringExtra("web_url"));

        // a VOD detail page lists all seven of its episodes
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost/?m=vod-detail-id-201.html");
        GridView grid = choicesShown();
        assertEquals(7 + 3, grid.getCount());
        // Position 2 is the third episode. Its stream is 3.m3u8 and CH_IDX carries the zero-based
        // index 2.
        grid.performItemClick(null, 2, 2);
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://localhost/vod/201/3.m3u8", episode.getStringExtra("web_url"));
        assertEquals(2, episode.getIntExtra("CH_IDX", -1));
    }

    @Test
    public void aPageReadThroughTheBridgeOffTheMainThreadShowsItsChoices() throws Exception {
        to_web_activity activity = open("https://localhost/page/harbor-week.html", "harbor-week", "iframe[src~=(STD)]");
        WebView web = activity.findViewById(R.id.webView);
        // The screen registers its JavaScript bridge under the name "MyHtmlViewer". Calling it
        // directly stands for the page script sending back its HTML.
        JavascriptInterface bridge = (JavascriptInterface) shadowOf(web).getJavascriptInterface("MyHtmlViewer");
        // A WebView calls bridge methods on a background thread, so the call is made from a new
        // thread. join() makes sure the HTML has been handed over before the test waits for the
        // dialog.
        Thread bridgeThread = new Thread(() -> bridge.showHTML("<html><body>"
                + "<iframe src=\"https://www.youtube.com/embed/hnDaily058A\"></iframe>"
                + "<iframe src=\"https://www.dailymotion.com/embed/video/x8hn013\"></iframe></body></html>"));
        bridgeThread.start();
        bridgeThread.join();
        GridView grid = choicesShown();
        // Two iframes, plus the two rows this dialog adds.
        assertEquals(2 + 2, grid.getCount());
        // Position 1 is the Dailymotion frame, which plays in common_VideoPlayerActivity instead
        // of the YouTube player.
        grid.performItemClick(null, 1, 1);
        assertEquals(common_VideoPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the player-tool row offers the players
        grid.performItemClick(null, 2, 2);
        // This offers the same two players as the settings screen's tool list.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }
}
