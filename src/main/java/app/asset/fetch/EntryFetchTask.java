/*
 * Runs on the ad pool for one URL: a complete cached entry is served as is, an incomplete one is
 * downloaded with the fetcher's callback, and a URL missing from the cache is skipped.
 */
package app.asset.fetch;

final class EntryFetchTask implements Runnable {

    final AssetFetcher fetcher;
    final String url;

    EntryFetchTask(AssetFetcher fetcher, String url) {
        this.fetcher = fetcher;
        this.url = url;
    }

    @Override
    public final void run() {
        FetchEntry entry = FileCache.get(url);
        if (entry != null) {
            if (entry.isComplete()) {
                fetcher.serveCached(entry);
            } else {
                fetcher.startDownload(entry, fetcher.fetchCallback);
            }
        }
    }
}
