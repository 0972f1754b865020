/*
 * Feeds a list-style widget: each data refresh takes the name list from
 * MainActivity.getNetworkNames, or three fixed labels when that list is null or empty or the call
 * throws. Each row then shows one name and carries its position as the click extra "net_index".
 * Row count, item id and extra all come from the same list position, so they stay in step only
 * while the list keeps its order between refreshes.
 */
package peldalin.qsolink;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

class SlotMachineFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private List<String> networks = new ArrayList<>();

    public SlotMachineFactory(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        try {
            List<String> nativeList = MainActivity.getNetworkNames();

            if (nativeList != null && !nativeList.isEmpty()) {
                this.networks = nativeList;
            } else {
                // Données par défaut si aucune liste n'est disponible
                fillFallback();
            }
        } catch (Exception e) {
            fillFallback();
        }
    }

    private void fillFallback() {
        networks.clear();
        networks.add("OFFLINE");
        networks.add("LINK 1");
        networks.add("LINK 2");
    }

    @Override
    public void onDestroy() {
        networks.clear();
    }

    @Override
    public int getCount() {
        return networks.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position outside the current list, for example 3 when the fallback holds three labels,
        // gives a null row.
        if (position < 0 || position >= networks.size()) return null;

        // On utilise R.layout.widget_item
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        row.setTextViewText(R.id.item_text, networks.get(position));

        // On prépare l'intent pour le clic
        Intent fillInIntent = new Intent();
        // This is merged into the widget's click template, so the receiver learns which row was
        // tapped by its index rather than by its name.
        fillInIntent.putExtra("net_index", position);
        row.setOnClickFillInIntent(R.id.item_text, fillInIntent);

        return row;
    }

    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return true; }
}
