// Stand-in for the player listener of the youtubetv library (not served here), under the package name
// the app imports. YoutubeTvView calls it on the main thread.
package listener;

import model.PlayerInfo;
import model.PlayerState;

/**
 * The info given to onStateChanged can be null until onInfoChanged has come for the video.
 */
public interface PlayerListener {
    /**
     * time is when the change was reported (ms since the epoch); current and total are the
     * position and the duration in seconds.
     */
    void onStateChanged(PlayerState state, long time, float current, float total, PlayerInfo info);

    /**
     * The playing video's data arrived (once per video).
     */
    void onInfoChanged(PlayerInfo info);

    /**
     * The IFrame player's error code (2, 5, 100, 101 or 150).
     */
    void onError(int errorCode);
}
