/*
 * Turns Wii remote button events into key events for the focused editor. The IME starts and binds
 * WiimoteService and registers mMessenger with it. IncomingHandler then receives connect,
 * disconnect, button and extension messages, and keeps one WiimoteEntry slot per remote. Button
 * codes go through that slot's WiimoteButtonMapper and are sent on the current InputConnection.
 * Mappers are read from profile files named in shared preferences, and the handler relies on
 * onCreate having created every slot.
 */
package com.melsaro.inputmethod.wpad;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class WiiControllerIME extends InputMethodService {
	
	// Bound service
	private Messenger mService = null;
	/**
	 * True only between onServiceConnected and onServiceDisconnected; while it is false,
	 * initConnection and closeConnection send nothing.
	 */
	private boolean mBound;
	
	/**
	 * One slot per remote: handle -1 marks a free slot. Extension is -1 while the slot is free, 0
	 * after a connect or an extension removal, and otherwise the value from
	 * WIIMOTE_EXTENSION_CONNECTED.
	 */
	class WiimoteEntry {
		public int handle;
		public WiimoteButtonMapper mapper;
		public int extension;
	}
	
	/**
	 * Slots fill in connection order, not by handle: a new remote takes the first free slot, and
	 * slot i reads its profile from preference key PREF_KEY_PROFILE + i.
	 */
	private WiimoteEntry[] mWiimotes = new WiimoteEntry[WiimoteService.MAX_WIIMOTES];
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName component, IBinder service) {
			mService = new Messenger(service);
			mBound = true;
			// Registration happens here, now that mService exists; the call in initService runs
			// before binding completes.
			initConnection();
		}

		public void onServiceDisconnected(ComponentName component) {
			mService = null;
			mBound = false;
		}
	};
	
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Same lookup as translateInput, but also passes the slot's extension value to the mapper;
	 * returns 0 when no slot holds the handle.
	 */
	private int translateInputEx(int handle, int key) {
		for (WiimoteEntry entry : mWiimotes) {
			if (entry != null) {
				if (entry.handle == handle) {
					return entry.mapper.getMappedKeyEx(key, entry.extension);
				}
			}
		}
		return 0;
	}
	
	/**
	 * Uses the first slot whose handle matches and asks its mapper; returns 0 when none matches,
	 * for example for a remote that connected while every slot was taken.
	 */
	private int translateInput(int handle, int key) {
		for (WiimoteEntry entry : mWiimotes) {
			if (entry != null) {
				if (entry.handle == handle) {
					return entry.mapper.getMappedKey(key);
				}
			}
		}
		
		return 0;
	}
	
	class IncomingHandler extends Handler {

		public void handleMessage(Message msg) {
			// Fetched once per message; it is null when no editor is bound, and button messages
			// are then dropped.
			InputConnection in = getCurrentInputConnection();
			switch (msg.what)
			{
			case WiimoteService.WIIMOTE_CONNECTED: // take the first free slot
				for (int i = 0; i < mWiimotes.length; ++i) {
					// Reads each slot without a null check, relying on onCreate having created
					// every entry; if no slot is free, the handle is not recorded.
					if (mWiimotes[i].handle == -1) {
						mWiimotes[i].handle = msg.arg1;
						mWiimotes[i].extension = 0;
						break;
					}
				}
				break;
			case WiimoteService.WIIMOTE_DISCONNECTED: // free its slot
				for (int i = 0; i < mWiimotes.length; ++i) {
					if (mWiimotes[i] != null) {
						if (mWiimotes[i].handle == msg.arg1) {
							mWiimotes[i].handle = -1;
							// Back to -1, the same free state that onCreate sets.
							mWiimotes[i].extension = -1;					
							break;
						}
					}
				}
				break;
			case WiimoteService.WIIMOTE_BUTTON_PRESSED: {
					if (in != null) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, translateInput(msg.arg1, msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1)));
						in.sendKeyEvent(event);
					}
				}
				break;
			case WiimoteService.WIIMOTE_BUTTON_RELEASED: {
					if (in != null) {
						KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, translateInput(msg.arg1, msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1)));
						in.sendKeyEvent(event);
					}
				}
				break;
			case WiimoteService.WIIMOTE_BUTTON_PRESSED_EX:
				if (in != null) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, translateInputEx(msg.arg1, msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1)));
					in.sendKeyEvent(event);
				}
				break;
			case WiimoteService.WIIMOTE_BUTTON_RELEASED_EX:
				if (in != null) {
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_UP, translateInputEx(msg.arg1, msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1)));
					in.sendKeyEvent(event);
				}
				break;
			case WiimoteService.WIIMOTE_EXTENSION_CONNECTED:
				for (int i = 0; i < mWiimotes.length; ++i) {
					if (mWiimotes[i].handle == msg.arg1) {
						// Kept for getMappedKeyEx on later extended button events from this
						// remote.
						mWiimotes[i].extension = msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1);
						break;
					}
				}
				break;
			case WiimoteService.WIIMOTE_EXTENSION_DISCONNECTED:
				for (int i = 0; i < mWiimotes.length; ++i) {
					if (mWiimotes[i].handle == msg.arg1) {
						mWiimotes[i].extension = 0;
						break;
					}
				}
				break;				
			case WiimoteService.IME_SET_IME: // Switch input method
				// PARAM1 carries the input method id for switchInputMethod, and PARAM2 its label
				// for the toast.
				switchInputMethod(msg.getData().getString(WiimoteService.WIIMOTE_PARAM1));
				Toast.makeText(getApplicationContext(), "Changed input method to " + msg.getData().getString(WiimoteService.WIIMOTE_PARAM2), Toast.LENGTH_LONG).show();
				break;
			case WiimoteService.IME_LOAD_PROFILES: // Profiles changed
				loadProfiles();
				break;
			}
		}
	}
	
	public ServiceConnection getConnection() {
		return mConnection;
	}
	
	private void initService() {
		Intent wiimoteService = new Intent(this, WiimoteService.class);
		// startService returns null when the service cannot be found, and then nothing is bound.
		if (startService(wiimoteService) != null) {
			bindService(wiimoteService, mConnection, BIND_AUTO_CREATE);
			initConnection();
		}
	}
	
	public void initConnection() {
		if (mBound) {
			// Register this IME as a client of the service
			Message msg = Message.obtain(null, WiimoteService.CLIENT_INIT_CONNECTION);
			// replyTo tells the service which Messenger to send this client's messages to.
			msg.replyTo = mMessenger;
			msg.arg1 = 1;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Messenger getMessenger() {
		return mService;
	}
	
	public void closeConnection() {
		if (mBound) {
			// Unregister this IME from the service
			Message msg = Message.obtain(null, WiimoteService.CLIENT_CLOSE_CONNECTION);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces each slot's mapper with the one deserialized from the file named in the profile
	 * preference, for example key PREF_KEY_PROFILE + "2" for slot 2. An unset or empty name, or
	 * any read failure, leaves the current mapper.
	 */
	private void loadProfiles() {
		final SharedPreferences prefs = getSharedPreferences(ButtonMappingActivity.SHARED_PREFS, MODE_PRIVATE);
		for (int i = 0; i < mWiimotes.length; ++i) {
			if (mWiimotes[i] != null) {
				String profileKey = ButtonMappingActivity.PREF_KEY_PROFILE + i;
				String profileName = prefs.getString(profileKey, "");
				if (!profileName.equals("")) {
					ObjectInputStream in;
					try {
						FileInputStream fstream = openFileInput(profileName);
						in = new ObjectInputStream(fstream);
						mWiimotes[i].mapper = (WiimoteButtonMapper)in.readObject();
						in.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (StreamCorruptedException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The slots do not exist yet, but handler messages run on this same thread only after
		// onCreate returns.
		initService();
		for (int i = 0; i < mWiimotes.length; ++i) {
			mWiimotes[i] = new WiimoteEntry();
			mWiimotes[i].handle = -1;
			mWiimotes[i].extension = -1;
			// A default mapper, so a slot without a saved profile still has a mapper.
			mWiimotes[i].mapper = new WiimoteButtonMapper();
		}
		// Must come after the loop, because it assigns mappers into existing entries.
		loadProfiles();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends the unregister message before unbinding, while mService is still set.
		closeConnection();
		unbindService(mConnection);
	}
}
