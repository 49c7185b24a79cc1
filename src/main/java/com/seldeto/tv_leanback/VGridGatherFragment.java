/*
 * Gathers video cards page by page from the URL in the starting intent and shows them in a grid,
 * with a background image that follows the selection. h shows the progress bar and runs
 * VideoGatherer.gather, which hands each VideoInfo to applyResult; a null result ends the batch,
 * adds a more card (while page < 10), hides the progress bar and restores selectedIndex. Clicking
 * the more card raises page and calls back into the loader manager, while other cards open a
 * VideoPreview and LinkItems open themselves. Selections and H0 arm a single one-shot Timer whose
 * task posts updatePreview to the handler, which sets the background from pendingUrl or from
 * AppUtils.fetchBackgroundUrl. The timer, pendingUrl and lastBackgroundTime are shared by the
 * listeners, the task and refreshBackground.
 */
package com.seldeto.tv_leanback;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.l;
import androidx.leanback.widget.j0;
import androidx.leanback.widget.k0;
import androidx.leanback.widget.m1;
import androidx.leanback.widget.o0;
import androidx.leanback.widget.w0;

import c.k.a.a;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.LinkItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoInfo;
import com.seldeto.tv_leanback.presenter.CardPresenter;

import app.media.core.VideoGatherer;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VGridGatherFragment extends  l  implements c.k.a.a.a_2<Cursor>  {
	
    /**
     * Created in m0 with a CardPresenter; applyResult passes each result and the more card to its
     * p method.
     */
    private androidx.leanback.widget.a rowsAdapter = null;
    private final Handler handler = new Handler();
    /**
     * At most one pending one-shot timer. startTimer, refreshBackground, K0 and r0 cancel it and
     * set it to null, and updatePreview reads null as nothing pending.
     */
    private Timer timer = null;
    private DisplayMetrics displayMetrics;
    private androidx.leanback.app.b_2 backgroundManager;
    /**
     * Starts at 0, so the first LinkItem selection always passes the five-minute check.
     */
    private long lastBackgroundTime = 0;
    /**
     * The same map is passed to every gather call, across all pages.
     */
    private LinkedHashMap<String, VideoGatherer.CacheEntry> itemCache = null;
    private boolean showDuration;
    /**
     * Page asked for by the next gather; starts at 1 and goes up by one per click on the more
     * card.
     */
    private int page = 1;
    private String url;
    /**
     * Passed to k2 once a page has finished; set to the more card's position when that card is
     * clicked.
     */
    private int selectedIndex = 0;
    private app.media.core.VideoPreview preview = null;
    /**
     * Image URL for the next background; null makes updatePreview fetch one through
     * AppUtils.fetchBackgroundUrl instead.
     */
    private String pendingUrl;
	
	/**
	 * Shows the progress bar if the layout has one, then starts VideoGatherer.gather with the
	 * shared itemCache, the current page and url. Each result goes to applyResult together with
	 * the start time t, which the elapsed-time toast later subtracts.
	 */
	@Override
    public void h(c.k.b.c_2<Cursor> loader, Cursor c) {
        app.image.BitmapManager bmp_manager = app.image.BitmapManager.getInstance(q());
        final View pb = q().findViewById(R.id.progressBar);
        if (pb != null)
            pb.setVisibility(View.VISIBLE);
        a2();
		rowsAdapter.q();
		long t = System.currentTimeMillis();
		
        new VideoGatherer().gather(itemCache, page, url, (VideoInfo info) -> applyResult(bmp_manager, pb, t, info));
        a.c(VGridGatherFragment.this).a(1);
    }
	
    /**
     * On resume, fetches a background URL and schedules it after 5 seconds, and refreshes an open
     * preview; a failure in refresh is ignored.
     */
    @Override
    public void H0() {
        super.H0();
        AppUtils.fetchBackgroundUrl((String url) -> {
            VGridGatherFragment.this.schedulePreview(url);
        });
        if (VGridGatherFragment.this.preview != null) {
            try{
                VGridGatherFragment.this.preview.refresh();
            }catch (Exception ex){
            }
        }
    }

    /**
     * Exceptions from backgroundManager or the timer are ignored so super.K0 still runs.
     */
    @Override
    public void K0() {
        try{
            backgroundManager.r();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }catch(Exception ex){
        }
        super.K0();
    }

    @Override
    public void g0(Bundle savedInstanceState) {
        super.g0(savedInstanceState);
        setupListeners();
        a2();
        f2(rowsAdapter);
    }

    @Override
    public void l(c.k.b.c_2<Cursor> loader) {
    	rowsAdapter.q();
    }

    @Override
    public c.k.b.c_2<Cursor> i(int id, Bundle args) {
        Uri uri = Uri.parse("content://com.seldeto.tv_leanback").buildUpon().appendPath("Book").build();
        return new c.k.b.b_2(q(), uri, null, null, null, null);
     }
    
    /**
     * Reads url, the showduration flag and the title from the intent. setupBackground must run
     * before setupGrid, because it fills displayMetrics, which setupGrid divides.
     */
    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);

        Intent intent = q().getIntent();

        url = intent.getStringExtra("url");
        showDuration = intent.getBooleanExtra("showduration", false);
        String title = intent.getStringExtra("title");
        N1(title);

        rowsAdapter = new androidx.leanback.widget.a(new CardPresenter());
        itemCache = new LinkedHashMap<String, VideoGatherer.CacheEntry>();

        a.c(this).d(1, null, this);
        setupBackground();
        h2(new m1());
        setupGrid();
    }

    /**
     * Nulling backgroundManager makes a late image load skip setBackground's call.
     */
    @Override
    public void r0() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        backgroundManager = null;
        super.r0();
    }

    /**
     * Called once per VideoInfo and once with null, which closes the batch. isDestroyed is checked
     * only from API 17, where Activity gained it; below that, results are always applied. Any
     * exception is swallowed so one bad item does not crash the fragment.
     */
    private void applyResult(app.image.BitmapManager bmp_manager, View progress, long t, VideoInfo info){
        try{
            int sdk = android.os.Build.VERSION.SDK_INT;
            boolean active = true;
            if (sdk >= 17) {
                if (q().isDestroyed())
                    active = false;
            }
            if (!active)
                return;
            if (info != null) {
                // Thumbnail and icon come from BitmapManager.getCached; an icon URL of two
                // characters or fewer is ignored.
                info.setThumbnail(bmp_manager.getCached(info.getThumbnailUrl()));
                if (info.getIconUrl() != null && info.getIconUrl().length() > 2)
                    info.setIcon(bmp_manager.getCached(info.getIconUrl()));
                rowsAdapter.p(info);
            } else {
                // append 下一頁
                if (rowsAdapter.m() > 0 && page < 10) {
                    // The more card appears only while page < 10. Clicking it on page 9 loads page
                    // 10, which ends without one. Its image name "the_more.png" is the marker both
                    // listeners check.
                    VideoInfo next = new VideoInfo(null, Q(R.string.the_more), null, null, null);
                    next.setImageUrl("the_more.png");
                    rowsAdapter.p(next);
                }

                c2();
                if (progress != null)
                    progress.setVisibility(View.GONE);
                k2(selectedIndex);
                if (showDuration) {
                    long now = System.currentTimeMillis();
                    // Elapsed is in seconds, e.g. 2350 ms shows as 2.35.
                    String message = "Elapsed:" + ((float) (now - t)) / 1000;
                    message += "\nCount:" + rowsAdapter.m();
                    Toast.makeText(q(), message, Toast.LENGTH_LONG).show();
                }
            }
        }catch(Exception ex){
        }
    }
    
    private void setupListeners() {
        K1((View view) -> openSearch(view));
        i2(new VGridGatherFragment.ItemClickedListener());
        j2(new VGridGatherFragment.ItemSelectedListener());
    }

    private void setupGrid() {
        Resources resources = K();
        int CARD_WIDTH = resources.getDimensionPixelSize(R.dimen.card_width);
        // E.g. a 1920-pixel-wide display with 300-pixel cards gives 6 columns; a display narrower
        // than one card gives 0, which is raised to 1.
        int columns = displayMetrics.widthPixels / CARD_WIDTH;
        if (columns == 0)
            columns = 1;
        d2().v(columns);
    }

    private void setupBackground(){
        backgroundManager = androidx.leanback.app.b_2.i(q());
        backgroundManager.a(q().getWindow());
        displayMetrics = new DisplayMetrics();
        q().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void openSearch(View view){
        Intent j= new Intent(q(), SearchActivity.class);
        z1(j);
    }

    /**
     * Cancels any earlier timer first, so only the latest request stays pending; nothing is
     * scheduled while Y() is true.
     */
    private void startTimer(long delay) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (!Y()) {
            timer = new Timer();
            timer.schedule(new PreviewTimerTask(), delay);
        }
    }

    private void refreshBackground(String imageName) {
        String url = imageName;
        // Loads only when the URL is non-null, a timer is still set and Y() is false; the image is
        // sized to the full display.
        if (!(url == null || timer == null || Y())) {
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            if (backgroundManager != null)
                AppUtils.loadDrawable(q(), url, width, height, (Drawable image)->setBackground(image));
        }
        // The timer is cancelled and the time stamped even when nothing was loaded, so a null URL
        // still restarts the five-minute wait.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
        lastBackgroundTime = System.currentTimeMillis();
    }

    private void setBackground(Drawable image){
        if (backgroundManager != null && !Y())
            backgroundManager.t(image);
    }
    
    /**
     * A null URL leaves pendingUrl and any pending timer unchanged.
     */
    private void schedulePreview(String url) {
        if (url != null) {
            pendingUrl = url;
            startTimer(5000);
        }
    }
	
	private final class ItemSelectedListener implements k0 {
        @Override
        public void a(o0.a itemViewHolder, Object item, w0.b_2 rowViewHolder, androidx.leanback.widget.t0 row) {
            if (item instanceof LinkItem)
            {
                long now = System.currentTimeMillis();
                // LinkItem selections schedule a fetched background only if the last change is
                // over 5 minutes (300000 ms) old. VideoInfo selections other than the more card
                // reschedule with the item's image after 1 second.
                if (now - lastBackgroundTime > 5 * 60 * 1000) {
                    pendingUrl = null;
                    startTimer(8000);  // 8 seconds
                }
            }else if (item instanceof VideoInfo && !"the_more.png".equals(((VideoInfo) item).imageUrl))  {
                VideoInfo page = (VideoInfo) item;
                pendingUrl = page.imageUrl;
                startTimer(1000);
            }
        }
    }

    private final class ItemClickedListener implements j0 {
        @Override
        public void a(o0.a itemViewHolder, Object item, w0.b_2 rowViewHolder, androidx.leanback.widget.t0 row) {
            // Cleared first so that after a LinkItem or more-card click H0 has no old preview to
            // refresh.
            preview = null;
            if (item instanceof VideoInfo)  {
                VideoInfo result = (VideoInfo) item;
                if ("the_more.png".equals(result.imageUrl)) {
                    page++;
                    // Points at the last position, where the more card sits; page is raised before
                    // the call so the next gather asks for the following page.
                    selectedIndex = rowsAdapter.m() - 1;
                    a.c(VGridGatherFragment.this).f(1, null, VGridGatherFragment.this);
                }else {
                    app.media.core.VideoPreview p = new app.media.core.VideoPreview(q(), null);
                    p.setUrl(result.url);
                    p.prepare();
                    p.setItem(result);
                    p.setImageUrl(result.imageUrl);
                    p.setDescription(result.getDescription());
                    preview = p;
                    preview.show(result.getTitle());
                }
            }else if (item instanceof LinkItem) {
                ((LinkItem) item).open(q(), null);
            }
        }
    }

    /**
     * run executes on the Timer's own thread, so it posts updatePreview to handler, which runs it
     * on the thread handler was created on.
     */
    private class PreviewTimerTask extends TimerTask {
        public void run() {
            if (! Y()) {
                handler.post(this::updatePreview);
            }
        }

        private void updatePreview(){
            // A timer cancelled between the post and this call stops the update here.
            if (timer == null)
                return;
            if (pendingUrl != null)
                refreshBackground(pendingUrl);
            else {
                AppUtils.fetchBackgroundUrl((String url) -> {
                    refreshBackground(url);
                });
            }
        }
    }
	
}
