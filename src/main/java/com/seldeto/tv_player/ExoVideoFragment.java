/*
 * Plays one stream, whose address comes from the "DATA" argument, in an ExoMedia VideoView and
 * reports its prepare, completion and error events to the host, which it casts to
 * VideoPlayerActivity. onCreateView finds the views, onViewCreated wires the audio manager,
 * gesture detector and player listeners, and onStart loads the media, so the view must exist
 * before onStart runs. Touches on the root view pass through a GestureDetector whose listener
 * changes volume or brightness, toggles the channel menu or moves to the next source. The adjust
 * methods share the start levels that onDown clears, and a Handler hides the gesture overlay two
 * seconds after the last movement.
 */
package com.seldeto.tv_player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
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
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.seldeto.taiwan_news_yt.AppUtils;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;

/**
 * Video player fragment that plays a single stream in an ExoMedia {@link VideoView}.
 * Vertical swipes along the right and left edges change the volume and the screen brightness.
 */
public class ExoVideoFragment extends BasePlayerFragment {

    /**
     * Set to null once onDestroy has run, and every other method checks for null first, so calls that
     * arrive later do nothing.
     */
    private VideoView videoView = null;
    private View overlay;
    private ImageView iconView;
    private ImageView barFill;
    private ImageView barTrack;
    private ProgressBar progressBar;
    private GestureDetector gestureDetector;
    private AudioManager audioManager = null;
    private boolean fitScreen = false;
    /**
     * Fallback top of the volume scale; onViewCreated replaces it with the music stream's maximum
     * when an AudioManager is available.
     */
    private int maxVolume = 80;
    /**
     * A value of -1 here, or in startBrightness, means no level is captured yet. Each touch-down
     * clears them, and the next adjust call captures the current level and shows the overlay.
     */
    private int startVolume = -1;
    private float startBrightness = -1f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exomedia, container, false);
        videoView = view.findViewById(R.id.exo_video_view);
        overlay = view.findViewById(R.id.gesture_overlay);
        iconView = view.findViewById(R.id.gesture_icon);
        barFill = view.findViewById(R.id.gesture_bar_fill);
        barTrack = view.findViewById(R.id.gesture_bar_track);
        progressBar = view.findViewById(R.id.progressBar);
        // Every touch on the root view goes to onTouch, which gives the gesture detector the first
        // chance to consume it.
        view.setOnTouchListener((v, event) -> onTouch(v, event));
        return view;
    }

    /**
     * Restarts the two-second countdown that hides the overlay. Removing message 0 first keeps at
     * most one hide pending, so each call pushes the hide back a full 2000 ms.
     */
    private void resetHideTimer() {
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 2000);
    }

    /**
     * Handler callback for message 0. Any exception from changing the overlay is swallowed, and
     * returning true marks the message as handled.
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
     * Built with a Callback rather than a subclass; this file only ever sends and removes message
     * 0 on it.
     */
    private final Handler hideHandler = new Handler(msg -> hideOverlay(msg));

    /**
     * Because VideoGestureListener.onDown returns true, the detector reports each down as
     * consumed. An ACTION_UP the detector leaves alone is passed to performClick.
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
        // Only a playing view is paused and stopped first, but release runs either way. A player
        // exception is swallowed so that super.onDestroy is still reached.
        if (videoView != null) {
            try {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    videoView.stop();
                }
                videoView.release();
            } catch (Exception e) {
                // ignore
            }
            videoView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (videoView != null) {
            // Playback is paused, not released; resume() restarts it with start.
            videoView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaying();
        }
        return false;
    }

    @Override
    public void hideProgress() {
        try {
            // The spinner is only switched off while it is visible; a hidden or gone spinner is
            // left as it is.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void pause() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void resume() {
        if (videoView != null) {
            videoView.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without arguments, a "DATA" string or a view, nothing loads, yet the hide timer below
        // still starts.
        Bundle args = getArguments();
        if (args != null) {
            String url = args.getString("DATA");
            if (videoView != null && url != null) {
                try {
                    if (progressBar != null) {
                        // The spinner stays up until onVideoPrepared, onVideoCompleted,
                        // onVideoError or hideProgress hides it.
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    videoView.setMedia(Uri.parse(url));
                    // fitScreen is read only here, so enableFitScreen must be called before onStart to
                    // affect this stream.
                    if (fitScreen) {
                        videoView.setMeasureBasedOnAspectRatioEnabled(false);
                        videoView.setScaleType(ScaleType.FIT_XY);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        resetHideTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The AudioManager stays null when there is no activity, and the volume gesture then
            // does nothing.
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        gestureDetector = new GestureDetector(activity, new VideoGestureListener());
        // Passing null leaves the view without ExoMedia's own controls, so taps and swipes reach
        // the gesture detector.
        videoView.setVideoControls(null);
        videoView.requestFocus();
        // The three listeners capture the activity seen now and cast it to VideoPlayerActivity, so
        // the fragment must be hosted by that activity.
        videoView.setOnPreparedListener(() -> onVideoPrepared(activity));
        videoView.setOnCompletionListener(() -> onVideoCompleted(activity));
        videoView.setOnErrorListener((exception) -> onVideoError(activity, exception));
    }

    private void onVideoPrepared(FragmentActivity activity) {
        // Drops a callback that arrives after onDestroy has cleared the view.
        if (videoView == null) {
            return;
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        // In check mode a stream that prepares is not played; skipChannel(true) reports the
        // success to the activity.
        if (activity != null && ((VideoPlayerActivity) activity).isCheckMode()) {
            ((VideoPlayerActivity) activity).skipChannel(true);
        } else {
            // Otherwise playback starts and the same "DATA" URL is handed to the activity through
            // pushUrl.
            videoView.start();
            Bundle args = getArguments();
            if (args != null) {
                String url = args.getString("DATA");
                ((VideoPlayerActivity) activity).pushUrl(url);
            }
        }
    }

    private void onVideoCompleted(FragmentActivity activity) {
        if (activity != null) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            // In channel-list mode the end of a stream opens the hidden menu and cancels any
            // pending overlay hide; otherwise the activity finishes with RESULT_OK.
            if (((VideoPlayerActivity) activity).channelListMode) {
                if (((VideoPlayerActivity) activity).menuView.getVisibility() != View.VISIBLE) {
                    ((VideoPlayerActivity) activity).showMenu();
                    hideHandler.removeMessages(0);
                }
            } else {
                // Normal playback mode
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }
    }

    /**
     * The fallback steps run only while the spinner still shows, as it does from onStart until a
     * prepare, a completion, an earlier error or hideProgress. Check mode reports failure with
     * skipChannel(false); otherwise playNextUrl tries another source when hasUrls is true, and a
     * toast reports failure when none is left. Returning true in every path tells ExoMedia the
     * error was handled.
     */
    private boolean onVideoError(FragmentActivity activity, Exception exception) {
        if (activity != null) {
            try {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (((VideoPlayerActivity) activity).isCheckMode()) {
                        ((VideoPlayerActivity) activity).skipChannel(false);
                        return true;
                    }
                    getArguments().getString("DATA");
                    if (((VideoPlayerActivity) activity).hasUrls()) {
                        // Try the next source of this channel
                        ((VideoPlayerActivity) activity).playNextUrl();
                        return true;
                    } else {
                        AppUtils.showToastById(activity, R.string.operation_failed);
                    }
                }
                // Reached when no other source was tried; in channel-list mode the menu opens and
                // the overlay hide is cancelled.
                if (((VideoPlayerActivity) activity).channelListMode) {
                    if (((VideoPlayerActivity) activity).menuView.getVisibility() != View.VISIBLE) {
                        ((VideoPlayerActivity) activity).showMenu();
                        hideHandler.removeMessages(0);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return true;
    }

    /**
     * Holds the touch gestures: onDown clears the start levels, taps toggle the menu and scrolls
     * pick an action by screen zone.
     */
    private class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A swipe adds its whole distance to the levels captured at its start.
            startVolume = -1;
            startBrightness = -1;
            return true;
        }

        /**
         * A tap only toggles the channel menu in channel-list mode; in other modes it changes
         * nothing here.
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
                } else {
                    if (y < height * 1.0 / 5) {
                        // Rightward means the current raw x is beyond the starting x.
                        if (x < e2.getRawX()) {
                            // A rightward swipe along the top edge moves on to the
                            // next source of the channel, if there is one
                            if (((VideoPlayerActivity) activity).hasUrls()) {
                                AppUtils.showToastById(activity, R.string.stopping_and_trying_next_source);
                                ((VideoPlayerActivity) activity).playNextUrl();
                                // Returning false here skips both the hide timer reset and the
                                // superclass call.
                                return false;
                            }
                        }
                    }
                }
                // The overlay hides 2 s after the last movement.
                resetHideTimer();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Scales y by maxVolume, truncates toward zero, adds the level captured at swipe start and
     * clamps to 0..maxVolume. With maxVolume 15 and start 5, y 0.2 gives 3 + 5 = 8, while y -0.5
     * gives -7 + 5 = -2, which clamps to 0. Flag 0 sets the level without showing the system
     * volume panel.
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
        // The guard avoids dividing by zero. The fill width is the track width times newVolume
        // over maxVolume: a 300 px track at 8 of 15 gives 2400 / 15 = 160 px.
        if (maxVolume > 0) {
            ViewGroup.LayoutParams params = barFill.getLayoutParams();
            params.width = (barTrack.getLayoutParams().width * newVolume) / maxVolume;
            barFill.setLayoutParams(params);
        }
    }

    /**
     * A window screenBrightness below 0 means the window follows the system setting; that value
     * and 0 become 0.5 as the starting point. The new level is start plus y, clamped to 0.01..1,
     * and the fill bar takes that fraction of the track: start 0.5 with y 0.3 gives 0.8, or 240 px
     * of a 300 px track.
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
            // Raises a captured level between 0 and 0.01, for example 0.005, to the same floor
            // used by the clamp below.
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
        // The override only affects this activity's window, not the system brightness setting.
        window.setAttributes(attributes);
        ViewGroup.LayoutParams params = barFill.getLayoutParams();
        params.width = (int)(barTrack.getLayoutParams().width * attributes.screenBrightness);
        barFill.setLayoutParams(params);
    }

    /**
     * Takes effect only for a stream loaded by a later onStart.
     */
    public void enableFitScreen() {
        // Read only by onStart, which then turns off aspect-ratio measuring and stretches the
        // video with FIT_XY.
        fitScreen = true;
    }
}
