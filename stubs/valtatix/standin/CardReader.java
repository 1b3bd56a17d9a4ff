// Stand-in for a PC/SC card reader (the ACR122U) behind javax.smartcardio: not a real reader.
// A security Provider of the TerminalFactory type "StandIn" with one terminal. A test or run puts a
// card with a given UID on it (insert) and takes it off (remove); with plugged false the reader is
// unplugged and the terminal list is empty. The card answers the reader's
// GET DATA command (FF CA 00 00) with its UID and 90 00, any other command with 6D 00.
// To choose it: Security.addProvider(new CardReader()) and the system property
// javax.smartcardio.TerminalFactory.DefaultType=StandIn, both before TerminalFactory is first used.
package valtatix.standin;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardReader extends Provider {

	private static final long serialVersionUID = 1L;
	/** UID of the card on the reader, null when there is none. */
	private static byte[] uid;
	/** False while the reader is unplugged: no terminal is listed. */
	public static volatile boolean plugged = true;

	public CardReader() {
		super("CardReaderStandIn", "1.0", "PC/SC card reader stand-in");
		put("TerminalFactory.StandIn", Factory.class.getName());
	}

	public static synchronized void insert(byte[] cardUid) {
		uid = cardUid;
		CardReader.class.notifyAll();
	}

	public static synchronized void remove() {
		uid = null;
		CardReader.class.notifyAll();
	}

	/** Waits until a card is present (or absent); timeout 0 waits with no limit. */
	private static synchronized boolean await(boolean present, long timeout) throws CardException {
		long end = System.currentTimeMillis() + timeout;
		try {
			while ((uid != null) != present) {
				long left = end - System.currentTimeMillis();
				if (timeout != 0 && left <= 0)
					return false;
				CardReader.class.wait(timeout == 0 ? 0 : left);
			}
		} catch (InterruptedException e) {
			throw new CardException(e);
		}
		return true;
	}

	public static class Factory extends TerminalFactorySpi {

		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return TERMINALS;
		}
	}

	private static final CardTerminal TERMINAL = new CardTerminal() {

		@Override
		public String getName() {
			return "ACS ACR122U PICC Interface 00 00";
		}

		@Override
		public Card connect(String protocol) throws CardException {
			// The protocol argument is ignored in this stub, while the real connect rejects an
			// unknown protocol.
			byte[] id;
			synchronized (CardReader.class) {
				id = uid;
			}
			if (id == null)
				throw new CardNotPresentException("no card");
			return new InsertedCard(id);
		}

		@Override
		public boolean isCardPresent() {
			synchronized (CardReader.class) {
				return uid != null;
			}
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			return await(true, timeout);
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			return await(false, timeout);
		}
	};

	private static final CardTerminals TERMINALS = new CardTerminals() {

		@Override
		public List<CardTerminal> list(State state) {
			// The state argument is ignored in this stub, so the one terminal is listed even when
			// a card-present filter finds no card; the real CardTerminals.list filters by state.
			return plugged ? List.of(TERMINAL) : List.of();
		}

		@Override
		public boolean waitForChange(long timeout) {
			// This stub throws here, where the real waitForChange blocks until a terminal or card
			// changes.
			throw new UnsupportedOperationException();
		}
	};

	private static class InsertedCard extends Card {

		private final byte[] id;

		InsertedCard(byte[] id) {
			this.id = id;
		}

		@Override
		public CardChannel getBasicChannel() {
			return new CardChannel() {

				@Override
				public ResponseAPDU transmit(CommandAPDU command) {
					// Answers even after remove(), since the UID was taken at connect; a real card
					// that is gone fails with CardException.
					byte[] c = command.getBytes();
					if ((c[0] & 0xff) == 0xFF && (c[1] & 0xff) == 0xCA && c[2] == 0) {
						byte[] r = Arrays.copyOf(id, id.length + 2);
						r[id.length] = (byte) 0x90;
						return new ResponseAPDU(r);
					}
					return new ResponseAPDU(new byte[] {0x6D, 0x00});
				}

				@Override
				public Card getCard() {
					return InsertedCard.this;
				}

				@Override
				public int getChannelNumber() {
					return 0;
				}

				@Override
				public int transmit(ByteBuffer command, ByteBuffer response) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void close() {
					throw new UnsupportedOperationException();
				}
			};
		}

		@Override
		public void disconnect(boolean reset) {
		}

		@Override
		public ATR getATR() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void endExclusive() {
			throw new UnsupportedOperationException();
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) {
			throw new UnsupportedOperationException();
		}
	}
}
