/*
 * Shows a popup window next to an anchor view, holding a row (orientation 0) or a column of items,
 * each with an optional icon and label, plus up and down arrows. addMenuItem inflates a view per
 * item, records the PopupItem and its view by id, and inserts the view into the tracks container
 * at insertIndex. showAt measures the content, picks a position that keeps the popup on screen,
 * points an arrow at the anchor's centre and picks an animation from animationIndex. A click
 * reports the item id to OnPopupItemClickListener, then closes the popup unless the item is
 * checked. dismissedByItem keeps the caller's dismiss listener from firing for those item closes.
 * context, windowManager, popupWindow and preShow come from BasePopup.
 */
package app.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldeto.taiwan_news_yt.R;

import java.util.HashMap;
import java.util.Map;

public class QuickActionPopup extends BasePopup implements PopupWindow.OnDismissListener {

    private ImageView arrowUp;
    private ImageView arrowDown;
    private LayoutInflater inflater;
    private OnPopupItemClickListener itemListener;
    private OnDismissListener dismissListener;
    /**
     * animationIndex selects the style in setArrowAnimation (default 5), and mode 0 means
     * horizontal layouts. insertIndex is the next child position in itemContainer. popupWidth
     * stays 0 until the first showAt measures it and is reused after that, so items added later do
     * not widen it.
     */
    private int animationIndex, mode, insertIndex, popupWidth;
    private ViewGroup itemContainer, contentContainer;
    private View contentView;
    /**
     * True only when onItemClicked caused the current dismiss; showAt clears it for each new
     * showing.
     */
    private boolean dismissedByItem;

    /**
     * A list of popup items
     */
    private Map itemsById = new HashMap();
    /**
     * Both maps are keyed by the boxed item id; adding an id twice replaces its PopupItem and view
     * here, while both views stay in itemContainer.
     */
    private Map viewsById = new HashMap();

    // orientation 0: horizontal item layout, otherwise vertical
    public QuickActionPopup(Context context, int orientation) {
        super(context);
        popupWidth = 0;
        mode = orientation;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateLayout(mode == 0 ? R.layout.popup_horiz : R.layout.popup_vert);
        animationIndex = 5;
    }

    @Override
    public void setOnDismissListener(final OnDismissListener listener) {
        // Registers this popup as the dismiss listener so onDismiss can filter, and keeps the
        // caller's listener to forward to.
        super.setOnDismissListener(this);
        this.dismissListener = listener;
    }

    public void addItem(int id, int titleId) {
        addItemWithCheck(id, titleId, false);
    }

    public void addItemWithCheck(int id, int titleId, boolean check) {
        addMenuItem(new PopupItem(id, context.getString(titleId), check));
    }

    public void addItemWithText(int groupId, int id, int titleId, String text) {
        addMenuItem(new PopupItem(id, text));
    }

    public void addItemWithIcon(int id, int titleId, int iconId) {
        addItemWithIconRes(id, titleId, iconId, false);
    }

