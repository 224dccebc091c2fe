/*
 * Holds one mapping of a button bit and extension number to a key code. Only the key can change
 * after construction, so matching by button and extension stays stable.
 */
package com.melsaro.inputmethod.wpad;

public class WiimoteMapEntry
{
    private int mExtension;
    private int mKey;
    private int mButton;
    
    public WiimoteMapEntry(int button, int extension, int key)
    {
        this.mExtension = extension;
        this.mKey = key;
        this.mButton = button;
    }
    
    /**
     * Defaults the extension to 0, the value getMappedKey searches.
     */
    public WiimoteMapEntry(int button, int key)
    {
        this.mExtension = 0;
        this.mKey = key;
        this.mButton = button;
    }

    public int getExtension()
    {
        return mExtension;
    }

    public int getMappedKey()
    {
        return mKey;
    }

    public int getWiimoteButton()
    {
        return mButton;
    }
    
    public void setMappedKey(int key)
    {
        mKey = key;
    }
}
