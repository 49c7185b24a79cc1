/*
 * Shared setup and navigation for the TV-screen tests. writeChannelFile and startTvFace put a
 * fixed four-item channel list in place, load it, set the VOD sites and switch on TV mode. The
 * tests must turn TV mode off again, because it is a static flag. headers and row read a leanback
 * rows adapter. card selects a card in the same way as a remote and returns the view that gets
 * clicks. idle advances the main looper by one second of virtual time, so that layout and delayed
 * work have run before a view is looked up.
 */
package com.seldeto.tv_leanback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Test help for the TV screens: a small channel file, and cards reached as a remote reaches them. */
public final class Leanback {
    /** The VOD sites of the local server, as the channel list's set_pref ziyuan_path names them. */
    public static final String SITES = "['kb#$localhost/api.php/provide/vod$KB影視',"
            + "'yj#$localhost/yj/api.php/provide/vod$YJ資源','ff#$localhost/ff/api/vod$FF影院']";

    /**
     * Only static helpers, so no instances are made.
     */
    private Leanback() {
    }

    /** Writes a channel file of two groups (新聞: a YouTube channel and a feed; 戲劇: a combo and a VOD grid). */
    public static void writeChannelFile(Context context) throws Exception {
        // Every item in 新聞 has "海港" in its name, and so does one item in 戲劇. This is what the
        // search tests count on.
        String channels = "<?xml version=\"1.0\"?>\n<channel>\n"
                + "<item group=\"新聞\" name=\"海港新聞台\" type=\"yt\" show=\"true\" link=\"UCHarborNewsDesk_000001Q\" url=\"\" description=\"每日晚間新聞\"/>\n"
                + "<item group=\"新聞\" name=\"海港日報\" type=\"rss\" show=\"true\" link=\"https://localhost/rss/harbor.xml\" url=\"\"/>\n"
                + "<item group=\"戲劇\" name=\"海港風雲\" type=\"combo\" show=\"true\" link=\"['kb#101','yj#201']\" url=\"https://localhost/img/vod/101.jpg\" description=\"2024 大陸\"/>\n"
                + "<item group=\"戲劇\" name=\"影視庫\" type=\"tvGrid\" show=\"true\" link=\"kb#cid=13\" url=\"\"/>\n"
                + "</channel>\n";
        // The file goes to the path the channel loader reads. Clearing afterwards makes the next
        // load read this file, not the channels already in memory.
        Files.write(new File(AppUtils.getChannelV6Path(context)).toPath(), channels.getBytes(StandardCharsets.UTF_8));
        DataStore.clearChannels(false);
    }

    /** What the TV start does: the channels of that file, the VOD sites from pref ziyuan_path, TV mode. */
    public static void startTvFace(Context context) throws Exception {
        writeChannelFile(context);
        DataStore.loadChannels(context, false, null);
        app.source.WebSearch.setSourceConfig(SITES);
        // A static flag: it stays set for later tests until it is turned off.
        AppUtils.tvMode = true;
    }

    /** Lets the main looper run for a second of screen time (layout, the delayed selection restore). */
    public static void idle() {
        // The virtual clock moves forward one second, and every message due in that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Every row must be a ListRow. Any other row type makes the cast fail.
     */
    public static List<String> headers(ObjectAdapter rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) names.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        return names;
    }

    public static ObjectAdapter row(ObjectAdapter rows, int row) {
        return ((ListRow) rows.get(row)).getAdapter();
    }

    /** Selects a card with the D-pad's jump and returns its view, the one a click goes to. */
    public static View card(RowsSupportFragment rows, int row, int col) {
        idle();
        // The task selects the column once the row's view holder is bound. Turning off smooth
        // scroll makes the jump finish within the next idle.
        ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(col);
        task.setSmoothScroll(false);
        rows.setSelectedPosition(row, false, task);
        idle();
        // The row's grid is now laid out, so the grid version can select the card again and return
        // its view.
        return card(((ListRowPresenter.ViewHolder) rows.getRowViewHolder(row)).getGridView(), col);
    }

    public static View card(BaseGridView grid, int position) {
        grid.setSelectedPosition(position);
        idle();
        // findViewHolderForAdapterPosition returns null for a card that is not laid out, so a
        // position off screen fails here. The inner view holder's view is the presenter's card.
        return ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position)).getViewHolder().view;
    }

    /** The first view under root of this class. */
    public static <T extends View> T first(View root, Class<T> cls) {
        // Searches depth first, checking root before its children, so the earliest match in child
        // order wins.
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root that shows exactly this text. */
    public static View withText(View root, String text) {
        // contentEquals compares the characters of the shown text, whatever CharSequence type it
        // is.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