    public void addItemWithIconRes(int id, int titleId, int iconId, boolean check) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconId);
        // The icon is decoded from the resource and scaled to a square whose side is the
        // menu_item_icon dimension in pixels.
        int size = context.getResources().getDimensionPixelSize(R.dimen.menu_item_icon);
        BitmapDrawable d = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, false));
        addMenuItem(new PopupItem(id, context.getString(titleId), d, check));
    }

    public void addItemByStringRes(int groupId, int id, int titleId, int stringRes) {
        addItemWithText(groupId, id, titleId, context.getString(stringRes));
    }

    public void addMenuItem(PopupItem popupItem) {
        String title = popupItem.getLabel();
        Drawable icon = popupItem.getIcon();

        // mode picks the horizontal or vertical item layout, matching the container layout chosen
        // in the constructor.
        View container = (mode == 0) ? inflater.inflate(R.layout.popup_item_horiz, null)
                : inflater.inflate(R.layout.popup_item_vert, null);
        ImageView img = container.findViewById(R.id.icon);
        TextView text = container.findViewById(R.id.text1);

        // A missing icon or label is hidden with GONE, so it takes no space in the item.
        if(icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if(title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        int id = popupItem.getId();
        itemsById.put(id, popupItem);
        viewsById.put(id, container);
        container.setOnClickListener(v -> onItemClicked(id, v));
        container.setBackgroundResource(R.drawable.popup_item_selector);
        container.setFocusable(true);
        container.setClickable(true);

        // The size check runs after the put, so a separator goes before every item but the first.
        // Three items give item, separator, item, separator, item, and insertIndex ends at 5. A
        // repeated id does not grow the map and gets no separator.
        if(mode == 0 && itemsById.size() > 1) {
            // add separator
            View v = inflater.inflate(R.layout.popup_sep_horiz, null);
            v.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
            v.setPadding(5, 0, 5, 0);
            itemContainer.addView(v, insertIndex);
            insertIndex++;
        }

        // insertIndex starts at 0 and only grows, so items are placed in call order ahead of any
        // children the tracks layout already has.
        itemContainer.addView(container, insertIndex);
        insertIndex++;
    }

    private void onItemClicked(int id, View v) {
        if(itemListener != null) {
            // The listener runs before any dismiss, so it can still read the popup and its items.
            itemListener.onItemClick(this, id);
        }
        if(!getMenuItem(id).isChecked()) {
            // keep list popup open if item isChecked
            dismissedByItem = true;
            dismiss();
        }
    }

    public PopupItem getMenuItem(int id) {
        return (PopupItem) itemsById.get(id);
    }

    @Override
    public void onDismiss() {
        // Only dismissals that did not come from an item click reach the caller's listener.
        if(!dismissedByItem && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public void setAnimationIndex(int index) {
        animationIndex = index;
    }

    public void setItemListener(OnPopupItemClickListener listener) {
        itemListener = listener;
    }

    public void inflateLayout(int resource) {
        // The constructor calls this before any item is added. Calling it again replaces
        // contentView and itemContainer, so items added earlier are not carried over.
        contentView = inflater.inflate(resource, null);
        itemContainer  = contentView.findViewById(R.id.tracks);
        arrowDown = contentView.findViewById(R.id.arrow_down);
        arrowUp = contentView.findViewById(R.id.arrow_up);
        contentContainer  = contentView.findViewById(R.id.content);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }

    /**
     * Everything runs inside one try, so any exception ends showAt silently without telling the
     * caller.
     */
    public void showAt(View anchor) {
        try {
            preShow();
            dismissedByItem = false;
            contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int popupHeight = contentView.getMeasuredHeight();

            if(popupWidth == 0) {
                popupWidth = contentView.getMeasuredWidth();
            }

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // adjust the width according to screen width if required.
            if(popupWidth > screenWidth) {
                // A popup wider than the screen is clamped to the screen width, and the content is
                // measured again.
                popupWidth = screenWidth;
                popupWindow.setWidth(popupWidth);
                contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            int xPos;
            int yPos;
            int arrowPos;

            if(anchor != null) {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);

                Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                        location[1] + anchor.getHeight());

                xPos = anchorRect.left;
                // On a 1080 wide screen with a 400 wide popup, an anchor at left 800 and 100 wide
                // overflows. So xPos = 800 - (400 - 100) = 500, and the arrow sits at 850 - 500 =
                // 350 from the popup's left edge.
                if(xPos + popupWidth > screenWidth) {
                    // the popup is bigger than the distance between the anchor and
                    // the right end of the screen
                    int offset = (popupWidth - anchor.getWidth());
                    xPos = xPos - offset;
                    if(xPos < 0) {    //if the copy hidden in the left screen
                        xPos = 0;
                    }
                } else {
                    // An anchor wider than the popup gets the popup centred under it; otherwise
                    // the popup starts at the anchor's left edge.
                    if(anchor.getWidth() > popupWidth) {
                        xPos = anchorRect.centerX() - (popupWidth / 2);
                    } else {
                        xPos = anchorRect.left;
                    }
                }
                arrowPos = anchorRect.centerX() - xPos;

                // The popup goes on the side with more room: above when the space over the anchor
                // exceeds the space under it.
                boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
                if(onTop) {
                    // If it is still too tall, it is pinned 15 px from the top and the content
                    // container is shortened to the anchor's top minus the anchor's height.
                    if(popupHeight > anchorRect.top) {
                        yPos = 15;
                        ViewGroup.LayoutParams l = contentContainer.getLayoutParams();
                        l.height = anchorRect.top - anchor.getHeight();
                    } else {
                        yPos = anchorRect.top - popupHeight;
                    }
                } else {
                    yPos = anchorRect.bottom;
                    // Below the anchor, the content container is capped at the remaining height
                    // down to the screen bottom.
                    if(popupHeight > screenHeight - anchorRect.bottom) {
                        ViewGroup.LayoutParams l = contentContainer.getLayoutParams();
                        l.height = screenHeight - anchorRect.bottom;
                    }
                }

                // A popup above the anchor uses the down arrow pointing at it; a popup below uses
                // the up arrow.
                int id = onTop ? R.id.arrow_down : R.id.arrow_up;
                positionArrow(id, arrowPos);
                setArrowAnimation(screenWidth, anchorRect.centerX(), onTop);
                popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
            } else {
                // Without an anchor, the arrow sits mid-popup and the window is shown with
                // Gravity.BOTTOM at offset 0,0.
                positionArrow(R.id.arrow_down, popupWidth/2);
                setArrowAnimation(screenWidth, popupWidth/2, true);
                popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
            }
        }
        catch (Exception ignored) {}
    }

    private void positionArrow(int arrowId, int arrowPos) {
        View arrow = (arrowId == R.id.arrow_up) ? arrowUp : arrowDown;
        View hideArrow = (arrowId == R.id.arrow_up) ? arrowDown : arrowUp;

        // Both arrows are placed using arrowUp's measured width. leftMargin puts the arrow's
        // centre at arrowPos, e.g. arrowPos 350 with a 30 px arrow gives margin 335.
        int arrowWidth = arrowUp.getMeasuredWidth();

        arrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrow.getLayoutParams();
        param.leftMargin = arrowPos - arrowWidth / 2;

        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    // set animation style
    private void setArrowAnimation(int screenWidth, int requestedXPos, boolean onTop) {
        // requestedXPos is the anchor centre in screen pixels, or popupWidth / 2 with no anchor.
        // Half the arrow width is taken off before case 5 compares it with screen quarters: centre
        // 850 with a 30 px arrow gives 835, which picks the Right styles on a 1080 screen.
        int arrowPos = requestedXPos - arrowUp.getMeasuredWidth()/2;

        switch(animationIndex) {
            // Cases 1 to 4 each fix one style family and choose only its up or down variant from
            // onTop.
            case 1:
                // at center of screen
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;
            case 2:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;
            case 3:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
            case 4:
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;
            case 5:
                // For screen width 1080, at most 270 gives the Left styles, 271 to 809 the Center
                // styles, and 810 or more the Right styles. Indices outside 1 to 5 leave the style
                // unchanged.
                if(arrowPos <= screenWidth/4) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if(arrowPos > screenWidth/4 && arrowPos < 3*(screenWidth/4)) {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                break;
        }
    }

    /**
     * Listener called when an item in popup is clicked.
     */
    public interface OnPopupItemClickListener {
        /**
         * id is the one given when the item was added, not a position.
         */
        void onItemClick(QuickActionPopup source, int id);
    }
}
