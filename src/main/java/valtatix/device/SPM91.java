/*
 * Reads voltage, current, energy and power factor from a single-phase meter over Modbus.
 * modbusRead builds function 0x03 requests, and each getter decodes the returned bytes into a raw
 * count, then multiplies it by that register's scaler. When vCheck is set, a getter first checks
 * through rightOperatingVoltage that line voltage lies between 184 and 275. The five-argument
 * constructor starts a scheduled task that, while the static enableRead flag is true, calls
 * readMeterValues to refresh volatile cached readings. getMeterValue serves those cached readings
 * and turns the -100000 "no valid reading" sentinel into an exception.
 */
package valtatix.device;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import valtatix.comm.Modbus;
import valtatix.platform.adapter.SerialAdapter;
import valtatix.util.Logger;

public class SPM91 extends PowerMeter{
	private Modbus comm;
	/**
	 * Slave address sent as the first request byte; only its low 8 bits are used.
	 */
	private int id;		
	
	
	/**
	 * Scaler is set by the constructor: 10, or 100 in the three-argument constructor for any
	 * version other than "Ver_1_0".
	 */
	private Modbus.Register TotalActiveEnergy;
	private double offset;
	
	/**
	 * Voltage and power factor are decoded as one 16-bit word and current as two words; getScaler
	 * converts the raw count, e.g. 0.01 per voltage count.
	 */
	private Modbus.Register Va = new Modbus.Register(0x0002, 1, 0.01);
	private Modbus.Register Ia = new Modbus.Register(0x0003, 2, 0.001);
	private Modbus.Register PowerFactor = new Modbus.Register(0x000C, 1, 0.001);

	// last raw values read from the meter
	private double va = 0.0;
	private double ia = 0.0;
	private double e = 0.0;
	private double pf = 0.0;
	private String version;

	// Min and Max meter acceptable operating voltages
	private static final double MIN_OPERATING_V = 184;
	private static final double MAX_OPERATING_V = 275;
	private static final int NO_FAULT = 0;
	private static final int FAULT_OVERVOLTAGE = 1;
	private static final int FAULT_UNDERVOLTAGE = 2;
	private static final int FAULT_READERROR = 3;
	public static final boolean VOLTAGE_CHECK_ENABLED = true;
	public static final boolean VOLTAGE_CHECK_DISABLED = false;
	public static final boolean RETRIAL_ONE_ON_ERROR = true;
	public static final boolean NO_RETRIAL_ON_ERROR = false;

	// Variabili utilizzate per controllare se effettuare o meno verifiche sul
	// valore di tensione prima di leggere energia e correnti
	private boolean vCheck = false;
	// Variabile utilizzata per controllare se ripetere o meno la lettura in
	// seguito ad un primo tentativo fallito per voltaggio out of range
	private boolean retrial = false;

	// valore utilizzato come attesa tra le letture
	private static final int READ_DELAY = 120;
	// valore utilizzato per verificare la consistenza dei valori di energia
	// letti in successione
	private static final double THRESHOLD_ENERGY_DELTA = 110;
	
	
	/**
	 * Static, so this flag is shared by every SPM91 instance; each keeps its own cached readings
	 * below.
	 */
	private static volatile boolean enableRead=false;

	/**
	 * Only the scheduler thread touches this counter.
	 */
	private int cntRead; //to restrict the debug log frequence


	/**
	 * Voltage checks stay off and no background reading is started; callers must poll the getters
	 * themselves.
	 */
	public SPM91(SerialAdapter serial, int id) {
		this.vCheck = false;
		this.id = id;
		this.TotalActiveEnergy = new Modbus.Register(0x0000, 2, 10);
		offset = 0;
		comm = new Modbus(serial);
	}

	// Starts a periodic background read of the meter values
	public SPM91(SerialAdapter serial, int id, boolean vCheckIn, final int delay, final int period) {
		
		if (vCheckIn) {
			this.vCheck = vCheckIn;
		}
		this.vCheck = vCheckIn;
		this.id = id;
		this.TotalActiveEnergy = new Modbus.Register(0x0000, 2, 10);
		offset = 0;
		comm = new Modbus(serial);
		
		// enableRead is static, so this turns reading off for every instance until
		// setEnableRead(true) is called.
		enableRead=false;
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();	
		 // A single-threaded executor never overlaps runs; a run longer than period only delays
		 // the next one.
		 scheduler.scheduleAtFixedRate( new Runnable() {
			  
			    @Override
			    public void run() {
			   
			    	if(enableRead){
			    		
			    		try {
							
							
			    			readMeterValues( );
			    			cntRead++;
			    			// The counter reaches 11 before resetting, so the message is logged
			    			// once per 11 runs.
			    			if(cntRead>10){
			    				cntRead=0;
			    				Logger.writeln("Read meter enabled");
			    			}
			    			
			    		} catch (Exception e) {
			    			e.printStackTrace();
			    		}
			    	}	
			  }
			}, delay, period, TimeUnit.MILLISECONDS);
	}

