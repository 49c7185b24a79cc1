/*
 * Fetches one page of a YouTube Data API list and appends the parsed videos to a shared FeedCache.
 * The constructor seeds seenFolders with the ids of items already in the feed, marks the feed as
 * loading, and runs fetchPage on a worker thread. fetchPage builds the endpoint URL for the list
 * type, downloads the JSON, and parseResponse turns each item into a VideoItem, skipping ignored
 * titles and duplicate keys. finish is then posted to the main thread. It may start a
 * VideoDetailsLoader for the collected ids, notifies the listener, and clears the loading flag.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoListLoader {

    public interface LoadCallback {
        void onComplete();
    }

    private ChannelItem.ListType sourceType;
    private String channelId = null;
    private String pageToken = null;
    private String responseJson = null;
    /**
     * Holds keys already in the feed or added during this load, so duplicates are dropped within a
     * page and across pages.
     */
    private HashSet seenFolders = null;
    /**
     * Comma-separated keys of the videos added in this load. finish appends the API key and uses
     * it as the id list of the details request.
     */
    private StringBuilder folderIds;
    /**
     * Only the items added in this load, keyed by getId, and handed to VideoDetailsLoader.
     */
    private HashMap itemsByKey = null;
    private int maxResults = 50;
    private FeedCache feed;
    private boolean fetchDetails;
    private LoadCallback listener = null;

    private void finishLoading() {
        finish();
    }

    private void loadInBackground(Handler h) {
        fetchPage();
        // Always posted, even if fetchPage failed, because fetchPage catches its own exceptions.
        // The listener and the loading flag therefore always run on the main thread.
        h.post(() -> finishLoading());
    }

    private void parseResponse() {
        // With no response, nothing is added and the feed's stored page token is left untouched.
        if (responseJson == null || responseJson.length() == 0) {
            return;
        }
        try {
            JSONObject root = new JSONObject(responseJson);
            if (root.has("items")) {
                JSONArray items = root.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    try {
                        JSONObject entry = items.getJSONObject(i);
                        JSONObject snippet = entry.getJSONObject("snippet");
                        VideoItem video = new VideoItem();
                        video.setPublishedAt(snippet.getString("publishedAt"));
                        String rawTitle = snippet.getString("title");
                        // Titles matched by DataStore.isIgnored are skipped before any other field
                        // is read.
                        if (DataStore.isIgnored(rawTitle)) {
                            continue;
                        }
                        video.setTitle(DataStore.cleanTitle(rawTitle));
                        String rawDesc = AppUtils.keepRawDescription ?
                                snippet.getString("description") :
                                DataStore.cleanTitle(snippet.getString("description"));
                        video.setDescription(rawDesc);
                        video.setChannelTitle(snippet.getString("channelTitle"));

                        JSONObject thumbs = snippet.getJSONObject("thumbnails");
                        // org.json getJSONObject throws when the key is missing. A missing
                        // thumbnails object therefore reaches the per-item catch and drops the
                        // whole item.
                        if (thumbs != null) {
                            // Stays empty when neither the medium nor the default thumbnail
                            // exists. No key is then derived and the item is added without a
                            // folder id.
                            String mediumUrl = "";
                            try {
                                mediumUrl = thumbs.getJSONObject("medium").getString("url");
                                video.setThumbnailUrl(mediumUrl);
                            } catch (Exception ignore) {
                                try {
                                    mediumUrl = thumbs.getJSONObject("default").getString("url");
                                    video.setThumbnailUrl(mediumUrl);
                                } catch (Exception ignore2) {
                                }
                            }

                            // The large thumbnail tries maxres, then standard, then high, then
                            // medium, and takes the first that exists.
                            try {
                                String maxResUrl = thumbs.getJSONObject("maxres").getString("url");
                                video.setMaxResThumbnailUrl(maxResUrl);
                            } catch (Exception ignore) {
                                try {
                                    String stdUrl = thumbs.getJSONObject("standard").getString("url");
                                    video.setMaxResThumbnailUrl(stdUrl);
                                } catch (Exception ignore2) {
                                    try {
                                        String highUrl = thumbs.getJSONObject("high").getString("url");
                                        video.setMaxResThumbnailUrl(highUrl);
                                    } catch (Exception ignore3) {
                                        try {
                                            String medUrl = thumbs.getJSONObject("medium").getString("url");
                                            video.setMaxResThumbnailUrl(medUrl);
                                        } catch (Exception ignore4) {
                                        }
                                    }
                                }
                            }

                            // The thumbnail URL's parent directory name is used as the item key for de-duplication.
                            int lastSlash = mediumUrl.lastIndexOf('/');
                            // Example: ".../x/abc123/mq.jpg" gives the parent ".../x/abc123" and
                            // the key "abc123".
                            if (-1 != lastSlash) {
                                String parentPath = mediumUrl.substring(0, lastSlash);
                                int parentSlash = parentPath.lastIndexOf('/');
                                if (-1 != parentSlash) {
                                    String folderId = parentPath.substring(parentSlash + 1);
                                    // A repeated key skips the item entirely, so it is neither
                                    // added to the feed nor appended to folderIds.
                                    if (seenFolders.contains(folderId)) {
                                        continue;
                                    }
                                    seenFolders.add(folderId);
                                    // The comma goes only between keys, giving for example "a,b".
                                    if (folderIds.length() > 0) {
                                        folderIds.append(',');
                                    }
                                    folderIds.append(folderId);
                                    video.setFolderId(folderId);
                                }
                            }

                            if (fetchDetails) {
                                try {
                                    video.setChannelId(channelId);
                                } catch (Exception ignored) {
                                }
                            }

                            // Only the videos endpoint requests contentDetails, so only it can
                            // supply a duration here.
                            if (sourceType == ChannelItem.ListType.eYtVideos) {
                                try {
                                    String dur = entry.getJSONObject("contentDetails").getString("duration");
                                    video.setDuration(dur);
                                } catch (Exception ignored) {
                                }
                            }

                            // Items without a derived key still reach both collections, keyed by
                            // whatever getId returns.
                            itemsByKey.put(video.getId(), video);
                            feed.items.add(video);
                        }
                    } catch (Exception e) {
                    }
                }
                // The feed body stores the next page token, and clearBody runs when the response
                // has none.
                try {
                    String nextToken = root.getString("nextPageToken");
                    feed.setBody(nextToken);
                } catch (Exception ignored) {
                    feed.clearBody();
                }
            } else if (root.has("error") && DataStore.useFallbackKey) {
                if (DataStore.apiKeys != null && DataStore.apiKeys.size() > 0) {
                    DataStore.apiKeys.remove(0);
                }
            }
        } catch (Exception ignored) {
        }
    }

    protected void fetchPage() {
        try {
            StringBuilder urlBuilder = new StringBuilder();
            // channelId carries a different value per type: a channel id, a playlist id, a raw
            // query fragment appended after "&" for eYtVideos, or a search term that is
            // URL-encoded for eYtSearch.
            switch (sourceType) {
                case eYoutube:
                    urlBuilder.append("https://www.googleapis.com/youtube/v3/activities?part=snippet&channelId=")
                            .append(channelId);
                    break;
                case eLive:
                case eYtListItems:
                    urlBuilder.append("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=")
                            .append(channelId);
                    break;
                case eYtVideos:
                    urlBuilder.append("https://www.googleapis.com/youtube/v3/videos?part=snippet,contentDetails&")
                            .append(channelId);
                    break;
                case eYtSearch:
                    urlBuilder.append("https://www.googleapis.com/youtube/v3/search?part=snippet&q=")
                            .append(URLEncoder.encode(channelId, "utf-8"))
                            .append("&type=video&order=date");
                    break;
                default:
                    // Other list types make no request. finish still runs, so the listener is
                    // still notified.
                    return;
            }
            // getApiKey's result is appended with no separator of its own, followed by maxResults
            // and an optional pageToken.
            String query = urlBuilder.toString() + DataStore.getApiKey();
            query += "&maxResults=" + maxResults;
            if (pageToken != null) {
                query += "&pageToken=" + pageToken;
            }
            responseJson = DataStore.downloadString(query);
            if (responseJson == null || responseJson.length() == 0) {
                // The fallback download is tried only when the first attempt returns null or an
                // empty string.
                responseJson = DataStore.downloadStringFallback(query);
            }
            parseResponse();
            // Sorts the whole feed, old and new items together, after this page is appended.
            feed.sortItems(false);
        } catch (Exception ignored) {
        }
    }

    protected void finish() {
        try {
            // Durations are fetched only when new items arrived, the videos endpoint did not
            // already supply them, and at least one key was collected. For example, keys "a,b"
            // request the URL ending "&id=a,b" plus the key.
            boolean needsDurationFetch = itemsByKey.size() > 0
                    && sourceType != ChannelItem.ListType.eYtVideos
                    && folderIds.length() > 0;
            if (needsDurationFetch) {
                folderIds.append(DataStore.getApiKey());
                String url = "https://www.googleapis.com/youtube/v3/videos?part=contentDetails&id="
                        + folderIds.toString();
                // The loader is created only for its side effects, and no reference to it is kept.
                new VideoDetailsLoader(feed, itemsByKey, url);
            }
            if (listener != null) {
                // The listener runs while feed.loading is still true, because the flag is cleared
                // only afterward.
                listener.onComplete();
            }
            feed.loading = false;
        } catch (Exception ignored) {
        }
    }

    VideoListLoader(ChannelItem.ListType type,
                    String channelId,
                    String pageToken,
                    int maxResults,
                    FeedCache feed,
                    boolean fetchDetails,
                    LoadCallback callback) {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        try {
            sourceType = type;
            this.channelId = channelId;
            this.pageToken = pageToken;
            this.maxResults = maxResults;
            seenFolders = new HashSet();
            itemsByKey = new HashMap();
            this.feed = feed;
            // Deduplication works only if stored items' getId values match the thumbnail-folder
            // keys compared in parseResponse.
            for (VideoItem v : (List<VideoItem>) feed.items) {
                if (v.getId() != null) {
                    seenFolders.add(v.getId());
                }
            }
            // Set before the task is queued. Only finish resets it, on the main thread.
            feed.loading = true;
            listener = callback;
            folderIds = new StringBuilder();
            this.fetchDetails = fetchDetails;
            Handler h = new Handler(Looper.getMainLooper());
            exec.execute(() -> loadInBackground(h));
        } catch (Exception ignored) {
        } finally {
            // Shutting down after queuing lets the single fetch finish while refusing further
            // tasks.
            exec.shutdown();
        }
    }
}
