/*
 * Round-trips a string through QRCodeFactory.generateQRImage and ZXing's QR reader, which shows
 * that the image encodes exactly that text.
 */
package valtatix.marco;

import static org.junit.Assert.*;

import java.awt.Color;
import java.util.Collections;

import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class QRCodeFactoryTest
{
	@Test
	public void imageDecodesToText() throws Exception
	{
		String text = "https://localhost/charger?id=42";
		BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(
				new BufferedImageLuminanceSource(QRCodeFactory.generateQRImage(text, 200, Color.BLUE))));
		// PURE_BARCODE tells ZXing that the image holds only the code, so the reader does not
		// search a larger picture for it; the blue modules still decode because the luminance
		// source turns the image to grey before HybridBinarizer thresholds it.
		assertEquals(text, new QRCodeReader().decode(bmp,
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}
}
