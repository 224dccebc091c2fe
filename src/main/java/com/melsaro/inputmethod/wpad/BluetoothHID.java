/*
 * Builds unconnected, insecure L2CAP sockets to a device's two HID channels; both public getters
 * pass their channel number to getSocket, and the caller must connect the socket itself.
 */
package com.melsaro.inputmethod.wpad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * Opens the two HID channels of a Bluetooth device as insecure classic L2CAP sockets.
 */
public class BluetoothHID
{
    private static final int PSM_CONTROL = 0x11;
    private static final int PSM_INTERRUPT = 0x13;

    /**
     * @return An unconnected socket to the HID control channel, or null if none can be made
     */
    public static BluetoothSocket getControlSocket(BluetoothDevice dev)
    {
        return getSocket(dev, PSM_CONTROL);
    }

    /**
     * @return An unconnected socket to the HID interrupt channel, or null if none can be made
     */
    public static BluetoothSocket getInterruptSocket(BluetoothDevice dev)
    {
        return getSocket(dev, PSM_INTERRUPT);
    }

    private static BluetoothSocket getSocket(BluetoothDevice dev, int psm)
    {
        try
        {
            return dev.createInsecureL2capSocket(psm);
        }
        catch (IOException e)
        {
            // A failure to create the socket reaches callers as null rather than an exception, so
            // they must check for it.
            return null;
        }
    }
}
