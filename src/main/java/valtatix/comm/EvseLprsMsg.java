/*
 * Data holder for a message with a serial number and bay, command, optional value and timestamp
 * strings, set through a constructor and exposed by getters and setters.
 */
package valtatix.comm;

public class EvseLprsMsg
{
	private int Serialno;
	private String Bay;
	private String Command;
	private String Value;
	private String Timestamp;

	public EvseLprsMsg(int Serialno, String Bay, String Command, String Value, String Timestamp)
	{
		this.Serialno = Serialno;
		this.Bay = Bay;
		this.Command = Command;
		this.Value = Value;
		this.Timestamp = Timestamp;
	}
	
	/**
	 * Form for commands without a value: Value stays null until setValue is called.
	 */
	public EvseLprsMsg(int Serialno, String Bay, String Command, String Timestamp)
	{
		this.Serialno = Serialno;
		this.Bay = Bay;
		this.Command = Command;
		this.Timestamp = Timestamp;
	}
	
	public int getSerialno()
	{
		return Serialno;
	}
	
	public void setSerialno(int serialno)
	{
		Serialno = serialno;
	}
	public String getBay()
	{
		return Bay;
	}
	
	public void setBay(String bay)
	{
		Bay = bay;
	}
	
	public String getCommand()
	{
		return Command;
	}
	
	public void setCommand(String command)
	{
		Command = command;
	}
	
	public String getValue()
	{
		return Value;
	}
	
	public void setValue(String value)
	{
		Value = value;
	}
	
	/**
	 * Accessor for the Timestamp field, spelled getTimeStamp here but getTimestamp in
	 * EvseLprsAckMsg.
	 */
	public String getTimeStamp()
	{
		return Timestamp;
	}
	
	public void setTimeStamp(String timeStamp)
	{
		Timestamp = timeStamp;
	}
}
