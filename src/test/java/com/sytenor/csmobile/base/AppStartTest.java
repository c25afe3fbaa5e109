/*
 * Starts the app as Robolectric loads it from the manifest, then builds MainActivity and checks
 * that the home screen's campaign grid and empty state lie beneath a showing login dialog. It
 * prints the visible text of both and composes them into a PNG under target/screenshots, returning
 * that file's path. tearDown shuts the app down so the next test gets a fresh application.
 */
package com.sytenor.csmobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.sytenor.csmobile.base.activities.main.MainActivity;

import app.resources.CsMobileApp;
import app.resources.ViewResIds;

/**
 * The start, as a device runs it: the manifest's application, then the launcher activity. Also the
 * README's start command: it prints the screen's visible text and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void startShowsHomeScreenBeneathLoginDialog() throws Exception
    {
        // The application object comes from the manifest, so this checks the application class it
        // names.
        assertTrue(RuntimeEnvironment.getApplication() instanceof CsMobileApplication);
        CsMobileApp app = CsMobileApp.getInstance();
        // Places and categories are already loaded when the application starts, before any
        // activity.
        assertFalse(app.getPlaceRepository().getRootPlaces().isEmpty());
        assertFalse(app.getCategoryRepository().getRootCategories().isEmpty());

        TestSupport.giveDeviceId();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Three seconds of looper runs give the start-up work posted to the main thread time to
        // run.
        TestSupport.settle(3000);

        View home = activity.getWindow().getDecorView();
        assertNotNull(home.findViewById(ViewResIds.campaign_grid));
        assertEquals(View.VISIBLE, home.findViewById(ViewResIds.empty_state_layout).getVisibility());

        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(login);
        assertTrue(login.isShowing());
        List<String> dialogText = TestSupport.visibleText(login);
        assertTrue(dialogText.toString(), dialogText.contains("Log In"));

        System.out.println("screen: " + TestSupport.visibleText(home));
        System.out.println("dialog: " + dialogText);
        System.out.println("screenshot: " + screenshot(home, login.getWindow().getDecorView()));
    }

    private static String screenshot(View screen, View dialog) throws Exception
    {
        // Drawn at the screen's size: the home view first, then a half-dark layer with alpha 128
        // of 255, then the dialog.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.drawColor(Color.argb(128, 0, 0, 0));
        // Centers the dialog: a screen 1080 wide and a dialog 880 wide shift it right by 100.
        canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        File out = new File("target/screenshots/start.png");
        // The path is relative to the working directory; missing folders are created.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out.getAbsolutePath();
    }
}
