/*
 * Checks which video or playlist the YouTube API activity asks the player library for, by reading
 * what the library writes into its WebView. start builds the activity, reports the network as
 * available and returns the WebView. playerVars reads the options built into the page the WebView
 * loaded. commandOnReady fakes the page's ready callbacks and returns the JavaScript command sent
 * back in reply.
 */
package com.seldeto.ytplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YouTubeApiActivityTest {

    /** Starts the player with the caller's extras and returns the library's web view. */
    private static WebView start(Intent intent) {
        YouTubeApiActivity activity = Robolectric.buildActivity(YouTubeApiActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), YouTubeApiActivity.class)).setup().get();
        assertFalse(activity.isFinishing());
        // As on a device, the default network is reported to the callback the player registered.
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        shadowOf(Looper.getMainLooper()).idle();
        return findWebView(activity.findViewById(R.id.youtubePlayerView));
    }

    /**
     * Searches depth-first in child order and returns the first WebView it meets, or null when the
     * tree holds none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The player page reports it is ready; returns the last command the library sent to it. */
    private static String commandOnReady(WebView webView) {
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(webView).getJavascriptInterface("YouTubePlayerBridge");
        // Mimics the page reporting that the iframe API has loaded and then that the player is
        // ready. The library answers with a javascript: URL loaded into the WebView.
        bridge.sendYouTubeIFrameAPIReady();
        bridge.sendReady();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String playerVars(WebView webView) {
        // (?s) lets the greedy .* span lines and settle on the last "playerVars: " in the page.
        // [^}]* stops at the first closing brace, so only a flat object is captured. With no
        // match, replaceAll returns the whole page unchanged.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*playerVars: (\\{[^}]*\\}).*", "$1");
    }

    @Test
    public void aSingleVideoIsLoadedByItsId() {
        // VideoLauncher.launchYouTube without a list id
        WebView webView = start(new Intent().putExtra("ItemUrl", "vidA").putExtra("conti", false));
        assertTrue(commandOnReady(webView).startsWith("javascript:loadVideo('vidA',"));
        // a list of one id with a trailing comma plays that id
        assertTrue(commandOnReady(start(new Intent().putExtra("ItemUrl", "vidA,").putExtra("conti", false)))
                .startsWith("javascript:loadVideo('vidA',"));
    }

    @Test
    public void aListIsLoadedByItsListIdAndStartsAtItsIndex() {
        WebView webView = start(new Intent().putExtra("ItemUrl", "vidB").putExtra("conti", true)
                .putExtra("ItemIdx", 3).putExtra("ItemListId", "PLx"));
        assertTrue(playerVars(webView).contains("\"listType\":\"playlist\",\"list\":\"PLx\""));
        // The index passes through unchanged: ItemIdx 3 becomes playVideoAt(3). The iframe API
        // counts from zero, so this is the fourth entry of PLx.
        assertEquals("javascript:playVideoAt(3)", commandOnReady(webView));
    }

    @Test
    public void aListAskedForWithoutListIdPlaysItsVideoAlone() {
        // NewsListAdapter.launchYoutubePlayer for an item with no list id
        WebView webView = start(new Intent().putExtra("ItemUrl", "vidC").putExtra("conti", true).putExtra("ItemIdx", 2));
        // Without ItemListId the list request is dropped: the player options hold no list, ItemIdx
        // is not used, and vidC is loaded by its id.
        assertFalse(playerVars(webView).contains("\"list\""));
        assertTrue(commandOnReady(webView).startsWith("javascript:loadVideo('vidC',"));
    }
}
