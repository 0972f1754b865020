/*
 * Stand-in for QSOLink's native C++ core (network client, codec, main UI), which is not in this
 * repository. Robolectric routes the app's `native` methods to the shadows below (registered in
 * robolectric.properties); they share one small loop-back ("parrot") radio: what the mic sends
 * while it records comes back through the speaker once the capture ends.
 */
package nativecore;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import peldalin.qsolink.MainActivity;
import peldalin.qsolink.NativeAudioIO;
import peldalin.qsolink.QsoLinkService;
import peldalin.qsolink.QsoLinkWidget;
import peldalin.qsolink.SppBluetoothManager;
import peldalin.qsolink.VoipBackgroundService;

public final class ParrotCore {
    // The core's configuration, set by whoever runs it (empty until set).
    public static final List<String> networks = new CopyOnWriteArrayList<>();
    public static volatile String callsign = "";
    public static volatile boolean voiceTraining = false;
    /** 1 records on PTT only; 0 and 2 keep the mic open. */
    public static volatile int audioSourceMode = 1;

    /** False plays a core whose library is not loaded yet: the service notices throw. */
    public static volatile boolean loaded = true;
    public static volatile int selectedNetwork = -1;
    /** Service and SPP notices, in the order the app sent them. */
    public static final List<String> notices = new CopyOnWriteArrayList<>();
    /** The size of each mic frame the core was given (0: the end of a capture). */
    public static final List<Integer> micFrameSizes = new CopyOnWriteArrayList<>();

    private static final ByteArrayOutputStream capture = new ByteArrayOutputStream();
    private static ByteArrayInputStream playback = new ByteArrayInputStream(new byte[0]);

    private ParrotCore() {}

    public static synchronized void reset() {
        networks.clear();
        callsign = "";
        voiceTraining = false;
        audioSourceMode = 1;
        loaded = true;
        selectedNetwork = -1;
        notices.clear();
        micFrameSizes.clear();
        capture.reset();
        playback = new ByteArrayInputStream(new byte[0]);
        MainActivity.m_isPttActive = false;
    }

    private static void pushWidget() {
        int selected = selectedNetwork;
        String tg = selected >= 0 && selected < networks.size() ? networks.get(selected) : "";
        Context context = RuntimeEnvironment.getApplication();
        QsoLinkWidget.forceUpdate(context, callsign, tg, MainActivity.m_isPttActive, false);
    }

    private static void serviceNotice(String notice) {
        if (!loaded) throw new UnsatisfiedLinkError("core library not loaded");
        notices.add(notice);
    }

    private static synchronized void micFrame(byte[] data, int size) {
        micFrameSizes.add(size);
        if (size > 0) {
            capture.write(data, 0, size);
            return;
        }
        // The empty frame ends the capture: queue it behind what is still playing.
        ByteArrayOutputStream queued = new ByteArrayOutputStream();
        queued.writeBytes(playback.readAllBytes());
        queued.writeBytes(capture.toByteArray());
        capture.reset();
        playback = new ByteArrayInputStream(queued.toByteArray());
    }

    private static synchronized int speakerData(byte[] buffer, int maxSize) {
        return Math.max(0, playback.read(buffer, 0, Math.min(maxSize, buffer.length)));
    }

    private static synchronized boolean receiving() {
        return playback.available() > 0;
    }

    @Implements(MainActivity.class)
    public static class ShadowMainActivity extends ShadowActivity {
        @Implementation
        protected static List<String> getNetworkNames() {
            return new ArrayList<>(networks);
        }

        @Implementation
        protected static void handleWidgetPtt() {
            MainActivity.m_isPttActive = !MainActivity.m_isPttActive;
            pushWidget();
        }

        @Implementation
        protected static void handleWidgetNetworkChange(int index) {
            if (index < 0 || index >= networks.size()) return;
            selectedNetwork = index;
            pushWidget();
            QsoLinkService service = QsoLinkService.getInstance();
            if (service != null) service.updateConnectionStatus(networks.get(index), true);
        }

        @Implementation
        protected static boolean isVoiceTrainingMode() {
            return voiceTraining;
        }

        @Implementation
        protected static int getAudioSourceMode() {
            return audioSourceMode;
        }
    }

    @Implements(NativeAudioIO.class)
    public static class ShadowNativeAudioIO {
        @Implementation
        protected void onJavaMicrophoneData(byte[] data, int size) {
            micFrame(data, size);
        }

        @Implementation
        protected int onJavaNeedSpeakerData(byte[] buffer, int maxSize) {
            return speakerData(buffer, maxSize);
        }

        @Implementation
        protected boolean isRadioReceivingNative() {
            return receiving();
        }
    }

    @Implements(QsoLinkService.class)
    public static class ShadowQsoLinkService extends ShadowService {
        @Implementation
        protected static void notifyServiceStarted() {
            serviceNotice("QsoLinkService started");
        }

        @Implementation
        protected static void notifyServiceStopped() {
            serviceNotice("QsoLinkService stopped");
        }
    }

    @Implements(VoipBackgroundService.class)
    public static class ShadowVoipBackgroundService extends ShadowService {
        @Implementation
        protected static void notifyServiceStarted() {
            serviceNotice("VoipBackgroundService started");
        }

        @Implementation
        protected static void notifyServiceStopped() {
            serviceNotice("VoipBackgroundService stopped");
        }
    }

    @Implements(SppBluetoothManager.class)
    public static class ShadowSppBluetoothManager {
        @Implementation
        protected void notifyPttEvent(boolean isPressed) {
            notices.add("SPP PTT " + isPressed);
            MainActivity.m_isPttActive = isPressed;
            pushWidget();
        }

        @Implementation
        protected void notifySppStatus(boolean connected, String deviceName) {
            notices.add("SPP status " + connected + " " + deviceName);
        }

        @Implementation
        protected void notifySppVerbose(String message) {
            notices.add("SPP verbose " + message);
        }
    }
}
