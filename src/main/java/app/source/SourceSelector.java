/*
 * Turns a channel's source string into playback. A plain source goes straight to open, while a
 * bracketed list such as ['a','b'] is split by parseSources into labels and links and offered in a
 * single-choice dialog. Callers configure it first with chained setters; setTitle also resolves a
 * shared cache whose rank preselects and remembers the chosen entry. open hands the link to a
 * pending episode list, starts the video-list activity for YouTube and Dailymotion ids, or creates
 * a loader by prefix and starts it. playWithChoice can also append an entry that saves the list as
 * a user-defined channel or deletes the current one.
 */
package app.source;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.MainActivity;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.explain_activity;
import com.seldeto.tv_leanback.VGridActivity;

import java.io.File;
import java.util.ArrayList;

public class SourceSelector {
	private Context context;
    private String title;
    private String subtitle;
    private String logo = null;
    private String baseUrl;
    private String sources = null;
    /**
     * Per-title cache from resolveChannel whose rank is the index last picked from a list; null
     * when the title is shorter than 2 characters.
     */
    StoredCache channel = null;
    private ChannelItem item;
    Listener listener = null;
    /**
     * Loader created by open; it stays set after use, and stop forwards to it.
     */
    private VideoLinkFinder loader = null;
    // Bits 1 and 2 mark an appended save entry, bit 4 an appended remove entry.
    private int choiceFlags;
    /**
     * Set by enableAutoPick; makes playWithChoice consult DataStore.matchFlags and is passed on to
     * open as the expand flag.
     */
    private boolean autoPick;

    public interface Listener {
        void onChanged();
    }

    public SourceSelector(Context ctx, String base) {
        context = ctx;
        baseUrl = base;
        title = null;
        subtitle = null;
        autoPick = false;
        item = null;
        choiceFlags = 0;
    }
    
    /**
     * Stores the whole bracketed list as one user-defined combo channel under the current title
     * and subtitle. The icon name comes from the title's MD5 only when a logo URL is set, e.g.
     * title T gives md5(T) + .webp. Storage is rewritten and the main list flagged for refresh
     * only when mergeChannel reports a change.
     */
    public void saveCombo(String src) {
        String ico = null;
        if (logo != null) {
            ico = AppUtils.md5(title) + ".webp";
        }
        ChannelItem record = new ChannelItem(title, src, ico, logo, "true");
        record.setCategory(subtitle);
        record.sourceType = ChannelItem.ListType.eCombo;
        record.setGroup(context.getString(R.string.user_defined));
        record.userDefined = true;
        if (DataStore.mergeChannel(record, true)) {
            DataStore.saveUserChannels(context);
            MainActivity.needRefresh = true;
        }
    }

    /**
     * Builds subtitle from the video's title, or its alternative name when the title is empty,
     * then a space and the video subtitle. Results shorter than 2 characters become null, e.g.
     * empty title, alt name X and no subtitle gives X, then null.
     */
    public SourceSelector setTitleFrom(VideoItem vi) {
        subtitle = "";
        if (vi.getTitle() != null && vi.getTitle().length() > 0) {
            subtitle = vi.getTitle();
        }
        else if (vi.getAltName() != null && vi.getAltName().length() > 0) {
            subtitle = vi.getAltName();
        }
        if (vi.getSubtitle() != null) {
            if (subtitle.length() > 0) {
                subtitle += " ";
            }
            subtitle += vi.getSubtitle();
        }
        if (subtitle.length() < 2) subtitle = null;
        return this;
    }

    /**
     * Removes the title from the top channels unconditionally, then the record from user channels.
     * Only if that removal succeeds are user channels saved and the icon file in iconDir deleted,
     * with delete errors ignored. Returns whether the user-channel removal succeeded.
     */
    public boolean deleteRecord(ChannelItem record) {
        String filename = record.getIconName(true);
        DataStore.removeTopChannel(context, record.title);
        if (DataStore.removeChannel(record)) {
            DataStore.saveUserChannels(context);
            if (filename != null && filename.length() > 0) {
                try {
                    File old = new File(AppUtils.iconDir, filename);
                    if (old.exists()) {
                        old.delete();
                    }
                }
                catch (Exception ex) {}
            }
            return true;
        }
        return false;
    }
    
