/*
 * Drives a power-metering chip over SPI and publishes its readings. Reads and writes go through
 * synchronized frame builders: a command byte, two address bytes, then data, with reads decoded
 * big-endian and sign-extended. RMS readings are scaled by ratio, constant and scale factor into
 * volts and amps. The full constructor starts a 2 s timer that adds phase energy into a
 * lock-guarded total and refreshes the current factor from the thermometer. initialization resets
 * and configures the chip, and the IRQ1 handlers read STATUS1, report a phase A zero-crossing
 * timeout to PowerCheckListeners and then clear the flags.
 */
package valtatix.device;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

import valtatix.platform.adapter.GPIO;
import valtatix.platform.adapter.SPI;
import valtatix.util.Logger;
import valtatix.util.PowerCheckListener;

public class ADE7854A {
	
	// Device type name
	static final String 		meterType = "ADE7854A";
	
	// full scale bit count
	static final int FULL_SCALE_V = 1848772;
	static final int FULL_SCALE_I = 1898124;
	// ===== Power Switch Control Table =====
	 public static final int PSMODE0 = 0x0001;
	 
	// ===== Current Mode Control Table =====
	 private int 				MC = PSMODE0;
	
	private static HashMap<byte[],Integer> 
							regLength = new HashMap<byte[],Integer>();
	// scale factors from raw register counts
	private double			kv = 2.0990764063811923E-7;
	/**
	 * Multiplied into current readings with ratioI and sc, so raw 100000 with both at 1 gives
	 * about 0.7448.
	 */
	private double			ki = 7.448068343475119E-6;
	private double			ke = 3.913894324853229E-8;
	/**
	 * sc and sv belong to this instance. Every constructor and calibrate reset both to 1.0, which
	 * discards factors set before.
	 */
	private double 			sc;
	private double 			sv;
	/**
	 * Carries every register read and write, through the synchronized read and write helpers.
	 */
	private SPI 			spi;
	private GPIO			irq0;
	private GPIO			irq1;
	/**
	 * Pulsed by reset, which initialization calls first, so the instance must have been built with
	 * a reset line.
	 */
	private GPIO			rst;
	/**
	 * Dereferenced by setPSMode.
	 */
	private GPIO			pm1;
	/**
	 * Read only by the energy timer, to derive the current scale factor from temperature.
	 */
	private Thermometer		thermometer;
	private double			ratioV;
	private double			ratioI;
	/**
	 * Running energy total, guarded by lock: the timer and setOffset write it, and getEnergy reads
	 * it.
	 */
	private double			energy;
	private double			Ia;
	private double			Ib;
	private double			Ic;
	private double			Va;
	private double			Vb;
	private double			Vc;
	/**
	 * Guards only energy; sc, sv and the ratios are read and written without it.
	 */
	private final ReadWriteLock 	lock = new ReentrantReadWriteLock();
	/**
	 * Created only by the full constructor; the other constructors leave it null, so getMeter then
	 * returns null.
	 */
	private Meter 					meter;
	private EventListenerList 		listenerList;
	/**
	 * Supplies each register's byte length for read frames and the bit masks tested in STATUS1.
	 */
	private ADE7854AReg 			reg;
	/**
	 * Set only at the end of initialization and read by isInitialized.
	 */
	private boolean					initializationDone=false;

