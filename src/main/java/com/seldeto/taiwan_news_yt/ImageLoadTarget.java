/*
 * Glide target that opens the adapter's item dialog once a large image finishes loading. It passes
 * the loaded drawable along with the position and video held by the ItemClickHandler that started
 * the load.
 */
package com.seldeto.taiwan_news_yt;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import android.graphics.drawable.Drawable;

class ImageLoadTarget extends CustomTarget<Drawable> {

    final ItemClickHandler handler;

    ImageLoadTarget(ItemClickHandler handler) { this.handler = handler; }

    /**
     * Nothing from the loaded image is kept here, so there is nothing to release when Glide clears
     * the load.
     */
    @Override
    public void onLoadCleared(Drawable placeholder) { }

    @Override
    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
        // The dialog uses the handler's position and video at load time.
        applyDrawable(resource, transition);
    }

    /**
     * The transition is ignored. The drawable is shown as is in the dialog, which showItemDialog
     * builds and guards against a second open.
     */
    public void applyDrawable(Drawable drawable, Transition<? super Drawable> transition) {
        handler.adapter.showItemDialog(handler.adapter.inflater.getContext(), drawable, handler.position, handler.video);
    }
}
