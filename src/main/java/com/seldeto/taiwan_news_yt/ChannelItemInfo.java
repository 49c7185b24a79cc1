/*
 * Extends a channel item with a publish time, subtitle and checked flag, starting hidden.
 */
package com.seldeto.taiwan_news_yt;

class ChannelItemInfo extends ChannelItem {

    String publishedAt, subtitle;
    boolean checked;

    ChannelItemInfo() {
        visible = false;
        shown = false;
        thumbnail = null;
        subtitle = null;
    }

}
