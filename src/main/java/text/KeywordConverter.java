/*
 * Converts a typed keyword to simplified Chinese with opencc4j and returns null for null; the
 * constructor ignores its context.
 */
package text;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhTwConverterUtil;

/**
 * Turns the keyword a user typed into simplified Chinese, the script the VOD sites index.
 */
public class KeywordConverter {

    public KeywordConverter(Context context) {
    }

    public String convert(String keyword) {
        return keyword == null ? null : ZhTwConverterUtil.toSimple(keyword);
    }
}
