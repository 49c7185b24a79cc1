/*
 * Runs the TV search screen under a television configuration, using the channel file and VOD sites
 * from Leanback.startTvFace. A typed keyword, or one from the speech recognizer, produces rows of
 * results. These are VOD titles merged across sites, matching channels, and a row of Bing web
 * searches. The tests click cards through Leanback.card to check what each result starts. They
 * also check that back closes the screen at once when there are no results, and on the second
 * press when there are. TV mode is turned off after each test because it is a static flag.
 */
package com.seldeto.tv_leanback;

import static com.seldeto.tv_leanback.Leanback.card;
import static com.seldeto.tv_leanback.Leanback.first;
import static com.seldeto.tv_leanback.Leanback.headers;
import static com.seldeto.tv_leanback.Leanback.idle;
import static com.seldeto.tv_leanback.Leanback.row;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.leanback.widget.ImageCardView;


import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.to_web_activity;
import com.seldeto.tv_player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import testsupport.LocalServer;
import testsupport.Looper;

/**
 * A 960 by 540 dp landscape television configuration, so the leanback layouts are the ones used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class SearchActivityTest {
    private Application app;
    private SearchActivity activity;
    private SearchFragment search;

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

    private void start() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The search fragment is taken from the activity's layout by its leanback id.
        search = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.lb_search_fragment);
    }

    /** Types the keyword and waits for the rows whose first header names it. */
    private void type(String keyword) throws Exception {
        // Setting the text starts the query. Results arrive later, so the test waits until the
        // first header names the keyword before reading any rows.
        activity.<EditText>findViewById(R.id.lb_search_text_editor).setText(keyword);
        assertTrue(Looper.idleUntil(() -> search.getResultsAdapter().size() > 0
                && headers(search.getResultsAdapter()).get(0).contains(keyword)));
        idle();
    }

    @Test
    public void aKeywordShowsTheMatchingChannelsAndTheVodSitesTitles() throws Exception {
        start();
        type("海港");
        // Three rows: VOD results for the keyword, the 3 matching channels, and the Bing row.
        assertEquals(Arrays.asList(app.getString(R.string.search_results_subtitle, "海港"),
                app.getString(R.string.playlist_found_subtitle, 3), app.getString(R.string.search_results_subtitle, "Bing")),
                headers(search.getResultsAdapter()));
        // one title of both default sites (kb, yj), shown in traditional script
        VideoItem vod = (VideoItem) row(search.getResultsAdapter(), 0).get(0);
        assertEquals("📺海港風雲", vod.title);
        // Titles with the same name from kb and yj are merged into one item whose source key lists
        // both ids.
        assertTrue(vod.getSourceKey().contains("'kb#101'") && vod.getSourceKey().contains("'yj#201'"));
        assertEquals("一座海港城市裏，兩代人的奮鬥與恩怨。", vod.description);
        // The channel row keeps file order: 海港新聞台, 海港日報, then the combo 海港風雲 at index 2.
        assertEquals("海港風雲", ((ChannelItem) row(search.getResultsAdapter(), 1).get(2)).title);
        assertEquals("海港+各地片名", row(search.getResultsAdapter(), 2).get(0));
        assertEquals("📺海港風雲", ((ImageCardView) card(search.getRowsSupportFragment(), 0, 0)).getTitleText());
        assertTrue(search.hasSearchResults());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // DPAD_LEFT is sent to the activity, which moves focus from the search bar to the results
        // list.
        assertTrue(activity.findViewById(androidx.leanback.R.id.container_list).hasFocus());   // left goes to the first result
    }

    @Test
    public void aVodTitlePlaysAChosenSourceAChannelOpensAndAWebRowSearchesBing() throws Exception {
        start();
        type("海港");
        card(search.getRowsSupportFragment(), 0, 0).performClick();
        // Clicking a merged VOD title first asks which site to play it from.
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < sources.getCount(); i++) labels.add((String) sources.getItemAtPosition(i));
        // Finds the KB影視 source by its label suffix, whatever its position. If no label matches,
        // the loop runs past the end and the get fails.
        int kb = 0;
        while (!labels.get(kb).endsWith("Stream-KB影視")) kb++;
        // The last row of the source list is not a site; its label starts with the but_added text.
        assertTrue(labels.get(labels.size() - 1).startsWith(app.getString(R.string.but_added)));
        shadowOf(sources).performItemClick(kb);
        idle();
        GridView episodes = ShadowDialog.getLatestDialog().findViewById(com.seldeto.taiwan_news_yt.R.id.link_myGV);
        // The first episode of the chosen source plays in the TV player.
        shadowOf(episodes).performItemClick(0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(play.getStringExtra("web_url").startsWith("https://localhost/vod/10"));

        // Row 1, column 0 is the YouTube channel 海港新聞台, and its link is passed as ItemSrc.
        card(search.getRowsSupportFragment(), 1, 0).performClick();
        assertEquals("UCHarborNewsDesk_000001Q", shadowOf(activity).getNextStartedActivity().getStringExtra("ItemSrc"));
        // Column 1 of the Bing row opens a Bing search page for the keyword plus " 評分" in the web
        // screen.
        card(search.getRowsSupportFragment(), 2, 1).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        // The URL-encoded query must be followed by "&", so further query parameters come after
        // it.
        assertTrue(web.getStringExtra("url").startsWith("https://www.bing.com/search?q=" + URLEncoder.encode("海港 評分", "UTF-8") + "&"));
    }

    @Test
    public void backLeavesAtOnceWithoutResultsAndOnTheSecondPressWithThem() throws Exception {
        start();
        type("無此節目");
        assertEquals(Arrays.asList(app.getString(R.string.no_search_results_subtitle, "無此節目"),
                app.getString(R.string.search_results_subtitle, "Bing")), headers(search.getResultsAdapter()));
        // With no matches, the first row keeps its header but holds no items.
        assertEquals(0, row(search.getResultsAdapter(), 0).size());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        start();
        type("海港");
        // The first back with results only shows a toast and does not leave the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.hide_virtual_keyboard), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutMicrophoneAndRecognizerServiceTheSystemRecognizerGivesTheKeyword() throws Exception {
        // Robolectric's package manager reports every permission the app requests as granted: unlist it
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // indexOf returns -1 if the manifest does not request RECORD_AUDIO, and the array store
        // would then throw.
        info.requestedPermissions[Arrays.asList(info.requestedPermissions).indexOf(Manifest.permission.RECORD_AUDIO)] = "";
        start();
        Intent ask = shadowOf(activity).getNextStartedActivity();   // the screen listens as it opens
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        // Sends back a one-keyword result, as the recognizer would.
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("海港")));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, heard);
        // Three rows appear, the same as for the typed keyword.
        assertTrue(Looper.idleUntil(() -> search.getResultsAdapter().size() == 3));
        assertEquals(app.getString(R.string.search_results_subtitle, "海港"), headers(search.getResultsAdapter()).get(0));
    }
}
