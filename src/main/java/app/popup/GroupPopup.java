/*
 * Shows a popup grid of group names anchored to a view, with an arrow pointing at the anchor, and
 * keeps the user's chosen groups as a colon-delimited string in shared preferences. The
 * constructor inflates the layout and fills the grid, so the group list is read once per popup.
 * showBelow then sizes, places and animates the window. In multi-select mode each tap toggles the
 * name in the stored list and redraws its on/off icon. In single-select mode the grid lists only
 * names not already stored, and a tap dismisses the popup; in both modes the tapped name goes to
 * the listener.
 */
package app.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupPopup extends BasePopup {
    private GroupListener groupListener;
    private GridView gridView;
    private ImageView arrowTop;
    private ImageView arrowBottom;
    private LayoutInflater inflater;
    private boolean multiSelect = true;
    /**
     * Cached copy of the stored group string, read when the adapter is built and again after each
     * toggle; getView tests every cell's name against it.
     */
    private String selectedGroup;

    private Animation animation;
    /**
     * position is set to 4 in the constructor and nothing here changes it, so updateArrowStyle
     * only takes its screen-quarter branch; animate is set true, so showBelow runs the grid
     * animation.
     */
    private int position;
    private boolean animate;
    private int direction;

    public GroupPopup(Context context, String title, boolean multi) {
        super(context);
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        animation = AnimationUtils.loadAnimation(context, R.anim.overshoot);
        // Replaces the interpolator loaded from the resource, so the animation's progress follows
        // the overshoot curve.
        animation.setInterpolator(v -> GroupPopup.overshoot(v));
        multiSelect = multi;
        // initView reads multiSelect to filter the groups and set the grid's choice mode, so the
        // flag must be assigned before this call.
        initView(R.layout.view_group_popup, title);
        position = 4;
        animate = true;
        direction = 0;
    }

    public static interface GroupListener
    {
        /**
         * Called after every tap in both modes; in multi-select mode the stored list has already
         * been updated by then.
         */
        public void onGroupSelected(String group);
    }

    public void setListener(GroupListener lsnr)
    {
        this.groupListener = lsnr;
    }

    // Group names are stored as a colon-delimited list, e.g. ":a:b:".
    public static String loadGroupSetting(SharedPreferences settings) {
        // A missing key, as after toggleGroup removes it, yields the built-in default list.
        return settings.getString("showgrouop",
                ":\u7d9c\u5408:\u65b0\u77e5:\u6559\u80b2:\u5275\u4f5c:\u65e5\u97d3:\u7d93\u5178:\u7db2\u641c:");
    }

    /**
     * Inverted parabola: 0 maps to -0.01, the peak of 1.2 comes near 0.71, and 1 maps to about
     * 0.9975, so the grid grows past full size and settles back.
     */
    private static float overshoot(float value) {
        float x = value * 1.55f - 1.1f;
        return 1.2f - x * x;
    }

    /**
     * Chooses the window's enter/exit animation style from where the anchor's centre x falls;
     * onTop means the popup sits above the anchor, which flips each pair of styles.
     */
    private void updateArrowStyle(int screenWidth,
                                  int x,
                                  boolean onTop) {
        // Subtracts half the width of the arrow facing the anchor: x=540 with a 40 px arrow gives
        // 520.
        int arrowOffset = x - (onTop ? arrowBottom : arrowTop).getMeasuredWidth() / 2;
        switch (position) {
            case 1:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_CenterBottom : R.style.PopupAnimation_CenterTop);
                break;
            case 2:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_BottomRight : R.style.PopupAnimation_TopLeft);
                break;
            case 3:
                window.setAnimationStyle(
                        onTop ? R.style.PopupAnimation_CenterLeft : R.style.PopupAnimation_CenterRight);
                break;
            case 4:
                // On a 1080 px screen q=270: an offset up to 270 uses the centre style, 271 to 809
                // uses left/right, and 810 or more uses TopLeft on either side.
                int q = screenWidth / 4;
                if (arrowOffset <= q) {
                    window.setAnimationStyle(
                            onTop ? R.style.PopupAnimation_CenterBottom : R.style.PopupAnimation_CenterTop);
                } else if (arrowOffset > q && arrowOffset < 3 * q) {
                    window.setAnimationStyle(
                            onTop ? R.style.PopupAnimation_CenterLeft : R.style.PopupAnimation_CenterRight);
                } else {
                    window.setAnimationStyle(R.style.PopupAnimation_TopLeft);
                }
                break;
        }
    }

    private void initView(int layout, String title) {
        contentView = inflater.inflate(layout, null);
        gridView = contentView.findViewById(R.id.gridGroup);
        arrowTop = contentView.findViewById(R.id.arrow_top);
        arrowBottom = contentView.findViewById(R.id.arrow_bottom);
        // All grid setup is skipped when the layout has no grid view, leaving only the content
        // view.
        if (gridView != null) {
            if (title != null && title.length() > 0) {
                View headerContainer = contentView.findViewById(R.id.headerContainer);
                headerContainer.setVisibility(View.VISIBLE);
                TextView tvHeader = contentView.findViewById(R.id.tv_header);
                tvHeader.setTextColor(contentView.getResources().getColor(R.color.newsGrey));
                tvHeader.setText(title);
            }
            gridView.setVisibility(View.VISIBLE);
            // Favourites, when present, are inserted at index 0 so they take the grid's first
            // cell.
            ArrayList<String> groups = DataStore.getGroupNames(true);
            if (DataStore.hasFavorites(context)) {
                groups.add(0, context.getString(R.string.my_favorites));
            }
            // In single-select mode any name already in the stored list is dropped, so only groups
            // not yet chosen can be picked.
            if (!multiSelect) {
                String sgrp = loadGroupSetting(AppUtils.getAppPreferences(context));
                if (sgrp != null) {
                    Iterator<String> it = groups.iterator();
                    while (it.hasNext()) {
                        String name = it.next();
                        // Colons on both sides match whole entries only: "a" matches ":a:b:" but
                        // not ":ab:".
                        if (sgrp.contains(":"+ name +":")) it.remove();
                    }
                }
            }

            GroupAdapter adapter = new GroupAdapter(groups);
            gridView.setAdapter(adapter);
            // Multiple choice lets cells stay checked together, while single choice allows one.
            gridView.setChoiceMode(multiSelect ? GridView.CHOICE_MODE_MULTIPLE : GridView.CHOICE_MODE_SINGLE);
            gridView.setOnItemClickListener(itemClickListener);
        }
        this.setContentView(contentView);
    }

    /**
     * Shows the arrow on the anchor's side and places it by margins; the margin left centres it on
     * arrowOffset, so an offset of 300 with a 40 px arrow gives 280.
     */
    private void positionArrow(int where, int arrowOffset, int tipbarHeight) {
        ImageView arrow = (where == R.id.arrow_top) ? arrowTop : arrowBottom;
        ImageView arrow2 = (where == R.id.arrow_top) ? arrowBottom : arrowTop;

        arrow.setVisibility(View.VISIBLE);
        int marginLeft = arrowOffset - arrow.getMeasuredWidth() / 2;
        // A bottom arrow sits at the popup's lower edge: a 400 px popup with a 20 px arrow gives a
        // top margin of 380.
        int marginTop = where == R.id.arrow_top ? 0 : tipbarHeight - arrow.getMeasuredHeight();
        try {
            // New RelativeLayout params are built from the arrow's current ones so that only the
            // margins change; any exception leaves the arrow where the layout put it.
            ViewGroup.MarginLayoutParams arrowLayoutParams =
                    new RelativeLayout.LayoutParams(arrow.getLayoutParams());
            arrowLayoutParams.setMargins(marginLeft, marginTop, 0, 0);
            arrow.setLayoutParams(arrowLayoutParams);
        } catch (Exception e) {
            // do nothing
        }
        // INVISIBLE rather than GONE, so the unused arrow keeps its layout space.
        arrow2.setVisibility(View.INVISIBLE);
    }

    // Toggles name in the stored group list; returns true if it was present before.
    static boolean toggleGroup(Context context, String name)
    {
        SharedPreferences settings = AppUtils.getAppPreferences(context);

        boolean removed;
        String lastGroup = loadGroupSetting(settings);
        if (lastGroup != null && lastGroup.contains(":"+ name +":")) removed = true;
        else removed = false;

        // With ":a:b:" stored, toggling "a" gives ":b:" and returns true; toggling "c" gives
        // ":a:b:c:" and returns false.
        if (removed)
        {
            // Replacing ":a:" with one ":" keeps a delimiter on each side of the remaining
            // entries.
            if (lastGroup != null && lastGroup.contains(":"+ name +":"))
                lastGroup = lastGroup.replace(":"+ name +":", ":");
        }
        else
        {
            if (lastGroup == null)
                lastGroup = ":"+ name + ":";
            else if (!lastGroup.contains(":"+ name +":"))
                lastGroup = lastGroup + name + ":";
        }

        SharedPreferences.Editor editor = settings.edit();
        // A string of three characters or fewer, such as ":a:" or ":", removes the key, so the
        // next loadGroupSetting returns the default list again.
        if (lastGroup == null || lastGroup.length() <= 3) {
            editor.remove("showgrouop");
        } else {
            editor.putString("showgrouop", lastGroup);
        }
        // apply writes to disk in the background, but later reads from the same preferences object
        // already see the new value.
        editor.apply();
        return removed;
    }

    /**
     * Places the popup under the anchor, or over it when the space below is too small, then shows
     * it at absolute coordinates. An exception at any step is caught, and the popup is not shown.
     */
    public void showBelow(View anchor) {
        try {
            resetPopup();
            int[] loc = new int[2];
            anchor.getLocationOnScreen(loc);
            Rect rect = new Rect(loc[0], loc[1], loc[0] + anchor.getWidth(), loc[1] + anchor.getHeight());
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            contentView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
            int width;
            // Portrait gets 3 columns and landscape 4, and the column count is set before
            // measuring. The width is a fraction of the screen: 1080 px portrait gives 1026 in
            // multi-select and 864 in single-select.
            if (screenHeight > screenWidth) { width = (int) (screenWidth * (multiSelect ? 0.95f : 0.8f)); gridView.setNumColumns(3); }
            else { width = (int) (screenWidth * (multiSelect ? 0.9f : 0.7f)); gridView.setNumColumns(4); }
            window.setWidth(width);
            contentView.measure(0, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int height = contentView.getMeasuredHeight();
            int leftPos = 0;
            // Centres the popup, then aligns it with an anchor edge when the anchor's centre falls
            // outside it: width 1026 on 1080 gives leftPos 27, and an anchor centred at x=10 moves
            // it to the anchor's left edge.
            if (dm.widthPixels > width) {
                leftPos = (dm.widthPixels - width) / 2;
                if (rect.centerX() < leftPos)
                    leftPos = rect.left;
                else if (leftPos + width < rect.centerX())
                    leftPos = rect.right - width;
            }
            int yPos = rect.bottom;
            // The popup goes below when the height from the anchor's bottom to the screen bottom
            // fits it; otherwise its bottom meets the anchor's top.
            boolean onBottom = (screenHeight - yPos) >= height;
            if (!onBottom) {
                yPos = rect.top - height;
            }
            int resId = onBottom ? R.id.arrow_top : R.id.arrow_bottom;
            // The arrow offset is relative to the popup's left edge; the top arrow is used when
            // the popup is below the anchor.
            positionArrow(resId, rect.centerX() - leftPos, height);
            updateArrowStyle(dm.widthPixels, rect.centerX(), !onBottom);

            // When the anchor belongs to another context, any positive screen offset of its root
            // view is subtracted from the popup position.
            if (context != anchor.getContext()) {
                loc = new int[2];
                View rootView = anchor.getRootView();
                rootView.getLocationOnScreen(loc);
                if (loc[0] > 0) leftPos -= loc[0];
                if (loc[1] > 0) yPos -= loc[1];
            }

            window.showAtLocation(anchor, Gravity.NO_GRAVITY, leftPos, yPos);
            if (animate) {
                gridView.startAnimation(animation);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The cast relies on GroupAdapter making a TextView for every cell.
     */
    private GridView.OnItemClickListener itemClickListener = new GridView.OnItemClickListener() {
        public void onItemClick(AdapterView a, View v, int position, long id) {
            TextView tv = (TextView) v;
            String name = tv.getText().toString();
            if (multiSelect) {
                // removed is true when the name was already stored, meaning it has just been
                // removed, so the off icon is shown. selectedGroup is reloaded so recycled cells
                // draw the new state.
                boolean removed = toggleGroup(context, name);
                tv.setCompoundDrawablesWithIntrinsicBounds(removed ? R.drawable.panel_off : R.drawable.panel_on, 0, 0, 0);
                selectedGroup = loadGroupSetting(AppUtils.getAppPreferences(context));
            } else {
                // Single-select closes the popup before the listener is told.
                dismiss();
            }

            if (groupListener != null) groupListener.onGroupSelected(name);
        }
    };

    /**
     * Backs the grid with the given list of names; the constructor refreshes selectedGroup so the
     * first draw reflects the stored list.
     */
    private class GroupAdapter extends BaseAdapter {
        ArrayList items;
        GroupAdapter(ArrayList list) {
            items = list;
            selectedGroup = loadGroupSetting(AppUtils.getAppPreferences(context));
        }

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView holder;
            // New cells are plain TextViews styled once; recycled cells only get their text and
            // icon reset.
            if (convertView == null) {
                holder = new TextView(context);
                // setTextAppearance(int) exists only from API 23, so older versions use the
                // overload that takes a Context.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    holder.setTextAppearance(context, android.R.style.TextAppearance_Large);
                }
                else {
                    holder.setTextAppearance(android.R.style.TextAppearance_Large);
                }
                holder.setSingleLine();
                holder.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.setBackgroundResource(R.drawable.selectable_translucent);
                holder.setTextColor(holder.getResources().getColor(R.color.newsGrey));
                convertView = holder;
            } else {
                holder = (TextView)convertView;
            }

            String name = (String) items.get(position);
            holder.setText(name);
            // On/off icons are drawn only in multi-select mode, chosen by the whole-entry match
            // against selectedGroup.
            if (multiSelect) {
                holder.setCompoundDrawablesWithIntrinsicBounds(
                        (selectedGroup != null && selectedGroup.contains(":"+ name +":"))
                                ? R.drawable.panel_on : R.drawable.panel_off, 0, 0, 0);
                holder.setCompoundDrawablePadding(10);
            }
            return convertView;
        }
    }
}
