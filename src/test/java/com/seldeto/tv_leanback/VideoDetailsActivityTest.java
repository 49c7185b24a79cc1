/*
 * Robolectric tests that run VideoDetailsActivity on a TV configuration, for both a combo channel
 * and a VOD title. setUp starts the local server and the TV face, which fills DataStore's channel
 * groups that the tests read and change. start builds the intent with feifei set and either a
 * mainItem channel or a oneBook title. actions and press read and click the overview row's buttons
 * by label, and playEpisode waits for the player tool's episode dialog and returns the address
 * handed to VideoPlayerActivity. The favorites tests add and remove entries in the shared
 * user_defined group and check MainActivity.needRefresh.
 */
package com.seldeto.tv_leanback;

import static com.seldeto.tv_leanback.Leanback.idle;
import static com.seldeto.tv_leanback.Leanback.withText;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.ObjectAdapter;

import app.source.VodListParser;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.MainActivity;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.tv_player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class VideoDetailsActivityTest {
    private Application app;
    /**
     * Replaced by each start call; one test also builds a second activity directly into this
     * field.
     */
    private VideoDetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        Leanback.startTvFace(app);
    }

    @After
    public void leaveTvMode() {
        AppUtils.tvMode = false;
    }

    /** Starts the details as TVFragment (a combo channel) or NewsBrowseFragment (a VOD title) does. */
    private void start(String extra, Serializable item) {
        Intent intent = new Intent(app, VideoDetailsActivity.class).putExtra("feifei", true).putExtra(extra, item);
        activity = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        // Lets the details fragment finish its posted work before the test reads its views.
        idle();
    }

    private DetailsOverviewRow row() {
        VideoDetailsFragment details = (VideoDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        // The overview row is always the first item of the details adapter; a different first item
        // fails the cast.
        return (DetailsOverviewRow) details.getAdapter().get(0);
    }

    private List<String> actions() {
        ObjectAdapter actions = row().getActionsAdapter();
        List<String> labels = new ArrayList<>();
        // Labels are collected in adapter order, so equality with a List also checks the order of
        // the buttons.
        for (int i = 0; i < actions.size(); i++) labels.add(((Action) actions.get(i)).getLabel1().toString());
        return labels;
    }

    private void press(String action) {
        withText(activity.getWindow().getDecorView(), action).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks an episode in the list the player tool shows and returns the address the player gets. */
    private String playEpisode(int position) throws Exception {
        // The episode dialog appears only after background work, so the test waits for it and then
        // idles once more so the grid can create its items.
        assertTrue(Looper.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        idle();
        GridView episodes = ShadowDialog.getLatestDialog().findViewById(com.seldeto.taiwan_news_yt.R.id.link_myGV);
        shadowOf(episodes).performItemClick(position);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The chosen episode's address reaches the player as the web_url extra.
        return play.getStringExtra("web_url");
    }

    @Test
    public void aComboChannelPlaysItsFirstSourceFromTheSitesDetailPage() throws Exception {
        // The first channel of the drama group is a combo, so its details show Play, Sources and
        // Settings.
        start("mainItem", DataStore.getChannelGroups().get("戲劇").get(0));
        assertEquals("海港風雲", text(androidx.leanback.R.id.lb_details_description_title));
        assertEquals("2024 大陸", text(androidx.leanback.R.id.lb_details_description_body));
        assertEquals(List.of("Play", "Sources", "Settings"), actions());
        press("Play");
        assertEquals("https://localhost/vod/101/1.m3u8", playEpisode(0));
    }

    @Test
    public void aVodTitleOfTheGridPlaysItsEpisodesAndIsAddedAndRemovedAsAChannel() throws Exception {
        VideoItem[] title = {null};
        // Page 1 of the kb#ids=104 address is parsed; the callback can also be called with null,
        // and the lambda keeps any title already received instead of clearing it.
        new VodListParser().parse(new LinkedHashMap(), 1, "kb#ids=104", v -> title[0] = v == null ? title[0] : v);
        assertTrue(Looper.idleUntil(() -> title[0] != null));
        start("oneBook", title[0]);
        assertEquals("2024 韩国,金敏,朴星", text(androidx.leanback.R.id.lb_details_description_subtitle));
        // The title's thumbnailUrl holds a bracketed list string rather than one address.
        assertTrue(title[0].thumbnailUrl.startsWith("['"));
        assertTrue(Looper.idleUntil(() -> row().getImageDrawable() != null));   // the first picture of the list
        assertEquals(List.of("Play", "Add → favorites", "Settings"), actions());
        press("Play");
        // Position 1 plays the second episode of title 104.
        assertEquals("https://localhost/vod/104/2.m3u8", playEpisode(1));

        press("Add → favorites");
        // The favorite is stored as the first channel of the user_defined group, with the title's
        // address wrapped in the same bracketed list form.
        assertEquals("['kb#104']", DataStore.getChannelGroups().get(app.getString(R.string.user_defined)).get(0).url);
        assertTrue(MainActivity.needRefresh);
        assertEquals(List.of("Play", "Remove from favorites", "Settings"), actions());
        press("Remove from favorites");
        // Removing the only favorite drops the user_defined group entirely instead of leaving it
        // empty.
        assertNull(DataStore.getChannelGroups().get(app.getString(R.string.user_defined)));
        assertEquals("Add → favorites", actions().get(1));
    }

    @Test
    public void removeWithABookAndAMainItemRemovesTheShownBookAndKeepsTheScreen() throws Exception {
        VideoItem[] title = {null};
        new VodListParser().parse(new LinkedHashMap(), 1, "kb#ids=104", v -> title[0] = v == null ? title[0] : v);
        assertTrue(Looper.idleUntil(() -> title[0] != null));
        start("oneBook", title[0]);
        press("Add → favorites");
        ChannelItem combo = DataStore.getChannelGroups().get("戲劇").get(0);
        // Both extras are given, so the remove below has to choose which item to delete.
        Intent intent = new Intent(app, VideoDetailsActivity.class).putExtra("feifei", true)
                .putExtra("oneBook", (Serializable) title[0]).putExtra("mainItem", (Serializable) combo);
        activity = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        idle();
        press("Remove from favorites");
        assertNull(DataStore.getChannelGroups().get(app.getString(R.string.user_defined)));
        // The combo passed as mainItem stays in the drama group, which still has two channels.
        assertEquals(2, DataStore.getChannelGroups().get("戲劇").size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sourcesOfferEachLinkTheToolItsPlayersAndAUserComboIsRemovedWithTheScreen() throws Exception {
        ChannelItem combo = DataStore.getChannelGroups().get("戲劇").get(0);
        // Marking the combo as user defined adds a Remove button, placed before Settings.
        combo.userDefined = true;
        start("mainItem", combo);
        assertEquals(List.of("Play", "Sources", "Remove from favorites", "Settings"), actions());
        press("Sources");
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // The combo has two sources, and the second one's label ends with the site name shown in
        // the assertion.
        assertEquals(2, sources.getListView().getCount());
        assertTrue(((String) sources.getListView().getItemAtPosition(1)).endsWith("Stream-YJ資源"));
        sources.dismiss();
        press("Settings");
        // The settings dialog lists the player tools, the first being the built-in one from the
        // player_tools array.
        String builtIn = app.getResources().getStringArray(com.seldeto.taiwan_news_yt.R.array.player_tools)[0];
        assertNotNull(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), builtIn));

        press("Remove from favorites");
        // Removing a user combo takes it out of the drama group, from two channels to one, and
        // closes the screen.
        assertEquals(1, DataStore.getChannelGroups().get("戲劇").size());
        assertTrue(activity.isFinishing());
    }
}
