/*
 * Stand-in for the remote servers the app calls, which cannot be reached here: the YouTube Data API v3
 * (www.googleapis.com), YouTube's channel pages and thumbnails (www.youtube.com, i.ytimg.com,
 * yt3.ggpht.com), the Dailymotion API and its pictures (api.dailymotion.com, s1.dmcdn.net), the
 * channel-list file (raw.githubusercontent.com), pastebin and the IPTV index (pastebin.com,
 * lists.example), Bing's image of the day (www.bing.com), the VOD pages the link finders build
 * (kuyunzy.vip, v.youku.com, www.dayi.ca, tv8.fun, www.ofiii.com, api.ofiii.com), and, at localhost,
 * the pages, feeds and VOD CMS APIs a user types in.
 *
 * Plain Java, no dependencies. From the repository root, after a build made target/server.p12:
 *     java stubs/server/LocalServer.java [keystore]
 * It listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https). Every reply is computed from the
 * request and the data set in stubs/server/data (see stubs/server/README.md). Client JVMs resolve
 * the hosts through -Djdk.net.hosts.file=stubs/hosts and trust the certificate through
 * -Djavax.net.ssl.trustStore=target/truststore.p12.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reads every table once in main into static lists, then serves both listeners with one handler.
 * handle turns the exchange into a Req, route picks a builder by the Host header alone, and each
 * builder computes its Resp from the request and the tables. No request changes the tables, so the
 * only state requests share is the picture cache. Equal requests get different replies only where
 * a reply follows today's date or the clock, as relative VOD times, Bing days and live playlists
 * do. Any exception thrown while parsing or building a reply becomes a 500 reply naming it.
 */
public class LocalServer {

    static Path data;
    static List<Map<String, String>> ytChannels, ytVideos, ytPlaylists, dmUsers, dmVideos,
            vodClasses, vodVideos, shows, feeds, feedItems, liveChannels, ofiiiAssets, bingImages;
    static final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        data = Paths.get(System.getProperty("server.data", "stubs/server/data"));
        String keystore = args.length > 0 ? args[0] : System.getProperty("server.keystore", "target/server.p12");
        char[] password = System.getProperty("server.storepass", "changeit").toCharArray();
        int httpPort = Integer.getInteger("server.http.port", 80);
        int httpsPort = Integer.getInteger("server.https.port", 443);

