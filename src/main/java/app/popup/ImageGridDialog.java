/*
 * Shows the channels of one named group from DataStore.getChannelGroups() in a GridView. Each cell
 * has an icon that toggles the channel's shown flag, and a label with thumbnail and title that
 * reports the channel to an OnItemSelectedListener and then closes the dialog. onCreate builds the
 * layout and adapter; show() then sizes the window and sets itemSize, which later getView calls
 * use for thumbnail bounds. Toggles are written straight into the group's ChannelItem objects,
 * while changed and confirmed record whether any toggle happened and whether OK closed the dialog.
 * onGridKey keeps a manual hover on the icon or the label of the selected cell, so D-pad left and
 * right can pick between them.
 */
package app.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;

import java.util.ArrayList;

public class ImageGridDialog extends Dialog {

    /**
     * Width in pixels of each thumbnail; the height is always itemSize * 0.57 truncated, so the
     * default 128 gives 128 x 72. show() replaces it from the screen size.
     */
    private int itemSize = 128;
    private String groupName;
    private GridView grid;
    private OnItemSelectedListener listener;
    private Drawable placeholder;
    private boolean changed;
    private boolean confirmed;
    private int selectedIndex;
    /**
     * focusedView is the icon or label of the selected cell that currently carries the hover
     * state; focusedId holds the id of the child hovered before the latest key-down, or -1 when
     * none was.
     */
    private View focusedView = null;
    private int focusedId = -1;
    private Context context;

    private class ItemAdapter extends BaseAdapter {

        /**
         * The group list from DataStore.getChannelGroups(), not copied here, so toggling a cell
         * changes the ChannelItem objects in that list directly.
         */
        ArrayList items;

        ItemAdapter(ArrayList list) {
            items = list;
        }

        private class ItemViewHolder {
            TextView label;
            ImageView icon;
        }

        @Override
        public final int getCount() {
            return items != null ? items.size() : -1;
        }

        @Override
        public final Object getItem(int pos) {
            return (items != null && pos < items.size()) ? items.get(pos) : null;
        }

        @Override
        public final long getItemId(int pos) {
            return pos;
        }

        /**
         * Flips the item's shown flag, redraws the clicked icon to match and records that the
         * dialog changed something.
         */
        private void toggleSelection(ChannelItem item, View view) {
            item.shown = !item.shown;
            ImageView iv = (ImageView) view;
            iv.setImageResource(item.shown ? R.drawable.ic_cast_checked : R.drawable.ic_cast_unchecked);
            changed = true;

            // contains() is a substring test, so any group name found inside the channel_grp_user
            // string counts, not only an exact match; for such combo items userDefined follows
            // shown.
            if (item.sourceType == ChannelItem.ListType.eCombo && context.getString(R.string.channel_grp_user).contains(item.getGroup())) {
                item.userDefined = item.shown;
            }
        }

