/*
 * Tests the SPI device classes through Spi.responders, a map from channel to a function that
 * receives each transfer's bytes and returns the reply. Each test installs a responder that acts
 * as the chip before it builds the driver. The converters, meters, LED strips and card reader are
 * checked by the values they compute from these replies and by the frames they send. Shared
 * helpers build responders for register-based meters and the card reader, decode LED frames, and
 * check that a background conversion has stopped. Responders stay installed after a test, so later
 * tests replace them and may still see transfers from threads left running.
 */
package valtatix.device;

import static org.junit.Assert.*;
import static valtatix.device.GpioDeviceTest.await;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.ChangeEvent;

import org.junit.Test;

import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.Spi;

import valtatix.platform.adapter.GPIO;
import valtatix.platform.adapter.SPI;
import valtatix.util.PowerCheckListener;

/** D3 through the wiringPi SPI stand-in; each test's responder plays the chip on channel 0 (CLRC663: channel 1). */
public class SpiDeviceTest {

	/**
	 * Fixed at 25, it is passed to the meter constructors and matched by
	 * WCS1700.getSensitivity(25) in the expected currents.
	 */
	static final Thermometer T25 = new Thermometer() {
		public double getTemperature() {
			return 25;
		}
	};

	@Test
	public void adcStatsEventStopAndThermistor() throws Exception {
		AtomicInteger n = new AtomicInteger();
		// MCP3208 channel 2 samples full and half scale in turn (12 bits over the 3 reply bytes)
		Spi.responders.put(0, b -> {
			// Worked encoding: for 2048 (0x800) the bytes are 2048 >> 11 = 1, then 2048 >> 3
			// truncated to 0x00, then 2048 << 5 truncated to 0x00. For 4095 they are 1, 0xFF,
			// 0xE0. The driver must rebuild the 12 bits from these positions.
			if (b.length == 3 && (b[0] & 0xff) == 0xD0) {
				int v = n.incrementAndGet() % 2 == 0 ? 4095 : 2048;
				return new byte[] {(byte) (v >> 11), (byte) (v >> 3), (byte) (v << 5)};
			}
			// Any other frame is echoed unchanged.
			return b;
		});
		MCP3208 mcp = new MCP3208(new SPI(0, 1000000, 0), 3300);
		ADCChannel ch = mcp.getADCChannel(2);
		// With a window of two, the window holds one full-scale and one half-scale sample once it
		// fills, which the max, min and average below rely on.
		ch.setWindowSize(2);
		CountDownLatch changed = new CountDownLatch(1);
		ch.addMaxValueChangeListener(e -> changed.countDown(), 100);
		mcp.startConversion(1000);
		assertTrue(changed.await(2, TimeUnit.SECONDS));
		await(() -> n.get() > 4);
		mcp.stopConversion();
		// Confirms that no transfer happens after stopConversion returns.
		assertStopped(n);
		// With a 3300 reference, 4095 * 3300 / 4096 = 3299.19 truncates to 3299 and 2048 gives
		// exactly 1650. Their average, 2474.5, truncates to 2474.
		assertEquals(3299, ch.getMaxValue());
		assertEquals(1650, ch.getMinValue());
		assertEquals(2474, ch.getAvgValue());

		// AD7888 answers each frame with the channel selected by the frame before (channel 0: 1000)
		int[] sel = {-1};
		// sel starts at -1, so every reply is 0 until a frame has selected channel 0.
		Spi.responders.put(0, b -> {
			if (b.length == 2) {
				n.incrementAndGet();
				int v = sel[0] == 0 ? 1000 : 0;
				// The channel sits in bits 3 to 5 of the first byte. It picks the value of the
				// next reply, not this one.
				sel[0] = (b[0] >> 3) & 7;
				return new byte[] {(byte) (v >> 8), (byte) v};
			}
			return b;
		});
		AD7888 ad = new AD7888(new SPI(0, 2000000, 2), 4096);
		NTCThermister ntc = new NTCThermister(ad.getADCChannel(0), 1000, 3950);
		ad.startConversion(1000);
		// Waits for the first conversion that gives a positive temperature.
		await(() -> ntc.getTemperature() > 0);
		ad.stopConversion();
		assertStopped(n);
		assertEquals(298.0, ntc.getTemperature(), 1e-9);
	}