	/**
	 * Only this constructor starts the energy timer, which first runs immediately and then every
	 * 2000 ms on its own Timer thread.
	 */
	public ADE7854A(SPI spi, 
							GPIO irq0, 
							GPIO irq1, 
							GPIO rst, 
							Thermometer t, 
							double ratioV, 
							double ratioI, 
							double initial, 
							final int numOfPhase){
		this.spi = spi;
		this.thermometer = t;
		sc = 1.0;
		sv = 1.0;
		this.ratioV = ratioV;
		this.ratioI = ratioI;
		this.energy = initial;
		this.irq0 = irq0;
		this.irq1 = irq1;
		this.rst = rst;
		meter = new Meter();
		reg = new ADE7854AReg();
		listenerList = new EventListenerList();
		// Accumulate energy every 2 s
		new Timer().schedule(
	            new TimerTask() {
	                public void run() {
	                	int e;
	                	// A numOfPhase of 1 reads phase A alone; any other value sums phases A, B
	                	// and C.
	                	if(numOfPhase == 1){
		                	e = read(ADE7854AReg.AWATTHR);
	                	} else{
	                		e = read(ADE7854AReg.AWATTHR) + 
	                			read(ADE7854AReg.BWATTHR) + 
	                			read(ADE7854AReg.CWATTHR);
	                	}       
		                try{
		                	lock.writeLock().lock();
		                	// Raw counts are multiplied by both ratios, ke and the scale
		                	// factors. With ratios and factors at 1, e = 1000 adds 1000 ×
		                	// 3.913894324853229E-8 ≈ 3.914E-5.
		                	ADE7854A.this.energy += (double)e * ratioV * ratioI * ke * sc * sv;
		                	// Check overflow
		                	if(ADE7854A.this.energy >= 10000000000.0){
		                		// Wraps the total once per tick, so 9999999999.5 plus 1.0 becomes
		                		// 10000000000.5 and then 0.5.
		                		ADE7854A.this.energy -= 10000000000.0;
		                	}
		            	}finally{
		            		lock.writeLock().unlock();
		            	}
		            	// The new current factor is stored after this tick's energy has been
		            	// added, so it applies from the next tick.
		            	setCurrentScalingFactor(1.0/WCS1700.getSensitivity(thermometer.getTemperature()));
	                }   
	            },
	            0, 
	            2000
	    );
	}
	
	
	/**
	 * No meter or timer is created here.
	 */
	public ADE7854A(SPI spi) {
		this.spi = spi;
		this.thermometer = thermometer;
		sc = 1.0;
		sv = 1.0;
		this.ratioV = ratioV;
		this.ratioI = ratioI;
		reg = new ADE7854AReg();
		listenerList = new EventListenerList();
	}
	
	/**
	 * Sets up the SPI and GPIO lines without a meter or timer, leaving pm1 null.
	 */
	public ADE7854A(SPI spi, GPIO irq0, GPIO irq1, GPIO rstIn){

		this.spi = spi;
		this.thermometer = thermometer;
		sc = 1.0;
		sv = 1.0;
		this.ratioV = ratioV;
		this.ratioI = ratioI;
		this.irq0 = irq0;
		this.irq1 = irq1;
		this.rst = rstIn;
		reg = new ADE7854AReg();
		listenerList = new EventListenerList();
	}

	/**
	 * No meter or timer is created here. pm1 is set only by this constructor.
	 */
	public ADE7854A(SPI spi, GPIO irq0, GPIO irq1, GPIO rstIn, GPIO pm1In) {
		this.spi = spi;
		this.thermometer = thermometer;
		sc = 1.0;
		sv = 1.0;
		this.ratioV = ratioV;
		this.ratioI = ratioI;
		this.irq0 = irq0;
		this.irq1 = irq1;
		this.rst = rstIn;
		this.pm1 = pm1In;
		reg = new ADE7854AReg();
		listenerList = new EventListenerList();
	}

	private String getMeterType(){
		return meterType;
	}

	/**
	 * Unlike Meter.calibrate, this also resets both ratios, so readings become raw count × k. With
	 * the full constructor, the next timer tick replaces sc with the temperature-derived factor
	 * again.
	 */
	public void calibrate() {
		sc = 1.0;
		sv = 1.0;
		ratioV = 1.0;
		ratioI = 1.0;
	}
	
