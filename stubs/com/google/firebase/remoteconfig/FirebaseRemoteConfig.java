/*
 * Stand-in for Firebase Remote Config (its server can't be reached here). Defaults come from the
 * app's XML resource; a fetch reads the values that stand for the server from a properties file,
 * named by the system property "remoteconfig.server.file" and otherwise
 * remote_config.properties in the app's files folder, and activates them at once; a fetch within
 * the minimum fetch interval of the last one keeps the activated values.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;
    private long lastFetch;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** One instance for the default FirebaseApp; a new app gets a new one. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        Context context = app.getApplicationContext();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    // Adds to earlier defaults; Firebase replaces them with each call.
                    defaults.put(key, value);
                }
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        long now = System.currentTimeMillis();
        // Without settings nothing throttles, unlike Firebase's twelve-hour default.
        if (lastFetch > 0 && settings != null && now - lastFetch < settings.minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(false);
        }
        Properties server = new Properties();
        String path = System.getProperty("remoteconfig.server.file");
        File file = path != null ? new File(path)
                : new File(app.getApplicationContext().getFilesDir(), "remote_config.properties");
        try (InputStream in = new FileInputStream(file)) {
            server.load(in);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        lastFetch = now;
        activated.clear();
        for (String key : server.stringPropertyNames()) {
            activated.put(key, server.getProperty(key));
        }
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public long getLong(String key) {
        try {
            // Unparsable values give 0, skipping defaults, and are trimmed, unlike Firebase.
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
