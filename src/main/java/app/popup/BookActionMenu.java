/*
 * Builds a small option menu for one channel entry and applies the picked action through
 * DataStore's favorites. show() offers the bookmark/show toggle only for entries without a parent,
 * and adds the move-to-top and move-to-bottom entries only when the entry is already a favorite.
 * The menu's item listener passes the picked index to onMenuItemClick. The OnConfirmListener tells
 * the caller its list may need reloading: it fires after a successful move, and after a toggle
 * only when the menu belongs to the bookmark group.
 */
package app.popup;

import android.content.Context;
import android.view.View;

import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;

import java.util.Objects;

/** book/channel item action menu */
public final class BookActionMenu {

    public interface OnConfirmListener {
        void onConfirm();
    }

    private final Context context;
    private final String channelName;
    private final OnConfirmListener listener;
    private final VideoItem book;

    public BookActionMenu(Context mContext, String mChannelName, VideoItem mBook, OnConfirmListener mListener) {
        this.context = mContext;
        this.channelName = mChannelName;
        this.book = mBook;
        this.listener = mListener;
    }

    /**
     * Menu indices match the ids added in show(): 0 toggles the favorite, 1 passes position 0 and
     * 2 passes -1 to DataStore.moveFavorite, and the listener fires only if that call returns
     * true; any other index does nothing.
     */
    private static final void onMenuItemClick(BookActionMenu bookMenu, OptionMenuDialog dialog, int index) {
        switch (index) {
            case 0:
                bookMenu.toggleSubscription();
                break;
            case 1:
            case 2:
                if (DataStore.moveFavorite(bookMenu.context, bookMenu.book.id, index == 1 ? 0 : -1))
                    bookMenu.listener.onConfirm();
                break;
        }
    }

    private final void toggleSubscription() {
        if (DataStore.isFavorite(this.context, this.book.id)) {
            DataStore.removeFavorite(this.context, this.book);
        } else {
            DataStore.addFavorite(this.context, this.book);
        }
        // Objects.equals also accepts a null channelName, which never matches, so toggling from
        // any other group does not notify the caller.
        if (Objects.equals(this.context.getString(R.string.channel_grp_bookmark), this.channelName))
            this.listener.onConfirm();
    }

    public final void show(View view) {
        OptionMenuDialog menu = new OptionMenuDialog(this.context, 0);
        if (this.book.parent == null) {
            boolean isChannelSubscribed = DataStore.isFavorite(this.context, this.book.id);
            menu.addItem(0, isChannelSubscribed ? R.string.action_show : R.string.action_bookmark);
            if (isChannelSubscribed) {
                menu.addItem(1, R.string.action_move_top);
                menu.addItem(2, R.string.action_move_bottom);
            }
        }
        menu.setItemListener((dialog, index) -> BookActionMenu.onMenuItemClick(BookActionMenu.this, dialog, index));
        menu.showAt(view);
        menu.setAnimationIndex(4);
    }
}
