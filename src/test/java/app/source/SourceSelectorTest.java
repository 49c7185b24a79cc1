/*
 * Tests SourceSelector, the dialog that lists the sources in a title's key list and opens the
 * chosen one as an episode grid. It also covers the extra action row, which saves an auto-picked
 * title as a user channel or removes a saved one, and the memory of the last source picked. Each
 * test starts from a fresh activity, cleared channels and a three-source config on the local
 * server.
 */
package app.source;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class SourceSelectorTest {
    private Activity screen;

    @Before
    public void setUp() {
        LocalServer.ensureRunning();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.initDataDir(screen);
        // Clears saved channels so that a title saved in one test does not add a remove row in
        // another.
        DataStore.clearChannels(false);
        VideoLinkFinder.reset();
        // Three sources, kb#, yj# and ff#, each with its API path and a display name.
        WebSearch.setSourceConfig("['kb#$localhost/api.php/provide/vod$KB影視','yj#$localhost/yj/api.php/provide/vod$YJ資源','ff#$localhost/ff/api/vod$FF影院']");
    }

    private static AlertDialog latestDialog() {
        // Dialogs appear through posted work, so the main looper is drained before the latest
        // dialog is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aComboOpensThePickedSourceAndRemembersItNextTime() throws Exception {
        ChannelItem combo = new ChannelItem("海港風雲", "['kb#101','yj#201']", null, null, "true");
        combo.sourceType = ChannelItem.ListType.eCombo;
        new SourceSelector(screen, null).setTitle(combo.title).setItem(combo).playWithChoice(combo.url);
        AlertDialog choice = latestDialog();
        // One row for each of the two source keys.
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        // the yj# source's episodes come from the site's API
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV) != null));
        GridView episodes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV);
        assertEquals(7 + 2, episodes.getCount());
        // The first entry's id is that episode's m3u8 URL.
        assertEquals("https://localhost/vod/201/1.m3u8", ((HashMap) episodes.getItemAtPosition(0)).get("id"));

        new SourceSelector(screen, null).setTitle(combo.title).setItem(combo).playWithChoice(combo.url);
        // A new selector for the same title preselects row 1, the source picked before.
        assertEquals(1, latestDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void anAutoPickedTitleIsSavedAsAUserChannelWhichThenOffersRemove() {
        // The item's title is in simplified script, while setTitle receives the traditional form.
        VideoItem show = new VideoItem(null, "星河之恋", null, null, "['kb#104','ff#302']");
        new SourceSelector(screen, null).setTitle("星河之戀").enableAutoPick().setTitleFrom(show).playWithChoice(show.getSourceKey());
        AlertDialog choice = latestDialog();
        // Two sources plus the action row make three rows; row 2 is the action row, and clicking
        // it saves the title.
        assertEquals(3, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(2);
        // The saved channel is the first in the user_defined group and keeps the whole key list as
        // its url.
        ChannelItem saved = DataStore.getChannelGroups().get(screen.getString(R.string.user_defined)).get(0);
        assertEquals("['kb#104','ff#302']", saved.url);
        assertTrue(saved.userDefined);

        // opened again from the home grid, the saved channel offers "remove"
        boolean[] changed = {false};
        // Opened from the saved channel, the list again has three rows, but now the action row
        // removes the channel and calls the listener.
        new SourceSelector(screen, saved.cookieIframe).setTitle(saved.title).setItem(saved)
                .setListener(() -> changed[0] = true).playWithChoice(saved.url);
        choice = latestDialog();
        assertEquals(3, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(2);
        assertTrue(changed[0]);
        // Zero flags for this url and title show that the channel is no longer saved.
        assertEquals(0, DataStore.matchFlags(saved.url, saved.title));
    }

    @Test
    public void aSelectorUsedAgainOpensItsLastSourceWhenNoActionRowIsAdded() throws Exception {
        // One selector serves both calls, so whatever state it keeps carries over from the first
        // call to the second.
        SourceSelector selector = new SourceSelector(screen, null).setTitle("海港風雲").enableAutoPick();
        selector.playWithChoice("['kb#101','yj#201']");
        // Row 2 of the first list is the action row, which saves the title.
        shadowOf(latestDialog()).clickOnItem(2);
        // saved now, so the second list has no action row and its last row is the yj# source
        selector.playWithChoice("['kb#101','yj#201']");
        AlertDialog choice = latestDialog();
        // Only the two sources remain, so row 1 must open the yj# source and its episode grid
        // instead of running an action.
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        assertTrue(Looper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV) != null));
    }
}
