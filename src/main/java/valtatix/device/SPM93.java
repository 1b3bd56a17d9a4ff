/*
 * Reads phase voltages, currents, total active energy and power factors from a meter over Modbus
 * function 0x03, decodes the reply bytes into raw values and multiplies them by each register's
 * scaler. The getters read the device on every call. When vCheck is set, the energy, current and
 * power-factor getters first check all three phase voltages and throw if a phase fails the check.
 * The five-argument constructor starts a single-thread scheduler that calls readMeterValues, which
 * fills a per-instance cache that getMeterValue serves, with -100000.0 marking a missing reading.
 * The enableRead flag is static, so setEnableRead on any instance gates polling and getMeterValue
 * for every instance.
 */
package valtatix.device;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import valtatix.comm.Modbus;
import valtatix.platform.adapter.SerialAdapter;
import valtatix.util.Logger;

/**
 * Meter read over Modbus through the given serial adapter. The raw register values and the scaled
 * values polled by the background task are cached per instance.
 */
public class SPM93 extends PowerMeter {
	/**
	 * Every request goes through comm.read via modbusRead, so all bus traffic for this meter
	 * passes through this one Modbus object.
	 */
	private Modbus comm;
	/**
	 * Sent as the first byte of each request; the cast to byte keeps only its low eight bits.
	 */
	private int id;
	private double offset;
	
	/**
	 * Each Register carries a start address, a count of 16-bit registers (sent as the quantity in
	 * the request) and a scaler applied to the raw value; voltages use one register, so 23000 raw
	 * becomes 230.00 V.
	 */
	private Modbus.Register Va = new Modbus.Register(0x0000,1,0.01);
	private Modbus.Register Vb = new Modbus.Register(0x0001,1,0.01);
	private Modbus.Register Vc = new Modbus.Register(0x0002,1,0.01);
	/**
	 * Currents span two registers and are decoded as 32 bits with the first register as the low
	 * word: bytes 00 10 00 01 give 16 + (1 << 16) = 65552, which scales to 65.552.
	 */
	private Modbus.Register Ia = new Modbus.Register(0x0003,2,0.001);
	private Modbus.Register Ib = new Modbus.Register(0x0005,2,0.001);
	private Modbus.Register Ic = new Modbus.Register(0x0007,2,0.001);
	/**
	 * Energy scales up rather than down: a raw count of 1234 becomes 12340.0.
	 */
	private Modbus.Register TotalActiveEnergy =  new Modbus.Register(0x000D,2,10.0);
	
	/**
	 * Power factors are single registers scaled by 0.001, so a raw 950 reads as 0.95.
	 */
	private Modbus.Register TotalPowerFactor =  new Modbus.Register(0x008D,1,0.001);
	private Modbus.Register PF_a =  new Modbus.Register(0x008a,1,0.001);
	private Modbus.Register PF_b =  new Modbus.Register(0x008b,1,0.001);
	private Modbus.Register PF_c =  new Modbus.Register(0x008c,1,0.001);
	
	/**
	 * Last raw, unscaled register values; the voltage and power-factor getters restore them when a
	 * new reading is rejected.
	 */
	private double va=0.0, vb=0.0, vc=0.0, ia=0.0, ib=0.0, ic=0.0, e=0.0, pf_a=0, pf_b=0, pf_c=0, pf_total=0;
	
	/**
	 * Accepted phase-voltage range after scaling: raw 17000 gives 170 V, below the minimum, and
	 * raw 28000 gives 280 V, above the maximum.
	 */
	private static final double MIN_OPERATING_V = 176;
	private static final double MAX_OPERATING_V = 275;
	
	private static final int NO_FAULT = 0;
    private static final int FAULT_OVERVOLTAGE = 1;
    private static final int FAULT_UNDERVOLTAGE = 2;
    private static final int FAULT_READERROR = 3;
    private static final int FAULT_VOLTAGE = 4;
	
	// When enabled, the phase voltages are checked before reading values from the device
	public static final boolean VOLTAGE_CHECK_ENABLED = true;
	public static final boolean VOLTAGE_CHECK_DISABLED = false;
	private boolean vCheck= VOLTAGE_CHECK_DISABLED;
	
