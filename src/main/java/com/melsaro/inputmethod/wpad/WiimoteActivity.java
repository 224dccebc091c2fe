package com.melsaro.inputmethod.wpad;

import android.app.Activity;

/**
 * An empty Activity subclass with no behaviour of its own.
 */
public class WiimoteActivity extends Activity {
}