	// Reset the chip, wait for the power-up sequence, then configure the registers and start
	public void initialization(){ 
		int cnt =0;
		int cnt2 = 0;
		try {
			// Short pauses before and after the reset pulse.
			Thread.sleep(1);
		} catch (Exception e) {
		}
		reset();
		try {
			Thread.sleep(1);
		} catch (Exception e) {
		}
		
		// wait while IRQ1 stays high, giving up after two rounds of about 1 s
		while(irq1.isHigh()&&(cnt2<2))
		{
			try {
				// cnt counts 10 ms sleeps and restarts after passing 100, so each round takes 101
				// sleeps, about 1.01 s, and cnt2 ends the wait after two rounds.
				cnt++;
				Thread.sleep(10);
				if(cnt>100)
				{  
					Logger.writeln("IRQ1 is still high: ADE7854A power-up sequency not completed");
					cnt=0; cnt2++;
				}
				
			} catch (Exception e) {
			}
		}
		
		try {
			// Gives the chip a further 100 ms after the wait before any register write.
			Thread.sleep(100); 
		} catch (Exception e) {
		}
		
		// These loops are empty counting loops and add no sleep between the writes.
		int delayA=0;
		// write sends as many data bytes as the array holds, so the buffer chosen sets how many
		// bytes each register gets.
		byte[] data1Byte = new byte[1];
		byte[] data2Byte = new byte[2];
		byte[] data3Byte = new byte[3];
		byte[] data4Byte = new byte[4];
		data2Byte[0] = 0x00;
		data2Byte[1] = 0x00;
		
		// GAIN is written repeatedly
		data1Byte[0] = 0X00;
		write(ADE7854AReg.GAIN, data1Byte);
		for(delayA=0;delayA<10;delayA++) {}
		write(ADE7854AReg.GAIN, data1Byte);
		for(delayA=0;delayA<10;delayA++) {}
		write(ADE7854AReg.GAIN, data1Byte);
		for(delayA=0;delayA<10;delayA++) {}
		write(ADE7854AReg.CONFIG2, data1Byte);
		for(delayA=0;delayA<10;delayA++) {}
		for(delayA=0;delayA<10;delayA++) {}
		data4Byte[0] = 0x00;
		data4Byte[1] = 0x20;
		data4Byte[2] = (byte) 0x80;
		data4Byte[3] = 0x00;
		byte[] statusAddr= ADE7854AReg.STATUS1;
		// isRegBitSet issues its own SPI read of STATUS1.
		if (isRegBitSet(statusAddr, reg.getBit().RSTDONE))
			Logger.writeln("RSTDONE is set");
		else
		    Logger.writeln("RSTDONE is clear");
		
		int readback0 = read(ADE7854AReg.STATUS1);
		Logger.writeln("IRQ STATUS1 readback after power up and before clear flags "+readback0);
		// clear all flags in STATUS1
		data4Byte[0] = (byte) 0xFF;
		data4Byte[1] = (byte) 0xFF;
		data4Byte[2] = (byte) 0xFF;
		data4Byte[3] = (byte) 0xFF;
		write(ADE7854AReg.STATUS1, data4Byte);
		 
		
		readback0 = read(ADE7854AReg.STATUS1);
		Logger.writeln("IRQ STATUS1 readback after power up and clear flags "+readback0);
		if (isRegBitSet(ADE7854AReg.STATUS1, reg.getBit().RSTDONE))
			Logger.writeln("check 2: RSTDONE is set");
		else
		    Logger.writeln("check 2: RSTDONE is clear");
		
		// WTHR1, WTHR0 and VATHR0 thresholds
		data4Byte[0] = 0x00;
		data4Byte[1] = 0x00;
		data4Byte[2] = (byte) 0xd8;
		data4Byte[3] = 0x19;
		// Bytes are printed as signed Java values, so (byte) 0xd8 shows as -40.
		Logger.writeln("WTHR1 : "+data4Byte[0]+" "+data4Byte[1]+" "+data4Byte[2]+" "+data4Byte[3]);
		write(ADE7854AReg.WTHR1, data4Byte);
		
		
		data4Byte[0] = 0x00;
		data4Byte[1] = 0x68;
		data4Byte[2] = (byte) 0xCA; 
		data4Byte[3] = 0x30;
		Logger.writeln("WTHR0 : "+data4Byte[0]+" "+data4Byte[1]+" "+data4Byte[2]+" "+data4Byte[3]);
		write(ADE7854AReg.WTHR0, data4Byte);
		
		
		// The same last three bytes as WTHR0, sent as a 3-byte value.
		data3Byte[0] = 0x68;
		data3Byte[1] = (byte) 0xCA;
		data3Byte[2] = 0x30;
		write(ADE7854AReg.VATHR0, data3Byte);

		// CF1DEN, CF2DEN, CF3DEN
		data2Byte[0] = 0x00;
		data2Byte[1] = 0x64;
		Logger.writeln("CF1DEN : "+data2Byte[0]+" "+data2Byte[1]);
		// One 2-byte buffer is written to all three CF denominator registers.
		write(ADE7854AReg.CF1DEN, data2Byte);
		write(ADE7854AReg.CF2DEN, data2Byte);
		write(ADE7854AReg.CF3DEN, data2Byte);
		data3Byte[0] = 0x00;
		data3Byte[1] = (byte) 0x90;
		data3Byte[2] = (byte) 0x18;
		Logger.writeln("VNOM : "+data3Byte[0]+" "+data3Byte[1]+" "+data3Byte[2]);
		write(ADE7854AReg.VNOM, data3Byte);

		data1Byte[0] = (byte) 0xAD;
		write(ADE7854AReg.RAMPROTECTION1, data1Byte);
		data1Byte[0] = (byte) 0x80;
		write(ADE7854AReg.RAMPROTECTION0, data1Byte);

		// Run command
		data2Byte[0] = 	0x00;
		data2Byte[1] =	0x01;
		write(ADE7854AReg.RUN, data2Byte);

		// Each read replaces readback0, so only the CVAHR value is kept, and it is not logged.
		readback0 = read(ADE7854AReg.AVAHR);
	    readback0 = read(ADE7854AReg.BVAHR);
	    readback0 = read(ADE7854AReg.CVAHR);
	    Logger.writeln("read AVAHR");
		
		data3Byte[0] = 0x00;
		data3Byte[1] = 0x00;
		data3Byte[2] = 0x00;
		
		write(ADE7854AReg.CFMODE, data3Byte);
		for(delayA=0;delayA<1;delayA++) { }
		
		// 0x0280 is 640; the same value is written again later in this method and in
		// irq1CheckStart.
		data2Byte[0] = 0x02;
		data2Byte[1] = (byte) 0x80;
		write(ADE7854AReg.ZXTOUT, data2Byte);
		
		for(delayA=0;delayA<1;delayA++) { }
		// Logged in decimal, so a value that was written correctly reads back as 640.
		int temp2 = read(ADE7854AReg.ZXTOUT);
		Logger.writeln("ZXTOUT values after write0 0x0280: "+temp2);
		
		int readback = 0;
		boolean test = true;
		byte[] value = new byte[5];
		int va = 0;
				
				data4Byte[0] = 0x03;
				data4Byte[1] = (byte) 0xA9;
				data4Byte[2] = (byte) 0x82;
				data4Byte[3] = 0x04;
				  
				
				
				data4Byte[0] = (byte) 0xFF;
				data4Byte[1] = (byte) 0xFF;
				data4Byte[2] = (byte) 0xFF;
				data4Byte[3] = (byte) 0xFF;
				write(ADE7854AReg.STATUS1, data4Byte);
				
				readback = read(ADE7854AReg.STATUS1);
				System.out.println ("ADE7854 STATUS1 value: " + readback);
				// Only the sleep throws InterruptedException, so on an interrupt the LCYCMODE read
				// is skipped and the error is logged.
				try {
					Thread.sleep(1);
					
					readback = read(ADE7854AReg.LCYCMODE);
					System.out.println ("ADE7854 LCYCLMODE s value: " + readback);
				  	Logger.writeln("ADE7854 LCYCLMODE s value: " + readback);
				} catch(InterruptedException e){
					Logger.writeln("ADE7854 LCYCLMODE value: error!!");
					System.out.println ("ADE7854 LCYCLMODE value: error!!");
				}
				// Set only when IRQ1 went low within the power-up wait, whatever RSTDONE showed.
				initializationDone = cnt2 < 2;
				test = false;
			
	    for(delayA=0;delayA<1;delayA++) { }
		data2Byte[0] = 0x02;
		data2Byte[1] = (byte) 0x80;
		write(ADE7854AReg.ZXTOUT, data2Byte);
		
		for(delayA=0;delayA<1;delayA++) { }
		int temp3 = read(ADE7854AReg.ZXTOUT);
		Logger.writeln("ZXTOUT values after write3 0x0280: "+temp3);
		
		data4Byte[0] = 0x00;
		data4Byte[1] = 0x00;
		data4Byte[2] = 0x00;
		data4Byte[3] = 0x08;// enable the phase A zero-crossing timeout interrupt in MASK1
		write(ADE7854AReg.MASK1, data4Byte);
		
		readback = read(ADE7854AReg.MASK1);
		Logger.writeln ("MASK1 after write value: " + readback);
	}
	
	
	
