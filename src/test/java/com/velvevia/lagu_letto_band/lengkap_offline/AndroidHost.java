package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android does: one instance of each class, created at its first
 * start or bind; each started intent handed to onStartCommand; an IntentService's work done on
 * its own worker thread; a service that stopped itself destroyed once its work is done.
 */
final class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final Set<String> bound = new HashSet<String>();
    private int startId;

    /**
     * Each test is a new process: LocalBroadcastManager's singleton starts anew.
     */
    AndroidHost() throws ReflectiveOperationException {
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    <T extends Service> T service(final Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Creates the service so that a bindService call connects to it.
     */
    <T extends Service> T bindable(final Class<T> serviceClass) {
        final T service = service(serviceClass);
        bound.add(serviceClass.getName());
        shadowOf(application).setComponentNameAndServiceForBindService(
            new ComponentName(application, serviceClass), service.onBind(new Intent(application, serviceClass)));
        return service;
    }

    /**
     * Hands on one start intent without waiting for its work.
     */
    Service start(final Intent intent) throws ClassNotFoundException {
        final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        destroyIfStopped(service);
        return service;
    }

    /**
     * Delivers every started intent and broadcast until none is left.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // Robolectric records a bindService call as a start too.
            if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                continue;
            }
            finish(start(intent));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for an IntentService's work: until its worker is idle, or, once it is destroyed,
     * until the worker ends.
     */
    void finish(final Service service) throws Exception {
        if (service instanceof IntentService) {
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            final Looper looper = (Looper) field.get(service);
            if (services.get(service.getClass()) == service) {
                shadowOf(looper).idle();
            }
            else {
                looper.getThread().join(10000);
            }
        }
        destroyIfStopped(service);
    }

    private void destroyIfStopped(final Service service) {
        if (services.get(service.getClass()) == service && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.remove(service.getClass());
        }
    }

    /**
     * Runs the main looper and the started services until the condition holds, for at most ten
     * seconds.
     */
    void runUntil(final BooleanSupplier condition) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            run();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Collects the local broadcasts of the given actions.
     */
    List<Intent> listen(final String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        final IntentFilter filter = new IntentFilter();
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * The last of the intents with the given action, or null.
     */
    static Intent last(final List<Intent> intents, final String action) {
        Intent found = null;
        for (final Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
