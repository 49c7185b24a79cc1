/*
 * Holds the app's shared state in static fields: channel groups read from an XML channel file,
 * pinned top-channel titles kept in preferences, favourite videos serialized to a file, and the
 * list tabs that the loaders fill. Channels go from parseChannels through loadChannels, which
 * applies the saved selection by title, into setGroups. Every other channel method reads or edits
 * that one map, and saveUserChannels writes it back in the same XML form that parseChannels reads.
 * Favourites and top titles are re-read from storage on every call, changed, and written back
 * whole. The load methods open a tab keyed by its source, make it the current tab and hand it to a
 * loader.
 */
package com.seldeto.taiwan_news_yt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import app.source.ChannelSelection;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The channels (the downloaded channel list and the user's own), the favourite videos, the top
 * channels, the list tabs that the loaders fill and the YouTube Data API access.
 */
public class DataStore {
    /**
     * Holds the whole channel list once the user has saved it, in the item-line XML that
     * parseChannels reads.
     */
    private static final String USER_CHANNELS = "userdefrss4.dat";
    /**
     * A serialized LinkedHashMap of favourite videos keyed by video id, kept in the user's order.
     */
    private static final String FAVORITES = "favorites.dat";

    public static float ratio;
    /** Width in pixels of one grid cell. */
    public static int cellWidth;
    public static boolean backgroundChanged;
    public static boolean useFallbackKey;
    /** YouTube Data API keys; the tree holds none. */
    public static List<String> apiKeys = new ArrayList<>();

    /**
     * Group name to its channels, groups in order of first appearance; the buckets joined in order
     * give the list's saved order.
     */
    private static final LinkedHashMap<String, ArrayList<ChannelItem>> channelGroups = new LinkedHashMap<>();
    /**
     * Set by clearChannels(false) so that the next loadChannels skips the saved user file once;
     * loadChannels then sets it back to false.
     */
    private static boolean rebuildFromServer;
    /**
     * Keyed by cache key (source plus filter). Reopening a key replaces its tab but keeps its
     * place in iteration order, which findTabIndex counts on.
     */
    private static final LinkedHashMap<String, FeedCache> tabs = new LinkedHashMap<>();
    /**
     * An empty placeholder, so getCurrentTab never returns null before the first load.
     */
    private static FeedCache currentTab = new FeedCache("", 0, new ArrayList());

    public interface LoadedListener {
        void onLoaded(int status);
    }

    public interface ResolveCallback {
        void onResolved(String videoId);
    }

    /**
     * Returns false when there is no connectivity service or no active network.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---------------------------------------------------------------- channels

    /** Reads channel lines <item group= name= type= show= link= url= .../> of the channel file format. */
    public static ArrayList<ChannelItem> parseChannels(InputStream in) throws Exception {
        ArrayList<ChannelItem> list = new ArrayList<>();
        SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes a) {
                // The root element and any other element are skipped, as are items without a name
                // or link. A missing show attribute means shown.
                if (!qName.equals("item") || a.getValue("name") == null || a.getValue("link") == null) return;
                ChannelItem item = new ChannelItem(a.getValue("name"), a.getValue("link"), a.getValue("icon"),
                        a.getValue("url"), a.getValue("show") == null ? "true" : a.getValue("show"));
                item.setGroup(a.getValue("group"));
                item.setCategory(a.getValue("description"));
                // A missing type is passed on as an empty string rather than null.
                item.parseSourceType(a.getValue("type") == null ? "" : a.getValue("type"));
                if (a.getValue("sort") != null) item.parseSortOrder(a.getValue("sort"));
                item.filter = a.getValue("filter");
                item.cookieAddr = a.getValue("ckaddr");
                item.cookieIframe = a.getValue("ckiframe");
                // Only the exact value "true" marks a user channel; these are the entries kept
                // when the list is rebuilt from the downloaded file.
                item.userDefined = "true".equals(a.getValue("user"));
                list.add(item);
            }
        });
        return list;
    }

    private static ArrayList<ChannelItem> readChannels(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return parseChannels(in);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Builds ` name="value"` with XML escaping, or nothing for null, so a parse later returns null
     * again. Ampersand is escaped first so the entities added after it are not escaped twice; a"b
     * becomes ` name="a&quot;b"`.
     */
    private static String attr(String name, String value) {
        if (value == null) return "";
        return " " + name + "=\"" + value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;") + "\"";
    }

    /** Fills the groups from the user's saved list, or from the downloaded list plus the user's channels. */
    public static void loadChannels(Context context, boolean force, LoadedListener listener) {
        // Without force, groups already loaded are reused; the listener is still told the outcome.
        if (force || channelGroups.isEmpty()) {
            File userFile = new File(AppUtils.initDataDir(context), USER_CHANNELS);
            ArrayList<ChannelItem> list;
            // The saved user file is the whole list unless a rebuild was asked for. Otherwise the
            // downloaded list is used and only the user-defined channels from the user file are
            // appended after it.
            if (userFile.exists() && !rebuildFromServer) {
                list = readChannels(userFile);
            } else {
                list = readChannels(new File(AppUtils.getChannelV6Path(context)));
                for (ChannelItem c : readChannels(userFile)) {
                    if (c.userDefined) list.add(c);
                }
            }
            // Cleared here so that a rebuild happens for one load only.
            rebuildFromServer = false;
            ChannelSelection selection = new ChannelSelection();
            selection.load(context);
            for (ChannelItem c : list) {
                // The selection overrides both flags only for titles it has an entry for; other
                // channels keep the values set while parsing.
                if (selection.hasSelection(c.title)) c.shown = c.visible = selection.isSelected(c.title);
            }
            setGroups(list);
        }
        // Status 1 when any group exists, 0 when the list came out empty.
        if (listener != null) listener.onLoaded(channelGroups.isEmpty() ? 0 : 1);
    }

    /** Empties the groups; unless the user keeps a list of his own, the next load starts from the downloaded list. */
    public static void clearChannels(boolean keepUserList) {
        channelGroups.clear();
        // With keepUserList the saved user file stays authoritative on the next load.
        rebuildFromServer = !keepUserList;
    }

    public static void resetGroups() {
        // Unlike clearChannels, this leaves the rebuild flag alone.
        channelGroups.clear();
    }

    public static boolean isGroupsEmpty() {
        return channelGroups.isEmpty();
    }

    public static LinkedHashMap<String, ArrayList<ChannelItem>> getChannelGroups() {
        // Returns the live map, so a caller's changes alter the store itself.
        return channelGroups;
    }

    /** Rebuilds the groups from one ordered list; each channel goes to its group, groups in order of first use. */
    public static void setGroups(ArrayList channels) {
        // Callers pass a separate list, such as getAllChannels, so clearing first loses nothing.
        // Input a1(A), b1(B), a2(A) gives A:[a1,a2], B:[b1], and getAllChannels then returns a1,
        // a2, b1.
        channelGroups.clear();
        for (Object o : channels) {
            ChannelItem c = (ChannelItem) o;
            ArrayList<ChannelItem> group = channelGroups.get(c.getGroup());
            if (group == null) {
                group = new ArrayList<>();
                channelGroups.put(c.getGroup(), group);
            }
            group.add(c);
        }
    }

    public static ArrayList<ChannelItem> getAllChannels() {
        // A new list on each call, group by group in map order.
        ArrayList<ChannelItem> all = new ArrayList<>();
        for (ArrayList<ChannelItem> group : channelGroups.values()) all.addAll(group);
        return all;
    }

    /** All group names, or only those with a shown channel. */
    public static ArrayList<String> getGroupNames(boolean shownOnly) {
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, ArrayList<ChannelItem>> e : channelGroups.entrySet()) {
            // With shownOnly false this starts true, so every group is named; otherwise a group
            // needs at least one shown channel.
            boolean shown = !shownOnly;
            for (ChannelItem c : e.getValue()) shown |= c.shown;
            if (shown) names.add(e.getKey());
        }
        return names;
    }

    /** Writes the whole list in its order, so moves, edits and the user's channels survive. */
    public static void saveUserChannels(Context context) {
        File file = new File(AppUtils.initDataDir(context), USER_CHANNELS);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<?xml version=\"1.0\"?>\n<channel>\n");
            for (ChannelItem c : getAllChannels()) {
                // The show attribute comes from visible, not shown, so only visibility already
                // saved through saveVisibility persists. The user attribute is written only when
                // true, which matches the parser's check.
                out.write("<item" + attr("group", c.getGroup()) + attr("name", c.title)
                        + attr("type", c.sourceType.getKey()) + attr("show", String.valueOf(c.visible))
                        + attr("link", c.url) + attr("url", c.thumbnailUrl) + attr("icon", c.getIconName(false))
                        + attr("description", c.category) + attr("sort", c.sortOrder.getValue())
                        + attr("filter", c.filter) + attr("ckaddr", c.cookieAddr) + attr("ckiframe", c.cookieIframe)
                        + (c.userDefined ? attr("user", "true") : "") + "/>\n");
            }
            out.write("</channel>\n");
        } catch (Exception e) {
        }
    }

    public static void saveVisibility(Context context) {
        ChannelSelection selection = new ChannelSelection();
        selection.load(context);
        for (ChannelItem c : getAllChannels()) {
            // Copies the working shown flag into visible and into the selection, which
            // loadChannels applies again by title. Channels with the same title therefore share
            // one selection entry.
            c.visible = c.shown;
            selection.setSelected(c.title, c.shown);
        }
        selection.save(context);
    }

    /** Adds the channel to its group, or with replace updates the one of the same title; true when the list changed. */
    public static boolean mergeChannel(ChannelItem item, boolean replace) {
        for (ChannelItem c : getAllChannels()) {
            // A match needs both the same title and the same group; the same title in another
            // group is added as a new channel.
            if (c.title != null && c.title.equals(item.title) && c.getGroup() != null && c.getGroup().equals(item.getGroup())) {
                // Without replace, a match is left alone; with replace, nothing changes when the
                // item is the same and has the same source type.
                if (!replace || c.isSameAs(item) && c.sourceType == item.sourceType) return false;
                c.copyFrom(item);
                return true;
            }
        }
        // A new channel goes to the end of its group, or into a new group placed last.
        ArrayList<ChannelItem> list = getAllChannels();
        list.add(item);
        setGroups(list);
        return true;
    }

    public static boolean removeChannel(ChannelItem item) {
        for (ArrayList<ChannelItem> group : channelGroups.values()) {
            for (Iterator<ChannelItem> it = group.iterator(); it.hasNext(); ) {
                ChannelItem c = it.next();
                // Matches by identity or isSameAs, and only the first match is removed.
                if (c == item || c.isSameAs(item)) {
                    it.remove();
                    // An emptied group loses its entry in the map; the method returns at once, so
                    // the iterator is not used after that change.
                    if (group.isEmpty()) channelGroups.values().remove(group);
                    return true;
                }
            }
        }
        return false;
    }

    public static ChannelItem findYoutubeChannel(String channelId) {
        for (ChannelItem c : getAllChannels()) {
            // channelId must not be null; it is matched against the url field of YouTube channels
            // only.
            if (c.sourceType == ChannelItem.ListType.eYoutube && channelId.equals(c.url)) return c;
        }
        return null;
    }

    /** Bit 1: a channel has this title; bit 2: a channel has this link. 0 when neither. */
    public static int matchFlags(String link, String title) {
        // If one channel has the title and another has the link, the result is 3.
        int flags = 0;
        for (ChannelItem c : getAllChannels()) {
            if (title != null && title.equals(c.title)) flags |= 1;
            if (link != null && link.equals(c.url)) flags |= 2;
        }
        return flags;
    }

    /** Icons are made at the grid's cell size; a new size needs them made again. */
    public static void deleteCachedImages() {
        // With no icon directory set, or one that cannot be listed, nothing is deleted.
        File[] files = AppUtils.iconDir == null ? null : new File(AppUtils.iconDir).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    // ---------------------------------------------------------------- top channels

    private static ArrayList<String> topTitles(Context context) {
        ArrayList<String> titles = new ArrayList<>();
        String s = AppUtils.getAppPreferences(context).getString("top_channels", "");
        // Titles are stored one per line; empty segments are skipped, so an empty preference gives
        // an empty list.
        for (String t : s.split("\n")) if (t.length() > 0) titles.add(t);
        return titles;
    }

    private static void saveTopTitles(Context context, ArrayList<String> titles) {
        AppUtils.getPreferencesEditor(context).putString("top_channels", String.join("\n", titles)).apply();
    }

    /**
     * The channels pinned to the top, by title, as copies in the favourites group; a title whose
     * channel is gone maps to null.
     */
    public static LinkedHashMap<String, ChannelItem> loadTopChannels(Context context) {
        LinkedHashMap<String, ChannelItem> top = new LinkedHashMap<>();
        ArrayList<ChannelItem> all = getAllChannels();
        for (String t : topTitles(context)) {
            ChannelItem found = null;
            for (ChannelItem c : all) {
                // There is no break, so the last channel with this title wins. It is copied so
                // that setting the group does not move the original channel.
                if (t.equals(c.title)) {
                    found = new ChannelItem();
                    found.copyFrom(c);
                    found.setGroup(context.getString(R.string.favorites));
                }
            }
            // The null entry is kept, so callers still see titles whose channel has gone.
            top.put(t, found);
        }
        return top;
    }

    public static boolean isTopChannel(Context context, String title) {
        return topTitles(context).contains(title);
    }

    public static void addTopChannel(Context context, String title) {
        ArrayList<String> titles = topTitles(context);
        // Adding a title that is already present leaves the order as it is.
        if (!titles.contains(title)) titles.add(title);
        saveTopTitles(context, titles);
    }

    public static void removeTopChannel(Context context, String title) {
        ArrayList<String> titles = topTitles(context);
        // Removes the first occurrence; a title that is absent leaves the list unchanged.
        titles.remove(title);
        saveTopTitles(context, titles);
    }

    public static boolean hasFavorites(Context context) {
        return !topTitles(context).isEmpty();
    }

    // ---------------------------------------------------------------- favourite videos

    @SuppressWarnings("unchecked")
    public static LinkedHashMap<String, VideoItem> loadFavorites(Context context) {
        File file = new File(AppUtils.initDataDir(context), FAVORITES);
        // A missing or unreadable file gives an empty map. Each call deserializes afresh, so the
        // map returned is the caller's own.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (LinkedHashMap<String, VideoItem>) in.readObject();
            } catch (Exception e) {
            }
        }
        return new LinkedHashMap<>();
    }

    private static void saveFavorites(Context context, LinkedHashMap<String, VideoItem> favorites) {
        File file = new File(AppUtils.initDataDir(context), FAVORITES);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(favorites);
        } catch (Exception e) {
        }
    }

    public static boolean isFavorite(Context context, String id) {
        // A null id is never a favourite.
        return id != null && loadFavorites(context).containsKey(id);
    }

    public static void addFavorite(Context context, VideoItem item) {
        LinkedHashMap<String, VideoItem> favorites = loadFavorites(context);
        // An id that is already present has its value replaced in its current position, since
        // LinkedHashMap keeps the first insertion order.
        favorites.put(item.id, item);
        saveFavorites(context, favorites);
    }

    public static void removeFavorite(Context context, VideoItem item) {
        LinkedHashMap<String, VideoItem> favorites = loadFavorites(context);
        favorites.remove(item.id);
        saveFavorites(context, favorites);
    }

    /** Moves a favourite to position pos, -1 meaning the end; true when the order changed. */
    public static boolean moveFavorite(Context context, String id, int pos) {
        LinkedHashMap<String, VideoItem> favorites = loadFavorites(context);
        VideoItem item = favorites.get(id);
        if (item == null) return false;
        ArrayList<String> keys = new ArrayList<>(favorites.keySet());
        int from = keys.indexOf(id);
        // Positions past the end clamp to the last slot. With keys a, b, c, moving a to 5 gives to
        // = 2 and the order b, c, a. When from equals to, nothing is written.
        int to = pos < 0 ? keys.size() - 1 : Math.min(pos, keys.size() - 1);
        if (from == to) return false;
        // Removing first makes `to` an index into the shorter list, which is at most its size, so
        // add stays in range.
        keys.remove(id);
        keys.add(to, id);
        // A LinkedHashMap cannot be reordered in place, so a new map is built in the new key
        // order.
        LinkedHashMap<String, VideoItem> moved = new LinkedHashMap<>();
        for (String k : keys) moved.put(k, favorites.get(k));
        saveFavorites(context, moved);
        return true;
    }

    // ---------------------------------------------------------------- list tabs and loaders

    public static FeedCache getCurrentTab() {
        return currentTab;
    }

    public static int findTabIndex(String url) {
        int i = 0;
        for (String key : tabs.keySet()) {
            // Prefix match, because a key is the source plus its filter, so a source alone finds
            // its tab. The first match in insertion order wins, and a null url gives -1.
            if (url != null && key.startsWith(url)) return i;
            i++;
        }
        return -1;
    }

    /** Forgets the tabs, after their cache files were deleted. */
    public static void reset() {
        tabs.clear();
        currentTab = new FeedCache("", 0, new ArrayList());
    }

    private static FeedCache openTab(String cacheKey, int maxHours) {
        // Any tab under the same key is replaced by this new, empty cache.
        FeedCache tab = new FeedCache(cacheKey, maxHours, new ArrayList());
        tabs.put(cacheKey, tab);
        currentTab = tab;
        return tab;
    }

    /**
     * A first page opens the tab of this source: a cache younger than maxHours is shown as it is,
     * else the first page is fetched. A later page (pageToken) is added to the current tab.
     */
    public static void loadList(Context context, ChannelItem.ListType type, ChannelItem.SortOrder sort, String filter,
                                String source, int maxResults, String pageToken, int maxHours, boolean first,
                                VideoListLoader.LoadCallback callback) {
        // A later page goes to whatever tab is current, so it must follow the first-page call for
        // the same source.
        FeedCache tab = currentTab;
        if (first) {
            tab = openTab(source + (filter != null ? filter : ""), maxHours);
            tab.setSortMode(sort);
            // With maxHours 0 a fetch always happens. A cache is used only if it is fresh, loads,
            // and has items, and the callback is still posted to the main thread so callers see
            // the same asynchronous order either way.
            if (maxHours > 0 && tab.isFresh(maxHours) && tab.load() && tab.items.size() > 0) {
                new Handler(Looper.getMainLooper()).post(callback::onComplete);
                return;
            }
        }
        // Playlist-item and live lists are passed as playlists.
        boolean playlist = type == ChannelItem.ListType.eYtListItems || type == ChannelItem.ListType.eLive;
        new VideoListLoader(type, source, pageToken, maxResults, tab, playlist, callback);
    }

    public static void loadChannel(Context context, ChannelItem.ListType type, String source, int limit,
                                   VideoListLoader2.LoadCallback callback) {
        // Channel tabs are opened with maxHours 0 and start at page 1.
        new VideoListLoader2(type, source, 1, limit, openTab(source, 0), callback);
    }

    public static void loadSearch(Context context, String url, FeedLoader.FeedCallback callback) {
        openTab(url, 0);
        new FeedLoader(true, url, callback);
    }

    /** The video now live on the YouTube channel, or null; the callback runs on the main thread. */
    public static void resolveLink(Context context, String channelId, ResolveCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            String id = null;
            try {
                // A failed download returns null, which makes the JSONObject constructor throw;
                // that, or a reply with no items, leaves id null.
                String json = downloadString("https://www.googleapis.com/youtube/v3/search?part=snippet&channelId="
                        + channelId + "&eventType=live&type=video" + getApiKey());
                // Only the first result is used.
                id = new JSONObject(json).getJSONArray("items").getJSONObject(0).getJSONObject("id").getString("videoId");
            } catch (Exception e) {
            }
            final String found = id;
            handler.post(() -> callback.onResolved(found));
        });
    }

    // ---------------------------------------------------------------- network and text

    /** The API key parameter ("&key=..."), or "" with no key. */
    public static String getApiKey() {
        // Only the first key is used. It comes with a leading "&" because it is appended to URLs
        // that already have query parameters.
        return apiKeys.isEmpty() ? "" : "&key=" + apiKeys.get(0);
    }

    /** Blocking GET; the body, or null when the request fails. */
    public static String downloadString(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            // For status 400 and above the error stream is read, so the caller gets the error body
            // instead of null. The \A delimiter makes the whole stream a single token, and an
            // empty body gives "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The second attempt, through another HTTP client. */
    public static String downloadStringFallback(String url) {
        try (Response r = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
                .build().newCall(new Request.Builder().url(url).build()).execute()) {
            // Returns null when there is no body or the request fails.
            return r.body() != null ? r.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Placeholder entries that YouTube lists keep for removed or private videos. */
    public static boolean isIgnored(String title) {
        return "Deleted video".equals(title) || "Private video".equals(title);
    }

    public static String cleanTitle(String text) {
        if (text == null) return null;
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&").trim();
    }
}
