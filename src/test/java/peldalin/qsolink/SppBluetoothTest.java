package peldalin.qsolink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static peldalin.qsolink.AudioPipelineTest.waitFor;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import nativecore.ParrotCore;

@RunWith(RobolectricTestRunner.class)
public class SppBluetoothTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        ParrotCore.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The microphone as Robolectric plays it: a named device and the socket it will hand out.
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("PTT-MIC");
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReflectionHelpers.setField(socket, "mDevice", device);
    }

    @After
    public void tearDown() {
        activity.pause().stop().destroy();
    }

    private static List<String> pttEvents() {
        return ParrotCore.notices.stream().filter(n -> n.startsWith("SPP PTT")).collect(Collectors.toList());
    }

    private void press(Object sent, int eventsAfter) throws Exception {
        OutputStream mic = shadowOf(socket).getInputStreamFeeder();
        mic.write(sent instanceof String ? ((String) sent).getBytes(StandardCharsets.UTF_8) : (byte[]) sent);
        mic.flush();
        if (eventsAfter < 0) Thread.sleep(200);
        else waitFor("PTT event " + eventsAfter, () -> pttEvents().size() == eventsAfter);
    }

    @Test
    public void connectSendsInitAndMicPttReachesCore() throws Exception {
        SppBluetoothManager spp = SppBluetoothManager.getInstance();
        spp.connectDevice(ADDRESS);
        waitFor("the link", () -> ParrotCore.notices.contains("SPP status true PTT-MIC"));

        byte[] init = shadowOf(socket).getOutputStreamSink().readNBytes(25);
        byte[] expected = ("AT+PTT=1\r\nAT+CACH=1\r\n" + "\u0002\u0000\u0001\u0003").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(expected, init);

        press("PTT=P", 1);
        assertTrue(MainActivity.m_isPttActive);
        press("PTT=R", 2);
        assertFalse(MainActivity.m_isPttActive);
        press("PTT=P", 3);

        spp.disconnect(); // while PTT is held: it is released with the link
        assertEquals(List.of("SPP PTT true", "SPP PTT false", "SPP PTT true", "SPP PTT false"), pttEvents());
        assertFalse(MainActivity.m_isPttActive);
        assertEquals("SPP status false ", ParrotCore.notices.get(ParrotCore.notices.size() - 1));
    }

    @Test
    public void droppedLinkReleasesHeldPtt() throws Exception {
        SppBluetoothManager.getInstance().connectDevice(ADDRESS);
        waitFor("the link", () -> ParrotCore.notices.contains("SPP status true PTT-MIC"));
        press("PTT=P", 1);

        shadowOf(socket).getInputStreamFeeder().close(); // the microphone goes out of range
        waitFor("the drop", () -> ParrotCore.notices.contains("SPP verbose SPP: State -> DISCONNECTED"));
        assertEquals(List.of("SPP PTT true", "SPP PTT false"), pttEvents());
        assertFalse(MainActivity.m_isPttActive);
    }

    @Test
    public void parsesTextFirstPressFirstAndOnlyTransitions() throws Exception {
        SppBluetoothManager.getInstance().connectDevice(ADDRESS);
        waitFor("the link", () -> ParrotCore.notices.contains("SPP status true PTT-MIC"));

        press("PTT=P", 1);
        press("PTT=R", 2);               // its bytes hold 0x50, a press byte: the text decides
        press(new byte[]{0x00, 0x01}, 3); // a press byte anywhere in the frame wins
        press("ptt=p", -1);               // repeated press: swallowed
        press(new byte[]{0x02, 0x00, 0x00, 0x03}, 4); // a framed release: 02 only starts the frame
        press(new byte[]{0x02, 0x00, 0x01, 0x03}, 5);
        press(new byte[]{0x03}, 6);
        press("PTT=R PTT=P", 7);          // matches both: press
        press("BUTTON=0", 8);             // holds "ON", but releases
        assertEquals(List.of("SPP PTT true", "SPP PTT false", "SPP PTT true", "SPP PTT false",
                "SPP PTT true", "SPP PTT false", "SPP PTT true", "SPP PTT false"), pttEvents());
        SppBluetoothManager.getInstance().disconnect();
    }

    @Test
    public void failuresAndVerboseFilter() throws Exception {
        SppBluetoothManager spp = SppBluetoothManager.getInstance();
        spp.connectDevice("");
        assertEquals(List.of("SPP verbose ERR: Invalid MAC Address"), ParrotCore.notices);

        socket.close(); // Robolectric's socket refuses to connect once closed
        spp.connectDevice(ADDRESS);
        waitFor("the refusal", () -> ParrotCore.notices.contains("SPP status false Connection Timeout/Refused"));
        assertTrue(ParrotCore.notices.contains("SPP verbose SPP: FAILED (Connection Timeout/Refused)"));
        assertTrue(ParrotCore.notices.contains("SPP verbose SPP: State -> CONNECTING"));
        assertFalse(ParrotCore.notices.stream().anyMatch(n -> n.contains("Connecting to")));

        spp.connectDevice("not-an-address");
        waitFor("the socket error", () -> ParrotCore.notices.contains("SPP verbose SPP: FAILED (RFCOMM Socket Error)"));
    }
}