	/**
	 * Milliseconds slept between bus transactions so successive requests are spaced apart.
	 */
	private static final int READ_DELAY = 120;
	/**
	 * Largest allowed difference, in scaled energy units, between the two energy reads made in one
	 * getEnergy call.
	 */
	private static final double THRESHOLD_ENERGY_DELTA = 110.0;
	
	/**
	 * Each SPM93 instance keeps its own poll cache. The value -100000.0 marks "no valid reading"
	 * here.
	 */
	private volatile double eRead;
	private volatile double vaRead;
	private volatile double vbRead;
	private volatile double vcRead;
	private volatile double iaRead;
	private volatile double ibRead;
	private volatile double icRead;
	private volatile double pfRead;
	/**
	 * Each LastValid field takes the cached value from before the latest poll, so it may itself
	 * hold the -100000.0 marker.
	 */
	private volatile double eReadLastValid;
	private volatile double vaReadLastValid;
	private volatile double vbReadLastValid;
	private volatile double vcReadLastValid;
	private volatile double iaReadLastValid;
	private volatile double ibReadLastValid;
	private volatile double icReadLastValid;
	private volatile double pfReadLastValid;
	private ScheduledExecutorService readTimer;
	/**
	 * Static, so it is shared by all instances and their poll tasks.
	 */
	private static volatile boolean enableRead = false;
	/**
	 * Counts successful poll runs only to throttle the log message in the poll task.
	 */
	private int cntRead;
	

		
	/**
	 * Starts no poll task and leaves voltage checks off; the cache fields stay at 0.0 until
	 * setEnableRead(false) sets the marker.
	 */
	public SPM93 (SerialAdapter serial, int id) {
		this.vCheck=VOLTAGE_CHECK_DISABLED;
		this.id = id;
		this.offset=0;
		this.comm = new Modbus(serial);
	}
	
	public SPM93 (SerialAdapter serial, int id, boolean vCheckIn, int delay, int period) {
		this.vCheck=vCheckIn;
		this.id = id;
		this.offset=0;
		this.comm = new Modbus(serial);
		
		// Polling starts disabled for every instance until some caller invokes
		// setEnableRead(true).
		enableRead=false;
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		// scheduleAtFixedRate never overlaps runs of the same task; if readMeterValues takes
		// longer than period, the next run starts late instead of in parallel.
		scheduler.scheduleAtFixedRate(new Runnable() { 
	    	  @Override
	    	  public void run() { 
	    		  if (enableRead) {
		    		try {
		    			readMeterValues();
		    			cntRead++;
		    			// The counter resets on reaching 11, so the message is logged once per
		    			// eleven completed polls.
		    			if (cntRead>10) {
		    				cntRead=0;
		    				Logger.writeln("Read meter enabled" );
		    			}
		    		} catch (Exception e)
		    		{
		    			e.printStackTrace();
		    		}
	    		  }
	    	  }
	    }, delay, period, TimeUnit.MILLISECONDS);
	}	

	@Override
	public void calibrate() {
	}

	@Override
	public void setEnableRead(boolean enable) {
		// The cache is marked empty before polling stops, so getMeterValue throws rather than
		// return stale values.
		if (!enable) {
			eRead=-100000.0;
			vaRead=-100000.0;
			vbRead=-100000.0;
			vcRead=-100000.0;
			iaRead=-100000.0;
			ibRead=-100000.0;
			icRead=-100000.0;
			pfRead=-100000.0;
		}
		enableRead=enable;
	}

	@Override
	public boolean getEnableRead() {
		return enableRead;
	}

