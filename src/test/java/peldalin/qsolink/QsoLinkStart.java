/*
 * Drains the queue of service starts that the app recorded, creating and starting each service
 * with its own intent and printing its foreground notification. It then reports whether the mic
 * thread is alive.
 */
package peldalin.qsolink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: the start command). It plays the host: grants the
 * microphone, launches MainActivity, starts the services that the activity asked for, and prints
 * what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class QsoLinkStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(MainActivity.class).setup();

        Intent started;
        // The loop runs until the queue is empty, so a service started from another service's
        // create or start is also built.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // asSubclass throws if the named class is not a Service.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Each service gets flags 0 and start id 1, as a first start would.
            Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println(type.getSimpleName() + " notification: "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Only the mic thread is looked for, by its exact name; "running" means that thread is
        // alive.
        boolean audioRunning = Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("QSOLink_Mic_Turbo") && t.isAlive());
        System.out.println("Audio pipeline: " + (audioRunning ? "running" : "not running"));
    }
}
