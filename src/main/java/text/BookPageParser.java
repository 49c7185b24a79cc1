/*
 * Converts scraped text to traditional Chinese through opencc4j's Taiwan converter, using one
 * lazily created instance that all callers share.
 */
package text;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Turns the simplified Chinese of scraped titles and descriptions into the traditional script
 * ("f4") that the app shows.
 */
public class BookPageParser {
    private static BookPageParser instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance; the context
     * argument is never used.
     */
    public static synchronized BookPageParser getInstance(Context context) {
        if (instance == null) {
            instance = new BookPageParser();
        }
        return instance;
    }

    public String convert(String text) {
        // A null input returns null without reaching the converter.
        return text == null ? null : ZhTwConverterUtil.toTraditional(text);
    }
}
