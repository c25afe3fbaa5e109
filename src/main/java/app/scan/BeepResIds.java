/*
 * Holds one integer raw resource id, which BeepVibrator opens as the beep sound.
 */
package app.scan;

public final class BeepResIds {
  public static final int BEEP_SOUND = 2131623942;
}
