/*
 * Keeps one process-wide map from URL to FetchEntry behind static synchronized methods, so
 * getInstance().add and the static calls share a single index. Putting a URL that is already
 * present replaces its entry. The list methods return new lists, so callers can iterate them while
 * the map changes; the entries inside those lists are shared, not copied.
 */
package app.asset.fetch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory index of cache entries keyed by URL, in insertion order.
 */
public final class FileCache {

    private static final FileCache INSTANCE = new FileCache();
    /**
     * A replaced key keeps its original place in the iteration order.
     */
    private static final Map<String, FetchEntry> ENTRIES = new LinkedHashMap<String, FetchEntry>();

    public static FileCache getInstance() {
        return INSTANCE;
    }

    void add(FetchEntry entry) {
        put(entry);
    }

    static synchronized FetchEntry get(String url) {
        return ENTRIES.get(url);
    }

    static synchronized void put(FetchEntry entry) {
        ENTRIES.put(entry.url, entry);
    }

    static synchronized void remove(FetchEntry entry) {
        ENTRIES.remove(entry.url);
    }

    /**
     * The incomplete entries: the queue's work list.
     */
    static synchronized List<FetchEntry> entries() {
        // This calls isComplete on each entry, which checks the file on disk while the lock is
        // held.
        List<FetchEntry> result = new ArrayList<FetchEntry>();
        for (FetchEntry entry : ENTRIES.values()) {
            if (!entry.isComplete()) {
                result.add(entry);
            }
        }
        return result;
    }

    static synchronized List<FetchEntry> all() {
        return new ArrayList<FetchEntry>(ENTRIES.values());
    }

    /**
     * The entry with the smallest fetchTime, or null when empty.
     */
    static synchronized FetchEntry oldest() {
        FetchEntry oldest = null;
        for (FetchEntry entry : ENTRIES.values()) {
            // The comparison is strict, so when two entries share a fetchTime the one inserted
            // first wins.
            if (oldest == null || entry.fetchTime < oldest.fetchTime) {
                oldest = entry;
            }
        }
        return oldest;
    }
}
