/*
 * Sends one JSON-RPC call to a URL on a background thread and hands the raw response text to a
 * callback on the main thread. The constructor submits the request to a single-thread executor and
 * then shuts the executor down, which lets the queued task finish but accepts no new ones. request
 * builds a LoadService.GetURLs call whose transport is an HTTP POST. The transport stores the body
 * in a field, and the main-thread callback reads it from there.
 */
package app.source;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.github.arteam.simplejsonrpc.client.JsonRpcClient;
import com.github.arteam.simplejsonrpc.client.Transport;
import com.github.arteam.simplejsonrpc.client.builder.RequestBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RemoteUrlLoader {
    /**
     * Stays null when the POST fails before a body arrives, so the callback then receives null.
     */
    private String response = null;

    public RemoteUrlLoader(final Callback callback, String... params) {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        final String url = params[0];
        final String referer = params.length > 1 ? params[1] : null;

        try {
            executor.execute(() -> {
                //background thread
                request(url, referer);
                // Posting to a main-looper Handler runs the callback on the UI thread. Exceptions
                // thrown by the callback are dropped.
                handler.post(() -> {
                    //ui thread
                    if (callback != null)
                        try {
                            callback.onResult(response);
                        } catch (Exception e) {
                        }
                });
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Always sends device_type "pc" and id 123. media_type and asset_id are copied from the
     * referer's query text: "...?asset_id=A1&media_type=vod" sends asset_id "A1" and media_type
     * "vod". A referer without media_type sends "channel", and with no referer neither is sent.
     * Returns false after printing any exception.
     */
    protected boolean request(String url, final String referer) {
        try {
            RequestBuilder<Object> pbuilder = new JsonRpcClient(new Transport() {
                HttpClient client = new DefaultHttpClient();

                @Override
                public String pass(String data) throws IOException {
                    HttpPost httppost = new HttpPost(url);
                    httppost.setEntity(new StringEntity(data, "UTF-8"));
                    httppost.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.84 Mobile Safari/537.36 Edge/18.18363");
                    httppost.addHeader("Referer", referer != null ? referer : "google.com");
                    httppost.addHeader("Content-Type", "application/json");
                    HttpResponse r = client.execute(httppost);

                    // Kept in the field because the client's own parsed result is discarded; the
                    // callback gets the raw JSON text.
                    response = EntityUtils.toString(r.getEntity(), "UTF-8");
                    return response;
                }

            }).createRequest().method("LoadService.GetURLs").id(123).param("device_type", "pc");

            if (referer!=null) {
                String key, value;

                if (referer.contains(key = "media_type=")) {
                    int s = referer.indexOf(key) + key.length();
                    int e = referer.indexOf("&", s);
                    value = e == -1 ? referer.substring(s) : referer.substring(s, e);
                } else {
                    value = "channel";
                }

                pbuilder = pbuilder.param("media_type", value);

                if (referer.contains(key = "asset_id=")) {
                    int s = referer.indexOf(key) + key.length();
                    int e = referer.indexOf("&", s);
                    pbuilder = pbuilder.param("asset_id", e == -1 ? referer.substring(s) : referer.substring(s, e));
                }
            }

            pbuilder.execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public interface Callback {
        void onResult(String response);
    }
}
