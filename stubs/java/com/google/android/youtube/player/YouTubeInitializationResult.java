// Stand-in for the YouTube Android Player API's
// com.google.android.youtube.player.YouTubeInitializationResult (not on Maven): why the player could
// not start, and a dialog that offers to get the YouTube app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
    SUCCESS,
    INTERNAL_ERROR,
    UNKNOWN_ERROR,
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED,
    SERVICE_INVALID,
    ERROR_CONNECTING_TO_SERVICE,
    CLIENT_LIBRARY_UPDATE_REQUIRED,
    NETWORK_ERROR,
    DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /**
     * Errors the user can mend by installing, updating or enabling the YouTube app.
     */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
    }

    /**
     * A dialog whose button opens the YouTube app's store page (or its settings when it is
     * disabled), for a result with the given request code.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        String message;
        String button;
        Intent intent;
        if (this == SERVICE_DISABLED) {
            message = "The YouTube app is disabled.";
            button = "Enable";
            intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + YOUTUBE_PACKAGE));
        } else {
            message = this == SERVICE_MISSING ? "The YouTube app is not installed." : "The YouTube app must be updated.";
            button = this == SERVICE_MISSING ? "Get YouTube" : "Update";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YOUTUBE_PACKAGE));
        }
        // The messages and buttons are fixed English texts here, while the Player API shows its
        // dialog in the device's language.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (isUserRecoverableError()) {
            builder.setPositiveButton(button, (dialog, which) -> {
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (ActivityNotFoundException ignored) {
                }
            });
        }
        return builder.create();
    }
}
