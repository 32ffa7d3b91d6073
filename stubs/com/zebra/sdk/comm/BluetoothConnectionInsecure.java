// Stand-in for the printer SDK's BluetoothConnectionInsecure (no registry serves that SDK):
// an RFCOMM socket to the printer's serial-port service through android.bluetooth.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectionInsecure implements Connection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String macAddress;
    private BluetoothSocket socket;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Both timing arguments are dropped in this stub, unlike the SDK's class, which uses them as
     * read timeouts.
     */
    public BluetoothConnectionInsecure(String macAddress, int maxTimeoutForRead, int timeToWaitForMoreData) {
        this(macAddress);
    }

    @Override
    public void open() throws ConnectionException {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Could not open a connection to " + macAddress, e);
        }
    }

    @Override
    public void write(byte[] data) throws ConnectionException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException | RuntimeException e) {
            throw new ConnectionException("Could not write to " + macAddress, e);
        }
    }

    @Override
    public void close() throws ConnectionException {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            throw new ConnectionException("Could not close the connection to " + macAddress, e);
        }
        socket = null;
    }
}
