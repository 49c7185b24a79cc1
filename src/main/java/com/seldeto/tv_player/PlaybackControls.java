/*
 * Builds and drives an on-screen playback bar (play/pause button, seek bar, position and duration
 * labels) for a player view, adding the bar to the player's parent layout. Player state callbacks
 * registered in initViews switch the button icon, start or stop the progress refresh and set the
 * seek bar's range. Progress and buffering callbacks registered by reset() feed the position and
 * buffered fields that updateProgressView draws. A hide timer and a seek timer, each a Handler
 * using message 0, auto-hide the bar and merge repeated fast-seek presses into one seek. The
 * constructor must receive the player view, because initViews uses it at once.
 */
package com.seldeto.tv_player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.bmartel.youtubetv.YoutubeTvView;

import java.util.Locale;

import listener.PlayerListener;
import model.PlayerInfo;
import model.PlayerState;

public class PlaybackControls implements SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so one handler is shared by every instance; removeCallbacks with this instance's
     * runnable only cancels this instance's refresh.
     */
    protected static final Handler UI_HANDLER = new Handler();
    /**
     * Position, buffered position and duration are whole seconds, truncated from the player's
     * float values, and duration doubles as the seek bar's maximum.
     */
    private int position = 0;
    private int bufferedPosition = 0;
    private int duration = 0;
    private YoutubeTvView playerView = null;
    protected ImageButton playPauseButton;
    protected View controlsView;
    protected SeekBar seekBar;
    protected TextView positionView;
    protected TextView durationView;
    protected View.OnTouchListener touchListener;
    /**
     * Runs once per post; the refresh keeps going only because each progress callback posts it
     * again 200 ms later.
     */
    protected Runnable progressUpdater = () -> updateProgress();
    private final Handler hideHandler = new Handler(msg -> {
        handleHideMessage(msg);
        return true;
    });
    /**
     * -1 means no fast seek is pending; otherwise it holds the accumulated target in seconds.
     */
    private int seekTarget = -1;
    private final Handler seekHandler = new Handler(msg -> {
        handleSeekMessage(msg);
        return true;
    });

    /**
     * Removing the pending message first restarts the 7 second countdown on each call instead of
     * letting an older one hide the bar early.
     */
    private void scheduleHide() {
        hideHandler.removeMessages(0);
        hideHandler.sendEmptyMessageDelayed(0, 7000);
    }

    private void togglePlayPause(View v) {
        if (playerView.isPlaying()) {
            playerView.pause();
        } else {
            playerView.start();
        }
    }

    private void updateProgress() {
        updateProgressView(-1);
    }

    private boolean handleHideMessage(Message msg) {
        try {
            hideControls();
        } catch (Exception ignored) {
        }
        return true;
    }

    // Applies the seek collected by fastSeek and resumes playback
    private boolean handleSeekMessage(Message msg) {
        try {
            if (seekTarget != -1) {
                playerView.seekTo(seekTarget);
                position = seekTarget;
            }
            // Cleared even when nothing was pending, so the next fastSeek starts again from the
            // bar's current progress.
            seekTarget = -1;
            playerView.start();
        } catch (Exception ignored) {
        }
        return true;
    }

    private void onProgressUpdate(float sec) {
        position = ((int) sec);
        UI_HANDLER.postDelayed(progressUpdater, 200);
    }

    /**
     * The parameter shadows the duration field; the product of the two reported values is stored
     * and only drawn when it falls strictly between 0 and the stored duration.
     */
    private void onBufferingUpdate(float percent, float duration) {
        bufferedPosition = ((int) (percent * duration));
    }

    /**
     * Hiding also cancels the pending auto-hide; showing starts a fresh 7 second countdown.
     */
    public void toggleVisibility() {
        try {
            if (controlsView != null) {
                if (controlsView.getVisibility() == View.VISIBLE) {
                    hideControls();
                    hideHandler.removeMessages(0);
                } else {
                    showControls();
                    scheduleHide();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pass -1 to draw the last reported position; a value of 0 or at or beyond duration leaves the
     * bar and label untouched, so a target of 0 is not drawn.
     */
    protected void updateProgressView(int pos) {
        if (positionView == null) {
            return;
        }
        if (bufferedPosition > 0 && bufferedPosition < duration) {
            seekBar.setSecondaryProgress(bufferedPosition);
        }
        if (pos == -1) {
            pos = position;
        }
        if (pos <= 0 || pos >= duration) {
            return;
        }

        seekBar.setProgress(pos);
        // Example: pos 3725 gives 5 s, 2 min, 1 h and shows "1:02:05"; pos 125 gives "02:05".
        // Hours wrap at 24.
        long seconds = pos % 60;
        long minutes = pos / 60 % 60;
        long hours = pos / 3600 % 24;
        if (hours > 0) {
            positionView.setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
        } else {
            positionView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
        }
    }

    /**
     * Each call pauses playback, moves the pending target one step forward (direction > 0) or
     * back, and redraws the bar without seeking yet.
     */
    void fastSeek(int direction) {
        if (controlsView == null || duration <= 0) {
            return;
        }

        try {
            if (!isVisible()) {
                showControls();
            }
            scheduleHide();
            playerView.pause();
            seekHandler.removeMessages(0);
            // Step is a thirtieth of the duration, kept between 2 and 30 seconds
            int step = duration / 30;
            // Example: duration 600 gives 20; 3600 gives 120, cut to 30; 45 gives 1, raised to 2.
            if (step > 30) {
                step = 30;
            } else if (step < 2) {
                step = 2;
            }
            if (seekTarget == -1) {
                seekTarget = seekBar.getProgress();
            }
            if (direction > 0) {
                seekTarget += step;
                // Forward stops at duration - 1 because updateProgressView skips a value equal to
                // duration.
                if (seekTarget >= duration) {
                    seekTarget = duration - 1;
                }
            } else {
                seekTarget -= step;
                if (seekTarget <= 0) {
                    seekTarget = 0;
                }
            }
            updateProgressView(seekTarget);
            // Restarting the 800 ms delay on each press means the seek and resume run once, after
            // the presses stop.
            seekHandler.sendEmptyMessageDelayed(0, 800);
        } catch (Exception ignored) {
        }
    }

    public void hideControls() {
        if (controlsView != null)
            controlsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Inflates the bar once, attaches it below the player, wires the button and seek bar to this
     * object and subscribes to player state changes.
     */
    protected void initViews(Context context) {
        if (controlsView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // The player view only supplies layout parameters here; the bar is not attached to
                // it.
                controlsView = inflater.inflate(R.layout.media_box_controls,
                        playerView, false);
            }
        }

        if (controlsView != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            ViewParent playerParent = playerView.getParent();
            // The bar is attached only when the player's parent is a RelativeLayout; otherwise it
            // is never added to the screen.
            if (playerParent instanceof RelativeLayout) {
                ((RelativeLayout) playerParent).addView(controlsView, params);
            }

            seekBar = controlsView.findViewById(R.id.seek_bar);
            playPauseButton = controlsView.findViewById(R.id.play_pause);
            durationView = controlsView.findViewById(R.id.duration_field);
            positionView = controlsView.findViewById(R.id.position_field);
        }
        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(this::togglePlayPause);
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        if (controlsView != null) {
            // Starts hidden; the PAUSED state or toggleVisibility shows it.
            controlsView.setVisibility(View.INVISIBLE);
        }

        playerView.addPlayerListener(new PlayerListener() {
            @Override
            public void onStateChanged(PlayerState playerState, long time, float current, float total, PlayerInfo playerInfo) {
                switch (playerState) {
                    case PLAYING:
                        // Progress refresh starts on play, and the auto-hide countdown restarts so
                        // the bar disappears 7 seconds after playback begins.
                        startProgressUpdates();
                        if (playPauseButton != null) {
                            playPauseButton.setBackgroundResource(R.drawable.pause);
                        }
                        PlaybackControls.this.scheduleHide();
                        break;
                    case PAUSED:
                        stopProgressUpdates();
                        if (playPauseButton != null) {
                            playPauseButton.setBackgroundResource(R.drawable.play);
                        }
                        // Pausing shows the bar without scheduling a hide, so it stays up until
                        // playback resumes or it is toggled.
                        PlaybackControls.this.showControls();
                        break;
                    case ENDED:
                        stopProgressUpdates();
                        updateProgressView(-1);
                        if (playPauseButton != null) {
                            playPauseButton.setBackgroundResource(R.drawable.play);
                        }
                        break;
                    case UNSTARTED:
                        // Labels are set only when both text views exist and the reported total
                        // differs from the stored duration or from the bar's maximum.
                        if (positionView != null && durationView != null && (total != duration || seekBar.getMax() != (int) total)) {
                            duration = ((int) total);
                            if (duration > 0) {
                                seekBar.setMax(duration);
                                seekBar.setProgress(0);
                                long seconds = duration % 60;
                                long minutes = duration / 60 % 60;
                                long hours = duration / 3600 % 24;
                                if (hours > 0) {
                                    positionView.setText("00:00:00");
                                    durationView.setText(String.format(
                                            Locale.US,
                                            "%d:%02d:%02d",
                                            hours,
                                            minutes,
                                            seconds));
                                } else {
                                    positionView.setText("00:00");
                                    durationView.setText(String.format(
                                            Locale.US,
                                            "%02d:%02d",
                                            minutes,
                                            seconds));
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every state, so the UNSTARTED check above compares against the total
                // from the previous callback; a total stored first by another state still differs
                // from the bar's maximum.
                duration = (int) total;
            }

            @Override
            public void onInfoChanged(PlayerInfo playerInfo) {

            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    /**
     * Requires controlsView to be non-null; fastSeek checks that before calling it.
     */
    public boolean isVisible() {
        return controlsView.getVisibility() == View.VISIBLE;
    }

    public void release() {
        // Clears the stored touch listener before detaching the bar.
        setTouchListener(null);
        // The bar was added to the player's parent, so it is removed from there.
        if (controlsView != null && controlsView.getParent() != null) {
            ((ViewGroup) controlsView.getParent()).removeView(controlsView);
        }
    }

    public void setTouchListener(
            View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public PlaybackControls(Context context, YoutubeTvView youtubeView) {
        playerView = youtubeView;
        initViews(context);
    }

    /**
     * Must be called to receive progress and buffering updates; without it position never changes
     * and the bar does not move during playback.
     */
    public void reset() {
        position = 0;
        bufferedPosition = 0;
        duration = 0;
        seekTarget = -1;
        playerView.setOnProgressUpdateListener(this::onProgressUpdate);
        playerView.setOnBufferingUpdateListener(this::onBufferingUpdate);
    }

    public void showControls() {
        if (controlsView != null)
            controlsView.setVisibility(View.VISIBLE);
    }

    protected void startProgressUpdates() {
        UI_HANDLER.postDelayed(progressUpdater, 200);
    }

    protected void stopProgressUpdates() {
        UI_HANDLER.removeCallbacks(progressUpdater);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the refresh so progress updates do not move the thumb while the user drags it.
        stopProgressUpdates();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to where the thumb was released and resumes; the PLAYING branch restarts the
        // refresh when that state is reported.
        int target = seekBar.getProgress();
        playerView.seekTo(target);
        position = target;
        playerView.start();
    }
}
