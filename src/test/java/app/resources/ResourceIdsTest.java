/*
 * Under Robolectric's resources, checks that the id constants in PairResIds, ColorIds, RawResIds
 * and BeepResIds name resources of the type their callers read. It also checks that Auth.isTablet
 * and isPhone follow the smallest-width qualifier; the two always give opposite answers.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sytenor.csmobile.base.TestSupport;

import app.auth.Auth;
import app.scan.BeepResIds;

/**
 * The numeric resource ids the code gives resolve to resources of the type its callers read.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void numericIdsResolveToTheirTypes()
    {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        // getResourceTypeName throws for an id that names no resource, so a stale constant fails
        // here.
        assertEquals("bool", resources.getResourceTypeName(PairResIds.FIRST_ID));
        assertEquals("bool", resources.getResourceTypeName(PairResIds.SECOND_ID));
        assertEquals("color", resources.getResourceTypeName(ColorIds.PAGE_MARGIN));
        assertEquals("color", resources.getResourceTypeName(ColorIds.AUTO_SEARCH_ON));
        assertEquals("raw", resources.getResourceTypeName(RawResIds.STATIC_DATA));
        assertEquals("raw", resources.getResourceTypeName(BeepResIds.BEEP_SOUND));
    }

    @Test
    public void phoneByDefault()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Without a qualifier, the test screen is narrower than 600dp, so the app counts as a
        // phone.
        assertFalse(Auth.isTablet(context));
        assertTrue(Auth.isPhone(context));
    }

    /**
     * The sw600dp qualifier sets the smallest width to 600dp, and the same two calls flip to
     * tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletOnSw600dp()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Auth.isTablet(context));
        assertFalse(Auth.isPhone(context));
    }
}
