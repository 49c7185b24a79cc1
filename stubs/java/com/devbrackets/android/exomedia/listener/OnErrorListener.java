// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnErrorListener (the library is
// not served here). Returning true marks the error handled.
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
