/*
 * Robolectric tests for VideoPlayerActivity covering several behaviours: which player fragment an
 * address picks, volume swipes, falling back to the next link of a channel, late live lookups, and
 * channel keys. Channels live in the static AppUtils.channelList, which setUp clears and channel()
 * appends to, so the Group and CH_IDX extras index into it. playing idles the main looper and
 * returns the fragment in the video_player container, and data reads the address that fragment was
 * given. The helpers call Thread.interrupted after activity work to clear the test thread's
 * interrupt status. If that status stayed set, a later Thread.sleep or other blocking wait would
 * throw InterruptedException.
 */
package com.seldeto.tv_player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.rtmp_list1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Before
    public void setUp() {
        AppUtils.channelList = new ArrayList<>();
        // adminMode is static too, so each test starts with it off.
        AppUtils.adminMode = false;
    }

    @After
    public void clearInterrupt() {
        // Clears any interrupt status before the next test runs on the same thread.
        Thread.interrupted();
    }

    static HashMap<String, String> channel(String group, String name, String path) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Group", group);
        map.put("Name", name);
        map.put("Path", path);
        map.put("from", "file");
        // The map is appended to the shared list, so the first channel of a group added here is
        // CH_IDX 0 when groups are not interleaved.
        AppUtils.channelList.add(map);
        return map;
    }

    static ActivityController<VideoPlayerActivity> start(Intent extras) {
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)).setup();
        Thread.interrupted();
        return c;
    }

    static Fragment playing(VideoPlayerActivity activity) {
        // Fragment transactions and posted switches run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.interrupted();
        return activity.getSupportFragmentManager().findFragmentById(R.id.video_player);
    }

    static String data(Fragment f) {
        // DATA is the argument holding the address the fragment plays.
        return f.getArguments().getString("DATA");
    }

    /** The platform player inside the ExoMedia stand-in, whose listeners the test calls. */
    static android.widget.VideoView mediaView(Fragment exo) {
        // The first child of the exo_video_view container is a platform VideoView, whose error and
        // prepared listeners the tests call through its shadow.
        return (android.widget.VideoView) ((ViewGroup) exo.getView().findViewById(R.id.exo_video_view)).getChildAt(0);
    }

    static void tap(android.view.View view) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A touch-down and touch-up 50 ms apart at the same point make a single tap.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /** Drags up along the right edge in five steps of 19 px; returns the fraction of the screen dragged. */
    static float dragUpAtRightEdge(android.view.View view) {
        android.graphics.Point size = new android.graphics.Point();
        ((android.app.Activity) view.getContext()).getWindowManager().getDefaultDisplay().getSize(size);
        // Starts at 90% of the width, near the right edge, and 80% of the height, so the upward
        // drag stays on screen.
        float x = size.x * 0.9f, y = size.y * 0.8f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y - 19 * i, 0));
        }
        // Five moves of 19 px give a total drag of 95 px; on a 475 px tall display that returns
        // 0.2.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x, y - 95, 0));
        return 95f / size.y;
    }

    static void press(VideoPlayerActivity activity, int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        Thread.interrupted();
    }

    @Test
    public void aChannelPlaysInTheFragmentItsUrlPicks() throws Exception {
        LocalServer.ensureRunning();
        // Each case gives the address, the fragment extra (null when not set), and the fragment
        // class expected to play it.
        Object[][] cases = {
                {"https://localhost/live/harbor1.m3u8", null, ExoVideoFragment.class},
                {"https://www.youtube.com/watch?v=hnLiveNow0Q", null, YoutubeFragment.class},
                {"iframe$https://www.youtube.com/embed/hnLiveNow0Q", null, WebVideoFragment.class},
                {"https://localhost/vod/101/1.m3u8", "full", VideoFragment.class},
        };
        for (Object[] c : cases) {
            Fragment f = playing(start(new Intent().putExtra("web_url", (String) c[0]).putExtra("fragment", (String) c[1])).get());
            // The address is the failure message, so a mismatch names the case that failed.
            assertEquals((String) c[0], c[2], f.getClass());
            assertNull(f.getActivity().getActionBar());                      // full screen, no title bar over the video
        }
        // a tap on the full player shows its controls, another hides them
        VideoFragment full = (VideoFragment) playing(start(new Intent().putExtra("web_url", "https://localhost/vod/101/1.m3u8")
                .putExtra("fragment", "full")).get());
        tap(full.getView().findViewById(R.id.video_layout));
        // Each tap on the video layout flips isFullscreen.
        assertTrue(full.isFullscreen());
        tap(full.getView().findViewById(R.id.video_layout));
        assertFalse(full.isFullscreen());

        WebView web = playing(start(new Intent().putExtra("web_url", "iframe$https://www.youtube.com/embed/hnLiveNow0Q")).get())
                .getView().findViewById(R.id.web_video_view);
        // The iframe$ prefix is stripped, and the rest becomes the src of an iframe loaded as HTML
        // data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<iframe src='https://www.youtube.com/embed/hnLiveNow0Q'"));

        // newslive$<channel id>: the channel's live video, asked of the YouTube Data API
        VideoPlayerActivity live = start(new Intent().putExtra("web_url", "newslive$UCHarborNewsDesk_000001Q")).get();
        // The newslive$ lookup is asynchronous, so the test waits until the fragment has been
        // replaced by a YouTube one.
        assertTrue(testsupport.Looper.idleUntil(() -> playing(live) instanceof YoutubeFragment));
        assertEquals("https://www.youtube.com/watch?v=hnLiveNow0Q", data(playing(live)));
    }

    @Test
    public void aSwipeAlongTheRightEdgeMovesTheVolumeByTheDistanceDraggedAndTheWebPageStillGetsTouches() throws Exception {
        android.media.AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class);
        String[][] players = {{"https://localhost/live/harbor1.m3u8", null}, {"https://localhost/vod/101/1.m3u8", "full"},
                {"iframe$https://www.youtube.com/embed/hnLiveNow0Q", null}};
        for (String[] p : players) {
            Fragment f = playing(start(new Intent().putExtra("web_url", p[0]).putExtra("fragment", p[1])).get());
            // The drag goes to the view that receives touches for each player type: the video
            // layout, the web view, or the fragment's root.
            android.view.View target = f instanceof VideoFragment ? f.getView().findViewById(R.id.video_layout)
                    : f instanceof WebVideoFragment ? f.getView().findViewById(R.id.web_video_view) : f.getView();
            audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 3, 0);
            float dragged = dragUpAtRightEdge(target);
            // Volume starts at 3 and rises by the dragged fraction times 15, truncated: a 0.2
            // fraction gives 3 + 3 = 6.
            assertEquals(p[0], 3 + (int) (dragged * 15), audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        }
        // the player's listener leaves a touch-down on the embedded page to the page itself
        WebView web = playing(start(new Intent().putExtra("web_url", players[2][0])).get()).getView().findViewById(R.id.web_video_view);
        long t = android.os.SystemClock.uptimeMillis();
        assertFalse(web.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0)));
    }

    @Test
    public void theNextLinkPlaysOnErrorOrRightAndTheCoverWhenNoneIsLeft() throws Exception {
        LocalServer.ensureRunning();
        // One channel with three links joined by '#': a missing m3u8, an hget$ link resolved
        // through the local API, and a working stream.
        channel("News", "Harbor", "https://localhost/live/nosuch.m3u8"
                + "#hget$https://localhost/api2/streaming/get?streamingId=harborfin#https://localhost/live/cooking.m3u8");
        channel("News", "Cooking", "https://localhost/live/cooking.m3u8");
        VideoPlayerActivity activity = start(new Intent().putExtra("Group", "News").putExtra("CH_IDX", 0)).get();
        assertEquals("https://localhost/live/nosuch.m3u8", data(playing(activity)));

        // MediaPlayer error 1 with extra -1004 (unknown, I/O) on the first link makes the player
        // move on to the next one.
        shadowOf(mediaView(playing(activity))).getOnErrorListener().onError(null, 1, -1004);
        // The hget$ link resolves to its own m3u8 address only after a request, so the test waits
        // for it.
        assertTrue(testsupport.Looper.idleUntil(() -> "https://localhost/live/harborfin.m3u8".equals(data(playing(activity)))));

        // The second link reports itself prepared, and then the right key skips to the third.
        shadowOf(mediaView(playing(activity))).getOnPreparedListener().onPrepared(null);
        press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Trying the next link", ShadowToast.getTextOfLatestToast());
        assertEquals("https://localhost/live/cooking.m3u8", data(playing(activity)));

        // An hget$ lookup that finds nothing leaves no link to try, so the cover fragment is shown
        // with a fixed picture and a toast.
        VideoPlayerActivity dead = start(new Intent().putExtra("web_url", "hget$https://localhost/api2/streaming/get?streamingId=nosuch")).get();
        assertTrue(testsupport.Looper.idleUntil(() -> playing(dead) instanceof CoverFragment));
        assertEquals("https://i.ytimg.com/vi/mvM2eyk1frk/hqdefault.jpg", data(playing(dead)));
        assertEquals("No video address found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveLinkStillResolvingDoesNotReplaceTheChannelPickedSince() throws Exception {
        LocalServer.ensureRunning();
        channel("News", "Harbor live", "newslive$UCHarborNewsDesk_000001Q");
        channel("News", "Cooking", "https://localhost/live/cooking.m3u8");
        // Starting on the second channel means the first click below really changes the channel.
        VideoPlayerActivity activity = start(new Intent().putExtra("Group", "News").putExtra("CH_IDX", 1)).get();
        // the live channel is picked, then the other one before the live link is resolved
        ListView menu = activity.findViewById(R.id.cannelList);
        // The live channel's link has to be looked up; the second click comes before that lookup
        // answers.
        menu.performItemClick(null, 0, 0);
        menu.performItemClick(null, 1, 1);
        // a second ask for the same channel, made after, answers after the first one
        boolean[] answered = {false};
        // A new lookup for the same channel id; the comment above relies on answers coming in
        // request order, so once it answers the first one has too.
        com.seldeto.taiwan_news_yt.DataStore.resolveLink(activity, "UCHarborNewsDesk_000001Q", id -> answered[0] = true);
        assertTrue(testsupport.Looper.idleUntil(() -> answered[0]));
        // Gives the first lookup's answer time to reach the player, if it were going to replace
        // the channel.
        Thread.sleep(200);
        assertEquals("https://localhost/live/cooking.m3u8", data(playing(activity)));
    }

    @Test
    public void channelKeysWrapAndTheLastChannelOfTheGroupComesBack() throws Exception {
        channel("Live", "A", "https://localhost/live/harbor1.m3u8");
        channel("Live", "B", "https://localhost/live/harbor2.m3u8");
        channel("Live", "C", "https://localhost/live/cooking.m3u8");
        ActivityController<VideoPlayerActivity> player = start(new Intent().putExtra("Group", "Live").putExtra("CH_IDX", 0));
        // Up from the first channel wraps to the last one, index 2.
        press(player.get(), KeyEvent.KEYCODE_DPAD_UP);
        android.widget.TextView title = player.get().findViewById(R.id.titleTxt);
        // The title shows the 1-based channel number, a newline, and the name.
        assertEquals("3\nC", title.getText().toString());
        assertTrue(title.isShown());
        // The title changes at once, but playback switches only after a delay, which idling 600 ms
        // lets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("https://localhost/live/cooking.m3u8", data(playing(player.get())));
        // Down from the last channel wraps to the first.
        press(player.get(), KeyEvent.KEYCODE_DPAD_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("https://localhost/live/harbor1.m3u8", data(playing(player.get())));

        // the channel menu with its clock; a row plays that channel
        press(player.get(), KeyEvent.KEYCODE_MENU);
        assertTrue(player.get().menuView.isShown());
        assertTrue(((android.widget.TextView) player.get().findViewById(R.id.clockTxt)).getText().toString()
                .matches("\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        ListView menu = player.get().findViewById(R.id.cannelList);
        // Row 1 is channel B; picking it plays at once and hides the menu.
        menu.performItemClick(null, 1, 1);
        assertEquals("https://localhost/live/harbor2.m3u8", data(playing(player.get())));
        assertFalse(player.get().menuView.isShown());
        // Destroying the player after channel B played leaves index 1 as the group's last channel.
        player.pause().stop().destroy();
        Thread.interrupted();

        // rtmp_list1 starts the group again at the saved channel
        rtmp_list1 list = Robolectric.buildActivity(rtmp_list1.class).setup().get();
        ListView groups = list.findViewById(com.seldeto.taiwan_news_yt.R.id.tvlist_groups);
        // Row 0 of the group list is Live, the only group added in this test.
        groups.getAdapter().getView(0, null, groups).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Live", next.getStringExtra("Group"));
        // The list restarts the group at index 1, the channel last played before the player was
        // destroyed.
        assertEquals(1, next.getIntExtra("CH_IDX", -1));
    }
}
