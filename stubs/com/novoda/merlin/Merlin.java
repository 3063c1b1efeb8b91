// Replacement for Merlin (com.novoda:merlin, not served here): while bound, calls the registered
// Connectables' onConnect on the main thread when ConnectivityManager reports a connected network
// (once on bind if already connected, then on each later reconnect seen via CONNECTIVITY_ACTION).
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity with a CONNECTIVITY_ACTION receiver on the application context and calls
 * each registered Connectable on the main thread whenever the active network turns from not
 * connected to connected, starting with a check posted by bind(). Unlike Merlin, which does this
 * through a bound service, everything here runs on the given context.
 */
public class Merlin {
    private final Context context;
    private final boolean connectableCallbacks;
    private final List<Connectable> connectables = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;
    private boolean wasConnected;

    private Merlin(Context context, boolean connectableCallbacks) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectableCallbacks = connectableCallbacks;
    }

    public void registerConnectable(Connectable connectable) {
        if (!connectableCallbacks) {
            throw new IllegalStateException("Connectable callbacks not enabled: use Builder.withConnectableCallbacks()");
        }
        connectables.add(connectable);
    }

    public void bind() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The sticky copy handed out at registration repeats the state bind() already saw.
                if (!isInitialStickyBroadcast()) onConnectivityChanged();
            }
        };
        wasConnected = false;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mainHandler.post(this::onConnectivityChanged);
    }

    public void unbind() {
        if (receiver == null) return;
        context.unregisterReceiver(receiver);
        receiver = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    private void onConnectivityChanged() {
        if (receiver == null) return;
        boolean connected = isConnected();
        if (connected && !wasConnected) {
            for (Connectable connectable : connectables) connectable.onConnect();
        }
        wasConnected = connected;
    }

    @SuppressWarnings("deprecation")
    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static class Builder {
        private boolean connectableCallbacks;

        public Builder withConnectableCallbacks() {
            connectableCallbacks = true;
            return this;
        }

        public Merlin build(Context context) {
            return new Merlin(context, connectableCallbacks);
        }
    }
}
