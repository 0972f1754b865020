/*
 * Replacement for com.psp.bluetoothlibrary.Connection, which no registry serves: a serial-port
 * (SPP) link on Android's own Bluetooth API with only the members SppBluetoothManager calls.
 */
package com.psp.bluetoothlibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class Connection {
    private static final int STATE_CONNECTING = 101;
    private static final int STATE_CONNECTED = 102;
    private static final int STATE_DISCONNECTED = 103;
    private static final int CONNECTION_TIMEOUT = 201;
    private static final int CONNECTION_SOCKET_ERROR = 202;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private volatile BluetoothSocket socket;

    public Connection(Context context) {
        this.context = context;
    }

    /**
     * Opens the RFCOMM link on a thread of its own and returns at once; the outcome and every
     * received chunk arrive through the listeners, on that thread. The flag is accepted for the
     * caller's signature: this replacement always opens the secure socket.
     */
    @SuppressLint("MissingPermission")
    public void connect(String address, boolean flag, BluetoothListener.onConnectionListener connectionListener,
                        BluetoothListener.onReceiveListener receiveListener) {
        new Thread(() -> {
            connectionListener.onConnectionStateChanged(null, STATE_CONNECTING);
            BluetoothSocket s;
            try {
                BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
                s = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException | RuntimeException e) {
                connectionListener.onConnectionFailed(CONNECTION_SOCKET_ERROR);
                return;
            }
            try {
                s.connect();
            } catch (IOException e) {
                close(s);
                connectionListener.onConnectionFailed(CONNECTION_TIMEOUT);
                return;
            }
            socket = s;
            connectionListener.onConnectionStateChanged(s, STATE_CONNECTED);

            byte[] buffer = new byte[1024];
            try {
                InputStream in = s.getInputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    receiveListener.onReceived(new String(buffer, 0, n, StandardCharsets.UTF_8),
                            Arrays.copyOf(buffer, n));
                }
            } catch (IOException ignored) {
                // The link dropped or disconnect() closed it.
            }
            close(s);
            // Only a link that dropped by itself is reported; disconnect() already let go of it.
            if (socket == s) {
                socket = null;
                connectionListener.onConnectionStateChanged(s, STATE_DISCONNECTED);
            }
        }, "SPP_Connection").start();
    }

    public boolean send(String text) {
        return send(text.getBytes(StandardCharsets.UTF_8));
    }

    public boolean send(byte[] data) {
        BluetoothSocket s = socket;
        if (s == null) return false;
        try {
            s.getOutputStream().write(data);
            s.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) close(s);
    }

    private static void close(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
