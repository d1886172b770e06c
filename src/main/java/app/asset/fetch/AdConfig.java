/*
 * Turns one flat JSON object into two value groups: cache timing and size settings, and
 * per-download limits with an allowed content-type list. The constructor hands the same object to
 * both groups, so each key is read by the group that owns it. An empty object, which
 * ServiceRegistry builds when ads.json can't be loaded, yields every default.
 */
package app.asset.fetch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Built from a flat JSON object whose keys are named like the fields; missing keys take defaults.
 */
public final class AdConfig extends ConfigBase {

    final AdCacheSettings settings;
    final AdCacheLimits limits;

    AdConfig(JSONObject json) {
        settings = new AdCacheSettings(json);
        limits = new AdCacheLimits(json);
    }

    static final class AdCacheSettings {
        final long entryDelaySeconds;
        final long ttlSeconds;
        final long maxCacheBytes;
        final long pollIntervalSeconds;

        AdCacheSettings(JSONObject json) {
            entryDelaySeconds = json.optLong("entryDelaySeconds", 0L);
            // 86400 s is one day; the byte default on the next line is 52,428,800, computed in
            // long.
            ttlSeconds = json.optLong("ttlSeconds", 86400L);
            maxCacheBytes = json.optLong("maxCacheBytes", 50L * 1024 * 1024);
            pollIntervalSeconds = json.optLong("pollIntervalSeconds", 30L);
        }
    }

    static final class AdCacheLimits {
        final long maxSize;
        final List<String> contentTypes = new ArrayList<String>();

        AdCacheLimits(JSONObject json) {
            // The default is 5,242,880 bytes, or 5 MiB.
            maxSize = json.optLong("maxSize", 5L * 1024 * 1024);
            JSONArray types = json.optJSONArray("contentTypes");
            // The four image types are used only when the key is missing or is not an array; an
            // empty array leaves the list empty.
            if (types == null) {
                contentTypes.addAll(Arrays.asList("image/png", "image/jpeg", "image/gif", "image/webp"));
            } else {
                for (int i = 0; i < types.length(); i++) {
                    contentTypes.add(types.optString(i));
                }
            }
        }
    }
}
