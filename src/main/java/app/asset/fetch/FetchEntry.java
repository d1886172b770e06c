/*
 * Holds the cache record of one URL: its file path, the size it is expected to have, when it next
 * falls due, when it expires, and how many retries remain. The builder makes either a placeholder
 * for a URL not yet fetched or a record of a file already on disk, and build stamps the retry
 * count and the first due time onto the entry.
 */
package app.asset.fetch;

import java.io.File;

public final class FetchEntry {

    /**
     * The retry count that every built entry starts with.
     */
    static final int DEFAULT_RETRIES = 3;

    public String url;
    /** Absolute path of the cache file. */
    public String path;
    byte status;
    int retries;
    /**
     * Wall-clock milliseconds before which the entry is not due; FileCache.oldest picks the
     * smallest value.
     */
    long fetchTime;
    /**
     * Wall-clock milliseconds equal to creation time plus the ttl.
     */
    long expireTime;
    /** -1 until downloaded. */
    public long size = -1;
    FetchResponse response;
    long durationMs;
    public boolean cached;

    boolean isComplete() {
        File file = new File(path);
        // Both a placeholder with size -1 and a partly written file count as incomplete; path must
        // not be null.
        return size >= 0 && file.exists() && file.length() == size;
    }

    static final class FetchEntryBuilder {
        String url;
        String path;
        long entryDelaySeconds;
        long expireTime;
        long size = -1;

        /** A placeholder for a URL not downloaded yet. */
        void init(String url, long entryDelaySeconds, long ttlSeconds) {
            fromResponse(url, FileUtils.cacheFile(url).getAbsolutePath(), null, entryDelaySeconds, ttlSeconds);
            // fromResponse has just set size from the file on disk, so it is reset here to mark
            // the URL as not downloaded even when a file already exists.
            size = -1;
        }

        void fromResponse(String url, String localPath, FetchResponse response, long entryDelaySeconds,
                long ttlSeconds) {
            this.url = url;
            path = localPath;
            size = new File(localPath).length();
            this.entryDelaySeconds = entryDelaySeconds;
            // For example, ttlSeconds 60 expires 60000 ms from now, and a negative ttl gives an
            // expiry already in the past.
            expireTime = System.currentTimeMillis() + ttlSeconds * 1000L;
        }

        /** The entry's first attempt waits entryDelaySeconds longer than the queue's poll interval. */
        FetchEntry build() {
            FetchEntry entry = new FetchEntry();
            entry.url = url;
            entry.path = path;
            entry.size = size;
            entry.expireTime = expireTime;
            entry.retries = DEFAULT_RETRIES;
            // The due time is measured from this call, not from init or fromResponse; for example,
            // a delay of 1 makes the entry due 1000 ms after build.
            entry.fetchTime = System.currentTimeMillis() + entryDelaySeconds * 1000L;
            return entry;
        }
    }
}
