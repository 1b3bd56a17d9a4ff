/*
 * Acknowledgement for an EvseLprsMsg. On construction it copies the message's serial number and
 * stamps the current time, formatted with OCPP.dateTime. Both fields stay settable afterwards.
 */
package valtatix.comm;

import valtatix.ocpp.OCPP;

public class EvseLprsAckMsg 
{
	private int Serialno;
	private String Timestamp;
	
	public EvseLprsAckMsg(EvseLprsMsg msg)
	{
		Serialno = msg.getSerialno();
		Timestamp = OCPP.dateTime.format(System.currentTimeMillis());
	}
	
	public int getSerialno() 
	{
		return Serialno;
	}
	
	public void setSerialno(int serialno) 
	{
		Serialno = serialno;
	}
	
	public String getTimestamp() 
	{
		return Timestamp;
	}
	
	public void setTimestamp(String timestamp) 
	{
		Timestamp = timestamp;
	}
}
