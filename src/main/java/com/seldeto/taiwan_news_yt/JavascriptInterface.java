package com.seldeto.taiwan_news_yt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.source.StoredCache;
import app.source.VideoLinkFinder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JavascriptInterface {
    private Context context;
    private String siteUrl;
    private String html;
    private StoredCache cache;

    // collects the src of embedded media elements, separated by blank lines
    String extractMediaUrls() {
        try {
            if (html != null) {
                Document doc = Jsoup.parse(html);
                Elements playElements = doc.select("iframe,embed,source");
                String mediaUrls = "";
                for (Element pe : playElements) {
                    if (pe.hasAttr("src")) {
                        String url = pe.attr("src");
                        mediaUrls += (url + "\n\n");
                    }
                }
                return mediaUrls;
            }
        } catch (Exception e) {
        }
        return html;
    }

    JavascriptInterface(Context c, String url, StoredCache history) {
        context = c;
        siteUrl = url;
        cache = history;
        html = null;
    }

    /**
     * Called from page JavaScript on a WebView background thread, not the UI thread, so the links
     * are parsed and shown on the main thread. The page is kept only while AppUtils.captureHtml is
     * set.
     */
    @android.webkit.JavascriptInterface
    public void showHTML(String html0) {
        VideoLinkFinder lf = new VideoLinkFinder(context, siteUrl, cache);
        new Handler(Looper.getMainLooper()).post(() -> lf.parseAndShow(html0, false));
        if (AppUtils.captureHtml)
            html = html0;
    }

}
