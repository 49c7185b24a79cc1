/*
 * Tests rtmp_list2, the screen that lists one group's channels. Most tests fill the static
 * AppUtils.channelList through add(), or parse a list file through RtmpList1Test, then open the
 * group with openGroup and act on rows built by row(). Popup menus are driven by their item text
 * through clickMenuItem and find, dialogs through ShadowAlertDialog, and the results are read from
 * started intents, the rewritten list file or channel notes. Interrupt status is cleared after
 * setup, clicks and player steps, and again after each test, so a flag left by the code under test
 * does not break later waits.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldeto.tv_player.VideoPlayerActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import testsupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RtmpList2Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppUtils.initDataDir(app);
        // An empty mutable list rather than null, so add() can append rows before a screen opens.
        AppUtils.channelList = new ArrayList<>();
        AppUtils.adminMode = false;
    }

    @After
    public void clearInterrupt() {
        // Thread.interrupted() clears the current thread's interrupt status, so a flag left by
        // this test does not carry into the next test on the same thread.
        Thread.interrupted();
    }

    static rtmp_list2 openGroup(String group) {
        // The Group extra selects which channels the screen lists.
        rtmp_list2 activity = Robolectric.buildActivity(rtmp_list2.class,
                new Intent(RuntimeEnvironment.getApplication(), rtmp_list2.class).putExtra("Group", group)).setup().get();
        Thread.interrupted();
        return activity;
    }

    static View row(rtmp_list2 activity, int position) {
        ListView list = activity.findViewById(R.id.list1);
        // A fresh view comes from the adapter rather than a list child, so any position can be
        // reached whether or not it has been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the item of the latest popup menu that shows the text. */
    static void clickMenuItem(String text) {
        // The popup is read from the application shadow, so this finds the latest PopupWindow
        // shown by any activity.
        View item = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        // The menu text is the failure message, so a missing item names itself.
        assertNotNull(text, item);
        item.performClick();
        Thread.interrupted();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The parent is returned and clicked, so a menu item's label must sit directly inside
            // its clickable row.
            return (View) view.getParent();
        }
        // Searches depth-first, and the first match in child order wins, so the text must be
        // unique within the menu.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void add(String group, String name, String path) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Group", group);
        map.put("Name", name);
        map.put("Path", path);
        map.put("from", "pst_in");
        AppUtils.channelList.add(map);
    }

    @Test
    public void aRowPlaysThroughThePlayerItsLinkPicks() throws Exception {
        LocalServer.ensureRunning();
        add("News", "Harbor 2", "hweb$https://localhost/live/none.html#hweb$https://localhost/live/harbor2.html");
        add("News", "Harbor YouTube", "https://www.youtube.com/watch?v=hnLiveNow0Q");
        add("News", "Harbor DM", "https://www.dailymotion.com/video/x8hn001");
        add("News", "Two links", "https://localhost/live/harbor1.m3u8|https://localhost/live/cooking.m3u8");
        // With VLC set as the live player, streams are handed to org.videolan.vlc as ACTION_VIEW
        // intents.
        AppUtils.getPreferencesEditor(app).putString("live_player_tool", "org.videolan.vlc").commit();
        rtmp_list2 activity = openGroup("News");

        // links queued on '#': the first page has no stream, the second one's iframe gives it
        row(activity, 0).performClick();
        // The pages are fetched in the background, so the looper is idled until some activity has
        // been started.
        assertTrue(testsupport.Looper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent vlc = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vlc.getAction());
        assertEquals("https://localhost/live/harbor2.m3u8", vlc.getDataString());
        assertEquals("org.videolan.vlc", vlc.getPackage());

        // A YouTube watch link goes to the in-app player with only its video id.
        row(activity, 1).performClick();
        Intent yt = shadowOf(activity).getNextStartedActivity();
        assertEquals(YouTubeApiActivity.class.getName(), yt.getComponent().getClassName());
        assertEquals("hnLiveNow0Q", yt.getStringExtra("ItemUrl"));

        // A Dailymotion page opens in common_VideoPlayerActivity through web_url and is not passed
        // to VLC.
        row(activity, 2).performClick();
        Intent dm = shadowOf(activity).getNextStartedActivity();
        assertEquals(common_VideoPlayerActivity.class.getName(), dm.getComponent().getClassName());
        assertEquals("https://www.dailymotion.com/video/x8hn001", dm.getStringExtra("web_url"));

        // alternatives on '|' are offered as a choice
        row(activity, 3).performClick();
        // Item 1 is the second link after the '|'.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Thread.interrupted();
        assertEquals("https://localhost/live/cooking.m3u8", shadowOf(activity).getNextStartedActivity().getDataString());

        // the built-in tool gets the group and the row
        AppUtils.getPreferencesEditor(app).putString("live_player_tool", "buildin").commit();
        row(activity, 2).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("News", player.getStringExtra("Group"));
        // CH_IDX carries the clicked row's position within the group.
        assertEquals(2, player.getIntExtra("CH_IDX", -1));
        assertEquals("https://www.dailymotion.com/video/x8hn001", player.getStringExtra("web_url"));
        // the player plays the alternative chosen here
        row(activity, 3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The player is built from the intent started after the choice; its fragment's DATA
        // argument must be the chosen link, not the first one.
        VideoPlayerActivity builtin = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Thread.interrupted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://localhost/live/cooking.m3u8", builtin.getSupportFragmentManager()
                .findFragmentById(com.seldeto.tv_player.R.id.video_player).getArguments().getString("DATA"));
    }

    @Test
    public void editingOrDeletingAChannelRewritesTheListFileInItsFormat() throws Exception {
        // Two JSON channels in News; deleting the first must leave B with its logo, numbered 1, in
        // the rewritten file.
        File json = RtmpList1Test.listFile("tv.json", "{\"live\":[{\"name\":\"A\",\"urllist\":\"https://localhost/live/harbor1.m3u8\",\"itemid\":\"News\"},"
                + "{\"name\":\"B\",\"urllist\":\"https://localhost/live/harbor2.m3u8\",\"itemid\":\"News\",\"logo\":\"https://localhost/img/logo/b.png\"}]}");
        RtmpList1Test.open();
        rtmp_list2 activity = openGroup("News");
        row(activity, 0).findViewById(R.id.channel_picture).performClick();
        clickMenuItem("Delete channel");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file is checked only after the main looper is idled, once the confirmed delete has
        // been handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{ \"live\": [\n{\"num\": 1, \"itemid\": \"News\", \"name\": \"B\", \"urllist\": \"https://localhost/live/harbor2.m3u8\","
                + " \"logo\": \"https://localhost/img/logo/b.png\"}\n] }", new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        // The screen reports the change to its caller with RESULT_OK.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // An M3U file that also holds a comma-separated line; editing the first entry must leave
        // that line as written.
        File m3u = RtmpList1Test.listFile("tv.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",A\nhttps://localhost/live/harbor1.m3u8\n"
                + "News,C,https://localhost/live/cooking.m3u8\n");
        RtmpList1Test.open();
        activity = openGroup("News");
        row(activity, 0).findViewById(R.id.channel_picture).performClick();
        clickMenuItem("Edit");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        // Children 3 and 7 of the edit dialog's view are the name and logo fields.
        ViewGroup fields = (ViewGroup) shadowOf(edit).getView();
        ((EditText) fields.getChildAt(3)).setText("Harbor One");
        ((EditText) fields.getChildAt(7)).setText("https://localhost/img/logo/a.png");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The edited entry is rewritten with group-title before the new tvg-logo, the other line
        // is left unchanged, and no newline ends the file.
        assertEquals("#EXTM3U\n#EXTINF:-1 group-title=\"News\" tvg-logo=\"https://localhost/img/logo/a.png\",Harbor One\n"
                + "https://localhost/live/harbor1.m3u8\nNews,C,https://localhost/live/cooking.m3u8",
                new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8));

        // YouTube live channels picked in add_channel_activity are added to the file
        activity.findViewById(R.id.button1).performClick();
        clickMenuItem("Find on YouTube");
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(search.getBooleanExtra("TypeVideoLive", false));
        HashMap<String, String> pick = new HashMap<>();
        pick.put("name", "海港新聞台 LIVE");
        pick.put("link", "hnLiveNow0Q");
        pick.put("picture", "https://i.ytimg.com/vi/hnLiveNow0Q/mqdefault_live.jpg");
        ArrayList<HashMap<String, String>> picks = new ArrayList<>();
        picks.add(pick);
        // The pick comes back under select_channels as a list of maps whose link is a bare video
        // id; the screen appends it to the M3U under the current group with a full watch link.
        shadowOf(activity).receiveResult(search, android.app.Activity.RESULT_OK, new Intent().putExtra("select_channels", picks));
        assertTrue(new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8).endsWith("\n#EXTINF:-1 group-title=\"News\""
                + " tvg-logo=\"https://i.ytimg.com/vi/hnLiveNow0Q/mqdefault_live.jpg\",海港新聞台 LIVE\nhttps://www.youtube.com/watch?v=hnLiveNow0Q"));
    }

    @Test
    public void aJsonListKeepsQuotesInANameAndStaysValidWhenItsLastChannelIsDeleted() throws Exception {
        // A single channel, so one test checks both a name holding quotes and a backslash, and the
        // deletion of the last entry.
        File json = RtmpList1Test.listFile("tv.json", "{\"live\":[{\"name\":\"A\",\"urllist\":\"https://localhost/live/harbor1.m3u8\",\"itemid\":\"News\"}]}");
        RtmpList1Test.open();
        rtmp_list2 activity = openGroup("News");
        row(activity, 0).findViewById(R.id.channel_picture).performClick();
        clickMenuItem("Edit");
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(edit).getView()).getChildAt(3)).setText("Harbor \"One\" C:\\HD");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reparsing the file through a new rtmp_list1 shows the quotes and backslash were escaped
        // and read back unchanged.
        RtmpList1Test.open();
        assertEquals("Harbor \"One\" C:\\HD", AppUtils.getChannelsInGroup("News").get(0).get("Name"));

        activity = openGroup("News");
        row(activity, 0).findViewById(R.id.channel_picture).performClick();
        clickMenuItem("Delete channel");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // org.json throws if the emptied file is not valid JSON, and the live array must still
        // exist with no entries.
        assertEquals(0, new org.json.JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getJSONArray("live").length());
    }

    @Test
    public void aGroupThatGivesNoListClosesTheScreen() {
        // With no stream list loaded, the get_stream_list group has nothing to show and the screen
        // finishes during setup.
        AppUtils.streamList = null;
        assertTrue(openGroup("get_stream_list").isFinishing());
    }

    @Test
    public void theAdminTestRunMarksDeadChannels() throws Exception {
        File debug = new File(app.getFilesDir(), "MY_DEBUG_.m3u");
        // One address the local server does not serve and one it does, both in News.
        Files.write(debug.toPath(), ("News,Dead,https://localhost/live/nosuch.m3u8\nNews,Alive,https://localhost/live/harbor1.m3u8\n")
                .getBytes(StandardCharsets.UTF_8));
        // picking this file in FileDialog turns on the admin mode
        rtmp_list1 list1 = RtmpList1Test.open();
        list1.onActivityResult(188, android.app.Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", debug.getPath()));
        assertTrue(AppUtils.adminMode);

        rtmp_list2 activity = openGroup("News");
        activity.findViewById(R.id.button1).performClick();
        clickMenuItem("Test address");
        // Test address starts a player intent, which is then built as a real VideoPlayerActivity.
        Intent test = shadowOf(activity).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, test).setup().get();
        Thread.interrupted();
        // An error is reported for the first channel, then onPrepared for the second, so each
        // channel of the run gets one outcome.
        shadowOf(mediaView(player)).getOnErrorListener().onError(null, 1, -1004);
        Thread.interrupted();
        shadowOf(mediaView(player)).getOnPreparedListener().onPrepared(null);
        Thread.interrupted();
        List<HashMap<String, String>> channels = AppUtils.getChannelsInGroup("News");
        // Only the failed channel gets a DEAD note; the working one gets no note at all.
        assertEquals("DEAD[0],", channels.get(0).get("Note"));
        assertNull(channels.get(1).get("Note"));
    }

    @Test
    public void aRowWithoutAnAddressIsDrawn() {
        // A row with CH_NO but no Path must still draw, with the itShortcut string as its note.
        HashMap<String, String> map = new HashMap<>();
        map.put("Group", "News");
        map.put("Name", "Channel 5");
        map.put("CH_NO", "5");
        AppUtils.channelList.add(map);
        TextView note = row(openGroup("News"), 0).findViewById(R.id.channel_note);
        assertEquals(app.getString(R.string.itShortcut), note.getText().toString());
    }

    static android.widget.VideoView mediaView(VideoPlayerActivity player) {
        // The player fragment exists only after the looper runs, so it is idled before the lookup;
        // child 0 of exo_video_view is the VideoView whose listeners the test calls.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.interrupted();
        Fragment exo = player.getSupportFragmentManager().findFragmentById(com.seldeto.tv_player.R.id.video_player);
        return (android.widget.VideoView) ((ViewGroup) exo.getView().findViewById(com.seldeto.tv_player.R.id.exo_video_view)).getChildAt(0);
    }
}
