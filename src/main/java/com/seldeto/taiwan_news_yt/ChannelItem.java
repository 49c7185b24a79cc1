/*
 * Holds one channel entry (title, url, group, source type, sort order, filter, cookies and
 * thumbnail data) and acts on it when the user picks it. openItem reads sourceType and does one of
 * these: starts an activity, hands the url to a player or fetcher class, opens the system browser,
 * or, for eTVGrid, shows an input dialog whose OK button runs saveUrl. Items pass between
 * components through writeToParcel and the Parcel constructor, which must handle fields in the
 * same order. Enums travel as ordinals there and in intent extras. Cache, log and icon file names
 * are derived from the url, filter or title, mostly through AppUtils.md5.
 */
package com.seldeto.taiwan_news_yt;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldeto.tv_leanback.VGridActivity;

import app.source.PlayDispatcher;
import app.source.SourceSelector;
import app.source.VideoLauncher;
import app.source.WebSourceFetcher;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class ChannelItem implements Serializable, Parcelable {

    /**
     * Each constant carries the key string that parseSourceType matches, plus an icon and a label
     * resource. eFavorite, eMore, eRtmp and eWebSearch have a label of 0. Ordinals are written
     * into parcels and the ItemYT intent extra, so inserting or reordering constants changes what
     * stored ordinals decode to.
     */
    public enum ListType {
        eYoutube    ("yt",      R.drawable.ic_cast_yt,  R.string.y2tv_entry_subscribe),
        eYtListItems("ytItem",  R.drawable.ic_youtube_list, R.string.s_err_yt_list),
        eYtVideos   ("ytVideo", R.drawable.ic_cast_yt,  R.string.youtube_video_url_note),
        eRss        ("rss",     R.drawable.ic_rss,      R.string.s_js_decode),
        eDailymotion("dm",      R.drawable.ic_playlist, R.string.dailymotion_subscribe),
        eYtSearch   ("ytQuery", R.drawable.ic_search,   R.string.yt_search),
        eDMSearch   ("dmQuery", R.drawable.ic_playlist, R.string.dailymotion_search),
        eFavorite   ("my",      R.drawable.ic_more,     0),
        eMore       ("more",    R.drawable.ic_more,     0),
        eWeb        ("web",     R.drawable.ic_web,      R.string.y2tv_entry_web),
        eIFrame     ("iframe",  R.drawable.ic_web,      R.string.y2tv_entry_web),
        eRtmp       ("rtmp",    R.drawable.ic_movie,    0),
        eLive       ("live",    R.drawable.ic_movie,    R.string.y2tv_entry_web),
        eDayi       ("dayi",    R.drawable.ic_web,      R.string.y2tv_entry_web),
        eCombo      ("combo",   R.drawable.ic_internet, R.string.y2tv_entry_web),
        eTVGrid     ("tvGrid",  R.drawable.ic_internet, R.string.y2tv_entry_grid),
        eBrowser    ("browser", R.drawable.ic_web,      R.string.y2tv_entry_web),
        eWebSearch  ("search",  R.drawable.ic_more,     0);

        String key;
        int iconRes;
        int labelRes;

        public int getIconRes() {
            return iconRes;
        }
        public String getKey() {
            return key;
        }
        public int getLabelRes() {return labelRes;   }

        ListType(String key, int iconRes, int labelRes)
        {
            this.key = key;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * value is the string parseSortOrder matches. Ordinals are parcelled and sent as the ItemSort
     * extra, so the constant order matters.
     */
    public enum SortOrder {
        eNone   ("no"),
        eDate   ("date"),
        eTitle  ("title");

        String value;

        public String getValue() {
            return value;
        }

        SortOrder(String val)
        {
            this.value = val;
        }
    }

    public String group = null;
    public String title = null;
    public String category = null;
    public String url = null;
    private String iconName = null;
    public String thumbnailUrl = null;
    /**
     * The bitmap is never parcelled; the Parcel constructor leaves it null.
     */
    public Bitmap thumbnail = null;
    /**
     * visible is what gets parcelled. shown is not written; the Parcel and String constructors set
     * it equal to visible.
     */
    boolean visible = true;
    public boolean shown = true;
    public boolean userDefined = false;
    /**
     * addIn is parcelled and sent as ItemAddIn, but copyFrom copies neither it nor shown.
     */
    boolean addIn = false;
    /**
     * When true, openItem always asks the target screen to refresh the icon of playlist and video
     * items, even if a thumbnail URL is known.
     */
    boolean updatePic = false;
    public ListType sourceType = ListType.eYoutube;
    SortOrder sortOrder = SortOrder.eDate;
    String filter = null;
    /**
     * cookieAddr is forwarded only by the eWeb branch. cookieIframe is used by the eWeb, eDayi and
     * eCombo branches.
     */
    String cookieAddr;
    public String cookieIframe;

    public ChannelItem() {
    }

    public void setCategory(String cat)
    {
        this.category = cat;
    }
    public void setGroup(String grp)
    {
        this.group = grp;
    }
    /**
     * Scans ListType for a matching key, so "dm" gives eDailymotion, while an unmatched key such
     * as "xyz" falls back to eYoutube.
     */
    void parseSourceType(String srcStr) {
        for (ListType type : ListType.values()) {
            if (srcStr.equals(type.getKey())) {
                this.sourceType = type;
                return;
            }
        }
        this.sourceType = ListType.eYoutube;
    }

    /**
     * Same scan for sort order: "title" gives eTitle, but an unknown value gives eDate rather than
     * eNone.
     */
    void parseSortOrder(String srcStr) {
        for (SortOrder type : SortOrder.values()) {
            if (srcStr.equals(type.getValue())) {
                this.sortOrder = type;
                return;
            }
        }
        this.sortOrder = SortOrder.eDate;
    }
    /**
     * Returns the modification time of this item's log file in AppUtils.cacheDir, or 0 when that
     * path does not exist or is not a regular file.
     */
    long getLastModified()
    {
        long retv = 0;
        File orgFile = new File(AppUtils.cacheDir, getLogFileName());
        if (orgFile.exists() && orgFile.isFile()) {
            retv = orgFile.lastModified();
        }
        return retv;
    }

    /**
     * Overwrites every field except shown and addIn with the values from other.
     */
    public void copyFrom(ChannelItem other)
    {
        this.group = other.group;
        this.title = other.title;
        this.category = other.category;
        this.url = other.url;
        this.iconName = other.iconName;
        // An empty incoming thumbnail URL does not erase a known one. Instead, this item's URL is
        // written back into other, so both objects end up with the kept value.
        if (other.thumbnailUrl != null && other.thumbnailUrl.length() > 0) {
            this.thumbnailUrl = other.thumbnailUrl;
        } else {
            other.thumbnailUrl = this.thumbnailUrl;
        }
        this.thumbnail = other.thumbnail;

        this.visible = other.visible;
        this.userDefined = other.userDefined;
        this.updatePic = other.updatePic;

        this.sourceType = other.sourceType;
        this.sortOrder = other.sortOrder;
        this.filter = other.filter;

        this.cookieAddr = other.cookieAddr;
        this.cookieIframe = other.cookieIframe;
    }

    /**
     * Compares only title, url and filter. Two nulls count as equal, but a null against a value
     * does not. Example: null titles, urls "a" and "a", filters null and "x" gives false. Group,
     * source type and all other fields play no part.
     */
    public boolean isSameAs(ChannelItem other)
    {
        if (this.title != null || other.title != null) {
            if (this.title == null)
                return false;
            if (other.title == null)
                return false;
            if (!this.title.equals(other.title))
                return false;
        }
        if (this.url != null || other.url != null) {
            if (this.url == null)
                return false;
            if (other.url == null)
                return false;
            if (!this.url.equals(other.url))
                return false;
        }
        if (this.filter != null || other.filter != null) {
            if (this.filter == null)
                return false;
            if (other.filter == null)
                return false;
            if (!this.filter.equals(other.filter))
                return false;
        }
        return true;
    }

    /**
     * Hashes url plus filter and appends ".yt". For eLive a leading "yt#" is stripped first, so
     * url "yt#abc" with filter "k" hashes "abck". Returns null only when the string to hash is
     * null or empty.
     */
    public String getCacheFileName()
    {
        String hashStr = this.url;
        if (sourceType == ListType.eLive) {
            if (hashStr != null && hashStr.startsWith("yt#")) {
                hashStr = this.url.substring(3);
            }
        }
        if (this.filter != null) {
            hashStr += this.filter;
        }
        if (hashStr == null || hashStr.isEmpty()) {
            return null;
        }
        return (AppUtils.md5(hashStr) + ".yt");
    }

    /**
     * A null group falls back to AppUtils.defaultGroup. openItem uses this for PlayDispatcher and
     * for the ItemGroup extra.
     */
    public String getGroup() {
        return (group == null) ? AppUtils.defaultGroup : group;
    }

    /**
     * A stored non-empty iconName always wins. When deriveName is true a name is derived; when
     * false the result is null.
     */
    public String getIconName(boolean deriveName)
    {
        if (iconName != null && iconName.length() > 0) {
            return iconName;
        }
        if (deriveName) {
            // Playlist and video items name the icon after the url, with characters from the
            // bracket class turned into underscores. Every other type uses the title.
            if (sourceType == ListType.eYtListItems || sourceType == ListType.eYtVideos)
                return (url.replaceAll("[/~!@#$%^&*-+=.?]", "_") + ".webp");
            else
                return (title + ".webp");
        } else {
            return null;
        }
    }

    /**
     * Only the first three characters of the title are hashed, so titles that share a prefix share
     * one log file: "News A" and "News B" both hash "New". Titles of three or fewer characters are
     * hashed whole.
     */
    String getLogFileName()
    {
        return AppUtils.md5(this.title.length() > 3 ? this.title.substring(0, 3) : this.title) + ".log";
    }

    /**
     * Hashes the full title, unlike getLogFileName.
     */
    String getTitleKey()
    {
        return AppUtils.md5(this.title);
    }

        /**
         * OK-button handler for the eTVGrid dialog. A non-empty entry that differs from url is
         * stored, marks the item user-defined and saves the user channels. Any non-empty entry
         * then closes the dialog and opens the grid screen with the gather fragment. An empty
         * entry takes two presses: the first shows an error toast and turns the hint red; the
         * second, seeing the red hint, closes, clears userDefined and saves.
         */
        private void saveUrl(EditText editText, Context context, AlertDialog dialog, View v)
        {
            // get input text
            String inputText = editText.getText().toString().trim();

            // if input text not empty
            if(inputText.length() != 0) {
                // input ok
                if (!this.url.equals(inputText)) {
                    this.url = inputText;
                    this.userDefined = true;
                    DataStore.saveUserChannels(context);
                }
                dialog.dismiss();

                // Picks the grid screen by AppUtils.tvMode: VGridActivity on TV,
                // collectGridActivity otherwise.
                Intent intent = new Intent(context, AppUtils.tvMode ? VGridActivity.class : collectGridActivity.class);
                intent.putExtra("callFragment", "gather");
                // Reads the text box again instead of url; both hold the same trimmed text at this
                // point.
                intent.putExtra("url", editText.getText().toString().trim());
                intent.putExtra("title", this.title);
                context.startActivity(intent);
            } else {
                // input not ok
                if (editText.getCurrentHintTextColor() == Color.RED) {
                    dialog.dismiss();
                    this.userDefined = false;
                    // clear the setting
                    DataStore.saveUserChannels(context);
                } else {
                    AppUtils.showToastById(context, R.string.error_input);
                    editText.setHintTextColor(Color.RED);
                }
            }
        }

        private static void cancelDialog(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }

        /**
         * Neutral-button handler: shows the parental-guidance message on top of the input dialog,
         * which stays open.
         */
        private static void showInfoDialog(View v) {
            new AlertDialog.Builder(v.getContext())
                    .setMessage(R.string.parentsGuidance)
                    .setNeutralButton(R.string.entry_dlg_cancel, (dialogInterface, i) -> cancelDialog(dialogInterface, i))
                    .show();
        }

        private static void openEditor(Context context, View v) {
            context.startActivity(new Intent(context, editFeifei_activity.class));
        }

        private static void clearText(EditText editText, View v) {
            editText.setText("");
        }

        /**
         * The positive and neutral handlers do nothing, because openItem replaces those buttons'
         * listeners after the dialog is shown.
         */
        private static void onPositiveClick(DialogInterface dialogInterface, int i) { }

        private static void onNegativeClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }

        private static void onNeutralClick(DialogInterface dialog, int which) { }

        /**
         * Runs from the show listener because the buttons exist only once the dialog is shown. It
         * gives OK focus so a remote can confirm a prefilled url straight away.
         */
        private static void focusPositiveButton(AlertDialog dialog, DialogInterface dialogInterface) {
            Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            posButton.setFocusable(true);
            posButton.setFocusableInTouchMode(true);
            posButton.requestFocus();
        }

        // open the item according to its source type
        public void openItem(Context context) {
            // Dispatches only on sourceType, and each branch uses url differently. Every type
            // without its own branch, such as the YouTube, Dailymotion, search, RSS and favorite
            // lists, falls to the final else.
            if (this.sourceType == ListType.eRtmp) {
                Intent intent = new Intent(context, rtmp_list1.class);
                context.startActivity(intent);
            } else if (this.sourceType == ListType.eLive) {
                // Open a live stream url
                // Open the URL directly
                String grp = getGroup();
                // The dispatcher is built from the group and filter, then plays url under this
                // item's title.
                PlayDispatcher pd = new PlayDispatcher(grp, filter);
                pd.setTitle(this.title).play(context, this.url);
            } else if (this.sourceType == ListType.eWeb) {
                // Open the URL directly
                Intent intent = new Intent(context, to_web_activity.class);
                intent.putExtra("url", this.url);
                if (cookieAddr != null)
                    intent.putExtra("ckaddr", cookieAddr);
                if (cookieIframe != null)
                    intent.putExtra("ckiframe", cookieIframe);
                context.startActivity(intent);
            } else if (this.sourceType == ListType.eDayi) {
                // eDayi hands url to WebSourceFetcher with the iframe cookie. eCombo lets
                // SourceSelector offer a choice of sources for the same url.
                WebSourceFetcher fetcher = new WebSourceFetcher(context, cookieIframe);
                fetcher.setTitle(this.title).load(this.url, null);
            } else if (this.sourceType == ListType.eCombo) {
                SourceSelector selector = new SourceSelector(context, cookieIframe);
                selector.setTitle(this.title).playWithChoice(this.url);
            } else if (this.sourceType == ListType.eIFrame) {
                // Open the URL directly
                HashMap<String, String> jo = new HashMap<String, String>();
                // The url travels as the id of an "iframe"-type entry in the map VideoLauncher
                // receives.
                jo.put("id", this.url);
                jo.put("type", "iframe");
                VideoLauncher launcher = new VideoLauncher();
                launcher.launchPlayer(context, jo, this.title);
            } else if (this.sourceType == ListType.eBrowser) {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. A
                    // missing handler shows a toast, and any other failure is swallowed silently.
                    final Uri uri = Uri.parse(this.url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    Toast.makeText(context, "No application found which can open the file", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                }
            } else if (this.sourceType == ListType.eTVGrid) {
                // 先用一個 dialog 以供輸入直播網址
                // Create and show the dialog box
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // Set the title
                builder.setTitle(R.string.entry_toTVGrid);

                LinearLayout rootLayout = new LinearLayout(context);
                rootLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout topLayout = new LinearLayout(context);
                topLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView topText = new TextView(context);
                topText.setText(R.string.live_channel_notice_5);
                topText.setTextColor(Color.WHITE);
                topLayout.addView(topText);

                Button configButton = new Button(context);
                configButton.setText(R.string.live_channel_notice_5_ok);
                configButton.setOnClickListener((v) -> openEditor(context, v));
                topLayout.addView(configButton);
                rootLayout.addView(topLayout);

                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView textView = new TextView(context);
                textView.setText(R.string.input_hint);
                textView.setTextColor(Color.WHITE);
                linearLayout.addView(textView);

                Button clearButton = new Button(context);
                clearButton.setText(R.string.clear);
                linearLayout.addView(clearButton);

                rootLayout.addView(linearLayout);

                final EditText editText = new EditText(context);
                clearButton.setOnClickListener((v) -> clearText(editText, v));
                editText.setHint(R.string.input_example);
                // The saved url is prefilled only if the item is user-defined, or AppUtils reports
                // a channel v5 file, or a user pastebin list. Each check runs only when the one
                // before it was false.
                boolean fileAvailable = this.userDefined;
                if (!fileAvailable) {
                    fileAvailable = AppUtils.hasChannelV5File(context);
                }
                if (!fileAvailable) {
                    fileAvailable = AppUtils.isUserPastebinList(context);
                }
                if (fileAvailable) {
                    editText.setText(this.url);
                }
                rootLayout.addView(editText);

                builder.setView(rootLayout)
                        // Add action buttons
                        .setPositiveButton(R.string.entry_ok, (dialogInterface, i) -> onPositiveClick(dialogInterface, i))
                        .setNegativeButton(R.string.entry_dlg_cancel, (dialogInterface, i) -> onNegativeClick(dialogInterface, i))
                        .setNeutralButton(R.string.channel_6, (dialogInterface, i) -> onNeutralClick(dialogInterface, i));

                final AlertDialog dialog = builder.create();
                // Focus moves to OK only when a url was prefilled for confirming.
                if (fileAvailable) {
                    dialog.setOnShowListener((dialogInterface) -> focusPositiveButton(dialog, dialogInterface));
                }
                dialog.show();

                // Setting the button listeners after show stops the dialog from closing itself on
                // click, so saveUrl decides when to dismiss, and neutral opens the info dialog
                // over it.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((v) -> saveUrl(editText, context, dialog, v));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener((v) -> showInfoDialog(v));
            } else {
                // check if network is available
                if (DataStore.isNetworkConnected(context)  || -1 != DataStore.findTabIndex(this.url)) {
                    // Reached when the network is up or DataStore.findTabIndex finds this url;
                    // otherwise the network-off toast is shown. explain_activity is the default
                    // target. In TV mode the YouTube, Dailymotion and favorite types go to
                    // VGridActivity instead.
                    Class cls = explain_activity.class;
                    // start the explain activity
                    if (AppUtils.tvMode){
                        if (this.sourceType == ListType.eYoutube || this.sourceType == ListType.eYtVideos
                                || this.sourceType == ListType.eYtListItems || this.sourceType == ListType.eYtSearch
                                || this.sourceType == ListType.eDailymotion || this.sourceType == ListType.eDMSearch
                                || this.sourceType == ListType.eFavorite)
                            cls = VGridActivity.class;
                    }
                    Intent intent = new Intent(context, cls);
                    intent.putExtra("callFragment", "explain");
                    intent.putExtra("ItemGroup", this.getGroup());
                    intent.putExtra("ItemAddIn", this.addIn);
                    intent.putExtra("ItemDsp", this.title);
                    intent.putExtra("ItemSrc", this.url);
                    // Source type and sort order are sent as ordinals, so the receiver must decode
                    // them with the same enum order.
                    intent.putExtra("ItemYT", this.sourceType.ordinal());
                    intent.putExtra("ItemSort", this.sortOrder.ordinal());
                    intent.putExtra("ItemUserDefined", this.userDefined);
                    if (this.filter != null) {
                        intent.putExtra("ItemFilter", this.filter);
                    }
                    // Playlist and video items request an icon refresh when updatePic is set, or
                    // when no thumbnail URL is known yet. Both cases send the name from
                    // getIconName(true).
                    if (this.sourceType == ListType.eYtListItems || this.sourceType == ListType.eYtVideos) {
                        if (!updatePic) {
                            if (this.thumbnailUrl == null || this.thumbnailUrl.length() == 0) {
                                intent.putExtra("icon_name", getIconName(true));
                                intent.putExtra("updatePic", true);
                            }
                        } else {
                            intent.putExtra("icon_name", getIconName(true));
                            intent.putExtra("updatePic", true);
                        }
                    }
                    context.startActivity(intent);
                } else {
                    AppUtils.showToastById(context, R.string.network_off);
                }
            }
    } // openItem()

    /**
     * Reads fields in exactly the order writeToParcel writes them. shown is restored from visible,
     * and the bitmap is not carried. Ordinals index straight into values(), so an out-of-range int
     * throws.
     */
    protected ChannelItem(Parcel in) {
        group = in.readString();
        title = in.readString();
        category = in.readString();
        url = in.readString();
        iconName = in.readString();
        thumbnailUrl = in.readString();
        thumbnail = null;

        visible = in.readByte() != 0x00;
        shown = visible;
        userDefined = in.readByte() != 0x00;
        addIn = in.readByte() != 0x00;
        sourceType = ListType.values()[in.readInt()];
        sortOrder = SortOrder.values()[in.readInt()];
        updatePic = in.readByte() != 0x00;
        filter = in.readString();
        cookieAddr = in.readString();
        cookieIframe = in.readString();
    }

    /**
     * show must not be null. visible and shown are true only for the exact string "true".
     */
    public ChannelItem(String title, String url, String iconName, String thumbnailUrl, String show)
    {
            // group stays null, so getGroup returns the default group until setGroup is called.
            this.title = title;
            this.category = null;
            this.url = url;
            this.iconName = iconName;
            this.thumbnailUrl = thumbnailUrl;
            this.thumbnail = null;
            this.userDefined = false;
            this.updatePic = false;
            this.shown = this.visible = show.equals("true");
            this.sourceType = ListType.eYoutube;
            this.sortOrder = SortOrder.eDate;
            this.filter = null;
        this.cookieAddr = null;
        this.cookieIframe = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here must be read at the same position in the Parcel constructor.
        // Booleans go as single bytes 0 or 1.
        dest.writeString(group);
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(url);
        dest.writeString(iconName);
        dest.writeString(thumbnailUrl);
        dest.writeByte((byte) (visible ? 0x01 : 0x00));
        dest.writeByte((byte) (userDefined ? 0x01 : 0x00));
        dest.writeByte((byte) (addIn ? 0x01 : 0x00));
        dest.writeInt(sourceType.ordinal());
        dest.writeInt(sortOrder.ordinal());
        dest.writeByte((byte) (updatePic ? 0x01 : 0x00));
        dest.writeString(filter);
        dest.writeString(cookieAddr);
        dest.writeString(cookieIframe);
    }

    /**
     * Creator that Android calls to rebuild single items and arrays from a Parcel.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ChannelItem> CREATOR = new Parcelable.Creator<ChannelItem>() {
        @Override
        public ChannelItem createFromParcel(Parcel in) {
            return new ChannelItem(in);
        }

        @Override
        public ChannelItem[] newArray(int size) {
            return new ChannelItem[size];
        }
    };
}
