/*
 * Launches the home screen from its launch intent and drives its channel grid, popups, keys and
 * menus. setUp writes a fixed two-channel list file and preferences, accepting the agreement and
 * setting update method 2, and resets the static flags and channel state. State kept in static
 * fields would otherwise carry over between tests. Grid contents are read by building each adapter
 * row and collecting its texts. Popups are reached as the newest window. Started activities are
 * checked through the activity shadow, including their request codes and extras.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldeto.tv_leanback.ChannelUpdater;
import com.seldeto.tv_leanback.TVActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two channels in different groups, so hiding one group or channel leaves a known remainder.
     */
    private static final String CHANNELS = "<?xml version=\"1.0\"?>\n<channel>\n"
            + "<item group=\"新聞\" name=\"海港新聞台\" type=\"yt\" show=\"true\" link=\"UCHarborNewsDesk_000001Q\" url=\"\"/>\n"
            + "<item group=\"生活\" name=\"Mountain Trails\" type=\"yt\" show=\"true\" link=\"UCMountainTrails_000002g\" url=\"\"/>\n"
            + "</channel>\n";
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /** A list file from an earlier run that is never updated; the agreement was accepted unless a test says otherwise. */
    @Before
    public void setUp() throws Exception {
        // ChannelUpdater remembers in a static field whether it has checked; it is reset so each
        // test starts unchecked.
        ReflectionHelpers.setStaticField(ChannelUpdater.class, "checked", false);
        DataStore.clearChannels(false);
        AppUtils.tvMode = false;
        AppUtils.channelPromptPending = false;
        // The list file is written before any start, so the grid reads these two channels rather
        // than downloading.
        Files.write(new File(AppUtils.getChannelV6Path(context)).toPath(), CHANNELS.getBytes(StandardCharsets.UTF_8));
        prefs = AppUtils.getAppPreferences(context);
        // Update method 2 goes with a list that is never updated, as the setup comment says.
        prefs.edit().putInt("regular_update_method", 2).putBoolean("show_policies_privacy", false)
                .putString("ziyuan_path", "['kb#$localhost/api.php/provide/vod$KB影視','yj#$localhost/yj/api.php/provide/vod$YJ資源']")
                .putString("ziyuan_search", "['kb#','yj#']").commit();
    }

    private MainActivity start() {
        // The package's launch intent starts the screen the way the launcher does.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The texts of the grid's rows: a header's group, then the titles of the channels. */
    private static List<String> gridTexts(MainActivity activity) {
        ListView list = activity.findViewById(R.id.selectionList);
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) collectTexts(adapter.getView(i, null, list), texts);
        return texts;
    }

    /**
     * Depth-first, so texts come in layout order: a header's group, then each channel title.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A view of the popup window opened last. */
    private static View inPopup(int id) {
        // The newest window is last in the window list, so this finds views in the popup opened
        // last.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        return windows.get(windows.size() - 1).findViewById(id);
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    @Test
    public void theFirstRunAgreementIsStoredAndTheFirstRunPromptFollows() {
        // Removing the key makes the agreement dialog show again.
        prefs.edit().remove("show_policies_privacy").commit();
        MainActivity declined = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining finishes the home screen.
        assertTrue(declined.isFinishing());

        start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("show_policies_privacy", true));
        // Accepting stores the agreement and clears firsttime07.
        assertFalse(prefs.getBoolean("firsttime07", true));

        start();
        // The next start shows the channel prompt.
        assertEquals(context.getString(R.string.channel_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theGridFillsFromTheDownloadedListWithTheFavouritesFirst() throws Exception {
        LocalServer.ensureRunning();
        // Deleting the file makes the screen download the list from the local server and save it
        // again.
        new File(AppUtils.getChannelV6Path(context)).delete();
        // A channel added to the top goes under the My favorites header, ahead of every group.
        DataStore.addTopChannel(context, "海港日報");
        MainActivity activity = start();
        // The download is asynchronous, so the test waits for a channel from the downloaded list.
        assertTrue(Looper.idleUntil(() -> gridTexts(activity).contains("海港風雲")));
        List<String> texts = gridTexts(activity);
        assertEquals(Arrays.asList("My favorites", "海港日報", "新聞", "海港新聞台"), texts.subList(0, 4));
        assertTrue(texts.containsAll(Arrays.asList("直播", "網頁", "戲劇", "電視直播")));
        assertTrue(new File(AppUtils.getChannelV6Path(context)).exists());
    }

    @Test
    public void theGroupFilterHidesAGroup() {
        MainActivity activity = start();
        assertTrue(gridTexts(activity).contains("Mountain Trails"));
        activity.findViewById(R.id.cmdSearchText).performClick();
        GridView groups = (GridView) inPopup(R.id.gridGroup);
        // Index 1 of the group grid is 生活; clicking it leaves only the 新聞 group and its channel.
        int life = 1;
        assertEquals("生活", groups.getAdapter().getItem(life));
        groups.performItemClick(groups.getAdapter().getView(life, null, groups), life, life);
        assertEquals(Arrays.asList("新聞", "海港新聞台"), gridTexts(activity));
    }

    @Test
    public void showOrHideOnAFavouriteCardHidesItsChannelForGood() {
        DataStore.addTopChannel(context, "海港新聞台");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.selectionList);
        // Adapter position 1 is the favourites row; subtracting the first visible position turns
        // it into a child index.
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.pkg_image).performLongClick();
        clickText(inPopup(R.id.tracks), context.getString(R.string.channel_toggle));
        // Hiding the only 新聞 channel removes that whole group, but the favourites card still lists
        // it.
        assertEquals(Arrays.asList("My favorites", "海港新聞台", "生活", "Mountain Trails"), gridTexts(activity));
        // Rebuilding the groups and starting again shows that the hide was stored, not just drawn.
        DataStore.resetGroups();
        assertEquals(Arrays.asList("My favorites", "海港新聞台", "生活", "Mountain Trails"), gridTexts(start()));
    }

    @Test
    public void aLongPressOnATileOpensOnlyItsPopup() {
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.selectionList);
        View tile = list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.pkg_image);
        long down = android.os.SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Idling twice the long-press timeout with the finger still down lets the long press fire
        // and open the popup.
        ShadowLooper.idleMainLooper(android.view.ViewConfiguration.getLongPressTimeout() * 2L, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(inPopup(R.id.tracks));
        tile.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        // Lifting the finger after the long press must not also count as a tap that opens the
        // channel.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theDpadReachesTheLastRowAndEnterOpensItsChannel() {
        MainActivity activity = start();
        // Two presses down reach the last row, and enter opens that channel, Mountain Trails.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER}) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), open.getComponent().getClassName());
        assertEquals("UCMountainTrails_000002g", open.getStringExtra("ItemSrc"));
    }

    @Test
    public void aSearchOpensTheListScreenWithTheQuery() throws Exception {
        LocalServer.ensureRunning();
        MainActivity activity = start();
        activity.findViewById(R.id.cmdSearchGroups).performClick();
        ((EditText) inPopup(R.id.editSearch)).setText("trail");
        inPopup(R.id.btnSubmitOne).performClick();
        ShadowActivity.IntentForResult youtube = shadowOf(activity).getNextStartedActivityForResult();
        // The first submit button starts the YouTube search for a result, with request code 964.
        assertEquals(964, youtube.requestCode);
        assertEquals(explain_activity.class.getName(), youtube.intent.getComponent().getClassName());
        assertEquals("trail", youtube.intent.getStringExtra("ItemSrc"));
        assertEquals(ChannelItem.ListType.eYtSearch.ordinal(), youtube.intent.getIntExtra("ItemYT", -1));

        ((EditText) inPopup(R.id.editSearch)).setText("海港");
        inPopup(R.id.btnSubmitThree).performClick();
        // The web search finishes asynchronously before it starts the list, sorted by title.
        assertTrue(Looper.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent vod = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChannelItem.ListType.eWebSearch.ordinal(), vod.getIntExtra("ItemYT", -1));
        assertEquals(ChannelItem.SortOrder.eTitle.ordinal(), vod.getIntExtra("ItemSort", -1));
    }

    @Test
    public void aColumnCountFromSettingsSizesTheCellsToFitTheScreen() {
        // The controller is kept so the test can pause and resume around the settings result.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        MainActivity activity = controller.get();
        activity.findViewById(R.id.cmdChList).performClick();
        clickText(inPopup(R.id.tracks), context.getString(R.string.channelsettings));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Pausing, changing the column count, delivering result 1 and resuming follows a real
        // return from settings.
        controller.pause();
        prefs.edit().putInt("verti_channel_cnt", 4).commit();
        shadowOf(activity).receiveResult(settings.intent, 1, null);
        controller.resume();
        ListView list = activity.findViewById(R.id.selectionList);
        View cell = ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0).findViewById(R.id.pkg_image);
        // Cell width is the screen width times 0.9, divided by the column count and truncated; a
        // 480-pixel screen gives 108.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f / 4), cell.getLayoutParams().width);
    }

    @Test
    public void menuItemsOpenTheirScreensAndTvModeStays() {
        MainActivity activity = start();
        activity.findViewById(R.id.cmdChList).performClick();
        clickText(inPopup(R.id.tracks), context.getString(R.string.channelsettings));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Settings is started for a result with request code 963.
        assertEquals(963, settings.requestCode);
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());

        activity.findViewById(R.id.cmdChList).performClick();
        clickText(inPopup(R.id.tracks), context.getString(R.string.tvmode));
        Intent tv = shadowOf(activity).getNextStartedActivity();
        assertEquals(TVActivity.class.getName(), tv.getComponent().getClassName());
        // The TV screen replaces the whole task, so back cannot return to this screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tv.getFlags());
        assertTrue(prefs.getBoolean("TV_MODE", false));

        MainActivity next = start();
        // With TV_MODE stored, the next launch goes straight on to the TV screen.
        assertEquals(TVActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
