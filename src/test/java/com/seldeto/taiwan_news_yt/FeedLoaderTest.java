/*
 * Checks the RSS side of DataStore and FeedLoader against a feed served locally. One test loads a
 * feed into the current tab and reads titles, links and thumbnails. A second saves a FeedCache
 * with an untitled item and loads it back. The third has FeedLoader report just the channel's
 * title and image.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Looper;
import testsupport.Replies;

@RunWith(RobolectricTestRunner.class)
public class FeedLoaderTest {
    /**
     * Two items cover both thumbnail sources: a media:thumbnail element, and an img tag inside an
     * escaped description. The channel image gives the feed check its logo.
     */
    static final String RSS = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>"
            + "<title>Local News</title><link>https://localhost/</link><image><url>https://localhost/logo.png</url><title>Local News</title></image>"
            + "<item><title>First</title><link>https://localhost/a.html</link><pubDate>Mon, 02 Dec 2024 10:00:00 +0000</pubDate>"
            + "<media:thumbnail url=\"https://localhost/a.jpg\"/></item>"
            + "<item><title>Second</title><link>https://localhost/b.html</link><description>&lt;img src=\"https://localhost/b.jpg\"&gt; text</description></item>"
            + "</channel></rss>";

    @Test
    public void anRssListFillsTheTabWithItemsAndThumbnails() throws Exception {
        String url = Replies.serve("/", RSS) + "/rss.xml";
        boolean[] done = {false};
        // The items land in DataStore's current tab rather than in the callback, which only
        // signals that loading is done.
        DataStore.loadSearch(RuntimeEnvironment.getApplication(), url, (t, l) -> done[0] = true);
        assertTrue(Looper.idleUntil(() -> done[0]));
        FeedCache tab = DataStore.getCurrentTab();
        assertEquals(2, tab.items.size());
        VideoItem first = (VideoItem) tab.items.get(0);
        assertEquals("First", first.title);
        assertEquals("https://localhost/a.jpg", first.thumbnailUrl);
        assertEquals("https://localhost/a.html", first.getLink());
        // The second item has no media element, so its thumbnail comes from the img tag in its
        // description.
        assertEquals("https://localhost/b.jpg", ((VideoItem) tab.items.get(1)).thumbnailUrl);
    }

    @Test
    public void aFeedWithAnUntitledItemIsCached() {
        // The data directory is set up first so that the cache file has somewhere to be written.
        AppUtils.initDataDir(RuntimeEnvironment.getApplication());
        java.util.List<VideoItem> items = new java.util.ArrayList<>();
        items.add(new VideoItem("Mon, 02 Dec 2024 10:00:00 +0000", "First", null, "https://localhost/a.html", null));
        // The second item's title is null, the case under test.
        items.add(new VideoItem("Mon, 02 Dec 2024 11:00:00 +0000", null, "no title", "https://localhost/b.html", null));
        new FeedCache("untitled", 1, items).save();
        // A fresh cache with the same name and number and an empty list must read both saved items
        // from disk.
        FeedCache loaded = new FeedCache("untitled", 1, new java.util.ArrayList<>());
        loaded.load();
        assertEquals(2, loaded.items.size());
    }

    @Test
    public void theFeedCheckReportsTitleAndImage() throws Exception {
        String url = Replies.serve("/", RSS) + "/rss.xml";
        String[] got = new String[2];
        // The constructor starts the load; with false it reports the channel's title and image
        // address through the callback.
        new FeedLoader(false, url, (t, l) -> { got[0] = t; got[1] = l; });
        assertTrue(Looper.idleUntil(() -> got[0] != null));
        assertEquals("Local News", got[0]);
        assertEquals("https://localhost/logo.png", got[1]);
    }
}