	/**
	 * vCheck keeps its default false here and no background task is started.
	 */
	public SPM91(SerialAdapter serial, int id, String ver) {
		this.id = id;
		this.version = ver;
		if (ver.equals("Ver_1_0")){
			this.TotalActiveEnergy = new Modbus.Register(0x0000, 2, 10);
		}
		else{
			this.TotalActiveEnergy = new Modbus.Register(0x0000, 2, 100);
		}
		offset = 0;
		comm = new Modbus(serial);
	}

	@Override
	public void calibrate() {
	}

	// metodo per attivare e disattivare la lettura dei parametri da parte del
	// meter
	@Override
	public void setEnableRead(boolean in) {	
		// Stored sentinels mean that after re-enabling, stale values are not served until
		// readMeterValues writes fresh ones.
		if (in == false){
			eRead = -100000;
			vRead = -100000;
			iRead = -100000;
			pfRead = -100000;
		}
		enableRead = in;

	}
	
	@Override
	public boolean getEnableRead(){
		return enableRead;
	}

	@Override
	public double getCurrent(int phase) throws Exception {
	
		int checkResult = NO_FAULT;
		double result = ia * Ia.getScaler();
		if (vCheck) {
			checkResult = rightOperatingVoltage();
			if (checkResult != NO_FAULT) {
				throw new Exception();
			}
			// Waits a short time before reading and returning the last values
			try {
				// The pause separates the voltage-check request from the current request on the
				// shared serial line.
				Thread.sleep(READ_DELAY);
			} catch (Exception e) {
				Logger.writeln("exception delay sleep");
			}
			byte[] b = null;
			b = modbusRead(Ia);
			// Data starts at index 3, after the address, function and byte-count bytes; the second
			// word is the high half, e.g. bytes 00 10 00 01 give 65536+16 = 65552, i.e. 65.552
			// with scaler 0.001.
			ia = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			result = ia * Ia.getScaler();
			
		} else {
			byte[] b = null;
			b = modbusRead(Ia);
			ia = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			result = ia * Ia.getScaler();
		}
		
		return result;
	}

	@Override
	public double getVoltage(int phase) throws Exception {
		// Snapshot of the previous raw value so an out-of-range reading can be undone before
		// throwing.
		double vaLast = va;

		double resultLast = va * Va.getScaler();
		double result = va * Va.getScaler();

		int checkResult = 0;

		if (vCheck) { // perform checks on voltage before reading values
			try {

				byte[] b = null;
				b = modbusRead(Va);
				va = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
				result = va * Va.getScaler();
			} catch (Exception e) {
				checkResult = FAULT_READERROR;
				throw new Exception();
			}
			// Example: raw 0x5A3C = 23100 times 0.01 gives 231.0, inside 184..275, so it is
			// returned.
			if (result < MIN_OPERATING_V) {
				// UNDER VOLTAGE ERROR - restore previous values
				Logger.writeln(
						"AC Under Voltage! Use last result " + result + " " + resultLast);
				va = vaLast;
				result = resultLast;
				throw new Exception();
			} else if (result > MAX_OPERATING_V) {
				// OVER VOLTAGE ERROR
				Logger.writeln(
						"AC Over Voltage! Use last result  " + result + " " + resultLast);
				va = vaLast;
				result = resultLast;
				throw new Exception();
			}
		} else { // no checks on values coming from the meter
			byte[] b = null;
			b = modbusRead(Va);
			va = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
			result = va * Va.getScaler();
		}
		return result;
	}

	/**
	 * Does the same read and decoding as the unchecked branch of getVoltage, whatever vCheck is
	 * set to.
	 */
	public double getVoltageWithoutCheck(int phase) throws Exception {
		double vaLast = va;
		double resultLast = va * Va.getScaler();
		double result = va * Va.getScaler();
		byte[] b = null;
		b = modbusRead(Va);
		va = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
		result = va * Va.getScaler();
		return result;
	}

