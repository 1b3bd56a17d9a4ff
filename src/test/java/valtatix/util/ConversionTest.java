/*
 * Checks HexFactory's parsing and printing of hex bytes, and Scaler applying its Operations in
 * list order.
 */
package valtatix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConversionTest
{
	@Test
	public void hexBothWays()
	{
		byte[] b = HexFactory.toBytes("0a:ff:3C", ':');
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF, 0x3C }, b);
		assertEquals("0A FF 3C", HexFactory.toString(b, " "));
	}

	@Test
	public void scalerRunsOperationsInOrder()
	{
		Scaler s = new Scaler().add(new Operation("*", 2)).add(new Operation("+", 3));
		// 5 * 2 = 10, then 10 + 3 = 13.
		assertEquals(13.0, s.scale(5), 0);
		s.setFormula(new Operation[] { new Operation("+", 3), new Operation("*", 2), new Operation("^", 2),
				new Operation("1/x", 1), new Operation("max", 0.1) });
		// (5 + 3) * 2 = 16, squared is 256, 1/x gives 0.00390625, and max with 0.1 gives 0.1.
		assertEquals(0.1, s.scale(5), 0);
	}

	@Test
	public void scalerSkipsUnknownOperator()
	{
		Scaler s = new Scaler(new Operation[] { new Operation("%", 7), new Operation("-", 1) });
		// The % step is skipped, leaving 5 - 1 = 4.
		assertEquals(4.0, s.scale(5), 0);
	}
}
