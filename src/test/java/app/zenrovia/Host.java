package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric leaves out: the phone book (rows kept per content path; a
 * query answers the asked columns of the rows under that path), and the system running what the
 * app hands it (looper, background tasks, started IntentServices).
 */
public final class Host {
    /**
     * Rows are keyed by content path only, so the authority and any query part of a URI are
     * ignored. They are static, so they outlive a test until phoneBook() clears them.
     */
    private static final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
    /** The long-running services the app started and has not stopped, by component. */
    private static final Map<ComponentName, Service> services = new HashMap<>();
    /**
     * The application that the kept services belong to. It is compared by identity to notice that
     * a new test has begun.
     */
    private static Object servicesOf;

    private Host() {
    }

    public static void phoneBook() {
        rows.clear();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Runs what the app has handed to the system until nothing is left: the main looper's tasks,
     * the background tasks (AsyncTask), and the started IntentServices, each to its end. Other
     * started services are created once and kept running (listed as running, their binder handed
     * to binding clients) until stopped.
     */
    public static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (servicesOf != RuntimeEnvironment.getApplication()) {
            // a new test's device: the services of the last one end with it
            services.values().forEach(Service::onDestroy);
            services.clear();
            servicesOf = RuntimeEnvironment.getApplication();
        }
        // At most 200 rounds. If work is still pending after them, this returns without failing
        // and leaves the caller's assertion to notice.
        for (int round = 0; round < 200; round++) {
            ShadowLooper.idleMainLooper();
            // Stops go before starts. Each round handles only one intent and then idles the looper
            // again, so whatever a service posted runs before the next intent.
            Intent stopped = app.getNextStoppedService();
            if (stopped != null) {
                stopService(stopped.getComponent());
                continue;
            }
            Intent service = app.getNextStartedService();
            if (service != null) {
                runService(service);
                continue;
            }
            if (busy()) {
                sleep();
                continue;
            }
            // a task handed to a pool thread is neither queued nor active for a moment: look again after a pause
            sleep();
            // A finished background task posts its result to the main looper, so that result runs
            // before nothing is judged left.
            ShadowLooper.idleMainLooper();
            if (!busy()) {
                return;
            }
        }
    }

    /** The markers on the maps stand-in, in the order they were added (it draws nothing to tap). */
    public static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    /** A tap on a marker's info window, handed to the listener the app set on the map. */
    public static void tapInfoWindow(GoogleMap map, Marker marker) {
        ReflectionHelpers.<GoogleMap.OnInfoWindowClickListener>getField(map, "onInfoWindowClickListener").onInfoWindowClick(marker);
    }

    /** The screen the activity has just started, built and shown as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the start off the queue, so a second call sees the next one. With no started
        // activity it is null and fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Waits (idling the main looper) until the condition holds, at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time and is checked before each pass. A condition already
        // true returns without settling; otherwise each pass settles and then pauses 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            settle();
            sleep();
        }
    }

    @SuppressWarnings("unchecked")
    private static void runService(Intent intent) {
        try {
            // Only explicit intents work, since the class comes from the component; an intent
            // without one fails here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // on its own worker thread, as the framework runs onHandleIntent
                IntentServiceController<? extends IntentService> service =
                        Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create();
                // A FutureTask makes a throw from onHandleIntent come back from get() as
                // ExecutionException, which then fails settle as IllegalStateException.
                FutureTask<Object> work = new FutureTask<>(() -> ReflectionHelpers.callInstanceMethod(service.get(),
                        "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent)));
                new Thread(work).start();
                // settle blocks until the work ends, then destroys the service, as after the last
                // intent.
                work.get();
                service.destroy();
                return;
            }
            // There is one instance per component: a repeated start reuses it and only calls
            // onStartCommand again.
            Service service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
                services.put(intent.getComponent(), service);
                try {
                    // The binder is registered so that a later bindService gets this service's
                    // binder.
                    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                            intent.getComponent(), service.onBind(intent));
                } catch (UnsupportedOperationException unbindable) {
                    // a service that only runs started
                }
            }
            // Every start passes flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
            // A service that stopped itself during this start is destroyed at once.
            if (shadowOf(service).isStoppedBySelf()) {
                stopService(intent.getComponent());
            }
            // The list is rebuilt from the map after each change, so the activity manager reports
            // exactly the kept services.
            listRunningServices();
        } catch (ClassNotFoundException | InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void stopService(ComponentName component) {
        Service service = services.remove(component);
        if (service != null) {
            service.onDestroy();
            // Cleared so that later binds no longer get the destroyed service's binder.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, null);
            listRunningServices();
        }
    }

    private static void listRunningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName component : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = component;
            running.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private static boolean busy() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Queued pool work, active pool work, a pool thread just handed a task, or pending
        // main-looper tasks all count as busy.
        return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty() || poolThreadRunning()
                || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** A pool thread that has been handed a task but not yet begun it is not counted as active. */
    private static boolean poolThreadRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Pool threads carry this name prefix. An idle one waits, so RUNNABLE means it has
            // work.
            if (thread.getName().startsWith("AsyncTask #") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void addRow(Uri uri, Map<String, Object> row) {
        rows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>()).add(row);
    }

    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A null projection fails here. Columns that a row lacks come back null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Selection, arguments and sort order are ignored, so every row under the path comes
            // back in insertion order. An unknown path gives an empty cursor with the asked
            // columns.
            for (Map<String, Object> row : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
