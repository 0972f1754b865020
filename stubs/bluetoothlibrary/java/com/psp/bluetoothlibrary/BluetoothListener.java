/*
 * Replacement for the listener types of the com.psp.bluetoothlibrary SPP library, which no
 * registry serves: only the callbacks that SppBluetoothManager implements.
 */
package com.psp.bluetoothlibrary;

import android.bluetooth.BluetoothSocket;

public class BluetoothListener {
    private BluetoothListener() {}

    public interface onConnectionListener {
        /** state: 101 connecting, 102 connected (with its socket), 103 disconnected. */
        void onConnectionStateChanged(BluetoothSocket socket, int state);

        /** errorCode: 201 refused or timed out, 202 no RFCOMM socket could be made. */
        void onConnectionFailed(int errorCode);
    }

    public interface onReceiveListener {
        void onReceived(String text);

        void onReceived(String text, byte[] data);
    }
}
