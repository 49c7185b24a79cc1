/*
 * Turns a spec string of the form "mode$url$..." into a list of stream URLs. The constructor
 * splits the spec into a request URL, an optional base URL, a parse rule and an optional suffix,
 * keeps the last three in fields, and then starts one asynchronous request chosen by mode. The
 * callback for that request (handleSite, handlePost or handlePlain) supplies a default rule when
 * none was given, runs parseBody on the response and reports results and error through
 * ResultListener. parseBody picks a parser by rule prefix and passes every URL it finds to addUrl,
 * which completes relative URLs against baseUrl or wraps absolute ones with the suffix.
 */
package app.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.seldeto.taiwan_news_yt.AppUtils;
import com.seldeto.taiwan_news_yt.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class LinkExtractor {
    /**
     * All three are set in the constructor. A handler may later fill rule with a default, and
     * parseBody may strip its prefix.
     */
    private String rule = null, suffix = null, baseUrl = null;
    /**
     * Created only after the spec is found to contain a '$', so it is still null when the listener
     * gets the early null result.
     */
    private ArrayList results = null;
    /**
     * parseBody may set this from a JSON error key, but the handlers overwrite it with the
     * not-found text whenever no URL was collected, so a message taken from the JSON survives only
     * alongside found URLs.
     */
    private String error = null;

    public interface ResultListener {
        void onLinksFound(int id, ArrayList results, String error);
    }

    public LinkExtractor(final Context context, final int id, final String text, final ResultListener listener) {
        // The mode is the text before the first '$'. Without any '$' there is nothing to fetch, so
        // the listener gets a null list and a null error at once.
        int k = text.indexOf('$');

        if (k == -1) {
            listener.onLinksFound(id, null, null);
            return;
        }

        final String mode = text.substring(0, k);
        String s = text.substring(k + 1);
        if (!s.startsWith("http")) s = "http" + s;
        k = s.indexOf('$');

        if (k != -1) { // url$baseUrl$rule, or url$rule$$suffix for json::, reg:: and jsoup:: rules
            rule = s.substring(k + 1);
            s = s.substring(0, k);

            // For these prefixes, the text after "$$" becomes the suffix used by addUrl:
            // "json::a,b$$r" gives rule "json::a,b" and suffix "r".
            if (rule.startsWith("json::") || rule.startsWith("reg::") || rule.startsWith("jsoup::")) {
                k = rule.indexOf("$$");

                if (k != -1) {
                    suffix = rule.substring(k + 2);
                    rule = rule.substring(0, k);
                }
            } else {
                k = rule.indexOf('$');

                if (k != -1) {
                    baseUrl = rule.substring(0, k);
                    rule = rule.substring(k + 1);
                } else {
                    baseUrl = rule;
                    rule = null;
                }
            }
        }

        results = new ArrayList();
        final SharedPreferences sp = AppUtils.getAppPreferences(context);
        final String url = s;

        switch (mode) {
            case "hget":
                String from;

                // Picks a site label by URL substring. The checks run in order and the first match
                // wins; the label decides the defaults used in handleSite.
                if (url.contains("api2/streaming/get")) {
                    from = "friday";
                } else if (url.contains("ofiii.com/")) {
                    if (url.contains("watch/ofiii")) {
                        if (rule == null) {
                            String assetId = url.substring( url.indexOf("watch/")+6);
                            rule = "scpjson::__NEXT_DATA__";
                            rule += "::hpost$s://www.ofiii.com/?asset_id=" + assetId + "#%s&media_type=vod-channel";
                            rule += "::focus_program,asset_id";
                        }
                    } else if (url.contains("/vod/")) {
                        if (rule == null) {
                            rule = "scpjson::__NEXT_DATA__";
                            rule += "::hpost$s://www.ofiii.com/?asset_id=%s&media_type=%s";
                            rule += "::assetId::contentType";
                        }
                    }
                    from = "ofiii";
                } else if (url.contains("HiNet/GetURL.ashx")) {
                    // The default comes from preferences or from the built-in Base64 text and is
                    // decoded as UTF-8 in both cases, so a stored preference must also be Base64.
                    if (baseUrl == null) {
                        baseUrl = sp.getString("hget_hinet_website", "aHR0cHM6Ly9lbWJlZC40Z3R2LnR2L0hpTmV0L0NvbWVkeSUyMENlbnRyYWwuaHRtbD9wbGF5ZXJfYXV0b3BsYXk9b24mcGxheWVyX211dGU9b2ZmJnBsYXllcl9mdWxsc2NyZWVuPW9u");
                        baseUrl = new String(Base64.decode(baseUrl, android.util.Base64.DEFAULT), Charset.forName("UTF-8"));
                    }

                    if (rule == null)
                        rule = sp.getString("hget_hinet_parser_aes_rule", "json::VideoURL::Desc::AES");
                    from = "hinet";
                } else {
                    from = "others";
                }

                final String site = from;
                // The fetcher gets the URL and the base URL. Its response text reaches handleSite
                // together with the site label.
                new HttpFetcher(data -> handleSite(site, context, listener, id, data), new String[]{url, baseUrl});
                break;
            case "hpost":
                // With no base URL, the spec URL becomes the referer that RemoteUrlLoader reads
                // asset_id and media_type from, and the POST goes to the endpoint stored in
                // preferences instead.
                if (baseUrl == null && url.contains("ofiii")) {
                    baseUrl = url;
                    s = sp.getString("hpost_defaultoi_website", "https://api.ofiii.com/cdi/v3/rpc");
                }

                new RemoteUrlLoader(data -> handlePost(sp, context, listener, id, data), s, baseUrl);
                break;
            default:
                // Any other mode fetches the URL, passing the URL itself as the second argument,
                // and uses the jsoup default rule.
                new HttpFetcher(data -> handlePlain(context, listener, id, data), new String[]{url, url});
                break;
        }
    }

    /**
     * Applies get() once per comma-separated part, skipping the rest once the value is null.
     * Returns "" for null, otherwise asText().
     */
    private String selectValue(JsonNode json, String rule) {
        if (rule.contains(",")) {
            String[] cols = rule.split(",");

            for (int i = 0; i < cols.length; i++)
                if (json != null)
                    json = json.get(cols[i]);
        } else {
            json = json.get(rule);
        }

        return json != null ? json.asText() : "";
    }

    /**
     * A null or empty body reports the blank-URL error. Otherwise the rule from preferences, or
     * the built-in json rule, reads result.asset_urls. Exceptions are dropped, so the listener is
     * still called with whatever was collected.
     */
    private void handlePost(SharedPreferences sp, Context context, ResultListener listener, int id, String data) {
        try {
            if (data != null && data.length() > 0) {
                if (rule == null)
                    rule = sp.getString("hpost_defaultoi_parser_rule", "json::result,asset_urls");
                parseBody(data);
                if (results.size() == 0) error = context.getString(R.string.zh_err_url_not_found);
            } else {
                error = context.getString(R.string.err_url_blank);
            }
        } catch (Exception e) {
        }

        listener.onLinksFound(id, results, error);
    }

    /**
     * Only one label has a built-in rule. For any other label with no rule nothing is parsed and
     * error stays null, so the listener receives an empty list with no error.
     */
    private void handleSite(String from, Context context, ResultListener listener, int id, final String data) {
        try {
            if (data != null) {
                String d = data;

                if (rule == null) {
                    switch (from) {
                        case "friday":
                            rule = "json::data,streaming::message";
                            break;
                    }
                }

                if (rule != null) {
                    // Strips a JSONP wrapper: "channelname(" is 12 characters long, so
                    // "channelname({...})" becomes "{...}".
                    if (rule.startsWith("json::") && from.equals("hinet") && data.startsWith("channelname(")) {
                        d = data.substring(12, d.length() - 1);
                    }

                    parseBody(d);
                    if (results.size() == 0) error = context.getString(R.string.zh_err_url_not_found);
                }
            } else {
                error = context.getString(R.string.err_url_blank);
            }
        } catch (Exception e) {
        }
        listener.onLinksFound(id, results, error);
    }

    private void handlePlain(Context context, ResultListener listener, int id, final String data) {
        if (data == null || data.length() == 0) error = context.getString(R.string.err_url_blank);
        else {
            // With this selector, parseBody reads the src attribute of each iframe and keeps it
            // only when it mentions m3u8 or youtube.
            if (rule == null) rule = "iframe[src]";
            parseBody(data);
            if (results.size() == 0) error = context.getString(R.string.zh_err_url_not_found);
        }
        listener.onLinksFound(id, results, error);
    }

    void addUrl(String url, String extra) {
        if (!url.startsWith("http")) {
            if (extra!= null && extra.contains("%s"))
                url = String.format(extra, url);
            else if (url.startsWith("//") && baseUrl != null)
                url = baseUrl.substring(0, baseUrl.indexOf(':') + 1) + url;  // protocol-relative: the base's scheme, its own host
            else if (url.startsWith("/") && baseUrl != null)
                url = (baseUrl + url).replaceAll("(?<!:)//", "/");  // keep the "//" after the scheme
        } else if (suffix != null)
            url = "hget$" + url.substring(4) + "$" + suffix;
        results.add(url);
    }

    /**
     * Any exception ends the parse silently, and URLs added before it stay in results.
     */
    void parseBody(final String data) {
        try {
            if (rule.startsWith("json::")) {
                String[] cols;
                JSONObject node = new JSONObject(data);

                // "json::a,b::msg::ex" splits into the path "a,b", the error key "msg" and the
                // extra "ex".
                int e = rule.indexOf("::", 6);
                String extra = null;
                String rest = e != -1 ? rule.substring(6, e) : rule.substring(6);

                if (e != -1) {
                    // key of the error message, optionally followed by "::" and the extra value
                    String errorKey = rule.substring(e + 2);
                    e = errorKey.indexOf("::");

                    if (e != -1) {
                        extra = errorKey.substring(e + 2);
                        errorKey = errorKey.substring(0, e);
                    }

                    // A comma-separated error key walks nested objects. If any step is missing,
                    // error stays unset.
                    if (errorKey.contains(",")) {
                        JSONObject temp = node;
                        cols = errorKey.split(",");
                        int i = 0;

                        while (i < cols.length - 1  && temp.has(cols[i])) {
                            temp = temp.getJSONObject(cols[i++]);
                        }

                        if (i == cols.length - 1 && temp.has(cols[i])) {
                            error = temp.getString(cols[i]);
                        }
                    } else if (node.has(errorKey)) {
                        error = node.getString(errorKey);
                    }
                }

                // Walks the path. A step whose value text starts with '[' descends into the first
                // object of that array. If the walk stops early or the last key is missing,
                // nothing is added.
                if (rest.contains(",")) {
                    cols = rest.split(",");
                    int i = 0;

                    while (i < cols.length - 1  && node.has(cols[i])) {
                        final String col = cols[i];
                        boolean arrayMode = node.getString(col).startsWith("[");
                        node = arrayMode ? node.getJSONArray(col).getJSONObject(0) : node.getJSONObject(col);
                        i++;
                    }

                    if (i == cols.length - 1 && node.has(cols[i])) {
                        final String first = node.getString(cols[i]);

                        // The last value is either an array whose entries are each added, or a
                        // single string.
                        if (first.startsWith("[")) {
                            JSONArray children = node.getJSONArray(cols[i]);

                            for (i = 0; i < children.length(); i++)
                                addUrl(children.getString(i), extra);
                        } else {
                            addUrl(first, extra);
                        }
                    }
                } else {
                    if (!node.has(rest))
                        return;

                    final String first = node.getString(rest);

                    if (first.startsWith("[")) {
                        JSONArray children = node.getJSONArray(rest);

                        for (int i = 0; i < children.length(); i++)
                            addUrl(children.getString(i), extra);
                    } else {
                        addUrl(first, extra);
                    }
                }
            } else if (rule.startsWith("reg::")) {
                String line, url;
                int start, end, k, m;
                // The rule has the form reg::key::from::to, or reg::key::from::mid::from2::to2.
                // Only lines containing key are used; the line is rewritten from->to, or in the
                // longer form from->mid and then from2->to2. The first non-empty result is added
                // and the scan stops.
                start = rule.indexOf("::", 5);
                String key = rule.substring(5, start);
                Scanner regex = new Scanner(data);

                while (regex.hasNextLine()) {
                    line = regex.nextLine();

                    if (!line.contains(key)) continue;
                    end = rule.indexOf("::", start + 2);
                    String from = rule.substring(start + 2, end);
                    String to = rule.substring(end + 2);

                    k = to.contains("::") ? rule.indexOf("::", end + 2) : -1;

                    if (k != -1) {
                        m = rule.indexOf("::", k + 2);

                        if (k != -1 && m != -1) {
                            line = line.replaceAll(from, rule.substring(end + 2, k));
                            from = rule.substring(k + 2, m);
                            to = rule.substring(m + 2);
                        }
                    }

                    url = line.replaceAll(from, to);
                    if (url != null && url.length() > 0) {
                        addUrl(url, null);
                        break;
                    }
                }

                regex.close();
            }  else if (rule.startsWith("scpjson::")) {
                // The rule has the form scpjson::id::path, scpjson::id::format::sel or
                // scpjson::id::format::sel1::sel2. The JSON comes from the text of the HTML
                // element with that id. Either the selected value is the URL, or the selected
                // values fill format's %s placeholders; an empty value adds nothing.
                int e = rule.indexOf("::", 9);
                String id = rule.substring(9, e);

                Document d = Jsoup.parse(data);
                Element script = d.getElementById(id);

                JsonNode node = new ObjectMapper().readTree(script.data());
                String url;

                int idx = rule.indexOf("::", e + 2);
                if (idx != -1) {
                    String format = rule.substring(e + 2, idx);  //the formatter
                    String selector = rule.substring(idx + 2);
                    int m = selector.indexOf("::");

                    if (m != -1) {
                        String v1 = selectValue(node, selector.substring(0, m));
                        String v2 = selectValue(node, selector.substring(m + 2));

                        if (v1.isEmpty() || v2.isEmpty()) return;
                        url = String.format(format, v1, v2);
                    } else {
                        String v1 = selectValue(node, selector);
                        if (v1.isEmpty()) return;
                        url = String.format(format, v1);
                    }
                } else {
                    url = selectValue(node, rule.substring(e + 2));
                    if (url.isEmpty()) return;
                }
                addUrl(url, null);
            } else {
                // The prefix is removed from the field itself, so from here on rule holds the bare
                // selector.
                if (rule.startsWith("jsoup::")) rule = rule.substring(7);
                Elements links = Jsoup.parse(data).select(rule);

                String keyword = null;
                // The attribute to read comes from the last bracket in the selector: "iframe[src]"
                // gives "src" and "a[href~=m3u8]" gives "href". Without a bracket, "src" is used.
                int k = rule.lastIndexOf('[');
                if (k != -1) {
                    keyword = rule.substring(k + 1);
                    int m = keyword.indexOf("~=");

                    if (m == -1) {
                        m = keyword.indexOf("]");
                        keyword = m == -1 ? null : keyword.substring(0, m).trim();
                    } else
                        keyword = keyword.substring(0, m).trim();
                }

                for (Element tag : links) {
                    String url = tag.attr(keyword != null ? keyword : "src");

                    // A tag without that attribute falls back to its whole HTML, so a URL held in
                    // text or in another attribute can still match.
                    if (url == null || url.length() == 0) url = tag.toString();

                    if (url.contains("m3u8") || url.contains("youtube")) {
                        if (url.contains("streamUrl=")) url = url.replaceAll(".*streamUrl=(.*m3u8).*", "$1");
                        addUrl(url, null);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