	/**
	 * Sleeps 20 ms so that a transfer already under way can end, then requires the count to stay
	 * the same over the next 50 ms.
	 */
	static void assertStopped(AtomicInteger transfers) throws InterruptedException {
		Thread.sleep(20);
		int stopped = transfers.get();
		Thread.sleep(50);
		assertEquals(stopped, transfers.get());
	}

	/** Register replies, big-endian in the last bytes of a read frame (ADE7754: addr; ADE7854A: 01 addrHi addrLo). */
	static void meter(Map<Integer, Integer> regs, boolean ade7854) {
		Spi.responders.put(0, b -> {
			int head = ade7854 ? 3 : 1;
			// A read frame is one whose first byte is 1 (ADE7854A) or has bit 7 clear (ADE7754).
			// Writes, and frames no longer than the header, come back unchanged.
			if (b.length > head && (ade7854 ? b[0] == 1 : (b[0] & 0x80) == 0)) {
				int v = regs.getOrDefault(ade7854 ? (b[1] & 0xff) << 8 | b[2] & 0xff : b[0], 0);
				// Fills from the last byte backwards, so any width of data field gets the value
				// big-endian. Bits beyond the field are dropped, and a negative value leaves 0xFF
				// in its high bytes. For example, 1000 in a three-byte field becomes 00 03 E8.
				for (int i = b.length - 1; i >= head; i--, v >>= 8)
					b[i] = (byte) v;
			}
			return b;
		});
	}

	@Test
	public void metersFromRegisterReplies() throws Exception {
		// The expected currents scale by the inverse sensitivity at 25 degrees, which matches T25.
		double sc = 1 / WCS1700.getSensitivity(25);
		meter(Map.of(0x02, 1000, 0x2C, 1000000, 0x29, 100000), false);
		ADE7754 a = new ADE7754(new SPI(0, 1000000, 1), T25, 1000, 10, 5);
		// The expected energy is 5 plus the register product, so the last constructor argument is
		// the starting total. Waiting for a change shows that one reading has been added.
		await(() -> a.getEnergy() != 5);
		assertEquals(5 + 1000 * 1000 * 10 * 3.913894324853229e-8, a.getEnergy(), 1e-9);
		assertEquals(209.90764063811923, a.getMeterValue("chargerVoltageB"), 1e-9);
		// Uses await because the current is refreshed by a background read and may not be ready
		// yet.
		await(() -> Math.abs(a.getCurrent(2) - 7.448068343475119 * sc) < 1e-9);
		assertEquals(7.448068343475119 * sc, a.getMeterValue("chargerCurrentB"), 1e-9);

		// Register 0x43C0 holds -100000, and the sign survives the byte fill, so the current for
		// phase A comes out negative.
		meter(Map.of(0xE400, 2000, 0x43C1, 1000000, 0x43C0, -100000), true);
		ADE7854A m = new ADE7854A(new SPI(0, 1000000, 3), null, null, null, T25, 1000, 10, 0, 1);
		await(() -> Math.abs(m.getCurrent(1) + 7.448068343475119 * sc) < 1e-9);
		assertEquals(2000 * 1000 * 10 * 3.913894324853229e-8, m.getMeter().getMeterValue("chargerEnergy"), 1e-9);
		assertEquals(209.90764063811923, m.getMeter().getMeterValue("chargerVoltageA"), 1e-9);
		assertEquals(-7.448068343475119 * sc, m.getMeter().getMeterValue("chargerCurrentA"), 1e-9);
	}

	/** G, R, B bits of one LED: 24 SPI bytes, a 1 bit sent as the byte one. */
	static int grb(byte[] f, int start, int one) {
		// Reads 24 bytes from start, most significant first, counting a byte equal to one as a 1
		// bit and anything else as 0. The tests use 0xFC for WS2812B frames and 0xF0 for WS2811.
		int v = 0;
		for (int k = 0; k < 24; k++)
			v = v << 1 | (f[start + k] == (byte) one ? 1 : 0);
		return v;
	}

