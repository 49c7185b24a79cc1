/*
 * Fetches an HTML page, scans it with Jsoup for video links and shows them as choices in a grid
 * dialog; tapping a choice hands its row to VideoLauncher and records it in a StoredCache. The
 * path runs load, fetchPage, the HttpFetcher callback onPageLoaded, parseAndShow,
 * collectCandidates and addCandidate, then showChoices. When a page yields no links, script
 * redirects are followed up to twice before the page goes to the WebView. The static loading flag
 * blocks overlapping loads, and the static dialog and adapter let only one choice dialog exist
 * across all instances. The page can also be saved as a user channel, optionally after an image
 * search.
 */
package app.source;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.MainActivity;
import com.seldeto.taiwan_news_yt.ChannelItem;
import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.R;
import com.seldeto.taiwan_news_yt.SettingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoLinkFinder {
    /**
     * Rows are HashMaps: show1 and show2 hold the grid text, and id, url, type and unique describe
     * the player. Outside TV mode, showChoices appends control rows at the end, and onItemClick
     * finds them by counting back from the last position.
     */
    ArrayList candidates;
    Context    context;

    /**
     * Holds seen links and the last chosen title, which drive row colors and scroll position;
     * onDismiss releases it through CacheManager.
     */
    StoredCache tool = null;

    private WebView webView = null;
    private ChannelItem videoInfo = null;

    String title            = null;
    String pageUrl          = null;
    String imageUrl         = null;
    /**
     * Jsoup selector for video elements; when null, collectCandidates falls back to iframe[src]
     * and embed[src].
     */
    String linkFilter       = null;
    /**
     * Display title and cache key; the constructor clears it, so collectCandidates takes the page
     * title unless setTitle ran first.
     */
    String name             = null;
    String charset          = null;

    boolean expandOnLoad    = false;
    boolean sortResults     = false;

    /**
     * Set by load and cleared once a page is handled; while true, every load call on any instance
     * returns without fetching.
     */
    public static boolean loading = false;

    private static AlertDialog dialog = null;
    private static BaseAdapter dialogAdapter = null;

    /**
     * Redirect budget: load sets it to 2, and redirectFromScripts post-decrements it, so each load
     * follows at most two script redirects.
     */
    private int redirectsLeft = 2;


    /**
     * Delegates first, then stores the cache, which the other constructor leaves null.
     */
    public VideoLinkFinder(Context ctx, String name, StoredCache history) {
        this(ctx, name);

        tool = history;
    }

    public VideoLinkFinder(Context ctx, String name) {
        context = ctx;

        title = linkFilter = name;

        final String macro = "~=(STD";

        // Expands the macro into a host list. For example, "iframe[src~=(STD)]" becomes
        // "iframe[src~=(dailymotion|youtube|...|ok\\.ru)]"; the replacement has no closing
        // parenthesis because the original one after STD closes the group.
        if (title != null  &&  title.contains(macro)) {
            linkFilter = title.replace(macro, "~=(dailymotion|youtube|googlevideo|openload|vimeo|pztv|youwatch\\.org|thevideo\\.me|vidlox\\.tv|ok\\.ru");
        }

        this.name = null;
        expandOnLoad = false;
        sortResults = true;

        // Clears the app-wide stream list each time a finder is built.
        AppUtils.streamList = null;
    }

    /** Save the current video as a user channel
     *
     */
    private void saveVideo() {
        // The cookie is the raw selector given to the constructor, before macro expansion; a
        // thumbnail file name (md5 of name plus .webp) exists only when an image link is known.
        String cookie = title, thumbName = null;

        if (imageUrl != null)  {
            thumbName = AppUtils.md5(name) + ".webp";
        }

        ChannelItem videoItem = new ChannelItem(name, pageUrl, thumbName, imageUrl, "true");
        videoItem.sourceType = ChannelItem.ListType.eCombo;
        videoItem.setGroup(context.getString(R.string.Finder_C));
        videoItem.cookieIframe = cookie;
        videoItem.userDefined = true;

        // Saves and flags a refresh only when the merge reports a change; otherwise nothing is
        // persisted.
        if (DataStore.mergeChannel(videoItem, true)) {
            DataStore.saveUserChannels(context);
            MainActivity.needRefresh = true;
        }
    }

    /** Check for redirects or replacement in the HTML page
     *
     * @param html is the HTML page to check
     * @return true if parsing is to continue with new page loaded
     */
    private boolean redirectFromScripts(String html) {
        boolean found = false;
        String  url, surl;

        // Post-decrement means a budget of 2 lets two calls through and stops the third; the count
        // drops even when no redirect is found.
        if (redirectsLeft-- == 0) {
            return false;
        }

        try {
            Document doc = Jsoup.parse(html);
            Elements scripts = doc.select("script");

            // Checks the longer forms first, because "window.location.replace" and ".href" both
            // contain "window.location" and would otherwise match the plain assignment pattern.
            for (Element script : scripts) {
                url = script.html();
                    if (url.indexOf("window.location.replace") > -1) {
                        // Captures the quoted target; .+ is greedy but stops at line ends, so it
                        // reaches the last quote and parenthesis on that line.
                        surl = "window.location.replace\\(\\\"(.+)\\\"\\)";
                        url = findGroup(surl, url);
                    }
                    else  if (url.indexOf("window.location.href") > -1) {
                        surl = "window.location.href\\s?=\\s?\\\"(.+)\\\"";
                        url = findGroup(surl, url);
                    }
                    else  if (url.indexOf("window.location") > -1) {
                        surl = "window.location\\s?=\\s?\\\"(.+)\\\"";
                        url = findGroup(surl, url);
                    }
                    else {
                        url = null;
                    }

                if (url != null) {
                    if (!url.startsWith("http")) {
                        String root = pageUrl;
                        int cutAt = root.indexOf("/", 8);

                        if (cutAt != -1) {
                            root = root.substring(0, cutAt + 1);
                        }

                        url = root + url;
                    }
                }

                if (url != null) {
                    // Starts another asynchronous fetch whose callback re-enters onPageLoaded; the
                    // first script that yields a URL wins.
                    fetchPage(url);
                    found = true;
                    break;
                }
            }
        }
        catch (Exception e) {}

        return found;
    }

    /**
     * Walks all matches and keeps the first non-blank group 1, skipping matches whose quotes were
     * empty.
     */
    private String findGroup(String pattern, String source) {
        String found = null;

        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(source);

        while (matcher.find()) {
            found = matcher.group(1);

            if (!StringUtil.isBlank(found)) {
                break;
            }
        }

        // Returns null when nothing matches, so the caller fetches no redirect.
        return StringUtil.isBlank(found) ? null : found;
    }

    private static boolean isDialogShowing() {
        return dialog != null  &&  dialog.isShowing();
    }

    /**
     * Compares numerically when both labels parse as integers, so "2" sorts before "10" (2 - 10 =
     * -8). A label such as "Play 1" throws NumberFormatException and falls back to string order.
     */
    private static int compareByShow1(HashMap a, HashMap b) {
        int result = 0;

        try {
            int c = Integer.valueOf(((String) a.get("show1")));
            int d = Integer.valueOf(((String) b.get("show1")));
            result = c - d;
        }
        catch (Exception x) {
            result = ((String) a.get("show1")).compareTo((String) b.get("show1"));
        }

        return result;
    }

    /** Callback for loaded web page. Scan links and show the choices
     *
     * @param html is the HTML source
     */
    private void onPageLoaded(View loadingGif, String html) {
        // A null page means the fetch failed, so only an error toast appears.
        if (html == null) {
            Toast toast = Toast.makeText(context, R.string.Err_Url, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
        else {
            // Passing true lets a page with a single link launch the player directly.
            if (!parseAndShow(html, true)) {
                // Returns early, leaving loading set and the spinner shown; the redirected fetch's
                // callback clears both.
                if (redirectFromScripts(html)) {
                    return;
                }

                // No links and no redirect: the page opens in the WebView, and its URL becomes the
                // cache's last title.
                if (webView != null) {
                    if (tool != null) {
                        tool.setTitle(pageUrl);
                    }

                    webView.loadUrl(pageUrl);
                }
                else {
                    Toast toast = Toast.makeText(context, R.string.Err_Parse, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            }
        }

        // Reached on every path except a started redirect.
        loading = false;

        if (loadingGif != null) {
            loadingGif.setVisibility(View.GONE);
        }
    }

    /**
     * Callback from ImageSearch; the found image becomes the thumbnail link before the channel is
     * saved.
     */
    private void onLinkReady(String link) {
        imageUrl = link;
        saveVideo();
    }

    /**
     * Needs a non-null cache. It updates the cache tag and every row that has a playerTool key and
     * a value equal to "fullplayer".
     */
    private void setPlayerTool(String name) {
        tool.setTag(name);

        for (HashMap candidate : (ArrayList<HashMap>) candidates) {
            if (candidate.containsValue("fullplayer")  &&  candidate.containsKey("playerTool")) {
                candidate.put("playerTool", name);
            }
        }
    }

    /**
     * Positions count back from the end because of the control rows: last is Close, second-last
     * the player tool popup, third-last Save, but only while expandOnLoad is true. For example, 5
     * links plus 3 controls give 8 rows: 0–4 launch, 5 saves, 6 opens the tool dialog and 7
     * closes. In TV mode there are no control rows, so every position launches.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        try {
            if (!AppUtils.tvMode  &&  expandOnLoad  &&  position == parent.getCount() - 3) {
                if (imageUrl != null) {
                    saveVideo();
                }
                else {
                    new ImageSearch(name, (imglink) -> { onLinkReady(imglink); });
                }

                dialog.cancel();
                dialog = null;
                dialogAdapter = null;
            }
            else if (AppUtils.tvMode  ||  position < parent.getCount() - 2) {
                HashMap choice = (HashMap) parent.getItemAtPosition(position);

                new VideoLauncher().launchPlayer(context, choice, name);

                // History is kept only when the list holds more than two rows, control rows
                // included. The key prefers id over url, and keys of four characters or fewer are
                // not recorded.
                if (candidates.size() > 2) {
                    String key = (String) choice.get("id");

                    if (key == null  ||  key.length() == 0) {
                        key = (String) choice.get("url");
                    }

                    if (key != null  &&  key.length() > 4) {
                        if (tool != null) {
                            tool.addEntry(key);
                            tool.setTitle(key);
                        }
                    }

                    // Redraws rows so getView recolors them from the updated cache.
                    dialogAdapter.notifyDataSetChanged();
                }
            }
            else if (position < parent.getCount() - 1) {
                SettingActivity.showPlayerToolDialog(context, tool.getTag(), (tag) -> { setPlayerTool(tag); });
            }
            else {
                dialog.cancel();
                dialog = null;
                dialogAdapter = null;
            }
        }
        catch (Exception e) {}

        return;
    }

    private void onDismiss(DialogInterface dialogInterface) {
        // A dialog replaced by showChoices closes after the new one is stored; that one keeps its
        // fields and cache.
        if (dialog != null  &&  dialog != dialogInterface) {
            return;
        }

        // Only the dialog still registered in the static field gets here, so the cache is released
        // once per live dialog.
        if (tool != null) {
            CacheManager.getInstance().releaseCache(tool);
        }

        dialog = null;
        dialogAdapter = null;
    }

    private void fetchPage(String url) {
        // The context is cast to Activity to find the waiting indicator; onPageLoaded hides it
        // when the fetch ends.
        View loadingGif = ((Activity) context).findViewById(R.id.waitMsg);

        if (loadingGif != null) {
            loadingGif.setVisibility(View.VISIBLE);
        }

        new HttpFetcher(
                (html) -> { onPageLoaded(loadingGif, html); },
                new String[] { url, url, charset });
    }

    /**
     * Clears the static load guard so a later load can start.
     */
    public static void reset() {
        loading = false;
    }

    /**
     * Channel whose missing thumbnail showChoices fills from imageUrl.
     */
    VideoLinkFinder setVideoInfo(ChannelItem videoInfo) {
        this.videoInfo = videoInfo;

        return this;
    }

    /**
     * Overrides the page title as both the dialog title and the basis of setTool's cache key.
     */
    public VideoLinkFinder setTitle(String name) {
        this.name = name;

        return this;
    }

    /** Show dialog listing the available videos
     *
     */
    public void showChoices(boolean playSingle) {
        // Cancels any showing dialog, even one opened by another instance, since the field is
        // static.
        if (isDialogShowing()) {
            try {
                dialog.cancel();
            }
            catch (Exception e) {}

            dialog = null;
            dialogAdapter = null;
        }

        // With no rows, no dialog is built.
        if (candidates == null  ||  candidates.size() == 0) {
            return;
        }

        // Fills in the channel thumbnail once, when none was stored.
        if (videoInfo != null  &&  videoInfo.thumbnailUrl == null  &&  imageUrl != null) {
            videoInfo.thumbnailUrl = imageUrl;
            DataStore.saveUserChannels(context);
        }

        // A single link with playSingle launches directly, so no dialog or control rows are added.
        if (playSingle  &&  candidates.size() == 1) {
            new VideoLauncher().launchPlayer(context, (HashMap) candidates.get(0), name);
        }
        else {
            if (!AppUtils.tvMode) {
                if (expandOnLoad) {
                    // When DataStore.matchFlags for this page and name exceeds 1, no Save row is
                    // added and expandOnLoad is cleared, which also disables the save branch in
                    // onItemClick.
                    if (DataStore.matchFlags(pageUrl, name) > 1) {
                        expandOnLoad = false;
                    }
                    else {
                        HashMap<String, String> over = new HashMap<String, String>();

                        over.put("show1", context.getString(R.string.SC_VideoS));
                        over.put("show2", context.getString(R.string.Finder_C));
                        candidates.add(over);
                    }
                }

                // Control rows are appended after parseAndShow has sorted and cached the list, so
                // they are neither sorted nor saved to the cache.
                HashMap<String, String> choice = new HashMap<String, String>();

                choice.put("show1", context.getString(R.string.Tool_Popup));
                choice.put("show2", context.getString(R.string.Popup_C));

                candidates.add(choice);

                choice = new HashMap<String, String>();

                choice.put("show2", context.getString(R.string.Close));

                candidates.add(choice);
            }

            View rl = LayoutInflater.from(context).inflate(R.layout.list_choice, null);
            GridView lv = rl.findViewById(R.id.link_myGV);
            lv.setBackgroundColor(context.getResources().getColor(R.color.grey50));

            String[] from = { "show1", "show2" };
            int[] to = { android.R.id.text1, android.R.id.text2 };

            // Binds show1 to the upper text and show2 to the lower one of each cell.
            dialogAdapter = new SimpleAdapter(context, candidates, android.R.layout.simple_list_item_2,
                    from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    int color = Color.WHITE;

                    try {
                        String key = (String) ((HashMap) candidates.get(position)).get("id");

                        if (key == null  ||  key.length() == 0) {
                            key = (String) ((HashMap) candidates.get(position)).get("url");
                        }

                        if (tool != null) {
                            // The cache's value for the row's id or url picks the color: -2 pink,
                            // -1 orange, anything else lime. Rows stay white when there is no
                            // cache or the lookup throws.
                            switch (tool.getValue(key)) {
                                case -2:
                                    color = context.getResources().getColor(R.color.pink200);
                                    break;
                                case -1:
                                    color = context.getResources().getColor(R.color.Orange);
                                    break;
                                default:
                                    color = context.getResources().getColor(R.color.lime100);
                                    break;
                            }
                        }

                    }
                    catch (Exception e) {}

                    try {
                        tv.setTextColor(color);
                        tv.setGravity(Gravity.CENTER);
                        tv = view.findViewById(android.R.id.text2);
                        tv.setTextColor(context.getResources().getColor(R.color.grey700));
                        tv.setGravity(Gravity.CENTER);
                    }
                    catch (Exception e) {}

                    return view;
                }
            };

            lv.setAdapter(dialogAdapter);

            int size = candidates.size();
            // Keeps the grid roughly square: 10 rows give ceil(3.16) = 4 columns, while 60 rows
            // would give 8, capped to 7.
            int columns = (int) Math.min(Math.ceil(Math.sqrt(size)), 7);
            lv.setNumColumns(columns);

            // Scroll to last viewed
            if (tool != null  &&  tool.getTitle() != null) {
                // Selects the first row with any value equal to the cache's last title.
                for (HashMap choice : (ArrayList<HashMap>) candidates) {
                    if (choice.containsValue(tool.getTitle())) {
                        lv.setSelection(candidates.indexOf(choice));
                        break;
                    }
                }
            }

            lv.setOnItemClickListener((parent, view, position, id) -> { onItemClick(parent, view, position, id); });

            AlertDialog.Builder b = new AlertDialog.Builder(context).setView(rl).setCancelable(true);
            // Dismissal releases the cache and clears the static dialog fields through onDismiss.
            b.setOnDismissListener((dialog) -> { onDismiss(dialog); });

            boolean wantTitle = false;

            // The title is shown in portrait, or in TV mode when there are fewer than 31 rows.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                wantTitle = true;
            }
            else if (AppUtils.tvMode  &&  candidates.size() < 31) {
                wantTitle = true;
            }

            if (name != null  &&  wantTitle) {
                b.setTitle(name);
            }

            dialog = b.create();
            dialog.show();
        }
    }

    /** Fetch a web page and show any video links found on the page
     *
     * @param pageURL - URL of the HTML page
     * @param webView - WebView to load the page in when no links are found
     */
    public void load(String pageURL, final WebView webView) {
        // Returns silently while any finder is loading, because the flag is static.
        if (loading) {
            return;
        }

        loading = true;
        this.webView = webView;
        pageUrl = pageURL;
        // With a null cache this picks one via CacheManager keyed by name or page URL, so it must
        // run after pageUrl is set; the same cache object is kept as is.
        setTool(tool);   // Sync it
        // Each load gets a fresh budget of two redirects.
        redirectsLeft = 2;

        fetchPage(pageUrl);
    }

    /**
     * Reads the given attribute, or src by default, and uses the element's own HTML when that is
     * empty. It skips URLs already stored as any row value, and returns true only when a row is
     * added; ix[0] numbers generated labels across calls.
     */
    boolean addCandidate(Element video, String attr, int[] ix) {
        try {
            String key = attr != null ? attr : "src";
            String url = video.attr(key);

            if (url == null  ||  url.length() == 0) {
                url = video.toString();
            }

            for (HashMap choice : (ArrayList<HashMap>) candidates) {
                if (choice.containsValue(url)) {
                    return false;
                }
            }

            String use = video.text();
            HashMap<String, String> map = null;
            boolean genName = false;

            // Keeps digits, lowercase v, underscores and spaces, then takes the last word. For
            // example, "Episode 12 part_3" becomes "12 3" after collapsing, so the label is "3".
            // When nothing is left, the original text stays.
            if (use != null  &&  use.length() > 0) {
                String label = use.replaceAll("[^0-9v_ ]", " ");

                label = label.replaceAll("[ _]+", " ").trim();

                int ipos = label.lastIndexOf(' ');

                label = (ipos != -1  &&  ipos < label.length() - 1) ? label.substring(ipos + 1) : label;

                if (label.length() > 0) {
                    use = label;
                }
            }
            else {
                // Elements without text get "Play 1", "Play 2" and so on, and show2 then names the
                // host.
                use = "Play " + ix[0]++;
                genName = true;
            }

            // Uses the text after "video/" as the id; ids of three characters or fewer leave map
            // null, so no row is added.
            if (url.contains("dailymotion")) {
                final String vd = "video/";
                int ipos = url.indexOf(vd);

                if (ipos != -1) {
                    ipos += vd.length();
                    String code = url.substring(ipos);

                    // Must be valid id
                    if (code.length() > 3) {
                        map = new HashMap<String, String>();
                        map.put("id", code);
                        map.put("show1", use);

                        if (genName) {
                            map.put("show2", "dailymotion");
                        }

                        map.put("type", "dailymotion");
                        map.put("unique", url);
                    }
                }
            }
            else if (url.contains("youtube")) {
                // A null result means the URL was not recognized, so no row is added.
                map = (HashMap<String, String>) new VideoLauncher().parseVideoParams(url, false);

                if (map != null) {
                    map.put("show1", use);

                    if (genName) {
                        map.put("show2", "youtube");
                    }

                    if (name != null) {
                        map.put("show", name);
                    }

                    map.put("unique", url);
                }
            }
            else if (url.contains("drive.google.com")) {
                String docId = "docid";
                String link;
                int ipos = url.indexOf(docId + "=");

                if (ipos != -1) {
                    int docLen = docId.length() + 1;
                    link = url.substring(ipos + docLen);

                    ipos = link.indexOf("&");    // Cut off further parameters

                    if (ipos != -1) {
                        link = link.substring(0, ipos);
                    }

                    link = "https://drive.google.com/file/d/" + link + "/view";
                }
                else {
                    final String preview = "preview";
                    docId = "/file/d";
                    ipos = url.indexOf(docId);

                    if (ipos == -1) {
                        link = url;
                    }
                    else {
                        link = url.substring(ipos);
                        link = "https://drive.google.com" + link.replace("/" + preview, "/view");
                    }
                }

                map = new HashMap<String, String>();
                map.put("id", link);
                map.put("show1", use);

                if (genName) {
                    map.put("show2", "google");
                }

                map.put("type", "google");
                map.put("unique", url);
            }
            else if (url.contains("openload")) {
                // An embed path ending without an id is rejected.
                if (url.endsWith("embed/")) {
                    return false;
                }

                map = new HashMap<String, String>();
                map.put("id", url);
                map.put("show1", use);

                if (genName) {
                    map.put("show2", "openload");
                }

                map.put("type", "openload");
                map.put("unique", url);
            }
            else if (url.contains("vimeo")) {
                final String vd = "video/";
                int ipos = url.indexOf(vd);

                if (ipos != -1) {
                    ipos += vd.length();
                    String code = url.substring(ipos);

                    // Must be valid id
                    if (code.length() > 3) {
                        map = new HashMap<String, String>();
                        map.put("id", code);
                        map.put("show1", use);

                        if (genName) {
                            map.put("show2", "vimeo");
                        }

                        map.put("type", "vimeo");
                        map.put("unique", url);
                    }
                }
            }
            else if (url.contains("static-file")) {
                // These rows carry the cache tag as playerTool.
                map = new HashMap<String, String>();
                map.put("id", url);
                map.put("show1", use);

                if (genName) {
                    map.put("show2", "eyny");
                }

                map.put("type", "eyny");
                map.put("unique", url);

                if (tool != null) {
                    map.put("playerTool", tool.getTag());
                }
            }
            else if (url.contains("video.qiyi")) {
                return false;   // Not supported
            }
            else if (url.contains("letv")) {
                return false;   // Not supported
            }
            else {
                map = new HashMap<String, String>();
                map.put("id", url);
                map.put("show1", use);

                if (genName) {
                    int ipos = url.indexOf("//");

                    if (ipos != -1) {
                        String host = url.substring(ipos + 2);
                        ipos = host.indexOf("/");
                        if (ipos != -1) {
                            host = host.substring(0, ipos);

                            while ((ipos = host.lastIndexOf(".")) != -1) {
                                use = host.substring(ipos + 1);

                                if (use.length() >= 2  &&  !use.equals("com")  &&  !use.equals("net")  &&  !use.equals("org")) {
                                    map.put("show2", use);
                                    break;
                                }

                                host = host.substring(0, ipos);
                            }

                            if (!map.containsKey("show2")) {
                                if (host.length() > 0) {
                                    map.put("show2", host);
                                }
                            }
                        }
                    }
                }

                // A URL that doesn't start with h, is 11 characters long and fits the pattern is
                // treated as a YouTube id. A URL starting with h becomes an iframe, and anything
                // else is rejected.
                char first = url.toLowerCase().charAt(0);

                if (first != 'h'  &&  url.length() == 11  &&  url.matches("[0-9A-Za-z_-]{10}[048AEIMQUYcgkosw]")) {
                    map.put("type", "youtube");
                }
                else if (first == 'h') {
                    map.put("type", "iframe");
                }
                else {
                    return false;
                }

                map.put("unique", url);
            }

            // Branches that found no usable id leave map null, so the result is false.
            if (map != null) {
                candidates.add(map);
                return true;
            }
        }
        catch (Exception e) {
        }

        return false;
    }


    /**
     * The page title fills name only when none was set. The attribute comes from the text after
     * the last '[', up to "~=" or "]": "iframe[src~=(a|b)]" gives "src" and "a[href]" gives
     * "href". With no closing bracket the attribute is null, so addCandidate uses src.
     */
    protected void collectCandidates(Document doc, int[] ix) {
        if (name == null) {
            Element titleTag = doc.select("title").first();

            if (titleTag != null) {
                name = titleTag.text();
            }
        }

        if (linkFilter != null) {
            Elements videos = doc.select(linkFilter);
            String attr = null;
            int part = linkFilter.lastIndexOf('[');

            if (part != -1) {
                attr = linkFilter.substring(part + 1);
                int ipos = attr.indexOf("~=");

                if (ipos == -1) {
                    ipos = attr.indexOf("]");

                    if (ipos != -1) {
                        attr = attr.substring(0, ipos).trim();
                    }
                    else {
                        attr = null;
                    }
                }
                else {
                    attr = attr.substring(0, ipos).trim();
                }
            }

            for (Element video : videos) {
                addCandidate(video, attr, ix);
            }
        }
        else {
            // Iframes are scanned before embeds, with one shared counter, so generated labels keep
            // counting across both.
            Elements videos = doc.select("iframe[src]");

            for (Element video : videos) {
                addCandidate(video, null, ix);
            }

            videos = doc.select("embed[src]");

            for (Element video : videos) {
                addCandidate(video, null, ix);
            }
        }
    }

    /**
     * Turns on the Save row that showChoices adds outside TV mode.
     */
    public VideoLinkFinder expandOnLoad() {
        expandOnLoad = true;

        return this;
    }

    /**
     * Starts an empty list and fills it from the cache when one is set, replacing name with
     * whatever the cache returns.
     */
    public VideoLinkFinder resetCandidates() {
        candidates = new ArrayList();

        if (tool != null) {
            name = tool.loadList(candidates);
        }

        return this;
    }

    /**
     * Returns false for empty HTML, no links or any exception. Rows are sorted before caching, and
     * the cache is written only when a WebView is set and there are at least two links.
     */
    public boolean parseAndShow(String html, boolean playOnlyVideo) {
        if (html == null  ||  html.length() <= 0) {
            return false;
        }

        try {
            candidates = new ArrayList();
            collectCandidates(Jsoup.parse(html), new int[] { 1 });
            loading = false;

            if (candidates.size() > 0) {
                if (sortResults && candidates.size() > 1) {
                    Collections.sort(candidates, (a, b) -> compareByShow1((HashMap) a, (HashMap) b));
                }

                // Store the links in the cache
                if (webView != null && candidates.size() > 1) {
                    if (tool != null) {
                        tool.saveList(name, candidates);
                    }
                }

                showChoices(playOnlyVideo);

                return true;
            }
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * Redraws colors and moves the selection to the cache's last title while a dialog is showing.
     */
    public void refreshSelection() {
        try {
            if (isDialogShowing()  &&  dialogAdapter != null  &&  dialog != null) {
                dialogAdapter.notifyDataSetChanged();

                GridView lv = dialog.findViewById(R.id.link_myGV);

                if (candidates == null  || lv == null) {
                    return;
                }

                if (tool != null  &&  tool.getTitle() != null) {
                    for (HashMap choice : (ArrayList<HashMap>) candidates) {
                        if (choice.containsValue(tool.getTitle())) {
                            lv.setSelection(candidates.indexOf(choice));
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
    }

    /** Switch to using supplied object for storing links found in the WebView
     *
     * @param ft is the new object to save the links in, or null to pick one by name or page URL
     * @return this
     */
    public VideoLinkFinder setTool(StoredCache ft) {
        // A null argument picks a cache by key: the first three characters of name when name is
        // longer than one character, for example "News Today" gives "New", and otherwise the page
        // URL.
        if (ft == null) {
            String key = name;

            if (key != null  &&  key.length() > 1) {
                key = key.length() > 3 ? key.substring(0, 3) : key;
            }
            else {
                key = pageUrl;
            }

            ft = CacheManager.getInstance().switchTo(key);
        }
        else if (tool == ft) {
            return this;
        }

        tool = ft;

        return this;
    }

    /**
     * Stores into imageUrl, which saveVideo and showChoices use as the thumbnail link.
     */
    VideoLinkFinder setPlayerUrl(String url) {
        imageUrl = url;

        return this;
    }
}
