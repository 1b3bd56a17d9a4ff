/*
 * Holds two ISO 14443 Type A command values, REQA and WUPA, as static ints.
 */
package standard;

public class ISO14443A 
{
	public static int REQA = 0x26;
	public static int WUPA = 0x52;
}
