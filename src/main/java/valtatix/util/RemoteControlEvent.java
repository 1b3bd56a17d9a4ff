package valtatix.util;

import java.util.EventObject;

/**
 * Event object for remote control.
 */
public class RemoteControlEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	/**
	 * Indicate unknown command.
	 */
	public static final int SKIP = 0;
	/**
	 * Indicate command to start.
	 */
	public static final int START = 1;
	/**
	 * Indicate command to stop.
	 */
	public static final int STOP = 2;
	/**
	 * Command of the remote control.
	 * @see #SKIP
	 * @see #START
	 * @see #STOP
	 */
	private int command;
	/**
	 * Message from source.
	 */
	private String message;
	/**
	 * Reply to the source.
	 */
	private String reply;
	
	/**
	 * msg is kept as the message, apart from the EventObject source.
	 */
	public RemoteControlEvent(Object source, int cmd, String msg) {
		super(source);
		this.command = cmd;
		this.message = msg;
	}
	/**
	 * Defaults to SKIP with an empty message.
	 */
	public RemoteControlEvent(Object source) {
		super(source);
		this.command = SKIP;
		this.message = "";
	}

	/**
	 * Expected to be SKIP, START or STOP, but setCommand accepts any int.
	 */
	public int getCommand() { return command; }
	
	public String getMessage() { return message; }
	public String getReply() { return reply; }
	
	public void setCommand(int cmd) { this.command = cmd; }
	public void setMessage(String msg) { message = msg; }
}
