/*
 * Talks to BluartService only by Messenger, as the screens do: a client Messenger collects every
 * reply in answers, and the helpers send a request, wait for a reply code, or list the reported
 * states. Each test starts with the client registered, connects by a start intent that carries an
 * address, and checks what the ShadowDongle link received or what came back.
 */
package no.evviren.bluart.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** BluartService as the screens use it: by Message, on the dongle stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDongle.class)
public class BluartServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Message> answers = new ArrayList<Message>();
	/**
	 * Keeps a copy because the looper recycles a Message once handleMessage returns, which would
	 * wipe the fields kept in answers.
	 */
	private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			answers.add(Message.obtain(msg));
		}
	});
	private Phone phone;
	private Messenger service;

	@Before
	public void registerClient() throws Exception {
		phone = new Phone(true);
		app.startService(new Intent(app, BluartService.class));
		phone.idle();
		// phone.idle above created the service from the start intent, so the controller's instance
		// can be bound directly.
		service = new Messenger(phone.service.get().onBind(null));
		// Registers client as replyTo; the service answers with a state message (what 1) and then
		// 20, the order registerThenConnectByStartIntent checks.
		send(10, -1, -1, null);
		waitFor(20);
	}

	@After
	public void close() {
		phone.close();
	}

	private void send(int what, int arg1, int arg2, Object obj) throws Exception {
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = client;
		service.send(msg);
	}

	/**
	 * find returns the oldest match, so a test that expects a second reply with the same code
	 * clears answers first.
	 */
	private Message waitFor(int what) {
		phone.idleUntil(() -> find(what) != null);
		return find(what);
	}

	private Message find(int what) {
		for (Message msg : answers) {
			if (msg.what == what) return msg;
		}
		return null;
	}

	/**
	 * Replies with what 1 carry the state in arg1; they are listed in arrival order, repeats kept.
	 */
	private List<Integer> states() {
		List<Integer> states = new ArrayList<Integer>();
		for (Message msg : answers) {
			if (msg.what == 1) states.add(msg.arg1);
		}
		return states;
	}

	private void connect(String address) {
		app.startService(new Intent(app, BluartService.class)
				.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address));
	}

	private void connectDongle() {
		connect(ShadowDongle.ADDRESS);
		phone.idleUntil(() -> BluartService.getState() == 3 && find(4) != null);
	}

	/**
	 * Builds the 20-byte layout the service writes: the code at offsets 0 and 3, 17 at offsets 2
	 * and 15, a 16-bit value at offset 5 and zeros elsewhere.
	 */
	private static byte[] frame(int code, int value) {
		byte[] frame = new byte[20];
		Unsigned.fromShort(frame, 0, code);
		frame[2] = 17;
		Unsigned.fromShort(frame, 3, code);
		Unsigned.fromShort(frame, 5, value);
		frame[15] = 17;
		return frame;
	}

	@Test
	public void registerThenConnectByStartIntent() {
		assertEquals("state first, then 20", 1, answers.get(0).what);
		assertEquals(0, answers.get(0).arg1);
		assertEquals(20, answers.get(1).what);

		connectDongle();
		// The registration reports 0, then the connect reports 2 and 3, each once.
		assertEquals(List.of(0, 2, 3), states());
		assertEquals(ShadowDongle.NAME, find(4).getData().getString("device_name"));
		assertEquals(app.getString(R.string.operationcode_camera),
				waitFor(5).getData().getString("toast"));
	}

	@Test
	public void commandAndWrittenFrameReachTheDongle() throws Exception {
		connectDongle();
		send(50, 0xF002, 1, null);
		byte[] exposure = frame(0xF011, 0xFEB3);
		// what 50 builds a frame from arg1 and arg2, while what 40 writes the byte array in obj as
		// it is.
		send(40, -1, -1, exposure);
		phone.idleUntil(() -> ShadowDongle.link.received.size() == 2);

		assertArrayEquals(frame(0xF002, 1), ShadowDongle.link.received.get(0));
		assertArrayEquals(exposure, ShadowDongle.link.received.get(1));
	}

	@Test
	public void aOneByteFieldTakesOneByte() {
		byte[] packed = { 0, 0x55, 0 };
		// Writes offsets 0 and 2 only; the 0x55 between them must stay.
		Unsigned.fromByte(packed, 0, (short) 17);
		Unsigned.fromByte(packed, 2, (short) 17);
		assertArrayEquals(new byte[] { 17, 0x55, 17 }, packed);
	}

	@Test
	public void cameraValuesAreLoadedAndForwarded() throws Exception {
		connectDongle();
		BluartCommon.CameraValues.Camera = 0;
		send(50, 0xF005, 1, null);
		waitFor(0xF010);

		assertEquals(0x070, BluartCommon.CameraValues.Camera);
		// The shadow stores -333 as the 16-bit pattern -333 & 0xFFFF, so reading back -333 shows
		// the field is taken as signed.
		assertEquals(-333, BluartCommon.CameraValues.ExposureBiasCompensation);
		assertEquals(80L, BluartCommon.CameraValues.ExposureTime);
		assertEquals(560, BluartCommon.CameraValues.FNumber);
		assertEquals(6400, BluartCommon.CameraValues.ExposureIndexMax);
	}

	@Test
	public void sensorTogglesFlipTheFlagsAndWriteTheSensorFrame() throws Exception {
		connectDongle();
		BluartCommon.soundSensorActive = false;
		BluartCommon.vibrationSensorActive = false;
		BluartCommon.triggerDelay = 12;
		BluartCommon.soundSensorLevel = 32000;
		BluartCommon.vibrationSensorLevel = 31000;

		// what 100 toggles the sound flag and then writes a sensor frame built from the common
		// fields set above.
		send(100, -1, -1, null);
		phone.idleUntil(() -> ShadowDongle.link.sensor != null);
		assertTrue(BluartCommon.soundSensorActive);
		byte[] sensor = ShadowDongle.link.sensor;
		assertEquals(0xF013, Unsigned.toShort(sensor, 0));
		assertEquals(0xF013, Unsigned.toShort(sensor, 3));
		assertEquals(1, Unsigned.toShort(sensor, 5));
		assertEquals(12, Unsigned.toShort(sensor, 7));
		assertEquals(32000, Unsigned.toShort(sensor, 9));
		assertEquals(31000, Unsigned.toShort(sensor, 11));

		send(110, -1, -1, null);
		// Link replaces sensor with each new frame, so a different reference means the second
		// frame has arrived.
		phone.idleUntil(() -> ShadowDongle.link.sensor != sensor);
		assertTrue(BluartCommon.vibrationSensorActive);
		assertEquals(3, Unsigned.toShort(ShadowDongle.link.sensor, 5));
		// Enable is 1 with only sound on and 3 once vibration is on as well.
		assertEquals(3, BluartCommon.SensorValues.Enable);
	}

	@Test
	public void writeWhileNotConnectedIsDropped() throws Exception {
		send(50, 0xF001, 1, null);
		send(40, -1, -1, frame(0xF014, 5));
		phone.idle();
		assertEquals(0, BluartService.getState());

		connectDongle();
		send(50, 0xF005, 1, null);
		waitFor(0xF010);
		// Only the update counts, so the two frames sent before the connect were dropped, not
		// queued.
		assertEquals(1, ShadowDongle.link.received.size());
		assertEquals(0xF005, Unsigned.toShort(ShadowDongle.link.received.get(0), 0));
	}

	@Test
	public void dongleCodesGiveTheirToasts() throws Exception {
		connectDongle();
		waitFor(5);
		answers.clear();
		// Written from the dongle side, this code must give the unknown toast.
		ShadowDongle.link.send(new byte[] { 0x34, 0x12 });
		assertEquals(app.getString(R.string.operationcode_unknown), waitFor(5).getData().getString("toast"));

		answers.clear();
		send(50, 0xABCD, 0, null); // the dongle answers 0xDEAD
		assertEquals(app.getString(R.string.operationcode_error), waitFor(5).getData().getString("toast"));
	}

	@Test
	public void addressWithoutDongleGoesBackToNone() {
		// ShadowDongle closes the socket for any address but ADDRESS, so the connect fails and the
		// state falls back to 0.
		connect("00:11:22:33:44:66");
		phone.idleUntil(() -> states().size() == 3);
		assertEquals(List.of(0, 2, 0), states());
		assertFalse(waitFor(5).getData().getString("toast").isEmpty());
		assertEquals(0, BluartService.getState());
	}
}
