/*
 * Home-screen widget showing a callsign, a talkgroup, a status LED, a PTT button and a network
 * list backed by QsoLinkWidgetService. updateAppWidget redraws one widget entirely from the state
 * passed in, forceUpdate applies the same state to every placed instance, and onUpdate draws an
 * idle default. Taps come back as broadcasts to this provider. PTT taps carry the blocked and
 * transmitting flags the button was last drawn with and are forwarded to MainActivity unless
 * blocked without transmitting. List taps carry a network index filled in by the tapped item.
 */
package peldalin.qsolink;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

public class QsoLinkWidget extends AppWidgetProvider {
    private static final String TAG = "QSOLinkWidget";
    public static final String ACTION_WIDGET_PTT = "peldalin.qsolink.ACTION_WIDGET_PTT";
    public static final String ACTION_SELECT_NET = "peldalin.qsolink.ACTION_SELECT_NET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Affichage initial de chaque widget
        for (int appWidgetId : appWidgetIds) {
            // Placeholder state shown until the app pushes real state through forceUpdate.
            updateAppWidget(context, appWidgetManager, appWidgetId, "READY", "NO LINK", false, false);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
     int appWidgetId, String callsign, String tg, boolean isTx, boolean isBlocked) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.qsolink_widget);

        // 1. Infos Textuelles
        views.setTextViewText(R.id.widget_callsign, callsign);
        views.setTextViewText(R.id.widget_tg, tg);

        // 2. LED de Statut
        int ledColor;
        // The checks run in priority order, and callsign must be non-null. "OFFLINE" or
        // "DISCONNECTED" gives gray, then transmitting gives red, then blocked gives orange, and
        // anything else gives green. With isTx and isBlocked both true, the LED is red.
        if (callsign.equals("OFFLINE") || callsign.equals("DISCONNECTED")) {
            ledColor = Color.DKGRAY;
        } else if (isTx) {
            ledColor = Color.RED;
        } else if (isBlocked) {
            ledColor = Color.rgb(255, 165, 0);
        } else {
            ledColor = Color.GREEN;
        }
        // The method is called by name on the LED view, tinting its image with the chosen color.
        views.setInt(R.id.widget_status_led, "setColorFilter", ledColor);

        // 3. LOGIQUE DE LA PASTILLE (ON ÉMISSION)
        // On active visuellement le bouton : setActivated n'est pas accessible aux RemoteViews,
        // le fond d'émission est donc posé directement.
        views.setInt(R.id.widget_ptt_button, "setBackgroundResource", isTx ? R.drawable.widget_ptt_tx_bg : R.drawable.widget_ptt_bg);

        // On bascule l'icône : Cadenas si bloqué hors émission, Micro sinon
        if (isBlocked && !isTx) {
            // The lock icon appears only in the blocked, not-transmitting state, the same state in
            // which onReceive ignores the tap.
            views.setImageViewResource(R.id.widget_ptt_button, android.R.drawable.ic_lock_lock);
        } else {
            views.setImageViewResource(R.id.widget_ptt_button, android.R.drawable.ic_btn_speak_now);
        }

        // 4. Slot Machine
        Intent svcIntent = new Intent(context, QsoLinkWidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras. Setting the intent's own URI as its data makes each
        // widget's adapter intent distinct through its appWidgetId.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_network_list, svcIntent);

        // 5. Interactions
        // --- PTT ---
        Intent pttIntent = new Intent(context, QsoLinkWidget.class);
        pttIntent.setAction(ACTION_WIDGET_PTT);
        pttIntent.putExtra("isBlocked", isBlocked);
        // These extras snapshot the state at draw time; onReceive decides using them, not live
        // state. The widget ID is the request code, so each widget has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        pttIntent.putExtra("isTx", isTx);
        // On utilise l'ID du widget pour avoir un PendingIntent distinct par widget
        PendingIntent pttPending = PendingIntent.getBroadcast(context, appWidgetId, pttIntent, 
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_ptt_button, pttPending);

// --- LOGIQUE DE SÉLECTION RÉSEAU ---
        Intent netClickIntent = new Intent(context, QsoLinkWidget.class);
        netClickIntent.setAction(ACTION_SELECT_NET);
        
        // On utilise FLAG_MUTABLE car le fill-in intent de la liste ajoute 'net_index'
        // dans l'Intent via setPendingIntentTemplate
        PendingIntent templatePending = PendingIntent.getBroadcast(context, 0, netClickIntent, 
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The list items add net_index to this template, which is why it is mutable.
        views.setPendingIntentTemplate(R.id.widget_network_list, templatePending);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the list reload from its factory on every redraw.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_network_list);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass still handles the standard widget broadcasts, such as updates.
        super.onReceive(context, intent);
        if (ACTION_WIDGET_PTT.equals(intent.getAction())) {
	        boolean isBlocked = intent.getBooleanExtra("isBlocked", false);
	        boolean isTx = intent.getBooleanExtra("isTx", false);
	    
	        // Forwarded whenever the widget was transmitting, even if blocked. For example,
	        // isBlocked true with isTx false is ignored, while isTx true goes through.
	        if (isTx || !isBlocked) {
	            Log.i(TAG, "Widget PTT Clicked - Sending to MainActivity");
	            MainActivity.handleWidgetPtt();
	        } else {
	            Log.w(TAG, "Widget Click Ignored: System Blocked");
	        }
	    }
        if (ACTION_SELECT_NET.equals(intent.getAction())) {
            // -1 means the tap carried no index, and nothing changes.
            int idx = intent.getIntExtra("net_index", -1);
            if (idx != -1) {
                Log.i(TAG, "Widget: Switching to Network Index " + idx);
                MainActivity.handleWidgetNetworkChange(idx);
            }
        }
    }

    /**
     * Does nothing when no widget of this provider is placed.
     */
    public static void forceUpdate(Context ctx, String cs, String tg, boolean isTx, boolean isBlocked) {
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        int[] ids = awm.getAppWidgetIds(new ComponentName(ctx, QsoLinkWidget.class));
        for (int id : ids) {
            // On transmet tout l'état à l'affichage unitaire
            updateAppWidget(ctx, awm, id, cs, tg, isTx, isBlocked);
        }
    }
}
