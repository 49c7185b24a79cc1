// Stand-in for ExoMedia's com.devbrackets.android.exomedia.listener.OnCompletionListener (the library
// is not served here).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
