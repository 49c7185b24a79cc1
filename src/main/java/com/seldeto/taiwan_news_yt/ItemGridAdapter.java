/*
 * Backs a ListView in which every row is an ArrayList. An empty list is a section header whose
 * text is the group of the first channel in the next row, and a non-empty list holds up to columns
 * ChannelItems drawn as image cells. reload builds these rows from the favorites (unless hidden)
 * and then from the visible channel groups, and calls notifyDataSetChanged. A tap opens a channel
 * directly or, for combo sources, through a SourceSelector, and a long press opens a TagPopup. A
 * tap on a header opens an ImageGridDialog, whose choices go through the same tap path.
 * onScrolled, updateSelection, setHighlighted and clickHovered keep a selected row and cell, mark
 * that cell as hovered and can click it.
 */
package com.seldeto.taiwan_news_yt;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.popup.GroupPopup;
import app.popup.ImageGridDialog;
import app.popup.TagPopup;
import app.source.SourceSelector;
import app.source.StoredCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class ItemGridAdapter extends BaseAdapter {
    private Context context = null;
    private int columns = 3;
    private LayoutInflater inflater = null;
    private ArrayList items = null;
    private LinearLayout.LayoutParams itemParams;
    /**
     * Cell position within selectedRow; onScrolled clamps it to the length of that row.
     */
    int selectedIndex = 0;
    int selectedRow = 0;
    /**
     * The view onScrolled last marked as hovered: the image of a cell, or the TextView of a
     * header. clickHovered clicks it.
     */
    private View hoveredView = null;
    private StoredCache backupCache = null;
    /**
     * SourceSelector from the latest combo tap, kept so that closePopup can stop it.
     */
    private SourceSelector popup = null;
    private ImageGridDialog dialog = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        private void reloadGrid() {
            reload(columns);
        }

        @Override
        public void onClick(View v) {
            // Cleared on each tap, so closePopup never stops a selector left over from an earlier
            // tap.
            popup = null;
            ChannelItem channel = (ChannelItem)v.getTag(R.id.tag_channel);
            if (channel != null) {
                if (channel.sourceType == ChannelItem.ListType.eCombo) {
                    popup = new SourceSelector(context, channel.cookieIframe)
                            .setTitle(channel.title)
                            .setItem(channel)
                            .setListener(() -> reloadGrid());
                    popup.playWithChoice(channel.url);
                } else {
                    channel.openItem(context);
                }
            }
        }
    };

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        private void reloadGrid() {
            reload(columns);
        }

        @Override
        public boolean onLongClick(View view) {
            ChannelItem channel = (ChannelItem)view.getTag(R.id.tag_channel);
            if (channel == null) {
               return false;
            }
            // The popup rebuilds the grid through its callback.
            new TagPopup(context, channel, () -> reloadGrid()).show(view);
            // The long press is consumed, so the tap that ends it does not also open the channel.
            return true;
        }
    };

    @Override
    public ArrayList getItem(int position) {
        // A position past the end gives null. getView and onScrolled treat null as no row.
        if (position < items.size()) {
            return (ArrayList) items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Tags the view with the channel picked in the dialog and runs the normal tap handler, so a
     * combo channel still goes through a SourceSelector.
     */
    private void onTagSelected(View view, ChannelItem channel) {
        view.setTag(R.id.tag_channel, channel);
        clickListener.onClick(view);
    }

    /**
     * If the dialog reports a change, visibility is saved and the grid rebuilt. If it was only
     * confirmed, the grid is rebuilt without saving. Otherwise nothing happens.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        if (this.dialog.isChanged()) {
            DataStore.saveVisibility(context);
        } else if (!this.dialog.isConfirmed()) {
            return;
        }
        reload(columns);
    }

    private void showDialog(View view) {
        // Only one dialog is kept. An open one is dismissed before a new one is made, titled with
        // the tapped header's text.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new ImageGridDialog(context, ((TextView)view).getText().toString());
        dialog.setListener((v, c) -> onTagSelected(v, c));
        dialog.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        dialog.show();
    }

    /**
     * Returns the index of the header row whose next row starts with a channel of the given group,
     * or -1. Example: for rows [], [a,b], [], [c] with c in group "News", the loop checks index 0,
     * skips index 1, and returns 2 for "News".
     */
    int findSectionIndex(String section) {
        ArrayList itemList;
        int size = items.size();
        for (int itemIndex = 0; itemIndex < size; itemIndex ++) {
            itemList = (ArrayList) items.get(itemIndex);
            if (itemList.size() == 0) {
                if (itemIndex + 1 < size) {
                    itemList = (ArrayList) items.get(itemIndex + 1);
                    if (itemList != null && itemList.size() > 0) {
                        String group = ((ChannelItem)itemList.get(0)).getGroup();
                        if (group.equals(section)) {
                            return itemIndex;
                        }
                    }
                }
                // the row after a section header is skipped
                itemIndex ++;
            }
        }
        return -1;
    }

    /**
     * RTMP channels get no long-press listener, so they cannot open a TagPopup. The image is
     * loaded at the current cell size.
     */
    private void bindImage(ChannelItem item, ImageView oImage) {
        oImage.setPadding(9, 10, 9, 9);
        oImage.setTag(R.id.tag_channel, item);
        oImage.setOnClickListener(clickListener);
        if (item.sourceType == ChannelItem.ListType.eRtmp) {
            oImage.setOnLongClickListener(null);
        } else {
            oImage.setOnLongClickListener(longClickListener);
        }
        oImage.setLayoutParams(itemParams);
        AppUtils.loadChannelImage(context, item, oImage, itemParams.width, itemParams.height);
    }

    public void closePopup() {
        if (popup != null) {
            try {
                // Errors from stopping the selector are ignored.
                popup.stop();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Moves the selection by the given offsets. Row 0 is never selected, and moves that leave the
     * range from 1 to count are ignored. A move past the last row is pulled back onto it.
     */
    void onScrolled(ListView gridRows, int offsetSelectedIndex, int offsetSelectedRow) {
        // A row past the end gives null, so the row is moved again by the same offset, which puts
        // it outside the range and rejects the move.
        int index = selectedIndex + offsetSelectedIndex;
        int row = selectedRow + offsetSelectedRow;
        int max = getCount();
        if (row == max) {
            row = row - 1;
        }
        try {
            ArrayList currentRowList = getItem(row);
            if (currentRowList == null) {
                row = row + offsetSelectedRow;
            }

            if (row < max && row >= 1) {
                selectedRow = row;
                if (currentRowList == null) {
                    currentRowList = getItem(row);
                }
                if (currentRowList != null) {
                    int rowCount = currentRowList.size();
                    // Example: index 5 in a 3-cell row becomes 2. On a header row rowCount is 0,
                    // so index becomes -1 and selectedIndex then becomes 0.
                    index =  index >= rowCount ? rowCount - 1 : index;
                    selectedIndex = index < 0 ? 0 : index;
                }

                setHighlighted(false);
                hoveredView = null;
                // ListView children are only the visible rows, so the child index is counted from
                // the first visible position. A row that is off screen gets no highlight.
                View rowView = gridRows.getChildAt(selectedRow - gridRows.getFirstVisiblePosition());
                if (rowView != null && rowView instanceof LinearLayout) {
                    View child = ((LinearLayout) rowView).getChildAt(selectedIndex);
                    if (child != null) {
                        // A header row has its TextView as child 0, so that view is highlighted
                        // itself. A cell is an inflated layout, so its pkg_image view is used.
                        hoveredView = !(child instanceof TextView) ? child.findViewById(R.id.pkg_image) : child;
                        setHighlighted(true);
                    }
                }
            } else {
                return;
            }
        } catch (Exception ex) {
        }
        // Scrolls to the new row even if highlighting threw. A rejected move returns before this
        // point.
        updateSelection(gridRows, selectedRow);
    }

    /**
     * Clicks only while the view is still marked hovered, so after setHighlighted(false) nothing
     * fires.
     */
    void clickHovered() {
        try {
            if (hoveredView != null && hoveredView.isHovered()) {
                hoveredView.callOnClick();
            }
        } catch (Exception ex) {
        }
    }

    void updateSelection(ListView gridRows, int row) {
        selectedRow = row;
        AppUtils.scrollListTo(gridRows, row);
    }

    void setBackupCache(StoredCache cache) {
        backupCache = cache;
    }

    /**
     * Setting true always applies. Clearing only touches a view that is currently hovered.
     */
    void setHighlighted(boolean show) {
        try {
            if (hoveredView != null && (show || hoveredView.isHovered())) {
                hoveredView.setHovered(show);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one of three row views: an empty LinearLayout for a missing row, a vertical header
     * with a title and a one-pixel separator, or a horizontal row of inflated cells.
     */
    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        ArrayList currentRowList = getItem(index);
        // A missing row returns the recycled view as it is. If there is no recycled view and Play
        // Services are unavailable, it returns a new empty layout.
        if (currentRowList == null) {
            if (view != null) {
                return view;
            }
            if (!AppUtils.isPlayServicesAvailable(context)) {
                view = new LinearLayout(context);
                return view;
            }
        }
        // Recycled views are LinearLayouts created by this method, so they are cast and cleared
        // before reuse.
        boolean hasRowGiven = view != null;
        LinearLayout layout = null;
        if (!hasRowGiven) {
            view = new LinearLayout(context);
            layout = (LinearLayout) view;
        }
        else {
            layout = (LinearLayout) view;
            layout.removeAllViews();
        }

        ChannelItem channel;
        if (currentRowList.size() == 0) {
            // The header text comes from the group of the first channel in the following row. If
            // that row is missing or empty, the empty layout is returned.
            currentRowList = getItem(index + 1);
            channel = currentRowList != null && currentRowList.size() != 0 ?
                    (ChannelItem)currentRowList.get(0) : null;
            if (channel == null) {
                return view;
            }
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.NO_GRAVITY);

            TextView section = new TextView(context);
            section.setText(channel.getGroup());
            section.setTextSize(DataStore.ratio);
            section.setTextColor(0xFFFBFBFB);
            section.setShadowLayer(8, 0, 0, 0xFF000000);
            section.setPadding(20, 0, 0, 0);
            section.setBackgroundResource(R.drawable.border_title2);
            // The favorites header gets no menu icon and no click listener, so it cannot open the
            // dialog.
            if (!context.getString(R.string.favorites).equals(channel.getGroup())) {
                Drawable right = ContextCompat.getDrawable(context, R.drawable.baseline_more_vert_white_48);
                if (right != null) {
                    // The icon is drawn at half its minimum size.
                    right.setBounds(0, 0, right.getMinimumWidth() / 2,
                            right.getMinimumHeight() / 2);
                }
                section.setCompoundDrawables(null, null, right, null);
                section.setCompoundDrawablePadding(20);
                section.setGravity(Gravity.CENTER_VERTICAL);
                section.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                section.setOnClickListener((v) -> showDialog(v));
            }
            layout.addView(section);

            View separator = new View(context);
            separator.setBackgroundColor(0xFF797979);
            separator.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(separator);
            return view;
        }
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        // Each channel in the row becomes one inflated cell with a shadowed title and a bound
        // image.
        for (int i = 0, size = currentRowList.size(); i < size; i ++) {
            channel = (ChannelItem)currentRowList.get(i);
            View cell = inflater.inflate(R.layout.item_grid, parent, false);
            TextView title = cell.findViewById(R.id.pkg_title);
            title.setShadowLayer(5, 0, 0, 0xFF000000);
            title.setText(channel.title);
            bindImage(channel, cell.findViewById(R.id.pkg_image));
            layout.addView(cell);
        }
        return view;
    }

    void updateItemParams(int columns) {
        // Cells are cellWidth wide with a 3:4 height, e.g. 200 gives 200x150.
        itemParams = new LinearLayout.LayoutParams(DataStore.cellWidth, (int) (DataStore.cellWidth * 0.75f));
        // Margins shrink as columns grow: the side margin is 10 minus columns, at least 1, and the
        // vertical margin is half of that, at least 1. Example: 4 columns give 6 and 3, and 10
        // columns give 1 and 1. Cell size does not depend on columns.
        int sideMargin = 10 - columns;
        if (sideMargin < 1) {
            sideMargin = 1;
        }
        int margin = sideMargin / 2;
        if (margin < 1) {
            margin = 1;
        }
        itemParams.setMargins(sideMargin, margin, sideMargin, margin);
    }

    /**
     * Rebuilds every row. Hidden groups are stored as ":name:" entries in one string. Each section
     * is an empty header list followed by rows of up to columns channels. Example: with 3 columns,
     * 7 shown channels give a header and rows of 3, 3 and 1.
     */
    void reload(int columns) {
        this.columns = columns;
        items = new ArrayList<>();
        String hiddenGroups = GroupPopup.loadGroupSetting(AppUtils.getAppPreferences(context));
        if (hiddenGroups == null || !hiddenGroups.contains(":" + context.getString(R.string.favorites) + ":")) {
            LinkedHashMap<String, ChannelItem> favorites = DataStore.loadTopChannels(context);
            // Null favorites are skipped, but the header is added whenever the map is non-empty.
            if (favorites.size() > 0) {
                ArrayList<ChannelItem> currentRow = null;
                items.add(new ArrayList(1));
                Iterator it = favorites.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, ChannelItem> pair = (Map.Entry) it.next();
                    ChannelItem channel = pair.getValue();
                    if (channel != null) {
                        if (currentRow == null || currentRow.size() >= columns) {
                            currentRow = new ArrayList(columns);
                            items.add(currentRow);
                        }
                        currentRow.add(channel);
                    }
                }
            }
        }

        try {
            // Groups keep the map's order. A group gets a header only once it has a shown channel,
            // so a group with no shown channels adds no rows.
            LinkedHashMap<String, ArrayList<ChannelItem>> channels = DataStore.getChannelGroups();
            Iterator it = channels.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<ChannelItem>> pair = (Map.Entry) it.next();
                if (hiddenGroups != null && hiddenGroups.contains(":" + pair.getKey() + ":")) {
                    continue;
                }
                ArrayList<ChannelItem> list = pair.getValue();
                if (list != null && list.size() > 0) {
                    ArrayList<ChannelItem> currentRow = null;
                    boolean headerAdded = false;
                    for (ChannelItem channel : list) {
                        if (channel.shown) {
                            if (!headerAdded) {
                                headerAdded = true;
                                items.add(new ArrayList(1));
                            }
                            if (currentRow == null || currentRow.size() >= columns) {
                                currentRow = new ArrayList(columns);
                                items.add(currentRow);
                            }
                            currentRow.add(channel);
                        }
                    }
                }
            }
        } catch(Exception ex) {
        }
        // If loading the groups throws, the rows built so far are still shown. The refresh flag is
        // cleared either way.
        notifyDataSetChanged();
        MainActivity.needRefresh = false;
    }

    ItemGridAdapter(Context context, int columns) {
        this.context = context;
        this.columns = columns;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Item params must be set before reload, because getView and bindImage read their width
        // and height.
        AppUtils.loadAssetList(this.context);
        updateItemParams(this.columns);
        reload(this.columns);
    }

    @Override
    public int getCount()
    {
        return items.size();
    }
}