	@Override
	public double getCurrent(int phase) throws Exception {
		int checkResult=NO_FAULT;
		double result = 0;
		byte[] b = null;
		long tic;
		tic=System.currentTimeMillis();
		// The voltage check reads all three phases first, so a current read with vCheck costs
		// several extra bus transactions and sleeps.
		if (vCheck) {
			checkResult = this.rightOperatingThreePhaseVoltage();
			try {
				 Thread.sleep(READ_DELAY);
			 } catch (Exception e)
			 {Logger.writeln("exception delay sleep"); }
			// The fault is tested only after the sleep, and the thrown exception carries no fault
			// code.
			if (checkResult!=NO_FAULT) {
				throw new Exception();
			}
			// A phase other than 1, 2 or 3 returns 0 without touching the bus.
			switch(phase) {
				case 1:
					b = modbusRead(Ia);
					ia=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ia * Ia.getScaler();
					break;
				case 2:
					b = modbusRead(Ib);
					ib=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ib * Ib.getScaler();
					break;
				case 3:
					b = modbusRead(Ic);
					ic=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ic * Ic.getScaler();
					break;
			}
		} else {
			switch(phase) {
				case 1:
					b = modbusRead(Ia);
					ia=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ia * Ia.getScaler();
					break;
				case 2:
					b = modbusRead(Ib);
					ib=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ib * Ib.getScaler();
					break;
				case 3:
					b = modbusRead(Ic);
					ic=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
					result = ic * Ic.getScaler();
					break;
			}
		}
		return result;
	}

	@Override
	public double getVoltage(int phase) throws Exception {
		double vaLast;
		// vaLast keeps the previous raw value of whichever phase is read; cases 2 and 3 reuse it
		// for vb and vc.
		vaLast=va;
		double result = 0;
		byte[] b = null;
		switch (phase) {
			case 1:
				vaLast=va;
				b= modbusRead(Va);
				// One register: byte 3 is the high byte and byte 4 the low byte of the raw value.
				va=((b[4]&0xff)+((b[3]&0xff)<<8));
				result = va * Va.getScaler();
				// Out-of-range readings restore the previous raw value and then throw, so callers
				// get an exception rather than the restored result.
				if (vCheck) {
					if (result < MIN_OPERATING_V) {
						va=vaLast;
						result = vaLast * Va.getScaler();
						Logger.writeln("AC Under Voltage! Use last result " + result);
						throw(new Exception());
					} else if (result > MAX_OPERATING_V) {
						Logger.writeln("AC Over Voltage! Use last result  " + result);
						va=vaLast;
						result = vaLast * Va.getScaler();
						throw(new Exception());
					}
				}
				break;
			case 2:
				vaLast=vb;
				b= modbusRead(Vb);
				vb=((b[4]&0xff)+((b[3]&0xff)<<8));
				result = vb * Vb.getScaler();
				if (vCheck) {
					if (result < MIN_OPERATING_V) {
						vb=vaLast;
						result = vaLast * Vb.getScaler();
						Logger.writeln("AC Under Voltage! Use last result " + result);
						throw(new Exception());
					} else if (result > MAX_OPERATING_V) {
						vb=vaLast;
						result = vaLast * Vb.getScaler();
						Logger.writeln("AC Over Voltage! Use last result  " + result);
						throw(new Exception());
					}
				}
				break;
			case 3:
				vaLast=vc;
				b= modbusRead(Vc);
				vc=((b[4]&0xff)+((b[3]&0xff)<<8));
				result = vc * Vc.getScaler();
				if (vCheck) {
					if (result < MIN_OPERATING_V) {
						vc=vaLast;
						result = vaLast * Vc.getScaler();
						Logger.writeln("AC Under Voltage! Use last result " + result);
						throw(new Exception());
					} else if (result > MAX_OPERATING_V) {
						vc=vaLast;
						result = vaLast * Vc.getScaler();
						Logger.writeln("AC Over Voltage! Use last result  " + result);
						throw(new Exception());
					}
				}
				break;
		}
		return result;		
	}

