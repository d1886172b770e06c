package com.example.samplestickerapp;

import android.content.Context;
import android.util.Log;

/** Records app events in the platform log; no analytics service is used. */
class AnalyticsLogger {

    /**
     * The context is used only for its package name, which prefixes each logged event.
     */
    void logEvent(Context context, String event) {
        Log.i("AnalyticsLogger", context.getPackageName() + ": " + event);
    }
}