		/**
		 * Returns the chip-select line owned by the SPI adapter.
		 */
		public GPIO getCSN(){
			return spi.getCSN();
		}
		
		public GPIO getPM1(){
			return pm1;
		}
		
		public GPIO getIrq0(){
			return irq0;
		}
		
		public GPIO getIrq1(){
			return irq1;
		}
		
		// PSMODE0 drives PM1 low
			public void setPSMode(int mode){
				// Any other mode leaves PM1 unchanged.
				if (mode == PSMODE0){
					pm1.setState(0);
				}					
			}


	// pulse the reset line high, then low
	public void reset() {
		rst.setState(1);
		try {
			// Holds reset high for about 1 ms; an interrupt cuts this short without being
			// reported.
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}
		rst.setState(0);
	}
	
	/**
	 * A phase outside 1 to 3 leaves the raw value 0, so the result is 0.0. A negative raw reading,
	 * from a set top bit, gives a negative current.
	 */
	public double getCurrent(int phase){
		double current = 0;
		if (phase == 1)
			current = read(ADE7854AReg.AIRMS);
		else if (phase == 2)
			current = read(ADE7854AReg.BIRMS);
		else if (phase == 3)
			current = read(ADE7854AReg.CIRMS);		
		current = current*ratioI*ki*sc;
		return current;
	}
	
