/*
 * Robolectric tests of the asset fetcher against a local HTTP server. They cover group downloads,
 * reuse of the cache, failure statuses, the retry queue, connectivity changes, cache cleaning and
 * config reloads. setUp empties the static FileCache, restarts the singleton fetcher and writes a
 * fresh ads.json, so every test starts from the same state. Helpers start a download through the
 * fetcher's pools and wait on a listener latch or a polled condition, because the work runs on
 * other threads.
 */
package app.asset.fetch;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AssetFetcherTest {

    /**
     * Eight bytes served as the body of every image path and compared byte for byte after
     * download; at 8 bytes each, two files fit the 20-byte cache limit.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /**
     * Counts every request the server receives, across its pool threads, so a test can show that a
     * download made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AssetFetcher fetcher;
    /**
     * Robolectric's shadow, used to switch the active network off and on and to reach the
     * registered network callbacks.
     */
    private ShadowConnectivityManager network;

    @Before
    public void setUp() throws Exception {
        // Paths: /png, /text (text/plain), /big (4000 bytes), /chunked (4000 bytes, no
        // Content-Length), /404, /500; the query only makes URLs distinct.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /big and /chunked send 4000 zero bytes, which is above the 1000-byte maxSize that
            // setUp writes.
            byte[] body = path.equals("/big") || path.equals("/chunked") ? new byte[4000] : PNG;
            int code = path.equals("/404") ? 404 : path.equals("/500") ? 500 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/text") ? "text/plain" : "image/png");
            // A length of 0 makes HttpServer send the body chunked, so the client gets no
            // Content-Length for /chunked.
            exchange.sendResponseHeaders(code, path.equals("/chunked") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool serves requests at the same time, so the URLs of one group do not wait on
        // each other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The real port is read back after start, because the server was created with port 0,
        // which lets the system choose a free port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // This must come before anything that reaches the context, including the fetcher, the
        // network shadow and ServiceRegistry.
        FileUtils.init(RuntimeEnvironment.getApplication());
        network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        // FileCache is static and outlives each test, so entries left by earlier tests are
        // removed; all() returns a copy, so removing while iterating is allowed.
        for (FetchEntry entry : FileCache.all()) {
            FileCache.remove(entry);
        }
        fetcher = AssetFetcher.getInstance();
        // stop() drops the HandlerThread of an earlier test; start() with nothing cached only
        // clears paused, so callbacks restart the queue again.
        fetcher.stop();
        fetcher.start();
        // A zero poll interval stops the queue from adding wait time, maxSize 1000 makes the
        // 4000-byte bodies too big, and maxCacheBytes 20 holds two 8-byte files.
        config("{\"pollIntervalSeconds\":0,\"maxSize\":1000,\"maxCacheBytes\":20}");
        // Registers the fetcher as an observer of ads.json and applies the current file at once;
        // later rewrites reach the fetcher through the file watcher.
        fetcher.onConfigChanged(ServiceRegistry.get("ads", FileUtils.rootDir(), fetcher));
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the fetcher singleton carries over and is reset by the next
        // setUp.
        server.stop(0);
    }

    @Test
    public void groupIsDownloadedIntoCacheFolder() throws Exception {
        Listener listener = fetch(base + "/png?1", base + "/png?2");
        // The pause leaves time for any second onGroupDone, so the check of exactly one call means
        // something.
        Thread.sleep(200);
        assertEquals(1, listener.done.get());
        assertEquals(2, listener.group.entries.size());
        for (FetchEntry entry : listener.group.entries) {
            assertEquals(FileUtils.subDir(FileUtils.cacheRoot()), new File(entry.path).getParentFile());
            assertArrayEquals(PNG, Files.readAllBytes(new File(entry.path).toPath()));
        }
    }

    @Test
    public void completeEntryIsServedFromCacheWithoutRequest() throws Exception {
        // The first fetch completes the entry; the second must find it complete and answer without
        // a request, marking the entry as cached.
        fetch(base + "/png");
        int before = hits.get();
        Listener listener = fetch(base + "/png");
        assertEquals(before, hits.get());
        assertEquals(1, listener.done.get());
        assertTrue(listener.group.entries.get(0).cached);
    }

    @Test
    public void permanentFailuresReportTheirStatus() throws Exception {
        // setUp's config sets no contentTypes, so text/plain falls outside the default image
        // types. Both 4000-byte bodies exceed maxSize, whether or not they carry a Content-Length.
        assertEquals(3, fetch(base + "/text").status);
        assertEquals(4, fetch(base + "/big").status);
        assertEquals(4, fetch(base + "/chunked").status);
        // A runtime exception (port out of range) on an entry with no retries left is a failure,
        // not status 0, success.
        String badPort = placeholder("http://127.0.0.1:99999/png", 60);
        // With zero retries, this first failure is reported to the group at once instead of being
        // left to the queue.
        FileCache.get(badPort).retries = 0;
        assertEquals(5, fetch(badPort).status);

        // Offline: the queue, when the entry is due, reports 5 too (it reported the untried
        // entry's status 0, success, before the mend); so does a direct download, without a request.
        Listener queued = new Listener();
        // The placeholder falls due 1 s after it is built, so the queue is still waiting for it
        // when the network goes away.
        fetcher.addGroup(new PendingGroup(queued, new GroupRequest(placeholder(base + "/png?queued", 1))));
        fetcher.start();
        // With no active network, IoUtils.isEnabled reports offline.
        network.setActiveNetworkInfo(null);
        Thread.sleep(1100);
        // Thread.sleep lets wall-clock time pass the due point, and SystemClock.sleep advances
        // Robolectric's clock for delays scheduled on handlers.
        SystemClock.sleep(2000);
        assertTrue(queued.latch.await(10, TimeUnit.SECONDS));
        assertEquals(5, queued.status);
        int before = hits.get();
        assertEquals(5, fetch(base + "/png").status);
        // An unchanged hit count shows that the offline direct download made no request.
        assertEquals(before, hits.get());
    }

    @Test
    public void retriedFailuresEndWithStatus6() throws Exception {
        // Bad URL (1), 404 (2) and 500 (5) keep their retries: groups hear nothing until the
        // queue has spent them, then the queue reports 6 (no retries left), not the HTTP status.
        assertEquals(6, fetch(base + "/404").status);
        assertEquals("1 direct attempt + 3 queue retries", 4, hits.get());
        // The text cannot be parsed as a URL, so the request never reaches the server.
        assertEquals(6, fetch("not a url").status);
        assertEquals(6, fetch(base + "/500").status);
    }

    @Test
    public void queueDownloadsCachedEntriesAndStopPausesIt() throws Exception {
        // A delay of 0 makes the placeholder due at once, so calling start alone gets it
        // downloaded.
        String queued = placeholder(base + "/png?queued", 0);
        fetcher.start();
        waitFor(() -> FileCache.get(queued).isComplete());

        // Paused: a finished group download no longer restarts the queue.
        fetcher.stop();
        // Added after stop, so only a restarted queue can fetch this entry.
        String paused = placeholder(base + "/png?paused", 0);
        // A direct group download still runs while the queue is paused; its callback is what would
        // otherwise restart the queue.
        fetch(base + "/png?other");
        // The pause gives a running queue enough time to fetch the entry, so the entry still being
        // incomplete shows that the queue stayed paused.
        Thread.sleep(300);
        assertFalse(FileCache.get(paused).isComplete());
        fetcher.start();
        waitFor(() -> FileCache.get(paused).isComplete());
    }

    @Test
    public void connectivityLossReleasesQueueAndRegainRestartsIt() throws Exception {
        // An entry due in 1 s: the queue waits for it, but losing the network (callback) releases
        // the queue, so it is still not downloaded once due; regaining it restarts the queue.
        String due = placeholder(base + "/png?due", 1);
        fetcher.start();
        ConnectivityManager.NetworkCallback callback = network.getNetworkCallbacks().iterator().next();
        // The callback is invoked directly with a null Network, which NetworkMonitor's callback
        // does not read.
        callback.onLost(null);
        Thread.sleep(1200);
        SystemClock.sleep(2000);
        // Wall-clock time passes the 1 s due point, the fake clock is advanced, and this last
        // pause lets any download started by mistake finish before the check.
        Thread.sleep(200);
        assertFalse(FileCache.get(due).isComplete());
        callback.onAvailable(null);
        waitFor(() -> FileCache.get(due).isComplete());

        // Started offline, the queue waits; regaining connectivity (broadcast) starts it.
        network.setActiveNetworkInfo(null);
        // Added while offline and due at once, so only the lack of a network keeps the queue from
        // fetching it.
        String offline = placeholder(base + "/png?offline", 0);
        fetcher.start();
        Thread.sleep(300);
        assertFalse(FileCache.get(offline).isComplete());
        // Restores a connected Wi-Fi network in the shadow before the change is announced.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The receiver reads the state through IoUtils.isEnabled, which is why the network is set
        // before this broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, which Robolectric runs only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> FileCache.get(offline).isComplete());
    }

    @Test
    public void cleanCacheDropsExpiredOldestAndUntrackedFiles() throws Exception {
        // maxCacheBytes is 20 and each file 8 bytes: expired goes first, then oldest until 16 remain.
        FetchEntry expired = complete(base + "/expired", 0, -1);
        FetchEntry oldest = complete(base + "/oldest", 0, 60);
        FetchEntry newer = complete(base + "/newer", 1, 60);
        FetchEntry newest = complete(base + "/newest", 2, 60);
        File untracked = new File(FileUtils.subDir(FileUtils.cacheRoot()), "untracked");
        // A file in the cache folder that has no FileCache entry.
        Files.write(untracked.toPath(), PNG);

        fetcher.cleanCache();
        // The four 8-byte files total 32 bytes. Dropping the expired one leaves 24, still above
        // 20, so the oldest goes too, which leaves 16 bytes in two entries.
        assertEquals(2, FileCache.all().size());
        assertTrue(newer.isComplete() && newest.isComplete());
        assertFalse(new File(expired.path).exists() || new File(oldest.path).exists() || untracked.exists());
    }

    @Test
    public void configFileSetsLimitsAndItsChangesReachFetcher() throws Exception {
        // contentTypes replaces the image defaults entirely, so text/plain is accepted; this
        // config omits maxSize, which falls back to its 5 MiB default.
        config("{\"pollIntervalSeconds\":0,\"contentTypes\":[\"text/plain\"]}");
        fetcher.onConfigChanged(ServiceRegistry.get("ads", FileUtils.rootDir(), fetcher));
        assertEquals(1, fetch(base + "/text").done.get());

        CountDownLatch changed = new CountDownLatch(1);
        // A second observer on the same watcher, released only when a change carries maxSize 4.
        ServiceRegistry.get("ads", FileUtils.rootDir(), config -> {
            if (((AdConfig) config).limits.maxSize == 4) changed.countDown();
        });
        config("{\"pollIntervalSeconds\":0,\"maxSize\":4}");
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        // A limit of four bytes is below the eight-byte body, so the fetcher, itself an observer,
        // now rejects the download with status 4.
        assertEquals(4, fetch(base + "/png").status);
    }

    private static void config(String json) throws Exception {
        // Writing a temporary file and then renaming it means the watcher never reads a
        // half-written ads.json.
        File tmp = new File(FileUtils.rootDir(), "ads.tmp");
        Files.write(tmp.toPath(), json.getBytes(UTF_8));
        assertTrue(tmp.renameTo(new File(FileUtils.rootDir(), "ads.json")));
    }

    /**
     * Adds an entry for a URL that is not yet downloaded, due entryDelaySeconds from now and
     * expiring in 60 s; the URL returned is its FileCache key.
     */
    private static String placeholder(String url, long entryDelaySeconds) {
        FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
        builder.init(url, entryDelaySeconds, 60);
        FileCache.put(builder.build());
        return url;
    }

    private static FetchEntry complete(String url, long entryDelaySeconds, long ttlSeconds) throws Exception {
        File file = FileUtils.cacheFile(url);
        // The file is written before fromResponse reads it, so the entry records size 8 and is
        // complete at once.
        Files.write(file.toPath(), PNG);
        FetchEntry.FetchEntryBuilder builder = new FetchEntry.FetchEntryBuilder();
        builder.fromResponse(url, file.getPath(), null, entryDelaySeconds, ttlSeconds);
        FetchEntry entry = builder.build();
        FileCache.put(entry);
        return entry;
    }

    private Listener fetch(String... urls) throws Exception {
        GroupRequest[] requests = new GroupRequest[urls.length];
        for (int i = 0; i < urls.length; i++) {
            requests[i] = new GroupRequest(urls[i]);
        }
        Listener listener = new Listener();
        // Runs the group through GroupStarter on the fetcher's assetPool and waits up to 10 s for
        // either a done call or a progress call.
        fetcher.assetPool.execute(new GroupStarter(fetcher, new PendingGroup(listener, requests)));
        assertTrue(listener.latch.await(10, TimeUnit.SECONDS));
        // The download's callback restarts the queue after telling the group: let it finish, so
        // the queue and the next direct download don't race for one entry.
        fetcher.adPool.submit(() -> { }).get();
        return listener;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 500 rounds, about 10 s in all, then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static final class Listener implements GroupListener {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicInteger done = new AtomicInteger();
        volatile PendingGroup group;
        /**
         * -1 means no progress status has arrived; these fields are volatile because the fetcher's
         * threads write them and the test thread reads them.
         */
        volatile byte status = -1;

        @Override
        public void onGroupDone(PendingGroup group) {
            this.group = group;
            done.incrementAndGet();
            latch.countDown();
        }

        @Override
        public void onGroupProgress(PendingGroup group, byte status) {
            this.status = status;
            // Either callback releases the latch, so fetch returns on the first outcome, whether
            // it is success or failure.
            latch.countDown();
        }
    }
}
