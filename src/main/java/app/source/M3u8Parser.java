/*
 * Turns a video detail page, or a source-prefixed id, into playable episode candidates for
 * VideoLinkFinder to show. load sends keys with '#' to VodListParser, whose callback
 * handleSearchResult either parses the item's stored sources or falls back to loadPage. Other keys
 * go straight to loadPage, which builds the URL and hands it to the superclass load. parseAndShow
 * takes page HTML, calls collectCandidates and, when that finds nothing, cuts the link block out
 * between marker comments. Every 'label$url' entry passes through addSegment, which appends to
 * candidates and, for .m3u8 links, to AppUtils.streamList.
 */
package app.source;

import android.content.Context;
import android.webkit.WebView;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.VideoItem;

import text.BookPageParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class M3u8Parser extends VideoLinkFinder {

    /**
     * Converts extracted titles through BookPageParser.convert before they are stored in name.
     */
    private final BookPageParser textCleaner;

    public M3u8Parser(Context context, String tag) {

        super(context, tag);

        // Results keep page order, because the sort in parseAndShow only runs when sortResults is
        // true.
        sortResults = false;
        textCleaner = BookPageParser.getInstance(context);
    }

    public M3u8Parser(Context context, String tag, StoredCache cache) {

        super(context, tag, cache);

        sortResults = false;
        textCleaner = BookPageParser.getInstance(context);
    }

    /**
     * Splits one source block on '<br>' and passes each piece to addSegment with the shared
     * counter.
     */
    private void addSegments(String list, int[] seq) {

        try {
            String[] items = list.split("<br>");

            for (String item : items) {
                addSegment(item, seq);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Parses one 'label$url' entry into a candidate map with id, show1, type and unique keys.
     * Entries without '$', or with a URL that fails to parse, add nothing. seq is a one-element
     * array, so the fallback 'Play N' numbering carries across calls.
     */
    private void addSegment(String entry, int[] seq) {

        try {
            String unique, show1;
            String show2;
            String label;

            int pos = entry.indexOf('$');
            if (pos != -1) {
                show2 = entry.substring(0, pos);
                label = show2;
                show1 = entry.substring(pos + 1).trim();

                if (show2.length() > 0) {
                    StringBuilder name = new StringBuilder(show2);
                    // Reduces the label to digits, 'v', '_' and spaces and keeps its last word.
                    // For example, 'Episode 12' becomes '12' and 'EP_03 HD' becomes '03'. If
                    // nothing survives, the raw label is used.
                    show2 = name.toString().replaceAll("[^0-9v_ ]", " ")
                            .replaceAll("[ _]+", " ").trim();
                    pos = show2.lastIndexOf(' ');
                    if (pos != -1 && pos < show2.length() - 1) {
                        show2 = show2.substring(pos + 1);
                    }

                    if (show2.length() <= 0) {
                        show2 = name.toString();
                    }
                }
                else {
                    // An empty label gets a running number, so the first two unnamed entries
                    // become 'Play 1' and 'Play 2'.
                    show2 = "Play " + seq[0]++;
                }
            }
            else {
                return;
            }

            // Any text before an embedded 'http' is cut off, so a prefixed entry still yields a
            // parsable URL.
            if (!show1.startsWith("http") && show1.contains("http")) {
                show1 = show1.substring(show1.indexOf("http"));
            }

            unique = show1;
            URL filehandle = new URL(show1);
            // Both MalformedURLException and URISyntaxException land in the catch below, which
            // discards the entry.
            filehandle.toURI();  // Prevent from illegal url

            HashMap<String, String> recs = new HashMap<>();
            recs.put("id", show1);
            recs.put("show1", show2);
            // '.m3u8' links go to the full player and into the stream list
            if (show1.contains(".m3u8")) {
                recs.put("type", "fullplayer");
                if (tool != null) {
                    recs.put("playerTool", tool.getTag());
                }

                HashMap<String, String> remote = new HashMap<>();
                remote.put("Name", label);
                remote.put("Path", show1);
                // The stream list gets the untrimmed label as Name, not the shortened show1.
                AppUtils.streamList.add(remote);
            }
            else {
                recs.put("type", "html");
            }
            recs.put("unique", unique);
            candidates.add(recs);
        }
        catch (Exception e) {
        }
    }

    /**
     * Callback from VodListParser. A non-null item with sources is only used while candidates is
     * still null. Its sources are split on '$$$', and the block that starts with uniqueId is
     * parsed with that prefix removed; with several matches the last one wins. A null item ends
     * the lookup: it shows choices if any candidates were found, otherwise it fetches the page.
     */
    private void handleSearchResult(String uniqueId, WebView page, VideoItem item) {

        try {
            if (item != null) {
                if (item.getSources() != null && candidates == null) {
                    String bufParsed = null;
                    if (item.getSources().contains("$$$")) {
                        String[] bufLinks = item.getSources().split("\\$\\$\\$");
                        for (String cl : bufLinks) {
                            if (cl.startsWith(uniqueId)) {
                                bufParsed = cl.substring(uniqueId.length());
                            }
                        }
                    } else if (item.getSources().startsWith(uniqueId)) {
                        bufParsed = item.getSources().substring(uniqueId.length());
                    }

                    if (bufParsed != null) {
                        parseEpisodes(uniqueId, bufParsed);
                    }
                    // The item's title replaces name unless it is shorter, and the source label is
                    // appended after a full-width separator.
                    if (item.title != null && item.title.length() >= name.length()) {
                        name = item.title;
                        String source = WebSearch.findSourceLabel(uniqueId);
                        if (source != null) {
                            name = name + "　＠" + source;
                        }
                    }
                }
            }
            else {
                if (candidates != null && candidates.size() > 0) {
                    showChoices(true);
                }
                else {
                    loadPage(uniqueId, page);
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Orders by show1 as integers when both parse, so '2' comes before '10'. If either is not a
     * number, both are compared as strings.
     */
    private static int compareByShow1(HashMap e0, HashMap e1) {

        int chn0, chn1;

        try {
            chn0 = Integer.parseInt((String) e0.get("show1"));
            chn1 = Integer.parseInt((String) e1.get("show1"));
        }
        catch (Exception e) {
            return ((String)e0.get("show1")).compareTo((String)e1.get("show1"));
        }
        return chn0 - chn1;
    }

    @Override
    public void load(String channel, WebView page) {

        // Keys of the form 'src#id' are looked up through VodListParser with the '#' rewritten to
        // '#vodids=', so 'zk#123' asks for 'zk#vodids=123'.
        if (channel.contains("#")) {
            LinkedHashMap<String, VideoItem> liveList = new LinkedHashMap<>();
            new VodListParser().parse(liveList, 1,
                    channel.replaceFirst("#", "#vodids="),
                    (vod) -> handleSearchResult(channel, page, vod));
        }
        else {
            loadPage(channel, page);
        }
    }

    /**
     * Resets candidates and AppUtils.streamList, then feeds each piece split on '#' or newline to
     * addSegment. Returns this for chaining.
     */
    M3u8Parser parseEpisodes(String uniqueId, String links) {

        candidates = new ArrayList<>();
        AppUtils.streamList = new ArrayList<>();

        int[] seq = {1};
        try {
            String[] all = links.split("#|\n");

            for (String entry : all) {
                addSegment(entry, seq);
            }
        }
        catch (Exception e) {
        }
        return this;
    }

    public void loadPage(String channel, WebView player) {

        if (loading) return;  // do not interrupt loading

        String linkUrl = null;
        if (channel.contains("#")) {
            linkUrl = WebSearch.buildDetailUrl(channel);
        }
        if (linkUrl != null) {
            channel = linkUrl;
        } else if (!channel.startsWith("http")) {
            channel = "https://www." + channel;
        }

        // The default selector is only applied when no filter was set earlier.
        if (linkFilter == null) {
            linkFilter = "div.vodplayinfo li";
        }
        // The stream list is cleared before each fetch so links from an earlier page do not mix
        // in.
        AppUtils.streamList = new ArrayList<>();
        super.load(channel, player);
    }

    /**
     * Sets name and imageUrl from the first poster image, trying three selectors in turn, or from
     * the page title if none match. It then scans the link elements for words containing '.m3u8'.
     */
    @Override
    protected void collectCandidates(Document doc, int[] seq) {

        try {
            Element props = doc.select("img.lazy").first();
            if (props == null) {
                props = doc.select("div.img img").first();
            }
            if (props == null) {
                props = doc.select("div.people img, div.videoPic img").first();
            }
            if (props != null) {
                String alt = props.attr("alt").trim().replaceAll("<.*?>", "");
                if (alt.length() > 0) {
                    name = alt;
                    // Text inside a 《 … 》 pair wins, so 'X《Show》Y' gives 'Show'. Otherwise
                    // everything from '--' onward is cut.
                    if (name.indexOf('《') != -1 && name.indexOf('》') > name.indexOf('《')) {
                        int pos0 = name.indexOf('《');
                        int pos1 = name.indexOf('》');
                        name = name.substring(pos0 + 1, pos1);
                    }
                    else if (name.contains("--")) {
                        name = name.substring(0, name.indexOf("--"));
                    }
                    name = textCleaner.convert(name);
                }
                if (imageUrl == null) {
                    imageUrl = props.attr("src");
                }
            }
            else {
                try {
                    props = doc.select("title").first();
                    if (props != null) {
                        String title = props.text().trim().
                                replaceAll("<.*?>", "");
                        if (title.length() > 0) {
                            if (title.indexOf('《') != -1 && title.indexOf('》') > title.indexOf('《')) {
                                int pos0 = title.indexOf('《');
                                int pos1 = title.indexOf('》');
                                title = title.substring(pos0 + 1, pos1);
                            }
                            else if (title.contains(" - ")) {
                                title = title.substring(0, title.indexOf(" - "));
                            }
                            name = textCleaner.convert(title);
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        }
        catch (Exception e) {
            // a page whose poster lookup fails yields no links
            return;
        }

        try {
            // If the filter matches nothing, every table cell is scanned instead. Each element's
            // text is split on spaces, and only words holding '.m3u8' become candidates.
            Elements lnk = doc.select(linkFilter);
            if (lnk == null || lnk.size() == 0) {
                lnk = doc.select("table td");
            }
            if (lnk != null && lnk.size() > 0) {
                for (Iterator<Element> it = lnk.iterator(); it.hasNext(); ) {
                    Element li = it.next();
                    String[] items = li.text().split(" ");
                    for (String item : items) {
                        if (item.contains(".m3u8")) {
                            addSegment(item, seq);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public boolean parseAndShow(String pageContent, boolean confirmPlay) {

        if (pageContent != null && pageContent.length() > 0) {
            try {
                candidates = new ArrayList<>();
                Document doc = Jsoup.parse(pageContent);

                int[] seq = {1};
                collectCandidates(doc, seq);

                // When no image URL was found, the first src="…" value after the marker comment
                // searched for here is used instead.
                if (imageUrl == null) {
                    try {
                        int pos = pageContent.indexOf("<!--图片开始-->");
                        if (pos != -1) {
                            int pos1 = pageContent.indexOf("src=\"", pos);
                            if (pos1 != -1) {
                                String buffer = pageContent.substring(pos1 + 5);
                                pos1 = buffer.indexOf("\"");
                                if (pos1 != -1) {
                                    imageUrl = buffer.substring(0, pos1);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // Fallback when the DOM gave nothing: take the text after the last occurrence of
                // one start marker, or else of a second one, up to the matching end marker. That
                // text is then split on '$$$' into per-source blocks.
                if (candidates.size() == 0) {
                    String ck;
                    String bufPlay;
                    int pos = pageContent.lastIndexOf("<!--播放地址开始");
                    if (pos != -1) {
                        // The cut starts 13 characters past the marker's start. pos then becomes
                        // the end marker's offset within bufPlay, and -1 means no block is parsed.
                        bufPlay = pageContent.substring(pos + 13);
                        ck = "<!--播放地址结束";
                        pos = bufPlay.indexOf(ck);
                    }
                    else {
                        bufPlay = pageContent;
                        pos = bufPlay.lastIndexOf("<!--播放列表开始");
                        if (pos != -1) {
                            pos = pageContent.lastIndexOf("<!--播放列表开始");
                            bufPlay = pageContent.substring(pos + 13);
                            ck = "<!--播放列表结束";
                            pos = bufPlay.indexOf(ck);
                        }
                    }

                    if (pos != -1) {
                        String buffer = bufPlay.substring(0, pos);
                        String[] items = buffer.split("\\$\\$\\$");
                        if (items.length > 0) {
                            // first parsing all m3u8 links
                            for (String linkTags : items) {
                                if (linkTags.contains(".m3u8")) {
                                    addSegments(linkTags, seq);
                                }
                            }

                            // add non-m3u8 links
                            if (candidates.size() == 0) {
                                for (String linkTags : items) {
                                    if (!linkTags.contains(".m3u8")) {
                                        addSegments(linkTags, seq);
                                    }
                                }
                            }
                        }
                        else {
                            addSegments(buffer, seq);
                        }
                    }
                }

                // loading is cleared before choices are shown, so a later loadPage call is not
                // blocked by the guard at its top.
                loading = false;
                if (candidates.size() > 0) {
                    if (sortResults && candidates.size() > 1) {
                        Collections.sort(candidates, (e0,e1) -> compareByShow1((HashMap) e0, (HashMap) e1));
                    }

                    showChoices(confirmPlay);

                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