	@Override
	public double getEnergy() throws Exception {

		int checkResult = 0;
		double result = e * TotalActiveEnergy.getScaler();
		double resultTest = 0;
		
		
		if (vCheck) {
			checkResult = rightOperatingVoltage();
			if (checkResult != NO_FAULT) {
				throw new Exception();
			}
			// Waits a short time before reading energies in succession for
			// consistency check
			try {
				Thread.sleep(READ_DELAY);
			} catch (Exception e) {
				Logger.writeln("exception delay sleep");
			}

			// first read
			byte[] b = null;
			
			// The field e is overwritten by each read, so it holds the second reading even if the
			// comparison below throws.
			b = modbusRead(TotalActiveEnergy);

			e = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			resultTest = e * TotalActiveEnergy.getScaler();

			// then re-read and compare with the previous one to detect
			// meter malfunction.
			// If checks are passed the value is used as final result
			try {
				Thread.sleep(2 * READ_DELAY);
			} catch (Exception e) {
				Logger.writeln("exception delay sleep");
			}

			b = null;
			b = modbusRead(TotalActiveEnergy);
			e = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			result = e * TotalActiveEnergy.getScaler();
			
				// Example with scaler 10: raw 5000 then 5012 gives 50000 and 50120; the difference
				// of 120 exceeds 110, so the reading is rejected.
				if ((Math.abs(resultTest-result)) > THRESHOLD_ENERGY_DELTA){
					Logger.writeln("Successive Energy values check fail " + resultTest + " " + result);
					throw new Exception();
				}
		
		} else {
			// Without vCheck the double read and comparison still run, only the voltage pre-check
			// and the first wait are skipped.
			byte[] b = null;
			b = modbusRead(TotalActiveEnergy);

			e = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			resultTest = e * TotalActiveEnergy.getScaler();
			try {
				Thread.sleep(2 * READ_DELAY);
			} catch (Exception e) {
				Logger.writeln("exception delay sleep");
			}

			

			b = null;
			b = modbusRead(TotalActiveEnergy);
			e = ((b[6] & 0xff) + ((b[5] & 0xff) << 8) << 16) + (b[4] & 0xff) + ((b[3] & 0xff) << 8);
			result = e * TotalActiveEnergy.getScaler();
			
			if ((Math.abs(resultTest-result)) > THRESHOLD_ENERGY_DELTA){
				Logger.writeln("Successive Energy values check fail " + resultTest + " " + result);
				throw new Exception();
			}
		}
		return result;
	}

	@Override
	public void setOffset(double offset) {
		this.offset = offset;
	}

	/**
	 * Request layout: slave id, function 0x03, then register address and register count, each as
	 * big-endian 16 bits.
	 */
	private byte[] modbusRead(Modbus.Register r) throws Exception {
		byte b[] = new byte[6];
		b[0] = (byte) id;
		b[1] = 0x03;
		b[2] = (byte) (r.getAddr() >> 8);
		b[3] = (byte) (r.getAddr() & 0xff);
		b[4] = (byte) (r.getSize() >> 8);
		b[5] = (byte) (r.getSize() & 0xff);
		return comm.read(b);
	}

	@Override
	public void setCurrentScalingFactor(double sv) {
	}

	@Override
	public void setVoltageScalingFactor(double sv) {
	}

	// The phase is ignored; a single power factor is returned
	@Override
	public double getPowerFactor(int phase) throws Exception {
		int checkResult = 0;
		double pfLast = pf;
		double result = pf * PowerFactor.getScaler();
		if (vCheck) {
			checkResult = rightOperatingVoltage();
			if (checkResult != NO_FAULT) {
				throw new Exception();
			}
			// Waits a short time before reading and returning the last values
			try {
				Thread.sleep(READ_DELAY);
			} catch (Exception e) {
				Logger.writeln("exception delay sleep");
			}
			byte[] b = null;
			b = modbusRead(PowerFactor);
			pf = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
			result = pf * PowerFactor.getScaler();
		} else {
			byte[] b = null;
			b = modbusRead(PowerFactor);
			pf = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
			result = pf * PowerFactor.getScaler();
		}

		// Example: raw 950 times 0.001 gives 0.95 and passes; any raw count above 1000 exceeds 1
		// and is rejected with pf restored.
		if ((result < 0) || (result > 1)) { 			
			pf = pfLast;
			Logger.writeln("Abnormal power factor  " + result);
			throw new Exception();
		}
		return result;

	}

