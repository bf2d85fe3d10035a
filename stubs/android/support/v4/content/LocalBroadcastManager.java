// Stand-in for the unserved Android support library: only the members this app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers broadcasts inside the app: each one reaches every registered receiver whose filter
 * matches it, on the main thread after sendBroadcast returns.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        final Context app = context.getApplicationContext();
        // A different application context replaces the instance and its receivers, whereas the
        // support library keeps its first instance.
        if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /** @return {@code true} if at least one receiver matched. */
    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcastManager") < 0) continue;
            final BroadcastReceiver receiver = receivers.get(i);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A receiver unregistered in the meantime no longer gets it.
                    synchronized (LocalBroadcastManager.this) {
                        if (!receivers.contains(receiver)) return;
                    }
                    receiver.onReceive(context, intent);
                }
            });
            matched = true;
        }
        return matched;
    }
}
