package com.melsaro.inputmethod.wpad;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

/**
 * The app's start screen and WiimoteService's client besides the IME: it asks for scans, shows each
 * player's battery level and opens ButtonMappingActivity for a player. It records the input method
 * in use, so that WiimoteService can hand the keyboard back to it.
 */
public class WiimoteActivity extends Activity {

	private static final int[] PLAYERS = { R.id.player1, R.id.player2, R.id.player3, R.id.player4 };
	private static final int[] BATTERIES = { R.id.battery1, R.id.battery2, R.id.battery3, R.id.battery4 };

	private Messenger mService = null;

	/**
	 * The handle of the remote in each player slot, -1 for a free slot.
	 */
	private int[] mHandles = { -1, -1, -1, -1 };

	private Button mScan;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName component, IBinder service) {
			mService = new Messenger(service);
			send(WiimoteService.CLIENT_INIT_CONNECTION);
		}

		public void onServiceDisconnected(ComponentName component) {
			mService = null;
		}
	};

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	class IncomingHandler extends Handler {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WiimoteService.SERVICE_SCAN_STARTED:
				mScan.setEnabled(false);
				break;
			case WiimoteService.SERVICE_SCAN_FINISHED:
				mScan.setEnabled(true);
				break;
			case WiimoteService.WIIMOTE_CONNECTED:
				int free = slot(-1);
				if (free >= 0) {
					mHandles[free] = msg.arg1;
				}
				break;
			case WiimoteService.WIIMOTE_DISCONNECTED:
				int gone = slot(msg.arg1);
				if (gone >= 0) {
					mHandles[gone] = -1;
					battery(gone).setProgress(0);
				}
				break;
			case WiimoteService.WIIMOTE_BATTERY_LEVEL:
				int player = slot(msg.arg1);
				if (player >= 0) {
					battery(player).setProgress(msg.getData().getInt(WiimoteService.WIIMOTE_PARAM1));
				}
				break;
			}
		}
	}

	private int slot(int handle) {
		for (int i = 0; i < mHandles.length; ++i) {
			if (mHandles[i] == handle) {
				return i;
			}
		}
		return -1;
	}

	private WiimoteBatteryView battery(int player) {
		return findViewById(BATTERIES[player]);
	}

	private void send(int what) {
		if (mService != null) {
			Message msg = Message.obtain(null, what);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the input method in use, and its label, as the preferences "ime" and "name" that
	 * WiimoteService.stop() reads, unless it is this app's own.
	 */
	private void recordInputMethod() {
		String ime = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		if (ime == null || ComponentName.unflattenFromString(ime).getPackageName().equals(getPackageName())) {
			return;
		}
		CharSequence name = ime;
		for (InputMethodInfo info : ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getInputMethodList()) {
			if (info.getId().equals(ime)) {
				name = info.loadLabel(getPackageManager());
			}
		}
		getSharedPreferences(ButtonMappingActivity.SHARED_PREFS, MODE_PRIVATE).edit()
				.putString("ime", ime).putString("name", name.toString()).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		recordInputMethod();
		mScan = findViewById(R.id.scan);
		mScan.setOnClickListener(v -> send(WiimoteService.CLIENT_REQUEST_SCAN));
		for (int i = 0; i < PLAYERS.length; ++i) {
			final int player = i;
			findViewById(PLAYERS[i]).setOnClickListener(v -> startActivity(new Intent(this, ButtonMappingActivity.class)
					.putExtra(ButtonMappingActivity.KEY_CONTROLLER_PARAM, player)));
		}
		Intent wiimoteService = new Intent(this, WiimoteService.class);
		startService(wiimoteService);
		bindService(wiimoteService, mConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Called when the screen comes back, from ButtonMappingActivity among others: the IME reloads
	 * the profiles.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		send(WiimoteService.IME_LOAD_PROFILES);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		send(WiimoteService.CLIENT_CLOSE_CONNECTION);
		unbindService(mConnection);
	}
}
