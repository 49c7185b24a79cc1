/*
 * Downloads a JSON document of video content details on a background thread. For each matching
 * VideoItem it either marks the video BLOCKED for the device's country or stores its duration.
 * Afterwards it saves the FeedCache on the main thread. The constructor starts the work.
 * notifyListLoaded always runs after parseDetails has finished, because the worker posts it only
 * once parsing returns.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoDetailsLoader {
    private FeedCache videoList;
    /**
     * Maps video id strings to VideoItem objects. Ids in the response that are not in this map are
     * skipped.
     */
    private HashMap entriesById;
    /**
     * Taken from the default Locale. When it is empty, every region check is skipped and each
     * matching video gets its duration.
     */
    private String countryCode;

    // Runs on the main thread once the details have been parsed
    private void notifyListLoaded() {
        try{
            if (videoList != null){
                // Saves only a list that holds at least one item.
                if (videoList.items != null && videoList.items.size() > 0) {
                    videoList.save();
                }
            }
        } catch (Exception ex) {}
    }

    // Load data in a separate thread
    private void loadAndNotify(String url, Handler handler) {
        parseDetails(url);
        handler.post(this::notifyListLoaded);
    }

    protected void parseDetails(String url){
        try {
            String response = DataStore.downloadString(url);
            // If the primary download gives null or nothing, the fallback downloader is tried. Any
            // exception while parsing is caught below, leaving every item unchanged.
            if (response == null || response.length() == 0){
                response = DataStore.downloadStringFallback(url);
            }

            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("items");
            for(int i = 0; i < jsonArray.length(); ++i){
                // The per-item catch drops one malformed entry without abandoning the rest.
                try{
                    JSONObject item = jsonArray.getJSONObject(i);
                    String videoId = item.getString("id");
                    if (!entriesById.containsKey(videoId)) continue;
                    JSONObject detailItem = item.getJSONObject("contentDetails");
                    // The region lists are tested as text with contains. With countryCode "TW", a
                    // blocked list ["TW","CN"] marks the video BLOCKED. An allowed list ["US"]
                    // also marks it BLOCKED, because "TW" is absent from it.
                    if (countryCode.length() > 0 && detailItem.has("regionRestriction")) {
                        JSONObject restriction = detailItem.getJSONObject("regionRestriction");
                        if (restriction.has("blocked") && restriction.getString("blocked").contains(countryCode)) {
                            ((VideoItem) entriesById.get(videoId)).setStatus("BLOCKED");
                            continue;
                        }
                        if (restriction.has("allowed") && !(restriction.getString("allowed").contains(countryCode))) {
                            ((VideoItem) entriesById.get(videoId)).setStatus("BLOCKED");
                            continue;
                        }
                    }
                    ((VideoItem) entriesById.get(videoId)).setDuration(detailItem.getString("duration"));
                }catch(Exception ex){
                }
            }
        } catch (Exception e) {
            // Nothing to do
        }
    }

    VideoDetailsLoader(FeedCache videoList, HashMap entriesById, String url){
        this.videoList = videoList;
        this.entriesById = entriesById;
        countryCode = Locale.getDefault().getCountry();

        // Each loader gets its own single-thread executor. shutdown lets the queued task run to
        // the end and then releases the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        try {
            executor.execute(()-> VideoDetailsLoader.this.loadAndNotify(url, handler));
       } catch(Exception ex) {
            // A failure to submit the task is rethrown unchecked to whoever created the loader.
            throw new RuntimeException(ex);
        } finally {
            executor.shutdown();
        }
    }
}
