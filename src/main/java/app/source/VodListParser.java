/*
 * Sends one request per site entry, reads each reply as JSON or, failing that, as XML, and folds
 * the records into the caller's map keyed by a shortened lower-case title. parse and parseSearch
 * set the shared fields and call requestPage for each entry, which counts the outstanding
 * requests. Each reply reaches onParsed, which lowers the count, runs parseItems and, after the
 * last reply, turns every VodItem into a VideoItem for the callback, ending with null. Records
 * whose titles share a prefix end up in one VodItem: the JSON path adds records with addEpisode,
 * and the XML handler builds whole items and combines them with merge.
 */
package app.source;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.seldeto.taiwan_news_yt.VideoItem;

/**
 * Collects videos from one or more sites into a caller-supplied map keyed by shortened title.
 * Entries whose titles share a prefix are merged, and the results go to the callback once every
 * request has answered.
 */
public class VodListParser {
    /**
     * Raw map from shortened title to VodItem, supplied by the caller. parseItems and
     * XmlVodHandler both write into it, and onParsed reads it once the last reply is in.
     */
    private LinkedHashMap resultMap;
    /**
     * For example, mode 3 adds "&pg=3" to a .php/ request and "&p=3" to others. Modes 0 and 1 send
     * no page.
     */
    private int mode;
    private ParseCallback callback;
    /**
     * Holds "wd=<term>" once parseSearch has run, and null before that. Besides replacing the
     * query, a non-null value turns on the type filter in parseItems.
     */
    private String searchQuery = null;
    /**
     * Number of requests still outstanding. Items are only delivered when it falls back to zero.
     */
    private int pending = 0;

    /**
     * urls may be a quoted list such as ['a#t1','b#t2'], a plain comma list or a single entry.
     * Each entry needs a '#' or requestPage drops it. mode 1 sorts results by year, and values
     * above 1 are sent as the page number.
     */
    public void parse(LinkedHashMap resultMap, int mode, String urls, ParseCallback callback) {
        // The fields are overwritten on every call, and replies that arrive afterwards use the
        // latest map, mode and callback.
        this.callback = callback;
        this.resultMap = resultMap;
        this.mode = mode;
        pending = 0;

        // A null list returns before the end marker below, so the callback is never called.
        if (urls == null) return;
        try {
            if (urls.startsWith("['") && urls.endsWith("']")) {
                // Strips the leading [' and trailing '] so the split only has to handle the
                // quote-comma-quote separators.
                String content = urls.substring(2, urls.length() - 2);
                // For example, "['a#t1', 'b#t2']" leaves a#t1', 'b#t2 after the strip, and the
                // split gives a#t1 and b#t2 with the spaces around the comma removed.
                String[] parts = content.split("'\\s*?,\\s*?'");
                if (parts.length > 0) {
                    for (String part : parts) {
                        requestPage(part);
                    }
                }
            } else if (urls.contains(",")) {
                // Spaces before a comma are taken by the separator. Any left at the start of an
                // entry are trimmed from the site name in requestPage.
                String[] parts = urls.split("\\s*?,\\s*?");
                if (parts.length > 0) {
                    for (String part : parts) {
                        requestPage(part);
                    }
                }
            } else {
                // A single entry still needs its '#', as in the list cases.
                requestPage(urls);
            }
        } catch (Exception ignored) {

        }
        // With no request started, onParsed never runs, so the end is marked here.
        if (pending == 0 && callback != null) callback.onItem(null);
    }

    /**
     * Mode 1 is fixed here, so search results are sorted by year and no page number is sent.
     */
    public void parseSearch(LinkedHashMap resultMap, String wd, String channelsStr, ParseCallback callback) {
        // Set before parse so requestPage sends the search term instead of each entry's own query.
        // parse does not clear it, so it stays set on this instance.
        searchQuery = "wd=" + wd;
        parse(resultMap, 1, channelsStr, callback);
    }