	/**
	 * Reports a code instead of throwing: 0 in range, 2 under, 1 over, 3 if the read fails; it
	 * also updates va as a side effect.
	 */
	public int rightOperatingVoltage() {
		int result = NO_FAULT;
		double vl1 = 0;

		try {
			byte[] b = null;

			b = modbusRead(Va);
			va = ((b[4] & 0xff) + ((b[3] & 0xff) << 8));
			vl1 = va * Va.getScaler();

			if (vl1 < MIN_OPERATING_V) {
				// UNDER VOLTAGE ERROR
				result = FAULT_UNDERVOLTAGE;
			} else if (vl1 > MAX_OPERATING_V) {
				// OVER VOLTAGE ERROR
				result = FAULT_OVERVOLTAGE;
			}
			// ELSE NO_FAULT
		} catch (Exception e) {
			result = FAULT_READERROR;
		}
		return result;
	}

	/**
	 * Written by the scheduler thread and read by getMeterValue callers; they start at 0.0, so an
	 * enabled meter returns 0 before its first cycle completes.
	 */
	private volatile double eRead, vRead, iRead, pfRead;
	/**
	 * Each holds the value that the matching field had just before its last successful update; a
	 * failed read leaves it unchanged.
	 */
	private volatile double eReadLastValid, vReadLastValid, iReadLastValid, pfReadLastValid;


	@Override
	public double getMeterValue(String s) throws Exception {
		double result = 0;

		// The phase letter is ignored, so all three current or voltage keys return the same
		// reading; an unrecognised key leaves 0.
		switch (s) {
		case "chargerCurrentC":
			result = iRead;
			break;
		case "chargerCurrentB":
			result = iRead;
			break;
		case "chargerCurrentA":
			result = iRead;
			break;
		case "chargerVoltageC":
			result = vRead;
			break;
		case "chargerVoltageB":
			result = vRead;
			break;
		case "chargerVoltageA":
			result = vRead;
			break;
		case "chargerEnergy":
			result = eRead;
			break;
		case "chargerTotalPowerFactor":
			result = pfRead;
			break;
		}
		// While reading is disabled, every key ends up throwing below.
		if(!enableRead ){
			result=-100000;
		}

		if (result < -99999)
			throw new Exception();

		return result;
	}
	


	
	/**
	 * Readings are taken in a fixed order: energy, voltage, current and then power factor, with a
	 * READ_DELAY pause after each one. A failure only sets that one reading to -100000, and the
	 * method moves on to the next. If enableRead turns false during a cycle, every step after that
	 * point stores the sentinel.
	 */
	public void	readMeterValues(  ){
		double tmp = 0;	
		
		try {
			if(!enableRead ){
				tmp=-100000;
			}else{	
				tmp = getEnergy();
			}
			// Copied before eRead is overwritten; when getEnergy throws, this line is skipped and
			// only eRead takes the sentinel.
			eReadLastValid = eRead;
			eRead = tmp;	
		} catch (Exception e) {
			eRead = -100000;
		}
	
		try {
			Thread.sleep(READ_DELAY);
		} catch (Exception e) { Logger.writeln("exception delay sleep"); }
		try {
			if(!enableRead ){
				tmp=-100000;
			}else{	
				tmp = getVoltage(1);
			}
			vReadLastValid = vRead;
			vRead = tmp;		
		} catch (Exception e) {
			vRead = -100000;
		}	
		try {
			Thread.sleep(READ_DELAY);
		} catch (Exception e) { Logger.writeln("exception delay sleep"); }
		
		try {
			if(!enableRead ){
				tmp=-100000;
			}else{	
				tmp = getCurrent(1);
			}
			iReadLastValid = iRead;
			iRead = tmp;
		} catch (Exception e) {
			iRead = -100000;
		}
		try {
			Thread.sleep(READ_DELAY);
		} catch (Exception e) { Logger.writeln("exception delay sleep"); }
		try {
			if(!enableRead ){
				tmp=-100000;
			}else{	
				tmp = getPowerFactor(0);
			}
			pfReadLastValid = pfRead;
			pfRead = tmp;
		} catch (Exception e) {
			pfRead = -100000;
		}
		
		
	
		
		try {
			Thread.sleep(READ_DELAY);
		} catch (Exception e) { Logger.writeln("exception delay sleep"); }
	

	}

	
}
