// Stand-in for ExoMedia's com.devbrackets.android.exomedia.ui.widget.controls.VideoControls (the
// library is not served here): a view laid over the video, as the stand-in VideoView attaches it.
package com.devbrackets.android.exomedia.ui.widget.controls;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Empty here, unlike ExoMedia's controls with their playback buttons.
 */
public abstract class VideoControls extends RelativeLayout {
    public VideoControls(Context context) {
        super(context);
    }
}
