/*
 * Keeps one feed's downloaded body text and its list of VideoItem entries, and persists both to a
 * file in AppUtils.cacheDir named from AppUtils.md5 of the cache key plus ".yt". save writes a
 * flag-prefixed stream (body flag, optional UTF body, items flag, count, then each item), and load
 * reads it back in exactly that order, so the two must change together. isFresh judges that same
 * file by its size and modification time. sortItems reorders the shared item list in place by date
 * or by title, according to the current sort mode.
 */
package com.seldeto.taiwan_news_yt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedCache
{
    /**
     * Chooses the comparator in sortItems; it starts as eDate, and eNone makes sortItems leave the
     * list untouched.
     */
    private ChannelItem.SortOrder sortMode;
    long lastUpdated = 0;
    private String body;
    String cacheKey;
    /**
     * Set true when load starts, and set back to false only when load reaches its end without an
     * exception.
     */
    boolean loading;
    /**
     * The caller's list itself, not a copy: sortItems reorders it and load clears and refills it,
     * so its owner sees every change.
     */
    public List items;

    ////////////////////////////////////////////////////////////////////////////////////////////
    FeedCache(String cacheKey, int maxSeconds, List items)
    {
        body = null;
        this.cacheKey = cacheKey;
        this.items = items;
        loading = false;
        sortMode = ChannelItem.SortOrder.eDate;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isFresh(int maxHours) {
        boolean result = false;
        try {
            // Must build the same name as save and load, or a fresh file would never be found.
            final String k = AppUtils.md5(cacheKey) + ".yt";
            File f = new File(AppUtils.cacheDir, k);
            // A file of 10 bytes or less counts as stale, whatever its age.
            if (f.exists() && f.isFile() && f.length() > 10)
            {
                long msCacheAge = System.currentTimeMillis() - f.lastModified();
                // The cast to long keeps the product from overflowing int for large hour counts;
                // for example, maxHours 2 gives a limit of 7,200,000 ms, so a file written 90
                // minutes ago is fresh.
                if (msCacheAge < ((long) maxHours * 60 * 60 * 1000))
                    result = true;
            }
        } catch (Exception e) {
            // Any failure while reading the file's attributes reports the cache as not fresh.
            result = false;
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public String getBody() {
        return body;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean hasBody()
    {
        return (body != null && body.length() > 0);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    void clearBody()
    {
        body = null;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    void setBody(String body) {
        this.body = body;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void setSortMode(ChannelItem.SortOrder sortMode) { this.sortMode = sortMode; }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private static int compareByTitle(Pattern p, VideoItem o1, VideoItem o2)
    {
        try
        {
            // Items without a title key sort after those with one, and two missing keys compare
            // equal.
            if((o1.titleKey == null) || (o2.titleKey == null)) {
                if(o2.titleKey != null)
                    return 1;
                if(o1.titleKey != null)
                    return -1;
                return 0;
            }

            // The pattern splits a title into its leading non-digit text and the digit run right
            // after it, so titles order by prefix first and then by number.
            Matcher mat1 = p.matcher(o1.titleKey);
            Matcher mat2 = p.matcher(o2.titleKey);
            if(mat1.find() && mat2.find())
            {
                // Prefixes are compared with all whitespace removed and case ignored, so "Part 2"
                // and "part  10" share the prefix "part" and fall through to the number check.
                int result = (mat1.group(1).replaceAll("\\s+", ""))
                        .compareToIgnoreCase(mat2.group(1).replaceAll("\\s+", ""));
                if(result != 0)
                    return result;
                // With equal prefixes, a title with no number sorts before one that has a number.
                if(mat1.group(2).isEmpty())
                {
                    if(mat2.group(2).isEmpty())
                    {
                        return 0;
                    }
                    else
                    {
                        return -1;
                    }
                }
                if(mat2.group(2).isEmpty())
                {
                    return 1;
                }
                try
                {
                    // The numeric difference puts 2 before 10, where a plain text comparison would
                    // put "10" first.
                    return Integer.parseInt(mat1.group(2)) - Integer.parseInt(mat2.group(2));
                }
                catch(Exception er)
                {
                    // When a digit run is too long for an int, the digits are compared as text
                    // instead.
                    return mat1.group(2).trim().compareTo(mat2.group(2).trim());
                }
            }
            if(!mat1.hitEnd() || !mat2.hitEnd()) {
                if(mat1.hitEnd())
                    return -1;
                return 1;
            }
        }
        catch (Exception ee)
        {
        }
        return 0;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    private static int compareByDate(boolean reverseSorting, SimpleDateFormat fmt,VideoItem o1, VideoItem o2)
    {
        try
        {
            // When both dates are present and reverseSorting is set, the strings are parsed with
            // fmt and the later date comes first; an unparseable date makes the pair equal.
            if ((o1.date != null) && (o2.date != null)) {
                if (reverseSorting) {
                    try {
                        final Date date1 = fmt.parse(o1.date);
                        final Date date2 = fmt.parse(o2.date);
                        return date2.compareTo(date1);
                    } catch (final ParseException e) {
                        return 0;
                    }
                }
                // Without reverseSorting, the raw date strings are compared case-insensitively in
                // descending order, as text rather than as dates.
                return o2.date.compareToIgnoreCase(o1.date);
            }

            // Items with a date go before items without one.
            if (o1.date != null) {
                return -1;
            }

            if (o2.date != null) {
                return 1;
            }
            return 0;
        }
        catch (Exception e2)
        {
            // Any other failure treats the pair as equal, so Collections.sort can carry on.
            return 0;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////
    public void sortItems(boolean reverseSorting)
    {
        if(sortMode == ChannelItem.SortOrder.eNone)
            return;
        // Feed dates name days and months in English, whatever the device language.
        final SimpleDateFormat in = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        // eDate sorts by date, and every other mode that reaches here sorts by title; the
        // formatter and the pattern are built once per call and reused by every comparison in that
        // sort.
        if(sortMode == ChannelItem.SortOrder.eDate)
            Collections.sort(items, (first, second) -> FeedCache.compareByDate(reverseSorting, in, (VideoItem)first, (VideoItem)second));
        else
        {
            final Pattern pat = Pattern.compile("(\\D*)(\\d*)");
            Collections.sort(items, (first, second) -> FeedCache.compareByTitle(pat, (VideoItem)first, (VideoItem)second));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public void save()
    {
        try
        {
            final String k = AppUtils.md5(cacheKey) + ".yt";
            File f = new File(AppUtils.cacheDir, k);
            try {
                FileOutputStream fout = new FileOutputStream(f);
                ObjectOutputStream os = new ObjectOutputStream(fout);
                // The leading boolean tells load whether a UTF body follows; writeUTF fails on
                // text longer than 65,535 encoded bytes, which sends control to the catch below.
                if (body != null) {
                    os.writeBoolean(true);
                    os.flush();
                    os.writeUTF(body);
                }
                else
                    os.writeBoolean(false);
                os.flush();
                // Items whose titleKey is "BLOCKED" are never written; if none are left, only a
                // false flag follows, and load then keeps whatever list it already holds.
                if(items.size() > 0) {
                    List list = new ArrayList();
                    for(Object ii : items) {
                        VideoItem i = (VideoItem)ii;
                        if(!"BLOCKED".equals(i.titleKey))
                            list.add(i);
                    }
                    if(list.size() > 0) {
                        os.writeBoolean(true);
                        os.flush();
                        os.writeInt(list.size());
                        os.flush();
                        for (Object ii: list) {
                            // Each item goes through Java serialization, so VideoItem must be
                            // Serializable or the write throws.
                            os.writeObject(ii);
                            os.flush();
                        }
                    }
                    else
                        os.writeBoolean(false);
                }
                else
                    os.writeBoolean(false);
                os.flush();
                os.close();
            }
            catch(Exception e){
                // A failed write removes the partial file, so isFresh and load never see it.
                f.delete();
            }
        }
        catch(Exception e){
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    public boolean load() {
        loading = true;
        try
        {
            final String k = AppUtils.md5(cacheKey) + ".yt";
            File f = new File(AppUtils.cacheDir, k);
            // A missing file is not an error: nothing changes, and load still returns true.
            if(f.exists()) {
                FileInputStream fout = new FileInputStream(f);
                ObjectInputStream os = new ObjectInputStream(fout);
                // Flags are read in the order save writes them; a false body flag leaves the
                // current body as it was.
                if (os.readBoolean()) {
                    body = os.readUTF();
                }
                if (os.readBoolean()) {
                    // The item list is cleared only when the file holds items, and is then
                    // refilled with the count that save wrote.
                    items.clear();
                    int len = os.readInt();
                    for(int i=0;i<len;i++) {
                        VideoItem video = (VideoItem)os.readObject();
                        items.add(video);
                    }
                }
                os.close();
            }
        }
        catch(Exception e) {
            // Any read or cast failure, including a file in a different layout, makes load return
            // false.
            return false;
        }
        loading = false;
        return true;
    }
}
