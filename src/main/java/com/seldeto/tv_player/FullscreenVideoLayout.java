/*
 * Builds its view tree in code: a centred VideoView under a bottom bar holding a play/pause
 * button, a position label, a weighted seek bar and a duration label. The VideoView's prepared,
 * completion and error callbacks reach this class first, which updates the bar and then forwards
 * to the host's listeners. The progress refresh is a runnable that posts itself again on the
 * main-thread handler, and it stays live only while the bar is visible. hideControls, release and
 * a seek-bar drag cancel it. Positions and durations are in milliseconds, and the seek bar's
 * maximum is the duration, so its progress is a position.
 */
package com.seldeto.tv_player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

/**
 * Full-screen MediaPlayer video with a control bar (play/pause, seek bar, position and duration)
 * along the bottom. The bar starts hidden; while it shows, it follows the playing position.
 */
public class FullscreenVideoLayout extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {

    private final VideoView videoView;
    private final LinearLayout controlsView;
    private final ImageButton playPauseButton;
    private final SeekBar seekBar;
    private final TextView positionView;
    private final TextView durationView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks find and cancel exactly the refresh that is
     * pending.
     */
    private final Runnable progressUpdater = this::updateProgress;
    private Activity activity = null;
    /**
     * By default a video starts as soon as it is prepared, from the beginning.
     */
    private boolean autoStart = true;
    private int startPosition = 0;
    private MediaPlayer.OnCompletionListener completionListener = null;
    private MediaPlayer.OnErrorListener errorListener = null;

    public FullscreenVideoLayout(Context context) {
        this(context, null);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);

        videoView = new VideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(videoView, videoParams);

        controlsView = new LinearLayout(context);
        controlsView.setOrientation(LinearLayout.HORIZONTAL);
        controlsView.setGravity(Gravity.CENTER_VERTICAL);
        controlsView.setBackgroundColor(0xB0000000);
        playPauseButton = new ImageButton(context);
        playPauseButton.setImageResource(android.R.drawable.ic_media_play);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        positionView = newTimeLabel(context);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        durationView = newTimeLabel(context);
        controlsView.addView(playPauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        controlsView.addView(positionView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A width of 0 with weight 1 gives the seek bar all the space left after the button and
        // the labels.
        controlsView.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        controlsView.addView(durationView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(controlsView, controlsParams);
        controlsView.setVisibility(View.GONE);

        videoView.setOnPreparedListener(this::onPrepared);
        videoView.setOnCompletionListener(this::onCompletion);
        videoView.setOnErrorListener(this::onError);
    }

    private static TextView newTimeLabel(Context context) {
        TextView label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setPadding(16, 0, 16, 0);
        label.setText(formatTime(0));
        return label;
    }

    /**
     * The host activity, whose system bars are hidden again whenever the controls hide.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Applies to the next video set: start it once prepared, from startPosMs when that is above 0.
     */
    public void setStartOptions(boolean autoStart, int startPosMs) {
        this.autoStart = autoStart;
        this.startPosition = startPosMs;
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void setVideoPath(String path) {
        videoView.setVideoPath(path);
    }

    public void start() {
        videoView.start();
        updatePlayPauseButton();
    }

    public void pause() {
        videoView.pause();
        updatePlayPauseButton();
    }

    /**
     * Stops playback and frees the MediaPlayer; a new video must be set to play again.
     */
    public void stop() {
        videoView.stopPlayback();
        updatePlayPauseButton();
    }

    public void release() {
        // Cancelling the pending refresh stops the handler from calling into a stopped VideoView.
        // Dropping the listeners means no later completion or error reaches the host.
        handler.removeCallbacks(progressUpdater);
        videoView.stopPlayback();
        completionListener = null;
        errorListener = null;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    /**
     * In ms; -1 until the video is prepared.
     */
    public int getDuration() {
        return videoView.getDuration();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public boolean isControlsVisible() {
        return controlsView.getVisibility() == View.VISIBLE;
    }

    private void showControls() {
        controlsView.setVisibility(View.VISIBLE);
        // Refreshing at once also starts the half-second loop, now that the bar is visible.
        updateProgress();
    }

    public void hideControls() {
        handler.removeCallbacks(progressUpdater);
        controlsView.setVisibility(View.GONE);
        if (activity != null) {
            // Sets only these two flags, replacing any other system UI flags the decor view had.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void toggleControls() {
        if (isControlsVisible()) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * dir -1 rewinds and +1 goes forward by a thirtieth of the duration, kept between 2 and 30
     * seconds, and shows the controls. Returns false (key not used) until the duration is known.
     */
    public boolean handleKey(int dir) {
        int duration = getDuration();
        if (duration <= 0 || dir == 0) {
            return false;
        }
        // A 60-minute video (3,600,000 ms) gives 120,000 ms, capped to 30,000. A 45-second one
        // gives 1,500 ms, raised to 2,000.
        int step = Math.max(2000, Math.min(30000, duration / 30));
        int target = getCurrentPosition() + (dir > 0 ? step : -step);
        // Clamping keeps a rewind near the start at 0 and a skip near the end at the duration.
        if (target < 0) {
            target = 0;
        } else if (target > duration) {
            target = duration;
        }
        videoView.seekTo(target);
        showControls();
        return true;
    }

    private void onPrepared(MediaPlayer mp) {
        // A negative duration from the player leaves the seek range at 0, and formatTime shows it
        // as 00:00.
        seekBar.setMax(Math.max(0, mp.getDuration()));
        durationView.setText(formatTime(mp.getDuration()));
        // startPosition and autoStart are read at prepare time and never reset, so they apply to
        // every later video until setStartOptions changes them.
        if (startPosition > 0) {
            videoView.seekTo(startPosition);
        }
        if (autoStart) {
            start();
        }
        // Draws the new duration and start position if the bar is already visible; otherwise it
        // returns at once.
        updateProgress();
    }

    private void onCompletion(MediaPlayer mp) {
        updatePlayPauseButton();
        if (completionListener != null) {
            completionListener.onCompletion(mp);
        }
    }

    private boolean onError(MediaPlayer mp, int what, int extra) {
        updatePlayPauseButton();
        // Without a listener this returns false, reporting the error to the VideoView as not
        // handled.
        return errorListener != null && errorListener.onError(mp, what, extra);
    }

    private void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    private void updatePlayPauseButton() {
        playPauseButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /**
     * Refreshes the bar and labels, and again every half second while the controls show.
     */
    private void updateProgress() {
        // Clearing any pending post first means a direct call replaces the queued refresh instead
        // of adding a second. With the visibility check, this also ends the loop once the bar is
        // hidden.
        handler.removeCallbacks(progressUpdater);
        if (!isControlsVisible()) {
            return;
        }
        // A negative position from the player is shown as 0.
        int position = Math.max(0, getCurrentPosition());
        seekBar.setProgress(position);
        positionView.setText(formatTime(position));
        updatePlayPauseButton();
        handler.postDelayed(progressUpdater, 500);
    }

    private static String formatTime(int ms) {
        // Integer division drops the milliseconds. 3,725,400 ms is 3725 s, shown as 1:02:05, and
        // 65,000 ms is 65 s, shown as 01:05.
        int seconds = Math.max(0, ms) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates from updateProgress already set the label, so only user drags change it here.
        if (fromUser) {
            positionView.setText(formatTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh loop while the thumb is dragged, so setProgress does not pull the
        // thumb back under the finger.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks once, on release, to where the thumb was left, then restarts the refresh loop if
        // the bar is visible.
        videoView.seekTo(seekBar.getProgress());
        updateProgress();
    }
}
