package com.seldeto.tv_player;

import androidx.fragment.app.Fragment;

/**
 * Base class for fragments that play video and can be paused and resumed by the host activity.
 */
abstract class BasePlayerFragment extends Fragment {

    /**
     * Both subclasses return false once their player view is gone.
     */
    boolean isPlaying() {
        return isPlayerPlaying();
    }

    void hideProgress() {
    }

    void pause() {
        pausePlayer();
    }

    void resume() {
        resumePlayer();
    }

    /**
     * Called by the host activity's media keys.
     */
    void pausePlayback() {
        pause();
    }

    void resumePlayback() {
        resume();
    }

    public void stopPlayback() {
        onStopPlayer();
    }

    /**
     * Returns true when the fragment handled Back itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * A fragment that drives its own player view (YoutubeFragment) overrides these.
     */
    boolean isPlayerPlaying() {
        return false;
    }

    public void onStopPlayer() {
        pause();
    }

    void pausePlayer() {
    }

    void resumePlayer() {
    }
}
