/*
 * Renders a Data Matrix symbol from ZXing's writer into a larger bit image, scaled so each module
 * becomes a scale-by-scale square offset by MARGIN on every side. It then runs the app's Detector
 * on the image. The test checks that the sampled bits decode back to the text and that the four
 * points land on the symbol's outer corners.
 */
package app.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.decoder.Decoder;

import org.junit.Test;

public class DetectorTest
{
    /**
     * The empty border in pixels; the corner checks subtract it back out.
     */
    private static final int MARGIN = 20;

    @Test
    public void findsDataMatrixCornersAndBits() throws Exception
    {
        // Width and height of 0 leave the writer to choose the symbol's size, so the result is one
        // bit per module.
        BitMatrix symbol = new DataMatrixWriter().encode("Campaign 42", BarcodeFormat.DATA_MATRIX, 0, 0);
        int scale = 6;
        int width = symbol.getWidth() * scale;
        int height = symbol.getHeight() * scale;
        BitMatrix image = new BitMatrix(width + 2 * MARGIN, height + 2 * MARGIN);
        for (int y = 0; y < symbol.getHeight(); y++)
        {
            for (int x = 0; x < symbol.getWidth(); x++)
            {
                if (symbol.get(x, y))
                {
                    image.setRegion(MARGIN + x * scale, MARGIN + y * scale, scale, scale);
                }
            }
        }

        // The writer picks a 32 x 8 rectangle for this text, so the squareness rule must leave it.
        DetectorResult result = new Detector(image).detect();

        // The detector must sample one bit per module, matching the symbol's own width and height.
        assertEquals(symbol.getWidth(), result.getBits().getWidth());
        assertEquals(symbol.getHeight(), result.getBits().getHeight());
        assertEquals("Campaign 42", new Decoder().decode(result.getBits()).getText());
        ResultPoint[] points = result.getPoints();
        assertEquals(4, points.length);
        for (ResultPoint point : points)
        {
            // Each point must lie within one module of the left or right edge and of the top or
            // bottom edge, that is, at a corner.
            boolean nearX = Math.abs(point.getX() - MARGIN) <= scale || Math.abs(point.getX() - MARGIN - width) <= scale;
            boolean nearY = Math.abs(point.getY() - MARGIN) <= scale || Math.abs(point.getY() - MARGIN - height) <= scale;
            assertTrue(point.toString(), nearX && nearY);
        }
    }
}
