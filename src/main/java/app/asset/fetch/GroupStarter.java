/*
 * Starts every download of one group: the group is registered first so results can be attached to
 * it, then each requested URL is either served from a complete cache entry or given a cache entry
 * and queued as an EntryFetchTask on the single-thread ad pool.
 */
package app.asset.fetch;

public final class GroupStarter implements Runnable {

    final AssetFetcher fetcher;
    final PendingGroup group;

    public GroupStarter(AssetFetcher fetcher, PendingGroup group) {
        this.fetcher = fetcher;
        this.group = group;
    }

    @Override
    public final void run() {
        fetcher.addGroup(group);
        for (GroupRequest request : group.requests) {
            String url = request.url;
            FetchEntry cached = FileCache.get(url);
            if (cached != null && cached.isComplete()) {
                fetcher.serveCached(cached);
            } else {
                FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
                AdConfig.AdCacheSettings settings = fetcher.adSettings;
                builder.init(url, settings.entryDelaySeconds, settings.ttlSeconds);
                FetchEntry newEntry = builder.build();
                // An existing incomplete record is left as it is, keeping its retries and fetch
                // time.
                if (FileCache.get(url) == null) {
                    fetcher.cache.add(newEntry);
                }
                fetcher.adPool.execute(new EntryFetchTask(fetcher, url));
            }
        }
    }
}
