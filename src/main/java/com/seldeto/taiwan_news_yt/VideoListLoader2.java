/*
 * Builds a Dailymotion API request for a channel path or a search query, fetches it through
 * HttpFetcher, and appends the parsed videos to the target FeedCache. The constructor sets
 * target.loading. parseResponse clears it and posts the result to the callback on the main thread.
 * A null query or another source type returns from the constructor with no request, loading left
 * true and no callback.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import app.source.HttpFetcher;

import java.net.URLEncoder;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListLoader2 {
    public interface LoadCallback {
        void onResult(boolean loaded);
    }

    private ChannelItem.ListType sourceType;
    private String pendingUrl = null;
    private String query;
    private int limit;
    private FeedCache target;
    private int page;
    private LoadCallback callback = null;

    private static void invokeCallback(LoadCallback callback, boolean loaded) {
        if (callback != null) {
            callback.onResult(loaded);
        }
    }

    /**
     * loaded becomes true once the top-level object has a "list" array, even if every entry is
     * skipped. An entry is skipped when id, title, updated_time, description or all of its
     * thumbnail keys are missing.
     */
    private void parseResponse(LoadCallback callback, String contents) {
        boolean loaded = false;
        if (contents != null && contents.length() != 0) {
            try {
                JSONObject jObject = new JSONObject(contents);
                HashSet<String> visited = new HashSet<>();

                JSONArray jArray = jObject.getJSONArray("list");
                for(int i = 0; i < jArray.length(); i++) {
                    try {
                        JSONObject item = jArray.getJSONObject(i);

                        VideoItem oVideoItem = new VideoItem();
                        oVideoItem.setId(item.getString("id"));
                        String title = item.getString("title");
                        oVideoItem.setTitle(DataStore.cleanTitle(title));
                        oVideoItem.setUpdatedTime(item.getString("updated_time"));
                        String description = item.getString("description");
                        if(!AppUtils.keepRawDescription) {
                            description = DataStore.cleanTitle(description);
                        }
                        oVideoItem.setDescription(description);
                        // The small thumbnail tries the 60 px field, then 120 px, then the plain
                        // thumbnail_url. The large one tries 480, then 360, then thumbnail_url.
                        try {
                            oVideoItem.setSmallThumbnail(item.getString("thumbnail_60_url"));
                        } catch (Exception e) {
                            try {
                                oVideoItem.setSmallThumbnail(item.getString("thumbnail_120_url"));
                            } catch (Exception e2) {
                                oVideoItem.setSmallThumbnail(item.getString("thumbnail_url"));
                            }
                        }
                        try {
                            oVideoItem.setLargeThumbnail(item.getString("thumbnail_480_url"));
                        } catch (Exception e) {
                            try {
                                oVideoItem.setLargeThumbnail(item.getString("thumbnail_360_url"));
                            } catch (Exception e2) {
                                oVideoItem.setLargeThumbnail(item.getString("thumbnail_url"));
                            }
                        }
                        // Within one response, videos whose raw title has been seen before are
                        // dropped, and the first one wins.
                        if(!visited.contains(title)) {
                            visited.add(title);
                            target.items.add(oVideoItem);
                        }
                    } catch (Exception e) {
                    }
                }
                loaded = true;

            } catch (Exception e) {
            }
        }
        final boolean finalLoaded = loaded;
        new Handler(Looper.getMainLooper()).post(() -> invokeCallback(callback, finalLoaded));
        target.loading = false;
    }

    VideoListLoader2(ChannelItem.ListType sourceType, String query, int page, int limit,
                     FeedCache target, LoadCallback callback) {
        this.sourceType = sourceType;
        this.query = query;
        this.page = page;
        this.limit = limit;
        this.target = target;
        target.loading = true;
        this.callback = callback;

        if (query == null) {
            return;
        }
        String url = "https://api.dailymotion.com/";
        // Example: eDailymotion with query "user/x", limit 20 and page 2 gives the path
        // user/x/videos?limit=20&page=2 followed by the field list. Search queries are URL-encoded
        // as UTF-8.
        switch(sourceType) {
            case eDailymotion:
                url += this.query + "/videos?limit=" + this.limit;
                break;
            case eDMSearch:
                try {
                    url += "videos/?search=" + URLEncoder.encode(this.query, "utf-8") +
                            "&sort=relevance&limit=" + this.limit;
                } catch (Exception e) {
                }
                break;
            default:
                return;
        }
        // The page parameter is added only for page 2 and later.
        if (this.page > 1) {
            url += "&page=" + this.page;
        }
        url += "&fields=id,title,description,thumbnail_url," +
                "thumbnail_360_url,thumbnail_480_url,updated_time,thumbnail_60_url," +
                "thumbnail_120_url";

        new HttpFetcher(s -> parseResponse(callback, s), new String[] {url});
    }


}
