// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.VideoView (the library is not
// served here). It keeps ExoMedia's names for the members the app calls and hands playback on to an
// android.widget.VideoView (MediaPlayer) that fills this layout.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.controls.VideoControls;

import java.io.IOException;

public class VideoView extends RelativeLayout {
    private final SurfaceVideoView surfaceView;
    private VideoControls videoControls = null;
    private boolean measureBasedOnAspectRatio = true;
    private ScaleType scaleType = ScaleType.FIT_CENTER;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceVideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(surfaceView, params);
    }

    /**
     * Opens the media; the prepared listener tells when it can start.
     */
    public void setMedia(Uri uri) {
        surfaceView.setVideoURI(uri);
    }

    public boolean isPlaying() {
        return surfaceView.isPlaying();
    }

    public void start() {
        surfaceView.start();
    }

    public void pause() {
        surfaceView.pause();
    }

    public void stop() {
        surfaceView.stopPlayback();
    }

    /**
     * Frees the player; the view plays nothing more until new media is set.
     */
    public void release() {
        surfaceView.stopPlayback();
        surfaceView.setOnPreparedListener(null);
        surfaceView.setOnCompletionListener(null);
        surfaceView.setOnErrorListener(null);
    }

    /**
     * With false the video fills the view whatever its aspect ratio.
     */
    public void setMeasureBasedOnAspectRatioEnabled(boolean enabled) {
        measureBasedOnAspectRatio = enabled;
        surfaceView.requestLayout();
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        surfaceView.requestLayout();
    }

    /**
     * Lays the controls over the video; null removes them.
     */
    public void setVideoControls(VideoControls controls) {
        if (videoControls != null) {
            removeView(videoControls);
        }
        videoControls = controls;
        if (controls != null) {
            addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        surfaceView.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared());
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        surfaceView.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion());
    }

    /**
     * MediaPlayer's codes are handed on inside the exception. The error always counts as handled
     * here, so no framework dialog shows, as with ExoMedia.
     */
    public void setOnErrorListener(OnErrorListener listener) {
        surfaceView.setOnErrorListener(listener == null ? null : (MediaPlayer mp, int what, int extra) -> {
            listener.onError(new IOException("MediaPlayer error " + what + ", " + extra));
            return true;
        });
    }

    /**
     * Keeps the video's aspect ratio unless FIT_XY is set or aspect-based measuring is off; then it
     * takes the whole area its parent gives.
     */
    private class SurfaceVideoView extends android.widget.VideoView {
        SurfaceVideoView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Only FIT_XY is honoured here. CENTER_CROP, CENTER and the other modes are measured
            // as FIT_CENTER, unlike ExoMedia, which applies each scale type to the video.
            if (scaleType == ScaleType.FIT_XY || !measureBasedOnAspectRatio) {
                setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
