/*
 * Small helpers for the fetcher: a connectivity check through FileUtils' context, and a close that
 * swallows IOException.
 */
package app.asset.fetch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.Closeable;
import java.io.IOException;

final class IoUtils {

    /** True when the active network is connected. */
    static boolean isEnabled() {
        ConnectivityManager manager = (ConnectivityManager) FileUtils.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs FileUtils.init first; having no active network counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void closeQuietly(Closeable closeable) {
        try {
            // Only IOException is swallowed, and a null argument throws.
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
