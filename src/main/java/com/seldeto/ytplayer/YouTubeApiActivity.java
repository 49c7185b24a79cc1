/*
 * Plays one YouTube video or a playlist full screen in a YouTubePlayerView and maps remote and
 * keyboard keys to player actions. onCreate reads the "conti", "ItemUrl", "ItemListId" and
 * "ItemIdx" extras to choose single or playlist mode, then initializes the view with
 * PlayerListener, whose onReady starts playback. The listener writes player state, position,
 * duration and the current id into fields that onKeyDown reads for play, pause and seeking. On a
 * player error the video is handed to an ACTION_VIEW handler and this screen closes when that
 * returns; if no handler starts, it closes after 3 seconds. A handler-driven controlsShown flag is
 * cleared 2.5 seconds after each PLAYING state once keys have been used.
 */
package com.seldeto.ytplayer;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class YouTubeApiActivity extends AppCompatActivity {
    /**
     * Companion has only a private constructor and no members, so this shared instance carries no
     * state.
     */
    public static final Companion Companion = new Companion();

    /* Set once the player has been driven with the remote/keyboard keys. */
    public static boolean keyControlUsed = false;

    /**
     * In single mode this holds the requested id; in playlist mode onVideoId replaces it with each
     * id the player reports, and openInYouTubeApp builds its watch URL from it.
     */
    private String videoId;

    /**
     * Passed to loadVideo as the start offset in seconds; nothing in this class assigns it, so it
     * keeps its default of 0.
     */
    private int startSeconds;

    /**
     * Null until onReady runs, and every key branch checks it before use.
     */
    private YouTubePlayer player;

    /**
     * This stays 0 until onVideoDuration reports a value, and the seek keys do nothing until then.
     */
    private float duration;

    /**
     * Updated by onCurrentSecond and used as the base of each left or right seek.
     */
    private float currentSecond;

    /**
     * Starts as UNKNOWN, so the center and play-pause keys call play before the first state report
     * arrives.
     */
    private PlayerConstants.PlayerState playerState = PlayerConstants.PlayerState.UNKNOWN;

    /**
     * Message 0 on this handler is the delayed auto-hide that onHideMessage handles.
     */
    private final Handler hideHandler;

    /**
     * Set only by showControls while keyControlUsed is true; cleared by the hide message, by
     * DPAD_DOWN, or by onReady.
     */
    private boolean controlsShown;

    /**
     * Filled only when "ItemUrl" holds a comma-separated list; it stays empty for a single id and
     * in "conti" mode.
     */
    private final List videoIds = new ArrayList();

    private final PlayerListener playerListener = new PlayerListener();

    /**
     * Read from "ItemIdx" with default 0 and used only by onReady's playVideoAt in playlist mode.
     */
    private int itemIndex;

    /**
     * Starts from the "conti" extra and is recomputed in onCreate from the id count and the
     * presence of "ItemListId".
     */
    private boolean isPlaylist;

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * An inner class, so each callback writes straight into the activity's fields; onReady must
     * come first, because the key handlers do nothing until it stores the player.
     */
    private final class PlayerListener extends AbstractYouTubePlayerListener {
        /**
         * Used by the delayed runnable in onError to close the activity once the 3-second wait is
         * over.
         */
        private void finishActivity(YouTubeApiActivity activity) {
            activity.finish();
        }

        @Override
        public void onReady(YouTubePlayer youTubePlayer) {
            YouTubeApiActivity.this.player = youTubePlayer;
            // keyControlUsed is static, so it can already be true from an earlier instance of this
            // activity; in that case the flag starts cleared.
            if (YouTubeApiActivity.keyControlUsed) {
                YouTubeApiActivity.this.controlsShown = false;
            }
            // An exception here is printed and swallowed, which leaves the activity open with
            // nothing playing.
            try {
                if (YouTubeApiActivity.this.isPlaylist) {
                    // The list itself was passed in the iframe options in onCreate, so only the
                    // start index is needed here.
                    YouTubeApiActivity.this.player.playVideoAt(YouTubeApiActivity.this.itemIndex);
                } else {
                    YouTubeApiActivity.this.player.loadVideo(YouTubeApiActivity.this.videoId, YouTubeApiActivity.this.startSeconds);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onVideoId(YouTubePlayer youTubePlayer, String videoId) {
            // Single mode already holds the requested id; playlist mode tracks the item now
            // playing, so openInYouTubeApp opens that item.
            if (YouTubeApiActivity.this.isPlaylist) {
                YouTubeApiActivity.this.videoId = videoId;
            }
        }

        @Override
        public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
            // Stored before the switch, so the key handlers also see states that the switch
            // ignores, such as BUFFERING.
            YouTubeApiActivity.this.playerState = state;
            switch (state) {
                case ENDED:
                    // A single video closes the screen when it ends; a playlist stays open so the
                    // player can move to the next item.
                    if (!YouTubeApiActivity.this.isPlaylist) {
                        YouTubeApiActivity.this.finish();
                    }
                    return;
                case PLAYING:
                    // PLAYING arms the 2.5-second hide timer, while PAUSED and UNSTARTED cancel
                    // any pending timer, so the flag stays set; both only act once keys have been
                    // used.
                    YouTubeApiActivity.this.showControls(true);
                    return;
                case PAUSED:
                case UNSTARTED:
                    YouTubeApiActivity.this.showControls(false);
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
            // openInYouTubeApp returns false when the intent cannot be started, and only then is
            // the delayed finish scheduled.
            if (YouTubeApiActivity.this.openInYouTubeApp()) {
                return;
            }
            Handler handler = new Handler();
            final YouTubeApiActivity activity = YouTubeApiActivity.this;
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    finishActivity(activity);
                }
            }, 3000L);
        }

        @Override
        public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
            YouTubeApiActivity.this.currentSecond = second;
        }

        @Override
        public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
            // Feeds the seek step in onKeyDown; a duration of 0 keeps both seek keys inactive.
            YouTubeApiActivity.this.duration = duration;
        }
    }

    public YouTubeApiActivity() {
        // Handler(Callback) binds to the looper of the thread that constructs the activity, and
        // onHideMessage runs on that thread.
        this.hideHandler = new Handler(new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                return YouTubeApiActivity.onHideMessage(YouTubeApiActivity.this, message);
            }
        });
    }

    /**
     * Handles the delayed message 0 by clearing controlsShown; returning true marks the message as
     * handled, and any exception is swallowed.
     */
    private static boolean onHideMessage(YouTubeApiActivity activity, Message msg) {
        try {
            if (activity.controlsShown && activity.player != null) {
                PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNKNOWN;
            }
            activity.controlsShown = false;
        } catch (Exception unused) {
        }
        return true;
    }

    /**
     * Returns true only when startActivityForResult ran without throwing; request code 3961 links
     * the result to onActivityResult, which then closes this screen.
     */
    private final boolean openInYouTubeApp() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            String id = this.videoId;
            // In "conti" mode videoIds stays empty, so if onVideoId has not yet stored an id,
            // get(0) throws. The catch then returns false, and the caller finishes after a delay
            // instead.
            if (id == null) {
                id = (String) this.videoIds.get(0);
            }
            intent.setData(Uri.parse("https://www.youtube.com/watch?v=" + id)).putExtra("finish_on_ended", true);
            // If no activity can handle the intent, the ActivityNotFoundException is caught below
            // and false is returned.
            startActivityForResult(intent, 3961);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 3961 matches openInYouTubeApp, so coming back from the external player closes this
        // screen whatever the result code.
        if (requestCode != 3961) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The player view fills its parent in landscape and wraps its content in portrait.
        int orientation = configuration.orientation;
        // Orientations other than landscape and portrait leave the view unchanged.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            YouTubePlayerView youTubePlayerView = findViewById(R.id.youtubePlayerView);
            if (youTubePlayerView != null) {
                youTubePlayerView.matchParent();
                return;
            }
            return;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            YouTubePlayerView youTubePlayerView = findViewById(R.id.youtubePlayerView);
            if (youTubePlayerView != null) {
                youTubePlayerView.wrapContent();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must run before setContentView, or Android throws an
            // AndroidRuntimeException.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            setContentView(R.layout.activity_youtubeapi);
            // API 30 and later hide the status bars through the insets controller; older versions
            // use FLAG_FULLSCREEN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsetsController insetsController = getWindow().getInsetsController();
                if (insetsController != null) {
                    insetsController.hide(WindowInsets.Type.statusBars());
                }
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } catch (Exception unused) {
            // finish() only schedules the close, so the intent parsing below still runs after a
            // failed setup.
            finish();
        } catch (NoClassDefFoundError unused2) {
            finish();
        }
        // With "conti" set, "ItemUrl" is not read here and videoIds stays empty.
        this.isPlaylist = getIntent().getBooleanExtra("conti", false);
        if (!this.isPlaylist) {
            this.videoId = getIntent().getStringExtra("ItemUrl");
            if (this.videoId == null) {
                finish();
                return;
            }
            if (StringsKt.contains(this.videoId, ",", false)) {
                // Regex.split with limit 0 keeps trailing empty strings, so "a,b," splits into
                // ["a","b",""], which the next block trims.
                List parts = new Regex(",").split(this.videoId, 0);
                List trimmedParts;
                // Drop trailing empty entries from the split result
                trim: {
                    // Walks backward to the last non-empty entry; nextIndex()+1 is how many to
                    // keep. For ["a","b",""], previous gives "" and then "b" at index 1, so
                    // nextIndex is 1 and take keeps 2. An input of "," splits into ["",""] and
                    // trims to an empty list.
                    if (!parts.isEmpty()) {
                        ListIterator listIterator = parts.listIterator(parts.size());
                        while (listIterator.hasPrevious()) {
                            if (((String) listIterator.previous()).length() != 0) {
                                trimmedParts = CollectionsKt.take(parts, listIterator.nextIndex() + 1);
                                break trim;
                            }
                        }
                    }
                    trimmedParts = CollectionsKt.emptyList();
                }
                // Empty entries in the middle are kept, so "a,,b" gives three ids.
                Collections.addAll(this.videoIds, (String[]) trimmedParts.toArray(new String[0]));
                // A list with one entry leaves isPlaylist false, and that video plays alone.
                // videoIds is read by openInYouTubeApp and, without a list id, for the video to
                // play, while the playlist player uses the ItemIdx and ItemListId extras.
                this.isPlaylist = this.videoIds.size() > 1;
                // A list that trims to one id, such as "vidA,", plays that id.
                if (this.videoIds.size() == 1) {
                    this.videoId = (String) this.videoIds.get(0);
                }
            }
        }
        // Without a list id there is no playlist to load, so the first video plays alone.
        if (this.isPlaylist && getIntent().getStringExtra("ItemListId") == null) {
            this.isPlaylist = false;
            // In "conti" mode videoIds is empty, so this falls back to "ItemUrl", which was not
            // read earlier on that path.
            this.videoId = this.videoIds.isEmpty() ? getIntent().getStringExtra("ItemUrl") : (String) this.videoIds.get(0);
        }
        try {
            // If the layout has no player view, the NullPointerException below is caught and the
            // activity finishes.
            YouTubePlayerView youTubePlayerView = findViewById(R.id.youtubePlayerView);
            if (this.isPlaylist) {
                this.itemIndex = getIntent().getIntExtra("ItemIdx", 0);
                String listId = getIntent().getStringExtra("ItemListId");
                // controls(1) turns on the iframe's own controls, and listType "playlist" with the
                // list id makes the player load the whole list.
                IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder().controls(1).listType("playlist").list(listId).build();
                youTubePlayerView.initialize(this.playerListener, playerOptions);
            } else {
                // Without options the player loads nothing, and onReady then calls loadVideo with
                // videoId.
                youTubePlayerView.initialize(this.playerListener);
            }
        } catch (Exception unused3) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the view stops the player; a failure while tearing down is ignored.
        super.onDestroy();
        try {
            YouTubePlayerView youTubePlayerView = findViewById(R.id.youtubePlayerView);
            if (youTubePlayerView != null) {
                youTubePlayerView.release();
            }
        } catch (Exception unused) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the screen and consumes the key, with or without a player.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Each branch in this chain returns true only when it acted on the player; anything else
        // falls through to super.onKeyDown at the end.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (keyCode != KeyEvent.KEYCODE_MEDIA_NEXT) {
                    if (keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
                            if (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                // Left/right seek by a thirtieth of the video duration
                                switch (keyCode) {
                                    // With a 300 s duration the step is 10 s, so from second 4 the
                                    // target is -6, clamped to 0. Before any duration is reported
                                    // the step is 0, so the key goes to super.
                                    case KeyEvent.KEYCODE_DPAD_LEFT:
                                        keyControlUsed = true;
                                        YouTubePlayer rewindPlayer = this.player;
                                        if (rewindPlayer != null) {
                                            try {
                                                float rewindStep = this.duration / 30;
                                                if (rewindStep > 0.0f) {
                                                    float rewindTarget = this.currentSecond - rewindStep;
                                                    if (!(rewindTarget > 0.0f)) {
                                                        rewindTarget = 0.0f;
                                                    }
                                                    rewindPlayer.seekTo(rewindTarget);
                                                    return true;
                                                }
                                            } catch (Exception unused) {
                                            }
                                        }
                                        break;
                                    // With a 300 s duration and the position at 295 s, the target
                                    // is 305, clamped to 300.
                                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                                        keyControlUsed = true;
                                        YouTubePlayer forwardPlayer = this.player;
                                        if (forwardPlayer != null) {
                                            try {
                                                float forwardStep = this.duration / 30;
                                                if (forwardStep > 0.0f) {
                                                    float forwardTarget = this.currentSecond + forwardStep;
                                                    float videoDuration = this.duration;
                                                    if (!(forwardTarget < videoDuration)) {
                                                        forwardTarget = videoDuration;
                                                    }
                                                    forwardPlayer.seekTo(forwardTarget);
                                                    return true;
                                                }
                                            } catch (Exception unused) {
                                            }
                                        }
                                        break;
                                    // KEYCODE_DPAD_CENTER and KEYCODE_MEDIA_PLAY_PAUSE (below)
                                    // treat every state other than PLAYING as "not playing" and
                                    // call play.
                                    case KeyEvent.KEYCODE_DPAD_CENTER:
                                        YouTubePlayer centerPlayer = this.player;
                                        if (centerPlayer != null) {
                                            keyControlUsed = true;
                                            if (this.playerState == PlayerConstants.PlayerState.PLAYING) {
                                                centerPlayer.pause();
                                            } else {
                                                centerPlayer.play();
                                            }
                                            return true;
                                        }
                                        break;
                                }
                            } else {
                                // Pause acts only from PLAYING; in any other state the key goes to
                                // super.
                                YouTubePlayer pausePlayer = this.player;
                                if (pausePlayer != null && this.playerState == PlayerConstants.PlayerState.PLAYING) {
                                    pausePlayer.pause();
                                    return true;
                                }
                            }
                        } else {
                            // Play acts only from PAUSED; from ENDED, UNSTARTED or BUFFERING the
                            // key goes to super.
                            YouTubePlayer playPlayer = this.player;
                            if (playPlayer != null && this.playerState == PlayerConstants.PlayerState.PAUSED) {
                                playPlayer.play();
                                return true;
                            }
                        }
                    } else {
                        // Previous and next are sent to the player whenever it exists, in single
                        // mode as well as playlist mode.
                        YouTubePlayer previousPlayer = this.player;
                        if (previousPlayer != null) {
                            previousPlayer.previousVideo();
                            return true;
                        }
                    }
                } else {
                    YouTubePlayer nextPlayer = this.player;
                    if (nextPlayer != null) {
                        nextPlayer.nextVideo();
                        return true;
                    }
                }
            } else {
                // Unlike the D-pad keys, this key does not set keyControlUsed, so using it alone
                // never arms the hide timer.
                YouTubePlayer togglePlayer = this.player;
                if (togglePlayer != null) {
                    if (this.playerState == PlayerConstants.PlayerState.PLAYING) {
                        togglePlayer.pause();
                    } else {
                        togglePlayer.play();
                    }
                    return true;
                }
            }
        } else {
            // DPAD_DOWN toggles the flag: when it is set, the pending hide is cancelled and the
            // flag cleared; when it is clear, showControls(true) sets it and arms the timer, which
            // works because keyControlUsed was just set and the player is non-null.
            if (this.player == null) {
                return super.onKeyDown(keyCode, event);
            }
            keyControlUsed = true;
            if (this.controlsShown) {
                this.hideHandler.removeMessages(0);
                this.controlsShown = false;
            } else {
                showControls(true);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Does nothing until keyControlUsed is true; each call cancels the pending hide message, so
     * autoHide true restarts the 2.5-second timer and false leaves the flag set with no timer.
     */
    private final void showControls(boolean autoHide) {
        try {
            if (keyControlUsed) {
                if (!this.controlsShown && this.player != null) {
                    this.controlsShown = true;
                }
                this.hideHandler.removeMessages(0);
                if (autoHide) {
                    this.hideHandler.sendEmptyMessageDelayed(0, 2500L);
                }
            }
        } catch (Exception unused) {
        }
    }
}
