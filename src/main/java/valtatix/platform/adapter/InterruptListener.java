/*
 * Callback with one no-argument method signalling a state change.
 */
package valtatix.platform.adapter;

public interface InterruptListener {

	public void stateChanged();
}
