/*
 * Downloads a YouTube channel's about page through HttpFetcher and uses Jsoup to read the channel
 * name, channel id and og:image picture from its meta tags. The result goes to a
 * YoutubeTask.ResultCallback. Creating the object starts the fetch. The callback reports success
 * only when an image URL was found; otherwise it gets false and three nulls.
 */
package com.seldeto.taiwan_news_yt;

import app.source.HttpFetcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class ChannelInfoFetcher {
    /**
     * An empty response, a parse exception and a missing image all reach the single failure
     * callback at the end.
     */
    private static void parseChannelPage(YoutubeTask.ResultCallback callback, String response) {
        if (response != null && response.length() != 0) {
            try {
                Document document = null;
                Elements elements = null;

                String tag = "meta[itemprop=\"name\"]";
                String channelName = null;
                document = Jsoup.parse(response);
                elements = document.select(tag);
                for (Element element : elements) {
                    channelName = element.attr("content");
                    if (channelName != null) break;
                }
                String id = null;
                elements = document.select("meta[itemprop=\"channelId\"]");
                // Pages without a channelId meta tag are tried again with the identifier meta tag.
                if (elements.isEmpty()){
                    elements = document.select("meta[itemprop=\"identifier\"]");
                }
                for (Element element : elements) {
                    id = element.attr("content");
                    if (id != null) break;
                }
                String imageUrl = null;
                elements = document.select("meta[property=\"og:image\"]");
                for (Element element : elements) {
                    imageUrl = element.attr("content");
                    if (imageUrl != null) break;
                }
                // The name and id may still be null here, because only the image decides success.
                if (callback != null && imageUrl != null) {
                    callback.onResult(true, channelName, id, imageUrl);
                    return;
                }
            } catch (Exception e) {
            }
        }
        if (callback != null) callback.onResult(false, null, null, null);
    }

    ChannelInfoFetcher(YoutubeTask.ResultCallback callback, String id) {
        // The id goes straight after the host, so it must already include any path prefix. For
        // example, "c/abc" makes the fetcher load the page at youtube.com/c/abc/about.
        new HttpFetcher(html->parseChannelPage(callback, html), new String[]{
                "https://www.youtube.com/"+id+"/about",
        });
    }
}
