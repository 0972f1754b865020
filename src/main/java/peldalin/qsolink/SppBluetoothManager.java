/*
 * Keeps one Bluetooth serial link to a push-to-talk microphone and turns what it receives into
 * press and release events for native code. connectDevice opens the link through the library
 * Connection. The connection listener tracks the link state, reports it natively and, once
 * connected, sends startup commands, while the receive listener passes every text or byte frame to
 * parseData. parseData decides press or release from the text first and the bytes second, and
 * emits only changes of state. Both disconnect paths feed a release through the same parser, so a
 * held PTT is not left on.
 */
package peldalin.qsolink;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.psp.bluetoothlibrary.BluetoothListener;
import com.psp.bluetoothlibrary.Connection;

public class SppBluetoothManager {
    private static final String TAG = "QSOLink_SPP";

    /**
     * Created on the first getInstance call and kept for the process. If MainActivity.instance was
     * null at that moment, connection stays null and every later connect reports the engine as not
     * initialized.
     */
    private static SppBluetoothManager instance;
    private Connection connection;

    /**
     * Gates writeToMic and writeBytesToMic. It is set only by the connected state and cleared on
     * disconnect or failure.
     */
    private boolean isConnected = false;
    private String connectedDeviceName = "";
    private boolean lastPttState = false;

    private SppBluetoothManager() {
        if (MainActivity.instance != null) {
            this.connection = new Connection(MainActivity.instance);
        } else {
            Log.e(TAG, "FATAL: MainActivity instance is null.");
        }
    }