    /**
     * Rebuilds a record from the same title, source and icon name that saveCombo uses and passes
     * it to deleteRecord.
     */
    public boolean removeUrl(String src) {
        String ico = null;
        if (logo != null) {
            ico = AppUtils.md5(title) + ".webp";
        }
        ChannelItem record = new ChannelItem(title, src, ico, logo, "true");
        record.setGroup(context.getString(R.string.user_defined));
        return deleteRecord(record);
    }
    
    public SourceSelector enableAutoPick() {
        autoPick = true;
        return this;
    }

    /**
     * Appends to titles and links in step so they stay index-aligned, and returns titles.size(); a
     * string not wrapped in [' and '] adds nothing. Tokens of the form link$label split at the
     * last $, e.g. ['u1$Ep A','u2$Ep B'] gives titles Ep A, Ep B and links u1, u2. Other tokens
     * get the episode string, their 1-based position and labelOf's label, and are dropped when
     * labelOf returns null, so numbering follows the original position and can skip.
     */
    public int parseSources(String src, ArrayList titles, ArrayList links) {
        if (!src.startsWith("['") || !src.endsWith("']")) {
            return titles.size();
        }
        src = src.substring(2, src.length() - 2);
        // The separator is quote, comma, quote with optional spaces, which is why the outer quotes
        // were stripped first.
        String[] tokens = src.split("'\\s*?,\\s*?'");
        if (tokens.length == 0) {
            return 0;
        }
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] == null || tokens[i].length() <= 0) {
                continue;
            }
            int j = tokens[i].lastIndexOf('$');
            if (j != -1) {
                titles.add(tokens[i].substring(j + 1));
                links.add(tokens[i].substring(0, j));
            }
            else {
                String label = labelOf(tokens[i]);
                if (label != null) {
                    titles.add(context.getString(R.string.episode) + (i + 1) + ": " + label);
                    links.add(tokens[i]);
                }
            }
        }
        return titles.size();
    }

    /**
     * The cache key is the first 3 characters of the title, e.g. ABCDE gives ABC, so titles
     * sharing that prefix share one cache and rank. Titles of 2 or 3 characters are used whole,
     * and shorter ones get no cache.
     */
    StoredCache resolveChannel() {
        StoredCache cache = null;
        String key = title;
        if (title != null && title.length() > 1) {
            if (title.length() > 3) {
                key = title.substring(0, 3);
            }
            cache = CacheManager.getInstance().switchTo(key);
        }
        return cache;
    }

    public StoredCache getChannel() {
        return channel;
    }
    
    public String getTitle() {
        return title;
    }

    public void stop() {
        if (loader != null) {
            loader.refreshSelection();
        }
    }

    /**
     * Does nothing while any loader is loading. For a list, the stored rank is preselected (-1
     * leaves nothing selected), and the picked index becomes the new rank after open is called.
     */
    public void play(String source) {
        if (VideoLinkFinder.loading) {
            return;
        }
        if (source.startsWith("['") && source.endsWith("']")) {
            ArrayList titles = new ArrayList();
            ArrayList links = new ArrayList();
            if (parseSources(source, titles, links) == 0) {
                return;
            }
            int rank = -1;
            if (channel != null) {
                rank = channel.getRank();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
            .setSingleChoiceItems((String[])titles.toArray(new String[titles.size()]), rank,
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            open((String) links.get(which), false);
                            if (channel != null) {
                                channel.setRank(which);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            );
            if (title != null) {
                builder.setTitle(title);
            }
            builder.show();

        } else {
            open(source, false);
        }
    }

    /**
     * Plays the stored rank without asking, falling back to index 0 when there is no cache or the
     * rank is past the end, e.g. rank 3 with 2 links plays link 0.
     */
    public void playDefault(String src) {
        if (VideoLinkFinder.loading) {
            return;
        }
        if (src.startsWith("['") && src.endsWith("']")) {
            ArrayList titles = new ArrayList();
            ArrayList links = new ArrayList();
            if (parseSources(src, titles, links) == 0) {
                return;
            }
            int rank = 0;
            if (channel != null) {
                rank = channel.getRank();
            }
            if (rank >= links.size())
                rank = 0;
            src = (String) links.get(rank);
        }
        open(src, false);
    }

    /**
     * After parsing, may append one action entry whose link is the whole source string. With
     * autoPick, matchFlags result 1 adds an auto-play entry, a result above 1 turns autoPick off
     * and adds nothing, and any other result adds an add-to-user-defined entry. Without autoPick,
     * a user-defined item gets a remove entry. choiceFlags records which entry was added.
     */
    public void playWithChoice(String src) {
        if (VideoLinkFinder.loading) {
            return;
        }
        if (src.startsWith("['") && src.endsWith("']")) {
            ArrayList titles = new ArrayList();
            ArrayList links = new ArrayList();
            if (parseSources(src, titles, links) == 0) {
                return;
            }
            choiceFlags = 0;
            if (autoPick) {
                int result = DataStore.matchFlags(src, title);
                if (result == 1) {
                    titles.add(context.getString(R.string.auto_play) + context.getString(R.string.user_defined));
                    links.add(src);
                    choiceFlags |= 0x1;
                }
                else if (result > 1) {
                    autoPick = false;
                }
                else {
                    titles.add(context.getString(R.string.but_added) + " \u2192 " + context.getString(R.string.user_defined));
                    links.add(src);
                    choiceFlags |= 0x2;
                }
            }
            else if (item != null && item.userDefined) {
                titles.add(context.getString(R.string.but_exists) + context.getString(R.string.user_defined));
                links.add(src);
                choiceFlags |= 0x4;
            }

            // The dialog appears only with more than one entry, so one parsed link plus an
            // appended action entry still asks, while a lone link plays directly.
            if (titles.size() > 1) {
                int rank = -1;
                if (channel != null) {
                    rank = channel.getRank();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog))
                .setSingleChoiceItems((String[])titles.toArray(new String[titles.size()]), rank,
                    new android.content.DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // An action entry is always last, so the last index together with
                                // its flag selects it. Flags 1 and 2 both save the list, and flag
                                // 4 deletes the item and notifies the listener. choiceFlags is
                                // read at click time.
                                if (which == links.size() - 1 && (choiceFlags & 0x3) != 0) {
                                    saveCombo((String) links.get(which));
                                }
                                else if (which == links.size() - 1 && (choiceFlags & 0x4) != 0) {
                                    if (deleteRecord(item) && listener != null) {
                                        listener.onChanged();
                                    }
                                } else {
                                    open((String) links.get(which), false);
                                    if (channel != null) {
                                        channel.setRank(which);
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                );
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.show();
                return;
            }

            // Single link: autoPick here reflects any reset made above and is passed on as the
            // expand flag.
            src = (String) links.get(0);
        }
        open(src, autoPick);
    }

    public SourceSelector setLogo(String url) {
        logo = url;
        return this;
    }

    public SourceSelector setItem(ChannelItem record) {
        item = record;
        return this;
    }
    
    public SourceSelector setTitle(String text) {
        title = text;
        channel = resolveChannel();
        return this;
    }

    public SourceSelector setSources(String src) {
        sources = src;
        return this;
    }

    public SourceSelector setListener(Listener l) {
        listener = l;
        return this;
    }
    
    /**
     * Names the host for a source that has no explicit $ label. Sources containing # first ask
     * WebSearch, giving Stream- plus the upper-cased label; otherwise the prefix decides. Unknown
     * prefixes give null, which makes parseSources drop the entry.
     */
    private String labelOf(String src) {
        if (src == null || src.length() == 0) {
            return null;
        }
        String label = null;
        if (src.contains("#")) {
            label = WebSearch.findSourceLabel(src);
            if (label != null) {
                label = "Stream-" + label.trim().toUpperCase();
            }
        }
        if (label == null) {
            if (src.startsWith("yt#")) {
                label = "Youtube";
            }
            else if (src.startsWith("dm#")) {
                label = "Dailymotion";
            }
            else if (src.startsWith("dayi") || src.startsWith("tv8.fun")) {
                label = "Dailymotion-DY";
            }
            else if (src.startsWith("cq#")) {
                label = "Website-\u4e2d\u570b\u4eba\u7dda\u4e0a\u770b";
            }
            else if (src.startsWith("m8#")) {
                // Upper-cases the text before the first #, so m8#abc gives Dailymotion-M8.
                label = "Dailymotion-" + src.substring(0, src.indexOf("#")).trim().toUpperCase();
            }
            else if (src.startsWith("youku") || src.startsWith("yk#")) {
                label = "Youku";
            }
        }
        return label;
    }
    
    /**
     * Dispatch order matters: a matching entry in sources wins, then a source WebSearch knows,
     * then the kept loader, then the yt# and dm# activity launch, then prefix-based loaders. A
     * source matching none of these with no loader does nothing.
     */
    private void open(String src, boolean expand) {
        if (src == null || src.length() == 0) {
            return;
        }
        if (sources != null) {
            String suffix = null;
            // Every $$$-separated entry starting with src is checked, and the last match's
            // remainder is kept, e.g. sources a1$$$b2 with src b gives suffix 2.
            if (sources.contains("$$$")) {
                String[] lines = sources.split("\\$\\$\\$");
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].startsWith(src)) {
                        suffix = lines[i].substring(src.length());
                    }
                }
            }
            else if (sources.startsWith(src)) {
                suffix = sources.substring(src.length());
            }
            if (suffix != null) {
                loader = new M3u8Parser(context, baseUrl)
                .parseEpisodes(src, suffix)
                .setTitle(title)
                .setTool(channel);
                // Returns here so the episode list is shown instead of src being loaded directly.
                loader.showChoices(true);
                return;
            }
        }
        if (src.contains("#") && WebSearch.hasSource(src)) {
            loader = new M3u8Parser(context, baseUrl);
        }
        // An existing loader is reused as is.
        if (loader == null) {
            if (src.startsWith("yt#") || src.startsWith("dm#")) {
	            // The activity receives the id after the 3-character prefix, e.g. yt#abc sends
	            // abc, together with a list type naming the host.
	            Intent intent = new Intent(context, AppUtils.tvMode ? VGridActivity.class : explain_activity.class);
	            intent.putExtra("callFragment", "explain");
	            intent.putExtra("ItemDsp", title);
	            intent.putExtra("ItemSrc", src.substring(3));
	            intent.putExtra("ItemSort", ChannelItem.SortOrder.eNone.ordinal());
	            int listType = src.startsWith("dm#") ? ChannelItem.ListType.eDailymotion.ordinal()
	                    : ChannelItem.ListType.eYtListItems.ordinal();
	            intent.putExtra("ItemYT", listType);
	            context.startActivity(intent);
                return;
            }
            else if (src.startsWith("dayi") || src.startsWith("tv8.fun")) {
                loader = new WebSourceFetcher(context, baseUrl);
            }
            else if (src.contains("vod-detail")) {
                loader = new M3u8Parser(context, baseUrl);
            }
            else if (src.contains("kuyunzy") || src.startsWith("ky#")) {
                loader = new KuyunParser(context, baseUrl);
            }
            else if (src.startsWith("youku") || src.startsWith("yk#")) {
                loader = new YoukuParser(context, baseUrl);
            }
            else if (src.startsWith("chinaq") || src.startsWith("cq#")) {
                loader = new YoukuParser(context, baseUrl);
            }
        }
        if (loader != null) {
            if (expand) {
                loader.expandOnLoad();
            }
            if (channel != null) {
                loader.setTool(channel);
            }
            // Expansion and the cache are applied to the loader before load starts, so they affect
            // this load.
            loader.setTitle(title).setVideoInfo(item).load(src, null);
        }
    }
}
