/*
 * Drives a Leanback browse screen for TV. onCreate starts a cursor loader, and each delivery makes
 * handleCursor ask DataStore to load the channels. Its callback, reloadRows, clears and rebuilds
 * the rows: favorites, one row per visible channel group ending in a shared "more" card, and a
 * text row of menu actions. It then restores the saved row and item selection. Clicks are
 * dispatched by item type, and several handlers save the selection and restart the same loader so
 * the rows are rebuilt in place. Background changes go through a one-shot Timer, and a non-null
 * backgroundTimer marks a pending refresh that onStop and onDestroy cancel.
 */
package com.seldeto.tv_leanback;

import app.popup.GroupPopup;
import app.popup.ImageGridDialog;
import app.popup.TagPopup;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import presenters.ContentCardPresenter;
import presenters.FadingPresenter;
import presenters.TextCardPresenter;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.MainActivity;
import com.seldeto.taiwan_news_yt.SettingActivity;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.edit_channel_activity;
import com.seldeto.taiwan_news_yt.to_web_activity;

import app.source.CacheManager;
import app.source.StoredCache;
import app.source.VideoLauncher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TVFragment extends BrowseSupportFragment implements LoaderManager.LoaderCallbacks {
    /**
     * Delay in milliseconds before a scheduled background refresh runs; a new selection within
     * this second cancels and replaces the pending one, so only the last one fires.
     */
    private static final int BACKGROUND_UPDATE_DELAY = 1000;
    /**
     * Single loader ID used by initLoader and every restartLoader call, so each restart replaces
     * the same loader instead of adding another.
     */
    static final int MAIN_ITEMS_LOADER = 1231;

    /**
     * Bound to the looper of the thread that constructs the fragment; BackgroundTimerTask posts
     * through it so the refresh runs there instead of on the Timer thread.
     */
    private final Handler handler = new Handler();
    private ArrayObjectAdapter rowsAdapter;
    private DisplayMetrics displayMetrics;
    private BackgroundManager backgroundManager;
    /**
     * Non-null only while a background refresh is pending; refreshBackground and updateBackground
     * do nothing when it has been cleared.
     */
    private Timer backgroundTimer = null;
    /**
     * Records the IDs of played videos; obtained from CacheManager in onCreate and handed back in
     * onDestroy.
     */
    private StoredCache viewRecorder = null;
    /**
     * Time of the last background update in milliseconds; a selection only schedules a new
     * background once more than 300000 ms (5 minutes) have passed since it.
     */
    private long lastBackgroundUpdate = 0;
    private ImageGridDialog optionsDialog = null;
    /**
     * URL the next timer-driven refresh will load; null makes the task fetch a Bing image instead.
     */
    private String backgroundUrl;
    //
    // selected items
    //
    View selectedView;
    /**
     * Kept up to date by ItemSelectedListener whatever the background style, so showItemMenu can
     * act on the focused card.
     */
    Object selectedItem;

    //===== life cycle =======//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared AppUtils state is set up before the loader is started below, since loading the
        // channels follows from that loader.
        AppUtils.contentTypeValue = getString(R.string.content_type_value);
        AppUtils.initDataDir(getActivity());
        AppUtils.loadAssetList(getActivity());

        // Created here but attached only in onActivityCreated; reloadRows refills it on every
        // loader delivery.
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);

        //prepare for data loading
        LoaderManager.getInstance(this).initLoader(MAIN_ITEMS_LOADER, null, this);
        // recorder for played videos
        viewRecorder = CacheManager.getInstance().getCache("TVActivity");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Start our background manager
        setupBackgroundManager();
        //Set general stuffs
        setupScreen();
        //Setup event listeners
        setupListeners();
        //Setup fragment
        prepareEntranceTransition();
        // prepareEntranceTransition must come first; the matching startEntranceTransition is
        // called in reloadRows once rows exist.
        setAdapter(rowsAdapter);
        //For later use
        setupEntranceTransition();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Default style is 4 on Android M and later and 1 before it; style 4 fetches a Bing
            // image and shows it through the timer, other styles apply a fixed background at once.
            // Any exception is swallowed, leaving the previous background.
            int style = AppUtils.getAppPreferences(getActivity()).getInt("background_style", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 4 : 1);
            if (style == 4)
                AppUtils.loadBingImage(url -> setBackgroundUrlAndReschedule(url));
            else AppUtils.applyLeanbackBackgroundStyle(getActivity(), backgroundManager,
                    displayMetrics.widthPixels, displayMetrics.heightPixels);
        } catch (Exception e) { }
        // check if the video items need reloading
        if (MainActivity.needRefresh) {
            // Cleared before restarting so a single request causes one reload; handleCursor clears
            // it again after loading.
            MainActivity.needRefresh = false;
            LoaderManager.getInstance(this).restartLoader(MAIN_ITEMS_LOADER, null, this);
        }
    }

    @Override
    public void onStop() {
        try { //save lastly visible items
            // Stored so restoreRowSelection can return to the same card after the next rebuild.
            saveSelection();
            // Any pending timer is cancelled too, so no refresh fires while the fragment is
            // stopped.
            backgroundManager.release();
            if (backgroundTimer != null) {
                backgroundTimer.cancel();
                backgroundTimer = null;
            }
        } catch (Exception e) { e.printStackTrace(); }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
        // Null makes updateBackground and setBackgroundDrawable skip any image that arrives late.
        backgroundManager = null;
        if (viewRecorder != null) CacheManager.getInstance().releaseCache(viewRecorder);
        viewRecorder = null;
        super.onDestroy();
    }
    //******* LoaderCallbacks ************//
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Queries the main_item path with no projection, selection or sort order; the delivered
        // cursor only triggers handleCursor.
        return new CursorLoader(getActivity(),
                Uri.parse("content://com.seldeto.tv_leanback").buildUpon()
                        .appendPath("main_item")
                        .build(),
                null,
                null,
                null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data/*Cursor data*/) {
        Cursor cursor = (Cursor) data;
        handleCursor(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) { rowsAdapter.clear();   }
    /////////////////////////////////

    private void openSearch(View v) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        startActivity(intent);
    }

    private void setupBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.attach(getActivity().getWindow());
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private void setupListeners() {
        setOnSearchClickedListener( v -> openSearch(v) );
        setOnItemViewClickedListener( new ItemClickListener() );
        setOnItemViewSelectedListener( new ItemSelectedListener() );
    }

    private void setupScreen() {
        setBadgeDrawable(getActivity().getResources().getDrawable(R.drawable.default_background));
        setTitle( getString(R.string.app_name)  );
        // Overrides the HEADERS_DISABLED set in onCreate; restoreRowSelection switches back to
        // disabled when headers are not showing.
        setHeadersState(BrowseSupportFragment.HEADERS_HIDDEN);
        setHeadersTransitionOnBackEnabled(false);
        setBrandColor( getResources().getColor(R.color.fastlane_background) );
        setSearchAffordanceColor( getResources().getColor(R.color.search_opaque) );

        // Every header gets a new FadingPresenter, whatever the item.
        setHeaderPresenterSelector( new PresenterSelector(){
            @Override
            public Presenter getPresenter(Object item) { return new FadingPresenter(); }
        });
    }

    private void setupEntranceTransition() {    ;}

    private void scheduleBackgroundTimer() {
        // Cancels any earlier timer so at most one refresh is pending.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
        // A detached fragment gets no timer, so no refresh is queued.
        if (isDetached())  return;
        backgroundTimer = new Timer();
        backgroundTimer.schedule(new BackgroundTimerTask(), BACKGROUND_UPDATE_DELAY);
    }

    private void updateBackground(String url) {
        // Only loads while the timer is still set, so a refresh cancelled in onStop or onDestroy
        // loads nothing.
        if (url != null && backgroundTimer != null && !isDetached()) {
            int width = displayMetrics.widthPixels ;
            int height = displayMetrics.heightPixels ;
            if (backgroundManager != null)
                AppUtils.loadDrawableInto(getActivity(), url, width, height,
                        drawable -> setBackgroundDrawable(drawable));
        }
        // The timer is cleared and lastBackgroundUpdate stamped even when nothing was loaded, so
        // selections wait five minutes before trying again.
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
            backgroundTimer = null;
        }
        lastBackgroundUpdate = System.currentTimeMillis();
    }

    /**
     * Used as the Bing callback in onResume: the URL is kept and, 1000 ms later, the task loads it
     * directly without fetching again.
     */
    private void setBackgroundUrlAndReschedule(String url) {
        backgroundUrl = url;
        scheduleBackgroundTimer();
    }

    private void setBackgroundDrawable(Drawable drawable) {
        if (backgroundManager != null && !isDetached())
            backgroundManager.setDrawable(drawable);
    }

    private void restoreRowSelection() {
        try {
            SharedPreferences settings = AppUtils.getAppPreferences(getActivity());
            // Saved by saveSelection; 0, the first row, when nothing is stored.
            int selRow = settings.getInt("TVFragmentSelRowPos", 0);
            //
            if (rowsAdapter != null && selRow < rowsAdapter.size()) {
                int selItem = settings.getInt("TVFragmentPresenterPos", 0);
                // The task moves to the saved item inside the row at once, without smooth
                // scrolling.
                ListRowPresenter.SelectItemViewHolderTask selectTask = new ListRowPresenter.SelectItemViewHolderTask(selItem);
                selectTask.setSmoothScroll(false);
                getRowsSupportFragment().setSelectedPosition(selRow, false, selectTask );
            }
            if (!isShowingHeaders()){
                setHeadersState(BrowseSupportFragment.HEADERS_DISABLED);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    //========================================//
    //  rebuilds the rows once the channels are loaded
    //
    private void reloadRows(int dummy) {
        // Clears first so the rebuilt rows do not pile up after the old ones.
        rowsAdapter.clear();
        setupRows();
        // Selection is restored 400 ms later on a new Handler, after the rows have been laid out.
        startEntranceTransition();
        (new Handler()).postDelayed(() -> restoreRowSelection(), 400);
    }
    private void loadMainItems(){
        LoaderManager.getInstance(this)
                .restartLoader(MAIN_ITEMS_LOADER, null, this);
    }

    /**
     * Handles clicks on the items of the rows
     */
    private final class ItemClickListener implements OnItemViewClickedListener {
        // item listener of the options dialog
        private void onPopupItemClick(View v, ChannelItem item){
            item.openItem(getActivity());
        }
        // dismiss listener of the options dialog
        private void onPopupDismiss(DialogInterface dif){
            // Reloads only when the dialog reports a change or a confirmation; visibility is
            // persisted only for a change.
            if (optionsDialog.isChanged() || optionsDialog.isConfirmed()) {
                saveSelection();
                if (optionsDialog.isChanged()) DataStore.saveVisibility(getActivity());
                LoaderManager.getInstance(TVFragment.this)
                        .restartLoader(MAIN_ITEMS_LOADER, null, TVFragment.this);
            }
        }
        /**
         * reloading after the update dialog
         */
        private void reloadAfterUpdate(){
            // Saving before the restart lets the rebuilt rows come back to the same card.
            saveSelection();
            LoaderManager.getInstance(TVFragment.this)
                    .restartLoader(MAIN_ITEMS_LOADER, null, TVFragment.this);
        }
        private void reloadAfterDismiss(){
            // Same steps as reloadAfterUpdate, used when the group popup is dismissed.
            saveSelection();
            LoaderManager.getInstance(TVFragment.this)
                    .restartLoader(MAIN_ITEMS_LOADER, null, TVFragment.this);
        }

        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row){
            ChannelItem mainItem;
            Intent intent;
            //
            if (item instanceof ChannelItem) {
                mainItem = (ChannelItem)item;
                // The "more" card is recognised by both its eMore type and its title; any open
                // dialog is dismissed and a grid titled with the row's header name takes its
                // place.
                if (mainItem.sourceType == ChannelItem.ListType.eMore &&
                        mainItem.title.equals( getString(R.string.more_item) )) {
                    //
                    if(optionsDialog!=null && optionsDialog.isShowing()) optionsDialog.dismiss();
                    //
                    optionsDialog = new ImageGridDialog(getActivity(),
                            row.getHeaderItem().getName());
                    // Items picked in the grid open directly; reloading depends only on the
                    // dismiss listener.
                    optionsDialog.setListener( (view, listItem) -> onPopupItemClick(view, listItem) );
                    optionsDialog.setOnDismissListener(dif -> onPopupDismiss(dif));
                    optionsDialog.show();
                    //
                    return;
                }
                //
                if (mainItem.sourceType == ChannelItem.ListType.eCombo) {  //show it in detail
                    // Combo channels go to VideoDetailsActivity with the item as an extra; the
                    // intent is started at the end of the method.
                    saveSelection();
                    intent = new Intent(getActivity(), VideoDetailsActivity.class);
                    intent.putExtra("feifei", true);
                    intent.putExtra("mainItem", (Serializable)item);
                }
                else {
                    // Every other channel opens itself, with no reload.
                    mainItem.openItem(getActivity());
                    return;
                }

            } else if (item instanceof VideoItem) {
                //  launch player
                VideoItem videoItem = (VideoItem)item;
                // The player gets a map with type, id and url; the id is recorded in viewRecorder
                // after the launch.
                HashMap<String,String> mp = new HashMap<>();
                mp.put("type", "youtube");
                mp.put("id", videoItem.getId());
                mp.put("url", videoItem.getVideoUrl());
                new VideoLauncher().launchPlayer(getActivity(), mp, videoItem.getTitle());
                if(viewRecorder !=null) viewRecorder.addEntry(videoItem.getId());
                //
                return;
            }
            else {
                // Text cards come from the menu row built in setupRows and are matched by their
                // string resources; unmatched text is shown as a toast.
                if (!(item instanceof String)) return;
                String title = (String)item;
                if (title.equals( getString(R.string.update_info) )) {
                    ChannelUpdater.showUpdateDialog(getActivity(),
                            () -> reloadAfterUpdate());
                    return;
                }
                else if (title.equals( getString(R.string.show_groups_menu) )) {
                    GroupPopup popup = new GroupPopup(getActivity(),
                            getString(R.string.hide_groups_menu_info), true);
                    popup.setOnDismissListener(() -> reloadAfterDismiss());
                    popup.showBelow(itemViewHolder.view);
                    //
                    return;
                }
                else if (title.equals( getString(R.string.edit_item_info) )) {
                    intent = new Intent(getActivity(), edit_channel_activity.class);
                    intent.putExtra("sortable", false);
                }
                else if (title.equals( getString(R.string.action_mobile) )) {
                    //return to MainActivity
                    SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(getActivity());
                    // Stores TV_MODE as false, then starts MainActivity in a new, cleared task; a
                    // failed start is ignored.
                    editor.putBoolean("TV_MODE", false);
                    editor.apply();
                    try {
                        intent = new Intent(getActivity(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception e) {  }
                    //
                    return;
                }
                else if (title.equals( getString(R.string.action_settings) )) {
                    intent = new Intent(getActivity(), SettingActivity.class);
                }
                else if (title.equals( getString(R.string.app_declaim) )) {
                    intent = new Intent(getActivity(), to_web_activity.class);
                    intent.putExtra("url", "file:///android_asset/agreement.htm");
                }
                else if (title.equals( getString(R.string.action_about) )) {
                    AppUtils.showAboutDialog(getActivity());
                    return;
                }
                else if (title.equals(getString(R.string.version_num))) {
                    AppUtils.showVersionDialog(getActivity());
                    return;
                }
                else {
                    Toast.makeText(getActivity(), title, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Reached only by branches that build an intent without returning: combo channels,
            // edit, settings and the declaim page.
            startActivity(intent);
        }
    }//inner class ItemClickListener

    private final class ItemSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row){
            // Selection is stored before the style check so showItemMenu works under any
            // background style.
            selectedView = itemViewHolder!=null ? itemViewHolder.view : null;
            selectedItem = item;
            int style = AppUtils.getAppPreferences(getActivity()).getInt("background_style",
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 4 : 1);
            if (style != 4) return; // background does not follow the selection
            // 300000 ms is five minutes: a ChannelItem clears the URL so a Bing image is fetched,
            // a VideoItem uses its own backgroundUrl, and any other item schedules nothing.
            if (System.currentTimeMillis() - lastBackgroundUpdate > 300000) {
                if (item instanceof ChannelItem) {
                    backgroundUrl = null;
                } else if (item instanceof VideoItem) {
                    VideoItem videoItem = (VideoItem) item;
                    backgroundUrl = videoItem.backgroundUrl;
                } else return;
                scheduleBackgroundTimer();
            }
        }
    }//inner class ItemSelectedListener

    private class BackgroundTimerTask extends TimerTask {
        private void refreshBackground(){
            // Does nothing if the refresh was cancelled after this task was posted.
            if (backgroundTimer == null) return;
            if (backgroundUrl != null) {
                updateBackground(backgroundUrl);
                return;
            }
            // The fetched URL goes straight to updateBackground without another timer round.
            AppUtils.loadBingImage(url -> updateBackground(url));
        }

        @Override
        public void run() {
            // run executes on the Timer's thread, so the work is posted to the handler.
            handler.post(() -> refreshBackground());
        }
    }

    /**
     * Saves the selected row and the selected item position within it.
     */
    void saveSelection(){
        try {
            // Any exception is printed and the stored values are left unchanged.
            int selRow = getRowsSupportFragment().getSelectedPosition();
            // Reads the focused item position from the view holder of the selected row.
            int selItem = ((ListRowPresenter.ViewHolder)getRowsSupportFragment().getRowViewHolder( selRow )).getSelectedPosition();
            //
            SharedPreferences.Editor editor = AppUtils.getPreferencesEditor(getActivity());
            editor.putInt("TVFragmentSelRowPos", selRow);
            editor.putInt("TVFragmentPresenterPos", selItem);
            editor.apply();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /** Loads the channels and rebuilds the rows when the loader delivers. */
    public void handleCursor(Loader loader, Cursor cursor) {
        // DataStore calls reloadRows back once the channels are loaded; needRefresh is cleared so
        // onResume does not reload again.
        DataStore.loadChannels(getActivity(), false,
                index -> reloadRows(index));
        MainActivity.needRefresh = false;
    }

    private void setupRows(){// prepares rows adapter
        //
        // favorites row, unless its group is hidden
        //
        String hideCmd = GroupPopup.loadGroupSetting(AppUtils.getAppPreferences(getActivity()));
        // A group is hidden when hideCmd contains its name between colons; with no setting stored,
        // every group is shown, the favorites included.
        if (hideCmd == null || !hideCmd.contains(":"+ getString(R.string.top_item)+":")) {
            LinkedHashMap<String, ChannelItem> favorites = DataStore.loadTopChannels(getActivity());
            //
            if (favorites.size() > 0) {
                ArrayObjectAdapter favRowAdapter = new ArrayObjectAdapter(
                        new ContentCardPresenter());
                for (Map.Entry<String, ChannelItem> item : favorites.entrySet()) {
                    // Null entries are skipped; the row is added only if at least one favorite
                    // remains.
                    if (item.getValue() != null)
                        favRowAdapter.add(item.getValue());
                }
                if (favRowAdapter.size() > 0) {
                    HeaderItem headerItem =
                            new HeaderItem(0L, getString(R.string.top_item));
                    rowsAdapter.add( new ListRow(headerItem, favRowAdapter));
                }
            }
        }
        //
        ChannelItem moreItem = new ChannelItem(
                getString(R.string.more_item),
                null, "the_more.png",
                null, "T");
        // This one instance is appended to every group row, so clicks on it are told apart by the
        // row header.
        moreItem.sourceType = ChannelItem.ListType.eMore;
        Map<String, ArrayList<ChannelItem>> groups = DataStore.getChannelGroups();
        for (Map.Entry<String, ArrayList<ChannelItem>> entry : groups.entrySet()) {
            // Groups are matched against the hide setting by their map key.
            if (hideCmd != null && hideCmd.contains(":"+ entry.getKey() +":"))
                continue; //ignore
            ArrayList<ChannelItem> items = entry.getValue();
            if (items != null && items.size() > 0) {
                // The header shows the first item's group, not the map key.
                String title = items.get(0).getGroup();
                HeaderItem headerItem = new HeaderItem(0L, title);
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(
                        new ContentCardPresenter());
                for (ChannelItem item: items) {
                    // Only items marked shown are added; a group with none gets no row and no
                    // "more" card.
                    if (item.shown)
                    listRowAdapter.add( item);
                }
                //
                if (listRowAdapter.size() > 0) {
                    listRowAdapter.add(moreItem);
                    rowsAdapter.add(new ListRow(headerItem, listRowAdapter));
                }
            }
        }
        //  Misc
        HeaderItem headerItem = new HeaderItem(0L, getString(R.string.action_settings));
        // Text row of menu actions; onItemClicked matches these strings by text, so their order
        // only sets the display order.
        ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(
                new TextCardPresenter());

        gridRowAdapter.add( getString(R.string.update_info) );
        gridRowAdapter.add( getString(R.string.show_groups_menu) );
        gridRowAdapter.add( getString(R.string.edit_item_info) );
        gridRowAdapter.add( getString(R.string.action_mobile) );
        gridRowAdapter.add( getString(R.string.action_settings) );
        gridRowAdapter.add( getString(R.string.app_declaim) );
        gridRowAdapter.add( getString(R.string.action_about) );
        gridRowAdapter.add( getString(R.string.version_num) );
        //
        rowsAdapter.add(new ListRow(headerItem, gridRowAdapter));
    }

    ///////////////////////
    public void showItemMenu( ){
        // Only channel cards get a menu; the popup's callback restarts the loader through
        // loadMainItems.
        if (selectedItem instanceof ChannelItem) {
            ChannelItem item = (ChannelItem)selectedItem;
            saveSelection();
            TagPopup menuPopup = new TagPopup(getActivity(), item, () -> loadMainItems());
            menuPopup.show(selectedView);
        }
    }

}
