/*
 * Writes the message and stack trace at debug level under one fixed tag.
 */
package logging;

import android.util.Log;

/** Debug log of the app's caught errors. */
public class Logger {
    public static void d(Throwable error, String message) {
        Log.d("taiwan_news", message, error);
    }
}
