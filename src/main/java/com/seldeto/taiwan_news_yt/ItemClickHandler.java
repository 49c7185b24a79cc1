/*
 * Handles a tap on a list row. It reads the row position from the tapped view's TAG_POSIT tag,
 * looks up the item in the adapter, and then does one of four things: plays it, shows the item
 * dialog, hands it to WebSearch, or opens its link in the in-app web activity. The choice depends
 * on the adapter's source type and the saved play method. The adapter shares one instance across
 * its rows, so position and video always hold the last tapped item, and ImageLoadTarget reads them
 * when a large image arrives.
 */
package com.seldeto.taiwan_news_yt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.bumptech.glide.Glide;

import app.source.WebSearch;

class ItemClickHandler implements View.OnClickListener {

    final NewsListAdapter adapter;
    int       position;
    VideoItem video;

    ItemClickHandler(NewsListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        try {
            // If the tag is missing or not an Integer, the exception is swallowed and position and
            // video keep their values from the previous tap.
            position = (Integer) view.getTag(R.id.TAG_POSIT);
            video    = adapter.getItemAt(position);
        } catch (Exception e) { }

        // While the item dialog or channel editor is showing, further taps do nothing, so the
        // shared dialog field is never replaced by a second dialog.
        if (adapter.dialog != null && adapter.dialog.isShowing()) return;
        if (video == null || !DataStore.isNetworkConnected(adapter.inflater.getContext())) return;

        // YouTube or DailyMotion
        if (adapter.sourceType == ChannelItem.ListType.eYoutube
                || adapter.sourceType == ChannelItem.ListType.eYtListItems
                || adapter.sourceType == ChannelItem.ListType.eYtSearch
                || adapter.sourceType == ChannelItem.ListType.eDMSearch
                || adapter.sourceType == ChannelItem.ListType.eYtVideos
                || adapter.sourceType == ChannelItem.ListType.eLive
                || adapter.sourceType == ChannelItem.ListType.eDailymotion) {

            SharedPreferences prefs = AppUtils.getAppPreferences(adapter.inflater.getContext());
            int playMethod = prefs.getInt("play_method_int", 0);

            // The dialog path needs three things: actions not hidden, play_method_int equal to 1,
            // and a source that is not live. Every other case on the video sources plays at once
            // through playVideo.
            if (adapter.showActions && playMethod == 1
                    && adapter.sourceType != ChannelItem.ListType.eLive) {
                if (video.largeImageUrl != null) {
                    Glide.with(adapter.inflater.getContext())
                            .load(video.largeImageUrl)
                            .placeholder(new BitmapDrawable(adapter.inflater.getContext().getResources(), adapter.placeholderBitmap))
                            .into(new ImageLoadTarget(this));
                } else {
                    BitmapDrawable drawable = null;
                    // The shared placeholder bitmap is compared by identity and skipped, so an
                    // item without a real picture opens the dialog with a null drawable.
                    if (video.thumbnail != null && video.thumbnail != adapter.placeholderBitmap) {
                        // The thumbnail is scaled to three times the row width, keeping its aspect
                        // ratio. For a 120x90 thumbnail and width 70, the new size is 210 wide and
                        // 90*210/120 = 157 high (integer division).
                        int newHeight = (video.thumbnail.getHeight() * adapter.thumbnailWidth * 3) / video.thumbnail.getWidth();
                        Bitmap scaled = Bitmap.createScaledBitmap(video.thumbnail, adapter.thumbnailWidth * 3, newHeight, false);
                        drawable      = new BitmapDrawable(adapter.inflater.getContext().getResources(), scaled);
                    }
                    adapter.showItemDialog(adapter.inflater.getContext(), drawable, position, video);
                }
            } else {
                adapter.playVideo(video, position);
            }

        } else if (adapter.sourceType == ChannelItem.ListType.eWebSearch) {
            (new WebSearch(adapter.inflater.getContext())).playItem(video);
        } else if (video.hasLink()) {
            // Sources that are neither video nor web search open the item's link in the in-app web
            // page activity. Items without a link are ignored.
            Intent webIntent = new Intent(adapter.inflater.getContext(), to_web_activity.class);
            webIntent.putExtra("url", video.getLink());
            adapter.inflater.getContext().startActivity(webIntent);
        }
    }
}
