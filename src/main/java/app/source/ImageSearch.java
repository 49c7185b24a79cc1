/*
 * Looks up an image for a text query through the Google Custom Search JSON API on a background
 * thread and reports one image URL to a callback on the main thread. SearchTask's constructor
 * starts the work at once. searchImage stores its finding in the task's url field, and
 * deliverResult reads that field after the search has finished. The callback receives null when
 * the request or parsing fails before any image source is read.
 */
package app.source;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class ImageSearch {

    interface ResultCallback {
        void onResult(String url);
    }

    /**
     * Failures while starting the task are swallowed, so in that case the callback is never
     * called.
     */
    ImageSearch(String query,ResultCallback resultCallback) {
        try {
            new SearchTask(query,(str) -> notifyResult(resultCallback,str));
        }catch (Exception ignore) {}
    }
    /**
     * No null check here; a null resultCallback throws inside the lambda that calls this, and
     * deliverResult swallows that exception.
     */
    private static void notifyResult(ResultCallback resultCallback,String str) {
        resultCallback.onResult(str);
    }
    private class SearchTask {
        private ResultCallback callback = null;
        /**
         * Written by the worker thread in searchImage and read on the main thread by
         * deliverResult, which is posted only after searchImage returns.
         */
        private String url = null;
        private String query;
        SearchTask(String query,ResultCallback callback) {
            this.query = query;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                executor.execute(() -> {
                    searchImage();
                    handler.post(() -> {
                        deliverResult(callback);
                    });
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            } finally {
                executor.shutdown();
            }
        }

        private void deliverResult(ResultCallback callback) {
            if (callback != null) {
                try {
                    callback.onResult(url);
                } catch (Exception ignore) {
                }
            }
        }

        protected void searchImage() {
            try {
                String key = new String(Base64.decode("QUl6YVN5Qk9hS1ROYTgtMHNZblV0MzVfUXg2amQ3eHFGRkgzdTRn",Base64.DEFAULT),Charset.forName("UTF-8"));
                // num=5 caps the response at five results, and the query is URL-encoded as UTF-8
                // so spaces and symbols survive in the q parameter.
                URL url = new URL("https://www.googleapis.com/customsearch/v1?key="+key+
                        "&cx=YOUR_SEARCH_ENGINE_ID"+
                        "&num=5"+
                        "&q="+URLEncoder.encode(query, "utf-8"));
                URLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestProperty("referer", "https://referrer.example");
                // A non-2xx status makes getInputStream throw, which the outer catch swallows,
                // leaving url null.
                InputStream is = connection.getInputStream();
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String result = s.hasNext() ? s.next() : "";

                JSONObject mainObject = new JSONObject(result);
                if (mainObject.has("items")) {
                    JSONArray items = mainObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // Walks items in order and returns on the first non-empty
                        // pagemap.cse_image src; an item missing cse_image or src throws inside
                        // the inner try and is skipped. If every src read was empty, url keeps the
                        // last empty string instead of null.
                        if (item.has("pagemap")) {
                            try {
                                JSONObject pagemap = item.getJSONObject("pagemap");
                                JSONArray cse_images = pagemap.getJSONArray("cse_image");
                                for (int ii = 0; ii < cse_images.length(); ii++) {
                                    JSONObject cse_image = cse_images.getJSONObject(ii);
                                    SearchTask.this.url = cse_image.getString("src");
                                    if (SearchTask.this.url != null && SearchTask.this.url.length() > 0) {
                                        is.close();
                                        return;
                                    }
                                }
                            }catch (Exception ignore) {}
                        }
                    }
                }
                is.close();
            } catch (Exception ignored) {}
        }
    }
}
