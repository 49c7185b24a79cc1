// Stand-in for the video info of the youtubetv library (not served here), under the package name the
// app imports: what the IFrame player reports about the playing video.
package model;

/**
 * Immutable; the duration is as first reported, which can still be 0.
 */
public class PlayerInfo {
    private final String videoId;
    private final String title;
    private final String author;
    private final float duration;

    public PlayerInfo(String videoId, String title, String author, float duration) {
        this.videoId = videoId;
        this.title = title;
        this.author = author;
        this.duration = duration;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public float getDuration() {
        return duration;
    }
}
