/*
 * Runs a keyword search across configured video sources and plays a chosen result. A static source
 * string of the form ['key$host$label$detailHost', …] is parsed on demand by findBaseUrl,
 * findSourceLabel, buildDetailUrl and hasSource. search converts and URL-encodes the keyword,
 * clears the static result maps and lets VodListParser deliver items to storeResult. storeResult
 * collects items until a null one marks the end, then reportResults hands an Intent to the
 * callback or shows a toast. playItem sends an item to a SourceSelector, a parser subclass or
 * VideoLauncher, depending on its sources and key prefix.
 */
package app.source;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.VideoItem;
import com.seldeto.taiwan_news_yt.explain_activity;

import text.BookPageParser;
import text.KeywordConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WebSearch {

    private IntentCallback listener;
    /**
     * Non-zero while a search runs. search returns at once while it is set, and storeResult resets
     * it to 0 on the end-of-results callback.
     */
    private static int searching;

    /**
     * Static, so results outlive the instance that ran the search and are read back through
     * getResults. The map is keyed by converted title, so items with the same title overwrite each
     * other.
     */
    private static HashMap<String, VideoItem> results = new HashMap<>();
    private static HashMap<String, HashMap> webResults = new HashMap<>();
    private static String sourceConfig = null;

    public WebSearch(Context context) {

        this.context = context;
    }

    public static void clearResults() {
        results.clear();
        webResults.clear();
    }

    public static HashMap getResults() {

        return results;
    }

    public static HashMap getWebResults() {

        return webResults;
    }

    public static String findBaseUrl(String key) {

        if (sourceConfig != null &&
                sourceConfig.startsWith("['") && sourceConfig.endsWith("']")) {
            String[] sources = sourceConfig.substring(2, sourceConfig.length() - 2)
                    .split("'\\s*?,\\s*?'");
            if (sources.length > 0) {
                for (String stg : sources) {
                    try {
                        String[] arr = stg.split("\\$");
                        if (key.equals(arr[0])) {
                            return  (arr[1].startsWith("http") ? arr[1] : "https://" + arr[1]) + "/?";
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares the part of key up to and including the first '#' with each entry's key. It returns
     * the entry's third field, or the key without its '#' when there is no third field, so
     * 'kb#123' with entry 'kb#$h' gives 'kb'.
     */
    public static String findSourceLabel(String key) {

        int pos = key.indexOf('#');
        if (pos == -1) return null;

        String ck = key.substring(0, pos + 1);
        if (sourceConfig != null &&
                sourceConfig.startsWith("['") && sourceConfig.endsWith("']")) {
            String[] sources = sourceConfig.substring(2, sourceConfig.length() - 2)
                    .split("'\\s*?,\\s*?'");
            if (sources.length > 0) {
                for (String stg : sources) {
                    try {
                        String[] arr = stg.split("\\$");
                        if (ck.equals(arr[0])) {
                            return  (arr.length > 2 ? arr[2] : ck.substring(0, ck.length() - 1));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    public static String buildDetailUrl(String key) {

        int pos = key.indexOf('#');
        if (pos == -1) return null;

        String ck = key.substring(0, pos + 1);
        String id = key.substring(pos + 1);
        if (sourceConfig != null &&
                sourceConfig.startsWith("['") && sourceConfig.endsWith("']")) {
            String[] sources = sourceConfig.substring(2, sourceConfig.length() - 2)
                    .split("'\\s*?,\\s*?'");
            if (sources.length > 0) {
                for (String stg : sources) {
                    try {
                        String[] arr = stg.split("\\$");
                        if (ck.equals(arr[0])) {
                            String base = arr.length > 3 ? arr[3] : arr[1];
                            base = (base.startsWith("http") ? base : "https://" + base);
                            int n = base.indexOf('/', 8);
                            if (n != -1) {
                                base = base.substring(0, n);
                            }
                            return base + "/index.php/vod/detail/id/" + id + ".html";
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return null;
    }

    public static String getSourceConfig() {

        return sourceConfig;
    }

    /**
     * Unlike the lookups above, this matches by prefix, so an entry counts even without a '$'
     * field.
     */
    public static boolean hasSource(String key) {

        int pos = key.indexOf('#');
        if (pos == -1) {
            return false;
        }
        String ck = key.substring(0, pos + 1);
        if (sourceConfig != null &&
                sourceConfig.startsWith("['") && sourceConfig.endsWith("']")) {
            String[] sources = sourceConfig.substring(2, sourceConfig.length() - 2)
                    .split("'\\s*?,\\s*?'");
            if (sources.length > 0) {
                for (String stg : sources) {
                    if (stg.startsWith(ck)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Callback for each item. A null item marks the end of the search: it clears searching and
     * reports. Other items get their title converted and given an emoji prefix, and descriptions
     * longer than two characters are converted. Each item is stored under its converted title
     * without the prefix.
     */
    private static void storeResult(
            BookPageParser parser,
            WebSearch ref, VideoItem item) {

        try {
            if (item == null) {
                searching = 0;
                ref.reportResults();
            } else {
                String name = parser.convert(item.getTitle());
                item.setTitle("📺" + name);
                if (item.getDescription() != null && item.getDescription().length() > 2) {
                    item.setDescription(parser.convert(item.getDescription()));
                }
                results.put(name, item);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Hides the progress view that the private constructor showed. It then passes the listener an
     * Intent carrying the combined count of both maps, or shows a centred toast when both are
     * empty.
     */
    private void reportResults() {

        View progress = ((Activity) context).findViewById(R.id.room);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        if (results.size() > 0 || webResults.size() > 0) {
            Intent intent = new Intent(context, explain_activity.class);
            intent.putExtra("ItemDsp", String.format(context.getString(R.string.ToastMultiItem),
                    results.size() + webResults.size()));
            intent.putExtra("ItemSrc", "web search");
            intent.putExtra("ItemYT", ChannelItem.ListType.eWebSearch.ordinal());
            listener.onResult(intent);
        }
        else {
            Toast toast = Toast.makeText(context, R.string.ToastComputingKO,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public static void setSourceConfig(String sources) {

        sourceConfig = sources;
    }

    public static void search(
            Context context,
            String keyword,
            IntentCallback listener) {

        // A second call while one is running is ignored, not queued.
        if (searching != 0) return;

        WebSearch ref = new WebSearch(context, listener);
        String converted = new KeywordConverter(context).convert(keyword);

        clearResults();
        LinkedHashMap<String, VideoItem> liveList = new LinkedHashMap<>();

        try {
            converted = URLEncoder.encode(converted, "utf-8");
        } catch (UnsupportedEncodingException e) {}

        BookPageParser parser = BookPageParser.getInstance(context);

        SharedPreferences prefs = AppUtils.getAppPreferences(context);
        // The source list falls back to two keys when the preference is unset.
        String src = prefs.getString("ziyuan_search", "['kb#','yj#']");

        searching = 1;
        new VodListParser().parseSearch(liveList, converted, src,
                (vod) -> storeResult(parser, ref, vod));
    }

    /**
     * An item with a sources string goes to a SourceSelector with those sources set. Without
     * sources, a non-direct item is fetched by a VideoLinkFinder using a media-source selector. A
     * direct item whose '#' prefix is in the config goes to a SourceSelector without sources. Any
     * other item picks M3u8Parser or KuyunParser by key prefix, or falls back to
     * VideoLauncher.launchYouTube when no prefix matches.
     */
    public void playItem(VideoItem item) {

        VideoLinkFinder parser = null;
        SourceSelector selector;
        if (item.getSources() == null) {
            if (!item.isDirect()) {
                parser = new VideoLinkFinder(context, "video#mediaplayer source[src]");
                parser.load(item.getLink(), null);
                return;
            }

            if (item.getSourceKey().contains("#") && hasSource(item.getSourceKey())) {
                selector = new SourceSelector(context, null)
                        .setTitle(item.title)
                        .enableAutoPick()
                        .setTitleFrom(item)
                        .setLogo(item.thumbnailUrl);
            }
            else {
                if (item.getSourceKey().startsWith("bw#") ||
                        item.getSourceKey().startsWith("zyp#") ||
                        item.getSourceKey().startsWith("zx#") ||
                        item.getSourceKey().startsWith("zk#")) {
                    parser = new M3u8Parser(context, null);
                }
                else if (item.getSourceKey().startsWith("ky#")) {
                    parser = new KuyunParser(context, null);
                }

                if (parser == null) {
                    new VideoLauncher().launchYouTube(
                            context, item.getSourceKey(),
                            null,0,
                            false,true);
                } else {
                    parser.setTitle(item.getTitle())
                            .expandOnLoad()
                            .load(item.getSourceKey(), null);
                }
                return;
            }
        }
        else {
            selector = new SourceSelector(context, null)
                    .setTitle(item.title)
                    .enableAutoPick()
                    .setTitleFrom(item)
                    .setLogo(item.thumbnailUrl)
                    .setSources(item.getSources());
        }

        selector.playWithChoice(item.getSourceKey());
    }

    private Context context;

    /**
     * Shows the progress view that reportResults hides again. The context must be an Activity for
     * the cast to succeed.
     */
    private WebSearch(Context context, IntentCallback listener) {

        super();
        this.context = context;
        this.listener = listener;

        View progress = ((Activity) context).findViewById(R.id.room);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public interface IntentCallback {
        void onResult(Intent intent);
    }
}
