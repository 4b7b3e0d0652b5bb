package com.cymelin.belmirs;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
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

    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }
}
