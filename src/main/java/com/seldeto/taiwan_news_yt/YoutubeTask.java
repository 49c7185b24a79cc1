/*
 * Looks up YouTube Data API metadata for a channel, playlist or video and reports a name, id and
 * thumbnail URL through a callback. Constructing the object starts the work: a single-thread
 * executor runs fetchJson, which builds the request and stores the raw response in json. That task
 * then posts parseJson to the main looper, so every callback runs on the main thread. parseJson
 * reports items that have a thumbnail, then ends with onResult(false, ...) unless it returned
 * early after a success.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class YoutubeTask {
    private String json = null;
    private ChannelItem.ListType sourceType;
    /**
     * When false, only the first item counts: parsing returns right after its success, or breaks
     * out when it has no thumbnail.
     */
    private boolean continueLoading;
    private ResultCallback callback;

    /**
     * urls[0] is an id for every supported type. For eYoutube, urls[1] is a username used only
     * when urls[0] is null. Any other source type, a missing parameter or any exception leaves
     * json null, which parseJson treats as failure.
     */
    protected void fetchJson(String... urls) {
        try {
            URL url;
            if (sourceType == ChannelItem.ListType.eYoutube) {
                if (urls[0] != null) {
                    url = new URL("https://www.googleapis.com/youtube/v3/channels?part=snippet&id=" + urls[0]);
                } else if (urls[1] != null) {
                    url = new URL("https://www.googleapis.com/youtube/v3/channels?part=snippet&forUsername=" + urls[1]);
                } else {
                    return;
                }
            } else if (sourceType == ChannelItem.ListType.eYtListItems){
                if (urls[0] != null) {
                    url = new URL("https://www.googleapis.com/youtube/v3/playlists?part=snippet&id=" + urls[0]);
                } else {
                    return;
                }
            } else if (sourceType == ChannelItem.ListType.eYtVideos){
                if (urls[0] != null) {
                    url = new URL("https://www.googleapis.com/youtube/v3/videos?part=snippet&id=" + urls[0]);
                } else {
                    return;
                }
            } else {
                return;
            }

            // The string from DataStore.getApiKey is appended to the query exactly as returned.
            String spec = url.toString() + DataStore.getApiKey();
            url = new URL(spec);

            // A referer header is added unless DataStore.useFallbackKey is set.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            // check if use the backup key
            if (!DataStore.useFallbackKey)
                urlConnection.setRequestProperty("referer", "https://portal-site.example");
            try {
                InputStream in = urlConnection.getInputStream();

                try {
                    // The \A delimiter makes the whole stream one token, and an empty body yields
                    // "".
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    json = scanner.hasNext() ? scanner.next() : "";
                } catch (Exception e) {
                } finally {
                    in.close();
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Example with continueLoading false and items A (no thumbnail) then B (thumbnail): the loop
     * breaks at A, and only the final failure callback fires. With continueLoading true, B is
     * reported, followed by the failure callback that marks the end.
     */
    protected void parseJson()
    {
        if (json != null && json.length() != 0) {
            try {
                JSONArray jArray = new JSONObject(json).getJSONArray("items");

                // Extract the data, now that we have a JSON object
                for (int i=0; i<jArray.length(); i++) {
                    String itemId;
                    // For eYtVideos the top-level id is skipped. The id and name come from the
                    // snippet below and stay null if those keys are missing.
                    if (sourceType != ChannelItem.ListType.eYtVideos) {
                        try {
                            itemId = jArray.getJSONObject(i).getString("id");
                        } catch (Exception e) {
                            itemId = null;
                        }
                    } else {
                        itemId = null;
                    }
                    try {
                        String itemName, thumbnailUrl;
                        thumbnailUrl = null;
                        JSONObject snippet = jArray.getJSONObject(i).getJSONObject("snippet");
                        if (sourceType != ChannelItem.ListType.eYtVideos) {
                            itemName = snippet.getString("title");
                        } else {
                            itemName = null;
                            // a video reports the channel it belongs to
                            try {
                                itemId = snippet.getString("channelId");
                                itemName = snippet.getString("channelTitle");
                            } catch (Exception e) {
                            }
                        }
                        try {
                            // Thumbnail sizes are tried in the order medium, default, standard,
                            // high, and the first one present wins.
                            thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                        } catch (Exception e) {
                            try {
                                thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                            } catch (Exception e1) {
                                try {
                                    thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                                } catch (Exception e2) {
                                    try {
                                        thumbnailUrl = snippet.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                        }


                        // An item with no thumbnail in any size is never reported as a success.
                        if (callback != null && thumbnailUrl != null) {
                            callback.onResult(true, itemName, itemId, thumbnailUrl);
                            if (!continueLoading)
                                return;
                        } else if (!continueLoading) {
                            break;
                        }

                    } catch (Exception e) {
                    } // catch (Exception e) {
                } // for (int i=0; i<jArray.length(); i++) {
            } catch (Exception e) {
            } // try {
        }
        if (callback != null)
            callback.onResult(false, null, null, null);
    } // parseJson()

    interface ResultCallback {
        void onResult(boolean success, String name, String id, String url);
    }

    YoutubeTask(ChannelItem.ListType listType, boolean continues, ResultCallback cb, String... params)
    {
        sourceType = listType;
        continueLoading = continues;
        callback = cb;

        // shutdown in finally lets the single queued task run to completion while refusing new
        // ones.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            executor.execute(() -> {
                fetchJson(params);
                handler.post(() -> {
                    parseJson();
                });
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            executor.shutdown();
        }
    }

}
