/*
 * Exercises the serial meter, occupancy-sensor and barcode-reader classes over a pseudo-terminal
 * pair. open starts an external process that links two ptys and opens the far end. When given a
 * device function, it also runs a reader thread that checks each request's CRC, records the
 * request, and writes back the function's reply with a fresh CRC. The adapter under test sits on
 * the near end. The test thread sets badCrc and mute to corrupt or suppress later replies. close
 * reaches the adapter's private port by reflection and closes it before the far port and the
 * process.
 */
package valtatix.device;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

import valtatix.comm.Modbus;
import valtatix.platform.adapter.SerialAdapter;
import valtatix.util.CRC16;
import valtatix.util.DataEvent;
import valtatix.util.DataListener;

/** D4 over a socat pty pair: the test plays the device on the far end. */
public class SerialDeviceTest {

	private Process socat;
	private SerialPort far;
	private SerialAdapter near;
	/**
	 * Read by the reader thread on every reply, hence volatile. badCrc flips the low bit of the
	 * reply CRC. mute drops the reply, but the request is still recorded.
	 */
	private volatile boolean badCrc, mute;
	/**
	 * One instance serves both checking requests and sealing replies, and is used only on the
	 * reader thread.
	 */
	private final CRC16 crc = new CRC16(0x18005);
	/**
	 * Raw requests, CRC included, in arrival order. It is copy-on-write because the reader thread
	 * appends while the test thread reads.
	 */
	private final List<byte[]> requests = new CopyOnWriteArrayList<>();

	/** Opens the pair; a frame with a good CRC goes to device, whose reply (if any) goes back with its CRC. */
	private SerialAdapter open(Function<byte[], byte[]> device) throws Exception {
		// Polls every 10 ms until both link names exist, because the process creates them after
		// start returns. Without the wait, getCommPort could name a path that is not there yet.
		String dir = Files.createTempDirectory("pty").toString();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b").start();
		while (!new File(dir + "/a").exists() || !new File(dir + "/b").exists())
			Thread.sleep(10);
		far = SerialPort.getCommPort(dir + "/b");
		assertTrue(far.openPort());
		// Semi-blocking reads return as soon as any bytes arrive, or after 100 ms. This lets the
		// loop recheck isOpen and end soon after the far port closes.
		far.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		if (device != null)
			new Thread(() -> {
				byte[] b = new byte[256];
				while (far.isOpen()) {
					// A read of two bytes or fewer cannot hold a payload plus the two CRC bytes,
					// and a timeout returns zero, so both cases are skipped.
					int n = far.readBytes(b, b.length);
					if (n <= 2)
						continue;
					requests.add(Arrays.copyOf(b, n));
					int c = crc.calcCRC(b, n - 2);
					// The CRC travels low byte first. The frame matches only if byte n-2 equals
					// the low eight bits of c and byte n-1 the high bits. A mismatch gives null,
					// so the device never sees the frame and nothing is sent back.
					byte[] r = (b[n - 2] & 0xff) == (c & 0xff) && (b[n - 1] & 0xff) == c >> 8 ? device.apply(Arrays.copyOf(b, n - 2)) : null;
					if (r != null && !mute) {
						// Grows the reply by two bytes and fills them with the CRC of everything
						// before them, low byte first.
						r = Arrays.copyOf(r, r.length + 2);
						c = crc.calcCRC(r, r.length - 2) ^ (badCrc ? 1 : 0);
						r[r.length - 2] = (byte) c;
						r[r.length - 1] = (byte) (c >> 8);
						far.writeBytes(r, r.length);
					}
				}
			}).start();
		// The adapter is kept in near so that close and the reflection test can reach it.
		return near = new SerialAdapter(dir + "/a", 9600);
	}

