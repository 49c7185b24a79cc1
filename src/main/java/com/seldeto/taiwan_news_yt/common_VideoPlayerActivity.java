/*
 * Full-screen landscape activity that plays a video given in its intent through a
 * common_WebVideoView. onCreate picks how to load the URL: wrapped in iframe or embed HTML, as an
 * http URL (Dailymotion page URLs rewritten to the embed path) or as a bare video id. Drags that
 * start on the right fifth of the screen change the music-stream volume and drags on the left
 * fifth change window brightness, each showing an overlay bar; lifting the finger clears the drag
 * baselines and hides the overlay 500 ms later through hideHandler. A back press goes to the video
 * view and arms exit for 500 ms, so a second press inside that window finishes the activity. Media
 * and D-pad keys toggle playback or seek by a thirtieth of the duration.
 */
package com.seldeto.taiwan_news_yt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * 共通的影片播放器
 */
public class common_VideoPlayerActivity extends Activity {

    /**
     * Stays null if onCreate finishes early for a missing URL, which is why the lifecycle and key
     * methods check it.
     */
    private common_WebVideoView videoView = null;

    // ── 手勢：右側邊緣調整音量、左側邊緣調整亮度 ────────────────────
    // volumeGesture / brightnessGesture：供 GestureListener 呼叫外層的私用調整方法
    private final Handler hideHandler = new Handler(msg -> hideOverlay(msg));
    private AudioManager audioManager;

    private ImageView indicatorIcon;
    private ImageView indicatorBar;
    private View overlayView;
    private GestureDetector gestureDetector;
    /**
     * -1 marks that no brightness drag is in progress; it is set at a drag's first step and reset
     * on finger lift.
     */
    private float startBrightness = -1f;

    /**
     * Highest music-stream volume index, read once in onCreate; stays 0 when no AudioManager is
     * available.
     */
    private int maxVolume;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                // The offset is measured from the drag's first down event rather than from the
                // per-step distances, so each call sets an absolute change relative to where the
                // drag started.
                float startX = e1.getX();
                float startY = e1.getRawY();
                int endY = (int) e2.getRawY(); // 取螢幕絕對 Y 座標

                WindowManager wm = getWindowManager();
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;

