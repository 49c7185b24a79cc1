/*
 * Shows a two-item menu for one channel, applies the choice through DataStore and then calls the
 * listener so the caller can redraw. Item 0 toggles the channel's title in the favourites list.
 * Item 1 hides every channel with that title and saves the visibility. The first item's label is
 * chosen when the menu opens, from whether the title is already a favourite.
 */
package app.popup;

import android.content.Context;
import android.view.View;

import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;

/**
 * Long-press menu of a channel: pin it to the favourites at the top or take it off, or hide it.
 * The callback reloads the caller's channel view after a change.
 */
public final class TagPopup {

    public interface OnChangedListener {
        void onChanged();
    }

    private final Context context;
    private final ChannelItem channel;
    private final OnChangedListener listener;

    public TagPopup(Context context, ChannelItem channel, OnChangedListener listener) {
        this.context = context;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * The ids come from the addItem calls in show. 0 toggles the favourite, and any other id hides
     * the channel.
     */
    private void onMenuItemClick(int id) {
        if (id == 0) {
            // Favourites are keyed by title, so every channel sharing this title is pinned or
            // unpinned together.
            if (DataStore.isTopChannel(context, channel.title)) {
                DataStore.removeTopChannel(context, channel.title);
            } else {
                DataStore.addTopChannel(context, channel.title);
            }
        } else {
            // The card that was pressed is hidden even when no group channel has the same title.
            channel.shown = false;
            // a favourites card is a copy: the hide goes to the channels of that title in the groups
            for (ChannelItem c : DataStore.getAllChannels()) if (c.title != null && c.title.equals(channel.title)) c.shown = false;
            // Saved after the whole loop, so all matching channels are stored in one write.
            DataStore.saveVisibility(context);
        }
        // Runs after either action, so the caller reloads once per change.
        listener.onChanged();
    }

    public void show(View view) {
        OptionMenuDialog menu = new OptionMenuDialog(context, 0);
        menu.addItem(0, DataStore.isTopChannel(context, channel.title) ? R.string.action_show : R.string.action_bookmark);
        menu.addItem(1, R.string.channel_toggle);
        menu.setItemListener((dialog, id) -> onMenuItemClick(id));
        menu.setAnimationIndex(4);
        menu.showAt(view);
    }
}
