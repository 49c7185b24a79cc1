/*
 * Plays a single local or http video inside a FullscreenVideoLayout and maps touch, key and
 * lifecycle events onto it. onCreateView finds the views, onViewCreated wires the audio service,
 * the gesture detector and the completion and error listeners, and onStart loads the address from
 * the fragment arguments. Vertical swipes on the screen edges change volume or brightness from a
 * baseline captured at the start of each swipe, shown through a level bar, while a handler message
 * hides the controls after seven seconds without input. Playback progress is written to the
 * current StoredCache under the video address, so pause, stop and completion all pass through
 * savePosition.
 */
package com.seldeto.tv_player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.seldeto.taiwan_news_yt.AppUtils;

import app.source.CacheManager;
import app.source.StoredCache;

public class VideoFragment extends BasePlayerFragment {
    /**
     * Its width is set to the fraction of levelTrack's width that matches the current volume or
     * brightness.
     */
    private ImageView levelFill;
    private ImageView levelIcon;
    private ImageView levelTrack;
    /**
     * Panel holding the level bar; shown on the first volume or brightness change of a swipe and
     * hidden by the timeout.
     */
    private View controlsView;
    private FullscreenVideoLayout videoLayout = null;
    private GestureDetector gestureDetector;
    private AudioManager audioManager = null;
    /**
     * Replaced by the music stream's maximum in onViewCreated; this default applies only when no
     * AudioManager is available.
     */
    private int maxVolume = 80;
    /**
     * -1 means no baseline yet; each touch-down clears them, and the next volume or brightness
     * change reads the current level first.
     */
    private int startVolume = -1;
    private float startBrightness = -1.0f;
    private String dataUrl;
    /**
     * Created in the constructor; message 0 is the only one sent and means hide the controls.
     */
    private final Handler hideHandler;

    /**
     * Each call restarts the 7-second countdown that hides the controls.
     */
    private void scheduleHide() {
        this.hideHandler.removeMessages(0);
        this.hideHandler.sendEmptyMessageDelayed(0, 7000);
    }

    /**
     * Always returns true, so the handler treats every message as handled.
     */
    private boolean onHideTimeout(Message msg) {
        // Both view fields are checked for null because the message may arrive after onDestroy
        // cleared videoLayout; exceptions from the view calls are swallowed.
        try {
            if (this.videoLayout != null) {
                this.videoLayout.hideControls();
            }
            if (this.controlsView != null) {
                this.controlsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Reached through performClick from onVideoTouch when a touch ends without the gesture
     * detector consuming it; the host is cast to VideoPlayerActivity.
     */
    private void onVideoClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((VideoPlayerActivity) activity).showInfo();
        }
    }

    /**
     * The gesture detector gets the event first; if it did not consume it, an ACTION_UP is turned
     * into a click so onVideoClick still runs, and false lets the view handle the rest.
     */
    private boolean onVideoTouch(View v, MotionEvent event) {
        if (this.gestureDetector == null || !this.gestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return false;
        }
        return true;
    }

    /**
     * When the video actually played, it is marked watched through savePosition(true), then in
     * channel list mode the next channel is tried; only if that mode is off or switchChannel
     * returns false does the activity end with RESULT_OK. A completion at position 0 skips saving
     * and finishes directly.
     */
    private void onPlaybackCompleted(FragmentActivity activity, MediaPlayer mp) {
        if (mp != null && mp.getCurrentPosition() > 0) {
            savePosition(true);
            VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) activity;
            if (videoPlayerActivity.channelListMode && videoPlayerActivity.switchChannel(1, false)) {
                return;
            }
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Chooses a toast by error code and always returns false: server died shows media_server_died;
     * any other what, or UNKNOWN with extra MEDIA_ERROR_IO, shows the generic playback error;
     * UNKNOWN with MEDIA_ERROR_TIMED_OUT shows video_timeout; any other UNKNOWN shows nothing. No
     * toast appears once the activity is destroyed.
     */
    private boolean onPlaybackError(FragmentActivity activity, MediaPlayer mp, int what, int extra) {
        if (!activity.isDestroyed()) {
            int messageId;
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                messageId = R.string.media_server_died;
            } else if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN || extra == MediaPlayer.MEDIA_ERROR_IO) {
                AppUtils.showToastById(activity, R.string.toast_playback_error);
                return false;
            } else if (extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                return false;
            } else {
                messageId = R.string.video_timeout;
            }
            AppUtils.showToastById(activity, messageId);
        }
        return false;
    }

