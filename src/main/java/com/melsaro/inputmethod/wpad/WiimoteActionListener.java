/*
 * Callbacks for one Wii remote: disconnect, plain and extension button press and release,
 * extension attach and detach, and battery level.
 */
package com.melsaro.inputmethod.wpad;

public interface WiimoteActionListener {
	void onDisconnect(IWiimote wiimote);
	void onButtonPressed(IWiimote wiimote, int keyCode);
	void onButtonReleased(IWiimote wiimote, int keyCode);
	void onButtonPressedEx(IWiimote wiimote, int key);
	void onButtonReleasedEx(IWiimote wiimote, int key);
	void onExtensionConnected(IWiimote wiimote, int type);
	void onExtensionDisconnected(IWiimote wiimote);
	void onBatteryLevelChanged(IWiimote wiimote, int level);
}