        private void onItemClick(ChannelItem item, View view) {
            // return selected channel index/title to caller window, then dismiss itself
            if(listener != null)   listener.onItemSelected(view, item);
            // Dismisses whether or not a listener is set, so a label click always closes the
            // dialog after reporting.
            dismiss();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder;

            // A new cell is inflated only when there is no view to recycle, and its holder is kept
            // in the tag. The cell root is made neither focusable nor clickable, so focus and
            // clicks land on the icon and the label separately.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.popup_item_vert, parent, false);
                viewHolder = new ItemViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.icon);
                viewHolder.icon.setBackgroundResource(R.drawable.tv_list_selector);
                viewHolder.icon.setPadding(7, 7, 7, 7);
                viewHolder.label = convertView.findViewById(R.id.text1);
                viewHolder.label.setBackgroundResource(R.drawable.tv_list_selector);
                viewHolder.label.setTextColor(convertView.getResources().getColor(R.color.Dark));
                convertView.setTag(viewHolder);
                convertView.setFocusable(false);
                convertView.setClickable(false);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // getItem returns null for a position past the list end, and then the recycled view is
            // returned unchanged.
            final ChannelItem item = (ChannelItem) getItem(pos);
            if (item != null) {
                // A late image is put only on a label still showing its channel.
                viewHolder.label.setTag(item);

                viewHolder.icon.setImageResource(item.shown ? R.drawable.ic_cast_checked : R.drawable.ic_cast_unchecked);
                viewHolder.icon.setFocusable(true);
                viewHolder.icon.setOnClickListener(v -> toggleSelection(item, v));

                // Thumbnail source, in order: a bitmap the item already holds, scaled to itemSize
                // by itemSize * 0.57; otherwise, when online, the placeholder followed by a Glide
                // load of thumbnailUrl; with neither, the label's drawable is left as it was.
                if (item.thumbnail != null) {
                    Drawable drawable = new BitmapDrawable(context.getResources(),
                            Bitmap.createScaledBitmap(item.thumbnail, itemSize, (int)(itemSize * 0.57), false));
                    drawable.setBounds(0, 0, itemSize, (int) (itemSize * 0.57));
                    viewHolder.label.setCompoundDrawables(drawable, null, null, null);
                }

                else if (DataStore.isNetworkConnected(context)) {
                    // 异步读取频道图标
                    placeholder.setBounds(0, 0, itemSize, (int) (itemSize * 0.57));
                    // The one placeholder Drawable from onCreate serves every cell, and setBounds
                    // stretches its 128 x 72 bitmap to the current itemSize each time.
                    viewHolder.label.setCompoundDrawables(placeholder, null, null, null);

                    if(item.thumbnailUrl != null && item.thumbnailUrl.length() > 0) {
                        String url = item.thumbnailUrl;
                        // A URL holding the s%d template gets 64 written into it by String.format,
                        // for example .../s%d/a.jpg becomes .../s64/a.jpg.
                        if (url.contains("s%d")) url = String.format(url, Integer.valueOf(64));    // 默认大小
                        try {
                            // Glide loads asynchronously into a CustomTarget sized like the
                            // thumbnail; an exception while starting the request is swallowed, so
                            // the placeholder stays.
                            Glide.with(context).load(url)
                                    .placeholder(R.drawable.universal_placeholder_landscape)
                                    .into(new CustomTarget<Drawable>(itemSize, (int)(itemSize * 0.57)) {
                                        // Nothing is removed when Glide clears the request, so the
                                        // last drawable stays on the label.
                                        @Override
                                        public void onLoadCleared(Drawable placeholder) {
                                        }

                                        @Override
                                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                            setDrawable(resource, transition);
                                        }

                                        public void setDrawable(Drawable resource, Transition<? super Drawable> transition) {
                                            try {
                                                if (viewHolder.label.getTag() != item) return;
                                                resource.setBounds(0, 0, itemSize, (int)(itemSize * 0.57));
                                                viewHolder.label.setCompoundDrawables(resource, null, null, null);
                                            }
                                            catch (Exception ignored) {}
                                        }
                                    });
                        }
                        catch (Exception ignored) {}
                    }
                }
                // Padding, title and the label's click handler are set for every item, whichever
                // thumbnail branch ran.
                viewHolder.label.setCompoundDrawablePadding(6);
                viewHolder.label.setText(item.title);
                viewHolder.label.setFocusable(true);
                viewHolder.label.setOnClickListener(v -> onItemClick(item, v));
            }
            return convertView;
        }
    }

    private void onOkClicked(View view) {
        // close dialog
        GroupPopup.toggleGroup(context, groupName);
        // confirmed is set before dismiss() so anything reacting to the dismissal already sees
        // isConfirmed() return true.
        confirmed = true;
        dismiss();
    }

    /**
     * Moves the hover between the icon and the label of the selected cell. Returning true consumes
     * the key; returning false lets the GridView move its selection. In landscape with two
     * columns, with the left cell's label hovered, RIGHT down finds focusedId == text1, leaves no
     * hover and returns false, so the grid selects the right cell; RIGHT up then hovers that
     * cell's icon. From an icon, RIGHT down instead hovers the same cell's label and consumes the
     * key.
     */
    private boolean onGridKey(View view, int keyCode, KeyEvent event) {

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN: {
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {

                    // The hovered view itself is clicked, whichever key placed the hover.
                    if(focusedView != null && (focusedView.getId() == R.id.icon || focusedView.getId() == R.id.text1)) {
                        try {
                            focusedView.performClick();
                            return true;
                        }
                        catch (Exception rare) {
                            return false;
                        }
                    }
                    return false;
                }
                // Every other key-down clears the current hover first, so focusedId records which
                // child, if any, was hovered when the key was pressed.
                focusedId = -1;     // reset hover focus id
                try {
                    if(focusedView != null) {
                        focusedView.setHovered(false);
                        focusedId = focusedView.getId();
                        focusedView = null;
                    }
                }
                catch (Exception ignored) {}

                View selected = grid.getSelectedView();
                // LEFT moves the hover to the icon unless the icon was already hovered; in that
                // case no hover remains and the key falls through to the grid.
                if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if(focusedId != R.id.icon && selected != null) {
                        focusedView = selected.findViewById(R.id.icon);
                    }
                }
                else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focusedId != R.id.text1 && selected != null) {
                    focusedView = selected.findViewById(R.id.text1);
                }
                break;
            }
            // By key-up the grid may have selected a different cell, so the hover is rebuilt on
            // the cell now selected.
            case KeyEvent.ACTION_UP: {
                View selected = grid.getSelectedView();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // After the grid moved left away from an icon, the hover lands on the
                        // label of the cell it moved to.
                        if(selected != null && focusedView == null) {
                            focusedView = selected.findViewById(R.id.text1);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // UP and DOWN keep the same kind of child across rows, and fall back to
                        // the label when nothing was hovered before the key.
                        if(focusedId == R.id.icon || focusedId == R.id.text1) {
                            if(selected != null)    focusedView = selected.findViewById(focusedId);
                        }
                        else if(selected != null) {
                            focusedView = selected.findViewById(R.id.text1);
                        }
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if(selected != null && focusedView == null) {
                            focusedView = selected.findViewById(R.id.icon);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        // Whenever a child ends up hovered, the event is consumed so the GridView does not also
        // move its selection.
        try {
            if(focusedView != null) {
                focusedView.setHovered(true);
                return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }

    public ImageGridDialog(Context context, String grp) {
        super(context);
        if(grp == null) return;
        groupName = grp;
        this.context = context;
        changed = false;
        confirmed = false;
        selectedIndex = 0;
    }

    public boolean isConfirmed() { return confirmed; }

    public boolean isChanged() { return changed; }

    public interface OnItemSelectedListener {
        void onItemSelected(View view, ChannelItem item);
    }

    public void setListener(OnItemSelectedListener listener) { this.listener = listener; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list);
        grid = findViewById(R.id.list);
        if(grid == null)    return;
        findViewById(R.id.list_item).setVisibility(View.VISIBLE);
        TextView textView = findViewById(R.id.textView1);
        textView.setTextColor(context.getResources().getColor(R.color.Dark));
        // The title is the group name, a comma, then the picker_icons string.
        textView.setText(groupName + "," + context.getString(R.string.picker_icons));

        final Button okButton = findViewById(R.id.btn_close);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(v -> onOkClicked(v));
        grid.setVisibility(View.VISIBLE);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.universal_placeholder_landscape);
        // The placeholder bitmap is decoded and scaled to 128 x 72 once per onCreate and then
        // shared by all cells.
        placeholder = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, 128, 72, false));

        ArrayList list = (ArrayList) DataStore.getChannelGroups().get(groupName);
        // When the name is not a key in the group map, the dialog closes at once and gets no
        // adapter or key listener.
        if(list == null) {   dismiss();  return;}
        grid.setAdapter(new ItemAdapter(list));
        grid.setOnKeyListener((v, i, event) -> onGridKey(v, i, event));
    }

    @Override
    public void show() {
        // super.show() comes first because Dialog runs onCreate on the first show, and grid is
        // only found there.
        super.show();

        // Any failure while reading the display leaves the default window size and itemSize 128.
        try {
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if(wm != null) {
                wm.getDefaultDisplay().getMetrics(outMetrics);

                int w = outMetrics.widthPixels, h = outMetrics.heightPixels;
                int windowWidth, itemW;
                // For 1080 x 1920 portrait the window is 918 wide with one column and itemSize
                // 183, giving 183 x 104 thumbnails. For 1920 x 1080 landscape it is 1728 wide with
                // two columns and itemSize 216, giving 216 x 123.
                if(h > w) {
                    // Portrait mode
                    windowWidth = (int)(w * 0.85f);
                    grid.setNumColumns(1);
                    itemW = windowWidth / 5;
                } else {
                    // Landscape mode
                    windowWidth = (int)(w * 0.9f);
                    grid.setNumColumns(2);
                    itemW = windowWidth / 8;
                }
                itemSize = itemW;
                getWindow().setLayout(windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        catch (Exception ignored) {}
    }
}
