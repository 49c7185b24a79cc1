/*
 * Keeps one StoredCache per url in a process-wide singleton and tracks which one is current.
 * getCache and switchTo both go through openCache, so each url is read from disk at most once
 * while it stays in the map. releaseCache saves a cache and drops it from the map, so a later open
 * reads its file again.
 */
package app.source;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheManager {
    private static CacheManager instance = null;
    private StoredCache current = null;
    private HashMap cache = new HashMap();

    private CacheManager() {
    }

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static CacheManager getInstance() {
        if(instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Each url is loaded from disk once and later calls return the held instance, so withExpire
     * only matters on the first open.
     */
    private StoredCache openCache(String url, boolean withExpire) {
        StoredCache stored = null;
        if (cache.containsKey(url))
            stored = (StoredCache)cache.get(url);
        else {
            stored = new StoredCache(150);
            stored.load(url, withExpire);
            cache.put(url, stored);
        }
        return stored;
    }

    public StoredCache getCurrent() {
        return current;
    }

    /**
     * Saves first, then removes the one entry holding this exact object, so reopening that url
     * reloads it from disk; current is cleared only when it is this cache.
     */
    public void releaseCache(StoredCache stored_cache) {
        if (stored_cache != null)
            stored_cache.save();
        if (cache.containsValue(stored_cache)) {
            Iterator it = (cache).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (pair.getValue() == stored_cache) {
                    cache.remove(pair.getKey());
                    break;
                }
            }
        }
        if (current == stored_cache)
            current = null;
    }

    public StoredCache getCache(String url) {
        return openCache(url, true);
    }

    /**
     * Opens without expiry. Switching to a different url saves and evicts the previous current
     * cache, while the same url returns current unchanged.
     */
    StoredCache switchTo(String url) {
        StoredCache newCache = openCache(url, false);
        if (current == newCache)
            return current;
        if (current != null)
            releaseCache(current);
        current = newCache;
        return current;
    }
}
