/*
 * Configures a WebView for JavaScript video pages and routes the page's full-screen requests from
 * its WebChromeClient into showCustomView and hideCustomView. Those two share customView,
 * customViewCallback and videoView. Showing adds the page's view over the activity's decor view
 * and hides this view; hiding removes it, clears the three fields and tells the page through the
 * saved callback. Every load method sets videoId, but only setVideoId makes it non-null, which is
 * how setAutoPlay knows to reload a Dailymotion embed with the new flag.
 */
package com.seldeto.taiwan_news_yt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * A WebView that plays web video: a page, an HTML snippet, or a Dailymotion id. A page's HTML5
 * video can go full screen over the activity; when that full-screen view holds a VideoView, it is
 * handed out by getVideoView so the host's keys can drive it.
 */
public class common_WebVideoView extends WebView {

    /**
     * Starts false so that playback needs a tap, matching the setting applied in the constructor.
     */
    private boolean autoPlay = false;
    /**
     * The Dailymotion id last loaded by setVideoId, or null when something else is loaded.
     */
    private String videoId = null;
    private View customView = null;
    private WebChromeClient.CustomViewCallback customViewCallback = null;
    private VideoView videoView = null;

    public common_WebVideoView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public common_WebVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Links and redirects stay in this view.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
    }

    /**
     * With true, media on the loaded page may start without a tap.
     */
    public void setAutoPlay(boolean autoPlay) {
        // Compared before the assignment, so a repeated call with the same value does not reload
        // the embed.
        boolean changed = this.autoPlay != autoPlay;
        this.autoPlay = autoPlay;
        getSettings().setMediaPlaybackRequiresUserGesture(!autoPlay);
        // The embed address carries the flag, so a Dailymotion video is loaded again with it.
        if (changed && videoId != null) {
            setVideoId(videoId);
        }
    }

    /**
     * Loads the page at url.
     */
    public void setVideoURI(String url) {
        videoId = null;
        loadUrl(url);
    }

    /**
     * Loads the Dailymotion embed player for a video id.
     */
    public void setVideoId(String id) {
        videoId = id;
        // With id abc and autoplay on, this loads the embed address for abc with autoplay=1
        // appended.
        loadUrl("https://www.dailymotion.com/embed/video/" + id + "?autoplay=" + (autoPlay ? 1 : 0));
    }

    /**
     * Loads an HTML page whose relative links resolve against baseUrl.
     */
    public void loadVideoHtml(String baseUrl, String html) {
        videoId = null;
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * Loads an HTML page that has no base address.
     */
    public void setVideoTextData(String html) {
        videoId = null;
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /**
     * The VideoView of the full-screen video, or null when none is shown.
     */
    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * Back first leaves the full-screen video, then goes back in the page history.
     */
    public void handleBackPressed(Activity activity) {
        if (customView != null) {
            hideCustomView();
        } else if (canGoBack()) {
            goBack();
        }
    }

    @Override
    public void destroy() {
        // Removes any full-screen view from the activity and answers its callback before the
        // WebView is torn down. hideCustomView returns at once when nothing is shown.
        hideCustomView();
        super.destroy();
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        Activity activity = findActivity();
        // A second request while one view is showing, or a context with no Activity to host it, is
        // declined at once through the callback so the page leaves its full-screen state.
        if (customView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        if (view instanceof VideoView) {
            videoView = (VideoView) view;
        } else if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() instanceof VideoView) {
            videoView = (VideoView) ((FrameLayout) view).getFocusedChild();
        }
        view.setBackgroundColor(Color.BLACK);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE rather than GONE keeps this view's size in the layout while the full-screen
        // view covers it.
        setVisibility(View.INVISIBLE);
    }

    private void hideCustomView() {
        if (customView == null) {
            return;
        }
        // Removes the view from whatever ViewGroup holds it, which is the decor view when
        // showCustomView added it.
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        // The callback is copied and the fields are cleared before it is called, so a re-entrant
        // onHideCustomView finds customView null and returns.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        videoView = null;
        setVisibility(View.VISIBLE);
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        // Unwraps wrapper contexts until an Activity is found; a chain that ends in a non-wrapper
        // context yields null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
