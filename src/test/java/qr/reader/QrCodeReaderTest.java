/*
 * Exercises QrCodeReader with a code drawn by ZXing's own QRCodeWriter. One encoded URL must
 * decode from a plain image, from the same image turned a quarter, and with the PURE_BARCODE hint.
 * A blank image must raise NotFoundException on both the normal and the pure path. The image
 * helper turns a BitMatrix into black and white ARGB pixels behind a HybridBinarizer.
 */
package qr.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import org.junit.Test;

public class QrCodeReaderTest
{
    private static final String TEXT = "http://localhost:8080/pair?code=7Q";

    // Renders the matrix as a grey image, turned a quarter to the right when rotate is set.
    private static BinaryBitmap image(BitMatrix matrix, boolean rotate)
    {
        int w = matrix.getWidth(), h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                // Pixel (x, y) of a w-by-h matrix goes to row x, column h-1-y of an h-wide image.
                // With w = h = 200, (0, 0) lands at index 199, the top-right corner.
                int index = rotate ? x * h + (h - 1 - y) : y * w + x;
                pixels[index] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // When rotated, width and height swap places.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(rotate ? h : w, rotate ? w : h, pixels)));
    }

    @Test
    public void decodesPlainRotatedAndPureCodes() throws Exception
    {
        // The 200 by 200 matrix includes the writer's quiet-zone margin around the modules.
        BitMatrix code = new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 200, 200);
        QrCodeReader reader = new QrCodeReader();

        Result plain = reader.decode(image(code, false));
        assertEquals(TEXT, plain.getText());
        assertEquals(BarcodeFormat.QR_CODE, plain.getBarcodeFormat());
        // With no hints the writer encodes at level L, so the reader must report that level in its
        // metadata.
        assertEquals("L", plain.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        // Normal detection yields at least the three finder-pattern centres.
        assertTrue(plain.getResultPoints().length >= 3);

        assertEquals(TEXT, reader.decode(image(code, true)).getText());

        // PURE_BARCODE skips finder-pattern detection and reads the image as an unrotated code
        // surrounded by white. That is why it returns no result points.
        Result pure = reader.decode(image(code, false), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals(TEXT, pure.getText());
        assertEquals(0, pure.getResultPoints().length);
    }

    @Test
    public void reportsNotFoundWithoutCode()
    {
        // A new BitMatrix is all false, so every pixel is white.
        BinaryBitmap blank = image(new BitMatrix(120, 120), false);
        QrCodeReader reader = new QrCodeReader();
        assertThrows(NotFoundException.class, () -> reader.decode(blank));
        assertThrows(NotFoundException.class, () -> reader.decode(blank, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
    }
}