	@Override
	public double getEnergy() throws Exception {
		int checkResult=0;
		double result;
		// Until the reads below succeed, result holds the scaled previous raw energy.
		result = e * TotalActiveEnergy.getScaler();
		double resultTest=0.0;
		
		// With vCheck a voltage fault throws before any energy read is made.
		if (vCheck) {
			checkResult = this.rightOperatingThreePhaseVoltage();
			if (checkResult!=NO_FAULT) {
				throw new Exception();
			}
			byte[] b;
			 try {
				 Thread.sleep(READ_DELAY);
			 } catch (Exception e)
			 {Logger.writeln("exception delay sleep"); }
			b = modbusRead(TotalActiveEnergy);
			this.e=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
	    	resultTest=this.e * TotalActiveEnergy.getScaler();
	    	try {
				 // The second read is taken 2 * READ_DELAY = 240 ms after the first; the second
				 // value is returned and stays cached in e.
				 Thread.sleep(READ_DELAY*2);
			 } catch (Exception e)
			 {Logger.writeln("exception delay sleep");
			 }
	    	b = modbusRead(TotalActiveEnergy);
			this.e=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
	    	result=this.e * TotalActiveEnergy.getScaler();
	        // Reads of 12340.0 and 12460.0 differ by 120, which exceeds 110, so the call throws
	        // even though e now holds the second reading.
	        if (Math.abs(resultTest-result)>THRESHOLD_ENERGY_DELTA) {    
	        	Logger.writeln("Successive Energy values check fail " + resultTest + " " + result);
	        	throw new Exception();
	    	}	
		} else {
			byte[] b;
			b = modbusRead(TotalActiveEnergy);
			this.e=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
			resultTest=this.e * TotalActiveEnergy.getScaler();
		    try {
	   			 Thread.sleep(READ_DELAY*2);
	   		 } catch (Exception e)
	   		 {Logger.writeln("exception delay sleep");
	   		 }
	    	b = modbusRead(TotalActiveEnergy);
			this.e=((((b[6]&0xff)+((b[5]&0xff)<<8)) <<16)+(b[4]&0xff)+((b[3]&0xff)<<8));
	    	result=this.e * TotalActiveEnergy.getScaler();
	        if (Math.abs(resultTest-result)>THRESHOLD_ENERGY_DELTA) {    
	        	Logger.writeln("Successive Energy values check fail " + resultTest + " " + result);
	        	throw new Exception();
	    	}				
		}
		return result;
	}
	
	@Override
	public void setOffset(double offset) {
		this.offset=offset;
	}

	/**
	 * Builds a six-byte request: device id, function 0x03, then register address and register
	 * count, each as high byte then low byte.
	 */
	private byte[] modbusRead(Modbus.Register register) throws Exception{
		byte[] b = new byte[6];
		b[0] = (byte)this.id;
		b[1] = 0x03;
		b[2] = (byte)(register.getAddr() >> 8);
		b[3] = (byte)(register.getAddr() & 0xFF);
		b[4] = (byte)(register.getSize() >> 8);
		b[5] = (byte)(register.getSize() & 0xFF);
		// Callers index the returned bytes from 3 onward, after the address, function and
		// byte-count bytes of a Modbus response.
		return this.comm.read(b);
	}

	@Override
	public void setCurrentScalingFactor(double scalingFactor) {
	}

	@Override
	public void setVoltageScalingFactor(double scalingFactor) {
	}
	
