/*
 * Feeds Intent extras to IntentHintParser.parseHints and checks which of them become ZXing decode
 * hints.
 */
package app.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.zxing.DecodeHintType;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytenor.csmobile.base.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class IntentHintParserTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void takesTypedHintsFromExtras()
    {
        // An intent with no extras returns null rather than an empty map, so callers must handle
        // null.
        assertNull(IntentHintParser.parseHints(new Intent()));

        Intent intent = new Intent()
                .putExtra("TRY_HARDER", false)
                .putExtra("ALLOWED_LENGTHS", new int[] {8, 13})
                .putExtra("ALLOWED_EAN_EXTENSIONS", "2,5")
                .putExtra("CHARACTER_SET", "UTF-8")
                .putExtra("SCAN_MODE", "QR_CODE_MODE");
        // Of the five extras set above, only TRY_HARDER and ALLOWED_LENGTHS end up in the map.
        Map<DecodeHintType, Object> hints = IntentHintParser.parseHints(intent);

        // A flag hint counts by its presence; a value of the wrong type and the skipped types are left out.
        assertEquals(Boolean.TRUE, hints.get(DecodeHintType.TRY_HARDER));
        // The int array comes back under its hint type and is read with a cast.
        assertArrayEquals(new int[] {8, 13}, (int[]) hints.get(DecodeHintType.ALLOWED_LENGTHS));
        assertEquals(2, hints.size());
    }
}
