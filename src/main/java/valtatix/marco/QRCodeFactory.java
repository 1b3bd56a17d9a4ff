/*
 * Renders text as a square QR code image: zxing encodes it at high error correction with no
 * quiet-zone margin into a bit matrix of the requested size, and each bit is written straight into
 * the image's raw byte buffer, giving opaque foreground-colored pixels for set bits and fully
 * transparent white pixels elsewhere.
 */
package valtatix.marco;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.EnumMap;
import java.util.Map;

public class QRCodeFactory {
    public static BufferedImage generateQRImage(final String text, final int size, final Color fg) { 
        BufferedImage image = new BufferedImage(size, size,BufferedImage.TYPE_4BYTE_ABGR );
        // Writes go to the raster's backing array directly; TYPE_4BYTE_ABGR stores four bytes per
        // pixel in A, B, G, R order.
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        Writer writer = new QRCodeWriter();
        try {
                Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                hintMap.put(EncodeHintType.MARGIN, 0);
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size,
            	size, hintMap);
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++)
                {
                    // Pixel (row, col) starts at byte 4*(row*size+col), and matrix.get takes x
                    // before y; e.g. size 100, row 1, col 2 gives byte 408.
                    data[4 * (row * size + col)] = (byte) (matrix.get(col, row) ? 0xFF : 0x00); // A
                    data[4 * (row * size + col) + 1] = (byte) (matrix.get(col, row) ? fg.getBlue() : 0xFF); // B
                    data[4 * (row * size + col) + 2] = (byte) (matrix.get(col, row) ? fg.getGreen() : 0xFF); // G
                    data[4 * (row * size + col) + 3] = (byte) (matrix.get(col, row) ? fg.getRed(): 0xFF); // R
                }
            }
        } catch (WriterException e) {
            // On failure, e.g. text beyond the code's capacity, null is returned.
            e.printStackTrace();
            return null;
        }
        return image;
    }
}