	@Override
	public double getPowerFactor(int phase) throws Exception{
		int checkResult=NO_FAULT;
		double result = 0;
		byte[] b = null;
		double oldPf=0;
		// Unlike the voltage getter, a rejected power factor here is logged and replaced by the
		// previous value instead of throwing.
		if (vCheck) {
			checkResult = this.rightOperatingThreePhaseVoltage();
			if (checkResult!=NO_FAULT) {
				Logger.writeln("Pf read error, take last power factor value " + result);
				throw new Exception();
			}
			try {
				 Thread.sleep(READ_DELAY);
			 } catch (Exception e)
			 {Logger.writeln("exception delay sleep");
			 }
			// Phase 0 selects the total power factor, which is what readMeterValues polls.
			switch (phase) {
				case 0:
					oldPf=pf_total;
					b= modbusRead(TotalPowerFactor);
					pf_total=((b[4]&0xff)+((b[3]&0xff)<<8));
					result = pf_total * TotalPowerFactor.getScaler();
					// The raw value is unsigned 16-bit, so only raw values above 1000 trip this;
					// raw 1200 gives 1.2, and the previous raw value is scaled and returned
					// instead.
					if (result<0 || result>1) {
						pf_total=oldPf;
						result=oldPf * TotalPowerFactor.getScaler();
						Logger.writeln("Abnormal power factor, take last value " + result);
					}
					break;
				case 1:
					oldPf=pf_a;
					b= modbusRead(PF_a);
					pf_a=((b[4]&0xff)+((b[3]&0xff)<<8));
					result = pf_a * PF_a.getScaler();
					if (result<0 || result>1) {
						pf_a=oldPf;
						result=oldPf * PF_a.getScaler();
						Logger.writeln("Abnormal power factor, take last value " + result);
					}
					break;
				case 2:
					oldPf=pf_b;
					b= modbusRead(PF_b);
					pf_b=((b[4]&0xff)+((b[3]&0xff)<<8));
					result = pf_b * PF_b.getScaler();
					if (result<0 || result>1) {
						pf_b=oldPf;
						result=oldPf * PF_b.getScaler();
						Logger.writeln("Abnormal power factor, take last value " + result);
					}
					break;
				case 3:
					oldPf=pf_c;
					b= modbusRead(PF_c);
					pf_c=((b[4]&0xff)+((b[3]&0xff)<<8));
					result = pf_c * PF_c.getScaler();
					if (result<0 || result>1) {
						pf_c=oldPf;
						result=oldPf * PF_c.getScaler();
						Logger.writeln("Abnormal power factor, take last value " + result);
					}
					break;
			}
		} else {
				switch (phase) {
					case 0:
						oldPf=pf_total;
						b= modbusRead(TotalPowerFactor);
						pf_total=((b[4]&0xff)+((b[3]&0xff)<<8));
						result = pf_total * TotalPowerFactor.getScaler();
						if (result<0 || result>1) {
							pf_total=oldPf;
							result=oldPf * TotalPowerFactor.getScaler();
							Logger.writeln("Abnormal power factor, take last value " + result);
						}
						break;
					case 1:
						oldPf=pf_a;
						b= modbusRead(PF_a);
						pf_a=((b[4]&0xff)+((b[3]&0xff)<<8));
						result = pf_a * PF_a.getScaler();
						if (result<0 || result>1) {
							pf_a=oldPf;
							result=oldPf * PF_a.getScaler();
							Logger.writeln("Abnormal power factor, take last value " + result);
						}
						break;
					case 2:
						oldPf=pf_b;
						b= modbusRead(PF_b);
						pf_b=((b[4]&0xff)+((b[3]&0xff)<<8));
						result = pf_b * PF_b.getScaler();
						if (result<0 || result>1) {
							pf_b=oldPf;
							result=oldPf * PF_b.getScaler();
							Logger.writeln("Abnormal power factor, take last value " + result);
						}
						break;
					case 3:
						oldPf=pf_c;
						b= modbusRead(PF_c);
						pf_c=((b[4]&0xff)+((b[3]&0xff)<<8));
						result = pf_c * PF_c.getScaler();
						if (result<0 || result>1) {
							pf_c=oldPf;
							result=oldPf * PF_c.getScaler();
							Logger.writeln("Abnormal power factor, take last value " + result);
						}
						break;
				}
			}
		return result;
	}
	
