/*
 * Builds AudioCacheService and AudioService once, registers their binders with the application
 * shadow, and keeps them in a map by class name. run then loops: it idles the main looper, takes
 * the next recorded start intent and passes it to deliver. deliver reuses a kept service, or
 * builds one on first use, and calls onStartCommand with a rising start id. Tests create a Host
 * before any screen so that bindings resolve to these instances.
 */
package com.galrimex.dj.soda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part under Robolectric, where startService and bindService only record their intents: creates the
 * services the app starts or binds, hands them the recorded intents and their binders to the connections, and tells
 * the MediaPlayer shadow that every data source plays for two seconds.
 */
public final class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioCacheService cacheService;
    public final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public Host()
    {
        // Every source reports a 2000 ms duration and no preparation delay, and the tests' timing
        // checks rely on both numbers.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowApplication shadow = shadowOf(app);
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        // The two cache intent forms are registered separately but share one binder, so binding
        // with or without ACTION_START reaches the same instance.
        IBinder cacheBinder = cacheService.onBind(null);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cacheName, cacheBinder);
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), cacheName, cacheBinder);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // AudioService is matched by component name alone, whatever action the intent carries.
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
        // deliver looks services up here by class name, so start intents reach these same
        // instances.
        services.put(AudioCacheService.class.getName(), cacheService);
        services.put(AudioService.class.getName(), audioService);
    }

    /** Delivers started services' intents and runs the main looper until nothing has happened for a while. */
    public void run()
    {
        // Quiet means no pending looper work and no new start intent. 1500 ms of quiet ends the
        // loop, and 20 seconds is a hard limit.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500)
        {
            // Checked before idle, because after idle the looper would always look idle.
            if (!shadowOf(Looper.getMainLooper()).isIdle())
            {
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null)
            {
                deliver(intent);
                quietSince = System.currentTimeMillis();
            }
            else
            {
                // With nothing to deliver, a short sleep lets work on other threads, such as a
                // download, post back to the main looper.
                sleep(50);
            }
        }
        // A final idle runs anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As Android does: one instance a service while it runs, each intent through onStartCommand. */
    private void deliver(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        if (intent.getAction() == null && name.equals(AudioCacheService.class.getName()))
        {
            // Robolectric records bindService intents among the started ones; the app starts this service with actions
            return;
        }
        Service service = services.get(name);
        if (service == null)
        {
            try
            {
                // Built with the intent so the new service sees it as its starting intent, then
                // kept for later intents.
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            }
            catch (ClassNotFoundException e)
            {
                // A start intent naming an unknown class fails the test at once.
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        // startId rises across all services, not per service.
        service.onStartCommand(intent, 0, ++startId);
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
