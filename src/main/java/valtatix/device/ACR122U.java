/*
 * Reads card identifiers from the first listed smart-card terminal and hands them to listeners as
 * data events. Each constructor calls ACR122U_Init, which runs ./hub-ctrl twice and looks up the
 * terminal, then starts a thread that loops forever: wait for a card, send one fixed command APDU,
 * fire the response data as hex text, disconnect, and wait for the card to leave. The constructors
 * differ only in whether and how a Buzzer runs when a card arrives.
 */
package valtatix.device;

import java.io.IOException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import valtatix.util.DataEvent;
import valtatix.util.HexFactory;
import valtatix.util.Logger;

public class ACR122U extends NFCReader {
	
	private static final long serialVersionUID = 1L;
	
	private Thread pollThread;
	/**
	 * Shared by ACR122U_Init and the poll thread, which reads it after pollThread.start() and so
	 * sees the value Init set; null makes the loop list terminals again.
	 */
	private CardTerminal terminal;
	
	/**
	 * Constructor for objects of this class.
	 */
	public ACR122U(){
		ACR122U_Init();
		pollThread=new Thread(){
			 @Override public void run() {
				 while(true){
					try{
						// An empty terminal list throws IndexOutOfBoundsException here, which the
						// catch below turns into a retry.
						if(terminal == null)
							terminal = TerminalFactory.getDefault().terminals().list().get(0);
						// A timeout of 0 blocks until a card is present, with no time limit.
						terminal.waitForCardPresent(0);
						Card card = terminal.connect("*");
			        	CardChannel channel = card.getBasicChannel();

			        	byte[] cmd={(byte)0xFF,(byte)0xCA,0,0,0};
			        	ResponseAPDU response=channel.transmit(new CommandAPDU(cmd));
			        	try {
			        		// Exceptions from listeners are only printed, so one failing listener
			        		// cannot stop polling.
			        		fireDataEvent(new DataEvent(ACR122U.this,HexFactory.toString(response.getData(),"").getBytes()));
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	card.disconnect(false);
			        	// Waiting for removal keeps a card left on the reader from being read
			        	// again and again.
			        	terminal.waitForCardAbsent(0);
					}catch(CardException | IndexOutOfBoundsException e){
						terminal = null;
						try {
							// After a card error, or while no terminal is listed, polling retries
							// every 500 ms until a terminal responds again.
							sleep(500);
						} catch (InterruptedException e1) {}
					}
				}
			 }
		};
		pollThread.start();
	}
	
	/**
	 * Constructor for objects of this class.
	 * @param buz Buzzer of ACR122U
	 */
	public ACR122U(final Buzzer buz){
		ACR122U_Init();
		pollThread=new Thread(){
			 @Override public void run() {
				 while(true){
					try{
						if(terminal == null)
							terminal = TerminalFactory.getDefault().terminals().list().get(0);
						// The buzzer runs only when waitForCardPresent returns true, before the
						// card is connected.
						if(terminal.waitForCardPresent(0))
							buz.BuzzerRun();
						Card card = terminal.connect("*");
			        	CardChannel channel = card.getBasicChannel();

			        	byte[] cmd={(byte)0xFF,(byte)0xCA,0,0,0};
			        	ResponseAPDU response=channel.transmit(new CommandAPDU(cmd));
			        	try {
			        		fireDataEvent(new DataEvent(ACR122U.this,HexFactory.toString(response.getData(),"").getBytes()));
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	card.disconnect(false);
			        	terminal.waitForCardAbsent(0);
					}catch(CardException | IndexOutOfBoundsException e){
						terminal = null;
						try {
							sleep(500);
						} catch (InterruptedException e1) {}
					}
				}
			 }
		};
		pollThread.start();
	}
	
	/**
	 * Constructor for objects of this class.
	 * @param buz Buzzer of ACR122U
	 * @param freq Buzzing frequency of Buzzer
	 * @param lastingtime Buzzing duration of Buzzer
	 */
	public ACR122U(final Buzzer buz, final int freq, final int lastingtime){
		ACR122U_Init();
		pollThread=new Thread(){
			 @Override public void run() {
				 while(true){
					try{
						if(terminal == null)
							terminal = TerminalFactory.getDefault().terminals().list().get(0);
						if(terminal.waitForCardPresent(0))
							buz.BuzzerRun(lastingtime,freq);
						Card card = terminal.connect("*");
			        	CardChannel channel = card.getBasicChannel();

						byte[] cmd={(byte)0xFF,(byte)0xCA,0,0,0};
						ResponseAPDU response=channel.transmit(new CommandAPDU(cmd));
			        	try {
			        		fireDataEvent(new DataEvent(ACR122U.this,HexFactory.toString(response.getData(),"").getBytes()));
						} catch (Exception e) {
							e.printStackTrace();
						}
			        	card.disconnect(false);
			        	terminal.waitForCardAbsent(0);
					}catch(CardException | IndexOutOfBoundsException e){
						terminal = null;
						try {
							sleep(500);
						} catch (InterruptedException e1) {}
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			 }
		};
		pollThread.start();
	}
	
	public void ACR122U_Init(){
		try {
			try {
				String[] cmdOff = {"./hub-ctrl","-h","0","-P","2","-p","0"};
				String[] cmdOn = {"./hub-ctrl","-h","0","-P","2","-p","1"};
				// Runs ./hub-ctrl from the working directory with last argument 0, waits for it
				// and 200 ms, then with 1, waiting for it and 1500 ms, before the lookup.
				Process proc = Runtime.getRuntime().exec(cmdOff);
				proc.waitFor();
				Thread.sleep(200);
				Logger.writeln("Restarting ACR122U...");
				proc = Runtime.getRuntime().exec(cmdOn);
				proc.waitFor();
				Thread.sleep(1500);
				this.terminal = TerminalFactory.getDefault().terminals().list().get(0);
			} catch (CardException | IOException | InterruptedException e) {
			}
			// Reached after success or an IOException, InterruptedException or CardException
			// above; an empty list throws to the outer catch and leaves terminal unset for the
			// poll loop.
			this.terminal = TerminalFactory.getDefault().terminals().list().get(0);
		} catch (CardException | IndexOutOfBoundsException e) {
		}
	}
}
