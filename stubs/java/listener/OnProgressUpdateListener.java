// Stand-in for a youtubetv library listener (not served here): the playing position, in seconds.
package listener;

/**
 * Comes every half second while playing and at each other state change.
 */
public interface OnProgressUpdateListener {
    void onProgressUpdate(float seconds);
}
