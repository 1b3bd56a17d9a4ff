/*
 * Abstract contract for an analog-to-digital device: callers query channel count, fetch channels
 * by one or two indices, attach scalers, and start or stop conversion.
 */
package valtatix.device;

import valtatix.util.Scaler;

public abstract class ADCDevice {
	public abstract int getChannelCount();
	public abstract ADCChannel getADCChannel(int i);
	public abstract ADCChannel getADCChannel(int i, int j);
	public abstract void setScaler(int i, Scaler scalerIn);
	public abstract void startConversion(int freq);
	public abstract void startConversion(int freqOutIn, int[] freqInIn);
	public abstract void stopConversion();
}
