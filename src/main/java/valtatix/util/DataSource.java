package valtatix.util;

/*
 * An interface define how each byte or packet of data should be referenced 
 * and how do they invoke any or all their listeners when new data are available. 
 */

public interface DataSource
{
	/**
	 * Gives the data that a DataEvent would carry to listeners.
	 */
	public byte[] getData();
	public void fireDataEvent(DataEvent d);
}
