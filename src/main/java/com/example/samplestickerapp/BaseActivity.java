/*
 * Shared setup for the app's screens: after the platform onCreate it starts Firebase and gives
 * BadgeCounter the app's private coins preferences.
 */
package com.example.samplestickerapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        // This runs on every creation; BadgeCounter.getCount reads this static field, so it needs
        // this line to have run.
        BadgeCounter.preferences = getSharedPreferences(BadgeCounter.PREFERENCES, MODE_PRIVATE);
    }
}
