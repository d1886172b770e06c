/*
 * Singleton that writes an ExceptionEvent, with its stack trace, to the error log under the
 * fetcher's tag.
 */
package app.asset.fetch;

import android.util.Log;

final class Logger {

    private static final Logger INSTANCE = new Logger();

    static Logger getInstance() {
        return INSTANCE;
    }

    void log(ExceptionEvent event) {
        Log.e(AssetFetcher.TAG, "asset fetch error", event.exception);
    }
}