	/**
	 * Phases 1 to 3 select A to C; any other phase returns 0.0.
	 */
	public double getVoltage(int phase){
		double ans = 0;
		if (phase == 1)
			ans = read(ADE7854AReg.AVRMS);
		else if (phase == 2)
			ans = read(ADE7854AReg.BVRMS);
		else if (phase == 3)
			ans = read(ADE7854AReg.CVRMS);
		ans = ans*ratioV*kv*sv;
		return ans;
	}
	
	
	public int getLCYCMODE()
	{
		int boolean_result=0;
		boolean_result = read(ADE7854AReg.LCYCMODE);
		return boolean_result;
	}
	
	/**
	 * Decodes through read(addr, len), which presets all ones when the first data byte is
	 * negative.
	 */
	public int getCFMODE()
	{
		int boolean_result=0;
		boolean_result = read(ADE7854AReg.CFMODE,0);
		return boolean_result;
	}
	
	public double getEnergy(){
		try{
			lock.readLock().lock();
			return energy;
		}finally{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Replaces the running total. The next tick adds to it, and only a total at or above 1e10
	 * wraps.
	 */
	public void setOffset(double offset){
		try{
			lock.writeLock().lock();
			energy = offset;
		}finally{
			lock.writeLock().unlock();
		}
	}
	
	public Meter getMeter(){
		return meter;
	}

	
	/**
	 * The frame is a 0x01 read command, two address bytes and getRegLen zero bytes, and spi.write
	 * returns the received bytes in their place. If spi.write throws IOException, b keeps the zero
	 * bytes it was sent with, so the result is 0. addr needs two bytes, and the register length
	 * must be at least 1.
	 */
	private synchronized int read(byte[] addr){
		byte[] b = null;
		byte tmp = 0;
		int len = reg.getRegLen(addr);
		b = new byte[len + 3]; 
		
		try {
			// read command and register address
			b[0] = 0x01;
			b[1] = addr[0];
			b[2] = addr[1];
			if (spi.demuxCsPin())
				b = spi.write(b, true);
			else
				b = spi.write(b);
		} catch (IOException e) {

		}

		for (int pos = 0; pos < b.length; pos++)
		{
			Logger.writeln("Raw byte read: "+ pos + " "+b[pos]);
		}
		
		// A Java byte is signed, so the top byte sign-extends. The bytes FF FF FE decode as -1,
		// -256, -1, -256, -2. The bytes 02 80 decode as 512 | 0x80 = 640.
		int value = b[3]; // msb	
        for (int i = 4; i < b.length; i++) {
        	value = value << 8;
        	value |= b[i] & 0xFF;
        }

		return value;
	}		
	
	/**
	 * Builds the same read frame and decoding as read(addr).
	 */
	private synchronized int read(byte[] addr, int bit, int a){
		byte[] b = null;
		byte tmp = 0;
		
		int len = reg.getRegLen(addr);
		b = new byte[len + 3];
		
		try {
			// read command and register address
			b[0] = 0x01;
			b[1] = addr[0];
			b[2] = addr[1];
			if (spi.demuxCsPin())
				b = spi.write(b, true);
			else
				b = spi.write(b);
		} catch (IOException e) {
		}
		
		for (int pos = 0; pos < b.length; pos++)
		{
			Logger.writeln("Raw byte read: "+ pos + " "+b[pos]);
		}
		
		int value = b[3]; // msb	
        for (int i = 4; i < b.length; i++) {
        	value = value << 8;
        	value |= b[i] & 0xFF;
        }
        
		return value;

	}
	
	private int getBit(int bit, int regValue){
		int ans=0;
		return ans;
	}

	
	
	/**
	 * Starting from all ones matters only for registers shorter than four bytes. For a 2-byte
	 * register holding 80 00, the value steps through -256, -128 and -32768, the same result as
	 * read(addr). For four bytes, the shifts push all the preset ones out.
	 */
	private synchronized int read(byte[] addr, int len){
		byte[] b = null;
		byte tmp = 0;
		b = new byte[reg.getRegLen(addr) + 3];
		try {
			// read command and register address
			b[0] = 0x01;
			b[1] = addr[0];
			b[2] = addr[1];
			if (spi.demuxCsPin())
				b = spi.write(b, true);
			else
				b = spi.write(b);
		} catch (IOException e) {
		}
		int value = 0;		
		// negative sign extension
		if (b[3] < 0) {
			// As in read(addr), the data start at b[3], after the command and address slots, and
			// this variant starts from all ones when that byte is negative.
			value = 0xFFFFFFFF;
		}
		for (int pos = 0; pos < b.length; pos++)
		{
			Logger.writeln("Raw byte read: "+ pos + " "+b[pos]);
			// The first three positions hold the echoed command and address slots, so only data
			// bytes are shifted in.
			if (pos < 3) continue;
			value = value << 8;
			value |= b[pos] & 0xFF;
		}
        
		return value;

	}		
	/**
	 * The frame is a 0x00 write command, the two address bytes and the data. The bytes returned by
	 * spi.write are not inspected, and IOException is only logged.
	 */
	private synchronized void write(byte[] addr, byte[] data){
		byte[] b = new byte[data.length + 3]; // command + 2 addr bytes + data
		// write command and register address
		b[0] = 0x00;
		b[1] = addr[0];
		b[2] = addr[1];
		// value
		try {
			for(int i = 0; i < data.length; i++)
				b[i + 3] = data[i];
		} catch (Exception e) {
			Logger.write("Exception in write buffer");
		}
			
		try {
			if (spi.demuxCsPin())
				b = spi.write(b, true);
			else
				b = spi.write(b);
		} catch (IOException e) {
			Logger.write("Exception in spi write");
		}
	}
	
	/**
	 * With the full constructor, the timer overwrites this value every 2 s, so a value set here
	 * lasts only until the next tick.
	 */
	public void setCurrentScalingFactor(double sc){
		this.sc = sc;
	}	
	
	public void setVoltageScalingFactor(double sv){
		this.sv = sv;
	}	

	public double getPowerFactor(int phase) {
		return 0.0;
	}
	
	public boolean isInitialized() {
		return initializationDone;
	}
	
	// check the value for flag 
	private boolean isRegBitSet(byte[] regAddr, int flag) {
		boolean result = false;
		int value;
		
		value = read(regAddr);
		value = value & flag;
		
		if (value != 0) {
			result = true;
		}
		return result;
	}

	// check the value for flag 
	private boolean isBitSet(int value, int flag) {
		boolean result = false;
		value = value & flag;
		if (value != 0) {
			result = true;
		}
		
		return result;
	}

	
	/**
	 * Exposes the readings through PowerMeter, using the outer instance's registers, ratios, scale
	 * factors, energy and lock.
	 */
	public class Meter extends PowerMeter{

		/**
		 * Leaves the outer scale factors and ratios untouched.
		 */
		@Override
		public void calibrate() {

		}
		
		public double getCurrent(int phase){
			double current = 0;
			if (phase == 1)
				current = read(ADE7854AReg.AIRMS);
			else if (phase == 2)
				current = read(ADE7854AReg.BIRMS);
			else if (phase == 3)
				current = read(ADE7854AReg.CIRMS);		
			current = current*ratioI*ki*sc;
			return current;
		}
		
		public double getVoltage(int phase){
			double ans = 0;
			if (phase == 1)
				ans = read(ADE7854AReg.AVRMS);
			else if (phase == 2)
				ans = read(ADE7854AReg.BVRMS);
			else if (phase == 3)
				ans = read(ADE7854AReg.CVRMS);
			ans = ans*ratioV*kv*sv;
			return ans;
		}
	
		public double getEnergy(){
			try{
				lock.readLock().lock();
				return energy;
			}finally{
				lock.readLock().unlock();
			}
		}

		public void setCurrentScalingFactor(double sc) {
			ADE7854A.this.sc = sc;
		}

		public void setVoltageScalingFactor(double sv) {
			ADE7854A.this.sv = sv;
		}
		
		public double getPowerFactor(int phase) {
			return 0.0;
		}
		
		public void setOffset(double offset) {
			try{
				lock.writeLock().lock();
				energy = offset;
			}finally{
				lock.writeLock().unlock();
			}
		}
		public void setEnableRead(boolean in)
		{
		}
		
		public boolean getEnableRead() {
			return true;
		}
		
 
		/**
		 * Unknown names return 0.0, and the power-factor name always gives 0.0. An exception is
		 * thrown only when a result falls below -99999.00, as a negative raw reading can cause.
		 */
		public double getMeterValue(String meterName) throws Exception {
	    	double result = 0.0;
	    	switch(meterName){
	    	case "chargerVoltageA": result = getVoltage(1); break;
	    	case "chargerVoltageB": result = getVoltage(2); break;
	    	case "chargerVoltageC": result = getVoltage(3); break;
	    	case "chargerCurrentA": result = getCurrent(1); break;
	    	case "chargerCurrentB": result = getCurrent(2); break;
	    	case "chargerCurrentC": result = getCurrent(3); break;
	    	case "chargerTotalPowerFactor": result = getPowerFactor(0); break;
	    	case "chargerEnergy": result = getEnergy(); break;
	    	default: break;
	    	}
	    	if (result < -99999.00){
	    		throw new Exception();
	    	}
	    	return result;
	    }
		
	}
	
	/**
	 * Listeners are stored under PowerCheckListener.class, which fireAcLossEvent relies on.
	 */
	public void addPwrChkListener(PowerCheckListener l){
		listenerList.add(PowerCheckListener.class, l);
	}
	
	public void removePwrChkListener(PowerCheckListener l){
		listenerList.remove(PowerCheckListener.class, l);
	}
	
	private void fireAcLossEvent(){
		Object[] listeners = listenerList.getListenerList();
		// getListenerList holds class and listener in pairs, so with two listeners the array has
		// four slots, and i = 0 and 1 picks indices 1 and 3. Each listener gets a new ChangeEvent
		// whose source is this ADE7854A.
		for(int i = 0; 2*i < listeners.length; i++){
			((PowerCheckListener)listeners[2*i+1]).acLoss(new ChangeEvent(this));
		}
	}
	
	private void firePowerEvent(){
		Object[] listeners = listenerList.getListenerList();
		for(int i = 0; i < listeners.length; i++){
			((PowerCheckListener)listeners[i]).acLoss(new ChangeEvent(this));
		}
	}
	
	public void irqAddListener()
	{
		final byte[] data4Byte= new byte[4];
		irq1.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				// Acts only on a falling edge from the GPIO that raised the event.
				GPIO g = (GPIO)event.getSource();	
				if(g.isLow())
				{   
					if (irq1.isLow())
						Logger.writeln("IRQ is low");
					else
						Logger.writeln("IRQ is high");	
					int readback0 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ STATUS1 1st readback before clear flags "+readback0);
					readback0 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ STATUS1 2nd readback before clear flags "+readback0);
					
					// Tests the second readback already held, without another SPI read.
					boolean sagDetected=isBitSet(readback0, reg.getBit().ZXTOVA);
					if(sagDetected)
					{
						Logger.writeln("L1 ZX timeout");
						fireAcLossEvent();
					}
					// clear all flags in STATUS1
					data4Byte[0] = (byte) 0xFF;
					data4Byte[1] = (byte) 0xFF;
					data4Byte[2] = (byte) 0xFF;
					data4Byte[3] = (byte) 0xFF;
					write(ADE7854AReg.STATUS1, data4Byte);
					int readback2 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ1 after clear STATUS1 "+readback2);
		 		}
				
			}
		});
	}
	
	/**
	 * Repeats the ZXTOUT and MASK1 writes from the end of initialization before attaching the
	 * handler. The data4Byte buffer it captures is reused by every later event.
	 */
	public void irq1CheckStart()
	{   // set the zero-crossing timeout, enable its interrupt and handle it on IRQ1
		
		int delayA;
		byte[] data2Byte = new byte[2];
		for(delayA=0;delayA<1;delayA++) { }
		data2Byte[0] = 0x02;
		data2Byte[1] = (byte) 0x80;
		write(ADE7854AReg.ZXTOUT, data2Byte);
		
		for(delayA=0;delayA<1;delayA++) { }
		int temp3 = read(ADE7854AReg.ZXTOUT);
		Logger.writeln("ZXTOUT values after write3 0x0280: "+temp3);
		
		final byte[] data4Byte = new byte[4];
		data4Byte[0] = 0x00;
		data4Byte[1] = 0x00;
		data4Byte[2] = 0x00;
		data4Byte[3] = 0x08;
		write(ADE7854AReg.MASK1, data4Byte);
		
		int readback = read(ADE7854AReg.MASK1);
		Logger.writeln ("MASK1 after write value: " + readback);
		
		irq1.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				if (irq1.isLow()){
					
					int readback0 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ low triggered STATUS1 readback before clear flags "+readback0);
					readback0 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ low triggered STATUS1 2nd readback before clear flags "+readback0);
					
					// isRegBitSet makes a third STATUS1 read. The flags are still uncleared, so it
					// sees the same bits unless the chip has set new ones.
					if(isRegBitSet(ADE7854AReg.STATUS1, reg.getBit().ZXTOVA)){
						Logger.writeln("L1 ZX timeout");
						fireAcLossEvent();
					}
					
					// then clear flag 
					data4Byte[0] = (byte) 0xFF;
					data4Byte[1] = (byte) 0xFF;
					data4Byte[2] = (byte) 0xFF;
					data4Byte[3] = (byte) 0xFF;
					write(ADE7854AReg.STATUS1, data4Byte);
					int readback2 = read(ADE7854AReg.STATUS1);
					Logger.writeln("IRQ1 after clear STATUS1 "+readback2);
					
		 		}
				
			}
		});
	}
	
	/**
	 * runloop is never set to false, so this never returns and starts a new thread about every 20
	 * ms. Each thread's read and write calls are serialized one by one, but calls from different
	 * threads can interleave.
	 */
	public void testloop()
	{
		boolean runloop=true;
		while(runloop)
		{
			
			try{
				Thread.sleep(20);
			 }catch( Exception e1){
				}
			
			new Thread(new Runnable(){
				public void run()
				{
					byte[] data4Byte = new byte[4];
					int readback0 = read(ADE7854AReg.STATUS1);
					Logger.writeln("STATUS1 value at IRQ1 triggered "+readback0);
					
					data4Byte[0] = (byte) 0xFF;
					data4Byte[1] = (byte) 0xFF;
					data4Byte[2] = (byte) 0xFF;
					data4Byte[3] = (byte) 0xFF;
					write(ADE7854AReg.STATUS1, data4Byte);
					
					int readback3 = read(ADE7854AReg.STATUS1);
					
					// This check runs after the clear, so it sees only a ZXTOVA raised since that
					// write.
					if(isRegBitSet(ADE7854AReg.STATUS1, reg.getBit().ZXTOVA))
					{
						Logger.writeln("ZXTOVA is set");
						data4Byte[0] = (byte) 0xFF;
						data4Byte[1] = (byte) 0xFF;
						data4Byte[2] = (byte) 0xFF;
						data4Byte[3] = (byte) 0xFF;
						write(ADE7854AReg.STATUS1, data4Byte);
						int readback1 = read(ADE7854AReg.STATUS1);
						Logger.writeln("readback STATUS1 after reset ZXTOVA :"+readback1);
					
					}
				}
			}).start();
		}
	}

}
