/*
 * Builds the Android Auto pane for the radio. On every draw, onGetTemplate reads the PTT flag and
 * the core's receive state afresh, picks one of three states, and shows it as a titled row with an
 * icon. The PTT action hands the press to the core and asks the host to draw again, so the next
 * onGetTemplate call shows the new state.
 */
package peldalin.qsolink;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

/** The car's one screen: the radio state and a PTT action. */
public class MainCarScreen extends Screen {
    // The core's receive state is read through the audio bridge.
    private final NativeAudioIO core;

    public MainCarScreen(@NonNull CarContext carContext) {
        super(carContext);
        // The NativeAudioIO is used here only to read the receive state; this screen never calls
        // start on it.
        core = new NativeAudioIO(carContext);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        String state;
        int icon;
        // TX outranks RX: while PTT is active the receive state is not read, so a TX screen says
        // nothing about incoming audio.
        if (MainActivity.m_isPttActive) {
            state = "TX";
            icon = R.drawable.ic_mic_tx;
        } else if (core.isRadioReceivingNative()) {
            state = "RX";
            icon = R.drawable.ic_speaker_rx;
        } else {
            state = "IDLE";
            icon = R.drawable.ic_radio_idle;
        }

        Row status = new Row.Builder()
                .setTitle(state)
                .setImage(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), icon)).build())
                .build();
        Action ptt = new Action.Builder()
                .setTitle("PTT")
                .setOnClickListener(() -> {
                    // The click does not change the state itself; the core decides whether PTT
                    // goes on or off.
                    MainActivity.handleWidgetPtt();
                    // invalidate makes the host call onGetTemplate again, which is how the new
                    // value of m_isPttActive reaches the screen.
                    invalidate();
                })
                .build();
        Pane pane = new Pane.Builder().addRow(status).addAction(ptt).build();
        return new PaneTemplate.Builder(pane).setTitle("QSOLink").build();
    }
}
