package com.cymelin.belmirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the app under Robolectric: runs each service the app starts, as
 * Android would, until nothing more is started or posted.
 */
final class AppHost {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * LocalBroadcastManager keeps one instance for the process; a test's app gets a new one, so
     * that no receiver of an earlier test hears it.
     */
    static void resetLocalBroadcasts() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> controller; (controller = startNextService()) != null; ) {
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Hands the next started service its intent and leaves it working; null when none is left. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> startNextService() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        return controller.withIntent(intent).startCommand(0, ++startId);
    }
}
