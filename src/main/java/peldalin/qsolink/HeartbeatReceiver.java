package peldalin.qsolink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the one-minute alarm that the services arm and hands it on as a CHECK_CONNECTION start
 * to each service that is running; each of them then arms the next alarm.
 */
public class HeartbeatReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A service that has been destroyed is not started again here, so the heartbeat ends once
        // neither instance exists.
        if (QsoLinkService.getInstance() != null) checkConnection(context, QsoLinkService.class);
        if (VoipBackgroundService.getInstance() != null) checkConnection(context, VoipBackgroundService.class);
    }

    private static void checkConnection(Context context, Class<?> service) {
        context.startService(new Intent(context, service).setAction("CHECK_CONNECTION"));
    }
}
