// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeIntents (not on
// Maven): intents that play a video in the YouTube app, and whether an installed app takes them.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {
    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    private YouTubeIntents() {
    }

    public static boolean canResolvePlayVideoIntent(Context context) {
        return canResolve(context, createPlayVideoIntent(context, ""));
    }

    /**
     * Any installed app that takes the intent counts here; the Player API also checks that the
     * YouTube app's version supports the options.
     */
    public static boolean canResolvePlayVideoIntentWithOptions(Context context) {
        return canResolve(context, createPlayVideoIntentWithOptions(context, "", false, false));
    }

    public static Intent createPlayVideoIntent(Context context, String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + videoId)).setPackage(YOUTUBE_PACKAGE);
    }

    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen, boolean finishOnEnd) {
        return createPlayVideoIntent(context, videoId)
                .putExtra("force_fullscreen", fullscreen)
                .putExtra("finish_on_endscreen", finishOnEnd);
    }

    private static boolean canResolve(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
