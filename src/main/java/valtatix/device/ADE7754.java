/*
 * Reads a three-phase metering chip over SPI and turns its raw RMS registers into scaled voltages
 * and currents, while a timer started in the constructor adds the chip's energy register into a
 * running total every 2000 ms. Register access goes through read and write, which are synchronized
 * so timer and caller transfers never overlap; read sizes each transfer from the length table.
 * getMeterValue maps names to these readings, and the energy total is guarded by a read-write lock
 * shared by the timer, getEnergy and setOffset.
 */
package valtatix.device;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valtatix.platform.adapter.SPI;

public class ADE7754 extends PowerMeter {
	final static int FULL_SCALE_V = 1848772;	
	final static int FULL_SCALE_I = 1898124;
    
	final static byte AENERGY = (byte)0x01;
	final static byte RAENERGY = (byte)0x02;
	final static byte LAENERGY = (byte)0x03;
	final static byte AIrms = (byte)0x29;
	final static byte BIrms = (byte)0x2A;
	final static byte CIrms = (byte)0x2B;
	final static byte AVrms = (byte)0x2C;
	final static byte BVrms = (byte)0x2D;
	final static byte CVrms = (byte)0x2E;
	final static byte AIrmsOS = (byte)0x2F;
	final static byte BIrmsOS = (byte)0x30;
	final static byte CIrmsOS = (byte)0x31;
	final static byte AVrmsOS = (byte)0x32;
	final static byte BVrmsOS = (byte)0x33;
	final static byte CVrmsOS = (byte)0x34;

	/**
	 * Byte count of each register, indexed by address; read allocates that many reply bytes plus
	 * one for the address.
	 */
	final static private int[] length = {
		/*0*/0,
		/*1, 2 ,3 , 4 , 5 , 6 , 7 , 8 */
		 3,  3,  3,  3,  3,  3, 2,  1,
		/*9, 10, 11, 12, 13, 14, 15, 16*/
		 3,  1 , 1 , 1 , 1 , 1 , 2 , 2,
		/*17,18 ,19 ,20 ,21 ,22 ,23 ,24*/
		 2 , 2 , 2 , 1 , 1 , 1 , 1 , 1,
		/*25,26 ,27 ,28 ,29 ,30 ,31 ,32*/
		 2 , 2 , 2 , 2 , 2 , 2 , 1 , 1,
		/*33,34 ,35 ,36 ,37 ,38 ,39 , 40*/
		 1,   2,  2,  2,  2,  2,  1 , 1,
		/*41,42 ,43 ,44 ,45 ,46 ,47 ,48*/
		 3,  3 ,  3,  3,  3,  3,  2,  2,
		/*49,50 ,51 ,52 ,53 ,54 ,55 ,56*/
		 2,  2 ,  2,  2,  2,  2,  2,  2,
		/*57,58 ,59 ,60 ,61 ,62 ,63*/
		 2,  2 ,  0,  0,  0,  1,  1
	};

	private double kv = 2.0990764063811923e-07;
	private double ki = 7.448068343475119e-06;
	private double ke = 3.913894324853229e-08;
	private double sc, sv;
	
	private SPI spi;
	private Thermometer thermometer;
	private double ratioV, ratioI, energy, Ia, Ib, Ic, Va, Vb, Vc;
	
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * The current scaling factor set at the end of each timer pass is used by the next pass, so
	 * the first pass uses the initial 1.
	 */
	public ADE7754(SPI spi, final Thermometer thermometer, final double ratioV, final double ratioI, double initial) {
		this.spi = spi;
		this.thermometer = thermometer;
		this.sc = 1;
		this.sv = 1;
		this.ratioV = ratioV;
		this.ratioI = ratioI;
		this.energy = initial;
		
		read(RAENERGY);	// clear energy register
		
		Timer timerE = new Timer();
		timerE.schedule(
			new TimerTask() {
				@Override
				public void run() {
					try{
						int e = read(RAENERGY);
						lock.writeLock().lock();
						energy += e*(ratioV)*(ratioI)*ke*sc*sv;
						// Rolls over: 9,999,999,999.5 plus 1 becomes 0.5.
						if(energy >= 1e10)energy-=1e10;					
					}finally{
						lock.writeLock().unlock();;
					}
					setCurrentScalingFactor(1/WCS1700.getSensitivity(thermometer.getTemperature()));
				}
			}
		, 0, 2000);
	}
	
