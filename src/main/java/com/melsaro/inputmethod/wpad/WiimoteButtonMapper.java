/*
 * Keeps a table that links a controller button bit and an extension number to an Android key code,
 * filled by the constructor with a default layout. Lookups match entries by button and extension,
 * and positional access counts only the entries of one extension, in table order, so callers can
 * walk an extension with getCount and then getObject or getWiimoteButton for each index from 0 to
 * count minus one. The table is serialized by hand as int triples. Static helpers turn key codes
 * and button and extension pairs into display names.
 */
package com.melsaro.inputmethod.wpad;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class WiimoteButtonMapper implements Serializable
{
    /**
     * A fixed value keeps previously written streams readable as long as the hand-written stream
     * format below stays the same.
     */
    private static final long serialVersionUID = -7343784247521474544L;
    /**
     * Loaded once when the class is initialized; being static, it is not part of the serialized
     * state.
     */
    private static final KeyCharacterMap mCharMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
    /**
     * Entries keep insertion order, which defines the indices used by getWiimoteButton and
     * getObject.
     */
    private ArrayList<WiimoteMapEntry> mTable;
    
    public WiimoteButtonMapper()
    {
        mTable = new ArrayList<WiimoteMapEntry>();
        // wiimote
        mTable.add(new WiimoteMapEntry(8,KeyEvent.KEYCODE_A));
        mTable.add(new WiimoteMapEntry(4,KeyEvent.KEYCODE_B));
        mTable.add(new WiimoteMapEntry(1024,KeyEvent.KEYCODE_C));
        mTable.add(new WiimoteMapEntry(256,KeyEvent.KEYCODE_D));
        mTable.add(new WiimoteMapEntry(512,KeyEvent.KEYCODE_E));
        mTable.add(new WiimoteMapEntry(2048,KeyEvent.KEYCODE_F));
        mTable.add(new WiimoteMapEntry(128,KeyEvent.KEYCODE_G));
        mTable.add(new WiimoteMapEntry(16,KeyEvent.KEYCODE_H));
        mTable.add(new WiimoteMapEntry(2,KeyEvent.KEYCODE_I));
        mTable.add(new WiimoteMapEntry(4096,KeyEvent.KEYCODE_J));
        mTable.add(new WiimoteMapEntry(1,KeyEvent.KEYCODE_K));
        // nunchuk
        mTable.add(new WiimoteMapEntry(2,1,KeyEvent.KEYCODE_L));
        mTable.add(new WiimoteMapEntry(1,1,KeyEvent.KEYCODE_M));
        // classic controller
        mTable.add(new WiimoteMapEntry(8192,2,KeyEvent.KEYCODE_N));
        mTable.add(new WiimoteMapEntry(16384,2,KeyEvent.KEYCODE_O));
        mTable.add(new WiimoteMapEntry(1,2,KeyEvent.KEYCODE_P));
        mTable.add(new WiimoteMapEntry(2,2,KeyEvent.KEYCODE_Q));
        mTable.add(new WiimoteMapEntry(32,2,KeyEvent.KEYCODE_R));
        mTable.add(new WiimoteMapEntry(16,2,KeyEvent.KEYCODE_S));
        mTable.add(new WiimoteMapEntry(4,2,KeyEvent.KEYCODE_T));
        mTable.add(new WiimoteMapEntry(8,2,KeyEvent.KEYCODE_U));
        mTable.add(new WiimoteMapEntry(256,2,KeyEvent.KEYCODE_V));
        mTable.add(new WiimoteMapEntry(128,2,KeyEvent.KEYCODE_W));
        mTable.add(new WiimoteMapEntry(512,2,KeyEvent.KEYCODE_X));
        mTable.add(new WiimoteMapEntry(1024,2,KeyEvent.KEYCODE_Y));
        mTable.add(new WiimoteMapEntry(2048,2,KeyEvent.KEYCODE_Z));
        mTable.add(new WiimoteMapEntry(4096,2,KeyEvent.KEYCODE_1));
        mTable.add(new WiimoteMapEntry(64,2,KeyEvent.KEYCODE_2));
    }
    
    public void setMappedKey(int wiimoteButton, int extension, int key)
    {
        // Every entry matching both values is updated, so duplicates all change; if none matches,
        // nothing happens and no entry is added.
        for(WiimoteMapEntry e: mTable)
            if(e.getExtension()==extension)
                if(e.getWiimoteButton()==wiimoteButton)
                    e.setMappedKey(key);
    }
    
    /**
     * Get a Android Keyboard key for the given Wiimote button
     * @param wiimoteButton The Wiimote button
     * @return The key mapped to the given button, or 0 if none
     */
    public int getMappedKey(int wiimoteButton)
    {
        // Same lookup as getMappedKeyEx with extension 0; the first match wins and 0 means no
        // entry.
        int mappedKey = 0;
        for(WiimoteMapEntry e: mTable)
            if(e.getWiimoteButton()==wiimoteButton)
                if(e.getExtension()==0)
                {
                    mappedKey = e.getMappedKey();
                    break;
                }
        return mappedKey;
    }
    
    public int getMappedKeyEx(int wiimoteButton, int extension)
    {
        // Stops at the first entry matching both values; 0 is returned when there is none.
        int mappedKey = 0;
        for(WiimoteMapEntry e: mTable)
            if(e.getWiimoteButton()==wiimoteButton)
                if(e.getExtension()==extension)
                {
                    mappedKey = e.getMappedKey();
                    break;
                }
        return mappedKey;
    }
    
    /**
     * Returns the button of the index-th entry of the given extension. For example, index 1 with
     * extension 1 skips the 11 extension-0 entries and the first nunchuk entry and returns 1; an
     * index past the end, or a negative one, returns -1.
     */
    public int getWiimoteButton(int index, int extension)
    {
        int count = 0;
        for(WiimoteMapEntry e: mTable)
        {
            // Entries of other extensions do not advance the counter, so indices are local to one
            // extension.
            if(e.getExtension()!=extension)
                continue;
            if(index == count)
                return e.getWiimoteButton();
            count++;
        }
        return -1;
    }
    
    /**
     * Get the number of entries for the given extension
     * @param extension The extension to count entries for
     * @return The number of entries for the given extension
     */
    public int getCount(int extension)
    {
        int count = 0;
        // Walks the whole table, so the result reflects entries added by deserialization as well
        // as the defaults.
        for(WiimoteMapEntry e: mTable)
            if(e.getExtension()==extension)
                count++;
        return count;
    }
    
    /**
     * Get the object at the given location among the entries of an extension
     * @param extension The extension whose entries are searched
     * @param index The index of the object to return
     * @return The object at the given location, or null if there is none
     */
    public WiimoteMapEntry getObject(int extension, int index)
    {
        // Same walk as getWiimoteButton, but the entry itself is returned, so calling setMappedKey
        // on it changes the table.
        int count = 0;
        for(WiimoteMapEntry e: mTable)
        {
            if(e.getExtension()!=extension)
                continue;
            if(count == index)
                return e;
            count++;
        }
        return null;
    }
    
    /**
     * Serialization method
     * @param stream The output stream to write to
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // WiimoteMapEntry is not Serializable, so the list cannot be written as an object; the
        // count comes first so readObject knows how many triples follow.
        stream.writeInt(mTable.size());
        for(WiimoteMapEntry e: mTable)
        {
            // The order button, extension, key must match the argument order used when reading.
            stream.writeInt(e.getWiimoteButton());
            stream.writeInt(e.getExtension());
            stream.writeInt(e.getMappedKey());
        }
    }
    
    /**
     * Deserialization method
     * @param stream The input stream to read from
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
    {
        // The constructor does not run on deserialization, so the list must be created here; the
        // stored entries replace the default layout entirely.
        int numEntries = stream.readInt();
        mTable = new ArrayList<WiimoteMapEntry>();
        for(int i=0;i<numEntries;i++)
            mTable.add(new WiimoteMapEntry(stream.readInt(),stream.readInt(),stream.readInt()));
    }
    
    public static String getKeyboardKeyName(int key)
    {
        String rv;
        // Printing keys are named by the character the virtual keyboard map produces with no
        // modifier held.
        if(mCharMap.isPrintingKey(key))
            rv = new Character((char) mCharMap.get(key, 0)).toString();
        else
            switch(key)
            {
                case (KeyEvent.KEYCODE_ALT_LEFT):
                    rv = "lalt";
                    break;
                case (KeyEvent.KEYCODE_ALT_RIGHT):
                    rv = "ralt";
                    break;
                case (KeyEvent.KEYCODE_DEL):
                    rv = "delete";
                    break;
                case (KeyEvent.KEYCODE_DPAD_DOWN):
                    rv = "down";
                    break;
                case (KeyEvent.KEYCODE_DPAD_LEFT):
                    rv = "left";
                    break;
                case (KeyEvent.KEYCODE_DPAD_RIGHT):
                    rv = "right";
                    break;
                case (KeyEvent.KEYCODE_DPAD_UP):
                    rv = "up";
                    break;
                case (KeyEvent.KEYCODE_ENTER):
                    rv = "enter";
                    break;
                case (KeyEvent.KEYCODE_SHIFT_LEFT):
                    rv = "lshift";
                    break;
                case (KeyEvent.KEYCODE_SHIFT_RIGHT):
                    rv = "rshift";
                    break;
                case (KeyEvent.KEYCODE_SPACE):
                    rv = "space";
                    break;
                // Any non-printing key without a case here is shown as "ERROR".
                default:
                    rv = "ERROR";
            }
        return rv;
    }
    
    /**
     * Get an input's name
     * @param button The button bit to get the name of
     * @param extension The extension the button belongs to
     * @return The name of the input field
     */
    public static String getWiimoteButtonName(int button, int extension)
    {
        // Returns an empty string for an unknown extension or for a button the extension does not
        // name; every button in the default table has a name.
        switch(extension)
        {
            case(0):// wiimote
                switch(button)
                {
                    case(8):
                        return "A";
                    case(4):
                        return "B";
                    case(16):
                        return "-";
                    case(4096):
                        return "+";
                    case(128):
                        return "Home";
                    case(2048):
                        return "Up";
                    case(1024):
                        return "Down";
                    case(256):
                        return "Left";
                    case(512):
                        return "Right";
                    case(1):
                        return "2";
                    case(2):
                        return "1";
                }
            // Without this break an unmatched extension-0 button would fall into the extension-1
            // switch and could return a nunchuk name.
            break;
            case(1):// nunchuk
                switch(button)
                {
                    case(1):
                        return "C";
                    case(2):
                        return "Z";
                }
            // Likewise stops an unmatched extension-1 button from falling into the extension-2
            // names.
            break;
            case(2):// classic controller
                switch(button)
                {
                    case(8192):
                        return "A";
                    case(16384):
                        return "B";
                    case(1):
                        return "X";
                    case(2):
                        return "Y";
                    case(4):
                        return "LT";
                    case(8):
                        return "RT";
                    case(2048):
                        return "Left";
                    case(4096):
                        return "Right";
                    case(512):
                        return "Up";
                    case(1024):
                        return "Down";
                    case(64):
                        return "Home";
                    case(128):
                        return "-";
                    case(256):
                        return "+";
                    case(16):
                        return "ZR";
                    case(32):
                        return "ZL";
                }
            break;
        }
        // Reached after any break, covering both unknown extensions and unnamed buttons.
        return "";
    }
}
