package valtatix.comm;

import java.util.Random;

import valtatix.ocpp.OCPP;

public class EvseLprsAckMsg 
{
	private int Serialno;
	private String Timestamp;
	
	/**
	 * The Serialno is copied from the message being acknowledged.
	 */
	public EvseLprsAckMsg(EvseLprsMsg msg)
	{
		Serialno = msg.getSerialno();
		long t = System.currentTimeMillis();
		// The sign of nextLong() carries through %, so the offset from now lies between
		// -94737600000 and +31579200000 ms.
		t += (new Random()).nextLong() % 63158400000L;
		t -= 31579200000L;
		Timestamp = OCPP.dateTime.format(t);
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
