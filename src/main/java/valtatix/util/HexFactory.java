/*
 * Converts between bytes and uppercase two-digit hex text.
 */
package valtatix.util;

public class HexFactory
{
	public static String toHexString(byte b)
	{
		StringBuffer sb = new StringBuffer();
		int i;
			
		i = (b & 0xff) >> 4;
		// 48 is '0' and 65-10 maps 10 to 'A'; (byte)0xA5 gives "A5".
		sb.append((char)(i + ((i<10)?48:(65-10))));
		i = b & 0xf;
		sb.append((char)(i + ((i<10)?48:(65-10))));
		
		return sb.toString();
	}

	public static byte[] toBytes(String msg, char delim)
	{
		StringBuilder sb = new StringBuilder(msg.toUpperCase());
		int value;
		// Removes every delim first; "a5:0f" with ':' becomes "A50F" and decodes to 0xA5, 0x0F.
		for(int i=0;i<sb.length();i++)
			while(i<sb.length() && sb.charAt(i)==delim)
				sb.deleteCharAt(i);
				
		// The halving drops an odd trailing character.
		byte[] reply = new byte[sb.length()/2];
		for(int i=0;i<reply.length;i++)
		{
			value = sb.charAt(2*i);
			value = value-((value<58)?48:(65-10));
			value <<= 4;
			int low = sb.charAt(2*i+1);
			value += low-((low<58)?48:(65-10));
			reply[i] = (byte)value;
		}
		return reply;
	}
	
	public static String toString(byte[] msg, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<msg.length;i++)
		{
			sb.append(toHexString(msg[i]));
			if(i+1<msg.length) sb.append(separator);
		}
		return sb.toString();
	}
}
