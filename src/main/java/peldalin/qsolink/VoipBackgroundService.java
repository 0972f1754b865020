/*
 * Runs a foreground service that keeps the CPU and Wi-Fi awake while the voice link is in use, and
 * shows its state in one ongoing notification. Static helpers start it with startForegroundService
 * and stop it by sending a STOP_VOIP intent, which onStartCommand turns into stopInternal. The
 * first start acquires the locks, tells native code the service started and arms a 60-second alarm
 * to HeartbeatReceiver; each CHECK_CONNECTION start re-arms it. Other components reach the running
 * object through getInstance to change the notification text.
 */
package peldalin.qsolink;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class VoipBackgroundService extends Service {
    private static final String TAG = "QSOLink_Service";
    private static final String CHANNEL_ID = "qsolink_service_channel";
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service
     * object exists.
     */
    private static VoipBackgroundService instance;
    /**
     * Static so it outlives a single start. It makes lock acquisition and the first alarm happen
     * once per run, and stopInternal resets it for the next run.
     */
    private static boolean isServiceRunning = false;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private String connectionStatus = "Ready";
    private String currentTalker = "";
    private boolean isConnected = false;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Log.d(TAG, "Service onCreate: Attaching foreground immediately");
        // On monte la notification tout de suite
        updateForegroundNotification();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QSOLink:ServiceLock");
            // Not reference counted, so one release undoes any number of acquires; the Wi-Fi lock
            // below is set up the same way.
            wakeLock.setReferenceCounted(false);
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The low-latency Wi-Fi mode exists only from Android 10 (Q); older releases fall back
            // to the high-performance mode.
            int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifiLock = wm.createWifiLock(mode, "QSOLink:WifiLock");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On s'assure que la notification est à jour
        updateForegroundNotification();

        // Gestion de l'arrêt demandé par l'app (Intent utilisateur)
        if (intent != null && "STOP_VOIP".equals(intent.getAction())) {
            Log.i(TAG, "Stop action received via Intent");
            stopInternal();
            return START_NOT_STICKY; // Ne pas redémarrer car l'utilisateur a fermé
        }

        // Logique de Démarrage / Persistance
        boolean firstStart = !isServiceRunning;
        // firstStart is taken before this check flips the flag, so only the start that switches
        // the service on arms the first alarm below.
        if (!isServiceRunning) {
            isServiceRunning = true;
            // The wake lock times out after 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, even if
            // stopInternal never runs.
            if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(24 * 60 * 60 * 1000L);
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();

            try {
                notifyServiceStarted();
            } catch (UnsatisfiedLinkError e) {
                // The native library may not be loaded yet on an early start; the start still goes
                // ahead without the notice.
                Log.e(TAG, "C++ Library not ready yet");
            }
        }

        // --- ZONE WATCHDOG ---
        // Action de vérification périodique
        if (intent != null && "CHECK_CONNECTION".equals(intent.getAction())) {
            Log.d("QSOLink_Watchdog", "Watchdog executing check...");
            // The same request code and intent make each schedule replace the pending alarm. A
            // first start carrying CHECK_CONNECTION therefore still leaves only one alarm.
            scheduleNextCheck();
        }

        if (firstStart) {
            scheduleNextCheck();
        }

        // START_STICKY : le système redémarre le service s'il est tué
        return START_STICKY;
    }


    private void updateForegroundNotification() {
        createNotificationChannel();
        Notification notification = createNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 154 = mediaPlayback (2) | location (8) | connectedDevice (16) | microphone (128)
                startForeground(NOTIFICATION_ID, notification,154 );
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // If the platform refuses the foreground start, the error is logged and the service
            // runs on without foreground status.
            Log.e(TAG, "Samsung/Xiaomi Foreground Error: " + e.getMessage());
        }
    }

    private Notification createNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String text;
        if (isConnected) text = "Link Active: " + connectionStatus;
        else text = "Ready to connect";
        // A non-empty talker overrides the link text. For example, status "Room A" with talker
        // "ALPHA" gives "RX: ALPHA on Room A".
        if (currentTalker != null && !currentTalker.isEmpty()) text = "RX: " + currentTalker + " on " + connectionStatus;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QSOLink Active")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_headset)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Checked on every foreground refresh; an existing channel is left as is.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "QSOLink Radio Service", NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
    }

    public void updateConnectionStatus(String status, boolean connected) {
        this.connectionStatus = status;
        this.isConnected = connected;
        // Losing the link also clears the talker, so the notification drops its RX line instead of
        // naming a stale speaker.
        if (!connected) currentTalker = "";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Re-posting under the same NOTIFICATION_ID replaces the foreground notification in place.
        if (nm != null) nm.notify(NOTIFICATION_ID, createNotification());
    }

    public void updateCurrentTalker(String talker) {
        this.currentTalker = talker;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, createNotification());
    }

    public static void startService(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, VoipBackgroundService.class);
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service: " + e.getMessage());
        }
    }

    // Les paramètres sont ignorés
    public static void startVoipService(Context context, String ip, int port, String status, int flags) {
        startService(context);
    }

    public static void stopVoipService(Context context) {
        stopService(context);
    }

    public static void stopService(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, VoipBackgroundService.class);
        intent.setAction("STOP_VOIP");
        // Stopping goes through startService so that onStartCommand sees STOP_VOIP, releases the
        // locks and notifies native code before the service stops itself.
        context.startService(intent);
    }

    public static VoipBackgroundService getInstance() {
        return instance;
    }

    /**
     * Clears isServiceRunning first so a later start re-acquires the locks and re-arms the alarm.
     * It runs from both the STOP_VOIP path and onDestroy.
     */
    private void stopInternal() {
        // On coupe tout
        isServiceRunning = false;

        try {
            // The isHeld checks keep a repeated call, such as the one onDestroy makes after
            // stopSelf, from releasing a lock that is no longer held.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();

            // On coupe le lien avec le C++
            notifyServiceStopped();
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Error during stopInternal: " + e.getMessage());
        }

        // Retire la notification et le statut Foreground
        stopForeground(true);
        // Arrête le Service Android
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopInternal();
        // Cleared after stopInternal so getInstance callers stop reaching a destroyed service.
        instance = null;
        super.onDestroy();
    }


    // --- JNI ---
    private static native void notifyServiceStarted();
    private static native void notifyServiceStopped();

    private void scheduleNextCheck() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, HeartbeatReceiver.class);

        // FLAG_UPDATE_CURRENT : permet de mettre à jour l'Intent existant
        // FLAG_IMMUTABLE : obligatoire à partir d'Android 12
        PendingIntent pi = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Check dans 60s
        long interval = 60000;
        // ELAPSED_REALTIME_WAKEUP counts from boot including sleep and wakes the device, so the
        // check fires 60,000 ms later regardless of wall-clock changes.
        long triggerTime = SystemClock.elapsedRealtime() + interval;

        if (am != null) {
            // setAndAllowWhileIdle : se déclenche aussi en mode Doze
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
        }
    }


}
