/*
 * Shows web-hosted video in a common_WebVideoView, using the "DATA" argument to choose between
 * loading a URL, loading a fetched page after a regex replacement, or building an embed or iframe
 * page. onCreateView inflates the layout or, if that throws, returns a placeholder image;
 * onViewCreated then either hands off to the activity's next source when there is no web view, or
 * sets up audio, gestures and the content. Touches on the web view go through a GestureDetector
 * that changes volume or brightness and toggles the channel menu; the adjust methods share start
 * levels, and a Handler hides the overlay two seconds after the last movement. Pause, resume and
 * isPlaying act on the inner video view from getVideoView, when there is one.
 */
package com.seldeto.tv_player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.seldeto.taiwan_news_yt.common_WebVideoView;

import app.source.HttpFetcher;

/**
 * Video player fragment that plays web content in a {@link common_WebVideoView}.
 * Vertical swipes along the right and left edges change the volume and the screen brightness.
 */
public class WebVideoFragment extends BasePlayerFragment {

    /**
     * Null if the layout could not be inflated or after onDestroy has run. Every method checks it before
     * use.
     */
    private common_WebVideoView webVideoView = null;
    private View overlay;
    private ImageView iconView;
    private ImageView barFill;
    private ImageView barTrack;
    private GestureDetector gestureDetector;
    private AudioManager audioManager = null;
    /**
     * Fallback top of the volume scale until onViewCreated reads the music stream's maximum.
     */
    private int maxVolume = 80;
    /**
     * A value of -1 here, or in startBrightness, means no level is captured yet; onDown clears
     * them and the next adjust call captures the current level.
     */
    private int startVolume = -1;
    private float startBrightness = -1f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // If anything in this block throws, the returned view is an ImageView that Glide fills
        // from a fixed image address, and a failed load is ignored.
        try {
            view = inflater.inflate(R.layout.fragment_web_video, container, false);
            webVideoView = view.findViewById(R.id.web_video_view);
            overlay = view.findViewById(R.id.gesture_overlay);
            iconView = view.findViewById(R.id.gesture_icon);
            barFill = view.findViewById(R.id.gesture_bar_fill);
            barTrack = view.findViewById(R.id.gesture_bar_track);
            // The listener sits on the web view itself, so the page still gets the events the
            // detector does not consume.
            webVideoView.setOnTouchListener((v, event) -> onTouch(v, event));
        } catch (Exception e) {
            // -- show placeholder
            ImageView iv = new ImageView(inflater.getContext());
            view = iv;
            try {
                Glide.with(this)
                        .load("https://i.ytimg.com/vi/YmGkynvKnD8/hqdefault.jpg")
                        .into(iv);
            } catch (Exception ignored) { }
        }
        return view;
    }

    private final boolean loadOnStart = true;

    /**
     * Restarts the two-second hide. Removing message 0 first keeps only one hide pending.
     */
    private void resetHideTimer() {
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * overlay is null when onCreateView fell back to the placeholder, and the catch absorbs the
     * resulting exception.
     */
    private boolean hideOverlay(Message msg) {
        try {
            overlay.setVisibility(View.GONE);
        } catch (Exception e) {
            // ignore
        }
        return true;
    }

    /**
     * Only message 0 is sent to or removed from this handler in this file.
     */
    private final Handler hideHandler = new Handler(msg -> hideOverlay(msg));

    /**
     * Returns true only when the detector consumes the event; otherwise the web view handles it
     * too, and an unconsumed ACTION_UP also goes to performClick.
     */
    private boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // CookieManager is a process-wide singleton, so this drops cookies for every web view in
        // the app. The clients are detached, JavaScript is turned off and the cache is cleared
        // before destroy, with any exception swallowed.
        if (webVideoView != null) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                webVideoView.setWebChromeClient(null);
                webVideoView.setWebViewClient(null);
                webVideoView.getSettings().setJavaScriptEnabled(false);
                webVideoView.clearCache(true);
                webVideoView.destroy();
            } catch (Exception e) {
                // ignore
            }
            webVideoView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean isPlaying() {
        // Both the web view and its inner video view can be absent; either case reports not
        // playing.
        if (webVideoView != null && webVideoView.getVideoView() != null) {
            return webVideoView.getVideoView().isPlaying();
        }
        return false;
    }
    @Override
    void hideProgress() {
        // doesn't use progress bar
    }

    @Override
    public void pause() {
        if (webVideoView != null && webVideoView.getVideoView() != null) {
            webVideoView.getVideoView().pause();
        }
    }

    @Override
    public void resume() {
        if (webVideoView != null && webVideoView.getVideoView() != null) {
            webVideoView.getVideoView().resume();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        // With no web view the fragment shows nothing of its own, so it asks the activity to play
        // another source when hasUrls is true.
        if (webVideoView == null) {
            // -- no web view: move on to the next source if there is one
            if (context != null) {
                if (((VideoPlayerActivity) context).hasUrls()) {
                    ((VideoPlayerActivity) context).playNextUrl();
                }
            }
            return;
        }
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // The listener's onDown returns false, so the web page keeps its own touch controls.
        gestureDetector = new GestureDetector(context, new WebGestureListener());
        webVideoView.setBackgroundColor(Color.BLACK);
        webVideoView.setAutoPlay(true);
        webVideoView.requestFocus();
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("DATA");
            if (webVideoView != null && url != null) {
                try {
                    // -- DATA is "<url>", "<type>$<url>" or "<type>$<url>$<extra>":
                    // --   "browse" (and any url starting with "http") loads the url; with the extra
                    // --   "rep::<regex>::<replacement>" the page is fetched and loaded with the replacement applied
                    // --   "embed" wraps the url in an object/embed page, any other type in an iframe page;
                    // --   a non-empty extra is passed along with that page
                    String type = "browse";
                    // Only a value not starting with "http" is split at its first '$': "embed$x$y"
                    // gives type "embed" and url "x$y". An "http..." value keeps any '$' and stays
                    // of type browse.
                    int marker = url.startsWith("http") ? -1 : url.indexOf('$');
                    if (marker != -1) {
                        type = url.substring(0, marker);
                        url = url.substring(marker + 1);
                    }
                    if (type.equals("browse")) {
                        marker = url.indexOf('$');
                        if (marker == -1) {
                            webVideoView.setVideoURI(url);
                        } else {
                            String browseUrl = url.substring(0, marker);
                            String extras = url.substring(marker + 1);
                            // -- fetch the page and load it with the replacement applied
                            if (extras.startsWith("rep::")) {
                                // The callback hands the fetched text to injectReplacedHtml and
                                // can run after onViewCreated has returned.
                                new HttpFetcher(html -> {
                                    injectReplacedHtml(extras, browseUrl, html);
                                }, new String[]{browseUrl, browseUrl});
                            }
                        }
                    } else {
                        // For embed and iframe types, the part after the next '$' is the extra:
                        // "x$y" gives url "x" and extra "y".
                        marker = url.indexOf('$');
                        String adRejectId = null;
                        if (marker != -1) {
                            adRejectId = url.substring(marker + 1);
                            url = url.substring(0, marker);
                        }
                        String html;
                        // htmlEncode escapes quotes, ampersands and angle brackets, so the URL
                        // stays inside the single-quoted src and value attributes.
                        String attrUrl = TextUtils.htmlEncode(url);
                        if (type.equals("embed")) {
                            html =
                                "<html><body style='overflow:hidden'><object width='100%' height='100%'>" +
                                    "<param name='allowFullScreen' value='true'>" +
                                    "<param name='movie' value='" + attrUrl + "'/>" +
                                    "<embed src='" + attrUrl + "' width='100%' height='100%' allowFullScreen='true' " +
                                    "type='application/x-shockwave-flash'/>" +
                                    "</object></body></html>";
                        } else {
                            html =
                                "<html><body style='overflow:hidden'><iframe " +
                                "src='" + attrUrl + "' " +
                                "style=\"width:100%;height:100%;overflow:hidden\" " +
                                "width='100%' height='100%' frameborder='0' marginwidth='0' " +
                                "marginheight='0' scrolling='no' allow='autoplay' " +
                                "allowtransparency='true' " +
                                "allowfullscreen='true'></iframe></body></html>";
                        }
                        // A non-empty extra goes to loadVideoHtml along with the page. An
                        // empty or missing one uses setVideoTextData.
                        if (adRejectId != null && adRejectId.length() > 0) {
                            webVideoView.loadVideoHtml(adRejectId, html);
                        } else {
                            webVideoView.setVideoTextData(html);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

            }
        }
        // Starts the hide timer even when nothing was loaded.
        resetHideTimer();
    }

    /**
     * Index 5 skips the "rep::" prefix before looking for the next "::": "rep::abc::xyz" gives the
     * marker 8, the pattern "abc" and the replacement "xyz". replaceAll reads the pattern as a
     * regex and treats '$' and '\' in the replacement as special. A missing second "::" or a null
     * page loads nothing.
     */
    private void injectReplacedHtml(String extras, String url, String html) {
        // -- extras has the form "rep::<regex>::<replacement>"
        int marker = extras.indexOf("::", 5);
        if (marker != -1) {
            if (html != null) {
                String before = extras.substring(5, marker);
                String after = extras.substring(marker + 2);
                webVideoView.loadVideoHtml(url, html.replaceAll(before, after));
            }
        }
    }

    /**
     * Same touch handling as the ExoMedia fragment, but without the swipe that switches source.
     */
    private class WebGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A swipe adds its whole distance to the levels captured at its start.
            startVolume = -1;
            startBrightness = -1;
            // Returning false leaves the down to the web page, so its own controls work. The
            // detector still gets the events that follow, as the listener sees them first.
            return false;
        }

        /**
         * Toggles the channel menu only in channel-list mode.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                if (((VideoPlayerActivity) activity).channelListMode) {
                    boolean isMenuVisible = ((VideoPlayerActivity) activity).menuView.getVisibility() == View.VISIBLE;
                    ((VideoPlayerActivity) activity).toggleMenu(!isMenuVisible);
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Activity activity = getActivity();
            if (activity != null) {
                float x = e1.getX();
                float y = e1.getY();
                int rawY = (int) e2.getRawY();
                WindowManager windowManager = activity.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // Check if the touched point is the right side of the screen
                if (x > width * 4.0 / 5.0) {
                    // Adjust the volume based on y-scrolling
                    float deltaVolume = (y - rawY) / height;
                    adjustVolume(deltaVolume);
                } else if (x < width * 1.0 / 5) {
                    // Set the brightness based on y-scrolling
                    float deltaBrightness = (y - rawY) / height;
                    adjustBrightness(deltaBrightness);
                }
                // The overlay hides 2 s after the last movement.
                resetHideTimer();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Adds the truncated y times maxVolume to the level captured at swipe start and clamps to
     * 0..maxVolume. With maxVolume 10 and start 4, y -0.25 gives -2.5, truncated to -2, so the new
     * volume is 2; the fill on a 200 px track is 200 * 2 / 10 = 40 px. The maxVolume check avoids
     * dividing by zero.
     */
    private void adjustVolume(float y) {
        if (audioManager == null) {
            return;
        }
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) {
                startVolume = 0;
            }
            // Set the icon to the volume icon.
            iconView.setImageResource(R.drawable.ic_volume);
            // Show the overlay panel.
            overlay.setVisibility(View.VISIBLE);
        }
        int newVolume = (int)(y*maxVolume) + startVolume;
        if (newVolume > maxVolume) {
            newVolume = maxVolume;
        } else if (newVolume < 0) {
            newVolume = 0;
        }

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
        if (maxVolume > 0) {
            ViewGroup.LayoutParams params = barFill.getLayoutParams();
            params.width = (barTrack.getLayoutParams().width * newVolume) / maxVolume;
            barFill.setLayoutParams(params);
        }
    }

    /**
     * An unset (negative) or zero window brightness starts from 0.5. The new level is start plus
     * y, clamped to 0.01..1: start 0.4 with y -0.5 gives -0.1, raised to 0.01, which fills 2 px of
     * a 200 px track.
     */
    private void adjustBrightness(float y) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (startBrightness < 0) {
            startBrightness = window.getAttributes().screenBrightness;
            if (startBrightness <= 0) {
                startBrightness = 0.5f;
            }
            if (startBrightness < 0.01f) {
                startBrightness = 0.01f;
            }
            // Set the icon to the brightness icon.
            iconView.setImageResource(R.drawable.ic_brightness);
            // Show the overlay panel.
            overlay.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.screenBrightness = startBrightness + y;
        if (attributes.screenBrightness > 1) {
            attributes.screenBrightness = 1;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        // The override only changes this activity's window, not the system brightness setting.
        window.setAttributes(attributes);
        ViewGroup.LayoutParams params = barFill.getLayoutParams();
        params.width = (int)(barTrack.getLayoutParams().width * attributes.screenBrightness);
        barFill.setLayoutParams(params);
    }

}
