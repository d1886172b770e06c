/*
 * Downloads remote asset files into a local file cache and reports each result to the groups of
 * requests waiting on it. Work reaches startDownload along two paths: a handler thread that polls
 * the cache's entries, waits out a poll interval and downloads one entry at a time with retries,
 * and the single-thread ad pool, where GroupStarter and EntryFetchTask fetch a group's URLs using
 * fetchCallback. The entries map records URLs in flight so startDownload refuses a URL that is
 * already being fetched, while LOCK and the started and paused flags govern when the handler
 * thread exists. Every outcome ends in onFetchDone, which attaches the entry to matching pending
 * groups and fires their completion or failure listeners. Cache settings and limits come from the
 * ads config and are replaced whenever onConfigChanged runs.
 */
package app.asset.fetch;

import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AssetFetcher implements ServiceRegistry.ConfigObserver {

    static final String TAG = "AssetFetcher";
    /**
     * Guards the started flag, the creation and teardown of the handler thread, and the whole of
     * cleanCache.
     */
    private final static Object LOCK = new Object();

    /**
     * Callback for downloads run on the ad pool; unlike the handler's callback it never decrements
     * retries, and after each result it restarts the queue unless stop has been called.
     */
    final FetchCallback fetchCallback;
    private FetchHandler handler;

    /**
     * URLs with a download in progress; putIfAbsent in startDownload uses it to reject a second
     * start of the same URL, both callbacks remove the URL when the download ends, and release
     * clears it.
     */
    private ConcurrentHashMap<String, FetchEntry> entries;
    private NetworkMonitor.ConnectivityListener connectivityListener;
    /**
     * Groups still waiting for results; it is read and changed only inside methods synchronized on
     * this instance.
     */
    private List<PendingGroup> pending = new ArrayList<PendingGroup>();

    ExecutorService adPool;
    public ExecutorService assetPool;
    FileCache cache;

    AdConfig.AdCacheSettings adSettings;
    private AdConfig.AdCacheLimits adLimits;
    /**
     * started is true while the poll loop is set up; paused is set by stop and keeps callbacks and
     * connectivity changes from restarting the queue.
     */
    private AtomicBoolean started;
    private AtomicBoolean paused;
    private HandlerThread fetchThread;

    public static AssetFetcher getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The handler thread is created here already, but no poll message is sent until start runs;
     * passing this to ServiceRegistry registers it for onConfigChanged.
     */
    private AssetFetcher() {
        started = new AtomicBoolean(false);
        paused = new AtomicBoolean(false);
        fetchCallback = new FetchCallback() {
            @Override
            public void onSuccess(FetchResponse response, String localPath, FetchEntry entry) {
                FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
                // The finalized entry takes the downloaded file path and the current delay and
                // lifetime settings.
                builder.fromResponse(entry.url, localPath, response, adSettings.entryDelaySeconds,
                        adSettings.ttlSeconds);

                FetchEntry finalized = builder.build();
                FileCache.put(finalized);

                // The response and duration measured in startDownload live on the in-flight entry,
                // so they are copied onto the new one before listeners see it.
                finalized.response = entry.response;
                finalized.durationMs = entry.durationMs;

                onFetchDone(finalized, (byte) 0);

                try {
                    // Calling start again is harmless while the queue runs, because its
                    // compareAndSet only lets the first call through.
                    if (!paused.get()) {
                        AssetFetcher.this.start();
                    }
                } catch (Exception e) {
                    Logger.getInstance().log(new ExceptionEvent(e));
                }
            }

            @Override
            public void onFailure(FetchEntry entry) {
                removeEntry(entry.url);
                // With retries left the entry goes back into the cache with a new fetch time, so
                // the poll loop waits a full interval before trying again; groups hear of the
                // failure only when IoUtils is disabled. With no retries left the groups are told
                // and the entry is dropped from the cache.
                if (entry.retries > 0) {
                    entry.fetchTime = System.currentTimeMillis();
                    FileCache.put(entry);
                    if (!IoUtils.isEnabled()) {
                        onFetchDone(entry, entry.status);
                    }
                } else {
                    onFetchDone(entry, entry.status);
                    FileCache.remove(entry);
                }
                try {
                    if (!paused.get()) {
                        AssetFetcher.this.start();
                    }
                } catch (Exception e) {
                    Logger.getInstance().log(new ExceptionEvent(e));
                }
            }
        };
        // The cast assumes the registry returns an AdConfig for the "ads" key.
        AdConfig adConfig = (AdConfig) ServiceRegistry.get("ads", FileUtils.rootDir(), this);
        adSettings = adConfig.settings;
        adLimits = adConfig.limits;
        cache = FileCache.getInstance();
        this.assetPool = Executors.newCachedThreadPool(new NamedThreadFactory(TAG + "-AP"));
        this.adPool = Executors.newFixedThreadPool(1, new NamedThreadFactory(TAG + "-AD"));
        fetchThread = new HandlerThread("assetFetcher");
        fetchThread.start();
        handler = new FetchHandler(fetchThread.getLooper(), this);
        // Losing connectivity tears down the handler thread; regaining it restarts the queue
        // unless stop was called.
        connectivityListener = new NetworkMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean available) {
                if (available) {
                    if (!paused.get()) {
                        AssetFetcher.this.start();
                    }
                } else {
                    AssetFetcher.this.release();
                }
            }
        };
        entries = new ConcurrentHashMap<String, FetchEntry>(2, 0.9f, 2);
    }

    /**
     * Clearing paused here lets callbacks and connectivity changes restart the queue again. When
     * IoUtils is disabled, no queue is started, but the connectivity listener is registered so
     * that regaining connectivity starts it.
     */
    public final void start() {
        paused.set(false);
        if (!IoUtils.isEnabled()) {
            unregisterConnectivity();
            registerConnectivity();
            return;
        }
        synchronized (LOCK) {
            // Only the call that flips started from false to true sets up the thread and sends the
            // first poll message, so a single poll loop runs at a time.
            if (started.compareAndSet(false, true)) {
                // release nulls both the thread and the handler, so they are rebuilt here after a
                // stop or a connectivity loss.
                if (fetchThread == null) {
                    fetchThread = new HandlerThread("assetFetcher");
                    fetchThread.start();
                }
                if (handler == null) {
                    handler = new FetchHandler(fetchThread.getLooper(), this);
                }
                // With nothing cached there is nothing to poll, so release resets started and the
                // next start tries again.
                if (FileCache.entries().isEmpty()) {
                    release();
                } else {
                    unregisterConnectivity();
                    registerConnectivity();
                    // Message 1 makes handleMessage pick the next entry to download.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    public final void stop() {
        // paused is set before release so that a download finishing afterwards does not restart
        // the queue.
        paused.set(true);
        release();
    }

    /**
     * Runs three passes under LOCK: entries past their expiry time, then the oldest entries until
     * the files fit the size limit, then files in the cache directory that no entry points to.
     */
    public final void cleanCache() {
        synchronized (LOCK) {
            List<FetchEntry> allCache = FileCache.all();
            if (allCache.isEmpty()) return;

            for (FetchEntry entry : allCache) {
                // expireTime is compared with wall-clock milliseconds.
                if (System.currentTimeMillis() > entry.expireTime) {
                    deleteEntry(entry);
                }
            }
            // Evict the oldest entries until the cache fits its size limit
            while (true) {
                List<FetchEntry> current = FileCache.all();
                long totalSize = 0L;
                for (FetchEntry entry : current) {
                    // Size is measured from the files on disk, and File.length gives 0 for a
                    // missing file; with a limit of 10 MB and files of 6 MB and 5 MB the 11 MB
                    // total removes the oldest entry and the sum is taken again.
                    totalSize += new File(entry.path).length();
                }
                if (totalSize <= adSettings.maxCacheBytes) break;
                FetchEntry oldest = FileCache.oldest();
                // A null oldest entry ends the loop even while over the limit, so it cannot spin
                // forever.
                if (oldest == null) break;
                deleteEntry(oldest);
            }
            // Files are matched by absolute path against the entry list read at the start of this
            // method.
            File cacheDir = FileUtils.subDir(FileUtils.cacheRoot());
            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        boolean tracked = false;
                        for (FetchEntry e : allCache) {
                            if (file.getAbsolutePath().equals(e.path)) {
                                tracked = true;
                                break;
                            }
                        }
                        if (!tracked) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false only when the URL is already in flight; every other outcome is reported
     * through the callback and returns true. Status 1 is an empty, invalid or malformed URL, 2 a
     * timeout or FileNotFoundException, 3 a disallowed content type, 4 a file over maxSize, and 5
     * any other error or IoUtils being disabled. The download runs on the calling thread, so the
     * handler's queue waits for it.
     */
    final boolean startDownload(FetchEntry entry, FetchCallback callback) {
        if (entries.putIfAbsent(entry.url, entry) != null) return false;

        long maxFileSize = adLimits.maxSize;
        List<String> allowedContentTypes = adLimits.contentTypes;

        if (IoUtils.isEnabled()) {
            if (entry.url.equals("") || !URLUtil.isValidUrl(entry.url)) {
                entry.status = 1;
                callback.onFailure(entry);
                return true;
            }
            try {
                long requestStart = SystemClock.elapsedRealtime();
                URL urlObj = new URL(entry.url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(60000);

                // For codes of 400 and above the type check is skipped;
                // HttpURLConnection.getInputStream then throws for such codes, and the catch
                // blocks below set the status.
                if (connection.getResponseCode() < 400) {
                    String contentType = connection.getContentType();
                    boolean typeMatch = false;
                    for (String type : allowedContentTypes) {
                        // The whole header must equal an allowed type, ignoring case, so a header
                        // with parameters such as a charset only matches a listed type written the
                        // same way; a missing header never matches.
                        if (contentType != null && type.toLowerCase(Locale.ENGLISH).equals(
                                contentType.toLowerCase(Locale.ENGLISH))) {
                            typeMatch = true;
                            break;
                        }
                    }
                    if (!typeMatch) {
                        entry.status = 3;
                        // Zeroing retries makes the handler's callback report a final failure
                        // instead of queueing another attempt.
                        entry.retries = 0;
                        connection.disconnect();
                        callback.onFailure(entry);
                        return true;
                    }
                }

                // getContentLength gives -1 when the length is unknown, which skips this check and
                // leaves the limit to the read loop.
                long contentLength = connection.getContentLength();

                if (contentLength >= 0L && contentLength > maxFileSize) {
                    entry.status = 4;
                    entry.retries = 0;
                    connection.disconnect();
                    callback.onFailure(entry);
                    return true;
                }

                // connect does nothing once getResponseCode has already opened the connection.
                connection.connect();
                // Any earlier file for the URL is deleted so the new download starts from an empty
                // file.
                File tempFile = FileUtils.cacheFile(entry.url);
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                InputStream inputStream = connection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(tempFile);
                BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
                byte[] buffer = new byte[1024];
                long totalBytesRead = 0L;

                int bytesRead;
                // The chunk that pushes the total past the limit is not written; with a 2048-byte
                // limit, reads of 1024, 1024 and 1 bytes give 2049, so the loop breaks before
                // writing the last byte.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    totalBytesRead += bytesRead;
                    if (totalBytesRead > maxFileSize) {
                        break;
                    }
                    bufferedOutput.write(buffer, 0, bytesRead);
                }

                if (totalBytesRead > maxFileSize) {
                    entry.status = 4;
                    entry.retries = 0;
                    // Drop the partial file of an oversized download
                    try {
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        connection.disconnect();
                        IoUtils.closeQuietly(bufferedOutput);
                        IoUtils.closeQuietly(inputStream);
                    } catch (Exception cleanupError) {
                        Logger.getInstance().log(new ExceptionEvent(cleanupError));
                    }
                    FetchDownloader.logTiming(requestStart, totalBytesRead, SystemClock.elapsedRealtime());
                    callback.onFailure(entry);
                    return true;
                }

                bufferedOutput.flush();
                connection.disconnect();
                IoUtils.closeQuietly(bufferedOutput);
                IoUtils.closeQuietly(inputStream);

                long completionTime = SystemClock.elapsedRealtime();
                FetchDownloader.logTiming(requestStart, totalBytesRead, completionTime);
                // This response carries only the headers, which fromResponse in the callback uses;
                // timing data goes on entry.response instead.
                FetchResponse response = new FetchResponse();
                response.headers = connection.getHeaderFields();
                entry.response = FetchDownloader.buildResponse(entry, tempFile, requestStart, completionTime);
                entry.durationMs = completionTime - requestStart;
                callback.onSuccess(response, tempFile.getAbsolutePath(), entry);
                return true;

            } catch (SocketTimeoutException | FileNotFoundException timeout) {
                entry.status = 2;
            } catch (MalformedURLException malformed) {
                entry.status = 1;
            } catch (IOException io) {
                entry.status = 5;
            } catch (Exception e) {
                entry.status = 5;
            }
        } else {
            // With IoUtils disabled no connection is made and the entry fails with status 5.
            entry.status = 5;
        }
        callback.onFailure(entry);
        return true;
    }

    private static void deleteEntry(FetchEntry entry) {
        FileCache.remove(entry);
        File file = new File(entry.path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Re-stamps a complete cached entry as freshly fetched without downloading. The new expiry
     * keeps the entry's original lifetime counted from now, capped at ttlSeconds: with fetchTime
     * 1000, expireTime 61000, a 30 s ttl and now 100000, it is min(160000, 130000) = 130000. The
     * response is built from the old fetch time and the entry is reported as a success.
     */
    final void serveCached(FetchEntry staleEntry) {
        File cachedFile = new File(staleEntry.path);
        long remainingMs = (staleEntry.expireTime - staleEntry.fetchTime)
                + System.currentTimeMillis();
        long maxMs = System.currentTimeMillis() + adSettings.ttlSeconds * 1000L;
        long newExpiry = Math.min(remainingMs, maxMs);
        FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
        builder.url = staleEntry.url;
        builder.path = staleEntry.path;
        builder.entryDelaySeconds = adSettings.entryDelaySeconds;
        builder.expireTime = newExpiry;
        builder.size = staleEntry.size;
        FetchEntry rebuilt = builder.build();
        rebuilt.fetchTime = System.currentTimeMillis();
        FileCache.put(rebuilt);
        rebuilt.response = FetchDownloader.buildResponse(staleEntry, cachedFile, staleEntry.fetchTime, staleEntry.fetchTime);
        rebuilt.cached = true;
        onFetchDone(rebuilt, (byte) 0);
    }

    /**
     * contains relies on PendingGroup equality, so the same group is not added twice.
     */
    final synchronized void addGroup(PendingGroup group) {
        if (!pending.contains(group)) {
            pending.add(group);
        }
    }

    /**
     * The entry is attached to its groups before any listener runs, so listeners see it; result 0
     * means success, and any other value is the failure status that is passed on.
     */
    private synchronized void onFetchDone(FetchEntry entry, byte result) {
        attachToGroups(entry);
        removeEntry(entry.url);
        if (result == 0) {
            markGroupsDone(entry.url);
            notifyCompleted();
        } else {
            countRetry(entry.url);
            notifyProgress(result);
        }
    }

    private synchronized void attachToGroups(FetchEntry entry) {
        for (int i = 0; i < pending.size(); i++) {
            PendingGroup group = pending.get(i);
            boolean matches = false;
            for (GroupRequest req : group.requests) {
                if (req.url.equals(entry.url)) {
                    matches = true;
                    break;
                }
            }
            // The entry is added at most once per group that requests its URL.
            if (matches && !group.entries.contains(entry)) {
                group.entries.add(entry);
            }
        }
    }

    private synchronized void markGroupsDone(String url) {
        for (int i = 0; i < pending.size(); i++) {
            PendingGroup group = pending.get(i);
            Set<GroupRequest> requests = group.requests;
            Set<String> doneUrls = group.urls;
            boolean matches = false;
            for (GroupRequest req : requests) {
                if (req.url.equals(url)) {
                    matches = true;
                    break;
                }
            }
            // doneCount rises once per distinct URL, so a second success for the same URL does not
            // count twice; a group of three requests completes when three different URLs have
            // succeeded.
            if (matches && !doneUrls.contains(url)) {
                group.urls.add(url);
                group.doneCount++;
            }
        }
    }

    private void removeEntry(String url) {
        entries.remove(url);
    }

    /**
     * Every group requesting the URL gets its progress counter raised, once per failure reported.
     */
    private synchronized void countRetry(String url) {
        for (int i = 0; i < pending.size(); i++) {
            PendingGroup group = pending.get(i);
            boolean matches = false;
            for (GroupRequest req : group.requests) {
                if (req.url.equals(url)) {
                    matches = true;
                    break;
                }
            }
            if (matches) {
                group.progress++;
            }
        }
    }

    /**
     * Groups are collected first and removed after the loop so the index walk over pending is not
     * disturbed; a group whose listener throws is logged and left pending.
     */
    private synchronized void notifyCompleted() {
        List<PendingGroup> toRemove = new ArrayList<PendingGroup>();
        for (int i = 0; i < pending.size(); i++) {
            PendingGroup group = pending.get(i);
            if (group.doneCount == group.requests.size()) {
                try {
                    GroupListener listener = group.listener();
                    if (listener != null) {
                        listener.onGroupDone(group);
                    }
                    toRemove.add(group);
                } catch (Exception e) {
                    Logger.getInstance().log(new ExceptionEvent(e));
                }
            }
        }
        removeGroups(toRemove);
    }

    /**
     * Every group with a failure is told once with this status and then removed, so it will not
     * later receive onGroupDone.
     */
    private synchronized void notifyProgress(byte errorType) {
        List<PendingGroup> toRemove = new ArrayList<PendingGroup>();
        for (int i = 0; i < pending.size(); i++) {
            PendingGroup group = pending.get(i);
            if (group.progress > 0) {
                try {
                    GroupListener listener = group.listener();
                    if (listener != null) {
                        listener.onGroupProgress(group, errorType);
                    }
                    toRemove.add(group);
                } catch (Exception e) {
                    Logger.getInstance().log(new ExceptionEvent(e));
                }
            }
        }
        removeGroups(toRemove);
    }

    private synchronized void removeGroups(List<PendingGroup> toRemove) {
        int size = toRemove.size();
        for (int i = 0; i < size; i++) {
            pending.remove(toRemove.get(i));
        }
    }

    /**
     * The broadcast receiver is always used; from Android M the callback is registered as well.
     */
    private void registerConnectivity() {
        NetworkMonitor.getInstance().registerReceiver(connectivityListener, ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkMonitor.getInstance().registerCallback(connectivityListener);
        }
    }

    private void unregisterConnectivity() {
        NetworkMonitor.getInstance().unregisterReceiver(ConnectivityManager.CONNECTIVITY_ACTION, connectivityListener);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkMonitor.getInstance().unregisterCallback(connectivityListener);
        }
    }

    /**
     * Quitting the looper discards its pending messages, which ends the poll loop; clearing
     * entries and started lets the next start build a new thread and handler.
     */
    private void release() {
        synchronized (LOCK) {
            started.set(false);
            entries.clear();
            if (fetchThread != null) {
                fetchThread.getLooper().quit();
                fetchThread.interrupt();
                fetchThread = null;
                handler = null;
            }
        }
    }

    @Override
    public final void onConfigChanged(ConfigBase config) {
        AdConfig adConfig = (AdConfig) config;
        adSettings = adConfig.settings;
        adLimits = adConfig.limits;
    }

    static boolean containsEntry(AssetFetcher fetcher, FetchEntry entry) {
        return fetcher.entries.containsKey(entry.url);
    }

    /**
     * Runs the poll loop on the fetch thread and holds the fetcher only weakly, so each branch
     * checks it for null. Message 1 picks the next entry, 2 downloads a URL, 3 follows a success
     * and 4 follows a final failure; both of the latter lead back to 1.
     */
    static final class FetchHandler extends Handler {
        private final FetchCallback callback;
        private WeakReference<AssetFetcher> owner;

        FetchHandler(Looper looper, AssetFetcher fetcher) {
            super(looper);
            owner = new WeakReference<AssetFetcher>(fetcher);
            // Unlike fetchCallback, this callback spends one retry per failure and puts the entry
            // back on the queue; an entry that starts with retries 2 is downloaded twice before
            // case 2 reports status 6.
            callback = new FetchCallback() {
                @Override
                public void onSuccess(FetchResponse response, String localPath, FetchEntry entry) {
                    AssetFetcher fetcher = owner.get();
                    if (fetcher != null) {
                        FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
                        builder.fromResponse(entry.url, localPath, response,
                                fetcher.adSettings.entryDelaySeconds,
                                fetcher.adSettings.ttlSeconds);
                        FetchEntry finalized = builder.build();
                        FileCache.put(finalized);
                        finalized.response = entry.response;
                        finalized.durationMs = entry.durationMs;
                        fetcher.onFetchDone(finalized, (byte) 0);
                        sendFinished();
                    }
                }

                @Override
                public void onFailure(FetchEntry entry) {
                    AssetFetcher fetcher = owner.get();
                    if (fetcher != null) {
                        fetcher.removeEntry(entry.url);
                        if (entry.retries > 0) {
                            entry.retries--;
                            entry.fetchTime = System.currentTimeMillis();
                            FileCache.put(entry);
                            sendProcessQueue();
                        } else {
                            fetcher.onFetchDone(entry, entry.status);
                            sendFailed(entry);
                        }
                    }
                }
            };
        }

        /**
         * Errors while posting these messages are ignored.
         */
        private void sendFinished() {
            try {
                sendEmptyMessage(3);
            } catch (Exception e) {
                // ignored
            }
        }

        private void sendFailed(FetchEntry entry) {
            try {
                Message msg = Message.obtain();
                msg.what = 4;
                msg.obj = entry;
                sendMessage(msg);
            } catch (Exception e) {
                // ignored
            }
        }

        private void sendProcessQueue() {
            try {
                sendEmptyMessage(1);
            } catch (Exception e) {
                // ignored
            }
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                AssetFetcher fetcher = owner.get();
                switch (msg.what) {
                    case 1:
                        if (fetcher != null) {
                            AdConfig.AdCacheSettings settings = fetcher.adSettings;
                            if (settings == null) {
                                settings = ((AdConfig) ServiceRegistry.get(
                                        "ads", FileUtils.rootDir(), null)).settings;
                            }
                            // An empty cache stops the loop by releasing the thread.
                            List<FetchEntry> cached = FileCache.entries();
                            if (cached.size() <= 0) {
                                fetcher.release();
                                return;
                            }
                            // Pick the first entry that is not being downloaded
                            FetchEntry nextEntry = cached.get(0);
                            for (FetchEntry entry : cached) {
                                if (!AssetFetcher.containsEntry(fetcher, entry)) {
                                    nextEntry = entry;
                                    break;
                                }
                            }
                            Message nextMsg = Message.obtain();
                            nextMsg.what = 1;
                            // With a 30 s poll interval and an entry fetched 10 s ago, message 1
                            // is sent again in 20 s; only after the interval has passed is message
                            // 2 sent with the URL.
                            long elapsed = System.currentTimeMillis() - nextEntry.fetchTime;
                            try {
                                if (elapsed < settings.pollIntervalSeconds * 1000) {
                                    sendMessageDelayed(nextMsg, settings.pollIntervalSeconds * 1000 - elapsed);
                                    return;
                                }
                                if (AssetFetcher.containsEntry(fetcher, nextEntry)) {
                                    sendMessageDelayed(nextMsg, settings.pollIntervalSeconds * 1000);
                                    return;
                                }
                                nextMsg = Message.obtain();
                                nextMsg.what = 2;
                                nextMsg.obj = nextEntry.url;
                                sendMessage(nextMsg);
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                        break;
                    case 2:
                        if (fetcher != null) {
                            String url = (String) msg.obj;
                            FetchEntry entry = FileCache.get(url);
                            if (entry == null) {
                                sendProcessQueue();
                                return;
                            }
                            // A complete entry needs no download; message 3 is queued first but
                            // only runs after this message ends, since both use this thread.
                            if (entry.isComplete()) {
                                sendFinished();
                                fetcher.onFetchDone(entry, (byte) 0);
                                return;
                            }
                            // An entry with no retries left is reported with status 6 and then
                            // removed from the cache by message 4.
                            if (entry.retries == 0) {
                                entry.status = 6;
                                fetcher.onFetchDone(entry, (byte) 6);
                                sendFailed(entry);
                            } else if (!IoUtils.isEnabled()) {
                                entry.status = 5;
                                fetcher.onFetchDone(entry, entry.status);
                                fetcher.release();
                            } else if (!fetcher.startDownload(entry, callback)) {
                                sendProcessQueue();
                            }
                        }
                        break;
                    case 3:
                        sendProcessQueue();
                        break;
                    case 4:
                        if (fetcher != null) {
                            FetchEntry entry = (FetchEntry) msg.obj;
                            FileCache.remove(entry);
                        }
                        sendProcessQueue();
                        break;
                }
            } catch (Exception e) {
                Logger.getInstance().log(new ExceptionEvent(e));
            }
        }
    }

    static final class InstanceHolder {
        /**
         * The singleton is built on the first getInstance call, and the JVM's class initialization
         * makes that creation happen once across threads.
         */
        static final AssetFetcher INSTANCE = new AssetFetcher();
    }
}
