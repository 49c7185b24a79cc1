/*
 * Drives the YouTube TV player activity under Robolectric and plays the web player's part by
 * calling its JavaScript bridge directly. Each test starts the activity with a launcher's extras,
 * then checks what reaches the player view or the screen. The activity answers bridge reports on
 * the main looper, so a test idles the looper before it asserts. The DataStore tabs are reset
 * after every test, so no items carry over.
 */
package com.seldeto.tv_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.VideoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import fr.bmartel.youtubetv.YoutubeTvView;

@RunWith(RobolectricTestRunner.class)
public class YouTubeBmTvActivityTest {
    private org.robolectric.android.controller.ActivityController<YouTubeBmTvActivity> controller;
    private YouTubeBmTvActivity activity;
    private YoutubeTvView tvView;
    private YoutubeTvView.PlayerBridge bridge;

    /**
     * Builds and sets up the activity, then fetches the player view and the object that the view's
     * first child exposes to JavaScript as YoutubeTvBridge. Both casts hold only while that child
     * is a WebView and the bridge has that type.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(YouTubeBmTvActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), YouTubeBmTvActivity.class)).setup();
        activity = controller.get();
        tvView = activity.findViewById(R.id.youtubeIframe);
        bridge = (YoutubeTvView.PlayerBridge) shadowOf((WebView) tvView.getChildAt(0)).getJavascriptInterface("YoutubeTvBridge");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends only the key-down half of a press, straight to the activity, without dispatch through
     * the window.
     */
    private void press(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @After
    public void forgetTabs() {
        DataStore.reset();
    }

    @Test
    public void aSingleVideoIsHandedToThePlayerByItsId() {
        // VideoLauncher.launchYouTube with play_method_int 1
        start(new Intent().putExtra("conti", false).putExtra("ItemUrl", "vidA"));
        assertEquals("vidA", tvView.getVideoId());
        assertNull(activity.getActionBar());                                // full screen, no title bar over the video
    }

    @Test
    public void aTabListPlaysFromItemIdxAndEachEndMovesToTheNextIdThenCloses() {
        DataStore.reset();
        for (String id : new String[] {"t0", "t1", "t2"}) {
            VideoItem item = new VideoItem();
            item.setId(id);
            DataStore.getCurrentTab().items.add(item);
        }
        // NewsListAdapter.launchYoutubePlayer for the second row of the tab
        start(new Intent().putExtra("conti", true).putExtra("ItemIdx", 1).putExtra("ItemUrl", "t1"));
        assertEquals("t1", tvView.getVideoId());
        // State 0 is the iframe API's ended state. When t1 ends, the next id in the tab, t2, is
        // loaded. When the last item ends, the activity finishes instead of wrapping round to t0.
        bridge.onStateChange(0, 200, 200);
        idle();
        assertEquals("t2", tvView.getVideoId());
        assertFalse(activity.isFinishing());
        bridge.onStateChange(0, 200, 200);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theBarTakesALengthReportedFirstWhilePlayingAndLeavesWithThePlayer() {
        start(new Intent().putExtra("conti", false).putExtra("ItemUrl", "vidA"));
        bridge.onStateChange(1, 0, 240);    // playing, with the length, before the unstarted report
        bridge.onStateChange(-1, 0, 240);
        idle();
        // 240 s shows as minutes and seconds, 04:00. The length from the earlier playing report
        // survives the unstarted report that follows it.
        assertEquals(240, ((android.widget.SeekBar) activity.findViewById(R.id.seek_bar)).getMax());
        assertEquals("04:00", ((android.widget.TextView) activity.findViewById(R.id.duration_field)).getText().toString());
        controller.pause().stop().destroy();
        assertNull(activity.findViewById(R.id.seek_bar));
    }

    @Test
    public void fastSeekAddsUpCappedStepsFromTheBarAndSeeksOnceThePressesStop() {
        start(new Intent().putExtra("conti", false).putExtra("ItemUrl", "vidA"));
        bridge.onStateChange(-1, 0, 3600);   // a one-hour video: a thirtieth is 120 s, capped to 30
        bridge.onProgress(600, 3600, 0.2f);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // the bar shows 600
        // Each press moves a pending target one 30 s step from the bar's 600: right, right, left
        // gives 600 + 30 + 30 - 30 = 630.
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // 700 ms after the last press no seek has gone out yet (-1), and by 800 ms the single
        // combined seek to 630 has. So the quiet time before seeking lies between those two
        // values.
        assertEquals(-1, tvView.getLastSeekPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(630, tvView.getLastSeekPosition());
    }
}
