/*
 * Drives an AD7888 over SPI and keeps the latest reading of each used channel in an ADCChannel.
 * startConversion schedules a repeating task; each SPI transfer selects the next created channel
 * and returns the reading of the one selected on the previous transfer. That reading is scaled by
 * reference/PRECISION, then by the channel's Scaler if set, and stored with setValue.
 */
package valtatix.device;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import valtatix.platform.adapter.SPI;
import valtatix.util.Scaler;

/**
 * Representation of ADC chip AD7888
 * 
 *
 */
public class AD7888 extends ADCDevice {

	public static final int channelCount=8;
	/**
	 * With reference 3300, a raw 2048 gives 2048*3300/4096 = 1650.
	 */
	public static final int PRECISION=0x1000;//4096
	
	private SPI spi;
	private int reference;
	private ADCChannel[] channel;
	private Scaler[] scalers;
	private ScheduledExecutorService scheduler;
	/**
	 * result is the channel whose reading the current transfer returns, next the channel it
	 * selects; -1 means none yet.
	 */
	private byte result;
	private byte next;
	
	public AD7888(SPI spi, int reference){
		this.spi=spi;
		this.reference=reference;
		channel=new ADCChannel[channelCount];
		this.scalers = new Scaler[channelCount];
	}
	
	public int getChannelCount(){
		return channelCount;
	}
	
	/**
	 * Created on first request; a later call with another algo returns the existing channel
	 * unchanged.
	 */
	public ADCChannel getADCChannel(int index){
		if(channel[index]==null)
			channel[index]=new ADCChannel();
		return channel[index];
	}
	
	public ADCChannel getADCChannel(int index,int algo){
		if(channel[index]==null)
			channel[index]=new ADCChannel(algo);
		return channel[index];
	}
	
	public void startConversion(int period){
		result = -1;
		next = -1;
		// Period is in microseconds, and every call starts another scheduler; stopConversion stops
		// the latest.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable(){
			
			public void run(){
				byte[] buffer=new byte[2];
				try {
					for(int i=1;i<=channelCount;i++)
						if(channel[(next+i)%channelCount] != null){
							next= (byte) ((next+i)%channelCount);
							break;
						}
					
					// Channel 5 gives 5<<3 = 40, then |4 gives 44.
					buffer[0]=(byte) (next << 3);
					buffer[0] |= 4;
					buffer=spi.write(buffer);
					// False on the first tick, since that transfer returns no requested reading.
					if(result>=0 && result<channelCount){
						int value = ((buffer[0]<<8)+(buffer[1]&0xff))*reference/PRECISION;
						if(scalers[result]!=null)
							value = (int) (scalers[result].scale(value));
						channel[result].setValue(value);	
					}
					result=next;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			
		},0, period, TimeUnit.MICROSECONDS);
		
	}
	
	public void startConversion(int period, final int[] seq){
		result = -1;
		next = -1;
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new Runnable(){
			
			
			public void run(){
				byte[] buffer=new byte[2];
				try {
					for(int i=1;i<=channelCount;i++)
						if(channel[(next+i)%channelCount] != null){
							next= (byte) ((next+i)%channelCount);
							break;
						}
					
					buffer[0]=(byte) (next << 3);
					buffer[0] |= 4;
					buffer=spi.write(buffer);
					if(result>=0 && result<channelCount){
						int value = ((buffer[0]<<8)+(buffer[1]&0xff))*reference/PRECISION;
						if(scalers[result]!=null)
							value = (int) (scalers[result].scale(value));
						channel[result].setValue(value);	
					}
					result=next;
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
			
		},0, period, TimeUnit.MICROSECONDS);
	}
	
	
	public void stopConversion(){
		if(scheduler!=null) scheduler.shutdown();
	}
	
	public void setScaler(int id,Scaler s){
		this.scalers[id] = s;
	}
}
