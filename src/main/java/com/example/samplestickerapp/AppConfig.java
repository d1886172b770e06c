package com.example.samplestickerapp;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tochie.naijastickerapp.R;

/** Sets up the shared remote config instance, so any AppConfig object serves the same one. */
class AppConfig {

    /**
     * The minimum fetch interval is 3600 s, one hour. The boxed Long unboxes into the builder's
     * long.
     */
    static final Long REFRESH_INTERVAL = 3600L;

    void initialize() {
        FirebaseRemoteConfig remoteConfig = getRemoteConfig();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(REFRESH_INTERVAL).build());
        // Neither task is awaited, so initialize returns before the settings and defaults are
        // applied.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    FirebaseRemoteConfig getRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }
}
