// Stand-in for ExoMedia's com.devbrackets.android.exomedia.core.video.scale.ScaleType (the library is
// not served here). Only the scale modes; VideoView applies them.
package com.devbrackets.android.exomedia.core.video.scale;

public enum ScaleType {
    CENTER,
    CENTER_CROP,
    CENTER_INSIDE,
    FIT_CENTER,
    FIT_XY,
    NONE
}
