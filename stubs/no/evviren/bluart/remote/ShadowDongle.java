package no.evviren.bluart.remote;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the dongle and the camera behind it, which this machine does not have: a
 * Robolectric shadow of BluetoothDevice. Only ADDRESS, on the serial-port UUID, answers an insecure
 * RFCOMM socket; the link thread keeps a camera state as a 0xF010 frame and answers the phone's
 * 20-byte frames the way the app expects the dongle to. Any other address never connects.
 */
@Implements(BluetoothDevice.class)
public class ShadowDongle extends ShadowBluetoothDevice {

	public static final String ADDRESS = "00:11:22:33:44:55";
	public static final String NAME = "Camera dongle";
	static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The last link opened to the dongle */
	public static volatile Link link;

	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		// Other addresses get a socket that is already closed, so connect fails at once, whereas
		// on Android connect blocks until the remote side answers or fails.
		if (ADDRESS.equals(device.getAddress()) && SERIAL_UUID.equals(uuid)) {
			link = new Link(socket, shadow);
			link.start();
		} else {
			// The shadow's connect throws this once the socket is closed
			shadow.setConnectException(new IOException("no answer from " + device.getAddress()));
			socket.close();
		}
		return socket;
	}

	/** The dongle's end of one socket. */
	public static class Link extends Thread {
		/** Every frame the phone wrote, in order */
		public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
		/** The camera state: the 0xF010 frame the dongle answers with */
		public final byte[] camera = new byte[41];
		/** The last 0xF013 sensor frame */
		public volatile byte[] sensor;
		/** A bulb capture or a timelapse runs */
		public volatile boolean running;

		private final BluetoothSocket socket;
		private final PipedInputStream fromPhone;
		private final PipedOutputStream toPhone;
		private final InputStream phoneReads;

		Link(BluetoothSocket socket, ShadowBluetoothSocket shadow) throws IOException {
			this.socket = socket;
			fromPhone = shadow.getOutputStreamSink();
			toPhone = shadow.getInputStreamFeeder();
			phoneReads = socket.getInputStream();
			setDaemon(true);

			// A camera of its own, each value inside its min and max
			Unsigned.fromShort(camera, 0, 0xF010);
			Unsigned.fromShort(camera, 2, 0x070);       // Camera
			camera[4] = 6;                              // LightMeter: 1.0 EV
			Unsigned.fromShort(camera, 5, -333 & 0xFFFF); // ExposureBiasCompensation
			Unsigned.fromInteger(camera, 7, 80);        // ExposureTime 1/125
			Unsigned.fromShort(camera, 11, 560);        // FNumber f/5.6
			Unsigned.fromShort(camera, 13, 400);        // ExposureIndex
			Unsigned.fromShort(camera, 15, 1);          // ExposureProgramMode manual
			Unsigned.fromShort(camera, 17, 1);          // StillCaptureMode
			Unsigned.fromShort(camera, 19, 1);          // BurstNumber
			Unsigned.fromShort(camera, 22, 1);          // FocusMode
			Unsigned.fromInteger(camera, 24, 5000);     // FocalLength 50mm
			camera[28] = 80;                            // BatteryLevel
			Unsigned.fromShort(camera, 29, 180);        // FNumberMin
			Unsigned.fromShort(camera, 31, 2200);       // FNumberMax
			Unsigned.fromInteger(camera, 33, 3);        // ExposureTimeMin
			Unsigned.fromShort(camera, 37, 100);        // ExposureIndexMin
			Unsigned.fromShort(camera, 39, 6400);       // ExposureIndexMax
		}

		@Override
		public void run() {
			try {
				// Wait for the phone's connect, at most ten seconds
				for (int i = 0; i < 1000 && !socket.isConnected(); i++) Thread.sleep(10);
				send(code(0xFEED)); // camera connected
				while (socket.isConnected()) {
					if (fromPhone.available() < 20) {
						Thread.sleep(5);
						continue;
					}
					byte[] frame = new byte[20];
					fromPhone.read(frame, 0, 20);
					received.add(frame);
					answer(frame);
				}
			} catch (IOException | InterruptedException e) {
				// the phone went away
			} finally {
				try {
					toPhone.close();
				} catch (IOException e) {
					// nothing left to tell
				}
			}
		}

		private void answer(byte[] frame) throws IOException, InterruptedException {
			switch (Unsigned.toShort(frame, 0)) {
			case 0xF005: // update
				send(camera);
				break;
			case 0xF011: // exposure: Compensation, Time, FNumber, Index at the offsets of 0xF010
				System.arraycopy(frame, 5, camera, 5, 10);
				send(camera);
				break;
			case 0xF001: // shoot, or stop a bulb capture
				if (running) {
					stopCapture();
				} else {
					send(code(0xF006));
					if (Unsigned.toInteger(camera, 7) == 0xFFFFFFFFL) {
						running = true;
					} else {
						send(code(0xF007));
					}
				}
				break;
			case 0xF014: // timelapse
				running = true;
				send(code(0xF006));
				break;
			case 0xF002: // stop
				if (running) stopCapture();
				break;
			case 0xF013: // sensors
				sensor = frame;
				break;
			default:
				send(code(0xDEAD));
			}
		}

		private void stopCapture() throws IOException, InterruptedException {
			running = false;
			send(code(0xF007));
		}

		private static byte[] code(int code) {
			byte[] frame = new byte[20];
			Unsigned.fromShort(frame, 0, code);
			return frame;
		}

		/** Sends a frame once the phone has read the last one, so that each read is one frame. */
		public void send(byte[] frame) throws IOException, InterruptedException {
			while (phoneReads.available() > 0) Thread.sleep(2);
			toPhone.write(Arrays.copyOf(frame, frame.length));
			toPhone.flush();
		}

		/** The frames the phone wrote with this code */
		public List<byte[]> receivedWith(int code) {
			List<byte[]> frames = new ArrayList<byte[]>();
			synchronized (received) {
				for (byte[] frame : received) {
					if (Unsigned.toShort(frame, 0) == code) frames.add(frame);
				}
			}
			return frames;
		}
	}
}
