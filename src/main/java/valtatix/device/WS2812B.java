/*
 * Turns an array of colors into an SPI byte stream for a chain of WS2812B LEDs and sends it in one
 * write. Each LED data bit becomes one SPI byte, so each color takes 24 bytes in green-red-blue
 * order, most significant bit first. The color bytes sit between RESET zero bytes at the start and
 * the end. setColorDirectRGB builds exactly the same stream as setColor. The baud rate is set
 * once, in the constructor.
 */
package valtatix.device;

import java.awt.Color;
import java.io.IOException;

import valtatix.platform.adapter.SPI;

public class WS2812B extends LEDController
{
	private byte T0 = (byte) 0xc0;		// 11000000
	/**
	 * At 7.2 MHz one SPI bit lasts about 139 ns, so T0 keeps the line high for about 278 ns and T1
	 * for about 833 ns, in a byte of about 1.11 µs.
	 */
	private byte T1 = (byte) 0xfc;		// 11111100
	/**
	 * 100 zero bytes hold the line low for about 111 µs at this baud rate.
	 */
	private int RESET = 100;			// zero before and after
	private SPI din;

	public WS2812B(SPI spi)
	{
		din = spi;
		spi.setBaud(7200000);
	}

	@Override
	public void setColor(Color[] c)
	{
		// For example, two colors give 2 * 24 + 2 * 100 = 248 bytes.
		byte[] msg = new byte[c.length * 24 + 2 * RESET];

		for (int i = 0; i < RESET; i++) {
			msg[i] = 0;
			msg[msg.length - 1 - i] = 0;
		}

		int[] color = new int[3];

		for (int i = 0; i < c.length; i++)
		{
			//	swap the input color code order to g-r-b
			color[0] = c[i].getGreen();
			color[1] = c[i].getRed();
			color[2] = c[i].getBlue();

			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 8; k++)
				{
					// For example, 165 (10100101) gives T1 first; then 330 & 255 = 74 (01001010)
					// gives T0, and so on.
					if (color[j] < 128) {
						msg[RESET + i * 24 + j * 8 + k] = T0;
					} else {
						msg[RESET + i * 24 + j * 8 + k] = T1;
					}
					color[j] = color[j] << 1;
					// The mask drops the bit that was just sent, so the next test at 128 sees the
					// following bit.
					color[j] = color[j] & 255;
				}
			}

		}
		try
		{
			// The two-argument write drives the demux pins; it is used only when demuxCsPin() is true.
			if (din.demuxCsPin()) din.write(msg, true);
			else din.write(msg);
		}
		catch (IOException e)
		{
		}
	}

	@Override
	public void setColorDirectRGB(Color[] c)
	{
		byte[] msg = new byte[c.length * 24 + 2 * RESET];
		for (int i = 0; i < RESET; i++) {
			msg[i] = 0;
			msg[msg.length - 1 - i] = 0;
		}
		int[] color = new int[3];

		for (int i = 0; i < c.length; i++)
		{
			//	swap the input color code order to g-r-b
			color[0] = c[i].getGreen();
			color[1] = c[i].getRed();
			color[2] = c[i].getBlue();

			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 8; k++)
				{
					if (color[j] < 128) {
						msg[RESET + i * 24 + j * 8 + k] = T0;
					} else {
						msg[RESET + i * 24 + j * 8 + k] = T1;
					}
					color[j] = color[j] << 1;
					color[j] = color[j] & 255;
				}
			}
		}

		try
		{
			if (din.demuxCsPin()) din.write(msg, true);
			else din.write(msg);
		}
		catch (IOException e)
		{
		}
	}
}
