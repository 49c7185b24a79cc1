/*
 * Routes a selected item string to a player or to a list screen. A bracketed list such as
 * "['a','b']" with several entries opens a choice dialog, and each choice is routed again. A "yt#"
 * item either loads a video list through DataStore and starts the live player, or opens the
 * explain screen. Any other string is passed to VideoPlayerActivity as its web_url. The list
 * loading is a callback chain: loadList, then loadItems, then optionally fetchPlaylist and
 * notifyList, and each DataStore completion starts the next step. setTitle has to be called before
 * play, because title feeds the dialog, the intents and the saved-index key.
 */
package app.source;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.FeedCache;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_leanback.VGridActivity;
import com.seldeto.tv_player.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlayDispatcher {

    public interface ListCallback{
        void onList(List items);
    }

    private String          keyword;
    private String          title;
    private String          filter;

    public PlayDispatcher(String keyword, String filter) {
        this.keyword = keyword;
        this.filter = filter;
        this.title = null;
    }

    public PlayDispatcher setTitle(String title){
        this.title = title;
        return this;
    }

    public void play(Context context, String item){
        // an item of the form ['a','b',...] holds several alternative sources
        if(item.startsWith("['") && item.endsWith("']")){
            // For example, "['a', 'b']" loses two characters at each end, leaving "a', 'b", and
            // splitting on quote-comma-quote with optional spaces gives ["a", "b"]; a body made
            // only of separators splits to an empty array.
            String[] selection = item.substring(2, item.length()-2).split("'\\s*?,\\s*?'");
            if(selection.length == 0) return;
            if(selection.length > 1) {
                ArrayList<String> option = new ArrayList<>(selection.length);
                ArrayList<String> selectionList = new ArrayList<>(selection.length);

                for (int i = 0; i < selection.length; i++) {
                    option.add(context.getString(R.string.text_option) +  (i+1));
                    selectionList.add(selection[i]);
                }

                if(option.size() == 0)
                    return;
                if(option.size() > 1){
                    // No entry is preselected (-1), and the tapped index is passed to onChoice,
                    // which routes the matching source.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog)).
                            setSingleChoiceItems(option.toArray(new String[option.size()]), -1,
                                    (dialog, which) -> onChoice(context, selectionList, dialog, which));
                    if(title != null)
                        builder.setTitle(title);
                    builder.show();
                    return;
                } else {
                    // A single source skips the dialog and goes straight to route.
                    item = selectionList.get(0);
                }
            } else {
                item = selection[0];
            }
        }

        route(context, item);
    }

    private void route(Context context, String item) {
        if (item == null || item.length() == 0) return;

        // The three-character "yt#" prefix is stripped later with substring(3) wherever the id is
        // needed.
        if (item.startsWith("yt#")) {
            SharedPreferences appGlobal = AppUtils.getAppPreferences(context);

            if (appGlobal.getBoolean("ClickLive2YoutubeBmTvPlayer", false)) {
                // The key ends with the MD5 of the title, or with nothing when title is null, so
                // each titled list keeps its own last-played index, which defaults to 0.
                String detailId = "get_stream_list" + (title != null ? AppUtils.md5(title) : "");
                int lastPlay = appGlobal.getInt("rtmp_group_index_" + detailId, 0);
                loadList(context, item, (items) -> onLiveList(context, detailId, lastPlay, items));
            } else {
                    if (filter != null && filter.contains(context.getString(R.string.text_live_channel))) {
                        loadList(context, item, (items) -> onPlaylist(context, item, items));
                    } else {
                        openExplain(context, item);
                    }
            }
        } else {
            // Any string without the "yt#" prefix is handed to the player unchanged as a web URL.
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("web_url", item);
            intent.putExtra("name", title);
            context.startActivity(intent);
        }
    }

    public void loadList(Context context, String item, ListCallback callback){
        // The group count is 1 when keyword occurs inside the drop_live_origin string, and 20
        // otherwise, including when keyword is null.
        boolean longWaiting = keyword != null && context.getString(R.string.drop_live_origin).contains(keyword);
        int playGroups = longWaiting ? 1 : 20;

        // The first load passes no body and true, and its completion continues in loadItems.
        DataStore.loadList(context, ChannelItem.ListType.eYtListItems, ChannelItem.SortOrder.eNone, filter,
                item.substring(3), 50, null, playGroups, true,
                () -> loadItems(context, item, playGroups, callback));
    }

    private void loadItems(Context context, String item, int playGroups, ListCallback callback){
        FeedCache feed = DataStore.getCurrentTab();
        // When the current tab holds a body, a second load passes it with false and then fetches
        // the fixed playlist. Otherwise the feed is loaded directly if it is empty, and its items
        // are delivered even if they are still empty or null.
        if(feed.hasBody()){
            DataStore.loadList(context, ChannelItem.ListType.eYtListItems, ChannelItem.SortOrder.eNone, filter,
                    item.substring(3), 50, feed.getBody(), playGroups, false,
                    () -> fetchPlaylist(context, callback, feed));
        } else {
            if(feed.items == null || feed.items.size() == 0){
                feed.load();
            }
            callback.onList(feed.items);
        }
    }

    private static void fetchPlaylist(Context context, ListCallback callback, FeedCache feed) {
        // The third load takes no filter and 0 groups, and its completion reports the items of the
        // feed captured in loadItems.
        DataStore.loadList(context, ChannelItem.ListType.eYtListItems, ChannelItem.SortOrder.eNone, null,
                "PLtWqmsQUky99_nDgANz2LPX14ItytvPRq", 50, null, 0, false,
                () -> notifyList(callback, feed));
    }

    private static void notifyList(ListCallback callback, FeedCache feed) {
        callback.onList(feed.items);
    }

    /**
     * The loaded items are not used, so this only opens the explain screen once loading completes.
     */
    private void onPlaylist(Context context, String item, List items){
        openExplain(context, item);
    }

    private void onChoice(Context context, ArrayList values, DialogInterface dialog, int selection) {
        // The dialog is dismissed before routing; a bad index or a non-String value is swallowed
        // by the catch.
        dialog.dismiss();
        try {
            route(context, (String) values.get(selection));
        } catch (Exception ignored){}
    }

    private void onLiveList(Context context, String detailId, int lastPlay, List items){
        showVideoList(context, items, detailId, lastPlay);
    }

    /**
     * Rebuilds the shared streamList from the loaded videos, skipping titles equal to "BLOCKED"
     * and turning each video id into a watch URL. Several entries send the group key and the last
     * index, a single entry sends its URL, and an empty list starts nothing.
     */
    private void showVideoList(Context context, List items, String detailId, int lastPlay) {
        AppUtils.streamList = new ArrayList<>();
        for (VideoItem item : (List<VideoItem>) items) {
            if (!item.getTitle().equals("BLOCKED")) {
                HashMap<String, String> channelDesc = new HashMap<>();
                channelDesc.put("Name", item.getTitle());
                channelDesc.put("Path", "https://www.youtube.com/watch?v=" + item.getVideoId());
                AppUtils.streamList.add(channelDesc);
            }
        }
        if (AppUtils.streamList != null && AppUtils.streamList.size() > 0) {
            Intent i = new Intent(context, VideoPlayerActivity.class);
            i.putExtra("fragment", "live");
            if (AppUtils.streamList.size() > 1) {
                i.putExtra("Group", detailId);
                i.putExtra("CH_IDX", lastPlay);
            } else if (AppUtils.streamList.size() == 1) {
                i.putExtra("web_url", (String) ((HashMap) AppUtils.streamList.get(0)).get("Path"));
            }
            context.startActivity(i);
        }
    }

    private void openExplain(Context context, String item) {
        // flagH picks the grid activity instead of the explain activity.
        Intent intent = new Intent(context, (AppUtils.flagH ? VGridActivity.class : explain_activity.class));
        intent.putExtra("callFragment", "explain");
        intent.putExtra("ItemGroup", context.getString(R.string.tab_live_nav));
        intent.putExtra("ItemDsp", title);
        intent.putExtra("ItemSrc", item.substring(3));
        // Enums travel as ordinals, so reordering ListType or SortOrder changes what the
        // receiving activity reads.
        intent.putExtra("ItemYT", ChannelItem.ListType.eLive.ordinal());
        intent.putExtra("ItemSort", ChannelItem.SortOrder.eNone.ordinal());
        if(filter != null){
            intent.putExtra("ItemFilter", filter);
        }
        context.startActivity(intent);
    }

}
