/*
 * Foreground service that keeps the process and network awake for radio use. On creation it takes
 * a partial wake lock capped at 24 hours and a Wi-Fi lock, posts an ongoing quiet notification,
 * and sets a one-minute wake-up alarm aimed at HeartbeatReceiver. Later start commands either
 * reschedule that alarm (action CHECK_CONNECTION) or re-post the notification and tell native code
 * the service started. Other code reaches the live service through the static instance to push the
 * connection status and current talker, and each update rebuilds the notification text. onDestroy
 * releases both locks and tells native code the service stopped.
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
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public class QsoLinkService extends Service {
    /**
     * These three fields are read only by startMyForeground to build the notification text.
     */
    private boolean isConnected = false;
    private String connectionStatus = "Ready";
    private String currentTalker = "";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not alive.
     */
    private static QsoLinkService instance;
    public static QsoLinkService getInstance() { return instance; }


    private static final String TAG = "QSOLinkService";
    private static final String CHANNEL_ID = "QSOLink_Service_Channel_V2";
    private static final int NOTIFICATION_ID = 3000;

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this; // On s'enregistre comme étant le cerveau actif       

        Log.d(TAG, "Service Unifié : Initialisation (Target API 36)");

        // 1. Initialisation du WakeLock système
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "QSOLink:RadioLock"
            );
            // Not reference counted, so a single release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            // The timeout is 24*60*60*1000 = 86,400,000 ms; after that the lock releases itself.
            wakeLock.acquire(24 * 60 * 60 * 1000L);    
        }

        // 2. Initialisation du WiFi Lock
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Mode LOW_LATENCY si disponible, sinon HIGH_PERF.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10+
		        // The low-latency mode needs API 29 (Android 10); older versions get the
		        // high-performance mode.
		        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "QSOLink:WiFiTurbo");
		    } else {
		        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "QSOLink:WiFiTurbo");
		    }
		    wifiLock.acquire();
		    Log.e("QSOLink_Service", "WIFI_LOCK: Low Latency Mode Engaged.");
	    }

        // Going foreground in onCreate meets the startForegroundService deadline even before
        // onStartCommand runs.
        startMyForeground();
        scheduleNextCheck();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The alarm path only re-arms the next check; it skips the notification refresh and the
        // native call.
        if (intent != null && "CHECK_CONNECTION".equals(intent.getAction())) {
            scheduleNextCheck();
            return START_STICKY;
        }

        startMyForeground();
        // UnsatisfiedLinkError means the native library is not loaded; it is caught so the service
        // keeps running.
        try { notifyServiceStarted(); } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "JNI : Bibliothèque C++ non chargée");
        }
        return START_STICKY;
    }

    /**
     * Also called on every status change; calling startForeground again with the same ID replaces
     * the shown notification in place.
     */
    private void startMyForeground() {
        createNotificationChannel();
        
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // --- LOGIQUE DE TEXTE ENRICHIE ---
        String statusMsg = isConnected ? "Network Active: " + connectionStatus : "Waiting for connection...";

        // Si on est en train de parler ou si quelqu'un parle, on l'affiche
        if (currentTalker != null && !currentTalker.isEmpty()) {
            // A non-empty talker overrides the connected/waiting text whatever isConnected is. For
            // example, talker "ABC" with status "TG 91" gives "RX: ABC | TG 91".
            statusMsg = "RX: " + currentTalker + " | " + connectionStatus;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("QSOLink Radio Console")
                .setContentText(statusMsg)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true) // Évite que le son/vibreur s'active à chaque mise à jour
                .setContentIntent(pendingIntent);

	    // On API 31 and above, the notification is shown at once instead of after the platform's
	    // default delay.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
		    builder.setForegroundServiceBehavior(
		        NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
	    }
		Notification notification = builder.build();

		try {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+
		        int type = 0;
		        // In this branch the SDK is already 34 or above, so all three checks pass and the
		        // type is MICROPHONE | LOCATION | CONNECTED_DEVICE.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;

		        startForeground(NOTIFICATION_ID, notification, type);
		    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11, 12, 13
		        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
		    } else {
		        // Pour tout ce qui est en dessous d'Android 11
		        startForeground(NOTIFICATION_ID, notification);
		    }
		} catch (Exception e) {
		    // The failure is only logged, so the service keeps running even though it may not be
		    // in the foreground.
		    Log.e(TAG, "FATAL: Foreground start failed. Android security blocked the service.");
		    Log.e(TAG, "Error Detail: " + e.getMessage());
		}
     
    }

    private void createNotificationChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when none exists with this ID, so an existing channel keeps
        // its settings.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            // Importance LOW pour qu'il reste discret
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "QSOLink Background Service",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Maintains Radio Connection & Audio");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
        }
    }

    public void updateConnectionStatus(String status, boolean connected) {
        this.connectionStatus = status;
        this.isConnected = connected;
        // Disconnecting also forgets the talker, so the notification falls back to the waiting
        // text.
        if (!connected) this.currentTalker = ""; // On oublie qui parlait si on se déconnecte
        startMyForeground(); // On rafraîchit la notification
    }

    public void updateCurrentTalker(String callsign) {
        this.currentTalker = callsign;
        startMyForeground(); // On rafraîchit la notification à chaque changement de talker
    }

    private void scheduleNextCheck() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, HeartbeatReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            // Fires 60,000 ms after now on the elapsed-realtime clock, even in Doze. The alarm is
            // one-shot, so it is re-armed on each CHECK_CONNECTION; the same request code and
            // FLAG_UPDATE_CURRENT make each new alarm replace the pending one.
            long triggerAt = SystemClock.elapsedRealtime() + (1 * 60 * 1000);
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service Unifié Détruit");
        instance = null;
        // Each lock is released only if still held, since the 24-hour timeout may already have
        // freed the wake lock.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        // Native errors are swallowed so teardown always reaches stopForeground and
        // super.onDestroy.
        try { notifyServiceStopped(); } catch (Exception | UnsatisfiedLinkError ignored) {}
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Returns null, so the service cannot be bound; it runs only when started.
     */
    @Nullable @Override public IBinder onBind(Intent intent) { return null; }
    public static void startService(Context context) { 
	    if (context == null) return;
	    Intent intent = new Intent(context, QsoLinkService.class);
	    try {
	        // startForegroundService obliges the service to call startForeground soon, which
	        // onCreate does; a refusal by the platform is logged instead of thrown.
	        context.startForegroundService(intent); 
	    } catch (Exception e) {
	        Log.e("QSOLinkService", "Failed to start service: " + e.getMessage());
	    }
	}

    public static void stopService(Context context) {
        if (context == null) return;
        Intent intent = new Intent(context, QsoLinkService.class);
        context.stopService(intent);
    }

    public static native void notifyServiceStarted();
    public static native void notifyServiceStopped();
}
