// Stand-in for a youtubetv library listener (not served here): a tap on the player, with the position
// in seconds at that moment.
package listener;

/**
 * The seconds are the last reported or sought position, not a fresh reading.
 */
public interface OnClickProgressListener {
    void onClick(float seconds);
}
