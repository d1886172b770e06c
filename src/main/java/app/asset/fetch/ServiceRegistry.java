package app.asset.fetch;

import android.os.FileObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reads name.json configs from a folder and tells registered observers when the file changes.
 * Only the "ads" config (AdConfig) exists.
 */
public final class ServiceRegistry {

    /**
     * One watcher per config file, held here so it is not collected while it watches.
     */
    private static final Map<String, Watcher> WATCHERS = new HashMap<String, Watcher>();

    public interface ConfigObserver {
        void onConfigChanged(ConfigBase config);
    }

    /**
     * Synchronized so that callers for one file share one watcher. The observer may be null, and
     * the result is never null.
     */
    static synchronized ConfigBase get(String name, File dir, ConfigObserver observer) {
        File file = new File(dir, name + ".json");
        Watcher watcher = WATCHERS.get(file.getAbsolutePath());
        if (watcher == null) {
            watcher = new Watcher(file);
            WATCHERS.put(file.getAbsolutePath(), watcher);
            watcher.startWatching();
        }
        if (observer != null) {
            // A set: adding the same observer twice keeps one. Copy-on-write lets onEvent iterate
            // while get adds.
            watcher.observers.add(observer);
        }
        ConfigBase config = load(file);
        // A missing or unreadable file yields an AdConfig with every default.
        return config != null ? config : new AdConfig(new JSONObject());
    }

    /**
     * Returns null when the file is missing or unreadable.
     */
    private static ConfigBase load(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The buffer is sized from the length at open. A file that shrank makes readFully
            // throw EOFException, an IOException, so null is returned.
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return new AdConfig(new JSONObject(new String(bytes, "UTF-8")));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * Watches the folder rather than the file, so a config replaced by a rename is still seen.
     */
    private static final class Watcher extends FileObserver {
        final File file;
        final Set<ConfigObserver> observers = new CopyOnWriteArraySet<ConfigObserver>();

        Watcher(File file) {
            // MODIFY and CREATE too: Robolectric's FileObserver shadow reports only those (a file
            // moved in arrives as CREATE), not CLOSE_WRITE or MOVED_TO.
            super(file.getParent(), CLOSE_WRITE | MOVED_TO | MODIFY | CREATE);
            this.file = file;
        }

        @Override
        public void onEvent(int event, String path) {
            // Paths arrive relative to the watched folder, so events for other files there are
            // dropped. A null path never equals the name.
            if (!file.getName().equals(path)) return;
            ConfigBase config = load(file);
            // A file still being written may not parse yet; its next event re-reads it.
            if (config == null) return;
            // Observers run on FileObserver's event thread, not the main thread.
            for (ConfigObserver observer : observers) {
                observer.onConfigChanged(config);
            }
        }
    }
}
