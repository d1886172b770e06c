/*
 * Fills the update screen from remote config values and an intent extra, and opens the app's store
 * listing, built from the package name, when the button is pressed.
 */
package com.example.samplestickerapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tochie.naijastickerapp.R;

/** The update notice; a forced update ("force_update" 1) can't be left with back. */
public class NotifyUpdateActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_update);
        // AppConfig returns the shared remote config instance, so these are its active values;
        // keys that have no value come back as empty strings.
        FirebaseRemoteConfig remoteConfig = new AppConfig().getRemoteConfig();
        ((TextView) findViewById(R.id.update_title)).setText(remoteConfig.getString("update_title"));
        ((TextView) findViewById(R.id.update_desc)).setText(remoteConfig.getString("update_desc"));
        ((TextView) findViewById(R.id.server_version)).setText("Version " + getIntent().getStringExtra("server_version"));
        findViewById(R.id.update_button).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))));
    }

    @Override
    public void onBackPressed() {
        // Any value other than the string "1", including a missing extra, lets back work as usual;
        // "1" swallows the press.
        if (!"1".equals(getIntent().getStringExtra("force_update"))) {
            super.onBackPressed();
        }
    }
}
