/*
 * Drives collectGridActivity against LocalServer with two configured sources, and opens the whole
 * of site kb. The ListView's rows are lists of VideoItem cells. cells() flattens those rows into
 * one list, and click() reaches a cell by its flat index through the row view. The tests cover
 * paging through the trailing "more" cell, the source and episode dialogs that lead to
 * VideoPlayerActivity, and D-pad movement across the rows.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.seldeto.tv_player.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.source.VideoLinkFinder;
import app.source.WebSearch;
import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
public class CollectGridActivityTest {
    private collectGridActivity grid;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The server, data folder, VideoLinkFinder state and source config must be in place before
        // the activity is built, because the first page starts loading during setup() and the test
        // only waits for rows afterwards.
        LocalServer.ensureRunning();
        AppUtils.initDataDir(RuntimeEnvironment.getApplication());
        VideoLinkFinder.reset();
        WebSearch.setSourceConfig("['kb#$localhost/api.php/provide/vod$KB影視','yj#$localhost/yj/api.php/provide/vod$YJ資源']");
        // the whole of site kb, as typed into the source editor's "open" box
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), collectGridActivity.class)
                .putExtra("callFragment", "gather").putExtra("url", "kb#").putExtra("title", "kb#");
        grid = Robolectric.buildActivity(collectGridActivity.class, intent).setup().get();
        list = grid.findViewById(R.id.listView);
        // Rows arrive asynchronously, so the test waits until at least the first one exists before
        // any test reads the grid.
        assertTrue(Looper.idleUntil(() -> list.getCount() > 0));
    }

    @After
    public void tearDown() {
        // Thread.interrupted() clears the interrupt flag that a test may leave on the runner
        // thread, so the flag does not reach the next test.
        Thread.interrupted();
    }

    private List<VideoItem> cells() {
        List<VideoItem> all = new ArrayList<>();
        // Each adapter item is one row of cells. Concatenating the rows in order numbers the cells
        // the same way click() does.
        for (int row = 0; row < list.getCount(); row++) all.addAll((ArrayList<VideoItem>) list.getAdapter().getItem(row));
        return all;
    }

    private void click(int index) {
        // The column count is read from row 0, which is full whenever a second row exists. With 3
        // columns, index 8 is row 8/3 = 2, child 8%3 = 2.
        int columns = ((ArrayList) list.getAdapter().getItem(0)).size();
        ViewGroup row = (ViewGroup) list.getAdapter().getView(index / columns, null, list);
        row.getChildAt(index % columns).findViewById(R.id.videoItemImage).performClick();
    }

    @Test
    public void aPageShowsWithAMoreCellThatBringsTheNextPage() throws Exception {
        // ten titles a page: the two 海港风云 seasons share one cell, 115 has no m3u8 source
        List<VideoItem> page = cells();
        // The "more" cell is always last, at index 8 on the first page.
        assertEquals(8 + 1, page.size());
        assertEquals("海港風雲", page.get(0).title);
        assertEquals(grid.getString(R.string.more), page.get(8).title);

        click(8);
        // The next page is appended rather than replacing the first. There are 13 title cells
        // afterwards, and the first new one sits at index 8, where "more" used to be.
        assertTrue(Looper.idleUntil(() -> cells().size() > 9));
        page = cells();
        assertEquals(13 + 1, page.size());
        assertEquals("漁村日記", page.get(8).title);
    }

    @Test
    public void aCellPlaysTheEpisodeOfTheChosenSource() throws Exception {
        click(0);
        AlertDialog sources = ShadowAlertDialog.getLatestAlertDialog();
        // the two seasons, then "save as user channel"
        assertEquals(3, sources.getListView().getCount());
        shadowOf(sources).clickOnItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView episodes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_myGV);
        // The clicked grid position maps to the episode URL handed over as web_url: position 2 of
        // item 101 gives 3.m3u8.
        assertEquals(8 + 2, episodes.getCount());
        episodes.performItemClick(null, 2, 2);
        Intent play = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://localhost/vod/101/3.m3u8", play.getStringExtra("web_url"));
    }

    private void press(int... keys) {
        // Keys go straight to onKeyDown, bypassing focus dispatch. The looper is then idled so
        // that posted work, such as a dialog or a page load, actually runs.
        for (int key : keys) grid.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theDpadReachesTheFirstRowAndTheMoreCellInTheLastRow() throws Exception {
        // three columns on this portrait screen: rows 0..2, the "more" cell last
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Two downs reach row 2 and two rights reach its third column, index 8, the "more" cell.
        // Enter on it loads the next page.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_ENTER);
        assertTrue(Looper.idleUntil(() -> cells().size() > 9));
    }
}