                // 右側五分之一調音量，左側五分之一調亮度
                if (startX > 4.0 * screenWidth / 5.0) {
                    volumeGesture(common_VideoPlayerActivity.this, (float) (startY - endY) / screenHeight);
                } else if (startX < screenWidth / 5.0) {
                    brightnessGesture(common_VideoPlayerActivity.this, (float) (startY - endY) / screenHeight);
                }
            } catch (Exception ignored) {
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * -1 marks that no volume drag is in progress, so the next adjustVolume call reads a fresh
     * baseline.
     */
    private int startVolume = -1;

    /**
     * Clears both baselines so the next drag starts from current values, and replaces any pending
     * hide with one 500 ms from now.
     */
    private void resetGestureState() {
        startVolume = -1;
        startBrightness = -1f;
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 500);
    }

    private boolean hideOverlay(Message msg) {
        try {
            overlayView.setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * True only during the 500 ms after a back press that did not finish the activity.
     */
    boolean exitArmed = false;

    private void clearExitFlag() {
        exitArmed = false;
    }

    static void volumeGesture(common_VideoPlayerActivity activity, float scrollPercent) {
        activity.adjustVolume(scrollPercent);
    }

    private void adjustVolume(float scrollPercent) {
        // The first step of a drag captures the starting volume, picks the volume icon and shows
        // the overlay.
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
            indicatorIcon.setImageResource(R.drawable.film_gs);
            overlayView.setVisibility(View.VISIBLE);
        }
        // Example: start 5, max 15, fraction 0.25 gives 5 + (int) 3.75 = 8, then clamped to
        // 0..maxVolume.
        int index = startVolume + (int) (scrollPercent * maxVolume);
        if (index > maxVolume) index = maxVolume;
        else if (index < 0) index = 0;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        ViewGroup.LayoutParams p = indicatorBar.getLayoutParams();
        // The bar is scaled to the background bar's width, e.g. 300 px × 8 / 15 = 160 px.
        p.width = findViewById(R.id.video_player_indicator_bar_bg).getLayoutParams().width * index / maxVolume;
        indicatorBar.setLayoutParams(p);
    }

    static void brightnessGesture(common_VideoPlayerActivity activity, float scrollPercent) {
        activity.adjustBrightness(scrollPercent);
    }

    private void adjustBrightness(float scrollPercent) {
        if (startBrightness < 0) {
            // A non-positive window value means no override is set, so the drag starts from 0.5;
            // the 0.01 floor only catches tiny positive values.
            startBrightness = getWindow().getAttributes().screenBrightness;
            if (startBrightness <= 0.0f) startBrightness = 0.5f;
            if (startBrightness < 0.01f) startBrightness = 0.01f;
            indicatorIcon.setImageResource(R.drawable.lightbulb);
            overlayView.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The fraction is added directly, e.g. 0.5 + 0.25 = 0.75, then kept within 0.01..1.0.
        lp.screenBrightness = startBrightness + scrollPercent;
        if (lp.screenBrightness > 1.0f) lp.screenBrightness = 1.0f;
        else if (lp.screenBrightness < 0.01f) lp.screenBrightness = 0.01f;
        getWindow().setAttributes(lp);
        ViewGroup.LayoutParams p = indicatorBar.getLayoutParams();
        // The bar shows brightness as a share of the background width, e.g. 300 px × 0.75 = 225
        // px.
        p.width = (int) ((findViewById(R.id.video_player_indicator_bar_bg).getLayoutParams().width) * lp.screenBrightness);
        indicatorBar.setLayoutParams(p);
    }

    @Override
    public void onBackPressed() {

        if (exitArmed) {
            finish();
        } else {
            // The first press lets the video view handle back, for example to leave its own
            // fullscreen state.
            if (videoView != null) videoView.handleBackPressed(this);
            exitArmed = true;
            // Disarms after 500 ms so a later single press again goes to the video view first.
            new Handler().postDelayed(() -> clearExitFlag(), 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra("web_url");
        // The web_url extra is required even when intent data is present, and the data URI then
        // takes its place.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (intent.getData() != null) {
            url = intent.getData().toString();
        }
        // In debug mode the final URL is shown in a dialog before loading.
        if (AppUtils.debugMode)
            new AlertDialog.Builder(this)
                    .setMessage(url)
                    .setNeutralButton(R.string.ok, null).show();
        setContentView(R.layout.video_player_view);



        videoView = findViewById(R.id.video_player_view_id);

        overlayView = findViewById(R.id.video_player_indicator_zone);
        indicatorIcon = findViewById(R.id.video_player_indicator_icon);
        indicatorBar = findViewById(R.id.video_player_indicator_bar);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        // When both flags are set, the iframe form is used.
        if (intent.getBooleanExtra("iframe", false) || intent.getBooleanExtra("embed", false)) {
            String html;
            // 網址放入 HTML 屬性前先轉義
            String safeUrl = TextUtils.htmlEncode(url);
            if (intent.getBooleanExtra("iframe", false)) {
                html = "<html><body style='overflow:hidden'><iframe src='" + safeUrl + "' style=\"width:100%;height:100%;overflow:hidden\" width='100%' height='100%' frameborder='0' marginwidth='0' marginheight='0' scrolling='no' allowtransparency='true' allowfullscreen='true'></iframe></body></html>";
            } else {
                html = "<html><body style='overflow:hidden'><object width='100%' height='100%'><param name='allowFullScreen' value='true'><param name='movie' value='" + safeUrl + "'/><embed src='" + safeUrl + "' width='100%' height='100%' allowFullScreen='true' type='application/x-shockwave-flash'/></object></body></html>";
            }
            // With a base URL the HTML is loaded against it; otherwise it is passed as plain text
            // data.
            String baseUrl = intent.getStringExtra("baseUrl");
            if (baseUrl != null && baseUrl.length() > 0) {
                videoView.loadVideoHtml(baseUrl, html);
            } else videoView.setVideoTextData(html);
        } else {
            if (url.startsWith("http")) {
                if (url.contains("www.dailymotion.com/video")) {
                    url = url.replaceAll("www.dailymotion.com/video", "www.dailymotion.com/embed/video");
                }
                videoView.setVideoURI(url);
            } else if (url.startsWith("dailymotion://")) {
                url = url.replaceAll("dailymotion://video/", "");

                videoView.setVideoId(url);
            } else {
                // Any other string is passed on as a bare video id.
                videoView.setVideoId(url);
            }
        }
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setAutoPlay(true);
        videoView.requestFocus();
        gestureDetector = new GestureDetector(this, new GestureListener());
        // Landscape is forced after the view is set up.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onDestroy() {
        // The video view is released before the activity is torn down.
        if (videoView != null) videoView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                finish();
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                // Media keys act only when enabled app-wide and an inner player exists; otherwise
                // they fall through to super.
                if (AppUtils.mediaKeysEnabled && videoView != null && videoView.getVideoView() != null) {
                    if (videoView.getVideoView().isPlaying()) {
                        videoView.getVideoView().pause();
                    } else {
                        videoView.getVideoView().resume();
                    }
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:

                if (AppUtils.mediaKeysEnabled && videoView != null && videoView.getVideoView() != null
                        && !videoView.getVideoView().isPlaying()) {
                    videoView.getVideoView().resume();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:

                if (AppUtils.mediaKeysEnabled && videoView != null && videoView.getVideoView() != null
                        && videoView.getVideoView().isPlaying()) {
                    videoView.getVideoView().pause();
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (AppUtils.mediaKeysEnabled && videoView != null) {
                    if (videoView.getVideoView() != null) {
                        if (videoView.getVideoView().isPlaying()) {
                            videoView.getVideoView().pause();
                        } else {
                            videoView.getVideoView().resume();
                        }
                        return true;
                    } else {
                        videoView.requestFocus();
                        videoView.performClick();
                    }
                }

                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                if (videoView != null && videoView.getVideoView() != null) {
                    try {
                        // Example: a 300000 ms duration gives a 10000 ms step; the result is
                        // clamped so it never goes below 0.
                        int step = videoView.getVideoView().getDuration() / 30;
                        int seekTime = videoView.getVideoView().getCurrentPosition() - step;
                        if (seekTime <= 0) seekTime = 0;
                        videoView.getVideoView().seekTo(seekTime);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (videoView != null && videoView.getVideoView() != null) {
                    try {
                        int step = videoView.getVideoView().getDuration() / 30;
                        int seekTime = videoView.getVideoView().getCurrentPosition() + step;
                        // Forward seeks are capped at the duration.
                        if (seekTime >= videoView.getVideoView().getDuration()) {
                            seekTime = videoView.getVideoView().getDuration();

                        }
                        videoView.getVideoView().seekTo(seekTime);
                        return true;
                    } catch (Exception ignored) {
                    }
                }
                break;

            default:
                break;
        }
        // Keys not consumed above get default handling, including back.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (videoView != null) videoView.onPause();
        // The screen is kept awake only while the activity is resumed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (videoView != null) videoView.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the detector reports as handled skips the lift check. Scroll steps return the
        // base result, so a drag's finger lift still reaches resetGestureState.
        if (gestureDetector.onTouchEvent(event)) return true;
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            resetGestureState();
        }
        return super.onTouchEvent(event);
    }
}
