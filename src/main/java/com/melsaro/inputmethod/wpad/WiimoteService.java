/*
 * A bound service that finds Wiimotes over Bluetooth, connects them, and relays their events to
 * every registered client through Messengers. Clients send requests to IncomingHandler, and
 * BluetoothDevice.ACTION_FOUND broadcasts start a ConnectWiimoteTask. That task puts each
 * connected Wiimote in a free slot of mWiimotes, gives it a handle, and starts a WiimoteThread
 * that polls it until update() fails. The listener callbacks turn each Wiimote event into a
 * message tagged with that handle. mState, mClients and mWiimoteCount decide when stop()
 * unregisters the receiver and calls stopSelf().
 */
package com.melsaro.inputmethod.wpad;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class WiimoteService extends Service implements WiimoteActionListener {

	/**
	 * A registered client, kept only once per replyTo Messenger; isIME comes from arg1 == 1 in
	 * CLIENT_INIT_CONNECTION and makes a lone remaining client count as idle in the stop checks.
	 */
	class ClientEntry {
		Messenger client;
		boolean isIME;
	}

	/**
	 * Links a connected Wiimote to the handle that clients use in msg.arg1; handles come from
	 * mNextId and are never reused.
	 */
	class WiimoteEntry {
		public int handle;
		public Wiimote wiimote;
	}

	/**
	 * These fields are static, so their values outlive a stopped service instance within the same
	 * process. The count and the client list are also used by each Wiimote's update thread.
	 */
	private static volatile int mWiimoteCount = 0;

	private static CopyOnWriteArrayList<ClientEntry> mClients = new CopyOnWriteArrayList<ClientEntry>();

	private static int mState = WiimoteService.STATE_DEFAULT;
	
	private static int mNextId = 1;

    private static boolean mIsRegistered = false;

	/**
	 * One slot per possible Wiimote, where null means free; a slot's index also picks that
	 * Wiimote's LED bit.
	 */
	private static WiimoteEntry[] mWiimotes = new WiimoteEntry[WiimoteService.MAX_WIIMOTES];
	
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_SCANNING = 1;
	private static final int STATE_SCANNING_DEAD = 2;
	
	public static final int MAX_WIIMOTES = 4;
	
	/**
	 * Bundle keys for the first and second argument of a message.
	 */
	public static final String WIIMOTE_PARAM1 = "WIIMOTE_PARAM1";
	public static final String WIIMOTE_PARAM2 = "WIIMOTE_PARAM2";

	/**
	 * Values of Message.what shared with clients, both for requests sent to IncomingHandler and
	 * for notifications sent by sendToAll.
	 */
	public static final int CLIENT_INIT_CONNECTION = 1;
	public static final int CLIENT_CLOSE_CONNECTION = 2;
	public static final int CLIENT_REQUEST_MAX_WIIMOTES = 3;
	public static final int CLIENT_REQUEST_SCAN = 4;
	public static final int CLIENT_REQUEST_WIIMOTE_COUNT = 5;

	public static final int WIIMOTE_CONNECTED = 6;
	public static final int WIIMOTE_DISCONNECTED = 7;
	public static final int WIIMOTE_SET_LEDS = 8;
	public static final int WIIMOTE_SET_RUMBLE = 9;
	public static final int WIIMOTE_BATTERY_LEVEL = 10;
	public static final int WIIMOTE_BUTTON_PRESSED = 11;
	public static final int WIIMOTE_BUTTON_RELEASED = 12;
	public static final int WIIMOTE_EXTENSION_CONNECTED = 13;
	public static final int WIIMOTE_EXTENSION_DISCONNECTED = 14;
	public static final int WIIMOTE_BUTTON_PRESSED_EX = 15;
	public static final int WIIMOTE_BUTTON_RELEASED_EX = 16;

	public static final int SERVICE_SCAN_STARTED = 17;
	public static final int SERVICE_SCAN_FINISHED = 18;
	public static final int IME_SET_IME = 19;
	public static final int IME_LOAD_PROFILES = 20;

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only devices that report exactly this name are connected; a device that is null or
			// has no name is ignored.
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || device.getName() == null) return;
				if (device.getName().equals("Nintendo RVL-CNT-01")) {
					new ConnectWiimoteTask().execute(device);
				}
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // After CLIENT_REQUEST_SCAN has enabled a disabled adapter, this branch starts the
                // discovery that the request could not start at once.
                if (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) == BluetoothAdapter.STATE_ON) {
                    if (mState == STATE_SCANNING || mState == STATE_SCANNING_DEAD) {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                        Message msg = Message.obtain(null, SERVICE_SCAN_STARTED);
                        sendToAll(msg);
                    }
				}
			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				switch (mState) {
				case STATE_SCANNING:
				case STATE_SCANNING_DEAD:
					Message msg = Message.obtain(null, SERVICE_SCAN_STARTED);

					sendToAll(msg);
					break;
				default:
					break;
				}

			} else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				switch (mState) {
				case STATE_SCANNING:
				case STATE_SCANNING_DEAD:
                    // If no client is left and no Wiimote is connected when discovery ends, the
                    // service stops; this is how the SCANNING_DEAD state set by
                    // CLIENT_CLOSE_CONNECTION is finished.
                    if (mClients.size() == 0 && mWiimoteCount == 0) {
                        stop();
                    }
					mState = STATE_DEFAULT;
					Message msg = Message.obtain(null, SERVICE_SCAN_FINISHED);

					sendToAll(msg);
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Returns null for handle 0 and for any handle whose Wiimote has gone, so callers must check
	 * the result.
	 */
	private Wiimote getWiimote(int handle) {
		for (WiimoteEntry w : mWiimotes) {
			if (w != null && w.handle == handle) {
				return w.wiimote;
			}
		}
		return null;
	}

	class WiimoteThread extends Thread {

		private Wiimote mWiimote;

		WiimoteThread(Wiimote wiimote) {
			super();
			mWiimote = wiimote;
		}

		/**
		 * Each pass calls update() once; when it returns false, the loop ends and the count drops
		 * under the class lock that onPostExecute also uses when it raises the count.
		 */
		public void run() {
			while (true) {
				synchronized (this) {
					if (!mWiimote.update())
						break;
				}
			}
			synchronized (WiimoteService.class) {
				mWiimoteCount--;
			}
		}
	}

	private class ConnectWiimoteTask extends
	AsyncTask<BluetoothDevice, Void, Wiimote> {
		/**
		 * Connecting blocks, so it runs on the AsyncTask worker thread; a null result means no
		 * connection.
		 */
		@Override
		protected Wiimote doInBackground(BluetoothDevice... bd) {
			return WiimoteManager.connectWiimote(bd[0]);
		}

		/**
		 * Runs on the main thread, the same thread as IncomingHandler, so that handler sees the
		 * new slot without a race.
		 */
		@Override
		protected void onPostExecute(Wiimote wiimote) {
			if (wiimote == null) {
				return;
			}
            // store wiimote in next available slot

			for (int i = 0; i < MAX_WIIMOTES; i++) {
				if (mWiimotes[i] == null) {
                    mWiimotes[i] = new WiimoteEntry();
					mWiimotes[i].wiimote = wiimote;
					mWiimotes[i].handle = mNextId++;
                    // Each slot gets its own bit: slot 0 gives 0x10, slot 1 gives 0x20 and slot 3
                    // gives 0x80.
                    int flags = 0x10 << i;
					wiimote.setLEDs(flags);
					wiimote.requestStatus();
					wiimote.setActionListener(WiimoteService.this);
					new WiimoteThread(wiimote).start();
					break;
				}
			}
			Message msg = Message.obtain(null, WIIMOTE_CONNECTED);
			// mNextId was raised right after the handle was assigned, so this is the handle just
			// given to the new Wiimote.
			msg.arg1 = mNextId - 1;
			sendToAll(msg);
			synchronized (WiimoteService.class) {
				mWiimoteCount++;
			}

		}
	}

	/**
	 * Returns 0 when the Wiimote is in no slot; 0 is never a handle, since mNextId starts at 1.
	 */
	private int findHandleFromWiimote(IWiimote w) {
        for (WiimoteEntry e : mWiimotes) {
            if (e != null && e.wiimote == w) {
                return e.handle;
            }
		}
		return 0;
	}

    /**
     * Stored "ime" and "name" preferences are broadcast as IME_SET_IME before shutdown; the
     * mIsRegistered check keeps a second call from unregistering the receiver again, which would
     * throw.
     */
    private void stop() {
        SharedPreferences pref = getSharedPreferences(ButtonMappingActivity.SHARED_PREFS, MODE_PRIVATE);
        String ime = pref.getString("ime", "");
        String name = pref.getString("name", "");
        if (!ime.isEmpty()) {
            Message m = Message.obtain(null, IME_SET_IME);

            m.getData().putString(WIIMOTE_PARAM1, ime);
            m.getData().putString(WIIMOTE_PARAM2, name);

            sendToAll(m);
        }

        if (mIsRegistered) {
            unregisterReceiver(mReceiver);
            mIsRegistered = false;
        }

        Log.v("test", "service dead");
        stopSelf();
    }

	class IncomingHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// msg.arg1 carries the Wiimote handle for all WIIMOTE_* requests; a gone Wiimote's
			// handle finds none, and the request is ignored.
			Wiimote wiimote = getWiimote(msg.arg1);
			switch (msg.what) {
			case CLIENT_INIT_CONNECTION :
				// A replyTo that is already registered is skipped, so it gets neither a second
				// entry nor a second snapshot.
				if (mClients.stream().noneMatch(c -> c.client.equals(msg.replyTo))) {
					ClientEntry client = new ClientEntry();
					client.client = msg.replyTo;
					client.isIME = msg.arg1 == 1;
					mClients.add(client);

					Message message;
					// A new client gets the scan state first, then for each Wiimote: connected,
					// battery level, and the extension only when it is not 0.
					if (mState == STATE_SCANNING || mState == STATE_SCANNING_DEAD) {
						message = Message.obtain(null, SERVICE_SCAN_STARTED);
					} else {
						message = Message.obtain(null, SERVICE_SCAN_FINISHED);
					}
					try {
						msg.replyTo.send(message);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					}
					for (WiimoteEntry w : mWiimotes) {
						if (w == null) {
							continue;
						}
						Message m = Message.obtain(null, WIIMOTE_CONNECTED);
						Message m2 = Message.obtain(null, WIIMOTE_BATTERY_LEVEL);
						m.arg1 = w.handle;
						m2.arg1 = m.arg1;
						m2.getData().putInt(WIIMOTE_PARAM1, w.wiimote.getBatteryLevel());
						try {
							msg.replyTo.send(m);
							msg.replyTo.send(m2);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						if (w.wiimote.getExtension() != 0) {
							Message m3 = Message.obtain(null, WIIMOTE_EXTENSION_CONNECTED);
							m3.arg1 = m.arg1;
							m3.getData().putInt(WIIMOTE_PARAM1, w.wiimote.getExtension());
							try {
								msg.replyTo.send(m3);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}

				}
                break;

			case CLIENT_CLOSE_CONNECTION:
				for (int i = 0; i < mClients.size(); i++) {
					if (mClients.get(i).client.equals(msg.replyTo)) {
						mClients.remove(i);
						break;
					}
				}
                // Without a Wiimote, the service stops if only an IME client is left, or if no
                // client is left and no scan is running; a running scan is marked dead so that the
                // discovery-finished handler stops the service later.
                if (mClients.size() <= 1 && mWiimoteCount == 0) {
					if (mClients.size() == 1 && mClients.get(0).isIME) {
                        stop();
					} else if (mClients.isEmpty()) {
						switch (mState) {
						case STATE_DEFAULT:
                            stop();
							break;

						case STATE_SCANNING:
							mState = STATE_SCANNING_DEAD;
							break;
						default:
							break;
						}
					}
					
				}
                break;

			case CLIENT_REQUEST_SCAN:
				mState = STATE_SCANNING;
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                Log.v("test", "client requested scan");
                // A disabled adapter is only enabled here; discovery then starts in the
                // ACTION_STATE_CHANGED branch of mReceiver, because mState is already
                // STATE_SCANNING.
                if (bt.isEnabled()) {
                    Log.v("test","bt discovery returned: " + bt.startDiscovery());
                } else {
                    bt.enable();
                }
                break;

			case WIIMOTE_SET_LEDS:
				if (wiimote == null) break;
				wiimote.setLEDs(data.getInt(WIIMOTE_PARAM1));
                break;
				
			case WIIMOTE_SET_RUMBLE:
				if (wiimote == null) break;
				wiimote.setRumble(data.getInt(WIIMOTE_PARAM1));
                break;

			case WIIMOTE_BATTERY_LEVEL:
				if (wiimote == null) break;
				Message m = Message.obtain(null, WIIMOTE_BATTERY_LEVEL);
				m.arg1 = msg.arg1;
				m.getData().putInt(WIIMOTE_PARAM1, wiimote.getBatteryLevel());
				try {
					// If the sender is also registered, it receives this reply twice: once
					// directly and once through sendToAll.
					msg.replyTo.send(m);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// the answer is also passed on to all clients
				sendToAll(m);
				break;

			case IME_LOAD_PROFILES:
                // A copy is sent to every client, the sender included.
                sendToAll(Message.obtain(msg));
				break;

			default:
				super.handleMessage(msg);
                break;
			}
		}
	}
	
	/**
	 * Each client gets its own copy made by Message.obtain(msg), because one Message can't be sent
	 * more than once; a client whose send fails is logged and stays in the list.
	 */
	private void sendToAll(Message msg) {
		for (ClientEntry c : mClients)
			try {
				c.client.send(Message.obtain(msg));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the static
		// fields keep their values only while the process lives.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver is registered once per instance, and stop() unregisters it.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(mReceiver, filter);
        mIsRegistered = true;
	}


	@Override
	public void onButtonPressed(IWiimote from, int button) {
		Message m = Message.obtain(null, WIIMOTE_BUTTON_PRESSED);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, button);
		sendToAll(m);
	}

	@Override
    public void onButtonReleased(IWiimote from, int button) {
		Message m = Message.obtain(null, WIIMOTE_BUTTON_RELEASED);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, button);
		sendToAll(m);
	}

	@Override
    public void onExtensionConnected(IWiimote from, int extension) {
		Message m = Message.obtain(null, WIIMOTE_EXTENSION_CONNECTED);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, extension);
		sendToAll(m);
	}

	@Override
    public void onExtensionDisconnected(IWiimote from) {
		Message m = Message.obtain(null, WIIMOTE_EXTENSION_DISCONNECTED);
		m.arg1 = findHandleFromWiimote(from);
		sendToAll(m);
	}

	@Override
    public void onBatteryLevelChanged(IWiimote from, int level) {
		Message m = Message.obtain(null, WIIMOTE_BATTERY_LEVEL);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, level);
		sendToAll(m);
	}

	@Override
    public void onDisconnect(IWiimote from) {
		Message m = Message.obtain(null, WIIMOTE_DISCONNECTED);
		m.arg1 = findHandleFromWiimote(from);
		sendToAll(m);
        synchronized(this) {
            for (int i = 0; i < mWiimotes.length; i++) {
                if (mWiimotes[i] != null && mWiimotes[i].wiimote == from) {
                    mWiimotes[i] = null;
                    break;
                }
            }
        }
		// Stops the service when the only client left is an IME and mWiimoteCount is 1.
		if (mClients.size() == 1 && mWiimoteCount == 1 && mClients.get(0).isIME) {
            stop();
		}
	}

	@Override
    public void onButtonPressedEx(IWiimote from, int id) {
		Message m = Message.obtain(null, WIIMOTE_BUTTON_PRESSED_EX);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, id);
		sendToAll(m);
	}

	@Override
    public void onButtonReleasedEx(IWiimote from, int id) {
		Message m = Message.obtain(null, WIIMOTE_BUTTON_RELEASED_EX);
		m.arg1 = findHandleFromWiimote(from);
		m.getData().putInt(WIIMOTE_PARAM1, id);
		sendToAll(m);
	}

}
