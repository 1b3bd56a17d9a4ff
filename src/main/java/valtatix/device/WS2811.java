package valtatix.device;

import java.awt.Color;
import java.io.IOException;

import valtatix.platform.adapter.SPI;

/**
 * Drives WS2811 LEDs over SPI: each color bit becomes one SPI byte, giving 24 bytes per LED in
 * green-red-blue order.
 */
public class WS2811 extends LEDController
{
	private byte T0 = (byte) 0xc0;		// 11000000
	private byte T1 = (byte) 0xf0;		// 11110000
	private SPI din;

	public WS2811(SPI spi)
	{
		din = spi;
		// At 6.4 MHz one byte lasts 1.25 µs, so T0 is high for about 0.31 µs and T1 for about 0.63
		// µs.
		din.setBaud(6400000);
	}

	@Override
	public void setColor(Color[] c)
	{
		byte[] msg = new byte[c.length * 24];
		int[] color = new int[3];

		for (int i = 0; i < c.length; i++)
		{
			//	swap the input color code order to g-r-b
			color[0] = c[i].getGreen();
			color[1] = c[i].getRed();
			color[2] = c[i].getBlue();

			/*
			 *		scale each color value by its ratio so the three channels add up to 255,
			 *		keeping the hue of the input color.
			 */
			if ( !(color[0] == 0 && color[1] == 0 && color[2] == 0) ) {
				// Example: red 200, green 100, blue 0 give a sum of 300, then green 85, red 170
				// and blue 0. Integer division can leave the sum just under 255.
				int sum = color[0] + color[1] + color[2];
				color[0] = color[0] * 255 / sum;
				color[1] = color[1] * 255 / sum;
				color[2] = color[2] * 255 / sum;
			}

			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 8; k++) {

					// Bits go out most significant first; the shift and mask bring the next bit to
					// position 7.
					if (color[j] < 128) {
						msg[i * 24 + j * 8 + k] = T0;
					} else {
						msg[i * 24 + j * 8 + k] = T1;
					}

					color[j] = color[j] << 1;
					color[j] = color[j] & 255;
				}
			}
		}

		try
		{
			din.write(msg);
		}
		catch (IOException e)
		{
		}
	}

	@Override
	public void setColorDirectRGB(Color[] c)
	{
		byte[] msg = new byte[c.length * 24];

		for (int i = 0; i < c.length; i++)
		{
			//	the input color as given, in g-r-b order, most significant bit first
			int grb = c[i].getGreen() << 16 | c[i].getRed() << 8 | c[i].getBlue();
			for (int k = 0; k < 24; k++) {
				msg[i * 24 + k] = (grb & (0x800000 >> k)) == 0 ? T0 : T1;
			}
		}

		try
		{
			din.write(msg);
		}
		catch (IOException e)
		{
		}
	}
}