    /**
     * Gets each VideoItem in turn, then null once as the end marker.
     */
    public interface ParseCallback {
        void onItem(VideoItem videoItem);
    }

    /**
     * One merged title. episodeIds and picUrl hold single-quoted values joined by commas, e.g.
     * 'site#12','other#7', so they can be wrapped in brackets as a list.
     */
    public class VodItem {
        /**
         * Lower-cased with tags removed. The JSON constructor leaves it at full length, while the
         * XML handler cuts it at the first separator.
         */
        String title;
        String picUrl;
        String year;
        String area;
        String updateTime;
        String remarks;
        String episodeIds;
        String content;
        /**
         * Entries of episode id followed by url. The JSON path joins them with $$$, and XML dd
         * entries of one video are joined with newlines.
         */
        String playUrls;
        String extra;
        boolean complete;

        /**
         * Used by the XML handler, which fills fields one element at a time. area, remarks and
         * extra start as "" so the length and contains tests in onParsed and merge have text to
         * work on.
         */
        VodItem() {
            area = "";
            remarks = "";
            extra = "";
        }

        /**
         * Gives "" for a missing year so the sort comparator and the length test in onParsed can
         * compare it.
         */
        String getYear() {
            return year == null ? "" : year;
        }

        /**
         * Keeps the first $$$-separated source that mentions m3u8, e.g. "a$x.mp4$$$b$y.m3u8" gives
         * "b$y.m3u8". A value with neither m3u8 nor $ becomes "", which callers treat as no
         * playable url.
         */
        String extractM3u8Url(String playUrl) {
            // Example: "a$x.mp4$$$b$y.mp4" has no m3u8 part, so playUrl stays the whole joined
            // string. It contains $, so it is returned unchanged.
            if (playUrl.contains("$$$")) {
                // some sites combine several play sources in 'vod_url', pick the m3u8 one
                String[] arrays = playUrl.split("\\$\\$\\$");
                for (String url : arrays) {
                    if (url.contains("m3u8")) {
                        playUrl = url;
                        break;
                    }
                }
            }
            if (playUrl.contains("m3u8")) return playUrl;
            if (playUrl.contains("$")) return playUrl;
            return "";
        }

        /**
         * A missing required key stops filling at that point. Fields read before it keep their
         * values and the rest stay at their defaults.
         */
        VodItem(String channelName, JSONObject json) {
            try {
                // d_year is preferred over vod_year. With neither key the year stays null, and
                // merge or addEpisode may fill it later.
                year = json.has("d_year") ? json.getString("d_year") : json.has("vod_year") ? json.getString("vod_year") : null;
                // Area and actor are joined with a comma, so two empty fields give ",", which
                // onParsed does not pass on.
                area = json.getString("vod_area").trim() + "," + json.getString("vod_actor").trim();
                title = json.getString("vod_name").replaceAll("<.*?>", "").trim().toLowerCase();
                // vod_addtime is preferred, and vod_time is required when it is missing.
                updateTime = json.has("vod_addtime") ? json.getString("vod_addtime") : json.getString("vod_time");
                remarks = json.has("vod_continu") ? json.getString("vod_continu") : json.getString("vod_remarks");
                content = json.getString("vod_content");
                // Remarks are only kept when they contain 全. Other notes become "".
                if (!remarks.contains("全")) {
                    remarks = "";
                }
                // The channel name already ends with '#', so ids read like site#12.
                String episodeId = channelName + json.getString("vod_id");
                episodeIds = "'" + episodeId + "'";
                // Quoted here so the field already has the list form used by merge and addEpisode.
                picUrl = json.has("vod_pic") ? "'" + json.getString("vod_pic").trim() + "'" : null;

                // vod_url is preferred over vod_play_url, as in parseItems and addEpisode.
                String playUrl = json.has("vod_url") ? json.getString("vod_url") : json.getString("vod_play_url");
                playUrl = extractM3u8Url(playUrl.trim());
                // playUrls stays null when no usable url was found, and onParsed checks for that.
                if (playUrl.length() > 0) playUrls = episodeId + playUrl;
            } catch (Exception ignored) {
            }
            complete = false;
        }

