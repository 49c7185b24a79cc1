package com.seldeto.tv_player;

import androidx.fragment.app.Fragment;

/**
 * Base class for fragments that play video and can be paused and resumed by the host activity.
 */
abstract class BasePlayerFragment extends Fragment {

    /**
     * Both subclasses return false once their player view is gone.
     */
    abstract boolean isPlaying();
    abstract void hideProgress();
    abstract void pause();
    abstract void resume();
}
