/*
 * Turns RSS XML, fed by a SAX parser, into VideoItems and records a channel title and image URL.
 * startElement sets a state and starts a fresh buffer for title, link, description, category and
 * pubDate. characters appends text while in one of those states, and endElement stores the text on
 * the current item. With addToGlobal, every item element starts a new VideoItem that is added to
 * the current tab when it closes. Without it, the one VideoItem from startDocument is overwritten
 * by each element.
 */
package com.seldeto.taiwan_news_yt;

import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    int depth = 0;

    // XML parsing states
    final int STATE_IDLE = 0;
    final int STATE_TITLE = 1;
    final int STATE_LINK = 2;
    final int STATE_DESCRIPTION = 3;
    final int STATE_CATEGORY = 4;
    final int STATE_PUB_DATE = 5;
    final int STATE_IMAGE_URL = 6;

    // XML parsing variables
    int state = STATE_IDLE;
    boolean inItem = false;
    boolean inImage = false;
    /**
     * Created in startDocument, so titles and links read before any item element are also stored
     * on it.
     */
    VideoItem item;
    StringBuffer buffer = null;
    String channelTitle = null;
    /**
     * Filled only from the url text inside the channel's image element. The channel's own link
     * element goes to item.setLink.
     */
    String channelLink = null;
    boolean addToGlobal;

    public String getChannelTitle() {
        return channelTitle;
    }
    public String getChannelLink() { return channelLink; }

    RssHandler(boolean addToGlobal) {
        super();
        this.addToGlobal = addToGlobal;
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // Text may arrive in several chunks, so the buffered states and the image URL append.
        // The image URL returns to idle at its closing tag.
        switch (state) {
            case STATE_TITLE:
            case STATE_LINK:
            case STATE_DESCRIPTION:
            case STATE_CATEGORY:
            case STATE_PUB_DATE:
                buffer.append(String.valueOf(ch, start, length));
                break;
            case STATE_IMAGE_URL:
                channelLink = (channelLink == null ? "" : channelLink) + String.valueOf(ch, start, length);
                break;
        }
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        depth--;
        // item and image are checked first, and any other closing tag while in the image URL state
        // returns to idle.
        if (localName.equals("item")) {
            if (addToGlobal) {
                DataStore.getCurrentTab().items.add(item);
            }
            inItem = false;
        } else if (localName.equals("image")) {
            inImage = false;
        } else if (state == STATE_IMAGE_URL) {
            state = STATE_IDLE;
        } else if (qName.equals("title")) {
            item.setTitle(buffer.toString());
            state = STATE_IDLE;
            // The first title closed outside an item becomes the channel title.
            if (!inItem && channelTitle == null) {
                channelTitle = item.title;
            }
        } else if (qName.equals("description")) {
            String description = buffer.toString();
            item.setDescription(Html.fromHtml(description).toString());
            state = STATE_IDLE;
            if (item.thumbnailUrl == null && description.contains("<img") &&
                    description.contains("src=")) {
                // Newlines, tabs and double spaces are replaced first, because "." in these
                // patterns does not match a line break. Example: <img src="pic.jpg" alt="x"> loses
                // everything up to src=" and is then cut at the first quote, leaving pic.jpg.
                description = description.replaceAll("(\n|\t|  )", " ");
                String prefixRegex;
                if (description.contains("img src=")) {
                    prefixRegex = "^.*img src=[\"']?";
                } else {
                    // Used when attributes come before src. Example: <img class="c" src='pic.jpg'>
                    // becomes class="c" src='pic.jpg'>, and then pic.jpg.
                    description = description.replaceAll("^.*<img ", "");
                    prefixRegex = "^.* src=[\"']?";
                }
                String thumbnailUrl = description.replaceAll(prefixRegex, "");
                thumbnailUrl = thumbnailUrl.replaceAll("[\"' ].*$", "").trim();
                if (thumbnailUrl.length() > 0) {
                    item.setSmallThumbnail(thumbnailUrl);
                }
            }
        } else if (qName.equals("link")) {
            item.setLink(buffer.toString());
            state = STATE_IDLE;
        } else if (localName.equals("category")) {
            item.setCategory(buffer.toString());
            state = STATE_IDLE;
        } else if (localName.equals("pubDate")) {
            item.setUpdatedTime(buffer.toString());
            state = STATE_IDLE;
        }
    }

    @Override
    public void startDocument() {
        item = new VideoItem();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        depth++;

        if (localName.equals("channel")) {
            state = STATE_IDLE;
        } else if (localName.equals("image")) {
            // The image element takes the title read so far as the channel title.
            channelTitle = item.title;
            inImage = true;
            state = STATE_IDLE;
        } else if (inImage && localName.equals("url") && !inItem) {
            state = STATE_IMAGE_URL;
        } else if (localName.equals("item")){
            if (addToGlobal) {
                item = new VideoItem();
            }
            inItem = true;

        } else if (inItem && qName.startsWith("media:") && localName.equals("thumbnail")) {
            String url = attributes.getValue("url");
            item.setSmallThumbnail(url);
            state = STATE_IDLE;
        } else if (inItem && qName.startsWith("media:")
                && (localName.equals("enclosure") || localName.equals("content")) && inItem) {
            String type = attributes.getValue("type");
            if (type != null && type.contains("image")) {
                String url = attributes.getValue("url");
                item.setSmallThumbnail(url);
            } else if (type != null && type.contains("video") && !item.hasVideoUrl()) {
                String url = attributes.getValue("url");
                item.setLink(url);
            }

            state = STATE_IDLE;
        } else if (inItem && qName.equals("enclosure")) {
            String type = attributes.getValue("type");
            // An enclosure with no type is treated as an image.
            if (type == null || type.contains("image")) {
                String url = attributes.getValue("url");
                item.setSmallThumbnail(url);
            } else if (type.contains("video") && !item.hasVideoUrl()) {
                String url = attributes.getValue("url");
                item.setLink(url);
            }
            state = STATE_IDLE;
        } else if (qName.equals("title")) {
            state = STATE_TITLE;
            buffer = new StringBuffer();
        } else if (qName.equals("description")) {
            state = STATE_DESCRIPTION;
            buffer = new StringBuffer();
        } else if (qName.equals("link")) {
            state = STATE_LINK;
            buffer = new StringBuffer();
        } else if (localName.equals("category")) {
            state = STATE_CATEGORY;
            buffer = new StringBuffer();
        } else if (localName.equals("pubDate")) {
            state = STATE_PUB_DATE;
            buffer = new StringBuffer();
        } else {
            state = STATE_IDLE;
        }
    }
}
