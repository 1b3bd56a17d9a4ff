package valtatix.util;

import java.util.EventListener;

/*
 * Defines an event listener 
 * when new data are available from DataSource
 */

public interface DataListener extends EventListener
{
	/**
	 * dataReceived is called when DataSource has one or more byte of data
	 * for its listener. 
	 * 
	 * @param data new data are wrapped or referenced by a DataEvent.
	 */
	public void dataReceived(DataEvent data);
}
