/*
 * Starts QsoLinkService and VoipBackgroundService under Robolectric. It checks the foreground
 * notification text as the link and the talker change, the wake and Wi-Fi locks, the one-minute
 * heartbeat alarm, and that everything is released on stop. startRequested takes the next queued
 * start intent, checks its target and starts that service with it, so the calls must follow the
 * order of the starts. ParrotCore.notices collects each service's start and stop notices.
 */
package peldalin.qsolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import nativecore.ParrotCore;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single alarm shadow is kept for the whole test class, so all tests read the same scheduled
     * list.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void setUp() {
        ParrotCore.reset();
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Counts the Wi-Fi locks currently held; each running service is expected to hold one.
     */
    private int wifiLocksHeld() {
        return shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount();
    }

    private <T extends android.app.Service> ServiceController<T> startRequested(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Consumes the intent from the queue, so the next call sees the following start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    @Test
    public void qsoLinkServiceRunsInForegroundWithLocksAndStatusTexts() {
        QsoLinkService.startService(app);
        ServiceController<QsoLinkService> controller = startRequested(QsoLinkService.class);
        QsoLinkService service = controller.get();
        // Taken right after create and start, so this is the service's own wake lock.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("QSOLink Radio Console", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Waiting for connection...", text(notification));
        assertTrue(wakeLock.isHeld());
        assertEquals(1, wifiLocksHeld());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The heartbeat is armed exactly one minute after the current elapsed time.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.getTriggerAtMs());
        assertEquals(List.of("QsoLinkService started"), ParrotCore.notices);

        service.updateConnectionStatus("LINK 1", true);
        assertEquals("Network Active: LINK 1", text(shadowOf(service).getLastForegroundNotification()));
        service.updateCurrentTalker("F4ABC");
        // The talker is combined with the link name.
        assertEquals("RX: F4ABC | LINK 1", text(shadowOf(service).getLastForegroundNotification()));
        service.updateConnectionStatus("LINK 1", false);
        // A disconnect goes back to the waiting text, even though a talker was set.
        assertEquals("Waiting for connection...", text(shadowOf(service).getLastForegroundNotification()));

        // Destroying the service clears the instance, releases both locks and adds the stop
        // notice.
        controller.destroy();
        assertNull(QsoLinkService.getInstance());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocksHeld());
        assertEquals(List.of("QsoLinkService started", "QsoLinkService stopped"), ParrotCore.notices);
    }

    @Test
    public void heartbeatReachesEachRunningServiceWhichRearmsTheAlarm() throws Exception {
        QsoLinkService.startService(app);
        ServiceController<QsoLinkService> link = startRequested(QsoLinkService.class);
        VoipBackgroundService.startVoipService(app, "localhost", 0, "", 0);
        ServiceController<VoipBackgroundService> voip = startRequested(VoipBackgroundService.class);
        // get, unlike peek, removes the alarm from the list, so the later reads see only the
        // alarms armed again.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();

        // The clock is moved on by the alarm's minute and the alarm is fired by hand.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        first.operation.send();
        // Idling the main looper delivers the broadcast to HeartbeatReceiver.
        shadowOf(app.getMainLooper()).idle();
        Intent toLink = shadowOf(app).getNextStartedService();
        // The two intents come in the order in which the receiver checks the services:
        // QsoLinkService, then VoipBackgroundService.
        Intent toVoip = shadowOf(app).getNextStartedService();
        assertEquals("CHECK_CONNECTION", toLink.getAction());
        assertEquals(QsoLinkService.class.getName(), toLink.getComponent().getClassName());
        assertEquals("CHECK_CONNECTION", toVoip.getAction());
        assertEquals(VoipBackgroundService.class.getName(), toVoip.getComponent().getClassName());

        link.withIntent(toLink).startCommand(0, 2);
        // Handling CHECK_CONNECTION arms the next alarm 60,000 ms after the advanced clock; each
        // service is checked separately.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.getNextScheduledAlarm().getTriggerAtMs());
        voip.withIntent(toVoip).startCommand(0, 2);
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.getNextScheduledAlarm().getTriggerAtMs());

        link.destroy();
        voip.destroy();
        // With both instances gone, the receiver starts nothing.
        new HeartbeatReceiver().onReceive(app, new Intent(app, HeartbeatReceiver.class));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void voipServiceStartsAndStops() {
        VoipBackgroundService.startVoipService(app, "localhost", 0, "", 0);
        ServiceController<VoipBackgroundService> controller = startRequested(VoipBackgroundService.class);
        VoipBackgroundService service = controller.get();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // After the first notification, the VoIP service's updates are read from
        // NotificationManager under id 1001 rather than from the last foreground notification.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        assertEquals("Ready to connect", text(shadowOf(service).getLastForegroundNotification()));
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(wakeLock.isHeld());
        assertEquals(1, wifiLocksHeld());
        assertEquals(List.of("VoipBackgroundService started"), ParrotCore.notices);

        service.updateConnectionStatus("LINK 1", true);
        assertEquals("Link Active: LINK 1", text(shadowOf(notifications).getNotification(1001)));
        service.updateCurrentTalker("F4ABC");
        assertEquals("RX: F4ABC on LINK 1", text(shadowOf(notifications).getNotification(1001)));
        service.updateConnectionStatus("LINK 1", false);
        assertEquals("Ready to connect", text(shadowOf(notifications).getNotification(1001)));

        // The stop goes out as a STOP_VOIP start intent and is delivered as a start command.
        VoipBackgroundService.stopVoipService(app);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_VOIP", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        // The service stops itself and releases both locks before it is destroyed.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocksHeld());
        assertEquals(List.of("VoipBackgroundService started", "VoipBackgroundService stopped"), ParrotCore.notices);
        controller.destroy();
    }

    @Test
    public void servicesStopWhileCoreLibraryIsNotLoaded() {
        // With ParrotCore marked not loaded, both services must still leave the foreground when
        // stopped, and the VoIP service must still stop itself.
        ParrotCore.loaded = false;
        QsoLinkService.startService(app);
        ServiceController<QsoLinkService> link = startRequested(QsoLinkService.class);
        link.destroy();
        assertTrue(shadowOf(link.get()).isForegroundStopped());

        VoipBackgroundService.startVoipService(app, "localhost", 0, "", 0);
        ServiceController<VoipBackgroundService> voip = startRequested(VoipBackgroundService.class);
        VoipBackgroundService.stopVoipService(app);
        voip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(voip.get()).isForegroundStopped());
        assertTrue(shadowOf(voip.get()).isStoppedBySelf());
        voip.destroy();
    }
}
