package did.chicapps.romeosantos;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's services under Robolectric, as Android would: each intent that a service
 * starts is handed on to that service, one instance per service for the run. It takes commands in
 * the form of {@code am startservice}, separated by ';', from the system property "start":
 * <pre>mvn -B test -Dtest=Start -Dstart="-n .AudioCacheService -a ACTION --es KEY VALUE; ..."</pre>
 * and prints each local broadcast and the files the run wrote. The tests use the same hand-on.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static final String PACKAGE = "did.chicapps.romeosantos";
    /**
     * Every local broadcast received since the application last changed, in arrival order.
     */
    static final List<Intent> broadcasts = new ArrayList<>();
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static Application application;
    private static boolean print;
    /**
     * Raised before each start, so the first intent gets startId 1, as on Android.
     */
    private static int startId;

    @Test
    public void start() throws Exception {
        print = true;
        // With the property unset the default "" sends nothing; empty commands between semicolons
        // are skipped.
        for (String command : System.getProperty("start", "").split(";")) {
            if (command.trim().length() > 0) {
                send(intent(command.trim().split("\\s+")));
                run();
            }
        }
        list(RuntimeEnvironment.getApplication().getDataDir());
        list(Environment.getExternalStorageDirectory());
    }

    /** An intent from the arguments of {@code am startservice}. */
    static Intent intent(String[] args) {
        final Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-n")) {
                // The ++i in the receiver runs before args[i] is read, so both name the same word.
                // "did.chicapps.romeosantos/.AudioCacheService" becomes
                // "did.chicapps.romeosantos.AudioCacheService"; without a '/', indexOf gives -1
                // and the whole word is kept.
                final String name = args[++i].substring(args[i].indexOf('/') + 1);
                intent.setClassName(PACKAGE, name.startsWith(".") ? PACKAGE + name : name);
            } else if (args[i].equals("-a")) {
                intent.setAction(args[++i]);
            } else {
                // Every other option takes exactly two words; one word too few throws
                // ArrayIndexOutOfBoundsException.
                final String option = args[i], key = args[++i], value = args[++i];
                if (option.equals("--es")) intent.putExtra(key, value);
                else if (option.equals("--ez")) intent.putExtra(key, Boolean.parseBoolean(value));
                else if (option.equals("--ei")) intent.putExtra(key, Integer.parseInt(value));
                else if (option.equals("--el")) intent.putExtra(key, Long.parseLong(value));
                else throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        return intent;
    }

    /** Hands the intent to its service, as Android does for startService. */
    static void send(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; flags are always 0.
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, ++startId);
    }

    /** The run's instance of the service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        // Robolectric gives each test a new application, so the services, broadcasts and receiver
        // of the previous test are dropped here.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            broadcasts.clear();
            final IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Only these sender and name combinations are recorded; a broadcast whose name is not
            // listed never reaches last().
            for (String sender : "AudioCache FileDownloader AudioCacheSaver AudioCacheLoader AudioCacheUpdater Audioplayer_1591038997_6c38738113.PlaylistManager".split(" ")) {
                for (String name : "STATUS_CHANGE DOWNLOADING PROGRESS DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED FILE_NOT_FOUND CANCELLED ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED".split(" ")) {
                    filter.addAction(PACKAGE + "." + sender + ".broadcast." + name);
                }
            }
            LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                    if (print) System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
                }
            }, filter);
        }
        Service service = services.get(type);
        // create() runs onCreate only; onStartCommand comes from send.
        if (service == null) services.put(type, service = Robolectric.buildService(type).create().get());
        return type.cast(service);
    }

    /**
     * Runs the main looper and hands on each started service's intent until the main looper, the
     * services' worker threads and the AsyncTasks have had nothing to do for a while (30 s at most).
     */
    static void run() throws ClassNotFoundException, InterruptedException {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + 30000;
        // The loop ends after 5 quiet rounds in a row, about 50 ms apart, or silently once 30 s
        // have passed.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Measured before idling, so work already queued at the start of a round counts as
            // busy.
            boolean busy = !main.isIdle() || workersBusy();
            main.idle();
            // Delivering a started intent can start further services, so the round counts as busy
            // and the loop goes on.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; busy = true) send(i);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            final Thread.State state = t.getState();
            // Only RUNNABLE and BLOCKED count, so a worker that is sleeping or waiting is taken as
            // idle.
            if ((t.getName().startsWith("IntentService[") || t.getName().startsWith("AsyncTask #"))
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)) return true;
        }
        return false;
    }

    /** The last broadcast of the action (without the package's prefix), or null. */
    static Intent last(String action) {
        Intent found = null;
        // Keeps overwriting, so the latest match wins; the package prefix is added to the given
        // action here.
        for (Intent intent : broadcasts) if (intent.getAction().equals(PACKAGE + "." + action)) found = intent;
        return found;
    }

    private static void list(File file) {
        final File[] files = file.listFiles();
        // A file with no listing is printed if it is a regular file; an empty directory prints
        // nothing.
        if (files != null) for (File f : files) list(f);
        else if (file.isFile()) System.out.println("file " + file + " " + file.length() + " bytes");
    }
}
