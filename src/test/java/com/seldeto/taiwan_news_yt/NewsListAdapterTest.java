/*
 * Drives the list screen's rows through Robolectric. Each test opens a channel screen with the
 * shared helpers from ExplainActivityTest, then clicks or keys a row's views and checks the
 * started Intent, the dialog shown, or the favourites and channels stored in DataStore. The play
 * method is stored in preferences and applies to the taps that follow, so one test changes it
 * between taps to cover all three players. The last test builds a NewsListAdapter directly and
 * checks that a recycled row view takes the second item's text, share icon and thumbnail.
 */
package com.seldeto.taiwan_news_yt;

import static com.seldeto.taiwan_news_yt.ExplainActivityTest.item;
import static com.seldeto.taiwan_news_yt.ExplainActivityTest.openChannel;
import static com.seldeto.taiwan_news_yt.ExplainActivityTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.seldeto.tv_player.YouTubeBmTvActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.LocalServer;
import testsupport.Looper;

/** The rows of the list screen: play, favourite box, share, expand and the playlist icon. */
@RunWith(RobolectricTestRunner.class)
public class NewsListAdapterTest {
    /**
     * Plain activity used as the Context for preferences, the cache dir and DataStore, and passed
     * to openChannel as the screen's parent.
     */
    Activity host;

    @Before
    public void setUp() {
        LocalServer.ensureRunning();
        host = Robolectric.setupActivity(Activity.class);
        // AppUtils.cacheDir is a static, so it is set from this test's host to keep cached files
        // inside this run's sandbox.
        AppUtils.cacheDir = AppUtils.getCacheDirectory(host).getAbsolutePath();
    }

    private void playMethod(int method) {
        // commit() rather than apply() writes the value synchronously, so the next click already
        // sees the new method.
        AppUtils.getPreferencesEditor(host).putInt("play_method_int", method).commit();
    }

