// Stand-in for a youtubetv library listener (not served here): the loaded fraction (0..1) and the
// duration in seconds.
package listener;

/**
 * YoutubeTvView calls it every half second while playing and once at each other state change.
 */
public interface OnBufferingUpdateListener {
    void onBufferingUpdate(float percent, float duration);
}
