/*
 * Plays a short beep from a raw resource, and vibrates for 200 ms when vibration is enabled, each
 * time beep is called. Each beep builds a fresh MediaPlayer in createPlayer, which starts it at
 * low volume. The completion and error listeners release that player, so no player is kept in a
 * field. The constructor routes the activity's volume keys to the music stream and keeps only the
 * application context.
 */
package app.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.IOException;

public final class BeepVibrator {

  private static final String TAG = "e";

  private boolean beepEnabled = true;
  private boolean vibrateEnabled = false;
  private final Context appContext;

  public BeepVibrator(Activity activity) {
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.appContext = activity.getApplicationContext();
  }

  /**
   * Runs when playback completes; stop, reset and release run in that order, and the player cannot
   * be used afterwards.
   */
  private static void releasePlayer(MediaPlayer mediaPlayer) {
    mediaPlayer.stop();
    mediaPlayer.reset();
    mediaPlayer.release();
  }

  private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
    Log.w(TAG, "Failed to beep " + what + ", " + extra);
    // possibly media player error, so release it
    mp.stop();
    mp.reset();
    mp.release();
    // Returning true tells MediaPlayer the error was handled, so the completion listener is not
    // also called to release the same player.
    return true;
  }

  public MediaPlayer createPlayer() {
    MediaPlayer mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioAttributes(
        new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build());
    mediaPlayer.setOnCompletionListener(BeepVibrator::releasePlayer);
    mediaPlayer.setOnErrorListener(BeepVibrator::onPlayerError);
    try {
      // The descriptor is closed in finally once setDataSource has taken its offset and length. An
      // IOException here or in prepare releases the player and returns null.
      AssetFileDescriptor file = appContext.getResources().openRawResourceFd(BeepResIds.BEEP_SOUND);
      try {
        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      } finally {
        file.close();
      }
      mediaPlayer.setVolume(0.1f, 0.1f);
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      mediaPlayer.reset();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    // Returns the started player or null; beep ignores the result because the listeners release
    // the player.
    return mediaPlayer;
  }

  @SuppressLint("MissingPermission")
  public synchronized void beep() {
    if (beepEnabled) {
      createPlayer();
    }
    if (vibrateEnabled) {
      Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) vibrator.vibrate(200L);
    }
  }

  public void setBeepEnabled(boolean beepEnabled) {
    this.beepEnabled = beepEnabled;
  }

}
