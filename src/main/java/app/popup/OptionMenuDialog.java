/*
 * Wraps a QuickActionPopup in a small menu API. Items are added by id and title resource,
 * optionally with an icon, and the menu is then shown at an anchor view. Item clicks are passed on
 * with this wrapper as the source, so listeners never see the popup inside.
 */
package app.popup;

import android.content.Context;
import android.view.View;

/**
 * A menu of labelled items popped up at a view; the listener gets the menu and the item id.
 */
public class OptionMenuDialog {

    public interface OnItemListener {
        void onItem(OptionMenuDialog menu, int id);
    }

    private final QuickActionPopup popup;

    public OptionMenuDialog(Context context, int orientation) {
        popup = new QuickActionPopup(context, orientation);
    }

    public void addItem(int id, int titleRes) {
        popup.addItem(id, titleRes);
    }

    public void addItemWithIcon(int id, int titleRes, int iconRes) {
        popup.addItemWithIcon(id, titleRes, iconRes);
    }

    public void setItemListener(OnItemListener listener) {
        // The popup's own source argument is dropped and this menu is passed instead, along with
        // the id given to addItem.
        popup.setItemListener((source, id) -> listener.onItem(this, id));
    }

    public void setAnimationIndex(int index) {
        popup.setAnimationIndex(index);
    }

    public void showAt(View anchor) {
        popup.showAt(anchor);
    }
}
