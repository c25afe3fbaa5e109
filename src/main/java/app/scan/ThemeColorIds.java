/*
 * Four integer color resource ids named primary, accent, error and success.
 */
package app.scan;

public final class ThemeColorIds {
  public static final int COLOR_PRIMARY = 2131099760;
  public static final int COLOR_ACCENT = 2131099761;
  public static final int COLOR_ERROR = 2131099764;
  public static final int COLOR_SUCCESS = 2131099765;
}
