/*
 * Builds a BeepVibrator on a started activity, with ShadowMediaPlayer hooks that record each
 * created player. It checks that one beep creates and starts exactly one player without vibrating,
 * and that disabling beeps stops further players from being made.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sytenor.csmobile.base.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BeepVibratorTest
{
    @After
    public void tearDown() throws Exception
    {
        TestSupport.resetApp();
    }

    @Test
    public void beepPlaysBundledSoundWhileEnabled()
    {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every data source reports 300 ms of length with no preparation delay, so a player can be
        // prepared and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeepVibrator beeper = new BeepVibrator(activity);
        // Constructing the beeper points the activity's volume keys at the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());

        // The player only starts when the raw resource at BeepResIds.BEEP_SOUND opens as a file.
        beeper.beep();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertFalse(shadowOf(activity.getSystemService(Vibrator.class)).isVibrating());

        beeper.setBeepEnabled(false);
        beeper.beep();
        // Still one player after disabling, so beep returns before creating a new one.
        assertEquals(1, players.size());
    }
}