    /**
     * Adds percent to the window brightness read at the swipe's start and clamps the result to
     * 0.01..1.0. A negative screenBrightness means the window follows the system setting, so a
     * baseline of zero or below is replaced with 0.5. Example: baseline 0.5 and percent 0.3 give
     * 0.8, and the fill becomes 80% of the track width.
     */
    private void changeBrightness(float percent) {
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (this.startBrightness < 0.0f) {
                this.startBrightness = window.getAttributes().screenBrightness;
                if (this.startBrightness <= 0.0f) {
                    this.startBrightness = 0.5f;
                }
                if (this.startBrightness < 0.01f) {
                    this.startBrightness = 0.01f;
                }
                // First change of this swipe: the level bar switches to the brightness icon and is
                // shown.
                this.levelIcon.setImageResource(R.drawable.ic_brightness);
                this.controlsView.setVisibility(View.VISIBLE);
            }
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.screenBrightness = this.startBrightness + percent;
            if (attrs.screenBrightness > 1.0f) {
                attrs.screenBrightness = 1.0f;
            } else if (attrs.screenBrightness < 0.01f) {
                attrs.screenBrightness = 0.01f;
            }
            window.setAttributes(attrs);
            ViewGroup.LayoutParams params = this.levelFill.getLayoutParams();
            params.width = (int) (this.levelTrack.getLayoutParams().width * attrs.screenBrightness);
            this.levelFill.setLayoutParams(params);
        }
    }

    /**
     * Scales percent by maxVolume, adds it to the music stream volume read at the swipe's start
     * and clamps to 0..maxVolume; flag 0 sets the volume without showing the system volume UI.
     * Example: maxVolume 15, baseline 5 and percent 0.3 give (int) 4.5 = 4, volume 9, and a fill
     * width of 9/15 of the track.
     */
    private void changeVolume(float percent) {
        if (this.audioManager != null) {
            if (this.startVolume == -1) {
                this.startVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (this.startVolume < 0) {
                    this.startVolume = 0;
                }
                this.levelIcon.setImageResource(R.drawable.ic_volume);
                this.controlsView.setVisibility(View.VISIBLE);
            }
            int newVol = (int) (percent * this.maxVolume) + this.startVolume;
            if (newVol > this.maxVolume) {
                newVol = this.maxVolume;
            } else if (newVol < 0) {
                newVol = 0;
            }
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
            // Guards the division when the stream reports a maximum of zero.
            if (this.maxVolume > 0) {
                ViewGroup.LayoutParams params = this.levelFill.getLayoutParams();
                params.width = (this.levelTrack.getLayoutParams().width * newVol) / this.maxVolume;
                this.levelFill.setLayoutParams(params);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds views and attaches the click and touch listeners; the gesture detector they
        // rely on is created later in onViewCreated, which is why onVideoTouch checks it for null.
        View rv = inflater.inflate(R.layout.fragment_video, container, false);
        this.videoLayout = rv.findViewById(R.id.video_layout);
        this.controlsView = rv.findViewById(R.id.llCtrlPanel);
        this.levelIcon = rv.findViewById(R.id.ivLevelIcon);
        this.levelFill = rv.findViewById(R.id.ivLevelFill);
        this.levelTrack = rv.findViewById(R.id.ivLevelTrack);
        this.videoLayout.setOnClickListener(view -> onVideoClick(view));
        this.videoLayout.setOnTouchListener((view, event) -> onVideoTouch(view, event));
        return rv;
    }

    @Override
    public void onDestroy() {
        // A running video is stopped before the player is released, and the field is cleared so
        // later calls such as isPlaying and stopPlayback see no player; teardown errors are
        // ignored.
        if (this.videoLayout != null) {
            try {
                if (this.videoLayout.isPlaying()) {
                    this.videoLayout.pause();
                    this.videoLayout.stop();
                }
                this.videoLayout.release();
                this.videoLayout = null;
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    public VideoFragment() {
        // The Handler is bound to the looper of the thread that constructs the fragment, and its
        // callback runs onHideTimeout for each hide message.
        this.hideHandler = new Handler(msg -> onHideTimeout(msg));
    }

    @Override
    public void onPause() {
        if (this.videoLayout != null) {
            this.videoLayout.pause();
        }
        super.onPause();
    }

    @Override
    boolean isPlaying() {
        try {
            if (this.videoLayout != null) {
                return this.videoLayout.isPlaying();
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void stopPlayback() {
        try {
            if (this.videoLayout != null) {
                savePosition(false);
                if (this.videoLayout.isPlaying()) {
                    this.videoLayout.stop();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    void pausePlayback() {
        try {
            if (this.videoLayout != null) {
                this.hideHandler.removeMessages(0);
                this.videoLayout.pause();
                savePosition(false);
            }
        } catch (Exception e) {
        }
    }

    @Override
    void resumePlayback() {
        try {
            if (this.videoLayout != null) {
                scheduleHide();
                this.videoLayout.start();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the video named by the DATA argument, starting at startPos (default 0); addresses
        // beginning with http go through setVideoURI and all others are treated as file paths.
        // Setup errors are swallowed, and the hide countdown starts whether or not a video was
        // loaded.
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.dataUrl = bundle.getString("DATA");
            if (!(this.videoLayout == null || this.dataUrl == null)) {
                try {
                    this.videoLayout.setStartOptions(true, bundle.getInt("startPos", 0));
                    if (this.dataUrl.startsWith("http")) {
                        this.videoLayout.setVideoURI(Uri.parse(this.dataUrl));
                    } else {
                        this.videoLayout.setVideoPath(this.dataUrl);
                    }
                } catch (Exception e) {
                }
            }
        }
        scheduleHide();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activity may be null here, in which case audioManager stays null and volume swipes do
        // nothing; the completion and error listeners capture this activity instance.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (this.audioManager != null) {
            this.maxVolume = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        this.gestureDetector = new GestureDetector(activity, new SeekGestureListener());
        this.videoLayout.setActivity(activity);
        this.videoLayout.requestFocus();
        this.videoLayout.setOnCompletionListener(mp -> onPlaybackCompleted(activity, mp));
        this.videoLayout.setOnErrorListener((mp, what, extra) -> onPlaybackError(activity, mp, what, extra));
    }

    /**
     * Reports whether the layout's controls are visible, not a window mode.
     */
    public boolean isFullscreen() {
        return this.videoLayout != null && this.videoLayout.isControlsVisible();
    }

    /**
     * Writes a progress entry for dataUrl to the current StoredCache, skipping addresses of four
     * characters or fewer. With liked true the entry is -2; otherwise the position is stored only
     * once it passes 1/40 of the duration, and past 90% it becomes -2. Example: duration 600000
     * gives thresholds 15000 and 540000, so 10000 saves nothing, 300000 saves 300000 and 560000
     * saves -2.
     */
    void savePosition(boolean liked) {
        try {
            if (this.dataUrl != null && this.dataUrl.length() > 4) {
                if (liked) {
                    StoredCache ca = CacheManager.getInstance().getCurrent();
                    if (ca != null) {
                        ca.putEntry(this.dataUrl, -2);
                    }
                } else if (this.videoLayout != null) {
                    int pos = this.videoLayout.getCurrentPosition();
                    int total = this.videoLayout.getDuration();
                    if (pos > total / 40) {
                        StoredCache cache = CacheManager.getInstance().getCurrent();
                        if (cache != null) {
                            // nearly finished videos are stored as watched
                            if (pos > (int) (total * 0.9f)) {
                                pos = -2;
                            }
                            cache.putEntry(this.dataUrl, pos);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any key, handled or not, restarts the hide countdown while a player exists; the result is
     * whatever the layout's handleKey returns.
     */
    boolean dispatchKey(int keyCode) {
        if (this.videoLayout == null) {
            return false;
        }
        scheduleHide();
        return this.videoLayout.handleKey(keyCode);
    }

    void toggleControls() {
        if (this.videoLayout != null) {
            scheduleHide();
            this.videoLayout.toggleControls();
        }
    }

    /**
     * Turns vertical swipes on the screen edges into volume or brightness changes, and taps into
     * control or channel-menu toggling.
     */
    private class SeekGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // A swipe adds its whole distance to the levels read at its start.
            startVolume = -1;
            startBrightness = -1.0f;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
            Activity activity = getActivity();
            if (activity != null) {
                float x = start.getX();
                float y = start.getY();
                int rawY = (int) current.getRawY();
                Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                defaultDisplay.getSize(size);
                int width = size.x;
                int height = size.y;
                // right fifth of the screen changes volume, left fifth changes brightness
                if (x > 4.0 * width / 5.0) {
                    changeVolume((y - rawY) / height);
                } else if (x < width / 5.0) {
                    changeBrightness((y - rawY) / height);
                }
                scheduleHide();
            }
            return super.onScroll(start, current, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Activity activity = getActivity();
            if (activity != null) {
                if (videoLayout != null && videoLayout.isControlsVisible()) {
                    videoLayout.hideControls();
                } else {
                    VideoPlayerActivity playerActivity = (VideoPlayerActivity) activity;
                    if (playerActivity.channelListMode) {
                        float x = event.getX();
                        float y = event.getY();
                        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        defaultDisplay.getSize(size);
                        int width = size.x;
                        int height = size.y;
                        boolean show = false;
                        // a tap in the upper left area toggles the channel list
                        if (x < width / 5.0 && y < height * 3.5 / 5.0) {
                            if (playerActivity.menuView.getVisibility() != View.VISIBLE) {
                                show = true;
                            }
                            playerActivity.toggleMenu(show);
                        } else if (playerActivity.menuView.getVisibility() != View.VISIBLE) {
                            toggleControls();
                        } else {
                            playerActivity.toggleMenu(show);
                        }
                    } else {
                        toggleControls();
                    }
                }
            }
            return super.onSingleTapUp(event);
        }
    }
}
