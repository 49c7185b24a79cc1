/*
 * Queries the YouTube Data API on a worker thread and turns the JSON into ChannelItemInfo entries
 * for a ResultCallback. It fetches either the items of a fixed playlist or a channel search by
 * name. The constructor starts the work. fetchResponse stores the raw body in the response field
 * on the worker thread. A Handler post then runs parseResponse on the main looper, so the field is
 * written before it is read. Any network or JSON failure means the callback is never called.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class YoutubeListFetcher {
    interface ResultCallback{
        /**
         * Called on the main thread. The list may be empty if the items array is empty or every
         * entry failed to parse.
         */
        void onResults(List results);
    }

    /**
     * Written on the worker thread and read on the main thread after the post.
     */
    private String response = null;
    private String channelName;
    private boolean isPlaylist;
    private ResultCallback callback;

    // Notify the new list if any
    private void onFetchComplete(){
        parseResponse();
    }

    // load the url in a separated thread
    private void fetchAndNotify(Handler handler){
        fetchResponse();
        handler.post(this::onFetchComplete);
    }

    protected void fetchResponse(){
        InputStream responseStream;
        try {
            // A null channelName skips the request entirely. response stays null, so no callback
            // follows.
            if (channelName != null){
                // In playlist mode channelName only serves as the non-null guard: the playlist id
                // is fixed and the name is never sent. Search mode URL-encodes the name and asks
                // for up to 50 channel results.
                String url = (isPlaylist == true) ?
                    "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&maxResults=50&playlistId="+"PLU12uITxBEPFJGVb2zSgCaWvMBe7vHonB":
                    "https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=50&order=videoCount&q=" + URLEncoder.encode(channelName, "utf-8") + "&type=channel";
                
                // The string from DataStore.getApiKey is appended unchanged after the query.
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url + DataStore.getApiKey()).openConnection();
                // The referer header is sent only when the primary key is in use, not the fallback
                // key.
                if (!DataStore.useFallbackKey)
                    connection.setRequestProperty("referer", "https://referrer.example");
                responseStream = connection.getInputStream();

                Scanner s;
                try {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole stream as one token. An empty stream gives "".
                    s = new Scanner(responseStream).useDelimiter("\\A");
                    response = s.hasNext() ? s.next() : "";
                } catch (Exception ex) {}
                responseStream.close();
            }
        }
        catch(Exception ex){
        }
    }

    protected void parseResponse(){
        // Nothing was fetched, so the callback is never called.
        if (response == null || response.length() == 0) return;

        try {
            List<ChannelItemInfo> videoList = new ArrayList<ChannelItemInfo>();
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for(int i=0; i<jsonArray.length(); ++i){
                try {
                    JSONObject objTemp = jsonArray.getJSONObject(i);
                    JSONObject snip;

                    ChannelItemInfo entry = new ChannelItemInfo();
                    snip = objTemp.getJSONObject("snippet");
                    entry.publishedAt = snip.getString("publishedAt");
                    // Playlist items carry a video id under resourceId, while search results carry
                    // a channelId. Either way, url holds an id, not an address.
                    if (isPlaylist) entry.url = snip.getJSONObject("resourceId").getString("videoId");
                    else entry.url = snip.getString("channelId");
                    entry.title = snip.getString("title");

                    String desc = snip.getString("description");
                    // The description is cleaned in three steps: remove tabs and newlines, cut
                    // everything from the first character in U+1D00–U+2E7F onward, then remove
                    // http(s) links together with one following whitespace. For example,
                    // "Top\tstory ▶ more" becomes "Topstory ▶ more", then "Topstory ", then
                    // "Topstory" after trim.
                    desc = desc.replaceAll("[\t\n]", "");
                    desc = desc.replaceAll("[\\u1D00-\\u2E7F].*", "");
                    desc = desc.replaceAll("https?://\\S+\\s?","").trim();
                    entry.subtitle = desc;

                    // Tries the default thumbnail first, then medium, then high. If none exists,
                    // thumbnailUrl is left unset.
                    try {
                        entry.thumbnailUrl = snip.getJSONObject("thumbnails").getJSONObject("default").getString("url");
                    }catch(Exception e1){
                        try {
                            entry.thumbnailUrl = snip.getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                        }catch(Exception e2){
                            try {
                                entry.thumbnailUrl = snip.getJSONObject("thumbnails").getJSONObject("high").getString("url");
                            } catch (Exception e3) {
                            }
                        }
                    }
                    // Entries missing a snippet, publishedAt, id, title or description are dropped
                    // by the catch below, because getString throws for absent keys.
                    videoList.add(entry);
                } catch (Exception e) {
                }
            }
            // Runs on the main thread, since parseResponse is posted to the main looper.
            if (callback != null) callback.onResults(videoList);
        } catch (Exception ex) {}
    }
    YoutubeListFetcher(String channelName, boolean isPlaylist, ResultCallback callback){
        this.channelName = channelName;
        this.isPlaylist = isPlaylist;
        this.callback = callback;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            executor.execute(()-> YoutubeListFetcher.this.fetchAndNotify(handler));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            executor.shutdown();
        }
    }
}
