/*
 * Reads a Wii Remote's input reports from the interrupt socket and turns them into listener
 * events, and writes output reports back on the same socket. update() reads one framed report and
 * hands its payload to handleReport, which diffs the core button word and then, by report id,
 * handles a status report, a memory read reply or a data report's extension bytes. Plugging an
 * extension starts a chain: the status report triggers register writes and an id read, the read
 * reply sets mExtension and switches the reporting mode, and later data reports carry the
 * extension buttons. mRumble is added to every output report.
 */
package com.melsaro.inputmethod.wpad;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One connected Wiimote, spoken to over its HID control and interrupt sockets. update() reads and
 * handles one input report; the events go to the WiimoteActionListener, with button values as
 * WiimoteButtonMapper numbers them.
 */
public class Wiimote implements IWiimote
{
    /**
     * Mask applied to the first two payload bytes of every report but 0x3d; bits outside it never
     * raise button events.
     */
    private static final int CORE_BUTTONS = 0x1F9F;
    /**
     * Full-scale battery byte: a status byte of 0x64 gives 0x64 * 100 / 0xC8 = 50 percent.
     */
    private static final int FULL_BATTERY = 0xC8;
    private static final int EXTENSION_ID_ADDRESS = 0xA400FA;

    /**
     * Payload length of each input report id from 0x20 to 0x3d, 0 for ids with no report.
     */
    private static final int[] REPORT_LENGTH = {
        6, 21, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        2, 5, 10, 17, 21, 21, 21, 21, 0, 0, 0, 0, 0, 21 };

    /**
     * Offset of the extension bytes in each data report from 0x30 to 0x3d, -1 where there are none.
     */
    private static final int[] EXTENSION_OFFSET = { -1, -1, 2, -1, 2, 5, 12, 15, -1, -1, -1, -1, -1, 0 };

    /**
     * For each extension type, the bit of the button word (byte 4 high, byte 5 low) that holds the
     * mapper's button 1 << i at index i. Bits are 0 while pressed.
     */
    private static final int[][] EXTENSION_BITS = {
        {},
        { 1, 0 },
        { 3, 5, 13, 9, 2, 7, 11, 12, 10, 0, 14, 1, 15, 4, 6 } };

    private final BluetoothSocket mControl, mInterrupt;
    private final DataInputStream mIn;
    private final OutputStream mOut;
    private WiimoteActionListener mListener;
    private boolean mRumble, mExtensionPlugged;
    private int mButtons, mButtonsEx, mBatteryLevel, mExtension;

    public Wiimote(BluetoothSocket control, BluetoothSocket interrupt) throws IOException
    {
        mControl = control;
        mInterrupt = interrupt;
        // All traffic uses the interrupt socket; the control socket is kept only so update() can
        // close it.
        mIn = new DataInputStream(interrupt.getInputStream());
        mOut = interrupt.getOutputStream();
    }

    public void setActionListener(WiimoteActionListener listener)
    {
        mListener = listener;
    }

    public int getBatteryLevel()
    {
        return mBatteryLevel;
    }

    /**
     * @return 0 for none, 1 for a Nunchuk, 2 for a Classic Controller
     */
    public int getExtension()
    {
        return mExtension;
    }

    public void setLEDs(int flags)
    {
        // Only the high nibble is sent, so bit 0 stays free for the rumble flag that send adds.
        send(0x11, flags & 0xF0);
    }

    public void setRumble(int rumble)
    {
        mRumble = rumble != 0;
        // The one-byte payload of 0 exists only to carry the rumble bit that send sets from
        // mRumble.
        send(0x10, 0);
    }

    public void requestStatus()
    {
        send(0x15, 0);
    }

    /**
     * Reads and handles one input report.
     * @return false once the link is gone, after onDisconnect and with both sockets closed
     */
    public boolean update()
    {
        try
        {
            // A byte other than the input header is dropped alone, so the next call resynchronises
            // one byte later.
            if (mIn.readUnsignedByte() != 0xA1)
                return true;
            int id = mIn.readUnsignedByte();
            // For an unknown id the payload is not read, and its bytes are later taken as headers
            // one by one.
            if (id < 0x20 || id > 0x3d || REPORT_LENGTH[id - 0x20] == 0)
                return true;
            byte[] data = new byte[REPORT_LENGTH[id - 0x20]];
            mIn.readFully(data);
            handleReport(id, data);
            return true;
        }
        catch (IOException e)
        {
            // The listener hears the disconnect before the sockets close; close failures are
            // ignored and false is returned either way.
            if (mListener != null)
                mListener.onDisconnect(this);
            try
            {
                mControl.close();
                mInterrupt.close();
            }
            catch (IOException e2) {}
            return false;
        }
    }

