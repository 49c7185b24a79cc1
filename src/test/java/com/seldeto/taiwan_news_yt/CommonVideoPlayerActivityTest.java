/*
 * Launches common_VideoPlayerActivity through VideoLauncher by taking the Intent the caller
 * started and building the player from it. The test checks that vimeo and dailymotion ids load an
 * embed in a full-screen WebView and that a dailymotion watch URL is turned into its embed URL. It
 * also checks that an upward swipe on the right edge raises the music volume and shows the
 * indicator, and that leaving takes two back presses.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.source.VideoLauncher;

@RunWith(RobolectricTestRunner.class)
public class CommonVideoPlayerActivityTest {
    /**
     * A bare activity acts as the caller, and its shadow records each intent it starts.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private common_VideoPlayerActivity launch(String type, String id) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", type);
        map.put("id", id);
        new VideoLauncher().launchPlayer(caller, map, null);
        // getNextStartedActivity takes the intent VideoLauncher has just started, so each launch()
        // uses up exactly one.
        return Robolectric.buildActivity(common_VideoPlayerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    private static WebView web(Activity player) {
        return player.findViewById(R.id.video_player_view_id);
    }

    @Test
    public void thePageOrEmbedPlaysInTheWebViewWithSwipesAndDoubleBack() {
        common_VideoPlayerActivity player = launch("vimeo", "76979871");
        assertNull(player.getActionBar());                                  // full screen, no title bar over the video
        // Vimeo is loaded as inline HTML holding an iframe, while dailymotion is loaded by URL, so
        // the two asserts read different shadow fields.
        assertTrue(shadowOf(web(player)).getLastLoadDataWithBaseURL().data
                .contains("<iframe src='https://player.vimeo.com/video/76979871?autoplay=1&amp;badge=0&amp;byline=0&amp;title=0'"));
        assertEquals("https://www.dailymotion.com/embed/video/x8hn001?autoplay=1", shadowOf(web(launch("dailymotion", "x8hn001"))).getLastLoadedUrl());
        // rtmp_list2 hands over a watch page
        common_VideoPlayerActivity page = Robolectric.buildActivity(common_VideoPlayerActivity.class,
                new Intent(caller, common_VideoPlayerActivity.class).putExtra("web_url", "https://www.dailymotion.com/video/x8hn001")).setup().get();
        assertEquals("https://www.dailymotion.com/embed/video/x8hn001", shadowOf(web(page)).getLastLoadedUrl());

        // an upward swipe along the right edge raises the volume and shows the level
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Starting from volume 0 means any rise in volume shows up as a value above zero.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int w = player.getWindowManager().getDefaultDisplay().getWidth(), h = player.getWindowManager().getDefaultDisplay().getHeight();
        long t = SystemClock.uptimeMillis();
        // Touches down 5 px from the right edge near the bottom, then moves to mid-height 50 ms
        // later: a vertical upward swipe on the right side.
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, h - 10, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w - 5, h / 2f, 0));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_player_indicator_zone).getVisibility());

        // The first back press leaves the player running, and only the second one finishes it.
        player.onBackPressed();
        assertFalse(player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
