/*
 * Keeps two registries of connectivity listeners, one of broadcast receivers and one of network
 * callbacks, each in a static map guarded by the singleton's lock. Each register call builds a
 * platform object that forwards to the listener, registers it with the platform, and stores it
 * under a key list. The matching unregister call rebuilds that key, so it can find and release the
 * same platform object.
 */
package app.asset.fetch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tells listeners of connectivity changes, through a broadcast receiver or a network callback.
 * Each listener is registered at most once per action and once for the callback, on the context
 * FileUtils holds: registrations are keyed by that context, to which they belong.
 */
final class NetworkMonitor {

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    /**
     * Keys are lists, which compare element by element, so calls with equal context, action and
     * listener map to one entry.
     */
    private static final Map<List<Object>, BroadcastReceiver> RECEIVERS =
            new HashMap<List<Object>, BroadcastReceiver>();
    private static final Map<List<Object>, ConnectivityManager.NetworkCallback> CALLBACKS =
            new HashMap<List<Object>, ConnectivityManager.NetworkCallback>();

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean available);
    }

    static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    synchronized void registerReceiver(final ConnectivityListener listener, String action) {
        List<Object> key = Arrays.<Object>asList(FileUtils.context(), action, listener);
        // A repeat call does nothing, so a listener never receives the same broadcast twice.
        if (RECEIVERS.containsKey(key)) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's contents are not read; the current state comes from
                // IoUtils.isEnabled instead.
                listener.onConnectivityChanged(IoUtils.isEnabled());
            }
        };
        // No RECEIVER_EXPORTED flag needed on Android 14: the connectivity action is a protected
        // system broadcast.
        FileUtils.context().registerReceiver(receiver, new IntentFilter(action));
        // The entry is stored only after registration returns, so a registration that throws
        // leaves no entry behind.
        RECEIVERS.put(key, receiver);
    }

    synchronized void registerCallback(final ConnectivityListener listener) {
        // This key has no action in it, so it never collides with a receiver registration for the
        // same listener.
        List<Object> key = Arrays.<Object>asList(FileUtils.context(), listener);
        if (CALLBACKS.containsKey(key)) return;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The Network argument is ignored, so a null value is accepted.
                listener.onConnectivityChanged(true);
            }

            @Override
            public void onLost(Network network) {
                listener.onConnectivityChanged(false);
            }
        };
        // The default-network callback needs API 24; API 23 watches any network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manager().registerDefaultNetworkCallback(callback);
        } else {
            manager().registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        }
        // Stored after the platform call, in the same way as for receivers.
        CALLBACKS.put(key, callback);
    }

    /**
     * The parameters come in the opposite order to registerReceiver. A pair that was never
     * registered is ignored, and because the entry is removed first, a second unregister call does
     * nothing.
     */
    synchronized void unregisterReceiver(String action, ConnectivityListener listener) {
        BroadcastReceiver receiver = RECEIVERS.remove(
                Arrays.<Object>asList(FileUtils.context(), action, listener));
        if (receiver != null) {
            FileUtils.context().unregisterReceiver(receiver);
        }
    }

    /**
     * Unknown listeners are ignored, and a repeat call does nothing.
     */
    synchronized void unregisterCallback(ConnectivityListener listener) {
        ConnectivityManager.NetworkCallback callback = CALLBACKS.remove(
                Arrays.<Object>asList(FileUtils.context(), listener));
        if (callback != null) {
            manager().unregisterNetworkCallback(callback);
        }
    }

    private static ConnectivityManager manager() {
        // Looked up on each call through the stored context, so FileUtils.init must have run
        // first.
        return (ConnectivityManager) FileUtils.context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
