/*
 * Shows a feed as a grid of cards. It loads the feed one page at a time and sets the window
 * background from the selected card's image after a delay. onCreate reads "url" and "title" from
 * the launching intent, builds the adapter and starts loader 1. When that loader finishes, a
 * FeedLoadTask streams the page's items into the adapter, then adds a "more" card while the page
 * limit allows. Clicking that card bumps pageNumber and restarts loader 1, so the same path runs
 * again. Background changes share the single timer field: each new request cancels the pending
 * one, and the posted task checks timer so cancelled updates are dropped.
 */
package com.seldeto.tv_leanback;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.leanback.app.n;
import androidx.leanback.widget.a_2;
import androidx.leanback.widget.m1;
import androidx.leanback.widget.o0;
import androidx.leanback.widget.t0;
import androidx.leanback.widget.w0;

import core.content.feed.ContentDialog;
import core.content.feed.FeedLoadTask;
import core.text.HtmlTextTranslator;

import com.seldeto.taiwan_news_yt.ActionItem;
import com.seldeto.taiwan_news_yt.BackgroundLoader;
import com.seldeto.taiwan_news_yt.ContentItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_leanback.presenter.CardPresenter;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

public class VGridFragment extends n
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private a_2 adapter =null;
    private final Handler handler = new Handler();
    private androidx.leanback.app.b_2 backgroundManager;
    private DisplayMetrics displayMetrics;
    /**
     * The one pending background update; null means nothing is scheduled, and both the posted task
     * and updateBackground give up when it is null.
     */
    private Timer timer = null;
    private String currentUrl;

    /**
     * Stamped by every updateBackground call; ItemSelectedListener compares against it to skip
     * refetching within five minutes.
     */
    private long lastUpdateMillis = 0;

    /**
     * Created once in onCreate and handed to every FeedLoadTask, so the same map is reused across
     * page loads.
     */
    private LinkedHashMap<String, FeedLoadTask.Page> loadedPages=null;
    /**
     * Starts at 1 and rises by one per "more" click; the "more" card is only added while this is
     * below 10.
     */
    private int pageNumber = 1;
    private String initialUrl;
    private int selectedPosition = 0;
    /**
     * The last ContentDialog opened, kept so onResume can resume it; every click clears it first.
     */
    private ContentDialog pendingDialog = null;

    // 取消舊的計時器，並在指定延遲後更新背景圖
    private void scheduleBackgroundUpdate(long delayMillis) {
        // Cancelling first means rapid selection changes collapse into the last request only.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // After detaching no timer is created, so timer stays null and later checks skip the
        // update.
        if (isDetached()) {
            return;
        }

        timer = new Timer();
        timer.schedule(new UpdateBackgroundTask(), delayMillis);
    }

    private void updateBackground(String urlpath) {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Loads only while the timer is still set, so an update cancelled by onStop, onDestroy or
        // a newer request is not applied.
        if(urlpath!=null && timer != null && !isDetached()) {
            if (backgroundManager != null) {
                BackgroundLoader.loadImage(getActivity(), urlpath, width, height,
                        drawable -> {
                            if (backgroundManager != null && !isDetached()) {
                                backgroundManager.a(drawable);
                            }
                        }
                );
            }

        }
        // Runs even when the url was null or nothing was loaded, so lastUpdateMillis is refreshed
        // either way.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        lastUpdateMillis = System.currentTimeMillis();
    }

    /**
     * Runs on the Timer's own thread and posts its work to handler, which runs it on the thread
     * that built the fragment. With no currentUrl it asks BackgroundLoader for one first.
     */
    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            if (!isDetached()) {
                handler.post(() -> {
                    // The timer may have been cancelled between posting and running.
                    if (timer == null) return;
                    if(currentUrl!=null)
                        updateBackground(currentUrl);
                    else
                        BackgroundLoader.requestBackgroundUrl((s) -> updateBackground(s));
                });
            }
        }
    }

    /**
     * Must run before setupGridColumns, which divides displayMetrics.widthPixels by the card
     * width.
     */
    private void setupBackground() {
        backgroundManager = androidx.leanback.app.b_2.b(getActivity());
        backgroundManager.a(getActivity().getWindow());
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void setupEventListeners() {
        a(v -> {
            startActivity(new Intent(getActivity(), SearchActivity.class));
        });

        a( new ItemClickedListener());
        a(new ItemSelectedListener());
    }

    private void setupGridColumns() {
        int cardWidth = getResources().getDimensionPixelSize(R.dimen.card_width);
        // Example: a width of 1920 px and a card width of 313 px give 6 columns. A card wider than
        // the screen gives 0, which is raised to 1.
        int items_per_line = displayMetrics.widthPixels / cardWidth;

        if (items_per_line == 0)
            items_per_line = 1;

        o().a(items_per_line);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                Uri.parse("content://com.seldeto.tv_leanback")
                        .buildUpon()
                        .appendPath("Book")
                        .build(),
                null, null, null, null);
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Fetched once here and captured by the item callback below.
        HtmlTextTranslator html_text_translator = HtmlTextTranslator.getInstance(getActivity());
        View parentHolder=getActivity().findViewById(R.id.progressBar);
        if(parentHolder!=null) parentHolder.setVisibility(View.VISIBLE); // show progress bar

        m();
        adapter.g();
        // The callback gets one item per call, and a null item is handled as the end of the page.
        // Any exception inside is swallowed, so the callback never throws back into the task.
        new FeedLoadTask(loadedPages,pageNumber,
                rItem->
                {
                    try{
                        if( getActivity().isDestroyed()) return;
                        if (rItem != null) {
                            // Update text for readable.
                            rItem.setText(html_text_translator.translate(rItem.getText()));
                            // Descriptions of two characters or fewer are kept untranslated.
                            if (rItem.getDescription() != null && rItem.getDescription().length() > 2) {
                                // update long text.
                                rItem.setDescription(html_text_translator.translate(rItem.getDescription()));
                            }
                            adapter.a(rItem);

                        } else {

                            // Example: the "more" card is added after pages 1 to 9, but not once
                            // pageNumber reaches 10. ItemClickedListener and ItemSelectedListener
                            // recognise it by the image name "the_more.png".
                            if (adapter.f() > 0 && pageNumber < 10) {
                                ContentItem the_more = new ContentItem(null, getString(R.string.the_more), null, null, null);
                                the_more.setImageUrl("the_more.png");
                                adapter.a(the_more);
                            }
                            n();
                            if(parentHolder!=null) parentHolder.setVisibility(View.GONE); // hide progress bar

                            d(selectedPosition);
                        }
                    }catch (Exception ignored){}
                }
        ).execute(initialUrl);

        // Stops loader 1 from delivering again; a "more" click calls restartLoader with the same
        // id to run this path once more.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.g();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupEventListeners();
        m();
        // The adapter exists here because onCreate built it before the activity was created.
        a(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in=getActivity().getIntent();
        initialUrl = in.getStringExtra("url");
        a(in.getStringExtra("title"));
        adapter = new a_2(new CardPresenter());
        loadedPages=new LinkedHashMap<>();

        // Loader id 1 is the id that onLoadFinished destroys and the "more" click restarts.
        getLoaderManager().initLoader(1, null, this);

        setupBackground();

        a(new m1());
        // Depends on displayMetrics, which setupBackground just filled.
        setupGridColumns();
    }

    @Override
    public void onStop() {
        // Exceptions are ignored so super.onStop is always reached.
        try {
            backgroundManager.i();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception ignored) {}
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // updateBackground and the image callback check this for null, so late callbacks after
        // destroy do nothing.
        backgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null url schedules nothing; otherwise the background updates 5 seconds after resuming.
        BackgroundLoader.requestBackgroundUrl((s) -> {
            if(s!=null) {
                this.currentUrl = s;
                scheduleBackgroundUpdate(5000);
            }
        });

        if( pendingDialog!=null) try{
            pendingDialog.resume();
        }catch (Exception ignored){}
    }


    private final class ItemSelectedListener implements androidx.leanback.widget.k0 {
        @Override
        public void a(o0.a_2 itemViewHolder, Object item,
                      w0.b_2 rowViewHolder, t0 row) {
            if (item instanceof ActionItem) {
                // 只有當超過五分鍾才取得網址，否則使用上次的 currentUrl
                if (System.currentTimeMillis() - lastUpdateMillis <= 300000) {
                    return; // 使用舊圖即可
                }
                currentUrl = null; // 先將 currentUrl 設為 null，代表「需要再取新的」
                scheduleBackgroundUpdate(8000);
            }
            else if(item instanceof ContentItem && !"the_more.png".equals(((ContentItem)item).imageUrl)){
                currentUrl = ((ContentItem)item).imageUrl;
                scheduleBackgroundUpdate(1000);
            }
        }
    }

    private final class ItemClickedListener implements androidx.leanback.widget.j0 {
        @Override
        public void a(o0.a_2 itemViewHolder, Object item,
                      w0.b_2 rowViewHolder, t0 row) {
            pendingDialog=null;
            if (item instanceof ContentItem) {
                ContentItem ci=(ContentItem)item;
                if("the_more.png".equals(ci.imageUrl)) {
                    // show more
                    ++pageNumber;
                    // Kept for onLoadFinished, which passes it to d once the next page has loaded.
                    selectedPosition=adapter.f()-1;
                    getLoaderManager().restartLoader(1, null, VGridFragment.this);
                }else {
                    // show a ContentDialog
                    ContentDialog dialog=new ContentDialog(getActivity(),null);
                    dialog.setTitle(ci.title);
                    dialog.prepare();
                    dialog.setItem(ci);
                    dialog.setImageUrl(ci.imageUrl);
                    dialog.setSource(ci.getSource());
                    pendingDialog=dialog;
                    pendingDialog.show(ci.getUrl());
                }

            }else if(item instanceof ActionItem){
                ActionItem ai=(ActionItem)item;
                ai.open(getActivity(),null);
            }else{
                // Any other item is cast to String and sent to explain_activity with the source
                // and sort order passed as enum ordinals.
                Intent intent = new Intent(getActivity(), explain_activity.class);
                intent.putExtra("ItemDsp", getString(R.string.query) + ":" + item);
                intent.putExtra("ItemSrc",  (String)item);
                intent.putExtra("ItemYT", ActionItem.Source.eMaplestage.ordinal());
                intent.putExtra("ItemSort", ActionItem.SortOrder.eTitle.ordinal());
                getActivity().startActivity(intent);
            }
        }
    }



}