    private void handleReport(int id, byte[] data)
    {
        // Report 0x3d is all extension bytes; every other report, status and read replies
        // included, starts with the core button word.
        if (id != 0x3d)
            handleButtons(((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) & CORE_BUTTONS);
        if (id == 0x20)
            handleStatus(data);
        else if (id == 0x21)
            handleReadData(data);
        else if (id >= 0x30 && EXTENSION_OFFSET[id - 0x30] >= 0 && mExtension != 0)
            handleExtension(data, EXTENSION_OFFSET[id - 0x30]);
    }

    private void handleButtons(int buttons)
    {
        int changed = buttons ^ mButtons;
        mButtons = buttons;
        // Walks every single bit up to the mask's value; with changed = 0x0008 only bit 8 fires,
        // as a press if that bit is now set.
        for (int bit = 1; bit <= CORE_BUTTONS; bit <<= 1)
        {
            if ((changed & bit) == 0 || mListener == null)
                continue;
            if ((buttons & bit) != 0)
                mListener.onButtonPressed(this, bit);
            else
                mListener.onButtonReleased(this, bit);
        }
    }

    private void handleStatus(byte[] data)
    {
        int level = (data[5] & 0xFF) * 100 / FULL_BATTERY;
        if (level != mBatteryLevel)
        {
            mBatteryLevel = level;
            if (mListener != null)
                mListener.onBatteryLevelChanged(this, level);
        }
        // Only the rising edge of the plugged flag starts identification, so repeated status
        // reports do not resend the setup.
        boolean plugged = (data[2] & 0x02) != 0;
        if (plugged && !mExtensionPlugged)
        {
            // start the extension unencrypted, then ask for its id
            writeRegister(0xA400F0, 0x55);
            writeRegister(0xA400FB, 0x00);
            // Asks for six bytes at EXTENSION_ID_ADDRESS; the reply arrives later as report 0x21
            // and is matched in handleReadData.
            send(0x17, 0x04, EXTENSION_ID_ADDRESS >> 16, (EXTENSION_ID_ADDRESS >> 8) & 0xFF,
                    EXTENSION_ID_ADDRESS & 0xFF, 0, 6);
        }
        else if (!plugged && mExtensionPlugged && mExtension != 0)
        {
            // An unplug is reported only if an extension was identified; one that failed
            // identification leaves nothing to disconnect.
            mExtension = 0;
            if (mListener != null)
                mListener.onExtensionDisconnected(this);
        }
        mExtensionPlugged = plugged;
        // the remote sends no data reports after a status report until the mode is set again
        setReportingMode();
    }

    private void handleReadData(byte[] data)
    {
        int address = (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
        // Ignores replies with a nonzero low nibble in byte 2, replies to other addresses (only
        // the low 16 bits are compared), and replies arriving after the extension was pulled out.
        if ((data[2] & 0x0F) != 0 || address != (EXTENSION_ID_ADDRESS & 0xFFFF) || !mExtensionPlugged)
            return;
        // the id ends in A4 20 00 00 for a Nunchuk and A4 20 01 01 for a Classic Controller
        if ((data[7] & 0xFF) != 0xA4 || data[8] != 0x20 || data[9] != data[10] || (data[9] & ~1) != 0)
            return;
        // With the id bytes at data[5..10], data[9] of 0 gives 1 and 1 gives 2, matching
        // getExtension; mButtonsEx is cleared so the new device starts with nothing pressed.
        mExtension = data[9] + 1;
        mButtonsEx = 0;
        setReportingMode();
        if (mListener != null)
            mListener.onExtensionConnected(this, mExtension);
    }

    private void handleExtension(byte[] data, int offset)
    {
        // For report 0x32 with offset 2 the button word is data[6] and data[7].
        int word = (data[offset + 4] & 0xFF) << 8 | (data[offset + 5] & 0xFF);
        int[] bits = EXTENSION_BITS[mExtension];
        for (int i = 0; i < bits.length; i++)
        {
            int button = 1 << i;
            // Active low: a 0 bit means pressed; for a Nunchuk, mapper button 1 reads bit 1 and
            // button 2 reads bit 0.
            boolean pressed = (word >> bits[i] & 1) == 0;
            if (pressed == ((mButtonsEx & button) != 0))
                continue;
            // State flips before the listener check, so changes made while no listener is set are
            // never replayed.
            mButtonsEx ^= button;
            if (mListener == null)
                continue;
            if (pressed)
                mListener.onButtonPressedEx(this, button);
            else
                mListener.onButtonReleasedEx(this, button);
        }
    }

    /**
     * Core buttons alone (0x30), or with the extension's bytes (0x32) while an extension is known.
     */
    private void setReportingMode()
    {
        send(0x12, 0, mExtension != 0 ? 0x32 : 0x30);
    }

    private void writeRegister(int address, int value)
    {
        // The payload is always 21 bytes: address in bytes 1 to 3, length 1 in byte 4, the value
        // in byte 5, the rest zero.
        byte[] payload = new byte[21];
        payload[0] = 0x04;
        payload[1] = (byte) (address >> 16);
        payload[2] = (byte) (address >> 8);
        payload[3] = (byte) address;
        payload[4] = 1;
        payload[5] = (byte) value;
        send(0x16, payload);
    }

    private void send(int id, int... payload)
    {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++)
            bytes[i] = (byte) payload[i];
        send(id, bytes);
    }

    /**
     * Sends an output report; bit 0 of its first payload byte carries the rumble state.
     */
    private synchronized void send(int id, byte[] payload)
    {
        // The payload needs at least one byte, since report[2] takes the rumble bit.
        byte[] report = new byte[payload.length + 2];
        report[0] = (byte) 0xA2;
        report[1] = (byte) id;
        System.arraycopy(payload, 0, report, 2, payload.length);
        if (mRumble)
            report[2] |= 1;
        try
        {
            // Write errors are swallowed, so callers never learn of a failed send.
            mOut.write(report);
            mOut.flush();
        }
        catch (IOException e) {}
    }
}
