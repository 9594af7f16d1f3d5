package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the system's part for the app under Robolectric, which records service starts and binds but
 * runs none: it creates the services that the app starts or binds (one instance a class), hands
 * them their start intents, and destroys a started service once it stops itself.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order makes run() check services for stopSelf(id) in the order they were created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * One counter for all services, so every start gets a distinct id, starting at 1.
     */
    private int startIds;

    Host() {
        // The app's statics live as long as the process; each test starts as a new process.
        Podcast23983_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        // The broadcast manager's singleton keeps receivers from an earlier test unless it is
        // cleared here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The services that the app binds are made as BIND_AUTO_CREATE makes them, and answer
        // the bind intents that the app uses.
        bindable(AudioCacheService.class, null, "cloud.lornevia.quranwadialyamani.AudioCache.action.START");
        bindable(AudioService.class, "cloud.lornevia.quranwadialyamani.audio.action.START");
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // Created before onBind, so the binder handed out comes from the same instance that run()
        // later gives start intents to.
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            bindIntents.add(new Intent.FilterComparison(intent));
            // Robolectric returns this binder for each bindService call whose intent equals this
            // one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class until destroy() drops it; the next call then builds and creates a
        // new one.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Records the app's local broadcasts of the given actions, as a receiver of them would. */
    List<Intent> listen(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it; one with no
        // category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Hands each start intent to its service and lets stopped services go. */
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records binds as starts too. (A start with a bind intent's action, START,
            // asks nothing of the service beyond the bind.)
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Class<? extends Service> type;
            try {
                // Every start intent must name its component; one without a component throws here.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            Service service = service(type);
            // lastStartIds keeps the newest id per class. For example, A is started (1), then B
            // (2), then A (3); A's stopSelf(1) no longer stops it.
            lastStartIds.put(type, ++startIds);
            // Robolectric marks stopSelf() and stopSelf(id) alike; a stop made during
            // onStartCommand that sets no id is a stopSelf().
            ShadowService shadow = shadowOf(service);
            // Flags left over from an earlier start must not count as a stop made by this one.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", -1);
            service.onStartCommand(intent, 0, startIds);
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == -1) {
                destroy(type);
            }
        }
        // stopSelf(id) stops a service once id is its last start.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (lastStartIds.containsKey(entry.getKey())
                    && shadowOf(entry.getValue().get()).getStopSelfId() == lastStartIds.get(entry.getKey())) {
                destroy(entry.getKey());
            }
        }
        // Runs the main-thread work that the services posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroy(Class<?> type) {
        services.remove(type).destroy();
        lastStartIds.remove(type);
    }

    /** Runs the app's work until nothing is left: started services, their workers, the main thread. */
    void idle() throws InterruptedException {
        // At most 50 rounds; if work is still left after that, idle() returns without failing.
        for (int i = 0; i < 50; i++) {
            run();
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (controller.get() instanceof IntentService) {
                    // The worker has done the intents queued before this runnable once it runs.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    CountDownLatch done = new CountDownLatch(1);
                    // post returns false once the worker's looper has quit, and then there is
                    // nothing to wait for.
                    if (new Handler(looper).post(done::countDown) && !done.await(10, TimeUnit.SECONDS)) {
                        fail("service worker busy");
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                // This last pass destroys services whose stopSelf(id) came during the final round.
                run();
                return;
            }
        }
    }

    /** Runs the app until condition holds, for at most ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // fail() throws, so the loop ends once this wall-clock limit passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            run();
            // The short sleep lets background threads move on between checks.
            Thread.sleep(5);
        }
    }
}