	@Test
	public void ledFrames() {
		List<byte[]> frames = new CopyOnWriteArrayList<>();
		Spi.responders.put(0, b -> {
			frames.add(b);
			return b;
		});
		new LED(new WS2812B(new SPI(0, 1000000, 0)), 2).setColorAt(1, new Color(10, 200, 130));
		byte[] f = frames.get(frames.size() - 1);
		// Two LEDs take 24 bytes each plus 200 more. Their data starts at 100 and 124, so 100
		// padding bytes come before the first LED and 100 after the second. Bytes 0 and 247 are
		// padding and must be zero. LED 1 carries green 200, red 10 and blue 130, in that order.
		assertEquals(2 * 24 + 200, f.length);
		assertEquals(0, f[0] | f[247]);
		assertEquals(0, grb(f, 100, 0xFC));
		assertEquals(200 << 16 | 10 << 8 | 130, grb(f, 124, 0xFC));

		new LED(new WS2811(new SPI(0, 1000000, 0))).setColor(new Color(200, 100, 0));
		f = frames.get(frames.size() - 1);
		assertEquals(24, f.length);
		// For red 200 and green 100, setColor sends green 85 and red 170, so it adjusts the
		// channels before sending. setColorDirectRGB below sends 200 and 100 unchanged, still
		// green first.
		assertEquals(85 << 16 | 170 << 8, grb(f, 0, 0xF0));
		new LED(new WS2811(new SPI(0, 1000000, 0))).setColorDirectRGB(new Color(200, 100, 0));
		f = frames.get(frames.size() - 1);
		assertEquals(24, f.length);
		assertEquals(100 << 16 | 200 << 8, grb(f, 0, 0xF0));
	}

	/** CLRC663: registers, FIFO, and a card (UID in card[0], none when null) answering REQA and anticollision. */
	static byte[] clrc663(byte[] b, int[] reg, Deque<Integer> fifo, byte[][] card) {
		// Bit 0 of the first byte marks a read. Each byte of a read names a register in its upper
		// seven bits, and that register's value appears one byte later in the reply. Register 5
		// pops the FIFO (0 when it is empty) and register 4 gives the FIFO length.
		if ((b[0] & 1) == 1) {
			byte[] r = new byte[b.length];
			for (int i = 0; i + 1 < b.length; i++) {
				int a = (b[i] & 0xff) >> 1;
				r[i + 1] = (byte) (a == 5 ? (fifo.isEmpty() ? 0 : fifo.poll()) : a == 4 ? fifo.size() : reg[a]);
			}
			return r;
		}
		// A write names one register in byte 0 and applies every later byte to it. Register 5
		// appends to the FIFO, register 2 with bit 0x10 clears it, registers 6 and 7 clear the
		// bits written, and any other register is overwritten.
		int a = (b[0] & 0xff) >> 1;
		for (int i = 1; i < b.length; i++) {
			int v = b[i] & 0xff;
			if (a == 5)
				fifo.add(v);
			else if (a == 2 && (v & 0x10) != 0)
				fifo.clear();
			else if (a == 6 || a == 7)
				reg[a] &= ~v;
			else
				reg[a] = v;
			// Writing 0x07 to register 0 runs a command. The first FIFO byte is taken as the card
			// command, the FIFO is emptied, and bits are set in registers 6 and 7 for the driver
			// to poll. When a card is present, 0x26 gets 04 00 and 0x93 gets the UID plus the XOR
			// of its bytes. For DE AD BE EF that check byte is 0x22.
			if (a == 0 && v == 0x07) {
				int cmd = fifo.isEmpty() ? 0 : fifo.peek();
				fifo.clear();
				reg[6] |= 0x06;
				reg[7] |= 0x41;
				byte[] uid = card[0];
				if (uid != null && cmd == 0x26)
					fifo.addAll(List.of(0x04, 0x00));
				if (uid != null && cmd == 0x93) {
					int bcc = 0;
					for (byte x : uid) {
						fifo.add(x & 0xff);
						bcc ^= x & 0xff;
					}
					fifo.add(bcc);
				}
			}
		}
		return b;
	}

