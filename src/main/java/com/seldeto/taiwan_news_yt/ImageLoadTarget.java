package com.seldeto.taiwan_news_yt;

import H1.c_2;
import I1.b_2;

import android.graphics.drawable.Drawable;

/**
 * Receives the large image loaded by ItemClickHandler and shows the item dialog with it.
 */
class ImageLoadTarget extends c_2 {

    final ItemClickHandler handler;

    ImageLoadTarget(ItemClickHandler handler) { this.handler = handler; }

    @Override
    public void h(Drawable placeholder) { }

    @Override
    public void e(Object resource, b_2 transition) {
        // The resource must be a Drawable. The dialog uses the handler's position and video at
        // load time.
        applyDrawable((Drawable) resource, transition);
    }

    public void applyDrawable(Drawable drawable, b_2 transition) {
        handler.adapter.showItemDialog(handler.adapter.inflater.getContext(), drawable, handler.position, handler.video);
    }
}
