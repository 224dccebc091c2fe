package com.melsaro.inputmethod.wpad;

/**
 * A connected Wiimote as its WiimoteActionListener sees it; Wiimote implements it.
 */
public interface IWiimote {
}
