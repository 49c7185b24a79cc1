/*
 * Binds a list of video or feed items to list rows and routes taps on those rows to playback,
 * sharing, favorites, expand and collapse, and saving the item's channel. getView reuses rows
 * through a ViewHolder kept in the row tag. It tags each clickable child view with its position
 * under TAG_POSIT, so shared listener objects can find the item again through getItemAt. The
 * sourceType given at construction decides how dates are parsed, which icons appear, which URL is
 * shared and which player parameters are built. A single dialog field is shared by the item dialog
 * and the channel editor, and each path returns early while it is showing.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldeto.tv_player.YouTubeBmTvActivity;
import com.seldeto.ytplayer.YouTubeApiActivity;

import app.source.Duration;
import app.source.StoredCache;
import app.source.VideoLauncher;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class NewsListAdapter extends BaseAdapter {

    /**
     * getView calls onReachEnd each time the last row is bound, including rebinds of that same
     * row, so a listener that loads data must tolerate repeated calls.
     */
    interface LoadMoreListener { void onReachEnd(); }

    /**
     * Kept in the row's tag so a recycled row can be rebound without looking up its child views
     * again.
     */
    private class ViewHolder {
        TextView   titleView, durationView, dateView, descriptionView;
        ImageView  selectIcon, shareIcon, favoriteIcon, playlistIcon, overlayIcon;
        ImageView  thumbnailView;
        LinearLayout detailsLayout;
    }

    // row background resources
    private int[] lightBackgrounds = new int[] { R.drawable.item_bg_white_1, R.drawable.item_bg_white_2 };
    /**
     * Rows alternate between the two backgrounds of the current theme, chosen by position modulo
     * the array length.
     */
    private int[] darkBackgrounds  = new int[] { R.drawable.item_bg_black_1, R.drawable.item_bg_black_2 };

    /**
     * Besides inflating rows, the inflater is the source of the Context used by every click path,
     * dialog and Glide request here.
     */
    LayoutInflater inflater;
    /**
     * Its time zone is set to UTC in the constructor. parse(String) need not consume the whole
     * text, so trailing parts such as fractions of a second or a zone suffix are ignored.
     */
    private final SimpleDateFormat apiDateFormat   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    /**
     * Used for dates in the current year. dateFormat, with the year, is used for all other dates.
     * Both format in the default time zone.
     */
    private final SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault());
    private final SimpleDateFormat dateFormat      = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    /**
     * Captured once at construction, so the short and long date forms switch by the year the
     * adapter was created in.
     */
    private int   currentYear;
    /**
     * Sets the row thumbnail width. The height is three quarters of it, and the dialog scales
     * thumbnails to three times this width.
     */
    int   thumbnailWidth = 70;
    /**
     * When false, taps never open the item dialog, the dialog hides its native player button, and
     * each favorite toggle refreshes the whole list.
     */
    boolean showActions = true;
    ChannelItem.ListType sourceType = ChannelItem.ListType.eYoutube;

    /**
     * Holds the last dialog created, either the item dialog or the channel editor. Every path that
     * opens one checks isShowing first, and the dialog button handlers dismiss this field.
     */
    AlertDialog dialog      = null;
    /**
     * Stays null if the asset cannot be read. It is still wrapped as the Glide placeholder and
     * compared against item thumbnails.
     */
    Bitmap      placeholderBitmap = null;

    /**
     * Together with pendingSave, this saves one thumbnail URL for the group. The first row bound
     * with a thumbnail URL after markPendingSave stores it, and the flag is then cleared.
     */
    private String groupName     = null;
    private boolean pendingSave  = false;
    /**
     * Set after a favorite toggle or a channel save, and read by callers through isDataChanged.
     */
    private boolean dataChanged  = false;
    private boolean searchEnabled = false;
    /**
     * Decides whether tapping the title of a row with a description plays the item or toggles its
     * expansion.
     */
    private boolean clickToPlay  = true;

    /**
     * When set, records each played video ID or opened link, and rows whose ID or link it contains
     * get a red thumbnail background.
     */
    private StoredCache      history  = null;
    /**
     * Held by reference as given to the constructor or setItems. Changes made to that list show
     * after the next notifyDataSetChanged.
     */
    private List<VideoItem>  items    = null;
    LoadMoreListener loadMoreListener = null;

    @Override
    public int getCount() { return (items != null) ? items.size() : 0; }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list give null instead of throwing. Each listener
        // relies on this, through getItemAt, to ignore stale tags.
        return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) { return position; }

    VideoItem getItemAt(int position) { return (VideoItem) getItem(position); }

    void setClickToPlay(boolean value)                   { clickToPlay = value; }
    void setLoadMoreListener(LoadMoreListener listener)  { loadMoreListener = listener; }
    void setGroupName(String name)                       { groupName = name; }
    void setSearchEnabled(boolean value)                 { searchEnabled = value; }
    void hideActions()                                   { showActions = false; }
    void markPendingSave()                               { pendingSave = true; }
    void setHistory(StoredCache cache)                   { history = cache; }
    /**
     * Accepts a raw List whose elements are cast to VideoItem only when read, and redraws the list
     * at once.
     */
    void setItems(List list)                             { items = list; notifyDataSetChanged(); }

    /**
     * Simulates a tap on the thumbnail so it takes the same path as a user tap, but only for a row
     * view returned by getView whose thumbnail is visible.
     */
    void clickPlayIfVisible(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder != null && holder.thumbnailView.getVisibility() == View.VISIBLE)
            holder.thumbnailView.callOnClick();
    }

    /**
     * Null items are skipped. Passing refresh false lets the caller change several flags before a
     * single redraw.
     */
    void setAllExpanded(boolean expanded, boolean refresh) {
        if (items == null) return;
        for (VideoItem item : items)
            if (item != null) item.expanded = expanded;
        if (refresh) notifyDataSetChanged();
    }

    void setThumbnailWidth(int width) { thumbnailWidth = width; }
    boolean isDataChanged()           { return dataChanged; }

    /**
     * Flips one item's expansion and redraws the list. A missing or non-Integer position tag is
     * swallowed and nothing changes.
     */
    private void toggleExpanded(View view) {
        try {
            int position = (Integer) view.getTag(R.id.TAG_POSIT);
            VideoItem item = getItemAt(position);
            if (item != null) {
                item.expanded = !item.expanded;
                notifyDataSetChanged();
            }
        } catch (Exception e) { }
    }

    /**
     * The image comes from the passed drawable or, if that is null, from the item's own thumbnail.
     * Only items with a non-empty id get the icon tap and the play button, and the native player
     * button also needs showActions. Any exception, such as a null item, is swallowed and no
     * dialog is shown.
     */
    void showItemDialog(Context context, Drawable thumbDrawable, int position, VideoItem item) {
        try {
            // Guards against stacking a second dialog when two taps arrive before the first dialog
            // is dismissed.
            if (this.dialog != null && this.dialog.isShowing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View thumbnailView = View.inflate(context, R.layout.view_dialog_thumbnail, null);
            builder.setView(thumbnailView);

            boolean alreadySaved = (item.id != null && item.id.length() != 0);
            ImageView iconView = (ImageView) thumbnailView.findViewById(R.id.IDicon);
            if (iconView != null) {
                if (thumbDrawable != null) iconView.setImageDrawable(thumbDrawable);
                else if (item.thumbnail != null) iconView.setImageBitmap(item.thumbnail);
                if (alreadySaved) {
                    // A white background marks a video the history has already recorded.
                    if (history != null && history.containsEntry(item.getVideoId()))
                        iconView.setBackgroundResource(R.drawable.dialog_bg_white);
                    iconView.setOnClickListener(view -> onDialogPrimaryClick(item, position, view));
                }
            }

            Button playButton = (Button) thumbnailView.findViewById(R.id.IDbutton1);
            if (alreadySaved) {
                playButton.setVisibility(View.VISIBLE);
                playButton.setOnClickListener(view -> onDialogSecondaryClick(item, position, view));
            } else playButton.setVisibility(View.GONE);

            Button nativePlayerButton = (Button) thumbnailView.findViewById(R.id.IDbutton2);
            if (showActions && alreadySaved) {
                nativePlayerButton.setVisibility(View.VISIBLE);
                nativePlayerButton.setOnClickListener(view -> launchYoutubePlayer(context, position, item, view));
            } else nativePlayerButton.setVisibility(View.GONE);

            // Stored in the shared field before showing, so the button handlers can dismiss it and
            // other paths see it as showing.
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) { }
    }

    /**
     * The icon tap and the play button both dismiss the dialog and then play through playVideo,
     * which also records the history entry.
     */
    private void onDialogPrimaryClick(VideoItem item, int position, View unused) {
        this.dialog.dismiss();
        playVideo(item, position);
    }

    private void onDialogSecondaryClick(VideoItem item, int position, View unused) {
        this.dialog.dismiss();
        playVideo(item, position);
    }

    /**
     * play_method_int 0 selects YouTubeApiActivity; any other value selects YouTubeBmTvActivity.
     * The history records the video only on the fallback path, after the activity is not found.
     */
    private void launchYoutubePlayer(Context context, int position, VideoItem item, View unused) {
        // The dialog is dismissed before the launch, so it closes even if no player activity can
        // be started.
        this.dialog.dismiss();
        try {
            SharedPreferences prefs = AppUtils.getAppPreferences(context);
            int playMethod = prefs.getInt("play_method_int", 0);
            Class<?> activityClass = (playMethod == 0) ? YouTubeApiActivity.class : YouTubeBmTvActivity.class;
            Intent playIntent = new Intent(this.inflater.getContext(), activityClass);
            // ItemUrl carries the video ID, not a URL. ItemListId is added only when the list ID
            // is non-empty.
            playIntent.putExtra("conti", true);
            playIntent.putExtra("ItemIdx", position);
            playIntent.putExtra("ItemUrl", item.getVideoId());
            if (item.getListId() != null && item.getListId().length() > 0)
                playIntent.putExtra("ItemListId", item.getListId());
            playIntent.putExtra("allowToYoutubeApp", true);
            this.inflater.getContext().startActivity(playIntent);
        } catch (ActivityNotFoundException e) {
            // The fallback passes whether the source is live and the same position, so a playlist
            // can resume at this item.
            new VideoLauncher().launchYouTube(this.inflater.getContext(), item.getVideoId(),
                    item.getListId(), position, this.sourceType == ChannelItem.ListType.eLive, true);
            if (history != null) history.addEntry(item.getVideoId());
        }
    }

    /**
     * For Dailymotion sources the map holds only type and id. For all others it holds type
     * youtube, id and url, plus list and index when the list ID is not null. For example, a
     * playlist item at position 4 adds list and index "4", and a live source adds isLive "T". The
     * history records the video ID after every launch call.
     */
    void playVideo(VideoItem item, int position) {
        HashMap<String, String> playerParams = new HashMap<>();
        if (sourceType == ChannelItem.ListType.eDailymotion || sourceType == ChannelItem.ListType.eDMSearch) {
            playerParams.put("type", "dailymotion");
            playerParams.put("id", item.getVideoId());
        } else {
            playerParams.put("type", "youtube");
            playerParams.put("id",  item.getVideoId());
            playerParams.put("url", item.getVideoUrl());
            if (item.getListId() != null) {
                playerParams.put("list",  item.getListId());
                playerParams.put("index", String.valueOf(position));
            }
            if (sourceType == ChannelItem.ListType.eLive) playerParams.put("isLive", "T");
        }
        VideoLauncher launcher = new VideoLauncher();
        launcher.launchPlayer(this.inflater.getContext(), playerParams, item.getLaunchExtra());
        if (history != null) history.addEntry(item.getVideoId());
    }

    /**
     * From API 24 the mode flag is passed. Older systems use the single-argument form, which has
     * the same legacy parsing.
     */
    private Spanned toSpanned(String html) {
        return (Build.VERSION.SDK_INT >= 24)
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }

    /**
     * One listener serves every row. It finds its item through the TAG_POSIT tag on the tapped
     * view.
     */
    private View.OnClickListener toggleExpandListener = view -> toggleExpanded(view);

    // Save the item's channel to the user's channel list
    private View.OnClickListener addPlaylistListener = new View.OnClickListener() {
        // Copies the chosen group name from the picker into the group field of the channel editor.
        private static void setPickedText(EditText field, String[] groups, DialogInterface di, int which) {
            field.setText(groups[which]);
        }
        // Lists the group names from DataStore as a picker dialog. This dialog is not stored in
        // the shared dialog field, so it can open over the editor.
        private void showGroupPicker(EditText field, View view) {
            ArrayList<String> groups = DataStore.getGroupNames(false);
            String[] groupArray = groups.toArray(new String[groups.size()]);
            (new AlertDialog.Builder(inflater.getContext())).setItems(groupArray,
                    (di, which) -> setPickedText(field, groupArray, di, which))
                    .create().show();
        }
        // The group always comes from the field. The title is replaced only when the trimmed
        // custom title is non-empty. The channel is merged, dataChanged is set, the user channels
        // are saved, and then the dialog is dismissed.
        private void saveChannel(ChannelItem item, EditText groupField, EditText titleField, DialogInterface di, int which) {
            item.setGroup(groupField.getText().toString());
            String customTitle = titleField.getText().toString().trim();
            if (customTitle.length() > 0) item.title = customTitle;
            DataStore.mergeChannel(item, true);
            dataChanged = true;
            DataStore.saveUserChannels(inflater.getContext());
            AppUtils.showToast(inflater.getContext(), inflater.getContext().getString(R.string.st_msg_channel_saved));
            di.dismiss();
        }
        private static void cancelDialog(DialogInterface di, int which) { di.cancel(); }
        // Receives the result of the YoutubeTask. If showForm is false, it only shows a failure
        // toast. If the channel is already stored, the dialog shows its group and title with just
        // a cancel button. Otherwise it builds a form to add it with a save button.
        private void showChannelEditor(boolean showForm, String channelName, String youtubeId, String coverUrl) {
            if (!showForm) {
                AppUtils.showToast(inflater.getContext(), inflater.getContext().getString(R.string.st_msg_youtube_fail));
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
            // a return from Settings empties the groups: the check and the save work on the loaded channels
            DataStore.loadChannels(inflater.getContext(), false, null);
            // Looks up the channel after the reload, so a channel saved from another screen is
            // reported as existing instead of being added twice.
            ChannelItem existing = DataStore.findYoutubeChannel(youtubeId);
            if (existing != null) {
                builder.setMessage(inflater.getContext().getString(R.string.st_msg_channel_exists) + "\n" +
                        inflater.getContext().getString(R.string.st_lbl_group)   + existing.getGroup() + "\n" +
                        inflater.getContext().getString(R.string.st_lbl_channel) + ":" + existing.title);
            } else {
                ChannelItem newChannel = new ChannelItem(channelName, youtubeId, null, coverUrl, "true");
                newChannel.sourceType = ChannelItem.ListType.eYoutube;

                LinearLayout formLayout = new LinearLayout(inflater.getContext());
                formLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout groupRow = new LinearLayout(inflater.getContext());
                groupRow.setOrientation(LinearLayout.HORIZONTAL);
                groupRow.setGravity(Gravity.CENTER_VERTICAL);

                TextView groupLabel = new TextView(inflater.getContext());
                groupLabel.setText(R.string.st_lbl_group);
                groupLabel.setTextColor(Color.WHITE);
                groupRow.addView(groupLabel);

                EditText groupField = new EditText(inflater.getContext());
                groupField.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                groupField.clearFocus();
                // Requires the adapter's context to be an Activity, since the cast throws
                // otherwise. The group field starts with the activity's ItemGroup extra, which can
                // be null.
                Intent activityIntent = ((Activity) inflater.getContext()).getIntent();
                groupField.setText(activityIntent.getStringExtra("ItemGroup"));
                groupRow.addView(groupField);

                TextView pickGroupButton = new TextView(inflater.getContext());
                LinearLayout.LayoutParams pickParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins given directly to LayoutParams are in pixels, so their visual size
                // depends on the screen density.
                pickParams.setMargins(40, 0, 10, 0);
                pickGroupButton.setLayoutParams(pickParams);
                pickGroupButton.setTextColor(Color.BLUE);
                pickGroupButton.setText(R.string.st_btn_pick_group);
                pickGroupButton.setBackgroundResource(R.drawable.paint_button_red);
                pickGroupButton.setOnClickListener(view -> showGroupPicker(groupField, view));
                groupRow.addView(pickGroupButton);
                formLayout.addView(groupRow);

                TextView titleLabel = new TextView(inflater.getContext());
                titleLabel.setText(R.string.lbl_title);
                titleLabel.setTextColor(Color.WHITE);
                formLayout.addView(titleLabel);

                EditText titleField = new EditText(inflater.getContext());
                titleField.setText(channelName);
                formLayout.addView(titleField);

                builder.setView(formLayout);
                // The save handler captures the new channel and both fields, so it reads whatever
                // the user typed when save is pressed.
                builder.setPositiveButton(R.string.st_btn_save,
                        (di, which) -> saveChannel(newChannel, groupField, titleField, di, which));
            }
            // Added in both branches, so the exists message and the add form can each be closed
            // with cancel.
            builder.setNegativeButton(R.string.act_btn_cancel,
                    (di, which) -> cancelDialog(di, which));
            // Stored in the shared field, so the guard at the start of onClick and showItemDialog
            // keeps another dialog from opening over the editor.
            dialog = builder.create();
            dialog.show();
        }
        @Override
        public void onClick(View view) {
            // Checked before the lookup, so repeated taps while a dialog is open do not start more
            // channel lookups.
            if (dialog != null && dialog.isShowing()) return;
            try {
                int position = (Integer) view.getTag(R.id.TAG_POSIT);
                VideoItem item = getItemAt(position);
                // The task gets the item's video ID and a callback that passes its four results on
                // to showChannelEditor.
                if (item != null)
                    new YoutubeTask(ChannelItem.ListType.eYtVideos, false,
                            (showForm, chanName, yid, cover) -> showChannelEditor(showForm, chanName, yid, cover),
                            item.getVideoId());
            } catch (Exception e) { }
        }
    };

    // Favorite toggle
    private View.OnClickListener favoriteListener = new View.OnClickListener() {
        // The new state is the opposite of what DataStore reports now. The icon is changed at
        // once, and the list is redrawn only when actions are hidden. Both dataChanged and
        // MainActivity.needRefresh are set so callers can reload.
        @Override public void onClick(View view) {
            try {
                int position = (Integer) view.getTag(R.id.TAG_POSIT);
                VideoItem item = getItemAt(position);
                if (item == null) return;
                boolean nowFav = !DataStore.isFavorite(inflater.getContext(), item.id);
                ((ImageView) view).setImageResource(nowFav ? R.drawable.ic_panorama_fish_eye_black_24dp : R.drawable.ic_fiber_manual_record_black_24dp);
                if (nowFav) DataStore.addFavorite(inflater.getContext(), item);
                else        DataStore.removeFavorite(inflater.getContext(), item);
                if (!showActions) notifyDataSetChanged();
                dataChanged = true;
                MainActivity.needRefresh = true;
            } catch (Exception e) { }
        }
    };

    // Share item
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            try {
                int position = (Integer) view.getTag(R.id.TAG_POSIT);
                // getView sets this flag to false on the share icon and true on the overlay icon.
                // A view without it throws here, and the share is silently skipped.
                boolean shareDescription = (Boolean) view.getTag(R.id.TAG_FOR_H);
                VideoItem item = getItemAt(position);
                if (item == null) return;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                if (item.title != null) shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.title);
                String shareText = inflater.getContext().getString(R.string.cmd_share_subject);
                // The description, or else the title, is placed above the share subject string,
                // and then a URL is appended. For example, with the flag false and title T, the
                // text is T, a newline, the subject, then the URL.
                if (shareDescription && item.description != null)
                    shareText = item.description + "\n" + shareText;
                else if (item.title != null)
                    shareText = item.title + "\n" + shareText;
                // Only these four sources share the video URL. Every other source, including
                // YouTube search and Dailymotion, shares the item's link.
                shareText += ((sourceType == ChannelItem.ListType.eYoutube)
                        || (sourceType == ChannelItem.ListType.eYtListItems)
                        || (sourceType == ChannelItem.ListType.eYtVideos)
                        || (sourceType == ChannelItem.ListType.eLive)) ? item.getVideoUrl() : item.getLink();
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                inflater.getContext().startActivity(shareIntent);
            } catch (Exception e) { }
        }
    };

    /**
     * One handler serves every row. It overwrites its position and video fields on each tap, so a
     * late image load opens the dialog for the most recent tap.
     */
    private View.OnClickListener openItemListener  = new ItemClickHandler(this);

    // Open in WebView
    private View.OnClickListener webOpenListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            try {
                int position = (Integer) view.getTag(R.id.TAG_POSIT);
                VideoItem item = getItemAt(position);
                // Does nothing when offline. The history records the link, not a video ID.
                if (item != null && DataStore.isNetworkConnected(inflater.getContext())) {
                    Intent webIntent = new Intent(inflater.getContext(), to_web_activity.class);
                    webIntent.putExtra("url", item.getLink());
                    inflater.getContext().startActivity(webIntent);
                    if (history != null) history.addEntry(item.getLink());
                }
            } catch (Exception e) { }
        }
    };

    /**
     * The list is stored as given. If the placeholder asset cannot be opened, the IOException is
     * ignored and placeholderBitmap stays null. API dates are then parsed as UTC.
     */
    NewsListAdapter(Context context, List list, int thumbWidth, ChannelItem.ListType type) {
        inflater       = LayoutInflater.from(context);
        items          = list;
        thumbnailWidth = thumbWidth;
        sourceType     = type;
        currentYear    = Calendar.getInstance().get(Calendar.YEAR);
        try { placeholderBitmap = BitmapFactory.decodeStream(context.getAssets().open("nopicture.png")); }
        catch (IOException e) { }
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position); // return value is not used
        ViewHolder holder;
        View resultView;
        // A new row is inflated and its child views are cached in a ViewHolder. A recycled row
        // reuses the holder from its tag, so every visibility and listener below must be set again
        // for each item.
        if (convertView == null) {
            resultView = inflater.inflate(R.layout.item_channel_newslist, parent, false);
            holder = new ViewHolder();
            holder.titleView       = resultView.findViewById(R.id.IDyc_title);
            holder.durationView    = resultView.findViewById(R.id.IDyc_durat);
            holder.dateView        = resultView.findViewById(R.id.IDyc_date);
            holder.descriptionView = resultView.findViewById(R.id.IDyc_desc);
            holder.selectIcon      = resultView.findViewById(R.id.IDitem_chkbox);
            holder.shareIcon       = resultView.findViewById(R.id.IDitem_share);
            holder.favoriteIcon    = resultView.findViewById(R.id.IDitem_mark);
            holder.playlistIcon    = resultView.findViewById(R.id.IDitem_playlist);
            holder.overlayIcon     = resultView.findViewById(R.id.IDitem_icon);
            // Set only when the row is created. The share section later sets the overlay
            // visibility again on every bind.
            if (AppUtils.simpleMode) holder.overlayIcon.setVisibility(View.GONE);
            holder.thumbnailView   = resultView.findViewById(R.id.IDyc_thumbn);
            holder.detailsLayout   = resultView.findViewById(R.id.IDitem_detail);
            // The row itself gets no click handling. Each child view receives its own listener
            // below.
            resultView.setFocusable(false);
            resultView.setClickable(false);
            resultView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            resultView = convertView;
        }
        if (items != null && items.size() > position) {
            VideoItem item = getItemAt(position);
            if (item != null) {
                // Fires on every bind of the last row, not once per list end.
                if (position == items.size() - 1 && loadMoreListener != null)
                    loadMoreListener.onReachEnd();

                // Title
                if (item.title == null || item.title.length() == 0) {
                    // A row without a title also hides its select, share and favorite icons. The
                    // description branch may show the share or favorite icon again.
                    holder.titleView.setVisibility(View.GONE);
                    holder.selectIcon.setVisibility(View.GONE);
                    holder.shareIcon.setVisibility(View.GONE);
                    holder.favoriteIcon.setVisibility(View.GONE);
                } else {
                    holder.titleView.setVisibility(View.VISIBLE);
                    // The literal title BLOCKED is shown as a gray no-video message instead of the
                    // title text.
                    if (item.title.equals("BLOCKED")) {
                        holder.titleView.setTextColor(Color.GRAY);
                        holder.titleView.setText(R.string.st_msg_no_video);
                    } else {
                        holder.titleView.setTextColor(AppUtils.darkTheme ? Color.WHITE : Color.BLACK);
                        holder.titleView.setText(toSpanned(item.title));
                    }
                    // DataStore.ratio is used directly as the title size, and the description uses
                    // 0.9 of it.
                    holder.titleView.setTextSize(DataStore.ratio);
                    // In simple mode and on RSS and Dailymotion sources, no favorite selector is
                    // shown. Otherwise an item without an id gets INVISIBLE, which keeps the
                    // icon's space in the layout.
                    if (AppUtils.simpleMode || sourceType == ChannelItem.ListType.eRss
                            || sourceType == ChannelItem.ListType.eDailymotion
                            || sourceType == ChannelItem.ListType.eDMSearch) {
                        holder.selectIcon.setVisibility(View.GONE);
                    } else {
                        holder.selectIcon.setVisibility(item.id != null ? View.VISIBLE : View.INVISIBLE);
                        if (item.id != null)
                            holder.selectIcon.setImageResource(DataStore.isFavorite(inflater.getContext(), item.id)
                                    ? R.drawable.ic_panorama_fish_eye_black_24dp
                                    : R.drawable.ic_fiber_manual_record_black_24dp);
                    }
                }

                // Duration
                String durationString = null;
                if (item.getDuration() != null && item.getDuration().length() > 0) {
                    durationString = inflater.getContext().getString(R.string.st_length) + ":";
                    try {
                        // Builds the length text from the non-zero parts only. For 1 hour, 0
                        // minutes and 5 seconds, the result is the length label, then 1 with the
                        // hour suffix, then 5 with the second suffix. An all-zero duration
                        // replaces the whole text with the live label, and a parse failure appends
                        // the raw string.
                        Duration duration = new Duration(item.getDuration());
                        if (duration.getHours() == 0 && duration.getMinutes() == 0
                                && duration.getSeconds() == 0) {
                            durationString = inflater.getContext().getString(R.string.st_live);
                        } else {
                            if (duration.getHours()   > 0) durationString += duration.getHours()   + inflater.getContext().getString(R.string.t_suffix_hour);
                            if (duration.getMinutes() > 0) durationString += duration.getMinutes() + inflater.getContext().getString(R.string.t_suffix_min);
                            if ((int) duration.getSeconds() > 0) durationString += (int) duration.getSeconds() + inflater.getContext().getString(R.string.t_suffix_sec);
                        }
                    } catch (Exception e) { durationString += item.getDuration(); }
                }
                // No duration or an empty one hides the view. When shown, a tap on it opens the
                // item through the shared click handler.
                if (durationString == null || durationString.length() == 0) {
                    holder.durationView.setVisibility(View.GONE);
                } else {
                    holder.durationView.setVisibility(View.VISIBLE);
                    holder.durationView.setTextColor(AppUtils.darkTheme ? Color.LTGRAY : Color.DKGRAY);
                    holder.durationView.setText(durationString);
                    holder.durationView.setTag(R.id.TAG_POSIT, position);
                    holder.durationView.setOnClickListener(openItemListener);
                }

                // Date
                if (item.date == null || item.date.length() == 0) {
                    holder.dateView.setVisibility(View.GONE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setTextColor(AppUtils.darkTheme ? Color.LTGRAY : Color.DKGRAY);
                    String dateString = inflater.getContext().getString(R.string.st_published) + ":";
                    try {
                        // Dailymotion dates are epoch seconds and are multiplied by 1000 to get
                        // milliseconds, so 1000 becomes 1,000,000 ms. Other sources are parsed
                        // with the UTC API format.
                        Date date = (sourceType == ChannelItem.ListType.eDailymotion || sourceType == ChannelItem.ListType.eDMSearch)
                                ? new Date(Long.valueOf(item.date) * 1000L)
                                : apiDateFormat.parse(item.date);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        // Dates in the year the adapter was created show as month, day and time.
                        // All other dates show year, month and day.
                        dateString += (cal.get(Calendar.YEAR) == currentYear)
                                ? shortDateFormat.format(date) : dateFormat.format(date);
                    } catch (ParseException e) { dateString += item.date; }
                    holder.dateView.setText(dateString);
                }

                // Description and playlist button
                if (item.description == null || item.description.length() == 0) {
                    // Without a description, the details are hidden and a title tap opens the
                    // item. The date and favorite listeners are cleared because a recycled row may
                    // still carry the expand toggle.
                    holder.detailsLayout.setVisibility(View.GONE);
                    holder.favoriteIcon.setVisibility(View.GONE);
                    if (!AppUtils.simpleMode && item.title != null && item.title.length() > 0)
                        holder.shareIcon.setVisibility(View.VISIBLE);
                    holder.titleView.setTag(R.id.TAG_POSIT, position);
                    holder.titleView.setOnClickListener(openItemListener);
                    holder.dateView.setOnClickListener(null);
                    holder.favoriteIcon.setOnClickListener(null);
                } else {
                    // Description text is bound while the item is expanded, or when it has no
                    // title, since the details then always show.
                    if (item.expanded || item.title == null || item.title.length() == 0) {
                        holder.descriptionView.setTextColor(AppUtils.darkTheme ? Color.WHITE : Color.BLACK);
                        holder.descriptionView.setText(toSpanned(item.description));
                        holder.descriptionView.setTextSize(DataStore.ratio * 0.9f);
                        // The add-to-channel icon appears only when search is enabled or on
                        // YouTube search and video sources, and only while the description is
                        // bound.
                        if (!searchEnabled && sourceType != ChannelItem.ListType.eYtSearch
                                && sourceType != ChannelItem.ListType.eYtVideos) {
                            holder.playlistIcon.setVisibility(View.GONE);
                        } else {
                            holder.playlistIcon.setVisibility(View.VISIBLE);
                            holder.playlistIcon.setTag(R.id.TAG_POSIT, position);
                            holder.playlistIcon.setOnClickListener(addPlaylistListener);
                        }
                    }
                    if (item.title == null || item.title.length() == 0) {
                        // With no title, the details are always visible, and the title, date and
                        // favorite views get no new listeners here.
                        holder.detailsLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.detailsLayout.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
                        holder.shareIcon.setVisibility(View.GONE);
                        // In this branch the favorite icon works as an expand indicator. It shows
                        // a grey open or filled circle and toggles expansion instead of changing
                        // favorites.
                        holder.favoriteIcon.setVisibility(AppUtils.simpleMode ? View.GONE : View.VISIBLE);
                        holder.favoriteIcon.setImageResource(item.expanded
                                ? R.drawable.ic_panorama_fish_eye_grey_24dp
                                : R.drawable.ic_fiber_manual_record_grey_24dp);
                        holder.titleView.setTag(R.id.TAG_POSIT, position);
                        // When clickToPlay is on, a title tap plays the item. The date, the
                        // indicator and the description always toggle expansion.
                        holder.titleView.setOnClickListener(clickToPlay ? openItemListener : toggleExpandListener);
                        holder.dateView.setTag(R.id.TAG_POSIT, position);
                        holder.dateView.setOnClickListener(toggleExpandListener);
                        holder.favoriteIcon.setTag(R.id.TAG_POSIT, position);
                        holder.favoriteIcon.setOnClickListener(toggleExpandListener);
                        holder.descriptionView.setTag(R.id.TAG_POSIT, position);
                        holder.descriptionView.setOnClickListener(toggleExpandListener);
                    }
                }

                // The select icon carries the real favorite toggle, and only while visible, so a
                // hidden icon keeps no fresh tag.
                if (holder.selectIcon.getVisibility() == View.VISIBLE) {
                    holder.selectIcon.setTag(R.id.TAG_POSIT, position);
                    holder.selectIcon.setOnClickListener(favoriteListener);
                }

                // Share icons
                if ((sourceType == ChannelItem.ListType.eYoutube
                        || sourceType == ChannelItem.ListType.eYtListItems
                        || sourceType == ChannelItem.ListType.eYtVideos) && item.isVideo()
                        || (sourceType == ChannelItem.ListType.eRss && item.hasLink())) {
                    holder.overlayIcon.setVisibility(AppUtils.simpleMode ? View.GONE : View.VISIBLE);
                    if (holder.shareIcon.getVisibility() == View.VISIBLE) {
                        holder.shareIcon.setTag(R.id.TAG_POSIT,  position);
                        // The share icon shares the title and the overlay icon shares the
                        // description, as chosen by the TAG_FOR_H flag that shareListener reads.
                        holder.shareIcon.setTag(R.id.TAG_FOR_H, false);
                        holder.shareIcon.setOnClickListener(shareListener);
                    }
                    if (holder.overlayIcon.getVisibility() == View.VISIBLE) {
                        holder.overlayIcon.setTag(R.id.TAG_POSIT,  position);
                        holder.overlayIcon.setTag(R.id.TAG_FOR_H, true);
                        holder.overlayIcon.setOnClickListener(shareListener);
                    }
                } else {
                    // Share icons are hidden on all other sources, whatever the title and
                    // description branches set earlier.
                    holder.shareIcon.setVisibility(View.GONE);
                    holder.overlayIcon.setVisibility(View.GONE);
                }

                // Thumbnail
                // A load still pending for the row's earlier item is cancelled, so it cannot
                // replace this item's picture.
                try { Glide.with(inflater.getContext()).clear(holder.thumbnailView); } catch (Exception e) { }
                // The order is: an in-memory bitmap, then a URL loaded by Glide, then a list icon
                // for Dailymotion videos, then an RSS icon that opens the link. Rows matching none
                // hide the thumbnail.
                if (item.thumbnail != null) {
                    holder.thumbnailView.getLayoutParams().width  = thumbnailWidth;
                    // The height is three quarters of the width, truncated, so a width of 70 gives
                    // (int)52.5 = 52.
                    holder.thumbnailView.getLayoutParams().height = (int)(thumbnailWidth * 0.75);
                    holder.thumbnailView.setImageBitmap(item.thumbnail);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.thumbnailView.setTag(R.id.TAG_POSIT, position);
                    holder.thumbnailView.setOnClickListener(openItemListener);
                } else if (item.thumbnailUrl != null) {
                    holder.thumbnailView.getLayoutParams().width  = thumbnailWidth;
                    holder.thumbnailView.getLayoutParams().height = (int)(thumbnailWidth * 0.75);
                    // The list icon is set first, and Glide then shows the placeholder until the
                    // loaded picture replaces it.
                    holder.thumbnailView.setImageResource(R.drawable.ic_view_list_black_24dp);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.thumbnailView.setTag(R.id.TAG_POSIT, position);
                    holder.thumbnailView.setOnClickListener(openItemListener);
                    // Saves only the first thumbnail URL bound after markPendingSave, and only
                    // when a group name is set. The flag is cleared, so later rows do not save
                    // again.
                    if (pendingSave && groupName != null) {
                        AppUtils.savePictureUrl(inflater.getContext(), groupName, item.thumbnailUrl);
                        pendingSave = false;
                    }
                    try {
                        Glide.with(inflater.getContext())
                                .load(item.thumbnailUrl)
                                .placeholder(new BitmapDrawable(inflater.getContext().getResources(), placeholderBitmap))
                                .into(holder.thumbnailView);
                    } catch (Exception e) { }
                } else if ((sourceType == ChannelItem.ListType.eDailymotion
                        || sourceType == ChannelItem.ListType.eDMSearch) && item.isVideo()) {
                    holder.thumbnailView.setImageResource(R.drawable.ic_view_list_black_24dp);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.thumbnailView.setTag(R.id.TAG_POSIT, position);
                    holder.thumbnailView.setOnClickListener(openItemListener);
                } else if (sourceType == ChannelItem.ListType.eRss && item.hasLink()) {
                    holder.thumbnailView.setImageResource(R.drawable.ic_rss_30dp);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.thumbnailView.setTag(R.id.TAG_POSIT, position);
                    // RSS thumbnails open the link in the web activity through webOpenListener,
                    // not through the shared item handler.
                    holder.thumbnailView.setOnClickListener(webOpenListener);
                } else {
                    holder.thumbnailView.setVisibility(View.GONE);
                }

                // Highlight items already recorded by the history
                if (history != null) {
                    // An item counts as seen if the history holds its video ID or its link. Unseen
                    // rows get a transparent background so a recycled row does not keep an old
                    // highlight.
                    boolean wasSelected = (item.isVideo() && history.containsEntry(item.getVideoId()))
                            || (item.hasLink() && history.containsEntry(item.getLink()));
                    if (wasSelected) holder.thumbnailView.setBackgroundResource(R.drawable.paint_button_red);
                    else             holder.thumbnailView.setBackgroundColor(0);
                }
            }

            // Applied whenever the position is in range, even for a null item. For example,
            // position 5 gives index 1 and the second background of the current theme.
            int rowIndex = position % lightBackgrounds.length;
            resultView.setBackgroundResource(AppUtils.darkTheme ? darkBackgrounds[rowIndex] : lightBackgrounds[rowIndex]);
        }
        return resultView;
    }
}
