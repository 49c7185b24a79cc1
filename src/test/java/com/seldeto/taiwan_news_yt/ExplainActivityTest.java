/*
 * Opens the list screen the way a grid channel tap does, against the local server, and checks what
 * it shows for each source type. Channels are YouTube, Dailymotion, RSS, favourites and a
 * playlist. The static helpers build a ChannelItem, let openItem record its start intent on a bare
 * host activity and build the list screen from that intent. They then wait on the looper until
 * rows appear and read items and popups from the views. Several tests also read the shared
 * DataStore state, such as the current tab, favourites and groups, that the screen leaves behind.
 */
package com.seldeto.taiwan_news_yt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.LocalServer;
import testsupport.Looper;

/** The list screen, opened the way a tap on a grid channel opens it, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ExplainActivityTest {
    /**
     * A plain activity that only hosts the recorded start intents; the list screens are built
     * separately.
     */
    Activity host;

    @Before
    public void setUp() {
        LocalServer.ensureRunning();
        host = Robolectric.setupActivity(Activity.class);
        // set by the home screen before any list opens
        AppUtils.cacheDir = AppUtils.getCacheDirectory(host).getAbsolutePath();
    }

    /** Taps a grid channel of this type, link and sort (ChannelItem.openItem) and opens the list it starts. */
    static explain_activity openChannel(Activity host, String type, String link, String sort) {
        // The channel is built the way a grid cell would hold it, and the tests choose its source
        // type and sort order.
        ChannelItem channel = new ChannelItem("T", link, null, "", "true");
        channel.parseSourceType(type);
        channel.parseSortOrder(sort);
        channel.setGroup("新聞");
        channel.openItem(host);
        // openItem only records the intent on the host shadow; the list screen is built from that
        // intent so it gets the same extras.
        return Robolectric.buildActivity(explain_activity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    static ListView rows(Activity screen) throws InterruptedException {
        ListView list = screen.findViewById(R.id.explain_list);
        // Loading is asynchronous: the helper waits until the adapter is set and at least one row
        // is laid out, and fails the test if that never happens.
        assertTrue(Looper.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0));
        return list;
    }

    static VideoItem item(ListView list, int position) {
        return (VideoItem) list.getAdapter().getItem(position);
    }

    static String ids(ListView list) {
        StringBuilder ids = new StringBuilder();
        // Joins the ids in adapter order with commas and no spaces, so three items give "a,b,c".
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.append(i == 0 ? "" : ",").append(item(list, i).id);
        return ids.toString();
    }

    /** Clicks the popup entry with this text. */
    static void clickPopupItem(String text) {
        // The matching text view may not be clickable itself, so the walk climbs parents until one
        // has a click listener. An unknown text makes find return null and ends in a
        // NullPointerException.
        View view = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Depth-first, in child order, returning the first match; contentEquals lets a String compare
     * against the TextView's CharSequence text.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void aYouTubeChannelListFillsNewestFirstAndPagesAtItsEnd() throws Exception {
        ListView list = rows(openChannel(host, "yt", "UCHarborNewsDesk_000001Q", "date"));
        // The first page holds 50 items.
        assertEquals(50, list.getAdapter().getCount());
        assertEquals("hnUpcoming0", item(list, 0).id);
        assertEquals("hnDaily060A", item(list, 2).id);
        // Durations are filled in after the rows, so the test waits for the third item's value.
        assertTrue(Looper.idleUntil(() -> "PT22M0S".equals(item(list, 2).getDuration())));

        // Selecting the last of the 50 rows makes the screen fetch the next page; 50 plus 13 gives
        // 63.
        list.setSelection(49);
        assertTrue(Looper.idleUntil(() -> list.getAdapter().getCount() == 63));
        assertEquals("mvM2eyk1frk", item(list, 62).id);
        // After the last page, the current tab has no body left.
        assertNull(DataStore.getCurrentTab().getBody());
    }

    @Test
    public void aDailymotionListFillsAndAnUnknownUserShowsTheFailureToast() throws Exception {
        ListView list = rows(openChannel(host, "dm", "user/x2hnews", "date"));
        assertEquals(14, list.getAdapter().getCount());
        assertEquals("x8hn014", item(list, 0).id);
        assertEquals("https://s1.dmcdn.net/v/x8hn014/x480", item(list, 0).largeImageUrl);

        // An unknown user fills no list; the failure shows up only as the noYouTube toast.
        openChannel(host, "dm", "user/nobody", "date");
        assertTrue(Looper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(host.getString(R.string.noYouTube), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anRssListFillsNewestFirstAndARowOpensItsPage() throws Exception {
        explain_activity screen = openChannel(host, "rss", "https://localhost/rss/harbor.xml", "date");
        ListView list = rows(screen);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("圖書館延長開放時間", item(list, 0).title);
        assertEquals("https://localhost/img/rss/harbor-10.jpg", item(list, 0).thumbnailUrl);

        // A tap on the thumbnail, not on the row, opens the item's page in the web screen.
        list.getChildAt(0).findViewById(R.id.IDyc_thumbn).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://localhost/page/harbor-week.html#n10", web.getStringExtra("url"));
    }

    @Test
    public void theFavouritesMenuMovesAnItemAndTheListReloads() throws Exception {
        Intent favourites = new Intent(host, explain_activity.class)   // as the home screen's menu sends it
                .putExtra("ItemDsp", host.getString(R.string.collection))
                .putExtra("ItemSrc", host.getString(R.string.collection))
                .putExtra("ItemYT", ChannelItem.ListType.eFavorite.ordinal());
        // With no favourites stored yet, the screen finishes at once and shows the be_best_man
        // toast.
        assertTrue(Robolectric.buildActivity(explain_activity.class, favourites).setup().get().isFinishing());
        assertEquals(host.getString(R.string.be_best_man), ShadowToast.getTextOfLatestToast());

        for (String id : new String[] {"knCook0001w", "knCook0002w", "knCook0003w"}) {
            VideoItem video = new VideoItem();
            video.setId(id);
            video.setTitle(id);
            DataStore.addFavorite(host, video);
        }
        ListView list = rows(Robolectric.buildActivity(explain_activity.class, favourites).setup().get());
        // Long-pressing position 2 and choosing move to top turns 1,2,3 into 3,1,2. The stored
        // favourites keep that same key order.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        clickPopupItem(host.getString(R.string.action_move_top));
        assertEquals("knCook0003w,knCook0001w,knCook0002w", ids(list));
        assertEquals(Arrays.asList("knCook0003w", "knCook0001w", "knCook0002w"),
                new ArrayList<>(DataStore.loadFavorites(host).keySet()));

        // Show on the first row drops knCook0003w from the list, leaving two ids.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        clickPopupItem(host.getString(R.string.action_show));
        assertEquals("knCook0001w,knCook0002w", ids(list));
    }

    @Test
    public void theMenuSizesTheTextAndASettingsResultResetsTheGroups() throws Exception {
        explain_activity screen = openChannel(host, "dm", "user/x4kitch", "date");
        rows(screen);
        // The size is taken before the change, because the menu entry raises it by one and stores
        // it as explain_font_size.
        float ratio = DataStore.ratio;
        screen.findViewById(R.id.imageMenu).performClick();
        clickPopupItem(host.getString(R.string.ffwd));
        assertEquals(ratio + 1, AppUtils.getAppPreferences(host).getFloat("explain_font_size", 0), 0.001);

        // Groups are filled first so that the final check proves the settings result cleared them.
        DataStore.setGroups(new ArrayList<>(Arrays.asList(new ChannelItem("a", "b", null, null, "true"))));
        screen.findViewById(R.id.imageMenu).performClick();
        clickPopupItem(host.getString(R.string.action_settings));
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Result code 1 from settings is what empties the groups.
        shadowOf(screen).receiveResult(settings.intent, 1, null);
        assertTrue(DataStore.isGroupsEmpty());
    }

    @Test
    public void blockedVideosShowAsUnavailableAndAreLeftOutOfTheSavedList() throws Exception {
        // Sort order "no" keeps the playlist's own order, which the next line checks.
        ListView list = rows(openChannel(host, "ytItem", "PLMountainTrailsBestOf000000000002", "no"));
        assertEquals("mtTrail001g,mtTrail004g,mtTrail006g,mtTrail008g", ids(list));   // playlist order kept
        // Blocked titles are set only after each video is looked up, so the test waits until the
        // tab is fresh.
        assertTrue(Looper.idleUntil(() -> DataStore.getCurrentTab().isFresh(1)));
        assertEquals("BLOCKED", item(list, 1).title);    // blocked in US, where the JVM is
        assertEquals("BLOCKED", item(list, 2).title);    // allowed only in TW, JP, HK
        TextView title = list.getAdapter().getView(1, null, list).findViewById(R.id.IDyc_title);
        // A blocked row is drawn with the st_msg_no_video text instead of its title.
        assertEquals(host.getString(R.string.st_msg_no_video), title.getText().toString());

        // a second visit within the cache age shows the saved list
        list = rows(openChannel(host, "ytItem", "PLMountainTrailsBestOf000000000002", "no"));
        // The saved list kept only the videos that were not blocked, so 004g and 006g are gone.
        assertEquals("mtTrail001g,mtTrail008g", ids(list));
    }

    @Test
    public void aTitleSortCountsEpisodeNumbers() throws Exception {
        ListView list = rows(openChannel(host, "dm", "user/x2hnews", "title"));
        // With 14 items sorted by title, x8hn001 comes first and x8hn014 last at index 13.
        assertEquals("x8hn001", item(list, 0).id);
        assertEquals("x8hn002", item(list, 1).id);
        assertEquals("x8hn014", item(list, 13).id);
    }

    @Test
    public void anRssListSortsByDateOnADeviceInAnotherLanguage() throws Exception {
        // Replies.serve returns the server's base address; the feed is fetched from /rss.xml under
        // it.
        String url = testsupport.Replies.serve("/", "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>Older</title><link>https://localhost/a.html</link><pubDate>Mon, 02 Dec 2024 10:00:00 +0000</pubDate></item>"
                + "<item><title>Newer</title><link>https://localhost/b.html</link><pubDate>Tue, 03 Dec 2024 10:00:00 +0000</pubDate></item>"
                + "</channel></rss>") + "/rss.xml";
        java.util.Locale locale = java.util.Locale.getDefault();
        // pubDate uses English day and month names, which must still parse and sort when the
        // default locale is Taiwan's. finally restores the default so later tests are unaffected.
        java.util.Locale.setDefault(java.util.Locale.TAIWAN);
        try {
            ListView list = rows(openChannel(host, "rss", url, "date"));
            assertEquals("Newer", item(list, 0).title);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}
