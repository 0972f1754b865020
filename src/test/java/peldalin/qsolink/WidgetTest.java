/*
 * Drives the home-screen widget under Robolectric against the ParrotCore shadows and checks its
 * labels, LED colour, PTT icon and background, and network list. Each test starts from a reset
 * core and a newly bound widget, then either pushes a state through QsoLinkWidget.forceUpdate or
 * acts on the widget. After each action the test idles the main looper and then reads the widget's
 * views back. The list test also builds the RemoteViews service and replays a row's click into a
 * broadcast.
 */
package peldalin.qsolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

import nativecore.ParrotCore;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        // Clears the core's static state, including MainActivity.m_isPttActive, so no earlier
        // test's PTT, networks or selection carries over.
        ParrotCore.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Every helper below reads the views of this one widget, bound with the provider's layout.
        widgetId = widgets.createWidget(QsoLinkWidget.class, R.layout.qsolink_widget);
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private int ledColor() {
        ImageView led = widgets.getViewFor(widgetId).findViewById(R.id.widget_status_led);
        // The LED colour is read from the image's colour filter, so the cast expects a
        // PorterDuffColorFilter on it.
        return ((PorterDuffColorFilter) led.getColorFilter()).getColor();
    }

    private ImageView ptt() {
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_ptt_button);
    }

    private void clickPtt() {
        ptt().performClick();
        // Idling the main looper runs the work the click queued, so the core and widget have
        // updated before the assertions run.
        shadowOf(app.getMainLooper()).idle();
    }

    /** The fill-in intent of a list row, as the launcher reads it from a collection item. */
    private Intent fillInIntent(RemoteViews row) {
        ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
        // The framework's "fillInIntent" id is the key under which the applied row holds its click
        // response.
        int tag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        Object response = row.apply(app, null).getTag(tag);
        return ReflectionHelpers.getField(response, "mFillIntent");
    }

    @Test
    public void showsReadyThenForcedState() {
        assertEquals("READY", text(R.id.widget_callsign));
        assertEquals("NO LINK", text(R.id.widget_tg));
        assertEquals(Color.GREEN, ledColor());

        // The arguments are callsign, talk group, transmitting and a flag, the same order
        // ParrotCore.pushWidget passes.
        QsoLinkWidget.forceUpdate(app, "F4ABC", "TG 208", true, false);
        assertEquals("F4ABC", text(R.id.widget_callsign));
        assertEquals("TG 208", text(R.id.widget_tg));
        assertEquals(Color.RED, ledColor());
        assertEquals(R.drawable.widget_ptt_tx_bg, shadowOf(ptt().getBackground()).getCreatedFromResId());
    }

    @Test
    public void ledAndIconFollowBlockedAndOfflineRules() {
        QsoLinkWidget.forceUpdate(app, "F4ABC", "TG 208", false, true);
        // With the flag set and no transmission, the LED is orange and the PTT shows a lock icon
        // on the plain background.
        assertEquals(Color.rgb(255, 165, 0), ledColor());
        assertEquals(android.R.drawable.ic_lock_lock, shadowOf(ptt().getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.widget_ptt_bg, shadowOf(ptt().getBackground()).getCreatedFromResId());

        QsoLinkWidget.forceUpdate(app, "OFFLINE", "TG 208", true, true);
        // An OFFLINE callsign turns the LED dark gray even while transmitting.
        assertEquals(Color.DKGRAY, ledColor());
        assertEquals(android.R.drawable.ic_btn_speak_now, shadowOf(ptt().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pttClickReachesCoreUnlessBlockedAndNotTx() {
        clickPtt();
        assertTrue(MainActivity.m_isPttActive);
        assertEquals(Color.RED, ledColor());

        QsoLinkWidget.forceUpdate(app, "F4ABC", "TG 208", true, true);
        clickPtt();
        // The first click toggled the PTT flag to true, so false here shows that this second click
        // still reached the core's toggle while transmitting.
        assertFalse(MainActivity.m_isPttActive);

        QsoLinkWidget.forceUpdate(app, "F4ABC", "TG 208", false, true);
        clickPtt();
        // It is still false, so with the flag set and no transmission the click never reached the
        // toggle.
        assertFalse(MainActivity.m_isPttActive);
    }

    @Test
    public void listRowsFromCoreSelectNetworkByIndex() {
        RemoteViewsService service = Robolectric.buildService(QsoLinkWidgetService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        // With no networks configured, the factory still yields three placeholder rows.
        assertEquals(3, factory.getCount());
        assertEquals("LINK 2", ((TextView) factory.getViewAt(2).apply(app, null)).getText().toString());

        ParrotCore.callsign = "F4ABC";
        ParrotCore.networks.addAll(List.of("TG 208", "TG 2080"));
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        RemoteViews row = factory.getViewAt(1);
        assertEquals("TG 2080", ((TextView) row.apply(app, null)).getText().toString());

        Intent click = new Intent(app, QsoLinkWidget.class).setAction(QsoLinkWidget.ACTION_SELECT_NET);
        app.sendBroadcast(click);
        shadowOf(app.getMainLooper()).idle();
        // Sent without the row's fill-in extras, the broadcast selects nothing, so the selection
        // stays -1.
        assertEquals(-1, ParrotCore.selectedNetwork);

        click.fillIn(fillInIntent(row), 0);
        app.sendBroadcast(click);
        shadowOf(app.getMainLooper()).idle();
        // Merging row 1's fill-in intent carries index 1, so the core selects it and pushWidget
        // shows networks.get(1), which is TG 2080.
        assertEquals(1, ParrotCore.selectedNetwork);
        assertEquals("TG 2080", text(R.id.widget_tg));
    }
}
