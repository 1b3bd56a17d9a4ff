/*
 * Abstract contract for a power meter: per-phase current, voltage and power factor, total energy,
 * raw values read by address string, scaling and offset settings, and a switch that enables reads.
 */
package valtatix.device;

public abstract class PowerMeter {
	/**
	 * Phase selectors 0..3 for the per-phase reads.
	 */
	public final static int PHASE_ABC = 0;
	public final static int PHASE_A = 1;
	public final static int PHASE_B = 2;
	public final static int PHASE_C = 3;
	/**
	 * All four error values are -99999, so a caller cannot tell from the value alone which read
	 * failed.
	 */
	public static final double ERROR_READCURRENT = -99999;
	public static final double ERROR_READENERGY = -99999;
	public static final double ERROR_READPOWERFACTOR = -99999;
	public static final double ERROR_READING = -99999;
	
	public abstract void calibrate();
	public abstract double getCurrent(int phase) throws Exception;
	public abstract double getVoltage(int phase) throws Exception;
	public abstract double getEnergy() throws Exception;
	public abstract double getPowerFactor(int phase) throws Exception ;
	public abstract double getMeterValue(String addr) throws Exception;
	public abstract void setEnableRead(boolean enable);
	public abstract boolean getEnableRead();	
	public abstract void setCurrentScalingFactor(double factor);
	public abstract void setVoltageScalingFactor(double factor);
	public abstract void setOffset(double offset);	
}