    @Test
    public void aRowTapStartsThePlayerThePlayMethodNames() throws Exception {
        // No play method is stored yet, so the first tap shows which player the default picks.
        explain_activity screen = openChannel(host, "ytItem", "PLKitchenNotesHomeCooking000000003", "no");
        ListView list = rows(screen);

        // Child 1 is the second row, so the intent must carry index 1 and that row's video id.
        list.getChildAt(1).findViewById(R.id.IDyc_title).performClick();    // method 0: the in-app player
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(YouTubeApiActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("knCook0002w", play.getStringExtra("ItemUrl"));
        assertEquals("PLKitchenNotesHomeCooking000000003", play.getStringExtra("ItemListId"));
        // Reading with -1 as the default makes a missing ItemIdx extra fail the check instead of
        // passing as 0.
        assertEquals(1, play.getIntExtra("ItemIdx", -1));

        playMethod(2);                                                       // 2: the system's YouTube handler
        // The thumbnail is used here instead of the title, so both click targets are shown to
        // start playback.
        list.getChildAt(1).findViewById(R.id.IDyc_thumbn).performClick();
        play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://www.youtube.com/watch?v=knCook0002w", play.getDataString());

        playMethod(1);                                                       // 1: the item dialog with the large image
        list.getChildAt(1).findViewById(R.id.IDyc_thumbn).performClick();
        // The dialog appears only after the main looper runs, so the test idles until it exists
        // instead of reading it at once.
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A drawable on IDicon shows that the large image has loaded before the button is pressed.
        assertNotNull(((ImageView) dialog.findViewById(R.id.IDicon)).getDrawable());
        dialog.findViewById(R.id.IDbutton2).performClick();
        play = shadowOf(screen).getNextStartedActivity();
        // The dialog's second button plays through YouTubeBmTvActivity, not the in-app player that
        // method 0 uses.
        assertEquals(YouTubeBmTvActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("knCook0002w", play.getStringExtra("ItemUrl"));
    }

    @Test
    public void theRightKeyPlaysTheSelectedRow() throws Exception {
        explain_activity screen = openChannel(host, "ytItem", "PLKitchenNotesHomeCooking000000003", "no");
        ListView list = rows(screen);
        list.requestFocus();                                                 // the remote moves into the list
        // The selection is set while the list holds focus, and the looper is idled so it takes
        // effect before the key arrives.
        list.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The key goes straight to the activity's onKeyDown, so the activity itself must turn
        // DPAD_RIGHT into playing the selected row.
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(YouTubeApiActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(item(list, 2).id, play.getStringExtra("ItemUrl"));
    }

    @Test
    public void theFavouriteBoxKeepsTheVideoTheShareIconSendsItAndBackReportsTheChange() throws Exception {
        // Opens a channel feed sorted by date rather than a playlist.
        explain_activity screen = openChannel(host, "yt", "UCKitchenNotes_00000003w", "date");
        ListView list = rows(screen);
        // Two clicks on the same box show it toggles: the first adds the id to favourites and the
        // second removes it.
        list.getChildAt(1).findViewById(R.id.IDitem_chkbox).performClick();
        assertTrue(DataStore.isFavorite(host, item(list, 1).id));
        list.getChildAt(1).findViewById(R.id.IDitem_chkbox).performClick();
        assertFalse(DataStore.isFavorite(host, item(list, 1).id));
        // Row 2 is left marked, so Back has a change to report.
        list.getChildAt(2).findViewById(R.id.IDitem_chkbox).performClick();
        list.getChildAt(2).findViewById(R.id.IDitem_icon).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the shared text is fixed: the full watch link with the row's video id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.youtube.com/watch?v=" + item(list, 2).id));

        // Back must finish with RESULT_OK, and the stored favourite keeps the row's title as well
        // as its id.
        screen.findViewById(R.id.imageBack).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(item(list, 2).title, DataStore.loadFavorites(host).get(item(list, 2).id).title);
    }

    @Test
    public void anExpandedRowsPlaylistIconSavesItsChannelIntoAGroup() throws Exception {
        // One grouped channel is saved first, so the group 新聞 exists and the save below can put
        // the new channel into it.
        DataStore.clearChannels(true);
        ChannelItem kept = new ChannelItem("海港新聞台", "UCHarborNewsDesk_000001Q", null, "", "true");
        kept.setGroup("新聞");
        DataStore.setGroups(new ArrayList<>(List.of(kept)));
        DataStore.saveUserChannels(host);
        explain_activity screen = openChannel(host, "ytQuery", "料理", "date");
        ListView list = rows(screen);
        DataStore.resetGroups();                                             // as a return from Settings leaves them
        list.getChildAt(1).findViewById(R.id.IDitem_mark).performClick();   // expand: the description and the icon show
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The description being shown proves the row has expanded before its playlist icon is
        // clicked.
        assertTrue(list.getChildAt(1).findViewById(R.id.IDyc_desc).isShown());

        list.getChildAt(1).findViewById(R.id.IDitem_playlist).performClick();
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // Confirming the dialog saves the row's channel; the group used is 新聞, the one stored
        // above.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.st_msg_channel_saved), ShadowToast.getTextOfLatestToast());
        ChannelItem saved = DataStore.findYoutubeChannel("UCKitchenNotes_00000003w");
        assertEquals("新聞", saved.getGroup());
        // The saved channel takes its title from the feed row, not from the search query.
        assertEquals("阿嬤的廚房 Kitchen Notes", saved.title);
        DataStore.clearChannels(true);
        // Clearing memory and reloading from storage proves the save was persisted without losing
        // the channel kept earlier, which still matches with flags 3.
        DataStore.loadChannels(host, false, null);
        assertEquals(3, DataStore.matchFlags("UCHarborNewsDesk_000001Q", "海港新聞台"));
        assertNotNull(DataStore.findYoutubeChannel("UCKitchenNotes_00000003w"));
    }

    /**
     * Builds an RSS-style item with only title, description and link set; every other field stays
     * at the VideoItem default.
     */
    private static VideoItem rssItem(String title, String description, String link) {
        VideoItem item = new VideoItem();
        item.setTitle(title);
        item.setDescription(description);
        item.setLink(link);
        return item;
    }

    @Test
    public void aRecycledRowShowsItsOwnDescriptionShareIconAndThumbnail() throws Exception {
        // The first item is expanded and has a remote thumbnail, whose load is still running when
        // its row is reused.
        VideoItem expanded = rssItem("Expanded", "old text", null);
        expanded.expanded = true;
        expanded.setSmallThumbnail("https://i.ytimg.com/vi/knCook0001w/default.jpg");
        // The second item has an empty title, a link and a bitmap already in memory, so its
        // picture needs no download.
        VideoItem untitled = rssItem("", "new text", "https://localhost/b.html");
        untitled.thumbnail = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
        NewsListAdapter adapter = new NewsListAdapter(host, new ArrayList<>(List.of(expanded, untitled)), 70, ChannelItem.ListType.eRss);
        ListView parent = new ListView(host);
        android.view.View row = adapter.getView(0, null, parent);
        assertSame(row, adapter.getView(1, row, parent));   // recycled while the first picture still loads

        android.widget.TextView description = row.findViewById(R.id.IDyc_desc);
        assertEquals("new text", description.getText().toString());
        // The icon must be visible for the second item, which has a link, even though the row was
        // first bound to an item with none.
        assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.IDitem_icon).getVisibility());
        ImageView thumbnail = row.findViewById(R.id.IDyc_thumbn);
        for (int i = 0; i < 30; i++) {                                        // the first picture's load ends
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // If the first item's late load still wrote into the reused ImageView, this bitmap would
        // be replaced; assertSame requires the second item's own bitmap.
        assertSame(untitled.thumbnail, ((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }
}