	public void calibrate() {
		int v;
		for(int i=0; i<3; i++)  {
			byte[] data = new byte[2];
			data[0] = 0;
			data[1] = 0;
			// Clears the offset before sampling so the averaged reading is uncorrected.
			write((byte)(AVrmsOS+i), data);
			v = 0;
			for(int j=0; j<10; j++)
				v += read((byte)(AVrms+i));
			// Example: an average of 6400 becomes 100 after the division by 64, then -100, written
			// big-endian as 0xFF, 0x9C.
			v /= 10;
			v /= 64;
			v *= -1;
		
			data[0] = (byte)(v>>8);
			data[1] = (byte)(v&0x0ff);
			write((byte)(AVrmsOS+i), data);
			
			data[0] = 0;
			data[1] = 0;
			write((byte)(AIrmsOS+i), data);
			v = 0;
			for(int j=0; j<10; j++)
				v += read((byte)(AIrms+i));
			v /= 10;
			v *= v;
			// Example: an average of 1024 squares to 1048576 and divides to -32.
			v /= -32768;
		
			data[0] = (byte)(v>>8);
			data[1] = (byte)(v&0x0ff);
			write((byte)(AIrmsOS+i), data);
		}
	}

	public double getCurrent(int phase) {
		double current = 0;
		// Phase 1 reads the B registers and phase 2 the A registers; any other phase leaves 0.
		if(phase==1) current = read(BIrms);
		else if(phase==2) current = read(AIrms);
		else if(phase==3) current = read(CIrms);
		current *= ratioI*ki*sc;
		return current;
	}

	public double getVoltage(int phase) {
		double ans = 0;
		if(phase==1) ans = read(BVrms);
		else if(phase==2) ans = read(AVrms);
		else if(phase==3) ans = read(CVrms);
		ans *= ratioV*kv*sv;
		
		return ans;
	}
	
	public double getEnergy() {
		try{
			lock.readLock().lock();
			return energy;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	@Override
	public void setOffset(double offset) {
		try{
			lock.writeLock().lock();
			energy = offset;
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * If spi.write throws, b stays the zeroed request and the result is 0. A negative first reply
	 * byte seeds -1 so the shifts sign-extend: 0xFF, 0xFE gives -2.
	 */
	private synchronized int read(final byte addr){
		byte[] b = new byte[length[addr]+1];
		try {
			b[0]=addr;
			b = spi.write(b);
		} catch (IOException e) {} 
		int value = 0;
		if(b[1]<0) value=-1;
		for(int i=1; i < b.length;i++){
			value <<= 8;		
			value |= b[i]&0xff;
		}
		return value;
	}

	private synchronized void write(byte addr, final byte[] data){
		byte[] b = new byte[data.length+1];			
		// The address goes out with its top bit set; read sends it unchanged.
		b[0] = (byte)(addr|0x80);
		for(int i=0; i < data.length;i++){
			b[i+1]=data[i];
		}
		try {
			b = spi.write(b);
		} catch (IOException e) {} 
	}

	@Override
	public void setCurrentScalingFactor(double sc) {
		this.sc = sc;
	}

	@Override
	public void setVoltageScalingFactor(double sv) {
		this.sv = sv;
	}

	@Override
	public double getPowerFactor(int phase) {
		return 0.0;
	}

	@Override
	public void setEnableRead(boolean in) {
	}

	@Override
	public boolean getEnableRead() {
		return true;
	}

	@Override
	public double getMeterValue(String name) throws Exception {
		double result = 0;
		switch(name){
		case "chargerCurrentA": 
			result = getCurrent(1);
			break;
		case "chargerCurrentB": 
			result = getCurrent(2);
			break;
		case "chargerCurrentC": 
			result = getCurrent(3);
			break;
		case "chargerVoltageA": 
			result = getVoltage(1);
			break;
		case "chargerVoltageB": 
			result = getVoltage(2);
			break;
		case "chargerVoltageC": 
			result = getVoltage(3);
			break;
		case "chargerEnergy":  
			result = getEnergy();
			break;
		case "chargerTotalPowerFactor":
			result = getPowerFactor(0);
			break;
		}
		return result;
	}
}
