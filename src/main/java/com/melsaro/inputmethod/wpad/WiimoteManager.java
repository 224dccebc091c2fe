package com.melsaro.inputmethod.wpad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

public class WiimoteManager
{
    /**
     * Connects to the wiimote specified by a given remote device
     * @param dev The remote device containing the socket to connect to
     * @return A Wiimote object controlling the given socket, or null on failure
     */
    public static Wiimote connectWiimote(BluetoothDevice dev)
    {
        Wiimote wm = null;
        // Only a device with exactly this name is connected. Every other device, or one without a
        // name yet, yields null.
        if("Nintendo RVL-CNT-01".equals(dev.getName()))
        {
            BluetoothSocket sock1 = BluetoothHID.getControlSocket(dev);
            BluetoothSocket sock2 = BluetoothHID.getInterruptSocket(dev);
            if(sock1!=null && sock2!=null)
            {
                try
                {
                    // The control socket connects before the interrupt socket. An IOException from
                    // either connect returns null, and neither socket is kept.
                    sock1.connect();
                    sock2.connect();
                    wm = new Wiimote(sock1,sock2);
                }
                catch (IOException e)
                {
                    try
                    {
                        sock1.close();
                        sock2.close();
                    }
                    catch (IOException e2){}
                }
            }
        }
        return wm;
    }
}
