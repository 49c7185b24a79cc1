/*
 * Sets up a PopupWindow that wraps its content, has a transparent background and takes focus, so a
 * touch outside it closes it. Subclasses get the context, the window manager and three names for
 * the window itself, and preShow applies the display settings before showing.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A focusable popup window that closes on an outside touch; the base of the app's popups.
 */
public class BasePopup extends PopupWindow {
    protected Context context;
    /**
     * window and popupWindow both point at this popup, so subclass code can use any of the three
     * names for the same window.
     */
    protected PopupWindow window;
    protected PopupWindow popupWindow;
    protected View contentView;
    protected WindowManager windowManager;

    public BasePopup(Context context) {
        super(context);
        this.context = context;
        window = popupWindow = this;
        // Looked up once here, from the same context the popup was built with.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void preShow() {
        // The background is transparent, so only the content view's own drawing shows.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * Applies the preShow settings again, for a popup whose settings were changed after it was
     * shown.
     */
    protected void resetPopup() {
        preShow();
    }
}
