/*
 * Three integer view resource ids, kept as plain constants.
 */
package app.scan;

public final class ViewIds {
  public static final int ID_FIRST = 2131689536;
  public static final int ID_SECOND = 2131689537;
  public static final int ID_THIRD = 2131689538;
}
