/*
 * Checks that InputContentCompat keeps the content URI, clip description and link URI it is built
 * with and exposes them through a platform InputContentInfo. It also checks that fromInfo wraps an
 * existing info object again and passes null straight through as null.
 */
package app.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sytenor.csmobile.base.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InputContentCompatTest
{
    @After
    public void tearDown() throws Exception
    {
        // Resets the application state that TestSupport keeps, so no test sees another test's
        // leftovers.
        TestSupport.resetApp();
    }

    @Test
    public void wrapsContentDescriptionAndLink()
    {
        Uri content = Uri.parse("content://com.sytenor.csmobile.base.provider/images/1.png");
        Uri link = Uri.parse("https://example.com/listing/1");
        ClipDescription description = new ClipDescription("listing photo", new String[]{"image/png"});

        InputContentCompat compat = new InputContentCompat(content, description, link);
        assertEquals(content, compat.getContentUri());
        assertEquals("image/png", compat.getDescription().getMimeType(0));
        assertEquals(link, compat.getLinkUri());
        assertTrue(compat.getInfo() instanceof InputContentInfo);

        // fromInfo must hand back a wrapper around the very same InputContentInfo, which
        // assertSame below checks.
        InputContentCompat wrapped = InputContentCompat.fromInfo(compat.getInfo());
        assertSame(compat.getInfo(), wrapped.getInfo());
        assertEquals(content, wrapped.getContentUri());
        // A null info yields null rather than an empty wrapper.
        assertNull(InputContentCompat.fromInfo(null));
    }
}
