/*
 * STAND-IN, not part of the app: a Wii Remote for the tests and the start, which run the app under
 * Robolectric. It answers the app's HID interrupt channel the way the device does (see
 * ../shared/wiimote.md), from its own state. Needs ShadowStandInDevice in @Config(shadows = ...).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInWiimote
{
    public static final String NAME = "Nintendo RVL-CNT-01";
    public static final int NUNCHUK = 1;
    public static final int CLASSIC_CONTROLLER = 2;

    private static final Map<String, StandInWiimote> REMOTES = new ConcurrentHashMap<>();
    private static int sNextAddress = 1;

    /** Bit of the extension's button word (bytes 4, 5) for the app's button 1 << i, per type. */
    private static final int[][] EXTENSION_BITS = {
        {},
        { 1, 0 },
        { 3, 5, 13, 9, 2, 7, 11, 12, 10, 0, 14, 1, 15, 4, 6 } };

    private final BluetoothDevice mDevice;
    private final List<BluetoothSocket> mSockets = new CopyOnWriteArrayList<>();
    private volatile boolean mRefusesInterrupt;
    private BluetoothSocket mInterrupt;
    private PipedOutputStream mToApp;
    private PipedInputStream mFromApp;
    private int mLeds, mBattery = 0xC8, mMode = 0x30, mButtons, mButtonsEx, mExtension;
    private boolean mRumble, mReporting = true, mExtensionStarted;

    /**
     * @param name The Bluetooth name, or null for a device that has none yet
     */
    public StandInWiimote(String name)
    {
        mDevice = BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(String.format("00:19:1D:00:%02X:%02X", sNextAddress >> 8, sNextAddress & 0xFF));
        sNextAddress++;
        if (name != null)
            ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setName(name);
        REMOTES.put(mDevice.getAddress(), this);
    }

    public BluetoothDevice getDevice()
    {
        return mDevice;
    }

    /** Makes the device found, as the Bluetooth system does during discovery. */
    public void found()
    {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
    }

    static void attach(String address, int psm, BluetoothSocket socket)
    {
        StandInWiimote remote = REMOTES.get(address);
        if (remote == null)
            return;
        remote.mSockets.add(socket);
        try
        {
            // a closed socket fails to connect
            if (psm == 0x13 && remote.mRefusesInterrupt)
                socket.close();
            else if (psm == 0x13)
                remote.serve(socket);
        }
        catch (IOException e) {}
    }

    /** Makes the interrupt channel fail to connect, as when the remote goes out of reach. */
    public void refuseInterrupt()
    {
        mRefusesInterrupt = true;
    }

    /** Whether any channel that the app opened to this remote is still connected. */
    public boolean isLinked()
    {
        return mSockets.stream().anyMatch(BluetoothSocket::isConnected);
    }

    private void serve(BluetoothSocket socket)
    {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        mInterrupt = socket;
        mToApp = shadow.getInputStreamFeeder();
        mFromApp = shadow.getOutputStreamSink();
        Thread reader = new Thread(() -> {
            DataInputStream in = new DataInputStream(mFromApp);
            try
            {
                while (true)
                {
                    if (in.readUnsignedByte() != 0xA2)
                        continue;
                    int id = in.readUnsignedByte();
                    byte[] payload = new byte[id == 0x16 ? 21 : id == 0x17 ? 6 : id == 0x12 ? 2 : 1];
                    in.readFully(payload);
                    handle(id, payload);
                }
            }
            catch (IOException e) {}
        }, "stand-in wiimote " + mDevice.getAddress());
        reader.setDaemon(true);
        reader.start();
    }

    private synchronized void handle(int id, byte[] p)
    {
        mRumble = (p[0] & 1) != 0;
        switch (id)
        {
            case 0x11:
                mLeds = p[0] & 0xF0;
                break;
            // The continuous-reporting bit in p[0] is ignored, so this stub sends one report when
            // the mode is set and then only on changes, whereas a real remote in continuous mode
            // reports periodically.
            case 0x12:
                mMode = p[1] & 0xFF;
                mReporting = true;
                sendData();
                break;
            case 0x15:
                sendStatus();
                break;
            case 0x16:
                // Only writing 0x55 to 0xA400F0 counts, as starting the extension, and no written
                // data is stored. Every write is still acknowledged with error code 0, unlike a
                // real remote, whose registers take the data.
                if (address(p) == 0xA400F0)
                    mExtensionStarted = p[5] == 0x55;
                send(0x22, 0x16, 0);
                break;
            case 0x17:
                // Only the six-byte extension identifier read at 0xA400FA is answered with data.
                // Every other read gets error 7, where a real remote returns its memory.
                boolean id6 = address(p) == 0xA400FA && (p[5] & 0xFF) == 6 && mExtension != 0 && mExtensionStarted;
                // 0xA4 0x20 then 00 00 (Nunchuk) or 01 01 (Classic Controller); error 7 otherwise
                int type = mExtension - 1;
                send(0x21, id6 ? 0x50 : 0x07, p[2], p[3], 0, 0, 0xA4, 0x20, type, type,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
                break;
        }
    }

    private static int address(byte[] p)
    {
        return (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
    }

    private void sendStatus()
    {
        send(0x20, (mExtension != 0 ? 0x02 : 0) | mLeds, 0, 0, mBattery);
    }

    /** A data report in the mode last set, if the remote is reporting. */
    private void sendData()
    {
        if (!mReporting)
            return;
        // payload lengths after the core buttons, and where the extension's bytes start in them
        int[] lengths = { 0, 3, 8, 15, 19, 19, 19, 19 };
        int[] offsets = { -1, -1, 0, -1, 0, 3, 10, 13 };
        boolean extOnly = mMode == 0x3d;
        int[] data = new int[extOnly ? 21 : lengths[mMode - 0x30]];
        int offset = extOnly ? 0 : offsets[mMode - 0x30];
        if (offset >= 0 && mExtension != 0)
        {
            int word = mExtension == NUNCHUK ? 0x80FF : 0xFFFF;
            for (int i = 0; i < EXTENSION_BITS[mExtension].length; i++)
                if ((mButtonsEx & 1 << i) != 0)
                    word &= ~(1 << EXTENSION_BITS[mExtension][i]);
            // The stick and accelerometer bytes stay fixed at 0x80, and any core accelerometer
            // bytes stay 0, unlike a real remote, which sends live sensor values.
            int[] ext = { 0x80, 0x80, 0x80, 0x80, word >> 8, word & 0xFF };
            System.arraycopy(ext, 0, data, offset, 6);
        }
        send(mMode, data);
    }

    /** Sends an input report once linked; every one but 0x3d starts with the core buttons. */
    private void send(int id, int... payload)
    {
        if (mToApp == null)
            return;
        boolean buttons = id != 0x3d;
        byte[] report = new byte[payload.length + (buttons ? 4 : 2)];
        report[0] = (byte) 0xA1;
        report[1] = (byte) id;
        int at = 2;
        if (buttons)
        {
            report[at++] = (byte) (mButtons >> 8);
            report[at++] = (byte) mButtons;
        }
        for (int b : payload)
            report[at++] = (byte) b;
        try
        {
            mToApp.write(report);
            mToApp.flush();
        }
        catch (IOException e) {}
    }

    /** Core buttons take WiimoteButtonMapper's extension-0 values (A = 8). */
    public synchronized void press(int button)
    {
        mButtons |= button;
        sendData();
    }

    public synchronized void release(int button)
    {
        mButtons &= ~button;
        sendData();
    }

    /** Extension buttons take WiimoteButtonMapper's values for the plugged extension. */
    public synchronized void pressEx(int button)
    {
        mButtonsEx |= button;
        sendData();
    }

    public synchronized void releaseEx(int button)
    {
        mButtonsEx &= ~button;
        sendData();
    }

    /** Plugs in NUNCHUK or CLASSIC_CONTROLLER, or pulls the extension out with 0. */
    public synchronized void plug(int extension)
    {
        mExtension = extension;
        mExtensionStarted = false;
        mButtonsEx = 0;
        mReporting = false;
        sendStatus();
    }

    /** The raw level of the next status report: 0xC8 is full. */
    public synchronized void setBattery(int raw)
    {
        mBattery = raw;
    }

    public synchronized int getLeds()
    {
        return mLeds;
    }

    public synchronized boolean isRumbling()
    {
        return mRumble;
    }

    /** Takes the remote away: the link closes, and this waits until the app has closed its socket. */
    public void remove()
    {
        REMOTES.remove(mDevice.getAddress());
        if (mToApp == null)
            return;
        try
        {
            mToApp.close();
            mFromApp.close();
        }
        catch (IOException e) {}
        for (int i = 0; i < 500 && mInterrupt.isConnected(); i++)
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                break;
            }
    }

    public static void removeAll()
    {
        for (StandInWiimote remote : REMOTES.values())
            remote.remove();
    }
}
