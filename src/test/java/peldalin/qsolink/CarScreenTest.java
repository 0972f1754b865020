/*
 * Runs the car app through the androidx car testing library: it creates and resumes the service's
 * session, takes the top screen, and checks the state row that each draw returns. A PTT click goes
 * through the action's click delegate, and the redraw it causes is read back from the
 * ScreenController's list of returned templates.
 */
package peldalin.qsolink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nativecore.ParrotCore;

@RunWith(RobolectricTestRunner.class)
public class CarScreenTest {
    /**
     * The state row is always the first row of the pane.
     */
    private static Row state(Template template) {
        return ((PaneTemplate) template).getPane().getRows().get(0);
    }

    /**
     * The last template the controller recorded is the one drawn after the latest invalidate.
     */
    private static Template lastDrawn(ScreenController screen) {
        List<Template> drawn = screen.getTemplatesReturned();
        return drawn.get(drawn.size() - 1);
    }

    /**
     * Clicks through the delegate, as a host would, with a callback that does nothing.
     */
    private static void clickPtt(Template template) {
        ((PaneTemplate) template).getPane().getActions().get(0).getOnClickDelegate().sendClick(new OnDoneCallback() {});
        // Idles the main looper so work the click posted there runs before the test reads state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pttActionTogglesCoreAndRedrawsState() {
        ParrotCore.reset();
        TestCarContext car = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        QsoLinkCarAppService service = Robolectric.buildService(QsoLinkCarAppService.class).create().get();
        // Once the session is resumed, the screen manager's top screen must be a MainCarScreen.
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.RESUMED);

        Screen top = car.getCarService(TestScreenManager.class).getTop();
        assertTrue(top instanceof MainCarScreen);
        ScreenController screen = new ScreenController(top).moveToState(Lifecycle.State.RESUMED);
        // The first draw is requested directly; later draws come from invalidate.
        Template idle = top.onGetTemplate();
        assertEquals("IDLE", state(idle).getTitle().toString());
        assertEquals(R.drawable.ic_radio_idle, state(idle).getImage().getIcon().getResId());

        // With ParrotCore reset, the first click turns PTT on and the redraw shows TX with the
        // transmit icon.
        clickPtt(idle);
        assertTrue(MainActivity.m_isPttActive);
        Template tx = lastDrawn(screen);
        assertEquals("TX", state(tx).getTitle().toString());
        assertEquals(R.drawable.ic_mic_tx, state(tx).getImage().getIcon().getResId());

        // A second click toggles PTT off, and the redraw returns to IDLE.
        clickPtt(tx);
        assertFalse(MainActivity.m_isPttActive);
        assertEquals("IDLE", state(lastDrawn(screen)).getTitle().toString());
    }
}
