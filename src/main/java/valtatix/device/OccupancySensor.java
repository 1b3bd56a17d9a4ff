package valtatix.device;

import valtatix.comm.Modbus;
import valtatix.util.CRC16;

/**
 * Each command is a payload of class ID, instance addr, get/set flag, attribute, value length and
 * value.
 */
public class OccupancySensor { 
	private int addr;
	private Modbus comm; 
	private boolean isOccupied;
	private int debounce;
	private static final int DEBOUNCE = 3;
	public static final int OFFLINE_MODE = 0;
	public static final int ONLINE_MODE = 1;
	private CRC16 checksum = new CRC16(0x18005);
	
	public OccupancySensor(Modbus comm, int id, double range) {
		this.addr = id;  
		this.comm = comm;  
		this.isOccupied = false;   
		this.debounce = 0;
		// The constructor already writes offline mode and the range to the device.
		this.setMode(OFFLINE_MODE);
		this.setRange(range);
	}
	
	public boolean isOccupied() throws Exception
	{ 
		byte[] payload = new byte[5]; 
		payload[0] = 0; //class ID
		payload[1] = (byte)addr; //instance id
		payload[2] = 0; //Always get(0) for reading
		payload[3] = 1; //attr 1
		payload[4] = 1; //value lenth

		System.out.println("Occupancy sensor "+addr+" is checking" );
		payload = comm.read(payload);
		// The reply's byte 5 is the attribute value, and any nonzero value counts as occupied.
		if (payload[5] == 0) {
			isOccupied=false;
		} else { 
			isOccupied=true;
		}	
		System.out.println("Occupancy sensor "+addr+" is "+isOccupied);
		return isOccupied;
	}
	
	public void setType(int type) 
	{
		byte[] payload = new byte[6]; 
		payload[0] = 0; //class ID
		payload[1] = (byte)addr; //instance id
		payload[2] = 1; //Always set(1) for writing
		payload[3] = 0; //attr 0
		payload[4] = 1; //value lenth
		payload[5] = (byte) type;
		comm.write(payload);
	}

	public void setState(int state) 
	{
		byte[] payload = new byte[6];
		payload[0] = 0; //class ID
		payload[1] = (byte)addr; //instance id
		payload[2] = 1; //Always set(1) for writing
		payload[3] = 2; //attr 2
		payload[4] = 1; //value lenth
		payload[5] = (byte) state;
		comm.write(payload);
	}

	public void setAddress(int addr) 
	{
		byte[] payload = new byte[6];
		payload[0] = 0; //class ID
		payload[1] = (byte)this.addr; //instance id
		payload[2] = 1; //Always set(1) for writing
		payload[3] = 4; //attr 4 for address
		payload[4] = 1; //value lenth
		payload[5] = (byte) addr;	
		comm.write(payload);
		this.addr = addr;
	}

	public void setMode(int mode) 
	{
		byte[] payload = new byte[6]; 
		payload[0] = 0; //class ID
		payload[1] = (byte)addr; //instance id
		payload[2] = 1; //Always set(1) for writing
		payload[3] = 6; //attr 6 for mode
		payload[4] = 1; //value length
		payload[5] = (byte) mode;
		comm.write(payload);
	}
		
	public void setRange(double meter) 
	{
		// Sent as one byte in tenths of a metre: 2.5 m becomes 25. Values above 25.5 m wrap, so 30
		// m gives 300, sent as 44.
		int range = Math.round((float)meter*10);
		byte[] payload = new byte[6]; 
		payload[0] = 0; //class ID
		payload[1] = (byte)addr; //instance id
		payload[2] = 1; //Always set(1) for writing
		payload[3] = 3; //attr 3 for range
		payload[4] = 1; //value lenth
		payload[5] = (byte) range;
		comm.write(payload);
	}
	
}
