package no.evviren.bluart.remote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Owns the Bluetooth link to the dongle. The screens bind to it and talk to it only by Message:
 * 10 register, 30 unregister, 40 write the byte[] in obj, 50 command (arg1 code, arg2 value),
 * 100 and 110 sensor toggles. It answers 1 state, 4 device name, 5 toast, 20 registered, and
 * forwards the dongle codes it handles as what.
 */
public class BluartService extends Service {

	// DEBUG
	private static final String TAG = "bluArtService";
	private static final boolean D = true;

	// Serial port profile of the dongle
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states, as the screens switch on them; 1 (listen) is never used here
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Messages from the link threads to the service's own handler
	private static final int MESSAGE_READ = 2;

	/**
	 * Static, so the screens read them without binding; mState is volatile because the link
	 * threads write it.
	 */
	private static boolean running = false;
	private static volatile int mState = STATE_NONE;

	/**
	 * Touched only on the main thread through the handler, so it needs no lock.
	 */
	private final ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	private final Handler mHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mHandler);

	private BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public static boolean isRunning() {
		return running;
	}

	public static int getState() {
		return mState;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (D) Log.i(TAG, "+++ ON CREATE +++");
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		running = true;
	}

	/**
	 * A start intent that carries a device address connects to it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts the service with a null intent, hence the null check.
		if (intent != null && intent.hasExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)) {
			String address = intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			// The address comes checked by DeviceListActivity; getRemoteDevice throws
			// IllegalArgumentException on a malformed one.
			connect(mAdapter.getRemoteDevice(address));
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// stopThreads nulls both thread fields, so the threads' later connectionLost calls return
		// without a state change or toast.
		stopThreads();
		mState = STATE_NONE;
		running = false;
		if (D) Log.i(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Handles the screens' messages and what the link threads hand over, on the main thread.
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: // register
				// A messenger registered twice is held twice; each 30 removes one.
				mClients.add(msg.replyTo);
				// The state comes first, so the client shows its status before 20 makes it ask for
				// the camera values.
				sendMessageToClient(msg.replyTo, Message.obtain(null, 1, mState, -1));
				sendMessageToClient(msg.replyTo, Message.obtain(null, 20));
				break;
			case 30: // unregister
				mClients.remove(msg.replyTo);
				break;
			case 40: // write as it is
				// obj must be a byte[]; write drops it when not connected.
				write((byte[]) msg.obj);
				break;
			case 50: // command
				writeCommand(msg.arg1, msg.arg2);
				break;
			case 100: // sound sensor toggle
				// The flag is flipped before the frame is built, and the frame also carries the
				// current delay and both levels.
				BluartCommon.soundSensorActive = !BluartCommon.soundSensorActive;
				writeSensor();
				break;
			case 110: // vibration sensor toggle
				BluartCommon.vibrationSensorActive = !BluartCommon.vibrationSensorActive;
				writeSensor();
				break;

			// From the link threads
			case 1: // state change
				sendMessageToUI(1, msg.arg1);
				break;
			case 4: // device name
			case 5: // toast
				// Pass a copy because sendMessageToUI recycles what it gets, and this message
				// still belongs to the looper.
				sendMessageToUI(Message.obtain(msg));
				break;
			case MESSAGE_READ:
				handleFrame((byte[]) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * One read from the dongle is one frame; bytes 0-1 hold its code.
	 */
	private void handleFrame(byte[] frame) {
		int code = Unsigned.toShort(frame, 0);
		if (D) Log.i(TAG, "Frame " + Integer.toHexString(code) + ", " + frame.length + " bytes");

		switch (code) {
		case BluartCommon.NWRPC_CameraValues:
			BluartCommon.CameraValues.load(frame);
			sendMessageToUI(code, -1);
			break;
		case BluartCommon.NWROC_RTCActive:
			BluartCommon.bulbActive = true;
			sendMessageToUI(code, -1);
			break;
		case BluartCommon.NWROC_RTCDone:
			BluartCommon.bulbActive = false;
			sendMessageToUI(code, -1);
			break;
		case BluartCommon.NWROC_CameraConnected:
			sendToast(getString(R.string.operationcode_camera));
			break;
		case BluartCommon.NWROC_CameraDisconnected:
			sendToast(getString(R.string.operationcode_nocamera));
			break;
		case BluartCommon.NWROC_Error:
			sendToast(getString(R.string.operationcode_error));
			break;
		case BluartCommon.NWROC_DongleActive:
			sendToast(getString(R.string.operationcode_running));
			break;
		default:
			// Every other code only shows the unknown toast; nothing is forwarded to the screens.
			sendToast(getString(R.string.operationcode_unknown));
			break;
		}
	}

	/**
	 * Builds the 20-byte frame the screens build: code at 0-1 and again at 3-4, length 17 at 2 and
	 * at 15, the payload from byte 5.
	 */
	private static byte[] newFrame(int code) {
		// Example: code 0xF005 with value 1 fills bytes 0-1 and 3-4 with the code, 2 and 15 with
		// 17, 5-6 with 1, and leaves the rest zero.
		byte[] send = new byte[20];
		Unsigned.fromShort(send, 0, code);
		Unsigned.fromByte(send, 2, (short) 17);
		Unsigned.fromShort(send, 3, code);
		Unsigned.fromByte(send, 15, (short) 17);
		return send;
	}

	private void writeCommand(int code, int value) {
		byte[] send = newFrame(code);
		// The value is the message's arg2, written in bytes 5-6.
		Unsigned.fromShort(send, 5, value);
		write(send);
	}

	/**
	 * Sensor frame: Enable (bit 0 sound, bit 1 vibration), Delay, and the two levels.
	 */
	private void writeSensor() {
		// Example: sound on and vibration off gives 1; both on gives 3.
		BluartCommon.SensorValues.Enable = (short) ((BluartCommon.soundSensorActive ? 1 : 0)
				| (BluartCommon.vibrationSensorActive ? 2 : 0));
		// The (short) cast keeps only the low 16 bits of the delay.
		BluartCommon.SensorValues.Delay = (short) BluartCommon.triggerDelay;

		byte[] send = newFrame(BluartCommon.NWRPC_SensorValues);
		Unsigned.fromShort(send, 5, BluartCommon.SensorValues.Enable);
		Unsigned.fromShort(send, 7, BluartCommon.SensorValues.Delay);
		Unsigned.fromShort(send, 9, BluartCommon.soundSensorLevel);
		Unsigned.fromShort(send, 11, BluartCommon.vibrationSensorLevel);
		write(send);
	}

	/**
	 * Writes to the dongle; dropped when not connected.
	 */
	private void write(byte[] out) {
		ConnectedThread r;
		// The thread is taken under the lock and written outside it, so a blocking write does not
		// hold up connect or connectionLost.
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	private void sendMessageToClient(Messenger client, Message msg) {
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// The client is gone; stop sending to it
			mClients.remove(client);
		}
	}

	/**
	 * Sends the message to every registered client, each its own copy.
	 */
	private void sendMessageToUI(Message msg) {
		// Iterating over a copy lets sendMessageToClient drop a dead client during the loop.
		for (Messenger client : new ArrayList<Messenger>(mClients)) {
			sendMessageToClient(client, Message.obtain(msg));
		}
		// The caller's message is recycled here, so callers must not touch it afterwards.
		msg.recycle();
	}

	private void sendMessageToUI(int what, int arg1) {
		sendMessageToUI(Message.obtain(null, what, arg1, -1));
	}

	private static Message bundleMessage(int what, String key, String value) {
		Message msg = Message.obtain(null, what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		return msg;
	}

	private void sendToast(String text) {
		sendMessageToUI(bundleMessage(5, "toast", text));
	}

	// Called from the link threads: everything goes through the handler
	private synchronized void setState(int state) {
		if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;
		// The state reaches clients through the handler on the main thread, as what 1 with the
		// state in arg1.
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	private synchronized void stopThreads() {
		if (mConnectThread != null) {
			// cancel closes the socket, which makes a blocked connect or read throw so the thread
			// ends.
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Drops any link and connects to the device on a thread of its own.
	 */
	private synchronized void connect(BluetoothDevice device) {
		if (D) Log.d(TAG, "connect to: " + device);
		// The old link is stopped before the new thread starts, and the state goes to connecting
		// last.
		stopThreads();
		mConnectThread = new ConnectThread(device);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		// The connect thread is done and is not cancelled, because its socket now belongs to
		// ConnectedThread.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// Posted before setState, so clients get the name before the connected state.
		mHandler.sendMessage(bundleMessage(4, "device_name", device.getName()));

		setState(STATE_CONNECTED);
	}

	private synchronized void connectionLost(Thread thread, String text) {
		// A thread that was cancelled has been replaced; only the current one reports
		if (thread != mConnectThread && thread != mConnectedThread) return;
		mConnectThread = null;
		mConnectedThread = null;
		setState(STATE_NONE);
		mHandler.sendMessage(bundleMessage(5, "toast", text));
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		public ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				// An insecure RFCOMM socket connects without asking for an authenticated,
				// encrypted link.
				tmp = device.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create() failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			setName("ConnectThread");
			// Discovery slows a connection down
			mAdapter.cancelDiscovery();
			try {
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Unable to connect", e);
				// The failed socket is closed before the loss is reported.
				cancel();
				connectionLost(this, "Unable to connect to " + mmDevice.getAddress());
				return;
			}
			connected(mmSocket, mmDevice);
		}

		public void cancel() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			try {
				mmInStream = socket.getInputStream();
				mmOutStream = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "socket streams not created", e);
			}
		}

		public void run() {
			setName("ConnectedThread");
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					// read returns at most 1024 bytes; the copy is cut to that count because the
					// buffer is reused by the next read.
					int bytes = mmInStream.read(buffer);
					// At end of stream read returns -1, which ends the link like an IOException.
					if (bytes < 0) break;
					mHandler.obtainMessage(MESSAGE_READ, Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
			}
			// Reached after end of stream, an error, or a cancel; after a cancel, connectionLost
			// ignores it.
			connectionLost(this, "Link to the dongle was lost");
		}

		public void write(byte[] buffer) {
			try {
				// Runs on the caller's thread, which is the service's main thread.
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
