/*
 * STAND-IN, not part of the app: a Robolectric shadow of BluetoothDevice that hands the L2CAP
 * sockets which the app opens to a StandInWiimote of the same address.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowStandInDevice extends ShadowBluetoothDevice
{
    @RealObject
    private BluetoothDevice mRealDevice;

    @Implementation
    protected BluetoothSocket createInsecureL2capSocket(int psm) throws IOException
    {
        BluetoothSocket socket = reflector(DeviceReflector.class, mRealDevice).createInsecureL2capSocket(psm);
        // Unlike Android, the returned socket is also handed to any StandInWiimote with this
        // address, which answers on it.
        StandInWiimote.attach(mRealDevice.getAddress(), psm, socket);
        return socket;
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector
    {
        @Direct
        BluetoothSocket createInsecureL2capSocket(int psm);
    }
}