        ytChannels = table("youtube/channels.txt");
        ytVideos = table("youtube/videos.txt");
        ytPlaylists = table("youtube/playlists.txt");
        dmUsers = table("dailymotion/users.txt");
        dmVideos = table("dailymotion/videos.txt");
        vodClasses = table("vod/classes.txt");
        vodVideos = table("vod/videos.txt");
        shows = table("web/shows.txt");
        feeds = table("web/feeds.txt");
        feedItems = table("web/feed-items.txt");
        liveChannels = table("web/live.txt");
        ofiiiAssets = table("web/ofiii.txt");
        bingImages = table("web/bing.txt");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 64);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", LocalServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("LocalServer: http://127.0.0.1:" + httpPort + " and https://127.0.0.1:" + httpsPort
                + ", data " + data.toAbsolutePath());
    }

    // ---------------------------------------------------------------- requests and replies

    static class Req {
        String method, scheme, host, path, query;
        Map<String, String> params = new LinkedHashMap<>();
        byte[] body;

        String p(String name) {
            return params.get(name);
        }

        String p(String name, String dflt) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? dflt : v;
        }
    }

    static class Resp {
        int status;
        String type;
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static void handle(HttpExchange ex) {
        Req r = new Req();
        Resp resp;
        try {
            r.method = ex.getRequestMethod();
            r.scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.toLowerCase(Locale.ROOT).replaceAll(":\\d+$", "");
            r.host = host;
            // split by hand: a path starting with "//" would parse as an authority
            String target = ex.getRequestURI().toString();
            int q = target.indexOf('?');
            String rawPath = q < 0 ? target : target.substring(0, q), rawQuery = q < 0 ? null : target.substring(q + 1);
            if (rawPath.matches("(?i)https?://.*")) rawPath = rawPath.replaceFirst("(?i)https?://[^/]*", ""); // absolute form
            r.path = decode(rawPath.replace("+", "%2B")).replaceAll("/{2,}", "/"); // slashes merged, as web servers do
            r.query = rawQuery == null ? "" : rawQuery;
            parseQuery(r.query, r.params);
            try (InputStream in = ex.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            resp = route(r);
        } catch (Exception e) {
            e.printStackTrace();
            resp = text(500, "text/plain", "500 " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(resp.status, head ? -1 : resp.body.length == 0 ? -1 : resp.body.length);
            if (!head && resp.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(resp.body);
                }
            }
            System.out.println(r.method + " " + r.scheme + "://" + r.host + ex.getRequestURI() + " -> " + resp.status
                    + " " + resp.body.length);
        } catch (IOException e) {
            System.out.println(r.method + " " + r.host + ex.getRequestURI() + " -> failed: " + e);
        } finally {
            ex.close();
        }
    }

    static Resp route(Req r) throws Exception {
        switch (r.host) {
            case "www.googleapis.com":
                return youtubeApi(r);
            case "www.youtube.com":
            case "youtube.com":
            case "m.youtube.com":
                return youtubePage(r);
            case "i.ytimg.com":
                return youtubeThumbnail(r);
            case "yt3.ggpht.com":
                return channelPicture(r);
            case "api.dailymotion.com":
                return dailymotionApi(r);
            case "www.dailymotion.com":
                return dailymotionPage(r);
            case "s1.dmcdn.net":
                return dailymotionPicture(r);
            case "raw.githubusercontent.com":
            case "pastebin.com":
            case "lists.example":
                return storedFile(r);
            case "www.bing.com":
                return bing(r);
            case "kuyunzy.vip":
                return kuyunPage(r);
            case "v.youku.com":
                return youkuPage(r);
            case "www.dayi.ca":
                return showPage(r, "dayi", strip(r.path, "/", ".html"));
            case "tv8.fun":
                return showPage(r, "tv8", strip(r.path, "/", ".html"));
            case "www.ofiii.com":
                return ofiiiPage(r);
            case "api.ofiii.com":
                return ofiiiRpc(r);
            default:
                return localSite(r);
        }
    }

    static Resp text(int status, String type, String body) {
        return new Resp(status, type.contains("charset") || type.startsWith("image") ? type : type + "; charset=utf-8",
                body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp html(String body) {
        return text(200, "text/html", body);
    }

    static Resp json(int status, Object value) {
        return text(status, "application/json", toJson(value, true));
    }

    static Resp notFound(Req r) {
        return text(404, "text/html", "<!DOCTYPE html><html><head><title>404 Not Found</title></head><body><h1>Not Found</h1><p>"
                + esc(r.path) + "</p></body></html>");
    }

    // ---------------------------------------------------------------- data

    /** Reads a table: '#' lines are comments, the first other line names the columns, fields are split on '|'. */
    static List<Map<String, String>> table(String name) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (header == null) {
                header = f;
                for (int i = 0; i < f.length; i++) header[i] = f[i].trim();
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                String v = i < f.length ? f[i].trim() : "";
                row.put(header[i], v.equals("-") ? "" : v);
            }
            rows.add(row);
        }
        return rows;
    }

    static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        if (value == null) return null;
        for (Map<String, String> row : rows) {
            if (value.equals(row.get(column))) return row;
        }
        return null;
    }

    static List<Map<String, String>> where(List<Map<String, String>> rows, Predicate<Map<String, String>> test) {
        return rows.stream().filter(test).collect(Collectors.toList());
    }

    static List<String> list(String commaList) {
        List<String> out = new ArrayList<>();
        if (commaList == null) return out;
        for (String s : commaList.split(",")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /** Case-insensitive: every whitespace-separated word of the query occurs in one of the texts. */
    static boolean matches(String query, String... texts) {
        if (query == null || query.isBlank()) return true;
        String all = String.join(" ", texts).toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!all.contains(word)) return false;
        }
        return true;
    }

    static int hits(String query, String text) {
        if (query == null) return 0;
        int n = 0;
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && text.toLowerCase(Locale.ROOT).contains(word)) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- YouTube Data API v3

    static final String[] THUMB_KEYS = {"default", "medium", "high", "standard", "maxres"};
    static final String[] THUMB_NAMES = {"default", "mqdefault", "hqdefault", "sddefault", "maxresdefault"};
    static final int[][] THUMB_SIZES = {{120, 90}, {320, 180}, {480, 360}, {640, 480}, {1280, 720}};

    /**
     * No API key or OAuth token is looked at and no quota is counted, so every call is answered,
     * where the real Data API refuses requests without a valid key.
     */
    static Resp youtubeApi(Req r) {
        if (!r.path.startsWith("/youtube/v3/")) return notFound(r);
        String resource = r.path.substring("/youtube/v3/".length());
        if (!List.of("search", "channels", "playlists", "playlistItems", "activities", "videos").contains(resource)) {
            return ytError(404, "notFound", "global", "Method not found.", null);
        }
        if (r.p("part") == null) {
            return ytError(400, "required", "global", "Required parameter: part", "part");
        }
        int max = num(r.p("maxResults", "5"), -1);
        if (max < 0 || max > 50) {
            return ytError(400, "invalidValue", "youtube.parameter",
                    "Invalid value '" + r.p("maxResults") + "'. Values must be within the range: [0, 50]", "maxResults");
        }
        int offset = 0;
        if (r.p("pageToken") != null) {
            offset = tokenOffset(r.p("pageToken"));
            if (offset < 0) {
                return ytError(400, "invalidPageToken", "youtube.parameter",
                        "The request specifies an invalid page token.", "pageToken");
            }
        }
        Set<String> parts = Set.copyOf(list(r.p("part")));
        try {
            return ytResource(r, resource, parts, offset, max);
        } catch (java.time.format.DateTimeParseException e) {
            return ytError(400, "invalidValue", "youtube.parameter", "Invalid date-time value: " + e.getParsedString(), "publishedAfter");
        }
    }

    static Resp ytResource(Req r, String resource, Set<String> parts, int offset, int max) {
        switch (resource) {
            case "search":
                return ytSearch(r, parts, offset, max);
            case "channels":
                return ytChannelList(r, parts, offset, max);
            case "playlists":
                return ytPlaylistList(r, parts, offset, max);
            case "playlistItems":
                return ytPlaylistItems(r, parts, offset, max);
            case "activities":
                return ytActivities(r, parts, offset, max);
            default:
                return ytVideoList(r, parts, offset, max);
        }
    }

    static Resp ytError(int code, String reason, String domain, String message, String location) {
        Map<String, Object> detail = obj("message", message, "domain", domain, "reason", reason);
        if (location != null) {
            detail.put("location", location);
            detail.put("locationType", "parameter");
        }
        String status = code == 400 ? "INVALID_ARGUMENT" : code == 401 ? "UNAUTHENTICATED"
                : code == 403 ? "PERMISSION_DENIED" : "NOT_FOUND";
        return json(code, obj("error", obj("code", code, "message", message, "errors", List.of(detail), "status", status)));
    }

    /** Page tokens carry the offset the way the real ones do: field 1 = offset, field 2 = direction. */
    static String pageToken(int offset, boolean previous) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x08);
        int v = offset;
        while (v >= 0x80) {
            b.write((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        b.write(v);
        b.write(0x10);
        b.write(previous ? 1 : 0);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b.toByteArray());
    }

    static int tokenOffset(String token) {
        try {
            byte[] b = Base64.getUrlDecoder().decode(token);
            if (b.length < 4 || b[0] != 0x08) return -1;
            int v = 0, shift = 0, i = 1;
            while (true) {
                int x = b[i++] & 0xff;
                v |= (x & 0x7f) << shift;
                shift += 7;
                if ((x & 0x80) == 0) break;
            }
            return b[i] == 0x10 ? v : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    static Map<String, Object> ytPage(String kind, List<?> all, int offset, int max, Map<String, Object> extra) {
        Map<String, Object> out = obj("kind", "youtube#" + kind, "etag", etag(kind + all.size() + offset));
        if (offset + max < all.size()) out.put("nextPageToken", pageToken(offset + max, false));
        if (offset > 0) out.put("prevPageToken", pageToken(Math.max(0, offset - max), true));
        if (extra != null) out.putAll(extra);
        out.put("pageInfo", obj("totalResults", all.size(), "resultsPerPage", max));
        out.put("items", new ArrayList<>(all.subList(Math.min(offset, all.size()), Math.min(offset + max, all.size()))));
        return out;
    }

    static String etag(String seed) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(md5(seed)).substring(0, 22);
    }

    static Map<String, String> channel(String id) {
        return find(ytChannels, "id", id);
    }

    static String uploadsId(Map<String, String> channel) {
        return "UU" + channel.get("id").substring(2);
    }

    static List<Map<String, String>> uploads(String channelId) {
        List<Map<String, String>> v = where(ytVideos, x -> x.get("channel").equals(channelId));
        v.sort(Comparator.comparing((Map<String, String> x) -> x.get("published")).reversed());
        return v;
    }

    static List<String> blocked(Map<String, String> video, boolean allowed) {
        String region = video.get("region");
        String prefix = allowed ? "allowed:" : "blocked:";
        return region.startsWith(prefix) ? list(region.substring(prefix.length())) : null;
    }

    static boolean viewableIn(Map<String, String> video, String country) {
        if (country == null) return true;
        List<String> b = blocked(video, false), a = blocked(video, true);
        return (b == null || !b.contains(country)) && (a == null || a.contains(country));
    }

    static String liveState(Map<String, String> video) {
        String live = video.get("live");
        return live.equals("live") || live.equals("upcoming") ? live : "none";
    }

    static Map<String, Object> videoThumbnails(String videoId, int count, boolean live) {
        Map<String, Object> t = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            t.put(THUMB_KEYS[i], obj("url", "https://i.ytimg.com/vi/" + videoId + "/" + THUMB_NAMES[i] + (live && i > 0 && i < 3 ? "_live" : "") + ".jpg",
                    "width", THUMB_SIZES[i][0], "height", THUMB_SIZES[i][1]));
        }
        return t;
    }

    static Map<String, Object> channelThumbnails(String channelId) {
        Map<String, Object> t = new LinkedHashMap<>();
        int[] sizes = {88, 240, 800};
        for (int i = 0; i < 3; i++) {
            t.put(THUMB_KEYS[i], obj("url", "https://yt3.ggpht.com/ytc/" + channelId + "=s" + sizes[i] + "-c-k-c0x00ffffff-no-rj",
                    "width", sizes[i], "height", sizes[i]));
        }
        return t;
    }

    static Map<String, Object> videoSnippet(Map<String, String> v, int thumbs) {
        Map<String, String> c = channel(v.get("channel"));
        return obj("publishedAt", v.get("published"), "channelId", v.get("channel"), "title", v.get("title"),
                "description", v.get("description"), "thumbnails", videoThumbnails(v.get("id"), thumbs, false),
                "channelTitle", c == null ? "" : c.get("title"));
    }

    static Map<String, Object> videoResource(Map<String, String> v, Set<String> parts) {
        Map<String, Object> item = obj("kind", "youtube#video", "etag", etag(v.get("id")), "id", v.get("id"));
        if (parts.contains("snippet")) {
            Map<String, Object> s = videoSnippet(v, 5);
            // Every video gets category 25 here, and with the fixed definition, caption, licence
            // and status values below, these fields never vary per video as they do on YouTube.
            s.put("categoryId", "25");
            s.put("liveBroadcastContent", liveState(v));
            s.put("localized", obj("title", v.get("title"), "description", v.get("description")));
            item.put("snippet", s);
        }
        if (parts.contains("contentDetails")) {
            Map<String, Object> d = obj("duration", v.get("duration"), "dimension", "2d", "definition", "hd",
                    "caption", "false", "licensedContent", true);
            List<String> b = blocked(v, false), a = blocked(v, true);
            if (b != null) d.put("regionRestriction", obj("blocked", b));
            if (a != null) d.put("regionRestriction", obj("allowed", a));
            d.put("contentRating", obj());
            d.put("projection", "rectangular");
            item.put("contentDetails", d);
        }
        if (parts.contains("statistics")) {
            int views = num(v.get("views"), 0);
            // Likes and comments are derived from views here, not stored: 10000 views give 400
            // likes and 50 comments.
            item.put("statistics", obj("viewCount", String.valueOf(views), "likeCount", String.valueOf(views / 25),
                    "favoriteCount", "0", "commentCount", String.valueOf(views / 200)));
        }
        if (parts.contains("status")) {
            item.put("status", obj("uploadStatus", "processed", "privacyStatus", "public", "license", "youtube",
                    "embeddable", true, "publicStatsViewable", true, "madeForKids", false));
        }
        if (parts.contains("liveStreamingDetails") && !v.get("live").isEmpty()) {
            // Start times are simply the publish time here, and a live video's concurrent viewers
            // are a fortieth of its views: 4000 views give 100.
            Map<String, Object> l = obj("scheduledStartTime", v.get("published"));
            if (!v.get("live").equals("upcoming")) l.put("actualStartTime", v.get("published"));
            if (v.get("live").equals("live")) l.put("concurrentViewers", String.valueOf(num(v.get("views"), 0) / 40));
            item.put("liveStreamingDetails", l);
        }
        return item;
    }

    static Map<String, Object> channelResource(Map<String, String> c, Set<String> parts) {
        Map<String, Object> item = obj("kind", "youtube#channel", "etag", etag(c.get("id")), "id", c.get("id"));
        if (parts.contains("snippet")) {
            item.put("snippet", obj("title", c.get("title"), "description", c.get("description"),
                    "customUrl", c.get("handle"), "publishedAt", c.get("published"),
                    "thumbnails", channelThumbnails(c.get("id")),
                    "localized", obj("title", c.get("title"), "description", c.get("description")),
                    "country", c.get("country")));
        }
        if (parts.contains("contentDetails")) {
            item.put("contentDetails", obj("relatedPlaylists", obj("likes", "", "uploads", uploadsId(c))));
        }
        if (parts.contains("statistics")) {
            List<Map<String, String>> v = uploads(c.get("id"));
            // A channel's view and video counts are summed from its uploads in the data, so they
            // match the videos listed for it.
            long views = v.stream().mapToLong(x -> num(x.get("views"), 0)).sum();
            item.put("statistics", obj("viewCount", String.valueOf(views), "subscriberCount", c.get("subscribers"),
                    "hiddenSubscriberCount", false, "videoCount", String.valueOf(v.size())));
        }
        return item;
    }

    /** A channel's uploads playlist ("UU" + the rest of its id) and the playlists in the data set. */
    static Map<String, String> playlist(String id) {
        Map<String, String> p = find(ytPlaylists, "id", id);
        if (p == null && id != null && id.startsWith("UU")) {
            Map<String, String> c = channel("UC" + id.substring(2));
            if (c != null) {
                p = new LinkedHashMap<>();
                p.put("id", id);
                p.put("channel", c.get("id"));
                p.put("published", c.get("published"));
                p.put("title", "Uploads from " + c.get("title"));
                p.put("description", "");
                p.put("videos", uploads(c.get("id")).stream().map(x -> x.get("id")).collect(Collectors.joining(",")));
            }
        }
        return p;
    }

    static List<Map<String, String>> playlistVideos(Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String id : list(p.get("videos"))) {
            Map<String, String> v = find(ytVideos, "id", id);
            if (v != null) out.add(v);
        }
        return out;
    }

    static Map<String, Object> playlistResource(Map<String, String> p, Set<String> parts) {
        Map<String, Object> item = obj("kind", "youtube#playlist", "etag", etag(p.get("id")), "id", p.get("id"));
        Map<String, String> c = channel(p.get("channel"));
        List<Map<String, String>> v = playlistVideos(p);
        if (parts.contains("snippet")) {
            item.put("snippet", obj("publishedAt", p.get("published"), "channelId", p.get("channel"),
                    "title", p.get("title"), "description", p.get("description"),
                    "thumbnails", v.isEmpty() ? channelThumbnails(p.get("channel")) : videoThumbnails(v.get(0).get("id"), 5, false),
                    "channelTitle", c == null ? "" : c.get("title"),
                    "localized", obj("title", p.get("title"), "description", p.get("description"))));
        }
        if (parts.contains("contentDetails")) item.put("contentDetails", obj("itemCount", v.size()));
        if (parts.contains("status")) item.put("status", obj("privacyStatus", "public"));
        return item;
    }

    static Resp ytSearch(Req r, Set<String> parts, int offset, int max) {
        List<String> types = list(r.p("type", "video,channel,playlist"));
        String q = r.p("q"), order = r.p("order", "relevance"), channelId = r.p("channelId"), eventType = r.p("eventType");
        if (eventType != null && !(types.size() == 1 && types.contains("video"))) {
            return ytError(400, "invalidSearchFilter", "youtube.search",
                    "The request contains an invalid combination of search filters and/or restrictions. Note that you must set the <code>type</code> parameter to <code>video</code> if you set either the <code>forContentOwner</code> or <code>forMine</code> parameters to <code>true</code>. You must also set the <code>type</code> parameter to <code>video</code> if you set a value for the <code>eventType</code>, <code>videoCaption</code>, <code>videoCategoryId</code>, <code>videoDefinition</code>, <code>videoDimension</code>, <code>videoDuration</code>, <code>videoEmbeddable</code>, <code>videoLicense</code>, <code>videoSyndicated</code>, or <code>videoType</code> parameters.",
                    null);
        }
        if (channelId != null && channel(channelId) == null) {
            return ytError(404, "channelNotFound", "youtube.search", "Channel not found.", "channelId");
        }
        String region = r.p("regionCode");
        Instant after = r.p("publishedAfter") == null ? null : Instant.parse(r.p("publishedAfter"));
        Instant before = r.p("publishedBefore") == null ? null : Instant.parse(r.p("publishedBefore"));
        List<Object[]> found = new ArrayList<>(); // {item, published, title, views, videoCount, relevance}
        if (types.contains("video")) {
            for (Map<String, String> v : ytVideos) {
                Map<String, String> c = channel(v.get("channel"));
                if (channelId != null && !channelId.equals(v.get("channel"))) continue;
                if (eventType != null && !eventType.equals(v.get("live"))) continue;
                if (!viewableIn(v, region)) continue;
                Instant t = Instant.parse(v.get("published"));
                if (after != null && t.isBefore(after) || before != null && !t.isBefore(before)) continue;
                // Every query word must occur as plain text in the title, description or channel
                // title; YouTube's search does not work by such substring tests.
                if (!matches(q, v.get("title"), v.get("description"), c.get("title"))) continue;
                boolean live = v.get("live").equals("live");
                Map<String, Object> s = obj("publishedAt", v.get("published"), "channelId", v.get("channel"),
                        "title", v.get("title"), "description", shorten(v.get("description")),
                        "thumbnails", videoThumbnails(v.get("id"), 3, live), "channelTitle", c.get("title"),
                        "liveBroadcastContent", liveState(v), "publishTime", v.get("published"));
                found.add(new Object[] {obj("kind", "youtube#searchResult", "etag", etag("s" + v.get("id")),
                        "id", obj("kind", "youtube#video", "videoId", v.get("id")), "snippet", s),
                        v.get("published"), v.get("title"), num(v.get("views"), 0), 0,
                        hits(q, v.get("title")) * 2 + hits(q, v.get("description"))});
            }
        }
        if (types.contains("channel")) {
            for (Map<String, String> c : ytChannels) {
                if (channelId != null && !channelId.equals(c.get("id"))) continue;
                if (!matches(q, c.get("title"), c.get("description"), c.get("handle"), c.get("username"))) continue;
                List<Map<String, String>> v = uploads(c.get("id"));
                boolean live = v.stream().anyMatch(x -> x.get("live").equals("live"));
                Map<String, Object> s = obj("publishedAt", c.get("published"), "channelId", c.get("id"),
                        "title", c.get("title"), "description", shorten(c.get("description")),
                        "thumbnails", channelThumbnails(c.get("id")), "channelTitle", c.get("title"),
                        "liveBroadcastContent", live ? "live" : "none", "publishTime", c.get("published"));
                found.add(new Object[] {obj("kind", "youtube#searchResult", "etag", etag("s" + c.get("id")),
                        "id", obj("kind", "youtube#channel", "channelId", c.get("id")), "snippet", s),
                        c.get("published"), c.get("title"), (int) v.stream().mapToLong(x -> num(x.get("views"), 0)).sum(),
                        v.size(), hits(q, c.get("title")) * 2 + hits(q, c.get("description"))});
            }
        }
        if (types.contains("playlist")) {
            for (Map<String, String> p : ytPlaylists) {
                if (channelId != null && !channelId.equals(p.get("channel"))) continue;
                if (!matches(q, p.get("title"), p.get("description"))) continue;
                Map<String, String> c = channel(p.get("channel"));
                List<Map<String, String>> v = playlistVideos(p);
                Map<String, Object> s = obj("publishedAt", p.get("published"), "channelId", p.get("channel"),
                        "title", p.get("title"), "description", shorten(p.get("description")),
                        "thumbnails", v.isEmpty() ? channelThumbnails(p.get("channel")) : videoThumbnails(v.get(0).get("id"), 3, false),
                        "channelTitle", c == null ? "" : c.get("title"), "liveBroadcastContent", "none",
                        "publishTime", p.get("published"));
                found.add(new Object[] {obj("kind", "youtube#searchResult", "etag", etag("s" + p.get("id")),
                        "id", obj("kind", "youtube#playlist", "playlistId", p.get("id")), "snippet", s),
                        p.get("published"), p.get("title"), 0, v.size(), hits(q, p.get("title")) * 2 + hits(q, p.get("description"))});
            }
        }
        Comparator<Object[]> byDate = Comparator.comparing((Object[] x) -> (String) x[1]).reversed();
        Comparator<Object[]> cmp;
        switch (order) {
            case "date":
                cmp = byDate;
                break;
            case "title":
                cmp = Comparator.comparing((Object[] x) -> ((String) x[2]).toLowerCase(Locale.ROOT));
                break;
            case "viewCount":
            // rating is sorted by view count here, just like viewCount, while YouTube sorts it by
            // rating, highest first.
            case "rating":
                cmp = Comparator.comparing((Object[] x) -> (Integer) x[3]).reversed();
                break;
            case "videoCount":
                cmp = Comparator.comparing((Object[] x) -> (Integer) x[4]).reversed().thenComparing(byDate);
                break;
            case "relevance":
                // Relevance here is only word hits, with the title counting double: for q "news
                // today" with both words in the title and one in the description the score is
                // 2*2+1 = 5, and ties go to the newer item; this is not YouTube's ranking.
                cmp = Comparator.comparing((Object[] x) -> (Integer) x[5]).reversed().thenComparing(byDate);
                break;
            default:
                return ytError(400, "invalidValue", "youtube.parameter", "Invalid value '" + order + "' for parameter order.", "order");
        }
        found.sort(cmp);
        List<Object> items = found.stream().map(x -> x[0]).collect(Collectors.toList());
        return json(200, ytPage("searchListResponse", items, offset, max, obj("regionCode", r.p("regionCode", "TW"))));
    }

    static Resp ytChannelList(Req r, Set<String> parts, int offset, int max) {
        List<Map<String, String>> found = new ArrayList<>();
        if (r.p("id") != null) {
            for (String id : list(r.p("id"))) {
                Map<String, String> c = channel(id);
                if (c != null) found.add(c);
            }
        } else if (r.p("forUsername") != null) {
            for (Map<String, String> c : ytChannels) {
                if (c.get("username").equalsIgnoreCase(r.p("forUsername"))) found.add(c);
            }
        } else if (r.p("forHandle") != null) {
            String h = r.p("forHandle").startsWith("@") ? r.p("forHandle") : "@" + r.p("forHandle");
            for (Map<String, String> c : ytChannels) {
                if (c.get("handle").equalsIgnoreCase(h)) found.add(c);
            }
        } else if (r.p("mine") != null || r.p("managedByMe") != null) {
            return ytError(401, "authError", "global", "Request had invalid authentication credentials.", "Authorization");
        } else {
            return ytError(400, "missingRequiredParameter", "youtube.parameter",
                    "No filter selected. Expected one of: forUsername, managedByMe, id, mine, mySubscribers, forHandle, categoryId",
                    "parameters.");
        }
        List<Object> items = found.stream().map(c -> channelResource(c, parts)).collect(Collectors.toList());
        Map<String, Object> page = ytPage("channelListResponse", items, offset, max, null);
        if (items.isEmpty()) page.remove("items"); // as the real API does when nothing matched
        return json(200, page);
    }

    static Resp ytPlaylistList(Req r, Set<String> parts, int offset, int max) {
        List<Map<String, String>> found = new ArrayList<>();
        if (r.p("id") != null) {
            for (String id : list(r.p("id"))) {
                Map<String, String> p = playlist(id);
                if (p != null) found.add(p);
            }
        } else if (r.p("channelId") != null) {
            if (channel(r.p("channelId")) == null) {
                return ytError(404, "channelNotFound", "youtube.playlist", "Channel not found.", "channelId");
            }
            found = where(ytPlaylists, p -> p.get("channel").equals(r.p("channelId")));
        } else {
            return ytError(400, "missingRequiredParameter", "youtube.parameter",
                    "No filter selected. Expected one of: channelId, id, mine", "parameters.");
        }
        List<Object> items = found.stream().map(p -> playlistResource(p, parts)).collect(Collectors.toList());
        return json(200, ytPage("playlistListResponse", items, offset, max, null));
    }

    static Resp ytPlaylistItems(Req r, Set<String> parts, int offset, int max) {
        String id = r.p("playlistId");
        if (id == null) {
            return ytError(400, "missingRequiredParameter", "youtube.parameter",
                    "No filter selected. Expected one of: playlistId, id", "parameters.");
        }
        Map<String, String> p = playlist(id);
        if (p == null) {
            return ytError(404, "playlistNotFound", "youtube.playlistItem",
                    "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.", "playlistId");
        }
        Map<String, String> owner = channel(p.get("channel"));
        List<Object> items = new ArrayList<>();
        List<Map<String, String>> videos = playlistVideos(p);
        for (int i = 0; i < videos.size(); i++) {
            Map<String, String> v = videos.get(i);
            if (r.p("videoId") != null && !r.p("videoId").equals(v.get("id"))) continue;
            Map<String, String> vc = channel(v.get("channel"));
            Map<String, Object> item = obj("kind", "youtube#playlistItem", "etag", etag(id + v.get("id")),
                    "id", Base64.getEncoder().encodeToString((id + "." + v.get("id")).getBytes(StandardCharsets.UTF_8)));
            if (parts.contains("snippet")) {
                Map<String, Object> s = videoSnippet(v, 5);
                s.put("channelId", p.get("channel"));
                s.put("channelTitle", owner == null ? "" : owner.get("title"));
                s.put("playlistId", id);
                s.put("position", i);
                s.put("resourceId", obj("kind", "youtube#video", "videoId", v.get("id")));
                s.put("videoOwnerChannelTitle", vc.get("title"));
                s.put("videoOwnerChannelId", vc.get("id"));
                item.put("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                item.put("contentDetails", obj("videoId", v.get("id"), "videoPublishedAt", v.get("published")));
            }
            if (parts.contains("status")) item.put("status", obj("privacyStatus", "public"));
            items.add(item);
        }
        return json(200, ytPage("playlistItemListResponse", items, offset, max, null));
    }

    static Resp ytActivities(Req r, Set<String> parts, int offset, int max) {
        String id = r.p("channelId");
        if (r.p("mine") != null) {
            return ytError(401, "authError", "global", "Request had invalid authentication credentials.", "Authorization");
        }
        if (id == null) {
            return ytError(400, "missingRequiredParameter", "youtube.parameter",
                    "No filter selected. Expected one of: channelId, mine", "parameters.");
        }
        if (channel(id) == null) {
            return ytError(404, "channelNotFound", "youtube.activity", "The channel identified with the request's <code>channelId</code> parameter cannot be found.", "channelId");
        }
        Instant after = r.p("publishedAfter") == null ? null : Instant.parse(r.p("publishedAfter"));
        Instant before = r.p("publishedBefore") == null ? null : Instant.parse(r.p("publishedBefore"));
        List<Object> items = new ArrayList<>();
        for (Map<String, String> v : uploads(id)) {
            Instant t = Instant.parse(v.get("published"));
            if (after != null && t.isBefore(after) || before != null && !t.isBefore(before)) continue;
            Map<String, Object> item = obj("kind", "youtube#activity", "etag", etag("a" + v.get("id")),
                    "id", etag("activity" + v.get("id")));
            if (parts.contains("snippet")) {
                Map<String, Object> s = videoSnippet(v, 5);
                // type is always upload here, one activity per upload of the channel, newest
                // first; YouTube's activities also include other kinds, such as likes and playlist
                // additions.
                s.put("type", "upload");
                item.put("snippet", s);
            }
            if (parts.contains("contentDetails")) item.put("contentDetails", obj("upload", obj("videoId", v.get("id"))));
            items.add(item);
        }
        return json(200, ytPage("activityListResponse", items, offset, max, null));
    }

    static Resp ytVideoList(Req r, Set<String> parts, int offset, int max) {
        List<Map<String, String>> found = new ArrayList<>();
        if (r.p("id") != null) {
            for (String id : list(r.p("id"))) {
                Map<String, String> v = find(ytVideos, "id", id);
                if (v != null) found.add(v);
            }
            offset = 0;
            max = Math.max(found.size(), 1);
        } else if ("mostPopular".equals(r.p("chart"))) {
            String region = r.p("regionCode", "US");
            String category = r.p("videoCategoryId");
            // The chart is just the non-live videos viewable in the region, most viewed first;
            // since every video here is category 25, any other videoCategoryId gives an empty
            // chart.
            found = where(ytVideos, v -> v.get("live").isEmpty() && viewableIn(v, region) && (category == null || category.equals("25")));
            found.sort(Comparator.comparing((Map<String, String> v) -> num(v.get("views"), 0)).reversed());
        } else if (r.p("chart") != null) {
            return ytError(400, "invalidChart", "youtube.video", "The request specifies an invalid chart.", "chart");
        } else if (r.p("myRating") != null) {
            return ytError(401, "authError", "global", "Request had invalid authentication credentials.", "Authorization");
        } else {
            return ytError(400, "missingRequiredParameter", "youtube.parameter",
                    "No filter selected. Expected one of: chart, id, myRating", "parameters.");
        }
        List<Object> items = found.stream().map(v -> videoResource(v, parts)).collect(Collectors.toList());
        return json(200, ytPage("videoListResponse", items, offset, max, null));
    }

    static String shorten(String description) {
        return description.length() > 160 ? description.substring(0, 157) + "..." : description;
    }

    // ---------------------------------------------------------------- YouTube pages and pictures

    static Resp youtubePage(Req r) {
        String[] seg = r.path.replaceAll("^/+|/+$", "").split("/");
        Map<String, String> c = null;
        if (seg[0].startsWith("@")) {
            for (Map<String, String> x : ytChannels) {
                if (x.get("handle").equalsIgnoreCase(seg[0])) c = x;
            }
        } else if (seg.length >= 2 && seg[0].equals("channel")) {
            c = channel(seg[1]);
        } else if (seg.length >= 2 && (seg[0].equals("user") || seg[0].equals("c"))) {
            for (Map<String, String> x : ytChannels) {
                if (x.get("username").equalsIgnoreCase(seg[1]) || x.get("handle").equalsIgnoreCase("@" + seg[1])) c = x;
            }
        } else if (seg.length <= 2 && (seg.length == 1 || seg[1].equals("about") || seg[1].equals("videos"))
                && (find(ytChannels, "username", seg[0]) != null || find(ytChannels, "handle", "@" + seg[0]) != null)) {
            c = find(ytChannels, "username", seg[0]); // a legacy custom URL: youtube.com/<name>
            if (c == null) c = find(ytChannels, "handle", "@" + seg[0]);
        } else if (seg[0].equals("watch") || seg[0].equals("embed") || seg[0].equals("live")) {
            String id = seg[0].equals("watch") ? r.p("v") : seg.length > 1 ? seg[1] : null;
            Map<String, String> v = find(ytVideos, "id", id);
            if (v == null) return notFound(r);
            Map<String, String> vc = channel(v.get("channel"));
            String image = "https://i.ytimg.com/vi/" + id + "/hqdefault" + (v.get("live").equals("live") ? "_live" : "") + ".jpg";
            // Watch, embed and live pages here hold only tags and text with no player script, so
            // nothing on them plays, unlike YouTube's.
            return html("<!DOCTYPE html><html lang=\"zh-TW\"><head><meta charset=\"utf-8\"><title>" + esc(v.get("title"))
                    + " - YouTube</title>\n<link rel=\"canonical\" href=\"https://www.youtube.com/watch?v=" + id + "\">\n"
                    + "<meta property=\"og:title\" content=\"" + esc(v.get("title")) + "\">\n"
                    + "<meta property=\"og:image\" content=\"" + image + "\">\n"
                    + "<meta property=\"og:video:url\" content=\"https://www.youtube.com/embed/" + id + "\">\n"
                    + "<meta itemprop=\"videoId\" content=\"" + id + "\">\n<meta itemprop=\"channelId\" content=\"" + vc.get("id") + "\">\n"
                    + "<meta itemprop=\"duration\" content=\"" + v.get("duration") + "\">\n</head><body>\n"
                    + "<div id=\"player\" data-video-id=\"" + id + "\"></div>\n<h1>" + esc(v.get("title")) + "</h1>\n"
                    + "<a href=\"https://www.youtube.com/" + vc.get("handle") + "\">" + esc(vc.get("title")) + "</a>\n"
                    + "<p>" + esc(v.get("description")) + "</p>\n</body></html>\n");
        }
        if (c == null) return notFound(r);
        String picture = "https://yt3.ggpht.com/ytc/" + c.get("id") + "=s900-c-k-c0x00ffffff-no-rj";
        StringBuilder b = new StringBuilder();
        b.append("<!DOCTYPE html><html lang=\"zh-TW\"><head><meta charset=\"utf-8\"><title>").append(esc(c.get("title")))
                .append(" - YouTube</title>\n<link rel=\"canonical\" href=\"https://www.youtube.com/channel/").append(c.get("id")).append("\">\n")
                .append("<meta property=\"og:title\" content=\"").append(esc(c.get("title"))).append("\">\n")
                .append("<meta property=\"og:image\" content=\"").append(picture).append("\">\n")
                .append("<meta property=\"og:url\" content=\"https://www.youtube.com/channel/").append(c.get("id")).append("\">\n")
                .append("<meta property=\"og:description\" content=\"").append(esc(c.get("description"))).append("\">\n")
                .append("</head><body>\n<div itemscope itemid=\"https://www.youtube.com/channel/").append(c.get("id"))
                .append("\" itemtype=\"http://schema.org/Channel\">\n")
                .append("<meta itemprop=\"name\" content=\"").append(esc(c.get("title"))).append("\">\n")
                .append("<meta itemprop=\"description\" content=\"").append(esc(c.get("description"))).append("\">\n")
                .append("<meta itemprop=\"channelId\" content=\"").append(c.get("id")).append("\">\n")
                .append("<meta itemprop=\"identifier\" content=\"").append(c.get("id")).append("\">\n")
                .append("<link itemprop=\"url\" href=\"https://www.youtube.com/").append(c.get("handle")).append("\">\n</div>\n")
                .append("<h1>").append(esc(c.get("title"))).append("</h1>\n<p>").append(esc(c.get("description"))).append("</p>\n<ul>\n");
        for (Map<String, String> v : uploads(c.get("id"))) {
            b.append("<li><a href=\"/watch?v=").append(v.get("id")).append("\">").append(esc(v.get("title"))).append("</a></li>\n");
        }
        return html(b.append("</ul>\n</body></html>\n").toString());
    }

    static Resp youtubeThumbnail(Req r) {
        // /vi/<id>/<name>.jpg, also /vi_webp/<id>/<name>.webp answered as JPEG
        String[] seg = r.path.split("/");
        if (seg.length != 4 || !seg[1].startsWith("vi") || find(ytVideos, "id", seg[2]) == null) return notFound(r);
        // Every size name, maxresdefault included and with or without _live, is served for any
        // video in the data, where YouTube answers 404 for maxresdefault when a video has no
        // high-resolution picture.
        String name = seg[3].replaceAll("\\.(jpg|webp)$", "").replace("_live", "");
        int i = Arrays.asList(THUMB_NAMES).indexOf(name);
        if (i < 0) {
            if (!name.matches("[0-3]|hq[0-3]|mq[0-3]|sd[0-3]")) return notFound(r);
            i = name.startsWith("hq") ? 2 : name.startsWith("mq") ? 1 : name.startsWith("sd") ? 3 : name.equals("0") ? 2 : 0;
        }
        return image(seg[2], THUMB_SIZES[i][0], THUMB_SIZES[i][1], "jpg");
    }

    static Resp channelPicture(Req r) {
        // /ytc/<channelId>=s<size>-c-k-...
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/ytc/(UC[\\w-]{22})=s(\\d+)").matcher(r.path);
        if (!m.find() || channel(m.group(1)) == null) return notFound(r);
        int size = Math.min(num(m.group(2), 88), 900);
        return image(m.group(1), size, size, "jpg");
    }

    // ---------------------------------------------------------------- Dailymotion

    static final List<String> DM_VIDEO_FIELDS = List.of("id", "title", "description", "channel", "owner", "owner.id",
            "owner.screenname", "owner.username", "created_time", "updated_time", "duration", "views_total", "url",
            "embed_url", "thumbnail_url", "thumbnail_60_url", "thumbnail_120_url", "thumbnail_180_url",
            "thumbnail_240_url", "thumbnail_360_url", "thumbnail_480_url", "thumbnail_720_url", "thumbnail_1080_url");
    static final List<String> DM_USER_FIELDS = List.of("id", "username", "screenname", "description", "created_time",
            "url", "videos_total", "views_total", "avatar_25_url", "avatar_60_url", "avatar_80_url", "avatar_120_url",
            "avatar_190_url", "avatar_240_url", "avatar_360_url", "avatar_480_url", "avatar_720_url");

    static Resp dailymotionApi(Req r) {
        String path = r.path;
        // The code sometimes appends "&fields=..." without a '?': the part after the first '&' is the query.
        int amp = path.indexOf('&');
        if (amp != -1) {
            parseQuery(path.substring(amp + 1), r.params);
            path = path.substring(0, amp);
        }
        String[] seg = path.replaceAll("^/+|/+$", "").split("/");
        if (seg.length == 1 && seg[0].equals("videos")) return dmVideoList(r, null);
        if (seg.length == 2 && seg[0].equals("video")) {
            Map<String, String> v = find(dmVideos, "id", seg[1]);
            if (v == null) return dmError(404, "not_found", "This video does not exist or has been deleted.");
            return dmObject(r, v, DM_VIDEO_FIELDS, "id,title,channel,owner", LocalServer::dmVideoField);
        }
        boolean prefixed = seg.length >= 2 && seg[0].equals("user");
        int at = prefixed ? 1 : 0;
        if (seg[0].isEmpty() || seg.length > at + 2 || seg.length == at + 2 && !seg[at + 1].equals("videos")) {
            return dmError(404, "not_found", "Unrecognized endpoint: " + path);
        }
        Map<String, String> u = find(dmUsers, "id", seg[at]);
        if (u == null) u = find(dmUsers, "username", seg[at]);
        if (u == null) return dmError(404, "not_found", "This user does not exist or is not available.");
        if (seg.length == at + 2) return dmVideoList(r, u.get("id"));
        return dmObject(r, u, DM_USER_FIELDS, "id,screenname", LocalServer::dmUserField);
    }

    interface FieldValue {
        Object get(Map<String, String> row, String field);
    }

    static Resp dmError(int code, String type, String message) {
        return text(code, "application/json", toJson(obj("error", obj("code", code, "message", message, "type", type)), false));
    }


    static Resp dmObject(Req r, Map<String, String> row, List<String> known, String dflt, FieldValue value) {
        List<String> fields = list(r.p("fields", dflt));
        for (String f : fields) {
            if (!known.contains(f)) return dmError(400, "invalid_parameter", "Unknown field `" + f + "'");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (String f : fields) out.put(f, value.get(row, f));
        return text(200, "application/json", toJson(out, false));
    }

    static Resp dmVideoList(Req r, String owner) {
        List<String> fields = list(r.p("fields", "id,title,channel,owner"));
        for (String f : fields) {
            if (!DM_VIDEO_FIELDS.contains(f)) return dmError(400, "invalid_parameter", "Unknown field `" + f + "'");
        }
        int limit = num(r.p("limit", "10"), -1), page = num(r.p("page", "1"), -1);
        if (limit < 1 || limit > 100) return dmError(400, "invalid_parameter", "`limit' parameter must be between 1 and 100");
        if (page < 1 || page > 100) return dmError(400, "invalid_parameter", "`page' parameter must be between 1 and 100");
        String search = r.p("search");
        List<String> owners = list(r.p("owners"));
        List<Map<String, String>> found = where(dmVideos, v -> (owner == null || owner.equals(v.get("owner")))
                && (owners.isEmpty() || owners.contains(v.get("owner")))
                && matches(search, v.get("title"), v.get("description")));
        Comparator<Map<String, String>> recent = Comparator.comparing((Map<String, String> v) -> v.get("created")).reversed();
        String sort = r.p("sort", search != null ? "relevance" : "recent");
        switch (sort) {
            case "relevance":
                found.sort(Comparator.comparing((Map<String, String> v) -> hits(search, v.get("title")) * 2 + hits(search, v.get("description")))
                        .reversed().thenComparing(recent));
                break;
            case "visited":
                found.sort(Comparator.comparing((Map<String, String> v) -> num(v.get("views"), 0)).reversed());
                break;
            case "old":
                found.sort(recent.reversed());
                break;
            case "alpha":
                found.sort(Comparator.comparing((Map<String, String> v) -> v.get("title")));
                break;
            case "recent":
                found.sort(recent);
                break;
            default:
                return dmError(400, "invalid_parameter", "`sort' parameter value is invalid: " + sort);
        }
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(found.size(), page * limit); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            for (String f : fields) item.put(f, dmVideoField(found.get(i), f));
            list.add(item);
        }
        return text(200, "application/json", toJson(obj("page", page, "limit", limit, "explicit", false,
                "total", found.size(), "has_more", page * limit < found.size(), "list", list), false));
    }

    static long epoch(String iso) {
        return Instant.parse(iso).getEpochSecond();
    }

    static Object dmVideoField(Map<String, String> v, String f) {
        String id = v.get("id");
        Map<String, String> u = find(dmUsers, "id", v.get("owner"));
        if (f.startsWith("thumbnail_")) {
            String h = f.equals("thumbnail_url") ? "720" : f.replaceAll("\\D", "");
            return "https://s1.dmcdn.net/v/" + id + "/x" + h;
        }
        switch (f) {
            case "channel":
                // Every video reports the channel news here, whatever its row, while Dailymotion
                // gives each video its own channel.
                return "news";
            case "owner":
            case "owner.id":
                return v.get("owner");
            case "owner.screenname":
                return u.get("screenname");
            case "owner.username":
                return u.get("username");
            case "created_time":
                return epoch(v.get("created"));
            case "updated_time":
                return epoch(v.get("updated"));
            case "duration":
                return num(v.get("duration"), 0);
            case "views_total":
                return num(v.get("views"), 0);
            case "url":
                return "https://www.dailymotion.com/video/" + id;
            case "embed_url":
                return "https://www.dailymotion.com/embed/video/" + id;
            default:
                return v.get(f);
        }
    }

    static Object dmUserField(Map<String, String> u, String f) {
        if (f.startsWith("avatar_")) {
            String size = f.replaceAll("\\D", "");
            return "https://s1.dmcdn.net/u/" + u.get("id") + "/" + size + "x" + size;
        }
        List<Map<String, String>> videos = where(dmVideos, v -> v.get("owner").equals(u.get("id")));
        switch (f) {
            case "created_time":
                return epoch(u.get("created"));
            case "url":
                return "https://www.dailymotion.com/" + u.get("username");
            case "videos_total":
                return videos.size();
            case "views_total":
                return videos.stream().mapToInt(v -> num(v.get("views"), 0)).sum();
            default:
                return u.get(f);
        }
    }

    static Resp dailymotionPage(Req r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(/embed)?/video/([\\w]+)").matcher(r.path);
        if (!m.find()) return notFound(r);
        Map<String, String> v = find(dmVideos, "id", m.group(2));
        if (v == null) return notFound(r);
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(v.get("title")) + " - Dailymotion</title>\n"
                + "<meta property=\"og:title\" content=\"" + esc(v.get("title")) + "\">\n"
                + "<meta property=\"og:image\" content=\"https://s1.dmcdn.net/v/" + v.get("id") + "/x720\">\n"
                + "<meta property=\"og:video:url\" content=\"https://www.dailymotion.com/embed/video/" + v.get("id") + "\">\n"
                + "</head><body><div id=\"player\" data-video=\"" + v.get("id") + "\"></div><h1>" + esc(v.get("title"))
                + "</h1><p>" + esc(v.get("description")) + "</p></body></html>\n");
    }

    static Resp dailymotionPicture(Req r) {
        java.util.regex.Matcher v = java.util.regex.Pattern.compile("^/v/(\\w+)/x(\\d+)$").matcher(r.path);
        if (v.find() && find(dmVideos, "id", v.group(1)) != null) {
            int h = Math.min(num(v.group(2), 240), 1080);
            return image(v.group(1), h * 16 / 9, h, "jpg");
        }
        java.util.regex.Matcher u = java.util.regex.Pattern.compile("^/u/(\\w+)/(\\d+)x(\\d+)$").matcher(r.path);
        if (u.find() && find(dmUsers, "id", u.group(1)) != null) {
            return image(u.group(1), Math.min(num(u.group(2), 190), 720), Math.min(num(u.group(3), 190), 720), "jpg");
        }
        return notFound(r);
    }

    // ---------------------------------------------------------------- stored files (raw GitHub, pastebin, the IPTV index)

    static Resp storedFile(Req r) throws IOException {
        Path root = data.resolve("files").resolve(r.host).normalize();
        Path file = root.resolve(r.path.replaceAll("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return r.host.equals("raw.githubusercontent.com") ? text(404, "text/plain", "404: Not Found") : notFound(r);
        }
        return new Resp(200, "text/plain; charset=utf-8", Files.readAllBytes(file));
    }

    // ---------------------------------------------------------------- Bing image of the day

    static Resp bing(Req r) {
        if (r.path.equals("/th")) {
            String id = r.p("id");
            if (id == null || !id.matches("OHR\\.[\\w.-]+")) return notFound(r);
            java.util.regex.Matcher m = match("_(\\d+)x(\\d+)\\.jpg$", id);
            int w = m == null ? 1920 : num(m.group(1), 1920), h = m == null ? 1080 : num(m.group(2), 1080);
            w = Math.min(num(r.p("w", "" + w), w), 3840);
            h = Math.min(num(r.p("h", "" + h), h), 2160);
            return image(id.replaceAll("_\\d+x\\d+\\.jpg$", ""), w, h, "jpg");
        }
        if (!r.path.equalsIgnoreCase("/HPImageArchive.aspx")) return notFound(r);
        int idx = num(r.p("idx", "0"), 0), n = num(r.p("n", "1"), 1);
        String market = r.p("mkt", "zh-TW");
        List<Map<String, Object>> images = new ArrayList<>();
        for (int i = Math.max(0, idx); i < Math.min(Math.max(0, idx) + Math.max(1, n), 16) && i < 8; i++) {
            LocalDate day = LocalDate.now().minusDays(i);
            // The picture cycles through the table by day number: with 7 rows, epoch day 19000
            // takes row 19000 % 7 = 2, so the same pictures come back every 7 days, whereas Bing's
            // are new each day.
            Map<String, String> row = bingImages.get((int) (day.toEpochDay() % bingImages.size()));
            String base = "/th?id=OHR." + row.get("name") + "_" + market.toUpperCase(Locale.ROOT) + (1000000000L + day.toEpochDay() * 7919 % 9000000000L);
            String d = day.format(DateTimeFormatter.BASIC_ISO_DATE);
            images.add(obj("startdate", d, "fullstartdate", d + "1600", "enddate", day.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE),
                    "url", base + "_1920x1080.jpg&rf=LaDigue_1920x1080.jpg&pid=hp", "urlbase", base,
                    "copyright", row.get("copyright"), "copyrightlink", "https://www.bing.com/search?q=" + enc(row.get("title")),
                    "title", row.get("title"), "quiz", "/search?q=Bing+homepage+quiz", "wp", true, "hsh", etag(d),
                    "drk", 1, "top", 1, "bot", 1, "hs", List.of()));
        }
        if ("js".equals(r.p("format"))) {
            return text(200, "application/json", toJson(obj("images", images, "tooltips", obj("loading", "正在載入...",
                    "previous", "上一個影像", "next", "下一個影像", "walle", "此影像無法作為桌布下載。", "walls", "下載此影像。")), false));
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><images>");
        for (Map<String, Object> i : images) {
            b.append("<image><startdate>").append(i.get("startdate")).append("</startdate><fullstartdate>").append(i.get("fullstartdate"))
                    .append("</fullstartdate><enddate>").append(i.get("enddate")).append("</enddate><url>").append(esc((String) i.get("url")))
                    .append("</url><urlBase>").append(esc((String) i.get("urlbase"))).append("</urlBase><copyright>")
                    .append(esc((String) i.get("copyright"))).append("</copyright><headline>").append(esc((String) i.get("title")))
                    .append("</headline></image>");
        }
        return text(200, "text/xml", b.append("</images>").toString());
    }

    // ---------------------------------------------------------------- the local site: VOD APIs, pages, feeds, streams

    static Resp localSite(Req r) throws Exception {
        String path = r.path;
        if (path.matches("/api\\.php/provide/vod(/at/xml)?/?")) return vodApi(r, "kb", path.contains("/at/xml") ? "xml" : null);
        if (path.matches("/yj/api\\.php/provide/vod/?")) return vodApi(r, "yj", null);
        if (path.matches("/ff/api/vod/?")) return vodApi(r, "ff", null);
        java.util.regex.Matcher m;
        if ((m = match("^/index\\.php/vod/detail/id/(\\d+)\\.html$", path)) != null) return vodDetailPage(r, m.group(1), false);
        if (path.equals("/") && r.p("m") != null && (m = match("^vod-detail-id-(\\d+)\\.html$", r.p("m"))) != null) {
            return vodDetailPage(r, m.group(1), true);
        }
        if ((m = match("^/share/(\\d+)-(\\d+)\\.html$", path)) != null) return sharePage(r, m.group(1), num(m.group(2), 0));
        if ((m = match("^/vod/(\\d+)/(\\d+)\\.m3u8$", path)) != null) return vodPlaylist(r, m.group(1), num(m.group(2), 0));
        if ((m = match("^/vod/(\\d+)/(\\d+)/(\\d+)\\.ts$", path)) != null) return segment(r, vodEpisodes(m.group(1)) >= num(m.group(2), 0) && num(m.group(3), 9) < 3);
        if ((m = match("^/live/([\\w-]+)\\.m3u8$", path)) != null) return livePlaylist(r, m.group(1));
        if ((m = match("^/live/([\\w-]+)/(\\d+)\\.ts$", path)) != null) return segment(r, find(liveChannels, "id", m.group(1)) != null);
        if ((m = match("^/live/([\\w-]+)\\.html$", path)) != null) return livePage(r, m.group(1));
        if (path.equals("/player.html")) return playerPage(r);
        if (path.equals("/api2/streaming/get")) return fridayStreaming(r);
        if (path.equalsIgnoreCase("/HiNet/GetURL.ashx")) return hinetUrl(r);
        if ((m = match("^/rss/([\\w-]+)\\.xml$", path)) != null) return rssFeed(r, m.group(1));
        if ((m = match("^/img/([\\w/-]+)\\.(jpg|png)$", path)) != null) {
            String key = m.group(1);
            int[] size = key.startsWith("vod/") ? new int[] {300, 420} : key.startsWith("logo/") ? new int[] {128, 128} : new int[] {320, 180};
            return image(key, size[0], size[1], m.group(2));
        }
        if ((m = match("^/page/([\\w-]+)\\.html$", path)) != null) return showPage(r, "page", m.group(1));
        if ((m = match("^/duboku/([\\w-]+)\\.html$", path)) != null) return showPage(r, "duboku", m.group(1));
        if ((m = match("^/dayi\\.ca/([\\w-]+)\\.html$", path)) != null) return showPage(r, "dayi", m.group(1));
        if ((m = match("^/tv8\\.fun/([\\w-]+)$", path)) != null) return showPage(r, "tv8", m.group(1));
        if ((m = match("^/go/([\\w-]+)$", path)) != null) return showPage(r, "redirect", m.group(1));
        if (path.equals("/") || path.equals("/index.html")) return indexPage(r);
        return notFound(r);
    }

    static java.util.regex.Matcher match(String regex, String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(s);
        return m.find() ? m : null;
    }

    static String strip(String s, String prefix, String suffix) {
        if (s.startsWith(prefix)) s = s.substring(prefix.length());
        if (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
        return s;
    }

    static Resp indexPage(Req r) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Local server</title></head><body>\n<h1>Local server</h1>\n<ul>\n");
        for (Map<String, String> f : feeds) {
            b.append("<li><a href=\"/rss/").append(f.get("id")).append(".xml\">").append(esc(f.get("title"))).append("</a></li>\n");
        }
        for (Map<String, String> s : shows) {
            if (s.get("kind").equals("page")) {
                b.append("<li><a href=\"/page/").append(s.get("slug")).append(".html\">").append(esc(s.get("title"))).append("</a></li>\n");
            }
        }
        return html(b.append("</ul>\n</body></html>\n").toString());
    }

    // VOD CMS APIs: "kb" answers like maccms10 (JSON "list"), "yj" like maccms8 (XML), "ff" like feifei (JSON "data").

    static final Map<String, Integer> PAGE_SIZE = Map.of("kb", 10, "yj", 20, "ff", 20);

    static String vodTime(Map<String, String> v) {
        String t = v.get("time");
        if (t.startsWith("-")) { // relative to today: "-<days>d HH:mm:ss"
            String[] f = t.substring(1).split("d\\s*");
            LocalDateTime at = LocalDate.now().minusDays(num(f[0], 0)).atTime(LocalTime.parse(f[1]));
            return at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return t;
    }

    static int vodEpisodes(String id) {
        Map<String, String> v = find(vodVideos, "id", id);
        return v == null ? 0 : num(v.get("episodes"), 0);
    }

    static Map<String, String> vodClass(String site, String id) {
        for (Map<String, String> c : vodClasses) {
            if (c.get("site").equals(site) && c.get("id").equals(id)) return c;
        }
        return null;
    }

    static String episodeLabel(int i) {
        return String.format("第%02d集", i);
    }

    /** The play sources of one title, each as {from, "label$url#label$url..."}. */
    static List<String[]> vodSources(Map<String, String> v) {
        List<String[]> out = new ArrayList<>();
        String id = v.get("id");
        int n = num(v.get("episodes"), 1);
        for (String kind : list(v.get("play").replace('+', ','))) {
            StringBuilder b = new StringBuilder();
            for (int i = 1; i <= n; i++) {
                if (i > 1) b.append('#');
                String label = n == 1 ? "HD" : episodeLabel(i);
                b.append(label).append('$').append(kind.equals("m3u8") ? "https://localhost/vod/" + id + "/" + i + ".m3u8"
                        : "https://localhost/share/" + id + "-" + i + ".html");
            }
            out.add(new String[] {v.get("site") + (kind.equals("m3u8") ? "m3u8" : "yun"), b.toString()});
        }
        return out;
    }

    static Resp vodApi(Req r, String site, String format) {
        String ac = r.p("ac", "list");
        boolean detail = ac.equals("detail") || ac.equals("videolist");
        String t = r.p("t", r.p("cid")), wd = r.p("wd"), ids = r.p("ids", r.p("vodids"));
        int hours = num(r.p("h", "0"), 0);
        int size = num(r.p("pagesize", r.p("limit", "" + PAGE_SIZE.get(site))), PAGE_SIZE.get(site));
        int page = Math.max(1, num(r.p("pg", r.p("p", "1")), 1));
        LocalDateTime since = LocalDateTime.now().minusHours(hours);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        List<Map<String, String>> found = where(vodVideos, v -> {
            if (!v.get("site").equals(site)) return false;
            if (ids != null && !list(ids).contains(v.get("id"))) return false;
            if (t != null && !t.isEmpty()) {
                Map<String, String> c = vodClass(site, v.get("class"));
                if (!v.get("class").equals(t) && (c == null || !t.equals(c.get("parent")))) return false;
            }
            if (wd != null && !matches(wd, v.get("name")) && !matches(wd, v.get("name_tw"))) return false;
            return hours <= 0 || !LocalDateTime.parse(vodTime(v), f).isBefore(since);
        });
        found.sort(Comparator.comparing((Map<String, String> v) -> vodTime(v)).reversed());
        int total = found.size(), pages = Math.max(1, (total + size - 1) / size);
        List<Map<String, String>> rows = found.subList(Math.min(total, (page - 1) * size), Math.min(total, page * size));
        if (site.equals("yj") || "xml".equals(format) || "xml".equals(r.p("at"))) {
            return vodXml(site, rows, page, pages, size, total, detail);
        }
        List<Object> items = new ArrayList<>();
        for (Map<String, String> v : rows) {
            Map<String, String> c = vodClass(site, v.get("class"));
            String typeName = c == null ? "" : c.get("name");
            List<String[]> src = vodSources(v);
            String from = src.stream().map(s -> s[0]).collect(Collectors.joining("$$$"));
            String play = src.stream().map(s -> s[1]).collect(Collectors.joining("$$$"));
            String pic = "https://localhost/img/vod/" + v.get("id") + ".jpg";
            if (site.equals("ff")) {
                items.add(obj("vod_id", num(v.get("id"), 0), "vod_cid", num(v.get("class"), 0), "vod_name", v.get("name"),
                        "list_name", typeName, "vod_pic", pic, "vod_actor", v.get("actor"), "vod_director", v.get("director"),
                        "vod_area", v.get("area"), "d_year", v.get("year"), "vod_addtime", vodTime(v),
                        "vod_continu", v.get("remarks"), "vod_content", v.get("content"), "vod_play", from, "vod_url", play));
            } else if (detail) {
                items.add(obj("vod_id", num(v.get("id"), 0), "type_id", num(v.get("class"), 0), "type_name", typeName,
                        "vod_name", v.get("name"), "vod_sub", v.get("name_tw"), "vod_pic", pic, "vod_actor", v.get("actor"),
                        "vod_director", v.get("director"), "vod_remarks", v.get("remarks"), "vod_area", v.get("area"),
                        "vod_lang", "国语", "vod_year", v.get("year"), "vod_content", v.get("content"), "vod_time", vodTime(v),
                        "vod_play_from", from, "vod_play_server", "no", "vod_play_note", "$$$", "vod_play_url", play));
            } else {
                items.add(obj("vod_id", num(v.get("id"), 0), "vod_name", v.get("name"), "type_id", num(v.get("class"), 0),
                        "type_name", typeName, "vod_time", vodTime(v), "vod_remarks", v.get("remarks"), "vod_play_from", from));
            }
        }
        List<Object> classes = new ArrayList<>();
        for (Map<String, String> c : vodClasses) {
            if (c.get("site").equals(site)) {
                classes.add(obj("type_id", num(c.get("id"), 0), "type_pid", num(c.get("parent"), 0), "type_name", c.get("name")));
            }
        }
        Map<String, Object> out;
        if (site.equals("ff")) {
            out = obj("status", 200, "page", obj("pageindex", page, "pagecount", pages, "pagesize", size, "recordcount", total),
                    "class", classes, "data", items);
        } else {
            out = obj("code", 1, "msg", "数据列表", "page", page, "pagecount", pages, "limit", String.valueOf(size),
                    "total", total, "list", items);
            if (!detail) out.put("class", classes);
        }
        // text/html, as these CMS APIs commonly answer, so that page readers such as jsoup take it too
        return text(200, "text/html", toJson(out, false));
    }

    static Resp vodXml(String site, List<Map<String, String>> rows, int page, int pages, int size, int total, boolean detail) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss version=\"5.1\">");
        b.append("<list page=\"").append(page).append("\" pagecount=\"").append(pages).append("\" pagesize=\"").append(size)
                .append("\" recordcount=\"").append(total).append("\">");
        for (Map<String, String> v : rows) {
            Map<String, String> c = vodClass(site, v.get("class"));
            List<String[]> src = vodSources(v);
            b.append("<video><last>").append(vodTime(v)).append("</last><id>").append(v.get("id")).append("</id><tid>")
                    .append(v.get("class")).append("</tid><name><![CDATA[").append(v.get("name")).append("]]></name><type>")
                    .append(c == null ? "" : c.get("name")).append("</type>");
            if (detail) {
                b.append("<pic>https://localhost/img/vod/").append(v.get("id")).append(".jpg</pic><lang>国语</lang><area>")
                        .append(v.get("area")).append("</area><year>").append(v.get("year")).append("</year><state>0</state><note><![CDATA[")
                        .append(v.get("remarks")).append("]]></note><actor><![CDATA[").append(v.get("actor"))
                        .append("]]></actor><director><![CDATA[").append(v.get("director")).append("]]></director><dl>");
                for (String[] s : src) b.append("<dd flag=\"").append(s[0]).append("\"><![CDATA[").append(s[1]).append("]]></dd>");
                b.append("</dl><des><![CDATA[").append(v.get("content")).append("]]></des>");
            } else {
                b.append("<dt>").append(src.stream().map(s -> s[0]).collect(Collectors.joining(","))).append("</dt><note><![CDATA[")
                        .append(v.get("remarks")).append("]]></note>");
            }
            b.append("</video>");
        }
        b.append("</list>");
        if (!detail) {
            b.append("<class>");
            for (Map<String, String> cl : vodClasses) {
                if (cl.get("site").equals(site)) b.append("<ty id=\"").append(cl.get("id")).append("\">").append(cl.get("name")).append("</ty>");
            }
            b.append("</class>");
        }
        return text(200, "text/xml", b.append("</rss>").toString());
    }

    static Resp vodDetailPage(Req r, String id, boolean oldTemplate) {
        Map<String, String> v = find(vodVideos, "id", id);
        if (v == null) return notFound(r);
        Map<String, String> c = vodClass(v.get("site"), v.get("class"));
        String pic = "https://localhost/img/vod/" + id + ".jpg";
        List<String[]> src = vodSources(v);
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>《").append(esc(v.get("name")))
                .append("》 - 在线观看 - ").append(v.get("site").toUpperCase(Locale.ROOT)).append("影视</title></head><body>\n");
        if (oldTemplate) {
            // maccms8 template: poster in div.img, play list between comment markers, entries joined by <br>
            b.append("<div class=\"img\"><img src=\"").append(pic).append("\" alt=\"").append(esc(v.get("name"))).append("--")
                    .append(v.get("remarks")).append("\"></div>\n<ul class=\"info\"><li>类型：").append(c == null ? "" : c.get("name"))
                    .append("</li><li>主演：").append(esc(v.get("actor"))).append("</li><li>地区：").append(v.get("area"))
                    .append("</li><li>年份：").append(v.get("year")).append("</li></ul>\n<div class=\"intro\">").append(esc(v.get("content")))
                    .append("</div>\n<!--播放地址开始-->");
            b.append(src.stream().map(s -> s[1].replace("#", "<br>")).collect(Collectors.joining("$$$")));
            b.append("<!--播放地址结束-->\n");
        } else {
            // maccms10 template: lazy poster, one "vodplayinfo" block per source with "label$url" items
            b.append("<div class=\"vodImg\"><img class=\"lazy\" src=\"").append(pic).append("\" data-original=\"").append(pic)
                    .append("\" alt=\"《").append(esc(v.get("name"))).append("》\"></div>\n<div class=\"vodInfo\"><h2>")
                    .append(esc(v.get("name"))).append("</h2><span>").append(esc(v.get("remarks"))).append("</span><ul><li>类型：")
                    .append(c == null ? "" : c.get("name")).append("</li><li>主演：").append(esc(v.get("actor"))).append("</li><li>更新：")
                    .append(vodTime(v)).append("</li></ul></div>\n<!--图片开始--><img src=\"").append(pic).append("\"/><!--图片结束-->\n");
            for (String[] s : src) {
                b.append("<div class=\"vodplayinfo\"><h3>来源：").append(s[0]).append("</h3><ul>\n");
                for (String e : s[1].split("#")) {
                    b.append("<li><input type=\"checkbox\" name=\"copy_sel\" value=\"").append(esc(e)).append("\" checked>")
                            .append(esc(e)).append("</li>\n");
                }
                b.append("</ul></div>\n");
            }
            b.append("<div class=\"vodplayinfo\"><div class=\"intro\">").append(esc(v.get("content"))).append("</div></div>\n");
        }
        return html(b.append("</body></html>\n").toString());
    }

    static Resp sharePage(Req r, String id, int episode) {
        Map<String, String> v = find(vodVideos, "id", id);
        if (v == null || episode < 1 || episode > num(v.get("episodes"), 0)) return notFound(r);
        String stream = "https://localhost/vod/" + id + "/" + episode + ".m3u8";
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(v.get("name")) + " " + episodeLabel(episode)
                + "</title></head><body>\n<video id=\"mediaplayer\" controls><source src=\"" + stream
                + "\" type=\"application/x-mpegURL\"></video>\n</body></html>\n");
    }

    static Resp kuyunPage(Req r) {
        // https://kuyunzy.vip/detail/?<id>.html, in GB2312 as the site serves it
        if (!r.path.equals("/detail/") || !r.query.matches("\\d+\\.html")) return notFound(r);
        Map<String, String> v = find(vodVideos, "id", r.query.replace(".html", ""));
        if (v == null) return notFound(r);
        Map<String, String> c = vodClass(v.get("site"), v.get("class"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">")
                .append("<title>").append(esc(v.get("name"))).append(" - 酷云资源</title></head><body>\n<div class=\"img\"><img src=\"https://localhost/img/vod/")
                .append(v.get("id")).append(".jpg\" alt=\"《").append(esc(v.get("name"))).append("》\"></div>\n<table class=\"info\"><tr><td>类型：")
                .append(c == null ? "" : c.get("name")).append("</td><td>年份：").append(v.get("year")).append("</td></tr></table>\n<table class=\"playlist\">\n");
        for (String[] s : vodSources(v)) {
            if (!s[0].endsWith("m3u8")) continue;
            b.append("<tr><td>来源：kuyun</td></tr>\n");
            for (String e : s[1].split("#")) b.append("<tr><td>").append(esc(e)).append("</td></tr>\n");
        }
        b.append("</table>\n</body></html>\n");
        return new Resp(200, "text/html; charset=gb2312", b.toString().getBytes(Charset.forName("GB2312")));
    }

    static Resp vodPlaylist(Req r, String id, int episode) {
        if (episode < 1 || episode > vodEpisodes(id)) return notFound(r);
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < 3; i++) b.append("#EXTINF:6.000,\n").append(episode).append('/').append(i).append(".ts\n");
        return text(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
    }

    static Resp livePlaylist(Req r, String id) {
        if (find(liveChannels, "id", id) == null) return notFound(r);
        long seq = System.currentTimeMillis() / 6000;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
        for (long i = seq; i < seq + 3; i++) b.append("#EXTINF:6.000,\n").append(id).append('/').append(i).append(".ts\n");
        return text(200, "application/vnd.apple.mpegurl", b.toString());
    }

    /** A segment of MPEG-TS null packets: valid transport stream framing, no picture. */
    static Resp segment(Req r, boolean exists) {
        if (!exists) return notFound(r);
        byte[] b = new byte[188 * 7];
        for (int p = 0; p < b.length; p += 188) {
            b[p] = 0x47;
            b[p + 1] = 0x1f;
            b[p + 2] = (byte) 0xff;
            b[p + 3] = 0x10;
            Arrays.fill(b, p + 4, p + 188, (byte) 0xff);
        }
        return new Resp(200, "video/mp2t", b);
    }

    static Resp livePage(Req r, String id) {
        Map<String, String> ch = find(liveChannels, "id", id);
        if (ch == null) return notFound(r);
        String stream = "https://localhost/live/" + id + ".m3u8";
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(ch.get("title")) + " 直播</title></head><body>\n<h1>"
                + esc(ch.get("title")) + "</h1>\n<iframe src=\"https://localhost/player.html?autoplay=1&amp;streamUrl=" + stream
                + "&amp;title=" + enc(ch.get("title")) + "\" width=\"960\" height=\"540\" allowfullscreen></iframe>\n</body></html>\n");
    }

    static Resp playerPage(Req r) {
        String stream = r.p("streamUrl");
        if (stream == null) return notFound(r);
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(r.p("title", "player"))
                + "</title></head><body>\n<video id=\"mediaplayer\" controls autoplay><source src=\"" + esc(stream)
                + "\" type=\"application/x-mpegURL\"></video>\n</body></html>\n");
    }

    static Resp fridayStreaming(Req r) {
        String id = r.p("streamingId", r.p("contentId"));
        Map<String, String> ch = find(liveChannels, "id", id);
        if (ch == null) return json(200, obj("code", "0404", "message", "streaming not found: " + id));
        return json(200, obj("code", "0000", "data", obj("streamingId", id, "streamingType", "live",
                "streaming", List.of("https://localhost/live/" + id + ".m3u8"))));
    }

    static Resp hinetUrl(Req r) {
        String id = r.p("id", r.p("contentId"));
        Map<String, String> ch = find(liveChannels, "id", id);
        String body = ch == null ? toJson(obj("Result", "0", "Desc", "頻道不存在"), false)
                : toJson(obj("Result", "1", "ChannelName", ch.get("title"), "VideoURL", "https://localhost/live/" + id + ".m3u8"), false);
        return text(200, "application/javascript", "channelname(" + body + ")");
    }

    static Resp rssFeed(Req r, String id) {
        Map<String, String> f = find(feeds, "id", id);
        if (f == null) return notFound(r);
        DateTimeFormatter rfc = DateTimeFormatter.RFC_1123_DATE_TIME;
        List<Map<String, String>> items = where(feedItems, i -> i.get("feed").equals(id));
        items.sort(Comparator.comparing((Map<String, String> i) -> i.get("published")).reversed());
        int limit = num(r.p("limit", "" + items.size()), items.size());
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n<channel>\n")
                .append("<title>").append(esc(f.get("title"))).append("</title>\n<link>").append(esc(f.get("link"))).append("</link>\n")
                .append("<description>").append(esc(f.get("description"))).append("</description>\n<language>zh-tw</language>\n")
                .append("<lastBuildDate>").append(items.isEmpty() ? "" : rfc.format(ZonedDateTime.parse(items.get(0).get("published"))))
                .append("</lastBuildDate>\n<image>\n<url>https://localhost/img/logo/").append(id).append(".png</url>\n<title>")
                .append(esc(f.get("title"))).append("</title>\n<link>").append(esc(f.get("link"))).append("</link>\n</image>\n");
        for (Map<String, String> i : items.subList(0, Math.min(Math.max(limit, 0), items.size()))) {
            String img = "https://localhost/img/rss/" + i.get("guid") + ".jpg";
            b.append("<item>\n<title>").append(esc(i.get("title"))).append("</title>\n<link>").append(esc(i.get("link")))
                    .append("</link>\n<guid isPermaLink=\"false\">").append(i.get("guid")).append("</guid>\n<category>")
                    .append(esc(f.get("category"))).append("</category>\n<pubDate>")
                    .append(rfc.format(ZonedDateTime.parse(i.get("published")))).append("</pubDate>\n");
            switch (f.get("style")) {
                case "media":
                    b.append("<description>").append(esc(i.get("description"))).append("</description>\n")
                            .append("<media:thumbnail url=\"").append(img).append("\" width=\"320\" height=\"180\"/>\n");
                    break;
                case "enclosure":
                    b.append("<description>").append(esc(i.get("description"))).append("</description>\n")
                            .append("<enclosure url=\"").append(img).append("\" type=\"image/jpeg\" length=\"0\"/>\n");
                    break;
                default: // the picture only inside the HTML description
                    b.append("<description><![CDATA[<p><img src=\"").append(img).append("\" width=\"320\"></p><p>")
                            .append(i.get("description")).append("</p>]]></description>\n");
            }
            b.append("</item>\n");
        }
        return text(200, "application/rss+xml", b.append("</channel>\n</rss>\n").toString());
    }

    // Pages built from web/shows.txt: "page" (iframes, embeds, links), "dayi" (anchors), "tv8" (iframes or
    // m3u8 in a script), "duboku" (player JSON), "youku" (episode list), "redirect" (script redirect).

    static String linkUrl(String link) {
        String[] kv = link.split(":", 2);
        switch (kv[0]) {
            case "yt":
                return "https://www.youtube.com/watch?v=" + kv[1];
            case "dm":
                return "https://www.dailymotion.com/video/" + kv[1];
            case "hls":
                return "https://localhost/live/" + kv[1] + ".m3u8";
            case "vod":
                return "https://localhost/vod/" + kv[1] + ".m3u8";
            case "page":
                return "/page/" + kv[1] + ".html";
            default:
                return kv[1];
        }
    }

    static Resp showPage(Req r, String kind, String slug) {
        Map<String, String> s = find(shows, "slug", slug);
        if (s == null || !s.get("kind").equals(kind)) return notFound(r);
        List<String> links = list(s.get("links"));
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(s.get("title")))
                .append("</title></head><body>\n<h1>").append(esc(s.get("title"))).append("</h1>\n");
        int n = 1;
        switch (kind) {
            case "page":
                for (String l : links) {
                    String[] kv = l.split(":", 2);
                    if (kv[0].equals("yt")) {
                        b.append("<iframe width=\"640\" height=\"360\" src=\"https://www.youtube.com/embed/").append(kv[1]).append("\" allowfullscreen></iframe>\n");
                    } else if (kv[0].equals("dm")) {
                        b.append("<embed src=\"https://www.dailymotion.com/embed/video/").append(kv[1]).append("\" width=\"640\" height=\"360\">\n");
                    } else {
                        Map<String, String> ch = kv[0].equals("hls") ? find(liveChannels, "id", kv[1]) : null;
                        String label = ch != null ? ch.get("title") : kv[0].equals("vod") ? episodeLabel(num(kv[1].replaceAll(".*/", ""), n)) : kv[1];
                        b.append("<p><a href=\"").append(linkUrl(l)).append("\">").append(esc(label)).append("</a></p>\n");
                    }
                    n++;
                }
                break;
            case "dayi":
                b.append("<div class=\"entry-content\">\n");
                for (String l : links) b.append("<p><a href=\"").append(linkUrl(l)).append("\" target=\"_blank\">Part ").append(n++).append("</a></p>\n");
                b.append("</div>\n");
                break;
            case "tv8":
                for (String l : links) {
                    if (l.startsWith("yt:")) {
                        b.append("<iframe src=\"https://www.youtube.com/embed/").append(l.substring(3)).append("?autoplay=1\"></iframe>\n");
                    } else {
                        b.append("<script>\nvar source").append(n++).append(" = \"").append(linkUrl(l)).append("\";\n</script>\n");
                    }
                }
                break;
            case "duboku":
                b.append("<div class=\"player\"><script type=\"text/javascript\">var player_aaaa=")
                        .append(toJson(obj("flag", "play", "encrypt", 0, "trysee", 0, "points", 0, "link", "/duboku/" + slug + ".html",
                                "url", linkUrl(links.get(0)), "url_next", links.size() > 1 ? linkUrl(links.get(1)) : "", "from", "dbm3u8",
                                "server", "no", "note", "", "id", slug, "sid", 1, "nid", 1), false))
                        .append("</script></div>\n");
                break;
            case "youku":
                b.append("<div class=\"drama-content\">\n");
                for (String l : links) {
                    b.append("<div class=\"drama-item\" item-id=\"item_").append(l).append("\" seq=\"").append(n).append("\" title=\"")
                            .append(esc(s.get("title").replaceAll("第\\d+集$", ""))).append("第").append(n).append("集\">").append(n).append("</div>\n");
                    n++;
                }
                b.append("</div>\n");
                break;
            case "redirect":
                b.append("<script type=\"text/javascript\">\nwindow.location.href = \"").append(linkUrl(links.get(0))).append("\";\n</script>\n");
                break;
        }
        return html(b.append("</body></html>\n").toString());
    }

    static Resp youkuPage(Req r) {
        java.util.regex.Matcher m = match("^/v_show/id_([\\w=-]+?)(\\.html)?$", r.path);
        return m == null ? notFound(r) : showPage(r, "youku", m.group(1));
    }

    // ofiii: channel and VOD pages with __NEXT_DATA__, and the JSON-RPC service that hands out stream URLs

    static Resp ofiiiPage(Req r) {
        java.util.regex.Matcher m = match("^/(watch|vod)/([\\w-]+)$", r.path);
        Map<String, String> a = m == null ? null : find(ofiiiAssets, "asset", m.group(2));
        if (a == null || !a.get("type").equals(m.group(1).equals("watch") ? "channel" : "vod")) return notFound(r);
        Map<String, Object> next = a.get("type").equals("channel")
                ? obj("focus_program", obj("asset_id", a.get("program"), "title", a.get("title")), "page", "/watch/[id]",
                        "query", obj("id", a.get("asset")))
                : obj("assetId", a.get("asset"), "contentType", "vod", "title", a.get("title"), "page", "/vod/[id]");
        return html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(a.get("title")) + " | ofiii</title></head><body>\n"
                + "<div id=\"__next\"><h1>" + esc(a.get("title")) + "</h1></div>\n<script id=\"__NEXT_DATA__\" type=\"application/json\">"
                + toJson(next, false) + "</script>\n</body></html>\n");
    }

    static Resp ofiiiRpc(Req r) {
        if (!r.path.equals("/cdi/v3/rpc")) return notFound(r);
        if (!r.method.equals("POST")) return text(405, "text/plain", "405 Method Not Allowed");
        String body = new String(r.body, StandardCharsets.UTF_8);
        String id = jsonField(body, "id"), method = jsonField(body, "method");
        String asset = jsonField(body, "asset_id"), media = jsonField(body, "media_type");
        Object rpcId = id == null ? null : id.matches("\\d+") ? (Object) Integer.valueOf(id) : id;
        if (!"LoadService.GetURLs".equals(method)) {
            return json(200, obj("jsonrpc", "2.0", "id", rpcId, "error", obj("code", -32601, "message", "Method not found")));
        }
        Map<String, String> a = asset == null ? null : find(ofiiiAssets, "asset", asset.replaceAll("#.*", ""));
        if (a == null || media == null || !media.contains(a.get("type").equals("channel") ? "channel" : "vod")) {
            return json(200, obj("jsonrpc", "2.0", "id", rpcId, "error", obj("code", -32602, "message", "asset not found: " + asset)));
        }
        return json(200, obj("jsonrpc", "2.0", "id", rpcId, "result", obj("asset_urls", List.of(linkUrl(a.get("stream"))),
                "asset_id", asset, "media_type", media)));
    }

    /** The value of a string or number field anywhere in a flat-enough JSON text. */
    static String jsonField(String json, String name) {
        java.util.regex.Matcher m = match("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))", json);
        return m == null ? null : m.group(2) != null ? m.group(2) : m.group(3);
    }

    // ---------------------------------------------------------------- pictures

    /** A solid picture whose colour is computed from the key. */
    static Resp image(String key, int w, int h, String format) {
        String cacheKey = key + "|" + w + "x" + h + "|" + format;
        byte[] bytes = imageCache.computeIfAbsent(cacheKey, k -> {
            byte[] d = md5(key);
            Color c = Color.getHSBColor((d[0] & 0xff) / 255f, 0.45f + (d[1] & 0x3f) / 255f, 0.55f + (d[2] & 0x3f) / 255f);
            BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, format.equals("png") ? "png" : "jpg", out);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        });
        return new Resp(200, format.equals("png") ? "image/png" : "image/jpeg", bytes).header("Cache-Control", "public, max-age=86400");
    }

    // ---------------------------------------------------------------- helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String toJson(Object value, boolean pretty) {
        StringBuilder b = new StringBuilder();
        writeJson(b, value, pretty ? 0 : -1);
        return b.toString();
    }

    static void writeJson(StringBuilder b, Object v, int indent) {
        String nl = indent < 0 ? "" : "\n" + "  ".repeat(indent + 1), end = indent < 0 ? "" : "\n" + "  ".repeat(indent);
        int inner = indent < 0 ? -1 : indent + 1;
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.isEmpty()) {
                b.append("{}");
                return;
            }
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(nl);
                quote(b, String.valueOf(e.getKey()));
                b.append(indent < 0 ? ":" : ": ");
                writeJson(b, e.getValue(), inner);
            }
            b.append(end).append('}');
        } else if (v instanceof Collection) {
            Collection<?> c = (Collection<?>) v;
            if (c.isEmpty()) {
                b.append("[]");
                return;
            }
            b.append('[');
            boolean first = true;
            for (Object o : c) {
                if (!first) b.append(',');
                first = false;
                b.append(nl);
                writeJson(b, o, inner);
            }
            b.append(end).append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            quote(b, v.toString());
        }
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"':
                    b.append("\\\"");
                    break;
                case '\\':
                    b.append("\\\\");
                    break;
                case '\n':
                    b.append("\\n");
                    break;
                case '\r':
                    b.append("\\r");
                    break;
                case '\t':
                    b.append("\\t");
                    break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        b.append('"');
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.putIfAbsent(k, v);
        }
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
