/*
 * Plays YouTube videos in a full-screen YoutubeTvView, either a single id or a playlist, and
 * closes itself when playback ends. onCreate chooses the source from the intent: with conti set it
 * takes video ids from the current DataStore tab starting at ItemIdx, otherwise it uses ItemUrl,
 * where a comma-separated value becomes a playlist. A player listener advances currentIndex
 * through the playlist on each ENDED state and toggles the paused label, while onKeyDown maps
 * remote keys onto PlaybackControls and the view. A failure during setup finishes the activity.
 */
package com.seldeto.tv_player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.seldeto.taiwan_news_yt.DataStore;
import com.seldeto.taiwan_news_yt.FeedCache;
import com.seldeto.taiwan_news_yt.VideoItem;

import fr.bmartel.youtubetv.YoutubeTvView;

import listener.PlayerListener;
import model.PlayerInfo;
import model.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubeBmTvActivity extends Activity {
    /**
     * Index into playlist of the video now playing; only the ENDED handler advances it.
     */
    private int currentIndex = 0;
    /**
     * True when playlist drives playback; for ItemUrl it is set only when splitting yields more
     * than one entry.
     */
    private boolean continuous;
    /**
     * Holds video id strings; stays null when a single ItemUrl without commas is played.
     */
    private List playlist;
    private String itemUrl = null;
    private int pendingPosition = 0;
    private YoutubeTvView youtubeView = null;
    private PlaybackControls playerController = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request code 3961 ends this activity as well; other codes get the default
        // handling.
        if (requestCode != 3961) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            try {
                // Hides the navigation and status bars; a failure here is ignored so
                // playback can still start.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
            } catch (Exception e) {
            }
            setContentView(R.layout.youtube_player_ui);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception | NoClassDefFoundError e) {
            finish();
            return;
        }
        this.continuous = getIntent().getBooleanExtra("conti", false);
        if (this.continuous) {
            int position = getIntent().getIntExtra("ItemIdx", 0);
            this.playlist = new ArrayList();
            try {
                FeedCache fc = DataStore.getCurrentTab();
                // Collects ids from ItemIdx to the end of the tab; a failed lookup leaves the list
                // short or empty, and an empty list closes the activity.
                for (int j = position; j < fc.items.size(); j++) {
                    this.playlist.add(((VideoItem) fc.items.get(j)).getVideoId());
                }
            } catch (Exception e) {
            }
            if (this.playlist.size() == 0) {
                finish();
                return;
            }
        } else {
            this.itemUrl = getIntent().getStringExtra("ItemUrl");
            if (this.itemUrl == null) {
                finish();
                return;
            } else if (this.itemUrl.contains(",")) {
                this.playlist = new ArrayList();
                // Each comma-separated part becomes one playlist entry, and playback counts as
                // continuous only when there are at least two.
                Collections.addAll(this.playlist, this.itemUrl.split(","));
                this.continuous = this.playlist.size() > 1;
            }
        }
        try {
            // Playback starts at index 0 of the playlist or plays itemUrl directly; reset on the
            // controls follows each playVideo, both here and when advancing.
            String videoId = this.continuous ? (String) this.playlist.get(this.currentIndex) : this.itemUrl;
            this.youtubeView = findViewById(R.id.youtubeIframe);
            this.playerController = new PlaybackControls(this, this.youtubeView);
            this.youtubeView.playVideo(videoId);
            this.playerController.reset();
            this.youtubeView.addPlayerListener(new PlayerListener() {
                @Override
                public void onStateChanged(PlayerState state, long time, float current, float total, PlayerInfo info) {
                    View view = YouTubeBmTvActivity.this.findViewById(R.id.paused_label);
                    switch (state) {
                        case ENDED:
                            // in a playlist, move on to the next entry instead of closing
                            if (continuous && youtubeView != null) {
                                try {
                                    pendingPosition = 0;
                                    currentIndex++;
                                    // Past the last entry, or on any error while advancing,
                                    // control falls through to finish().
                                    if (currentIndex < playlist.size()) {
                                        youtubeView.playVideo((String) playlist.get(currentIndex));
                                        playerController.reset();
                                        return;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            YouTubeBmTvActivity.this.finish();
                            break;
                        case PLAYING:
                            // The view is hidden while playing and shown again on pause.
                            if (view != null && view.getVisibility() == View.VISIBLE) {
                                view.setVisibility(View.INVISIBLE);
                            }
                            break;
                        case PAUSED:
                            if (view != null && view.getVisibility() != View.VISIBLE) {
                                view.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onInfoChanged(PlayerInfo info) {
                }

                @Override
                public void onError(int error) {
                }
            });
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The controls are released before the player view they were built around is closed.
        if (this.playerController != null) {
            this.playerController.release();
        }
        if (this.youtubeView != null) {
            this.youtubeView.closePlayer();
        }
        super.onDestroy();
    }

    /**
     * Back always finishes; D-pad down shows or hides the controls, left and right seek backward
     * and forward, and Enter toggles play and pause. Keys that are not consumed go to the default
     * handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The play and pause keys are consumed only when isPlaying() gives the matching value.
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (this.playerController != null) {
                    this.playerController.toggleVisibility();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (this.playerController != null) {
                    this.playerController.fastSeek(-1);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (this.playerController != null) {
                    this.playerController.fastSeek(1);
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                if (this.youtubeView != null) {
                    this.youtubeView.playPause();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (this.youtubeView != null && !this.youtubeView.isPlaying()) {
                    this.youtubeView.start();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (this.youtubeView != null && this.youtubeView.isPlaying()) {
                    this.youtubeView.pause();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