    public static synchronized SppBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SppBluetoothManager();
        }
        return instance;
    }

    // --- GESTION DE LA CONNEXION ---

    public void connectDevice(String address) {
        if (connection == null) {
            sendVerbose("ERR: Bluetooth Engine not initialized");
            return;
        }

        if (address == null || address.isEmpty()) {
            sendVerbose("ERR: Invalid MAC Address");
            return;
        }

        if (isConnected) {
            sendVerbose("SPP: Closing existing connection before retry...");
            // disconnect also releases any held PTT and reports the link as down before the new
            // attempt starts.
            disconnect();
        }

        sendVerbose("SPP: Connecting to " + address + "...");
        connection.connect(address, false, connectionListener, receiveListener);
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
        isConnected = false;
        parseData("0", null); // a held PTT is released with the link
        notifySppStatus(false, "");
        sendVerbose("SPP: Disconnected.");
    }

    private final BluetoothListener.onConnectionListener connectionListener = new BluetoothListener.onConnectionListener() {
        @Override
        public void onConnectionStateChanged(BluetoothSocket socket, int state) {
            switch (state) {
                case 101:  // STATE_CONNECTING
                    sendVerbose("SPP: State -> CONNECTING");
                    break;

                case 102:  // STATE_CONNECTED
                    isConnected = true;
                    // Falls back to "BT-DEVICE" when the socket or its remote device is null.
                    connectedDeviceName = (socket != null && socket.getRemoteDevice() != null)
                            ? socket.getRemoteDevice().getName() : "BT-DEVICE";

                    sendVerbose("SPP: State -> CONNECTED to " + connectedDeviceName);
                    notifySppStatus(true, connectedDeviceName);

                    // These writes come after isConnected is set, because both write methods
                    // silently drop data while it is false.
                    writeToMic("AT+PTT=1\r\n");
                    writeToMic("AT+CACH=1\r\n");
                    writeBytesToMic(new byte[]{0x02, 0x00, 0x01, 0x03});
                    break;

                case 103:  // STATE_DISCONNECTED
                    isConnected = false;
                    parseData("0", null); // a held PTT is released with the link
                    sendVerbose("SPP: State -> DISCONNECTED");
                    notifySppStatus(false, "");
                    break;
            }
        }

        @Override
        public void onConnectionFailed(int errorCode) {
            // The readable error text is passed in the device-name slot of the status call.
            isConnected = false;
            String errorDesc;

            // Traduction des codes d'erreur de la librairie
            switch (errorCode) {
                case 201:  // CONNECTION_TIMEOUT
                    errorDesc = "Connection Timeout/Refused";
                    break;
                case 202:  // CONNECTION_SOCKET_ERROR
                    errorDesc = "RFCOMM Socket Error";
                    break;
                default:
                    errorDesc = "Error Code: " + errorCode;
                    break;
            }

            sendVerbose("SPP: FAILED (" + errorDesc + ")");
            notifySppStatus(false, errorDesc);
        }
    };

    private final BluetoothListener.onReceiveListener receiveListener = new BluetoothListener.onReceiveListener() {
        @Override
        public void onReceived(String text) {
            if (text != null) parseData(text.toUpperCase(), null);
        }

        @Override
        public void onReceived(String text, byte[] data) {
            // A null text becomes empty, so the decision falls to the byte frame alone.
            parseData(text != null ? text.toUpperCase() : "", data);
        }
    };

    // --- ENVOI DE DONNÉES ---

    public void writeToMic(String cmd) {
        if (isConnected && connection != null) {
            connection.send(cmd);
        }
    }

    public void writeBytesToMic(byte[] data) {
        if (isConnected && connection != null) {
            connection.send(data);
        }
    }

    // --- LOGIQUE DE PARSING ---
    private boolean mLastPttState = false;

    /**
     * Text patterns are checked first and bytes only when the text decides nothing. A frame
     * reading "PTT=R" that also holds a 01 byte therefore counts as a release. Input matching no
     * pattern leaves the state unchanged.
     */
    private void parseData(String txt, byte[] data) {
        Boolean newState = null;

        // --- LOG DE DÉBOGAGE Hexa ---
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) sb.append(String.format("%02X ", b));
            Log.d(TAG, "SPP_RAW_IN -> HEX:[" + sb.toString().trim() + "] TXT:[" + (txt != null ? txt.trim() : "") + "]");
        }

        if (txt != null && !txt.isEmpty()) {
            String clean = txt.trim().toUpperCase();
            // Press patterns are tested before release patterns, so a string matching both counts
            // as a press. The "ON" inside "BUTTON=0" is not one.
            if (clean.equals("1") || clean.contains("PTT=P") || clean.contains("PTTP") ||
                    (clean.contains("ON") && !clean.contains("BUTTON=0")) || clean.contains("DOWN") || clean.contains("BUTTON=1") || clean.contains("PTT_P")) {
                newState = true;
            } else if (clean.equals("0") || clean.contains("PTT=R") || clean.contains("PTTR") ||
                    clean.contains("OFF") || clean.contains("UP") || clean.contains("BUTTON=0") || clean.contains("PTT_R")) {
                newState = false;
            }
        }

        // 2. Détection par HEXADECIMAL : un octet d'appui l'emporte sur un octet de relâchement
        if (newState == null && data != null && data.length > 0) {
            // Any press byte anywhere in the frame wins over release bytes in the same frame. For
            // example, bytes 00 01 give a press. The frame start byte 02 is neither.
            for (byte b : data) {
                // Masking makes the byte unsigned, so FF, which Java reads as -1, matches 0xFF.
                int v = b & 0xFF;
                if (v == 0x01 || v == 0x31 || v == 0x50 || v == 0xFF) {
                    newState = true;
                    break;
                }
            }
            if (newState == null) {
                for (byte b : data) {
                    int v = b & 0xFF;
                    if (v == 0x00 || v == 0x30 || v == 0x52 || v == 0x03 || v == 0x04) {
                        newState = false;
                        break;
                    }
                }
            }
        }

        // Only a change is reported: repeated press frames give one event. Because the state
        // starts false, a release while idle gives none.
        if (newState != null && newState != mLastPttState) {
            mLastPttState = newState;

            // --- LOG DE DÉBOGAGE PTT ---
            Log.w(TAG, "PTT DÉTECTÉ | État: " + (mLastPttState ? "APPUI" : "RELACHE"));

            notifyPttEvent(mLastPttState);
        }
    }

    // --- LOGS ET STATUS JNI ---

    public void sendVerbose(String message) {
        // Only messages holding one of these case-sensitive words reach native code. For example,
        // "SPP: Connecting to ..." and "SPP: Disconnected." are dropped, while "SPP: State ->
        // CONNECTED to ..." passes because it contains "State".
        if (message.contains("State") || message.contains("Connected") ||
                message.contains("FAILED") || message.contains("ERR")) {
            try {
                notifySppVerbose(message);
            } catch (Exception e) {
                // An exception from the native call is logged and swallowed so the caller carries
                // on.
                Log.e(TAG, "JNI Error");
            }
        }
    }

    private native void notifyPttEvent(boolean isPressed);

    private native void notifySppStatus(boolean connected, String deviceName);

    private native void notifySppVerbose(String message);
}
