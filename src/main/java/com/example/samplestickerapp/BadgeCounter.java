package com.example.samplestickerapp;

import android.content.SharedPreferences;

/** The user's coins, as the app stores them; BaseActivity hands it the app's preferences. */
class BadgeCounter {

    static final String PREFERENCES = "coins";
    /**
     * Null until a BaseActivity's onCreate sets it. Calling getCount earlier throws
     * NullPointerException.
     */
    static SharedPreferences preferences;

    CharSequence getCount() {
        // A count never stored shows as "0".
        return String.valueOf(preferences.getInt("count", 0));
    }
}
