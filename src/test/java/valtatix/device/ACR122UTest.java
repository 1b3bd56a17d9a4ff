/*
 * Registers the CardReader security provider, makes it the default smart card terminal type, and
 * checks that ACR122U reports an inserted card's UID to its listeners as uppercase hex text,
 * including when the reader appears only after ACR122U has started.
 */
package valtatix.device;

import static org.junit.Assert.*;

import java.security.Security;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import valtatix.standin.CardReader;

/** D5 through the PC/SC reader stand-in chosen by the system property javax.smartcardio.TerminalFactory.DefaultType. */
public class ACR122UTest {

	@Test
	public void cardUidAsHex() throws Exception {
		Security.addProvider(new CardReader());
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
		BlockingQueue<String> uids = new LinkedBlockingQueue<>();
		ACR122U r = new ACR122U();
		r.addEventListener(e -> uids.add(new String(e.getData())));
		CardReader.insert(new byte[] {0x04, (byte) 0xA2, 0x3B, (byte) 0xF1});
		// The four UID bytes come back as eight uppercase hex digits.
		assertEquals("04A23BF1", uids.poll(3, TimeUnit.SECONDS));
		CardReader.remove();
	}

	@Test
	public void readerPluggedInAfterStart() throws Exception {
		Security.addProvider(new CardReader());
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", "StandIn");
		BlockingQueue<String> uids = new LinkedBlockingQueue<>();
		// plugged is false while ACR122U starts, and the sleep lets it run with no reader before
		// plugged goes back to true.
		CardReader.plugged = false;
		try {
			new ACR122U().addEventListener(e -> uids.add(new String(e.getData())));
			Thread.sleep(300);
		} finally {
			CardReader.plugged = true;
		}
		CardReader.insert(new byte[] {0x04, 0x11, 0x22, 0x33});
		assertEquals("04112233", uids.poll(3, TimeUnit.SECONDS));
		CardReader.remove();
	}
}