	/**
	 * Any phase other than 1 to 3 checks phase 1; returns NO_FAULT, FAULT_UNDERVOLTAGE,
	 * FAULT_OVERVOLTAGE or FAULT_READERROR.
	 */
	public int rightOperatingPhaseVoltage (int phase) {
    	int result=NO_FAULT;
    	double vl1=0.0;
    	try {
    		switch (phase) {
    			case 1: vl1=this.getVoltage(1); break;
    			case 2: vl1=this.getVoltage(2); break;
    			case 3: vl1=this.getVoltage(3); break;
    			default: vl1=this.getVoltage(1);
    		}
    		// With vCheck set, getVoltage already throws on an out-of-range reading, so that case
    		// ends here as FAULT_READERROR.
    		if (vl1 < MIN_OPERATING_V) {
    			result=FAULT_UNDERVOLTAGE;
    			Logger.writeln("AC Under Voltage! " + phase + " " + result);
    		} else if (vl1 > MAX_OPERATING_V) {
    			result=FAULT_OVERVOLTAGE;
    			Logger.writeln("AC Over Voltage! " + phase + " " + result);
    		} 
    	} catch (Exception e) {
    		result= FAULT_READERROR;
    		Logger.writeln("Voltage check read Error " + phase);
    	}
    	return result;
    }

	
	/**
	 * Checks phases 1, 2 and 3 in turn with READ_DELAY sleeps between them; once a phase fails,
	 * later phases are skipped but the sleeps still run.
	 */
	public int rightOperatingThreePhaseVoltage () {
    	int result=NO_FAULT;
    	double vl1=0.0;
    	result=rightOperatingPhaseVoltage(1);
    	try {
    		 Thread.sleep(READ_DELAY);
    	} catch (Exception e)
    	{Logger.writeln("exception delay sleep");
    	}
    	if (result==NO_FAULT) result=rightOperatingPhaseVoltage(2);
    	try {
   		 		Thread.sleep(READ_DELAY);
    	} catch (Exception e)
    	{Logger.writeln("exception delay sleep");
    	}
    	if (result==NO_FAULT) result=rightOperatingPhaseVoltage(3);
  	
    	return result;
    }

	@Override
	public double getMeterValue(String name) throws Exception {
		double result=0;
		// A name not listed leaves result at 0, which is returned without error while reading is
		// enabled.
		switch (name) {
			case "chargerCurrentA": result = iaRead; break;
			case "chargerCurrentB": result = ibRead; break;
			case "chargerCurrentC": result = icRead; break;
			case "chargerVoltageA": result = vaRead; break;
			case "chargerVoltageB": result = vbRead; break;
			case "chargerVoltageC": result = vcRead; break;
			case "chargerEnergy": result = eRead; break;
			case "chargerTotalPowerFactor": result = pfRead; break;
		}
		
		// Disabled reading forces the marker so the check below always throws.
		if (!enableRead) result = -100000.0;
		
		// Compares against -99999.0 instead of testing equality with the exact marker value.
		if (result< -99999.0) {
			throw new Exception();
		}
		return result;
	}
	
	/**
	 * Polls energy, voltages A to C, currents A to C and total power factor in that order,
	 * sleeping READ_DELAY after each; energy adds its own 240 ms and, with vCheck, most reads add
	 * a three-phase voltage check.
	 */
	public void readMeterValues() {
		double tmp = 0.0;
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else  tmp=getEnergy();
			 // The old cached value moves to LastValid before the new one is stored; on an
			 // exception neither assignment runs.
			 eReadLastValid=eRead;eRead=tmp;
		 } catch (Exception e)
		 {eRead=-100000.0;
		 }
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getVoltage(1);
			 vaReadLastValid=vaRead;vaRead=tmp;
		 } catch (Exception e)
		 {vaRead=-100000.0;
		 
		 }
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getVoltage(2);
			 vbReadLastValid=vbRead;vbRead=tmp;
		 } catch (Exception e)
		 {vbRead=-100000.0;
		 }
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getVoltage(3);
			 vcReadLastValid=vcRead;vcRead=tmp;
		 } catch (Exception e) 
		 {vcRead=-100000.0;}
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getCurrent(1);
			 iaReadLastValid=iaRead;iaRead=tmp;
		 } catch (Exception e)
		 {iaRead=-100000.0;}
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getCurrent(2);
			 ibReadLastValid=ibRead;ibRead=tmp;
		 } catch (Exception e)
		 {ibRead=-100000.0;}
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try{
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getCurrent(3);
			 icReadLastValid=icRead;icRead=tmp;
		 } catch (Exception e)
		 {icRead=-100000.0;}
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
		 try {
			 if (!enableRead) {
				 tmp=-100000.0;
			 } else tmp=getPowerFactor(0);
			 // Only the total power factor (phase 0) is polled; per-phase power factors are read
			 // only through direct getPowerFactor calls.
			 pfReadLastValid=pfRead;pfRead=tmp;
		 } catch (Exception e)
		 {pfRead=-100000.0;}
		 try {
			 Thread.sleep(READ_DELAY);
		 } catch (Exception e)
		 {Logger.writeln("exception delay sleep"); }
	}
}