	@Test
	public void clrc663CardUidOnSecondChannel() throws Exception {
		int[] reg = new int[128];
		Deque<Integer> fifo = new ArrayDeque<>();
		byte[][] card = {null};
		Spi.responders.put(1, b -> clrc663(b, reg, fifo, card));
		// Channel 0 is opened first, so the setup recorded for channel 1 must come from the
		// reader's own SPI.
		new SPI(0, 1234567, 0).write(new byte[1]);
		CLRC663 r = new CLRC663(new SPI(1, 1234567, 0));
		assertArrayEquals(new int[] {0, 1234567}, Spi.setups.get(1));
		BlockingQueue<String> uids = new LinkedBlockingQueue<>();
		r.addEventListener(e -> uids.add(new String(e.getData())));
		// The card appears only after the listener is attached, so the first polls see no card and
		// a later one finds it.
		card[0] = new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF};
		assertEquals("DEADBEEF", uids.poll(3, TimeUnit.SECONDS));
		assertEquals(0xE8, reg[0x13]);
		// Removes the card so that the reader thread, which goes on polling after the test, finds
		// nothing.
		card[0] = null;
	}

	@Test
	public void adcFilterAlgoShrunkWindowAndListenerAddedTwice() throws Exception {
		// ALGO_FILTER1: three samples over 800 in a row let the third stand for the max (ring slots 1..4, then 0)
		ADCChannel f = new ADCChannel(ADCChannel.ALGO_FILTER1);
		f.setWindowSize(5);
		for (int v : new int[] {1000, 900, 850, 0, 0})
			f.setValue(v);
		assertEquals(900, f.getMaxValue());

		ADCChannel c = new ADCChannel();
		c.setWindowSize(4);
		for (int v : new int[] {10, 20, 30})
			c.setValue(v);
		c.setWindowSize(2);
		assertEquals(0, c.getValue()); // both slots take the old first sample
		c.setValue(40);
		assertEquals(40, c.getValue());

		BlockingQueue<Integer> avg = new LinkedBlockingQueue<>();
		valtatix.util.ValueChangeListener l = e -> {};
		// l is registered twice and removed once. After that, the average listener alone must
		// still fire.
		c.addMaxValueChangeListener(l, 1);
		c.addMinValueChangeListener(l, 1);
		c.addAvgValueChangeListener(e -> avg.add(e.getValue()), 1);
		c.removeValueChangeListener(l);
		c.setValue(10); // window 10, 40
		assertEquals(25, (int) avg.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void ade7854aCfmodeGpioConstructorAndAcLoss() throws Exception {
		// STATUS1 with ZXTOVA set, CFMODE, LCYCMODE
		meter(Map.of(0xE503, 8, 0xE610, 0xA0, 0xE702, 0x0F), true);
		// Built with the short constructor, the meter still reads LCYCMODE from the responder's
		// register 0xE702.
		assertEquals(0x0F, new ADE7854A(new SPI(0, 1000000, 3), null, null, null, null).getLCYCMODE());
		GPIO irq1 = new GPIO(27, GPIO.PullMode.PULL_UP);
		// GPIO 27 starts high. Driving it low later is what must reach acLoss.
		GpioDeviceTest.sim().setState(RaspiPin.GPIO_27, PinState.HIGH);
		ADE7854A m = new ADE7854A(new SPI(0, 1000000, 3), null, irq1, null, T25, 1000, 10, 0, 1);
		assertEquals(0xA0, m.getCFMODE());
		CountDownLatch loss = new CountDownLatch(1);
		m.addPwrChkListener(new PowerCheckListener() {
			public int acLoss(ChangeEvent e) {
				loss.countDown();
				return 0;
			}

			public int overCurrent(ChangeEvent e) {
				return 0;
			}
		});
		// Watching starts before the line drops, so the falling change happens while the check is
		// running.
		m.irq1CheckStart();
		GpioDeviceTest.sim().setState(RaspiPin.GPIO_27, PinState.LOW);
		assertTrue(loss.await(2, TimeUnit.SECONDS));
	}

	@Test
	public void ledAnimationsFollowTheirMode() throws Exception {
		List<Integer> seen = new CopyOnWriteArrayList<>();
		AtomicBoolean hold = new AtomicBoolean();
		CountDownLatch held = new CountDownLatch(1);
		// while hold is set, the next frame's sender is kept in the transfer
		Spi.responders.put(0, b -> {
			if (b.length == 24)
				seen.add(grb(b, 0, 0xF0));
			// Blocks the sending thread inside the transfer until hold clears, so the test can
			// replace the mode while a frame is in flight.
			if (b.length == 24 && hold.get()) {
				held.countDown();
				while (hold.get())
					Thread.onSpinWait();
			}
			return b;
		});
		LED led = new LED(new WS2811(new SPI(0, 1000000, 0)));
		// one breathing color
		led.setColorByMode(new LEDMode(LEDMode.LEDEffect.Breathing, new Color[] {Color.BLACK, Color.BLUE}, 0, 5));
		// In these decoded frames 255 is full blue, so the breathing has reached its peak.
		await(() -> seen.contains(255));
		// a new mode stops the one it replaces, also when that one is sending a frame
		hold.set(true);
		assertTrue(held.await(2, TimeUnit.SECONDS));
		led.setColorByMode(new LEDMode(LEDMode.LEDEffect.Breathing, new Color[] {Color.BLACK, Color.RED}, 0, 5));
		// Once the held frame is released, any further full-blue frame would come from the
		// replaced animation, and none may appear in the next 100 ms.
		Thread.sleep(50);
		hold.set(false);
		int n = seen.size();
		Thread.sleep(100);
		assertFalse(seen.subList(n, seen.size()).contains(255));
		// flash colors, each for its delay
		led.setColorByMode(new LEDMode(LEDMode.LEDEffect.Flashing, new Color[] {Color.BLACK, Color.RED, Color.GREEN}, 0, 100));
		// 255 << 8 is full red and 255 << 16 full green in these frames.
		await(() -> seen.contains(255 << 8) && seen.contains(255 << 16));
		n = seen.size();
		Thread.sleep(250);
		// Each color holds for 100 ms, so no more than 4 frames may arrive in 250 ms.
		assertTrue(seen.size() - n <= 4);
		// a new mode stops the one it replaces, also in its initial hold
		led.setColorByMode(new LEDMode(LEDMode.LEDEffect.Flashing, new Color[] {Color.BLACK, Color.RED}, 100, 5));
		// The flashing mode with a 100 ms initial hold is replaced at once by steady white. After
		// 300 ms no further frames may come from either.
		led.setColorByMode(new LEDMode(Color.WHITE));
		Thread.sleep(300);
		n = seen.size();
		Thread.sleep(100);
		assertEquals(n, seen.size());
		// single-color breathing keeps the hue of orange (green half of red) at every brightness
		led.setBreathingColor(Color.BLACK, new Color(255, 128, 0), 0, 1);
		Thread.sleep(200);
		led.setColorByMode(new LEDMode(Color.BLACK));
		// c >> 16 is green and c >> 8 is red, so each frame needs twice its green within 2 of its
		// red, and blue 0. For example, red 100 allows green 49 to 51.
		for (int c : seen.subList(n, seen.size()))
			assertTrue(Integer.toHexString(c), Math.abs(2 * (c >> 16) - (c >> 8 & 255)) <= 2 && (c & 255) == 0);
	}

	@Test
	public void clrc663KeepsPollingWhenIrq1NeverSets() throws Exception {
		// Threads alive before this test, other than the test thread, are readers left by earlier
		// tests. They get empty replies so that they cannot drain this FIFO.
		Set<Thread> earlier = Thread.getAllStackTraces().keySet();
		Thread self = Thread.currentThread();
		int[] reg = new int[128];
		Deque<Integer> fifo = new ArrayDeque<>();
		byte[][] card = {{0x11, 0x22, 0x33, 0x44}};
		// the chip never raises IRQ1; readers left by earlier tests see a silent chip
		Spi.responders.put(1, b -> {
			if (earlier.contains(Thread.currentThread()) && Thread.currentThread() != self)
				return new byte[b.length];
			byte[] r = clrc663(b, reg, fifo, card);
			// Clearing register 7 after every transfer means its bits never show as set, so the
			// reader must find the card by polling.
			reg[7] = 0;
			return r;
		});
		CLRC663 r = new CLRC663(new SPI(1, 1234567, 0));
		BlockingQueue<String> uids = new LinkedBlockingQueue<>();
		r.addEventListener(e -> uids.add(new String(e.getData())));
		assertEquals("11223344", uids.poll(3, TimeUnit.SECONDS));
		card[0] = null;
	}

	@Test
	public void ws2812bDirectFrameThroughDemux() {
		// Both select lines start high. Reading 01 inside the responder shows that the SPI sets
		// them while the frame is sent.
		GPIO[] sel = {new GPIO(17, GPIO.State.HIGH), new GPIO(18, GPIO.State.HIGH)};
		List<String> picks = new CopyOnWriteArrayList<>();
		Spi.responders.put(0, b -> {
			// 24 + 200 bytes is one WS2812B LED with its padding, so only strip frames are
			// counted.
			if (b.length == 24 + 200)
				picks.add((sel[0].isHigh() ? "1" : "0") + (sel[1].isHigh() ? "1" : "0"));
			return b;
		});
		// the strip's frames, the first from the constructor, go out with the demux set to 01
		new LED(new WS2812B(new SPI(sel, new int[] {0, 1}, 1000000, 0))).setColorDirectRGB(Color.RED);
		assertEquals(List.of("01", "01"), picks);
	}
}
