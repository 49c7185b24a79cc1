/*
 * Shows a paged grid of video cards in a leanback vertical grid and changes the window background
 * as the user moves through it. onCreate reads the source, title and timing flag from the
 * launching intent, builds the adapter and registers loader 1. Each finished load runs fetchBooks,
 * which clears the adapter and has VodListParser deliver items one at a time to onBooksLoaded,
 * where a null item closes the page. Clicking the trailing "more" card raises page and restarts
 * the loader, and any other card opens a details screen. Selection and onResume set backgroundUrl
 * and a one-shot Timer, whose task posts to the main handler to load that image into the
 * BackgroundManager.
 */
package app.leanback.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.tv_leanback.SearchActivity;
import com.seldeto.tv_leanback.VideoDetailsActivity;

import text.BookPageParser;
import presenters.VideoCardPresenter;
import app.source.VodListParser;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The loader callbacks use the raw type, so the load result arrives as Object and is cast to
 * Cursor in onLoadFinished.
 */
public class NewsBrowseFragment extends VerticalGridSupportFragment
        implements LoaderManager.LoaderCallbacks {
    /**
     * Delay in milliseconds before the first background load after onBackgroundUrlReceived gets a
     * URL.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 5000;
    private BackgroundManager injectedBackgroundManager;
    private DisplayMetrics displayMetrics;
    private ArrayObjectAdapter adapter = null;
    private final Handler handler = new Handler();
    /**
     * Non-null only while a background load is pending; updateBackgroundOnMain and
     * loadBackgroundImage treat null as cancelled, and loadBackgroundImage clears it after each
     * load.
     */
    private Timer timer = null;
    private long lastUpdateTime = 0;

    View selectedView;
    Object selectedItem;

    /**
     * Created empty in onCreate and passed unchanged to every VodListParser.parse call.
     */
    private LinkedHashMap params = null;
    /**
     * One-based page number passed to the parser; only ItemClickListener advances it.
     */
    private int page = 1;
    /**
     * Grid position to reselect once a page finishes loading, so focus returns near the card the
     * user left.
     */
    private int position = 0;

    /**
     * Runs once for each parsed item, with null marking the end of the page; text goes through
     * BookPageParser.convert before the card is added. Any exception here is swallowed, including
     * one thrown when getActivity() is already gone.
     */
    private void onBooksLoaded(BookPageParser pageParser, View progressView, long start, VideoItem video) {
        try {
            // Items that arrive once getActivity() reports isDestroyed() are dropped rather than added.
            if (getActivity().isDestroyed()) {
                return;
            }
            if (video != null) {
                video.setTitle(pageParser.convert(video.getTitle()));
                // A description only goes through convert when it is longer than 2 characters, so
                // null and very short values stay as they are.
                if (video.getDescription() != null && video.getDescription().length() > 2) {
                    video.setDescription(pageParser.convert(video.getDescription()));
                }
                adapter.add(video);
                return;
            }
            // A null item marks the end of the page: append the "more" card if paging can continue
            if (adapter.size() > 0 && page < 10) {
                // With page 9 the card still appears, and clicking it loads page 10, which ends
                // without one, so at most 10 pages can be reached. An empty page never gets the
                // card.
                video = new VideoItem(null, getString(R.string.the_more), null, null, null);
                video.setImageUrl("the_more.png");
                adapter.add(video);
            }
            // Pairs with the prepareEntranceTransition calls in fetchBooks and onActivityCreated.
            startEntranceTransition();
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            setSelectedPosition(position);
            // The toast reports the seconds since fetchBooks started and the card count, including
            // the "more" card.
            if (showDuration) {
                long time = System.currentTimeMillis() - start;
                Toast.makeText(getActivity(), "Elapsed:" + (float) time / 1000f + "\nCount:" + adapter.size(), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps a pending task from posting background work once the fragment is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        injectedBackgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Style 4 is the default from API 23 (M) on. Any other stored style is applied
            // directly, while 4 fetches an image URL asynchronously and hands it to
            // onBackgroundUrlReceived.
            if (AppUtils.getAppPreferences(getActivity()).getInt("background_style",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 4 : 1) != 4) {
                AppUtils.applyLeanbackBackgroundStyle(getActivity(), injectedBackgroundManager, displayMetrics.widthPixels, displayMetrics.heightPixels);
            } else {
                AppUtils.loadBingImage(this::onBackgroundUrlReceived);
            }
        } catch (Exception ignored) {
        }
    }

    private void onBackgroundUrlReceived(String bgUrl) {
        if (bgUrl != null) {
            // A null URL is ignored, so the current background and any pending timer stay as they
            // are.
            backgroundUrl = bgUrl;
            restartTimer(BACKGROUND_UPDATE_DELAY);
        }
    }

    private void setupListeners() {
        setOnSearchClickedListener(view ->
                startActivity(new Intent(getActivity(), SearchActivity.class)));
        setOnItemViewClickedListener(new ItemClickListener());
        setOnItemViewSelectedListener(new ItemSelectedListener());
    }

    private final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof VideoItem) {
                VideoItem video = (VideoItem) item;
                // The "more" card is recognised only by the thumbnail name set in onBooksLoaded.
                if ("the_more.png".equals(video.thumbnailUrl)) {
                    page++;
                    // This position is passed to setSelectedPosition once the next page finishes in onBooksLoaded.
                    position = adapter.size() - 1;
                    // Loader id 1 matches the one registered in onCreate.
                    LoaderManager.getInstance(NewsBrowseFragment.this).restartLoader(1, null, NewsBrowseFragment.this);
                } else {
                    Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                    // The details screen gets the whole video as a Serializable, together with the
                    // feifei flag.
                    intent.putExtra("feifei", true);
                    intent.putExtra("oneBook", (Serializable) video);
                    startActivity(intent);
                }

            } else if (item instanceof ChannelItem) {
                ChannelItem mediaItem = (ChannelItem) item;
                // Channel items open themselves against the hosting activity.
                mediaItem.openItem(getActivity());
            }

        }
    }

    private final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

            selectedView = itemViewHolder != null ? itemViewHolder.view : null;
            selectedItem = item;
            if (selectedItem != null) {
                // Index 0 is never stored, so selecting the first card keeps the previous
                // position; for example, moving from card 5 to card 0 leaves position at 5.
                int index = adapter.indexOf(selectedItem);
                if (index > 0) {
                    position = index;
                }
            }
            // Backgrounds follow the selection only under style 4; under any other style only the
            // selection tracking above runs.
            if (AppUtils.getAppPreferences(getActivity())
                    .getInt("background_style",
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 4 : 1) != 4) {
                return;
            }
            if (item instanceof ChannelItem) {
                // For a ChannelItem, nothing happens until 300000 ms (five minutes) have passed
                // since the last load. A null URL then makes the timer fetch a new one.
                if (System.currentTimeMillis() - lastUpdateTime <= 300000) {
                    return;
                }
                backgroundUrl = null;
                restartTimer(8000);
            } else if (item instanceof VideoItem && !"the_more.png".equals(((VideoItem) item).thumbnailUrl)) {
                VideoItem video = (VideoItem) item;
                backgroundUrl = video.thumbnailUrl;
                restartTimer(1000);
            }
        }
    }

    /**
     * Shared between the listeners and the timer task; null makes the task fetch a fresh URL
     * through AppUtils.loadBingImage instead.
     */
    private String backgroundUrl;

    /**
     * run executes on the Timer thread, so it only hands the work to the main thread through
     * handler.
     */
    private class BackgroundTimerTask extends TimerTask {
        private void updateBackgroundOnMain() {
            // A timer cancelled after this task was posted leaves timer null, which drops the
            // stale update.
            if (timer == null) {
                return;
            }
            if (backgroundUrl != null) {
                loadBackgroundImage(backgroundUrl);
            } else {
                AppUtils.loadBingImage(NewsBrowseFragment.this::loadBackgroundImage);
            }
        }

        @Override
        public void run() {
            if (isDetached()) {
                return;
            }
            handler.post(this::updateBackgroundOnMain);
        }
    }

    private void setBackgroundDrawable(Drawable b) {
        // Called back when the drawable finishes loading, which can be after the fragment has
        // detached or onDestroy has cleared the manager.
        if (injectedBackgroundManager != null && !isDetached()) {
            injectedBackgroundManager.setDrawable(b);
        }
    }

    private void setupBackground() {
        // Must run before setupGrid and onResume, which read displayMetrics.
        injectedBackgroundManager = BackgroundManager.getInstance(getActivity());
        injectedBackgroundManager.attach(getActivity().getWindow());
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void restartTimer(long bgTimerDelay) {
        // At most one task is pending at a time: the old timer is cancelled before a new one-shot
        // schedule is made.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (isDetached()) {
            return;
        }
        timer = new Timer();
        TimerTask timerTask = new BackgroundTimerTask();
        timer.schedule(timerTask, bgTimerDelay);
    }

    private void loadBackgroundImage(String bgUrl) {
        // The image is requested only while a timer is still live, so a load cancelled by
        // restartTimer or onStop does nothing.
        if (bgUrl != null && timer != null && !isDetached()) {
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            if (injectedBackgroundManager != null) {
                AppUtils.loadDrawableInto(getActivity(), bgUrl, width, height, this::setBackgroundDrawable);
            }
        }
        // Clearing timer ends this cycle; the next selection or received URL starts a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Stamped even when no image was requested, which resets the five-minute ChannelItem gate.
        lastUpdateTime = System.currentTimeMillis();
    }

    private void setupGrid() {
        int dimension = getResources()
                .getDimensionPixelSize(R.dimen.card_width);
        // The grid's side paddings hold no card, and cards are spaced, e.g. a 1920 px xhdpi screen
        // gives (1920 - 112 - 112 + 16) / (480 + 16) = 3 columns. A screen narrower than one card
        // gives 0, raised to 1.
        int spacing = getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_browse_item_horizontal_spacing);
        int desiredColumns = (displayMetrics.widthPixels + spacing
                - getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_browse_padding_start)
                - getResources().getDimensionPixelSize(androidx.leanback.R.dimen.lb_browse_padding_end)) / (dimension + spacing);
        if (desiredColumns == 0) {
            desiredColumns = 1;
        }
        getGridPresenter()
                .setNumberOfColumns(desiredColumns);
    }

    @Override
    public void onStop() {
        try {
            // injectedBackgroundManager is null after onDestroy. The catch lets super.onStop() still run.
            injectedBackgroundManager.release();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    @Override
    public void onLoadFinished(Loader cursorLoader, Object listCursor) {
        // Every finished load, including the one restartLoader triggers after a "more" click,
        // fetches the current page.
        fetchBooks(cursorLoader, (Cursor) listCursor);
    }

    private boolean showDuration;
    private String source;

    public void fetchBooks(Loader cursorLoader, Cursor listCursor) {
        // The adapter is cleared before parsing starts, so each page replaces the previous one
        // instead of extending it; start feeds the elapsed-time toast.
        BookPageParser pageParser = BookPageParser.getInstance(getActivity());
        View progressView = getActivity().findViewById(R.id.progressBar);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        prepareEntranceTransition();
        adapter.clear();
        long start = System.currentTimeMillis();
        new VodListParser().parse(params, page, source,
                video -> onBooksLoaded(pageParser, progressView, start, video));
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Every loader id gets the same query, on the Book path of this content authority.
        return new CursorLoader(getActivity(), Uri.parse("content://com.seldeto.tv_leanback").buildUpon().appendPath("Book").build(),
                null, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
        // All cards are dropped when the loader is reset.
        adapter.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupListeners();
        // leanback 1.0.0's grid asks for position -1 in the animated pre-layout of a cleared
        // page of several columns, so pages change without item animations
        ((VerticalGridView) getView().findViewById(androidx.leanback.R.id.browse_grid)).setItemAnimator(null);
        prepareEntranceTransition();
        // The adapter built in onCreate is attached only here, once the grid view exists.
        setAdapter(adapter);
    }

    public void onDataReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        // url becomes the source for every page request, and title becomes the grid heading.
        source = intent.getStringExtra("url");
        showDuration = intent.getBooleanExtra("showduration", false);
        setTitle(intent.getStringExtra("title"));
        adapter = new ArrayObjectAdapter(new VideoCardPresenter());
        params = new LinkedHashMap<>();
        LoaderManager.getInstance(this).initLoader(1, null, this);
        // setupBackground fills displayMetrics, which setupGrid needs for the screen width.
        setupBackground();
        setGridPresenter(new VerticalGridPresenter());
        setupGrid();
    }
}