	@After
	public void close() throws Exception {
		// the adapter keeps its port; it must close before the pty goes, or its reader spins
		Field comm = SerialAdapter.class.getDeclaredField("comm");
		comm.setAccessible(true);
		((SerialPort) comm.get(near)).closePort();
		// Closing the far port ends the reader thread's isOpen loop, and the process goes away
		// only after that.
		far.closePort();
		socat.destroy();
	}

	/** Modbus slave answering read holding registers (0x03) from regs. */
	static Function<byte[], byte[]> slave(Map<Integer, Integer> regs) {
		return q -> {
			// Request layout once the CRC is stripped: q[0] and q[1] are echoed, q[2..3] is the
			// start register and q[4..5] the count, both big-endian. The first SPM91 request,
			// 1,3,0,2,0,1, gives addr 2 and n 1.
			int addr = (q[2] & 0xff) << 8 | q[3] & 0xff, n = (q[4] & 0xff) << 8 | q[5] & 0xff;
			// The reply is the two echoed bytes, a byte count of 2n, then each register
			// big-endian, with absent registers reading 0. For example, 23000 (0x59D8) in register
			// 2 goes out as 0x59, 0xD8.
			byte[] r = new byte[3 + 2 * n];
			r[0] = q[0];
			r[1] = q[1];
			r[2] = (byte) (2 * n);
			for (int i = 0; i < n; i++) {
				int v = regs.getOrDefault(addr + i, 0);
				r[3 + 2 * i] = (byte) (v >> 8);
				r[4 + 2 * i] = (byte) v;
			}
			return r;
		};
	}

	@Test
	public void spm91ValuesCrcErrorAndNoReply() throws Exception {
		// Per the asserts, SPM91 reports 23000 in register 2 as 230.0 V, 950 in register 0x0C as
		// 0.95 and 1234 in register 0 as 12340.0.
		SPM91 m = new SPM91(open(slave(Map.of(0, 1234, 2, 23000, 3, 0x2345, 4, 1, 0x0C, 950))), 1);
		assertEquals(230.0, m.getVoltage(1), 1e-9);
		// The first request is compared byte for byte with its trailing CRC, so any change to
		// framing, register choice or CRC order fails here.
		assertArrayEquals(new byte[] {1, 3, 0, 2, 0, 1, 0x25, (byte) 0xCA}, requests.get(0));
		assertEquals(74.565, m.getCurrent(1), 1e-9);
		assertEquals(0.95, m.getPowerFactor(0), 1e-9);
		assertEquals(12340.0, m.getEnergy(), 1e-9);
		// With badCrc the reply still arrives but fails the meter's CRC check. With mute nothing
		// arrives at all, so the read must give up. Both cases are expected to throw.
		badCrc = true;
		assertThrows(Exception.class, () -> m.getVoltage(1));
		mute = true;
		assertThrows(Exception.class, () -> m.getVoltage(1));
	}

	@Test
	public void spm93Values() throws Exception {
		SPM93 m = new SPM93(open(slave(Map.of(1, 22950, 7, 500, 8, 0, 0x0D, 40, 0x8D, 990))), 2);
		assertEquals(229.5, m.getVoltage(2), 1e-9);
		assertEquals(0.5, m.getCurrent(3), 1e-9);
		assertEquals(400.0, m.getEnergy(), 1e-9);
		assertEquals(0.99, m.getPowerFactor(0), 1e-9);
	}

	@Test
	public void occupancySensor() throws Exception {
		Map<Integer, Integer> attrs = new HashMap<>();
		// frames: class, instance, get(0)/set(1), attribute, length, value
		OccupancySensor s = new OccupancySensor(new Modbus(open(q -> {
			// A set frame (q[2] == 1) stores value q[5] under attribute q[3] and gets no reply. A
			// get frame answers with the attribute's stored value, or 0 when it is unset.
			if (q[2] == 1)
				attrs.put((int) q[3], (int) q[5]);
			return q[2] == 0 ? new byte[] {q[0], q[1], 0, q[3], 1, (byte) (int) attrs.getOrDefault((int) q[3], 0)} : null;
		})), 5, 2.5);
		// Constructing the sensor with 5 and 2.5 must write exactly these two attributes, 6 and 3,
		// and no others.
		assertEquals(Map.of(6, 0, 3, 25), attrs);
		assertFalse(s.isOccupied());
		// Changing attribute 1 on the device side turns isOccupied true, so the getter asks the
		// device on each call.
		attrs.put(1, 1);
		assertTrue(s.isOccupied());
	}

