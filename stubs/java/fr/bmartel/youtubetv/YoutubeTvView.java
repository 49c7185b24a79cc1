// Stand-in for the youtubetv library's fr.bmartel.youtubetv.YoutubeTvView (not served here), written
// from the app's calls. A FrameLayout holding a WebView that loads the YouTube IFrame player for a
// video id (or a comma-separated list of ids, played in order) and reports state and progress back
// through a JavaScript bridge to the listeners, on the main thread.
package fr.bmartel.youtubetv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import listener.OnBufferingUpdateListener;
import listener.OnClickProgressListener;
import listener.OnProgressUpdateListener;
import listener.PlayerListener;
import model.PlayerInfo;
import model.PlayerState;

/**
 * Turns the page's bridge calls into cached fields and listener calls. playVideo does one of two
 * things: it writes the page with the first id and the rest as its playlist, or, once onReady has
 * arrived, it sends loadVideoById or loadPlaylist to the page already loaded. Every command runs
 * inside a guard on the page's player object, so a command sent before the player exists does
 * nothing. PlayerBridge only posts to mainHandler, and posted work is dropped once closePlayer has
 * cleared webView. Position comes from the last state or progress report or from seekTo, which
 * sets it before the player confirms; duration comes only from reports.
 */
public class YoutubeTvView extends FrameLayout {
    private static final String BASE_URL = "https://www.youtube.com";
    private static final String BRIDGE_NAME = "YoutubeTvBridge";

    private static final String PAGE = "<!DOCTYPE html><html><head>"
            + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
            + "<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#000;overflow:hidden}"
            + "#player{width:100%;height:100%}</style></head><body><div id='player'></div>"
            + "<script src='https://www.youtube.com/iframe_api'></script><script>"
            + "var B = window." + BRIDGE_NAME + ", player = null, lastId = null, timer = null, knownLength = 0;"
            + "function report() { if (player && player.getCurrentTime)"
            + " B.onProgress(player.getCurrentTime(), player.getDuration(), player.getVideoLoadedFraction()); }"
            + "function videoData() { var d = player.getVideoData ? player.getVideoData() : null;"
            + " if (d && d.video_id && d.video_id != lastId) { lastId = d.video_id; knownLength = 0;"
            + " B.onVideoData(d.video_id, d.title || '', d.author || '', player.getDuration()); }"
            // A new video's UNSTARTED report is where listeners take its length, which the player
            // often gives only later: whenever it is known and new, UNSTARTED is reported again with
            // it, before the state change that brought it.
            + " if (player.getDuration() > 0 && player.getDuration() != knownLength) { knownLength = player.getDuration();"
            + " B.onStateChange(-1, player.getCurrentTime(), player.getDuration()); } }"
            + "function onYouTubeIframeAPIReady() {"
            + " player = new YT.Player('player', { width: '100%', height: '100%', videoId: %VIDEO%,"
            + " playerVars: %VARS%, events: {"
            + " onReady: function (e) { B.onReady(); e.target.playVideo(); },"
            + " onStateChange: function (e) { videoData();"
            + " B.onStateChange(e.data, player.getCurrentTime(), player.getDuration());"
            + " if (e.data == 1) { if (!timer) timer = setInterval(report, 500); }"
            + " else { if (timer) { clearInterval(timer); timer = null; } report(); } },"
            + " onError: function (e) { B.onError(e.data); } } }); }"
            + "</script></body></html>";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> playerListeners = new ArrayList<>();
    private OnProgressUpdateListener progressListener = null;
    private OnBufferingUpdateListener bufferingListener = null;
    private OnClickProgressListener clickListener = null;
    private final GestureDetector tapDetector;
    private WebView webView;
    private boolean playerReady = false;

    // What the player was asked to do and what it last reported.
    private String videoId = null;
    private List<String> videoIds = new ArrayList<>();
    private PlayerState playerState = PlayerState.UNSTARTED;
    private PlayerInfo playerInfo = null;
    private float currentPosition = 0;
    private float duration = 0;
    private int lastSeekPosition = -1;

