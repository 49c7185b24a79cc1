// Stand-in for the player state of the youtubetv library (not served here), under the package name
// the app imports: the IFrame player's states.
package model;

/**
 * UNKNOWN stands for any player code YoutubeTvView does not map.
 */
public enum PlayerState {
    UNKNOWN,
    UNSTARTED,
    ENDED,
    PLAYING,
    PAUSED,
    BUFFERING,
    VIDEO_CUED
}
