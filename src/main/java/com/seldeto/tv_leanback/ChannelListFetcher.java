/*
 * Builds a channel XML file from a downloaded template and reports the outcome to a callback.
 * Construction starts the download, and onDownloaded hands the text to buildChannelFile. That
 * method copies ordinary lines into a temporary file and sets aside gen_items specs and set_pref
 * lines. It then queries each spec's source URLs for JSON video lists, merges entries with similar
 * titles into VodEntry records in one shared map, and appends them as item elements. Finally the
 * temporary file is compared with the existing .xml by MD5, and the callback is posted to the main
 * thread with the result code and the pref lines.
 */
package com.seldeto.tv_leanback;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.seldeto.taiwan_news_yt.AppUtils;

import app.source.WebSearch;
import app.source.HttpFetcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListFetcher {
    private LoadCallback callback;
    /**
     * Holds the text between "<set_pref " and "/>" for each such template line, e.g. "key=value",
     * in template order.
     */
    private ArrayList prefLines;
    private boolean forceWrite;
    /**
     * Starts from the caller's flag but is turned off for the rest of the run once a commented-out
     * gen_items line is read.
     */
    private boolean collectGenItems;
    private text.BookPageParser f4BkParser;
    private SimpleDateFormat simpleDateFormat;
    private String channelName;
    private String baseName;
    /**
     * One week before construction; it bounds both the new-item test in parseList and the log-file
     * freshness test in buildChannelFile.
     */
    private Date earlyDate;
    /**
     * One title merged across all sources; ids is a comma-separated list of quoted prefix+vod_id
     * values, later written inside brackets as the item link.
     */
    class VodEntry {
        String title;
        String addTime;
        String year;
        String areaAndActors;
        String remarks;
        String ids;
        String group;
        String picUrl;
        long timestamp;
        boolean updated;

        /**
         * Fills gaps from another record of the same title. Year and area/actors keep their first
         * value, the id is appended once, and remarks and picture may be replaced. Any missing key
         * throws into the empty catch, so the remaining fields of that call are left unchanged.
         */
        void merge(String prefix, JSONObject vodInfo) {
            try {
                if (year == null) {
                    if (vodInfo.has("d_year"))
                        year = vodInfo.getString("d_year");
                    else if (vodInfo.has("vod_year"))
                        year = vodInfo.getString("vod_year");
                }
                if (areaAndActors == null)
                    areaAndActors = vodInfo.getString("vod_area").trim() + "," +
                            vodInfo.getString("vod_actor").trim();
                String si = prefix + vodInfo.getString("vod_id");
                // A substring test on the quoted form, so a repeated source record adds no
                // duplicate id.
                if (!ids.contains(si))
                    ids += ",'" + si + "'";
                String s = vodInfo.has("vod_continu")? vodInfo.getString("vod_continu"):
                        vodInfo.getString("vod_remarks");
                // Remarks are replaced only by text that contains 全 and is strictly shorter than
                // the current one.
                if (s.contains("全") && remarks.length() > s.length())
                    remarks = s;
                s = null;
                if (vodInfo.has("vod_pic"))
                    s = vodInfo.getString("vod_pic").trim();
                // A non-https picture replaces an https one, but never the reverse, so any
                // plain-http URL seen ends up kept.
                if (s != null && (picUrl == null ||
                        !s.startsWith("https") && picUrl.startsWith("https")))
                    picUrl = s;
            } catch (Exception e) {}
        }

        /**
         * Fields are read in order and a missing key aborts the rest. For example, no vod_area
         * leaves title, addTime, remarks, ids and picUrl null.
         */
        VodEntry(String vGroup, String prefix, JSONObject vodInfo) {
            group = vGroup;
            try {
                if (vodInfo.has("d_year"))
                    year = vodInfo.getString("d_year");
                else if (vodInfo.has("vod_year"))
                    year = vodInfo.getString("vod_year");
                areaAndActors = vodInfo.getString("vod_area").trim() + "," +
                        vodInfo.getString("vod_actor").trim();
                // Same tag stripping and lower-casing as the map key in parseList, but without the
                // cut at separators.
                title = vodInfo.getString("vod_name").replaceAll("<.*?>","")
                        .trim().toLowerCase();
                addTime = vodInfo.has("vod_addtime")? vodInfo.getString("vod_addtime"):
                        vodInfo.getString("vod_time");
                remarks = vodInfo.has("vod_continu")? vodInfo.getString("vod_continu"):
                        vodInfo.getString("vod_remarks");
                // Only remarks containing 全 are kept; anything else becomes the empty string.
                if (!remarks.contains("全"))
                    remarks = "";
                ids = "'" + prefix + vodInfo.getString("vod_id") + "'";
                picUrl = vodInfo.has("vod_pic")? vodInfo.getString("vod_pic").trim(): null;
            } catch (Exception e) {}
            updated = false;
            timestamp = 0;
        }
    }

    /**
     * How many more entries of the current gen_items spec may be flagged updated in parseList;
     * reset to 3 or the spec's cnt before each spec.
     */
    private int newItemsLeft;
    /**
     * 0 until buildChannelFile reaches the comparison, then 2 if the new file differs from the
     * existing one and 1 if it is identical.
     */
    private int updateResult;

    ChannelListFetcher(boolean forceUpdate,
                       boolean genDrama, String name, String baseName,
                       text.BookPageParser f4Parser, LoadCallback onLoad) {
        callback = onLoad;
        updateResult = 0;
        newItemsLeft = 0; // no more than this number of vod_items
                          // have show=true
        forceWrite = forceUpdate;
        collectGenItems = genDrama;
        channelName = name;
        this.baseName = baseName;
        f4BkParser = f4Parser;
        Locale defaultLocale = Locale.getDefault();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale);
        earlyDate = new Date(System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS);
        prefLines = new ArrayList();

        final String url[] = {String.format("https://raw.githubusercontent.com/example-owner/tvsample/%s/%s",
                "master", channelName)};
        // The fetcher calls onDownloaded with the body text, so creating the object is all a
        // caller needs to do.
        new HttpFetcher(str -> onDownloaded(str), url);
    }

    /**
     * Files of different lengths are unequal without being read. Otherwise both are read fully
     * through MD5 digest streams and the digests compared. Any exception, such as a missing file,
     * gives false.
     */
    private boolean sameContent(File f1, File f2) {
        boolean result = false;
        if (f1.length() == f2.length()) {
            try {
                MessageDigest md1 = MessageDigest.getInstance("MD5");
                MessageDigest md2 = MessageDigest.getInstance("MD5");
                InputStream is1 = new FileInputStream(f1);
                InputStream is2 = new FileInputStream(f2);
                try {
                    is1 = new DigestInputStream(is1, md1);
                    is2 = new DigestInputStream(is2, md2);
                    // read both files through so the digests cover their content
                    byte[] buf = new byte[8192];
                    while (is1.read(buf) != -1) {
                    }
                    while (is2.read(buf) != -1) {
                    }
                } finally {
                    try {
                        is1.close();
                    } catch (Exception e) {
                    }
                    try {
                        is2.close();
                    } catch (Exception e) {
                    }
                }
                result = Arrays.equals(md1.digest(), md2.digest());
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Blocking GET with 5-second timeouts; the whole body is read at once through the "\A"
     * delimiter. The body must be a JSON object with a "data" or "list" array. Each kept entry is
     * filed in map under a shortened title key. Errors in one entry skip only that entry, while
     * connection and JSON errors propagate to the caller.
     */
    private synchronized void parseList(String surl, String prefix, String group, HashMap map)
            throws IOException, JSONException {
        URL url = new URL(surl);
        HttpURLConnection httpConn = surl.startsWith("https")?
                (HttpsURLConnection)url.openConnection(): (HttpURLConnection)url.openConnection();
        httpConn.setConnectTimeout(5000);
        httpConn.setReadTimeout(5000);
        httpConn.addRequestProperty("User-Agent", "anything");
        //set http request method
        httpConn.setRequestMethod("GET");
        httpConn.connect();
        InputStream ins = httpConn.getInputStream();
        String content = null;
        JSONArray vodList = null;
        try {
            Scanner s = new Scanner(ins).useDelimiter("\\A");
            content = s.hasNext() ? s.next() : "";
        } catch (Exception e) {
        }
        ins.close();
        if (content != null && content.length() > 0) {
            JSONObject jObj = new JSONObject(content);
            if (jObj.has("data"))
                vodList = jObj.getJSONArray("data");
            else if (jObj.has("list"))
                vodList = jObj.getJSONArray("list");
            if (vodList != null) {
                int N = vodList.length();
                for (int i = 0; i < N; ++i) {
                    try {
                        JSONObject vodInfo = vodList.getJSONObject(i);
                        String vodUrl = (vodInfo.has("vod_url") ?
                                vodInfo.getString("vod_url"):
                                vodInfo.getString("vod_play_url")).trim();
                        String category = (vodInfo.has("list_name") ?
                                vodInfo.getString("list_name"):
                                vodInfo.getString("type_name")).trim();
                        // Only entries whose play URL mentions .m3u8 and whose category lacks 伦
                        // are kept.
                        if (!vodUrl.contains(".m3u8") ||
                                category.contains("伦"))
                            continue;

                        String key = vodInfo.getString("vod_name").replaceAll("<.*?>","")
                                .trim().toLowerCase();
                        // Full-width punctuation is mapped to ASCII only for the separator test.
                        // The key keeps its original characters, e.g. "abc (2020)" becomes "abc",
                        // and "ａｂ：x" becomes "ａｂ".
                        for (int ki = 0; ki < key.length(); ++ki) {
                            char ch = key.charAt(ki);
                            if (ch >= '\uff01' && ch <= '\uff5e')
                                ch -= '\ufee0';
                            if ("/([{:$.,_ ".indexOf(ch) >= 0) {
                                key = key.substring(0, ki);
                                break;
                            }
                        }
                        VodEntry ev = null;
                        if (!map.containsKey(key)) {
                            int length = key.length(), isSimilar = 0;
                            // Looks for a prefix relation with an existing key, ignoring keys of
                            // equal length or two characters or fewer. A longer existing key, e.g.
                            // "abcd" when "abc" arrives, is re-keyed to the shorter one. A shorter
                            // existing key, e.g. "abc" when "abcd" arrives, absorbs the new
                            // record.
                            for (Object keyobj : map.keySet().toArray()) {
                                String k1 = (String)keyobj;
                                if (k1.length() == length || k1.length() <= 2)
                                    continue;
                                if (k1.length() > length &&
                                        k1.startsWith(key)) {
                                    ev = (VodEntry)map.get(k1);
                                    map.put(key, ev);
                                    map.remove(k1);
                                    isSimilar = 1;
                                    break;
                                }
                                if (key.startsWith(k1)) {
                                    ev = (VodEntry)map.get(k1);
                                    isSimilar = 1;
                                    break;
                                }
                            }
                            if (isSimilar != 0) {
                                if (ev != null)
                                    ev.merge(prefix, vodInfo);
                                continue;
                            }
                            ev = new VodEntry(group, prefix, vodInfo);
                            // An unparsable add time throws here, so the entry is never put into
                            // the map.
                            Date dt = simpleDateFormat.parse(ev.addTime);
                            if (newItemsLeft > 0) {
                                // Year is compared as a string, so "2018" qualifies and "2017"
                                // does not. The add time must also fall within the last week, and
                                // the spec's budget must not be used up.
                                ev.updated = (ev.year != null &&
                                        ev.year.compareTo("2017") > 0 &&
                                        earlyDate.before(dt));
                                if (ev.updated)
                                    --newItemsLeft;
                            }
                            map.put(key, ev);
                        } else {
                            ev = (VodEntry)map.get(key);
                            if (ev == null)
                                continue;
                        }
                        // For a freshly built entry this re-applies the same record, so its ids
                        // and remarks stay as they were.
                        ev.merge(prefix, vodInfo);
                    } catch (Exception e) {}
                }
            }
        }
    }

    private void notifyCallback() {
        try {
            LoadCallback f = callback;
            if (f != null)
                f.onLoaded(updateResult, prefLines);
        } catch (Exception e) {}
    }

    /**
     * Empty or missing text skips building, so the callback still runs but receives result 0 and
     * no pref lines. Posting to the main looper lets the callback touch views.
     */
    private void onDownloaded(String output) {
        if (output != null && output.length() != 0)
            buildChannelFile(new ByteArrayInputStream(output.getBytes()));
        new Handler(Looper.getMainLooper()).post(() -> notifyCallback());
    }

    /**
     * Ampersand is escaped first so the entities added afterwards are not escaped twice;
     * String.valueOf writes a null field as "null".
     */
    private static String xmlText(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Arguments are swapped so newer timestamps come first; entries left at timestamp 0 sink to
     * the end in map order, since Collections.sort is stable.
     */
    private static int compareByTime(VodEntry l, VodEntry r) {
        return Long.compare(r.timestamp, l.timestamp);
    }
    /**
     * The output file stays open after the copy phase so the generated items can be appended
     * before the closing tag.
     */
    private void buildChannelFile(InputStream inputs) {
        try {
            BufferedReader INP = new BufferedReader(new InputStreamReader(inputs));
            File f2 = new File(AppUtils.dataDir, baseName + ".tmp");
            f2.createNewFile();
            ArrayList spec = new ArrayList();
            BufferedWriter OUT = new BufferedWriter(new FileWriter(f2));
            OUT.write("<?xml version=\"1.0\"?>\n");
            OUT.write("<channel>\n");
            for (;;) {
                String line = INP.readLine();
                if (line == null)
                    break;
                if (line.contains("<!--gen_items ")) {
                    collectGenItems = false;
                    continue;
                }
                if (line.contains("<gen_items ")) {
                    if (collectGenItems) {
                        int sp = line.indexOf("<gen_items");
                        if (sp != -1) {
                            int ep = line.indexOf("/>", sp);
                            if (ep != -1)
                                spec.add(line.substring(sp + 11, ep));
                        }
                    }
                    continue;
                }
                if (line.contains("<set_pref ")) {
                    int sp = line.indexOf("<set_pref ");
                    if (sp != -1) {
                        int ep = line.indexOf("/>", sp);
                        if (ep != -1) {
                            // sp + 10 skips "<set_pref "; a ziyuan_path value is handed to
                            // WebSearch before any source lookup below uses it.
                            line = line.substring(sp + 10, ep);
                            prefLines.add(line);
                            if (line.startsWith("ziyuan_path="))
                                WebSearch.setSourceConfig(line.substring(12));
                        }
                    }
                    continue;
                }
                OUT.write(line);
                OUT.newLine();
            }
            OUT.flush();
            INP.close();
            // Shared by all specs, so a title found under several specs is merged into one entry
            // that keeps the group of the spec that created it.
            final LinkedHashMap allResults = new LinkedHashMap();
            for (Object s : spec) {
                String s1 = (String)s;
                newItemsLeft = 3;
                int p1 = s1.indexOf("cnt=\"");
                if (p1 != -1) {
                    int p2 = s1.indexOf('"', p1 + 5);
                    if (p2 != -1) {
                        try {
                            newItemsLeft = Integer.parseInt(s1.substring(p1 + 5, p2));
                        } catch (Exception ne) {}
                    }
                }
                String group = "戲劇";
                p1 = s1.indexOf("group=\"");
                if (p1 != -1) {
                    int p2 = s1.indexOf('"', p1 + 7);
                    if (p2 != -1)
                        group = s1.substring(p1 + 7, p2);
                }
                p1 = s1.indexOf("link=\"");
                if (p1 != -1) {
                    int p2 = s1.indexOf('"', p1 + 6);
                    if (p2 != -1) {
                        // The link must look like ['p#path','q#path']. Text up to and including
                        // the first '#' is the source prefix, which is empty when there is none.
                        // For example, with a ".php/" base "x#?cid=5&vodids=9" becomes
                        // base+"?t=5&ids=9&ac=detail".
                        s1 = s1.substring(p1 + 6, p2).replaceAll("&amp;", "&");
                        if (s1.startsWith("['") && s1.endsWith("']")) {
                            String[] urls = s1.substring(2, s1.length() - 2).split("'\\s*?,\\s*?'");
                            if (urls.length > 0) {
                                for (String url: urls) {
                                    try {
                                        int idp = url.indexOf("#") + 1;
                                        String wsPrefix = url.substring(0, idp).trim();
                                        String baseUrl = WebSearch.findBaseUrl(wsPrefix);
                                        if (baseUrl != null) {
                                            if (baseUrl.contains(".php/")) {
                                                s1 = baseUrl + url.substring(idp).replaceAll("cid=", "t=")
                                                        .replaceAll("vodids=", "ids=");
                                                s1 += "&ac=detail";
                                            } else
                                                s1 = baseUrl + url.substring(idp);
                                            // The prefix also goes into each id, and a failing URL
                                            // is only printed so the remaining ones still run.
                                            parseList(s1, wsPrefix, group, allResults);
                                        }
                                    } catch (Exception pe) {pe.printStackTrace();}
                                }
                            }
                        }
                    }
                }
            }
            ArrayList resultList = new ArrayList(allResults.size());
            for (Object obj: allResults.entrySet()) {
                Map.Entry e = (Map.Entry)obj;
                VodEntry ve = (VodEntry)e.getValue();
                try {
                    String s1 = ve.title + (ve.remarks.length() > 0? (" " + ve.remarks): "");
                    // The converted title plus remarks is the final item name; its first three
                    // characters, hashed with md5, name a .log file in the cache directory.
                    s1 = f4BkParser.convert(s1);
                    ve.title = s1;
                    String fileName = s1.length() > 3? s1.substring(0, 3): s1;
                    s1 = AppUtils.md5(fileName);
                    s1 += ".log";
                    File logf = new File(AppUtils.cacheDir, s1);
                    if (ve.updated == false) {
                        // A log over 400 bytes sets the sort timestamp. updated is set when it was
                        // modified within two weeks, since earlyDate is now minus one week: a log
                        // 10 days old gives 3 days ago after the week is added, which is after
                        // earlyDate.
                        if (logf.exists() && logf.isFile() && logf.length() > 400) {
                            ve.timestamp = logf.lastModified();
                            ve.updated = earlyDate.before(new Date(ve.timestamp + DateUtils.WEEK_IN_MILLIS));
                        }
                    }
                } catch (Exception je) {}
                resultList.add(ve);
            }
            if (resultList.size() > 1)
                Collections.sort(resultList, (l, r) -> compareByTime((VodEntry)l, (VodEntry)r));
            StringBuilder sb = new StringBuilder();
            for (Object obj: resultList) {
                VodEntry ve = (VodEntry)obj;
                sb.append("<item  group=\"").append(xmlText(ve.group)).append("\"");
                sb.append(" name=\"").append(xmlText(ve.title)).append("\"");
                sb.append(" type=\"combo\" show=\"").append(ve.updated? "true": "false").
                        append("\" link=\"[").append(xmlText(ve.ids)).append("]\" url=\"").append(xmlText(ve.picUrl)).append("\"");
                sb.append(" description=\"");
                if (ve.year != null && ve.year.length() > 0)
                    sb.append(xmlText(ve.year)).append(" ");
                if (ve.areaAndActors != null)
                    sb.append(xmlText(ve.areaAndActors));
                sb.append("\"/>");
                OUT.write(sb.toString());
                OUT.newLine();
                OUT.flush();
                sb.setLength(0);
            }
            OUT.write("</channel>"); OUT.newLine();
            OUT.flush();
            OUT.close();
            // The temporary file replaces the .xml only when forced or identical. Otherwise it
            // stays as baseName.tmp for a later rename.
            File f1 = new File(AppUtils.dataDir, baseName + ".xml");
            updateResult = 2;
            if (sameContent(f1, f2))
                updateResult = 1;
            if (forceWrite || updateResult == 1) {
                f1.delete();
                f2.renameTo(f1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives 0, 1 or 2 as described for updateResult, together with the collected set_pref
     * lines.
     */
    public interface LoadCallback {
        void onLoaded(int updateResult, ArrayList lines);
    }
}