	@Test
	public void ds9208OneEventPerLine() throws Exception {
		DS9208 d = new DS9208(open(null));
		List<String> codes = new CopyOnWriteArrayList<>();
		d.addEventListener(e -> codes.add(new String(e.getData())));
		// Both codes go out in one write. The reader must split on CRLF and fire one event per
		// line, without the terminators.
		byte[] b = "4006381333931\r\nAB-12\r\n".getBytes();
		far.writeBytes(b, b.length);
		GpioDeviceTest.await(() -> codes.size() == 2);
		assertEquals(List.of("4006381333931", "AB-12"), codes);
	}

	@Test
	public void occupancySensorAnswersAtNewAddress() throws Exception {
		// Held in an array so that the device lambda can change it.
		int[] addr = {5};
		// the sensor answers only at its own address; attribute 4 sets a new one
		OccupancySensor s = new OccupancySensor(new Modbus(open(q -> {
			// Frames whose q[1] differs from the current address get no reply, as other devices on
			// a bus would stay silent.
			if (q[1] != addr[0])
				return null;
			if (q[2] == 1 && q[3] == 4)
				addr[0] = q[5];
			return q[2] == 0 ? new byte[] {q[0], q[1], 0, q[3], 1, 1} : null;
		})), 5, 2.5);
		// From here on the device answers only at 9, so isOccupied succeeding shows that the
		// sensor now sends its frames to 9.
		s.setAddress(9);
		assertEquals(9, addr[0]);
		assertTrue(s.isOccupied());
	}

	@Test
	public void metersOnOneBusKeepTheirOwnReadings() throws Exception {
		// Two slaves share one bus and are picked by the address byte q[0]. Their registers
		// differ, so a reading taken from the wrong meter would show.
		Function<byte[], byte[]> one = slave(Map.of(0, 23100, 2, 23000)), two = slave(Map.of(0, 22100, 2, 22000));
		SerialAdapter bus = open(q -> (q[0] == 1 ? one : two).apply(q));
		SPM91 a = new SPM91(bus, 1);
		// Only meter a is enabled and asserted. The second SPM91's read in between must leave a's
		// stored values alone, which shows that readings are kept per instance.
		a.setEnableRead(true);
		a.readMeterValues();
		new SPM91(bus, 2).readMeterValues();
		assertEquals(230.0, a.getMeterValue("chargerVoltageA"), 1e-9);
		SPM93 c = new SPM93(bus, 1);
		c.setEnableRead(true);
		c.readMeterValues();
		new SPM93(bus, 2).readMeterValues();
		// Slave one holds 23100 in register 0, which SPM93 reports as 231.0, whereas SPM91 took
		// 230.0 from register 2.
		assertEquals(231.0, c.getMeterValue("chargerVoltageA"), 1e-9);
	}

	@Test
	public void ds9208TwoCodesInOneChunk() throws Exception {
		DS9208 d = new DS9208(open(null));
		List<String> codes = new CopyOnWriteArrayList<>();
		d.addEventListener(e -> codes.add(new String(e.getData())));
		// the adapter hands its listener a chunk holding two whole codes
		Field l = SerialAdapter.class.getDeclaredField("listener");
		l.setAccessible(true);
		((DataListener) l.get(near)).dataReceived(new DataEvent(near, "4006381333931\r\nAB-12\r\n".getBytes()));
		assertEquals(List.of("4006381333931", "AB-12"), codes);
	}
}
