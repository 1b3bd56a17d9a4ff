/*
 * Bitwise CRC without a lookup table. The constructor stores the reflected polynomial once, and
 * calcCRC XORs in each byte and then runs eight rounds of shift and conditional XOR.
 */
package valtatix.util;

/**
 * CRC-16 computed LSB first (reflected) with initial value 0xFFFF and no final XOR.
 * With poly 0x18005 this is the Modbus CRC.
 */
public class CRC16 {
	/**
	 * Low 16 bits of the polynomial, bit-reversed: 0x18005 gives 0xA001.
	 */
	private int poly;

	public CRC16(int poly) {
		// Keeps the low 16 bits, so the x^16 term of 0x18005 is dropped. Integer.reverse moves
		// those bits to the top half, and >>> 16 brings them back as 0xA001.
		this.poly = Integer.reverse(poly & 0xFFFF) >>> 16;
	}

	/**
	 * Calculates the CRC of the first length bytes of data.
	 * @return CRC in 0..0xFFFF; Modbus sends the low byte first
	 */
	public int calcCRC(byte[] data, int length) {
		int crc = 0xFFFF;
		// length must not exceed data.length, or ArrayIndexOutOfBoundsException is thrown. A
		// length of 0 returns 0xFFFF.
		for(int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for(int j = 0; j < 8; j++) {
				if((crc & 1) != 0)
					crc = (crc >>> 1) ^ poly;
				else
					crc >>>= 1;
			}
		}
		return crc;
	}
}
