/*
 * Base for readers that report data to DataListener objects. addEventListener registers one, and
 * fireDataEvent calls each listener's dataReceived in turn on the calling thread. The list keeps
 * registration order and allows duplicates, so a listener added twice gets each event twice.
 */
package valtatix.device;

import java.io.Serializable;

import javax.swing.event.EventListenerList;

import valtatix.util.DataEvent;
import valtatix.util.DataListener;

public abstract class NFCReader implements Serializable {
    private static final long serialVersionUID = 1L;

    protected EventListenerList listenerlist = new EventListenerList();

    public void addEventListener(DataListener l) {
        // EventListenerList ignores a null listener.
        listenerlist.add(DataListener.class, l);
    }

    public void fireDataEvent(DataEvent evt) {
        Object[] listeners = listenerlist.getListenerList();
        // The listener array holds flat pairs: each even slot is a listener class and the next odd
        // slot is its listener.
        for (int i = 0; i < listeners.length; i+=2) {
            if (listeners[i] == DataListener.class) {
                ((DataListener)listeners[i+1]).dataReceived(evt);
            }
        }
    }
}
