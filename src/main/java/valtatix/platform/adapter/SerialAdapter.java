/*
 * Moves bytes between the program and a serial port through jSerialComm or, in emulate mode,
 * through a Swing dialog whose text field and Send button stand in for the device. The
 * constructors choose the mode once. addDataEventListener then routes incoming data from either
 * the port or the button to a single DataListener, and write sends bytes out. When an RS485
 * direction pin is supplied, write drives it to transmit, waits for the bytes to leave the line
 * and drives it back to receive. Both methods read the dialog panel's children by index: rx area,
 * then tx field, then Send button.
 */
package valtatix.platform.adapter;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortPacketListener;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import valtatix.util.DataEvent;
import valtatix.util.DataListener;

public class SerialAdapter extends JDialog
{
	private static final long serialVersionUID = 1L;
	private boolean isEmulate;
	private SerialPort comm;
	private DataListener listener;
	/**
	 * Both streams stay null in emulate mode or when the port fails to open, and write then skips
	 * the port.
	 */
	private InputStream in; 
    private OutputStream out;
    private JPanel panel;
    private boolean isHardwarePinREDE = false;
    private GPIO re_de;
    private boolean pinDEActivehigh;
    /**
     * Only write's timing uses this. Just the seven-argument constructor sets it, so the others
     * keep 9600 whatever baud they open the port at.
     */
    private int baudRate = 9600;
    
    public SerialAdapter(String identifier, int baud)
    {
    	this(identifier, baud, new Point(0, 0), false);
    }
    
    public SerialAdapter(String identifier, int baud, boolean isEmulate)
    {
    	this(identifier, baud, new Point(0, 0), isEmulate);
    }
    
	public SerialAdapter(String identifier, int baud, Point p, boolean isEmulate)
	{
		super(new JFrame(), identifier + " @ " + baud);
		this.isEmulate = isEmulate;
		if(isEmulate)
		{
			JTextArea rx = new JTextArea(10,30);
			rx.setEditable(false);
			JTextField tx = new JTextField("$$ATMPT001EX");
			JButton send = new JButton("Send");
			send.setAlignmentX(JButton.CENTER_ALIGNMENT);
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			// Added in this order so the rx area, tx field and button sit at indexes 0, 1 and 2,
			// which addDataEventListener and write rely on.
			panel.add(rx);
			panel.add(tx);
			panel.add(send);
			add(panel);			
			pack();
			setVisible(true);			
			setLocation(p);
		}
		else
		{
			comm = SerialPort.getCommPort(identifier);
			// 8 data bits, one stop bit, no parity.
			comm.setComPortParameters(baud, 8, 1, 0);
			if(comm.openPort())
			{
				in = comm.getInputStream();
				out = comm.getOutputStream();
			}
		}
	}
	
	public SerialAdapter(String identifier, int baud, Point p, boolean isEmulate
			, boolean isHardwareREDEIn, GPIO pinREDE, boolean pinDEActivehighIn)
	{
		super(new JFrame(), identifier + " @ " + baud);

		this.isEmulate = isEmulate;
		baudRate = baud;
		if(isEmulate)
		{
			JTextArea rx = new JTextArea(10,30);
			rx.setEditable(false);
			JTextField tx = new JTextField("$$ATMPT001EX");
			JButton send = new JButton("Send");
			send.setAlignmentX(JButton.CENTER_ALIGNMENT);
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(rx);
			panel.add(tx);
			panel.add(send);
			add(panel);			
			pack();
			setVisible(true);			
			setLocation(p);
		}
		else
		{
			comm = SerialPort.getCommPort(identifier);
			comm.setComPortParameters(baudRate, 8, 1, 0);
			
			// Pin settings are kept only when asked for; otherwise write never touches the pin.
			if(isHardwareREDEIn)
			{
				isHardwarePinREDE = true;
				re_de = pinREDE;
				pinDEActivehigh = pinDEActivehighIn;
			}
						
			if(comm.openPort())
			{
				in = comm.getInputStream();
				out = comm.getOutputStream();
			}
		}
	}
		
	public void addDataEventListener(DataListener l)
	{
		// Only one listener is held; a later call replaces it for both the button and the port
		// callback.
		listener = l;
		if(isEmulate)
		{
			JTextField tf = (JTextField)panel.getComponent(1);
			JButton btn = (JButton)panel.getComponent(2);
			// The handler of an earlier call is dropped, so one press delivers the data once.
			for(ActionListener a : btn.getActionListeners())
				btn.removeActionListener(a);
			btn.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent event)
				{
					listener.dataReceived(new DataEvent(this, tf.getText().getBytes()));
				}
			});
		}
		else
		{
			comm.addDataListener(new SerialPortPacketListener()
			{
				@Override
				public int getPacketSize()
				{
					// One-byte packets make jSerialComm raise an event as soon as any byte
					// arrives.
					return 1;
				}
	
				@Override
				public int getListeningEvents()
				{
					return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
				}
	
				@Override
				public void serialEvent(SerialPortEvent event)
				{
					byte[] recv = event.getReceivedData();
					listener.dataReceived(new DataEvent(this, recv));
				}
			});
		}
	}
	
	public OutputStream getOutputStream()
	{
		return out;
	}
	
	public byte[] readBytes() throws IOException
	{
		// Reads only what is already buffered, so it returns an empty array when nothing has
		// arrived.
		byte[] b = new byte[in.available()];
		in.read(b, 0, b.length);
		return b;
	}
	
	public void write(byte[] b) throws IOException
	{
		if(isEmulate)
		{
			// In emulate mode what the program sends shows in the rx area.
			((JTextArea)panel.getComponent(0)).append(new String(b));
		}
		// In emulate mode out is null, so the bytes are only shown and no pin is driven.
		if(out != null)
		{	
			// Enable the RS485 driver for transmitting
			if(isHardwarePinREDE)
			{
				if(pinDEActivehigh) re_de.setState(1);
				else re_de.setState(0);
			}
			
			try
			{
				out.write(b);
			}
			catch(IOException e)
			{
				// A failed write still switches the RS485 transceiver back to receiving
				if(isHardwarePinREDE)
					re_de.setState(pinDEActivehigh ? 0 : 1);
				throw e;
			}
			
			// Calculate maximum time to send for worst case
			float baudFloat = (float)baudRate;
			// Counts 11 bit times per byte at the configured rate, in milliseconds, plus 1 ms for
			// the truncation. For example, 12 bytes at 9600 gives 132000 / 9600 = 13.75, so the
			// pin is held for 14 ms.
			float delayFloat = ((float)(b.length * 11) * 1000) / baudFloat;
			int delay = (int)delayFloat + 1;
			try
			{
				// The pin must stay in transmit until the last byte's bits have been clocked out.
				// An interrupted sleep is ignored and the pin is still released.
				Thread.sleep(delay);
			}
			catch(Exception e){}
			
			// Switch the RS485 transceiver back to receiving
			if(isHardwarePinREDE)
			{
				if(pinDEActivehigh) re_de.setState(0);
				else re_de.setState(1);
			}
		}
	}
}