        /**
         * Used by the XML handler to fold a whole item built from another video element into this
         * one.
         */
        void merge(VodItem that) {
            try {
                if (year == null) year = that.year;

                // contains is a substring test, so an id that appears inside the joined id string
                // counts as present.
                if (!episodeIds.contains(that.episodeIds)) {
                    // Example: 'a#1' merged with 'b#7' gives 'a#1','b#7'. A null id on either side
                    // throws, and the catch then ends the merge with nothing changed.
                    episodeIds += "," + that.episodeIds;
                    // Play urls are only added together with a new id, so a repeated id also drops
                    // that item's urls.
                    if (that.playUrls != null) playUrls = playUrls == null ? that.playUrls : playUrls + "$$$" + that.playUrls;
                }

                // Takes the other remark when it contains 全 and is shorter than the current one.
                // An empty current remark is therefore never replaced.
                if (that.remarks.contains("全") && remarks.length() > that.remarks.length()) {
                    remarks = that.remarks;
                }

                // Picture lists are joined without a duplicate check here, unlike addEpisode.
                if (picUrl == null) picUrl = that.picUrl;
                else if (that.picUrl == null) return;
                else {
                    picUrl += "," + that.picUrl;
                }
            } catch (Exception ignored) {

            }
        }

        /**
         * Used by the JSON path for each further record whose shortened title matches this item's
         * key. Unlike merge, it reads the raw record directly.
         */
        void addEpisode(String channelName, JSONObject json) {
            try {
                if (year == null)
                    year = json.has("d_year") ? json.getString("d_year") : json.has("vod_year") ? json.getString("vod_year") : null;
                // vod_url is preferred, the same choice as in the constructor.
                String playUrl = json.getString(!json.has("vod_url") ? "vod_play_url" : "vod_url");
                playUrl = extractM3u8Url(playUrl.trim());

                // A url already in playUrls means this episode arrived before, so nothing else
                // from the record is taken.
                if (playUrl.length() > 0 && playUrls.contains(playUrl)) return;
                String episodeId = channelName + json.getString("vod_id");
                if (!episodeIds.contains(episodeId)) {
                    // Example: channel "site#" and vod_id 12 append ,'site#12', which keeps
                    // episodeIds a comma list of quoted ids.
                    episodeIds += ",'" + episodeId + "'";
                    // Uses the same $$$ separator that extractM3u8Url splits on.
                    if (playUrl.length() > 0) playUrls += "$$$" + episodeId + playUrl;
                }

                // Same rule as merge: a note containing 全 replaces a longer current remark.
                String note = json.has("vod_continu") ? json.getString("vod_continu") : json.getString("vod_remarks");
                if (note.contains("全") && remarks.length() > note.length()) {
                    remarks = note;
                }
                // Picture urls are stored quoted and skipped when the same text already appears in
                // the list.
                String picUrl = json.has("vod_pic") ? json.getString("vod_pic").trim() : null;
                if (picUrl == null) return;
                if (this.picUrl == null) {
                    this.picUrl = "'" + picUrl + "'";
                } else if (this.picUrl.contains(picUrl)) return;
                else {
                    this.picUrl += ",'" + picUrl + "'";
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Runs for each finished request. Results are delivered only after the last pending one, and
     * onItem(null) then marks the end, even when nothing was found.
     */
    private void onParsed(String channelName, String html) {
        // Decremented before parsing, so the last reply sees zero even when its own parsing fails.
        pending--;
        try {
            // Records from this reply are added to the same map as every earlier reply.
            parseItems(html, channelName, resultMap);
            if (pending == 0 && callback != null) {
                if (resultMap.size() > 0) {
                    // The entries are copied into a list so sorting does not reorder the map
                    // itself.
                    ArrayList<Map.Entry<String, VodItem>> pairs = new ArrayList<>(resultMap.entrySet());
                    if (mode == 1)
                        Collections.sort(pairs, (item, item2) -> item2.getValue().getYear().compareTo(item.getValue().getYear()));
                    for (Map.Entry<String, VodListParser.VodItem> item : pairs) {
                        VodListParser.VodItem vod = item.getValue();
                        String name = vod.title;
                        // episodeIds is wrapped in brackets here, e.g. ['site#12','other#7'],
                        // forming the quoted-list text that firstUrl and similar readers expect.
                        VideoItem videoItem = new VideoItem(vod.updateTime, name, vod.content, null, "[" + vod.episodeIds + "]");
                        videoItem.setPicUrl("[" + vod.picUrl + "]");
                        // Year, area and play urls are only passed on when they hold more than a
                        // placeholder. An area of "," from two empty fields fails the length test.
                        if (vod.getYear().length() > 1) videoItem.setYear(vod.year);
                        if (vod.area.length() > 2) videoItem.setArea(vod.area);
                        if (vod.playUrls != null && vod.playUrls.length() > 1)
                            videoItem.setPlayUrls(vod.playUrls);
                        callback.onItem(videoItem);
                    }
                }
                // Sent even when the map is empty, so the caller always learns that loading ended.
                callback.onItem(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a JSON reply with a data or list array. A reply that is not JSON, or has neither
     * array, is parsed as XML into resultMap.
     */
    private void parseItems(String content, String channelName, HashMap tempMap) {
        // An empty reply adds nothing, but onParsed still counts it as answered.
        if (content == null || content.length() <= 0) return;
        try {
            // base64_decode("...") calls are cut out before parsing, since they would make the
            // reply invalid JSON.
            JSONObject rootObject = new JSONObject(content.replaceAll("base64_decode\\(\".*?\"\\)", ""));
            JSONArray data;
            // data is preferred over list. A data key that is not an array throws JSONException,
            // which sends the reply to the XML parser.
            if (rootObject.has("data")) data = rootObject.getJSONArray("data");
            else if (rootObject.has("list")) data = rootObject.getJSONArray("list");
            else data = null;
            // without a list the content is read as XML below
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // Each record has its own try, so a record missing a required key is skipped
                    // and the others still load.
                    try {
                        JSONObject json = data.getJSONObject(i);
                        // A record missing both url keys throws here and is skipped.
                        String playUrl = json.has("vod_url") ? json.getString("vod_url") : json.getString("vod_play_url");
                        playUrl = playUrl.trim();
                        String type = json.has("list_name") ? json.getString("list_name") : json.getString("type_name");
                        type = type.trim();
                        // Only m3u8 entries are kept. While searching, entries whose type contains
                        // any of these words are skipped too.
                        if (!playUrl.contains(".m3u8") || searchQuery != null && (
                                type.contains("伦") ||
                                        type.contains("理论") ||
                                        type.contains("福利") ||
                                        type.contains("色") ||
                                        type.contains("视频") ||
                                        type.contains("写真")
                        )
                        ) {
                            continue;
                        }
                        String name = json.getString("vod_name");
                        // The same cleaning as the VodItem title, so keys and titles start out
                        // identical before the cut below.
                        name = name.replaceAll("<.*?>", "").trim().toLowerCase();

                        boolean match = false;
                        // The title is cut at the first separator after its first character, e.g.
                        // "abc (2020)" becomes "abc". A separator at index 0 is kept.
                        for (int j = 1; j < name.length(); j++) {
                            char c = name.charAt(j);
                            if ("/([{:$.,_ ".indexOf(c) >= 0) {
                                name = name.substring(0, j);
                                break;
                            }
                        }
                        // An exact key match adds the record to that item.
                        if (tempMap.containsKey(name)) {
                            VodItem item = (VodItem) tempMap.get(name);
                            if (item != null) item.addEpisode(channelName, json);
                        } else {
                            // Without an exact match, the first key that is a prefix of the name,
                            // or has the name as prefix, is used. Keys of equal length or of up to
                            // 2 characters are not considered.
                            for (String key : ((Set<String>) tempMap.keySet())) {
                                if (key.length() == name.length()) continue;
                                if (key.length() <= 2) continue;
                                // Example: key "abcdef" and name "abcd" add the record to that
                                // item, which is then stored under "abcd".
                                if (key.length() > name.length()) {
                                    if (key.startsWith(name)) {
                                        VodItem item = (VodItem) tempMap.get(key);
                                        if (item != null) {
                                            item.addEpisode(channelName, json);
                                            // The shorter name becomes the key, and put before
                                            // remove moves the entry to the end of the
                                            // LinkedHashMap order. The loop is left right after
                                            // the map changes, since iterating on would throw
                                            // ConcurrentModificationException.
                                            tempMap.put(name, item);
                                            tempMap.remove(key);
                                            match = true;
                                        }
                                        break;
                                    }
                                } else if (name.startsWith(key)) {
                                    VodItem item = (VodItem) tempMap.get(key);
                                    if (item != null) {
                                        item.addEpisode(channelName, json);
                                        match = true;
                                    }
                                    break;
                                }
                            }
                            // A new item is made when no key matched, or when a longer matching
                            // key had a null value.
                            if (!match) tempMap.put(name, new VodItem(channelName, json));
                        }
                    } catch (Exception ignored) {

                    }
                }
                // A JSON reply with a list never falls through to the XML parser.
                return;
            }
        } catch (JSONException ignored) {
        }
        // Reached when the reply is not JSON or has neither array.
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // External entities are turned off so the XML reply cannot pull in outside files or
            // urls.
            try {
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception unsupported) {
                // parser without these features, keep its defaults
            }
            SAXParser parser = spf.newSAXParser();
            XmlVodHandler handler = new XmlVodHandler(channelName);
            // The handler writes to resultMap directly rather than tempMap. onParsed passes
            // resultMap, so both are the same map.
            parser.parse(new InputSource(new StringReader(content)), handler);
        } catch (Exception ignored) {
            // Videos completed before an error are already in the map and stay there.
            ignored.printStackTrace();
        }
    }

    /**
     * Builds the request for one "site#query" entry, and channelName keeps the '#'. Entries
     * without '#' or with an unknown site are skipped and never counted as pending.
     */
    private void requestPage(String url) {
        try {
            if (url.contains("#")) {
                // the part up to '#' names the site, the rest is its query
                int pos = url.indexOf("#") + 1;
                String channelName = url.substring(0, pos).trim();
                // The site name, with its '#', selects the base address. A null result means the
                // site is unknown.
                String requestUrl = WebSearch.findBaseUrl(channelName);
                if (requestUrl == null) return;
                if (requestUrl.contains(".php/")) {
                    if (searchQuery != null) {
                        // The entry's own query is ignored while searching, e.g. base +
                        // "wd=x&ac=detail".
                        requestUrl += searchQuery + "&ac=detail";
                    } else {
                        // For .php/ bases, e.g. "site#cid=5" on page 2 becomes base +
                        // "t=5&pg=2&ac=detail".
                        requestUrl += url.substring(pos).replaceAll("cid=", "t=").replaceAll("vodids=", "ids=") + (mode > 1 ? "&pg=" + mode : "") + "&ac=detail";
                    }
                } else {
                    // Here the query is passed as written, without the cid and vodids renames.
                    // Example: "site#t=5" with mode 2 gives base + "t=5&p=2".
                    if (searchQuery != null) requestUrl += searchQuery;
                    else requestUrl += url.substring(pos) + (mode > 1 ? "&p=" + mode : "");
                }
                // Counted before the request starts and undone if it cannot start, so onParsed
                // waits for the right number.
                pending++;
                try {
                    // Each reply goes to onParsed with its own channelName, so ids get the right
                    // site prefix.
                    new HttpFetcher(html -> onParsed(channelName, html), new String[]{requestUrl});
                } catch (Exception e) {
                    e.printStackTrace();
                    pending--;
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Static access to the current map for XmlVodHandler. The argument is the parser instance
     * whose map is wanted.
     */
    static LinkedHashMap getResultMap(VodListParser context) {
        return context.resultMap;
    }

    /**
     * Which element's text the XML handler expects next.
     */
    enum ElementType {
        /**
         * eDl marks being inside a dl, so that dd elements count. eNone ignores any text.
         */
        eNone, eYear, eTime, eId, eName, ePic, eActor, eNote, eDl, eDlDD, eDes
    }

    /**
     * Builds one VodItem per video element and merges it into resultMap at its end, using the same
     * title rules as the JSON path.
     */
    class XmlVodHandler extends DefaultHandler {
        /**
         * Set by startElement and cleared by characters, so only the text that directly follows a
         * known tag is read.
         */
        ElementType state = ElementType.eNone;
        /**
         * Replaced at every video element. endElement either stores it in the map or merges it
         * into another item.
         */
        VodItem currentItem;
        /**
         * The channel name with its '#', put in front of each id as in the JSON path.
         */
        String prefix;
        /**
         * Text of the current dd, reset at every dd start and end.
         */
        String ddBuffer;

        XmlVodHandler(String channelName) {
            prefix = channelName;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Each video starts with a fresh item and no pending field.
            if (qName.equalsIgnoreCase("video")) {
                state = ElementType.eNone;
                currentItem = new VodItem();
                return;
            }
            ElementType newState;
            if (qName.equalsIgnoreCase("last")) {
                newState = ElementType.eTime;
            } else if (qName.equalsIgnoreCase("id")) {
                newState = ElementType.eId;
            } else if (qName.equalsIgnoreCase("name")) {
                newState = ElementType.eName;
            } else if (qName.equalsIgnoreCase("pic")) {
                newState = ElementType.ePic;
            } else if (qName.equalsIgnoreCase("year")) {
                newState = ElementType.eYear;
            } else if (qName.equalsIgnoreCase("actor")) {
                newState = ElementType.eActor;
            } else if (qName.equalsIgnoreCase("note")) {
                newState = ElementType.eNote;
            } else if (qName.equalsIgnoreCase("dl")) {
                newState = ElementType.eDl;
            } else if (qName.equalsIgnoreCase("dd") && (state == ElementType.eDl || state == ElementType.eDlDD)) {
                ddBuffer = "";
                newState = ElementType.eDlDD;
            } else if (qName.equalsIgnoreCase("des")) {
                newState = ElementType.eDes;
            } else return;
            state = newState;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each field takes the text of one characters call. The state then returns to eNone so
            // whitespace after the closing tag does not overwrite it.
            switch (state) {
                case eId:
                    // Example: prefix "site#" and text 12 give 'site#12', the same quoted form as
                    // the JSON path.
                    currentItem.episodeIds = "'" + prefix + new String(ch, start, length) + "'";
                    break;
                case eName:
                    String name = new String(ch, start, length);
                    name = name.replaceAll("<.*?>", "").trim().toLowerCase();
                    // The same separator cut as parseItems, so XML and JSON titles share keys.
                    for (int i = 1; i < name.length(); i++) {
                        char c = name.charAt(i);
                        if ("/([{:$.,_ ".indexOf(c) >= 0) {
                            name = name.substring(0, i);
                            break;
                        }
                    }
                    currentItem.title = name;
                    break;
                case eDlDD:
                    // dd text is accumulated because SAX can deliver one element's text in several
                    // calls. It is used at the end of the dd.
                    ddBuffer += new String(ch, start, length);
                    return;
                case eNote:
                    currentItem.remarks = new String(ch, start, length);
                    break;
                case eYear:
                    currentItem.year = new String(ch, start, length);
                    break;
                case eActor:
                    // The actor text replaces the "" default. Unlike the JSON path, no area is
                    // joined in front.
                    currentItem.area = new String(ch, start, length);
                    break;
                case eTime:
                    currentItem.updateTime = new String(ch, start, length);
                    break;
                case ePic:
                    // Quoted so merge can join it into a list.
                    currentItem.picUrl = "'" + new String(ch, start, length) + "'";
                    break;
                case eDes:
                    currentItem.content = new String(ch, start, length);
                    break;
                default:
                    return;
            }
            state = ElementType.eNone;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // A dd mentioning m3u8 is added to playUrls. The first is prefixed with the unquoted
            // episode id, and later ones are joined with a newline.
            if (state == ElementType.eDlDD && qName.equalsIgnoreCase("dd")) {
                if (ddBuffer.contains("m3u8")) {
                    if (currentItem.playUrls == null) {
                        // Strips the quotes, e.g. 'site#12' becomes site#12, so the entry reads id
                        // followed by url as in the JSON path.
                        if (currentItem.episodeIds.length() > 2) {
                            currentItem.playUrls = currentItem.episodeIds.substring(1, currentItem.episodeIds.length() - 1);
                        }
                    } else {
                        currentItem.playUrls += "\n";
                    }
                    currentItem.playUrls += ddBuffer;
                }
                // Cleared for the next dd. The state stays eDlDD until the dl ends.
                ddBuffer = "";
            } else if (qName.equalsIgnoreCase("dl")) {
                // Leaving the dl resets the state, so dd elements outside a dl are ignored.
                state = ElementType.eNone;
            } else if (qName.equalsIgnoreCase("video")) {
                // At the end of a video the finished item is added to the map or folded into an
                // existing one.
                VodItem existedItem = null;
                // Same title grouping as parseItems, but entries are combined with merge and short
                // keys are not excluded.
                if (VodListParser.getResultMap(VodListParser.this).containsKey(currentItem.title))
                    existedItem = (VodItem) VodListParser.getResultMap(VodListParser.this).get(currentItem.title);
                else {
                    boolean find = false;
                    for (Object key : VodListParser.getResultMap(VodListParser.this).keySet()) {
                        String string = (String) key;
                        // Keys of the same length that did not match exactly are different titles.
                        if (string.length() == currentItem.title.length()) continue;
                        if (string.length() > currentItem.title.length()) {
                            // Example: key "abcdef" and title "abcd" merge into that item, which
                            // moves to key "abcd".
                            if (string.startsWith(currentItem.title)) {
                                VodItem item = (VodItem) VodListParser.getResultMap(VodListParser.this).get(string);
                                if (item != null) {
                                    item.merge(currentItem);
                                    // The method returns right after changing the map, otherwise
                                    // the key-set iterator would throw.
                                    VodListParser.getResultMap(VodListParser.this).put(currentItem.title, item);
                                    VodListParser.getResultMap(VodListParser.this).remove(string);
                                    return;
                                }
                                break;
                            }
                        } else if (currentItem.title.startsWith(string)) {
                            existedItem = (VodItem) VodListParser.getResultMap(VodListParser.this).get(string);
                            if (existedItem != null) find = true;
                            break;
                        }
                    }
                    // With no prefix match the item goes in under its own title.
                    if (!find) {
                        VodListParser.getResultMap(VodListParser.this).put(currentItem.title, currentItem);
                        return;
                    }
                }
                if (existedItem == null) return;
                // An exact or prefix match ends here, with the new item's fields folded in by
                // merge.
                existedItem.merge(currentItem);
            }
        }
    }

}
