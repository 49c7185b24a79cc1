/*
 * Robolectric tests of the VOD grid that VGridActivity hosts, run on a landscape TV-sized screen
 * with the Leanback.SITES source config and a local test server. Each test opens the grid through
 * an intent. It then polls the main looper until a page has arrived and the progress bar is gone,
 * and only then reads cards. The tests cover paging through the trailing "more" card, title color
 * on reused cards, the layout of the first row, the background picture, the details intent, and no
 * duplicates after a restart. A last test checks that the explain call is relayed onward.
 */
package app.leanback.ui;

import static com.seldeto.tv_leanback.Leanback.card;
import static com.seldeto.tv_leanback.Leanback.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.VerticalGridView;

import app.source.WebSearch;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_leanback.Leanback;
import com.seldeto.tv_leanback.R;
import com.seldeto.tv_leanback.VGridActivity;
import com.seldeto.tv_leanback.VideoDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.LocalServer;
import testsupport.Looper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class NewsBrowseFragmentTest {
    private Application app;
    private ActivityController<VGridActivity> controller;
    private NewsBrowseFragment grid;

    @Before
    public void setUp() {
        // Starts the local test server if it is not running, before any activity asks for a page.
        LocalServer.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // Every grid in these tests resolves keys such as kb# through this configuration.
        WebSearch.setSourceConfig(Leanback.SITES);
        // tvMode is a static field, so it outlives a test; the @After method sets it back to false
        // so other tests do not inherit TV mode.
        AppUtils.tvMode = true;
    }

    @After
    public void leaveTvMode() {
        AppUtils.tvMode = false;
    }

    /** Opens the grid of a VOD source as a TV-grid channel does, and waits for its first page. */
    private void open(String url) throws Exception {
        // The callFragment value "gather" selects the grid for the given url, and the title extra
        // becomes the grid's title, as the first test asserts.
        Intent intent = new Intent(app, VGridActivity.class)
                .putExtra("callFragment", "gather").putExtra("url", url).putExtra("title", "影視庫");
        controller = Robolectric.buildActivity(VGridActivity.class, intent).setup();
        grid = (NewsBrowseFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.vgrid_fragment);
        // Null never equals a card, so any non-empty first page ends the wait.
        waitForPage(null);
    }

    /** Waits until the grid holds a page that does not start with the given card. */
    private void waitForPage(Object before) throws Exception {
        View progress = controller.get().findViewById(R.id.progressBar);
        // Comparing the first card by identity tells a replaced page apart from the one shown
        // before. A hidden progress bar means the load has finished.
        assertTrue(Looper.idleUntil(() -> grid.getAdapter().size() > 0 && grid.getAdapter().get(0) != before
                && progress.getVisibility() == View.GONE));
        // Runs the layout and binding work posted after the data arrived, so that card views exist
        // before the test reads them.
        idle();
    }

    private List<String> titles() {
        ObjectAdapter cards = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        // Every card, including the trailing "more" card, is read as a VideoItem; the more card's
        // title is the the_more string.
        for (int i = 0; i < cards.size(); i++) titles.add(((VideoItem) cards.get(i)).title);
        return titles;
    }

    private View card(int position) {
        return Leanback.card((VerticalGridView) controller.get().findViewById(androidx.leanback.R.id.browse_grid), position);
    }

    @Test
    public void theGridShowsAPageOfTheSourceMoreAddsTheNextAndATitleOpensItsDetails() throws Exception {
        open("kb#");
        assertEquals("影視庫", grid.getTitle());
        List<String> first = titles();
        assertEquals(List.of("海港風雲", "短影片合集"), first.subList(0, 2));   // newest first, in traditional script
        // The last card is the paging card, not a show.
        assertEquals(app.getString(com.seldeto.taiwan_news_yt.R.string.the_more), first.get(first.size() - 1));
        assertEquals("海港風雲", ((ImageCardView) card(0)).getTitleText());
        Presenter cards = grid.getAdapter().getPresenter(grid.getAdapter().get(0));   // a card used for a blocked title, then this one
        Presenter.ViewHolder holder = cards.onCreateViewHolder((ViewGroup) card(0).getParent());
        TextView cardTitle = holder.view.findViewById(com.seldeto.taiwan_news_yt.R.id.title_text);
        // The color is read from a fresh holder before any binding, so it is the layout's default
        // title color.
        int normal = cardTitle.getCurrentTextColor();
        cards.onBindViewHolder(holder, new VideoItem(null, "BLOCKED", null, null, null));
        // Binding a blocked title and then a normal title to the same holder must bring back the
        // default color. If it did not, a recycled card would keep the blocked look.
        cards.onBindViewHolder(holder, grid.getAdapter().get(0));
        assertEquals(normal, cardTitle.getCurrentTextColor());
        int right = 0;                                                      // the first row's cards side by side on the screen
        for (int i = 0; i < grid.getGridPresenter().getNumberOfColumns(); i++) {
            int[] at = new int[2];
            card(i).getLocationInWindow(at);
            // Each card must start at or after the previous card's right edge, so no two cards
            // overlap; at the end, right holds the row's right edge.
            assertTrue(at[0] >= right);
            right = at[0] + card(i).getWidth();
        }
        // The whole first row must fit inside the window's width.
        assertTrue(right <= controller.get().getWindow().getDecorView().getWidth());
        BackgroundManager background = BackgroundManager.getInstance(controller.get());   // the selected title's first picture
        // The picture loads asynchronously, so the test polls until a bitmap has been set.
        assertTrue(Looper.idleUntil(() -> background.getDrawable() instanceof BitmapDrawable));

        // The more card is the last card of the first page. For example, 20 shows plus the more
        // card give more = 20.
        int more = first.size() - 1;
        card(more).performClick();
        waitForPage(null);
        // waitForPage(null) returns on any non-empty grid, so this poll waits for the appended
        // page. With more = 20, the grid must grow past 21 cards.
        assertTrue(Looper.idleUntil(() -> titles().size() > more + 1));
        List<String> both = titles();
        // The shows before the more card keep their places. The old more card is replaced by the
        // new page, which ends with a new more card.
        assertEquals(first.subList(0, more), both.subList(0, more));
        assertEquals(app.getString(com.seldeto.taiwan_news_yt.R.string.the_more), both.get(both.size() - 1));
        // on the first title of the new page
        assertEquals(more, ((VerticalGridView) controller.get().findViewById(androidx.leanback.R.id.browse_grid)).getSelectedPosition());

        // Clicking a show card starts VideoDetailsActivity instead of loading more. The flag and
        // the oneBook item carry the second card, whose source key is kb#114.
        card(1).performClick();
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("feifei", false));
        assertEquals("['kb#114']", ((VideoItem) details.getSerializableExtra("oneBook")).getSourceKey());
    }

    @Test
    public void aReturnFromTheDetailsAfterMoreShowsEachTitleOnce() throws Exception {
        open("kb#");
        int more = grid.getAdapter().size() - 1;
        card(more).performClick();
        assertTrue(Looper.idleUntil(() -> titles().size() > more + 1));
        List<String> shown = titles();
        // Kept by identity so that waitForPage can tell the page reloaded after the restart from
        // the one shown before it.
        Object first = grid.getAdapter().get(0);
        // A full stop and restart after paging makes the grid load again; that load must not
        // append the pages a second time.
        controller.pause().stop().restart().start().resume();
        waitForPage(first);
        Thread.sleep(1000);   // a second load, if one ran, has answered by now
        idle();
        // An unchanged list means each title still appears exactly once.
        assertEquals(shown, titles());
    }

    @Test
    public void explainHandsItsExtrasOnToTheListScreen() {
        // With callFragment "explain", the activity passes the same extras on to explain_activity
        // and then finishes.
        Intent intent = new Intent(app, VGridActivity.class).putExtra("callFragment", "explain")
                .putExtra("ItemDsp", "海港新聞台").putExtra("ItemSrc", "UCHarborNewsDesk_000001Q").putExtra("ItemYT", 0);
        // Only create() runs, because the forwarding happens during creation.
        VGridActivity activity = Robolectric.buildActivity(VGridActivity.class, intent).create().get();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(explain_activity.class.getName(), list.getComponent().getClassName());
        assertEquals("UCHarborNewsDesk_000001Q", list.getStringExtra("ItemSrc"));
        assertEquals("explain", list.getStringExtra("callFragment"));
        assertTrue(activity.isFinishing());
    }
}
