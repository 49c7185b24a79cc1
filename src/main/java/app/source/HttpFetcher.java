/*
 * Performs an HTTP GET on a background thread and hands the response body to a callback. The body
 * arrives either as a raw stream or, through the string constructor, as the whole decoded text
 * posted to the main looper. Each request goes through HttpURLConnection first; if that fails,
 * OkHttp repeats it, and if both fail the stream callback receives null. Both clients send the
 * same mobile browser User-Agent and turn a comma-separated referer string into extra request
 * headers. The stream is handed over on the worker thread and closed as soon as the callback
 * returns, so the callback must read it before returning.
 */
package app.source;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetcher {
/*
    How to use?

    new HttpFetcher(URL,Referer,(is)->{

    });
*/

    public interface StreamCallback {
        /**
         * Runs on the worker thread; is is null when both attempts failed, otherwise it is closed
         * right after this method returns.
         */
        void onStream(InputStream is);
    }
    public interface StringCallback {
        /**
         * Called on the main thread with the body text, an empty string for an empty body, or null
         * when no body could be read.
         */
        void onResult(String str);
    }

    /**
     * str holds the URL, then optionally the referer/header list, then optionally a charset name;
     * an empty str throws ArrayIndexOutOfBoundsException before any request starts.
     */
    public HttpFetcher(StringCallback resultCallback,String ...str) {
        String URL = str[0];
        String REFERER = null;
        String CHARSET = null;
        if (str.length>1) {
            REFERER = str[1];
        }
        if (str.length>2) {
            CHARSET = str[2];
        }
        // Copied into a variable assigned once so the lambda below can capture it, because CHARSET
        // is reassigned above.
        String charset = CHARSET;
        runAsync(URL,REFERER,(is)->{
            String result = null;
            if (is != null) {
                try {
                    Scanner s;
                    if (charset == null) {
                        // The \A delimiter matches only at the start of input, so next() returns
                        // the whole stream as one token; without a charset the platform default
                        // decodes it.
                        s = new Scanner(is).useDelimiter("\\A");
                    } else {
                        s = new Scanner(is, charset).useDelimiter("\\A");
                    }
                    // Decoding errors are swallowed, leaving result null just as for a failed
                    // fetch.
                    result = s.hasNext() ? s.next() : "";
                } catch (Exception ignore) {}
            }
            String finalResult = result;
            // Posting to the main looper lets the callback touch UI; the worker thread does not
            // wait for it.
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyResult(resultCallback,finalResult);
            });
        });
    }
    /**
     * The callback gets the raw stream on the worker thread; nothing is posted to the main thread.
     */
    public HttpFetcher(String URL,String REFERER,StreamCallback callback) {
        runAsync(URL,REFERER,callback);
    }
    /**
     * Each call builds its own single-thread executor; shutdown only refuses new tasks, so the
     * submitted fetch still runs and the thread ends once it finishes.
     */
    private void runAsync(String URL,String REFERER,StreamCallback callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.execute(() -> fetchWithFallback(callback,URL,REFERER));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            executor.shutdown();
        }
    }
    /**
     * Second attempt, through a freshly built OkHttpClient with 5-second connect, read and write
     * timeouts; returns true only when a 2xx response had a body and the callback returned without
     * throwing.
     */
    private boolean fetchWithHttpClient(StreamCallback callback,String URL,String REFERER) {
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(URL)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent","Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Mobile Safari/537.36 " +
                    "Edge/18.18363");
            boolean no_accept = true;
            if (REFERER != null) {
                String[] referer_array = REFERER.split(",");
                int index;
                for (int i = 0;i<referer_array.length;i++) {
                    if (referer_array[i].startsWith("http")) {
                        builder.addHeader("Referer", referer_array[i]);
                    } else if ((index = referer_array[i].indexOf(":"))!=-1) {
                        String key = referer_array[i].substring(0,index);
                        if (key.equalsIgnoreCase("Accept")) {
                            no_accept = false;
                        }
                        builder.addHeader(key,referer_array[i].substring(index+1));
                    }
                }
            }
            if (no_accept) {
                builder.addHeader("Accept", "*/*");
            }
            Response response = null;
            boolean result = false;
            try {
                response = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .build()
                        .newCall(builder.build())
                        .execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        InputStream is = body.byteStream();
                        callback.onStream(is);
                        body.close();
                        result = true;
                    }
                }
            } finally {
                // Closing the response releases the connection even when the callback threw or the
                // status was not successful.
                if (response != null) {
                    response.close();
                }
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * First attempt; a null callback returns true at once, which also keeps the fallback from
     * running. Any exception, including one thrown by the callback, returns false, so OkHttp then
     * repeats the request and calls the callback again.
     */
    private boolean fetchWithUrlConnection(StreamCallback callback,String URL,String REFERER) {
        if (callback == null) {
            return true;
        }
        try {
            HttpURLConnection connection;
            URL url = new URL(URL);
            if (URL.startsWith("https")) {
                connection = (HttpsURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setReadTimeout(5000);
            connection.addRequestProperty("Accept-Language", "zh-tw,en-us;q=0.7,en;q=0.3");
            connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Mobile Safari/537.36 " +
                    "Edge/18.18363");

            if (REFERER != null) {
                String[] referer_array = REFERER.split(",");
                int index;
                for (int i = 0;i<referer_array.length;i++) {
                    if (referer_array[i].startsWith("http")) {
                        connection.addRequestProperty("Referer", referer_array[i]);
                    } else if ((index = referer_array[i].indexOf(":"))!=-1) {
                        String key = referer_array[i].substring(0,index);
                        connection.addRequestProperty(key,referer_array[i].substring(index+1));
                    }
                }
            }

            // getResponseCode sends the request; HttpURLConnection follows same-protocol redirects
            // on its own by default, so the 3xx codes below are ones it left unfollowed, such as a
            // switch between http and https.
            int response_code = connection.getResponseCode();

            if (response_code != HttpURLConnection.HTTP_OK) {
                if (response_code == HttpURLConnection.HTTP_MOVED_TEMP
                        || response_code == HttpURLConnection.HTTP_MOVED_PERM
                        || response_code == HttpURLConnection.HTTP_SEE_OTHER) {
                    // Only one hop is taken: the Location target gets a new connection that
                    // carries the first response's Set-Cookie value as its Cookie header plus the
                    // same headers again. The second response code is not checked.
                    String location = connection.getHeaderField("Location");
                    String cookies = connection.getHeaderField("Set-Cookie");
                    if (location.startsWith("https")) {
                        connection = (HttpsURLConnection) new URL(location).openConnection();
                    } else {
                        connection = (HttpURLConnection) new URL(location).openConnection();
                    }
                    connection.setRequestProperty("Cookie", cookies);
                    connection.addRequestProperty("Accept-Language", "zh-tw,en-us;q=0.7,en;q=0.3");
                    connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Mobile Safari/537.36 " +
                            "Edge/18.18363");
                    if (REFERER != null) {
                        String[] referer_array = REFERER.split(",");
                        int index;
                        for (int i = 0;i<referer_array.length;i++) {
                            if (referer_array[i].startsWith("http")) {
                                connection.addRequestProperty("Referer", referer_array[i]);
                            } else if ((index = referer_array[i].indexOf(":"))!=-1) {
                                String key = referer_array[i].substring(0,index);
                                connection.addRequestProperty(key,referer_array[i].substring(index+1));
                            }
                        }
                    }
                }
            }
            // For a status of 400 or above getInputStream throws, and the catch returns false so
            // OkHttp is tried next.
            InputStream is = connection.getInputStream();
            callback.onStream(is);
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Order is HttpURLConnection, then OkHttp, then onStream(null), so a non-null callback is
     * called by at least one of these steps.
     */
    private void fetchWithFallback(StreamCallback callback,String URL,String REFERER) {
        if (!fetchWithUrlConnection(callback,URL,REFERER)) {
            if (!fetchWithHttpClient(callback,URL,REFERER)) {
                callback.onStream(null);
            }
        }
    }
    /**
     * Exceptions from the callback are swallowed so they do not escape the posted Runnable on the
     * main thread.
     */
    private static void notifyResult(StringCallback callback,String str) {
        if (callback != null) {
            try {
                callback.onResult(str);
            } catch (Exception ignore) {
            }
        }
    }
}
