/*
 * Fetches a feed URL through HttpFetcher, parses the returned stream with RssHandler, and reports
 * the channel title and link to a callback on the main thread. The constructor gives HttpFetcher
 * the URL with parseStream as the consumer of the stream. When storeResults is false, parseStream
 * copies the channel title and link from the handler into the fields that notifyCallback reads.
 * The callback is posted even when the stream is null or parsing throws, and then both values are
 * null.
 */
package com.seldeto.taiwan_news_yt;

import android.os.Handler;
import android.os.Looper;

import app.source.HttpFetcher;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

class FeedLoader {
    interface FeedCallback {
        void onFeedParsed(String title, String link);
    }

    /**
     * When true, RssHandler adds each parsed item to the current tab, and the title and link
     * fields are left unset.
     */
    private boolean storeResults;
    private String title = null;
    private String link = null;

    /**
     * Exceptions thrown by the callback are caught and ignored here.
     */
    private void notifyCallback(FeedCallback callback) {
        if (callback != null) {
            try {
                callback.onFeedParsed(title, link);
            } catch (Exception e) {
            }
        }
    }

    private void parseStream(FeedCallback callback, InputStream inStream) {
        if (inStream != null) {
            try {
                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                saxPF.setNamespaceAware(true);
                SAXParser saxP = saxPF.newSAXParser();
                XMLReader xmlR = saxP.getXMLReader();
                // external entities are never loaded
                xmlR.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                RssHandler rssH = new RssHandler(storeResults);
                xmlR.setContentHandler(rssH);
                InputSource inputSource = new InputSource(inStream);
                xmlR.parse(inputSource);

                if (!storeResults) {
                    title = rssH.getChannelTitle();
                    link = rssH.getChannelLink();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Posting to the main looper runs the callback on the UI thread, whatever thread delivered
        // the stream.
        new Handler(Looper.getMainLooper()).post(() -> notifyCallback(callback));
    }

    FeedLoader(boolean storeResults, String url, FeedCallback callback) {
        this.storeResults = storeResults;
        new HttpFetcher(url, null, s -> parseStream(callback, s));
    }
}
