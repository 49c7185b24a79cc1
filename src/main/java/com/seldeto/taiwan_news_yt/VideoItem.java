/*
 * Holds one list entry as plain public fields, filled by many source-specific setters, several of
 * which write the same field. All thumbnail setters write thumbnailUrl, both date setters write
 * date, and setStatus overwrites title and titleKey. The getters read those fields back under
 * other names, so a caller can ask for a video id, genre or country without knowing which source
 * set it. parent is serialized together with the item, while thumbnail is not and is null after a
 * restore.
 */
package com.seldeto.taiwan_news_yt;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One entry of a list: a YouTube or Dailymotion video, an RSS item or a VOD title. Feeds are
 * cached with Java serialization, so the bitmap is transient.
 */
public class VideoItem implements Serializable {
    public String id;
    public String title;
    /**
     * Kept equal to title by setTitle; writing title directly leaves it unchanged.
     */
    public String titleKey;
    public String description;
    /** publishedAt / updated_time / pubDate as the source gives it. */
    public String date;
    public String thumbnailUrl;
    public String largeImageUrl;
    public String backgroundUrl;
    public String link;
    public String durationText;
    public String year;
    /** "area,actors" of a VOD title. */
    public String actor;
    public String category;
    public String channelTitle;
    /** The list the item was loaded from, for playlist sources. */
    public String channelId;
    public VideoItem parent;
    public transient Bitmap thumbnail;
    public boolean expanded;
    /**
     * Set only through setPlayUrls, while sourceKey is set only by the five-argument constructor.
     */
    private String sources;
    private String sourceKey;

    public VideoItem() {
    }

    /** sourceKey is the bracket list of site keys, e.g. ['kb#12','yj#7']. */
    public VideoItem(String date, String title, String description, String link, String sourceKey) {
        this.date = date;
        // Goes through setTitle so that titleKey starts equal to the title.
        setTitle(title);
        this.description = description;
        this.link = link;
        this.sourceKey = sourceKey;
    }

    /**
     * setId and setFolderId share the id field, so a folder id and a video id cannot both be held.
     */
    public void setId(String id) { this.id = id; }
    public void setFolderId(String id) { this.id = id; }
    public String getId() { return id; }
    public String getVideoId() { return id; }

    public void setTitle(String title) {
        this.title = title;
        this.titleKey = title;
    }
    public String getTitle() { return title; }
    public String getAltName() { return channelTitle; }
    public String getSubtitle() { return year; }

    /** "BLOCKED" marks a video that cannot be played in this country. */
    public void setStatus(String status) { setTitle(status); }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return description; }

    public void setPublishedAt(String date) { this.date = date; }
    public void setUpdatedTime(String date) { this.date = date; }

    public void setThumbnailUrl(String url) { this.thumbnailUrl = url; }
    public void setSmallThumbnail(String url) { this.thumbnailUrl = url; }
    public void setPicUrl(String url) { this.thumbnailUrl = url; }
    public void setLogo(String url) { this.thumbnailUrl = url; }
    public void setImageUrl(String url) { this.thumbnailUrl = url; }
    public void setMaxResThumbnailUrl(String url) { this.largeImageUrl = url; }
    public void setLargeThumbnail(String url) { this.largeImageUrl = url; }

    public void setLink(String link) { this.link = link; }
    public String getLink() { return link; }
    /**
     * An empty string counts as no link here.
     */
    public boolean hasLink() { return link != null && link.length() > 0; }

    /**
     * Any non-empty id counts as a video, whichever setter stored it, and getVideoUrl builds its
     * watch address from that same id.
     */
    public boolean isVideo() { return id != null && id.length() > 0; }
    public boolean hasVideoUrl() { return isVideo(); }
    public String getVideoUrl() { return "https://www.youtube.com/watch?v=" + id; }
    public String getListId() { return channelId; }
    public String getLaunchExtra() { return title; }

    public void setDuration(String duration) { this.durationText = duration; }
    public String getDuration() { return durationText; }

    public void setCategory(String category) { this.category = category; }
    public String getGenre() { return category; }
    public void setChannelTitle(String channelTitle) { this.channelTitle = channelTitle; }
    public void setChannelId(String channelId) { this.channelId = channelId; }

    public void setYear(String year) { this.year = year; }
    /**
     * Replaces the whole actor value, and getCountry returns it unsplit.
     */
    public void setArea(String area) { this.actor = area; }
    public String getCountry() { return actor; }

    /** The "$$$"-joined episode lists, each "site#id" followed by "label$url.m3u8#...". */
    public void setPlayUrls(String sources) { this.sources = sources; }
    public String getSources() { return sources; }
    public String getSourceKey() { return sourceKey; }

    /** A VOD title whose page must be read first has a link; the others play from their key. */
    public boolean isDirect() { return link == null; }
}
