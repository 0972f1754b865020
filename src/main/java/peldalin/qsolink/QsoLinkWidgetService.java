/*
 * Supplies the widget's network list by returning a SlotMachineFactory built on the application
 * context.
 */
package peldalin.qsolink;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class QsoLinkWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new SlotMachineFactory(getApplicationContext());
    }
}