    public YoutubeTvView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public YoutubeTvView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        webView = new WebView(context);
        webView.setBackgroundColor(Color.BLACK);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new PlayerBridge(), BRIDGE_NAME);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(currentPosition);
                }
                return false;
            }
        });
    }

    /**
     * Taps are reported to the click listener and still reach the player page.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Plays one id, or a comma-separated list of ids in order. A null id plays nothing.
     */
    public void playVideo(String id) {
        if (id == null || webView == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (String part : id.split(",")) {
            if (part.trim().length() > 0) {
                ids.add(part.trim());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        videoIds = ids;
        videoId = ids.get(0);
        playerState = PlayerState.UNSTARTED;
        playerInfo = null;
        currentPosition = 0;
        duration = 0;
        lastSeekPosition = -1;
        if (playerReady) {
            if (ids.size() > 1) {
                runCommand("player.loadPlaylist(" + new JSONArray(ids) + ")");
            } else {
                runCommand("player.loadVideoById(" + JSONObject.quote(videoId) + ")");
            }
        } else {
            String vars = "{autoplay: 1, controls: 0, rel: 0, playsinline: 1, fs: 0, iv_load_policy: 3"
                    + (ids.size() > 1 ? ", playlist: " + JSONObject.quote(TextUtils.join(",", ids.subList(1, ids.size()))) : "")
                    + "}";
            String page = PAGE.replace("%VIDEO%", JSONObject.quote(videoId)).replace("%VARS%", vars);
            webView.loadDataWithBaseURL(BASE_URL, page, "text/html", "utf-8", null);
        }
    }

    public boolean isPlaying() {
        return playerState == PlayerState.PLAYING;
    }

    public void start() {
        runCommand("player.playVideo()");
    }

    public void pause() {
        runCommand("player.pauseVideo()");
    }

    public void stop() {
        runCommand("player.stopVideo()");
    }

    public void playPause() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    /**
     * Seeks to the given second of the playing video.
     */
    public void seekTo(int seconds) {
        lastSeekPosition = seconds;
        currentPosition = seconds;
        runCommand("player.seekTo(" + seconds + ", true)");
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }

    public void setOnProgressUpdateListener(OnProgressUpdateListener listener) {
        progressListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnClickProgressListener(OnClickProgressListener listener) {
        clickListener = listener;
    }

    /**
     * Stops the video and frees the web view; the view reports and plays nothing afterwards.
     */
    public void closePlayer() {
        if (webView == null) {
            return;
        }
        stop();
        mainHandler.removeCallbacksAndMessages(null);
        webView.removeJavascriptInterface(BRIDGE_NAME);
        removeView(webView);
        webView.destroy();
        webView = null;
        playerReady = false;
        playerListeners.clear();
    }

    public String getVideoId() {
        return videoId;
    }

    public List<String> getVideoIds() {
        return new ArrayList<>(videoIds);
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /**
     * The position in seconds, from the last report or seek.
     */
    public float getCurrentPosition() {
        return currentPosition;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * The second last asked for by seekTo since the video was loaded, or -1.
     */
    public int getLastSeekPosition() {
        return lastSeekPosition;
    }

    private void runCommand(String js) {
        if (webView != null) {
            webView.evaluateJavascript("if (window.player && player.getPlayerState) { " + js + "; }", null);
        }
    }

    private static PlayerState toState(int code) {
        switch (code) {
            case -1:
                return PlayerState.UNSTARTED;
            case 0:
                return PlayerState.ENDED;
            case 1:
                return PlayerState.PLAYING;
            case 2:
                return PlayerState.PAUSED;
            case 3:
                return PlayerState.BUFFERING;
            case 5:
                return PlayerState.VIDEO_CUED;
            default:
                return PlayerState.UNKNOWN;
        }
    }

    private void onMainThread(Runnable r) {
        mainHandler.post(() -> {
            if (webView != null) {
                r.run();
            }
        });
    }

    /**
     * Called by the player page (on a WebView thread); each report is handed to the main thread.
     */
    public class PlayerBridge {
        @JavascriptInterface
        public void onReady() {
            onMainThread(() -> playerReady = true);
        }

        @JavascriptInterface
        public void onStateChange(int state, float current, float total) {
            onMainThread(() -> {
                playerState = toState(state);
                currentPosition = current;
                duration = total;
                for (PlayerListener l : new ArrayList<>(playerListeners)) {
                    l.onStateChanged(playerState, System.currentTimeMillis(), current, total, playerInfo);
                }
            });
        }

        @JavascriptInterface
        public void onProgress(float current, float total, float loadedFraction) {
            onMainThread(() -> {
                currentPosition = current;
                duration = total;
                if (progressListener != null) {
                    progressListener.onProgressUpdate(current);
                }
                if (bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(loadedFraction, total);
                }
            });
        }

        @JavascriptInterface
        public void onVideoData(String id, String title, String author, float total) {
            onMainThread(() -> {
                videoId = id;
                playerInfo = new PlayerInfo(id, title, author, total);
                for (PlayerListener l : new ArrayList<>(playerListeners)) {
                    l.onInfoChanged(playerInfo);
                }
            });
        }

        @JavascriptInterface
        public void onError(int errorCode) {
            onMainThread(() -> {
                for (PlayerListener l : new ArrayList<>(playerListeners)) {
                    l.onError(errorCode);
                }
            });
        }
    }
}
