/*
 * Holds a bounded set of (link, Integer rank) pairs plus a rank, title and tag, persisted to a
 * per-source ".log" file in the app cache directory, with a companion "_lst" file holding a titled
 * list of items. load must run first: it sets the file, save does nothing until then, and
 * hasListFile, deleteFiles, saveList and loadList all build paths from it. addEntry and putEntry
 * rewrite the whole file through save after each accepted change. Reading and writing swallow
 * exceptions, so failures show only as unchanged state, a false result or a null title.
 */
package app.source;

import android.util.Pair;

import com.seldeto.taiwan_news_yt.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class StoredCache {
    private BoundedSet entries;
    private String title;
    private String tag;
    private int rank;
    private File file = null;

    /**
     * size goes to BoundedSet as its capacity; rank starts at 0, and title and tag start unset.
     */
    public StoredCache(int size) {
        entries = new BoundedSet(size);
        rank = 0;
        title = null;
        tag = null;
    }

    public void setTitle(String t) {
        title = t;
    }

    public void setRank(int r) {
        rank = r;
    }

    public void setTag(String t) {
        tag = t;
    }

    public void clear() {
        entries.reset();
    }

    /**
     * The list file is removed only when the main file existed; any exception, including one
     * raised before load has set the file, is ignored.
     */
    public void deleteFiles() {
        try {
            if (file.exists()) {
                file.delete();
                if (hasListFile()) {
                    new File(file.getAbsolutePath() + "_lst").delete();
                }
            }
        }
        catch (Exception e) {
        }
    }

    public String getTitle() {
        return title;
    }

    public int getRank() {
        return rank;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Returns the stored rank for link, or -1 when the link is absent; addEntry stores 0, so -1
     * tells a missing link from a newly added one.
     */
    public Integer getValue(String link) {
        Pair entry = findEntry(link);
        if (entry != null)
            return (Integer) entry.second;
        return -1;
    }

    /**
     * Linear scan comparing links with equals; an exception during the scan, such as a null link
     * in a pair, ends the search with null.
     */
    public Pair findEntry(String link) {
        try {
            for (Iterator<Pair> iterator = entries.iterator(); iterator.hasNext(); ) {
                Pair next = iterator.next();
                if (((String) next.first).equals(link)) {
                    return next;
                }
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    public boolean containsEntry(String link) {
        return findEntry(link) != null;
    }

    /**
     * An existing link keeps its rank and counts as success without saving; a new link gets rank 0
     * and is written out only when the set accepts it.
     */
    public boolean addEntry(String link) {
        try {
            if (containsEntry(link))
                return true;
            if (entries.add(new Pair(link, 0))) {
                save();
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Replaces the pair for link with a new pair carrying rank and then saves; when the found pair
     * already holds the same Integer object, nothing is written.
     */
    public boolean putEntry(String link, Integer rank) {
        try {
            Pair pair = findEntry(link);
            if (pair != null) {
                if (pair.second == rank) {
                    return true;
                }
                entries.remove(pair);
            }
            if (entries.add(new Pair(link, rank))) {
                save();
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Name comes from AppUtils.toFileName plus ".log" inside AppUtils.cacheDir; the same absolute
     * path plus "_lst" names the list file.
     */
    File fileFor(String source) {
        source = AppUtils.toFileName(source) + ".log";
        return new File(AppUtils.cacheDir, source);
    }

    public boolean hasFile(String source) {
        try {
            return fileFor(source).exists();
        }
        catch (Exception e) {
            return false;
        }
    }

    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    public boolean hasListFile() {
        return new File(file.getAbsolutePath() + "_lst").exists();
    }

    /**
     * Writes, in the order load reads them: rank as int, title flag then title, entries flag then
     * count and each link with its int rank, tag flag then tag. Each optional part is preceded by
     * a boolean so load knows whether to read it.
     */
    public void save() {
        if (file == null)
            return;
        try {
            FileOutputStream output_stream = new FileOutputStream(file);
            ObjectOutputStream object_os = new ObjectOutputStream(output_stream);
            object_os.writeInt(rank);
            object_os.flush();
            if (title != null) {
                object_os.writeBoolean(true);
                object_os.flush();
                object_os.writeUTF(title);
            }
            else
                object_os.writeBoolean(false);
            object_os.flush();
            if (entries.size() > 0) {
                object_os.writeBoolean(true);
                object_os.flush();
                object_os.writeInt(entries.size());
                object_os.flush();
                Iterator<Pair> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    Pair pair = iterator.next();
                    object_os.writeUTF((String)pair.first);
                    object_os.flush();
                    object_os.writeInt((Integer)pair.second);
                    object_os.flush();
                }
            }
            else
                object_os.writeBoolean(false);
            object_os.flush();
            if (tag != null) {
                object_os.writeBoolean(true);
                object_os.flush();
                object_os.writeUTF(tag);
            }
            else
                object_os.writeBoolean(false);
            object_os.flush();
            object_os.close();
        } catch (Exception e) {}
    }

    /**
     * Sets file even when no file exists, so a later save creates it. Parts absent from the file
     * keep their current values, and entries are cleared only when the file holds some.
     */
    public void load(String source, boolean withExpire) {
        FileInputStream input_stream = null;
        try {
            file = fileFor(source);
            if (file.exists()) {
                input_stream = new FileInputStream(file);
                ObjectInputStream object_is = new ObjectInputStream(input_stream);
                rank = object_is.readInt();
                if (object_is.readBoolean()) {
                    title = object_is.readUTF();
                }
                if (object_is.readBoolean()) {
                    clear();
                    int size = object_is.readInt();
                    for (int i = 0; i < size; i++)
                        entries.add(new Pair(object_is.readUTF(), object_is.readInt()));
                }
                if (object_is.readBoolean()) {
                    tag = object_is.readUTF();
                }
                object_is.close();
                // A file last written 13 hours ago keeps its title and entries but loads with rank
                // 0.
                if (withExpire && ((System.currentTimeMillis() - file.lastModified()) >= 43200000L)) { // one-half day
                    rank = 0;
                }
            }
        }
        catch (Exception e) {
            // A truncated or corrupt file still gets closed.
            try { if (input_stream != null) input_stream.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes the title length, the title only when it is non-empty, the item count and then the
     * whole list as one serialized object, so items must be serializable. An empty list deletes
     * the file instead of writing it.
     */
    void saveList(String title, ArrayList items) {
        try {
            File list_file = new File(file.getAbsolutePath() + "_lst");
            if (items.size() > 0) {
                list_file.createNewFile();
                ObjectOutputStream object_os = new ObjectOutputStream(new FileOutputStream(list_file));
                int length = 0;
                if (null != title && (length = title.length()) != 0) {
                    length = title.length();
                }
                object_os.writeInt(length);
                if (length > 0) {
                    object_os.writeUTF(title);
                }
                length = items.size();
                object_os.writeInt(length);
                if (length > 0)
                    object_os.writeObject(items);
                object_os.flush();
                object_os.close();
            }
            else {
                list_file.delete();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Appends the saved items to the caller's list and returns the date-prefixed title, or null
     * when there is no file, no title or a read error. The stored title length is only tested for
     * being positive, since readUTF carries its own length.
     */
    String loadList(ArrayList items) {
        String cache_title = null;
        try {
            File list_file = new File(file.getAbsolutePath() + "_lst");
            if (list_file.exists()) {
                ObjectInputStream object_is = new ObjectInputStream(new FileInputStream(list_file));
                if (object_is.readInt() > 0) {
                    long last_modified = list_file.lastModified();
                    // title is prefixed with the date the list was saved
                    cache_title = new SimpleDateFormat("[MM/dd] ", Locale.getDefault()).format(last_modified);
                    cache_title = cache_title + object_is.readUTF();
                }
                if (object_is.readInt() > 0)
                    items.addAll((ArrayList)object_is.readObject());
                object_is.close();
            }
        } catch (Exception e) {}
        return cache_title;
    }

}
