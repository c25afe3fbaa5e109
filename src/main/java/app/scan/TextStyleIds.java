/*
 * Two integer resource ids named for a default and a highlight text style.
 */
package app.scan;

public final class TextStyleIds {
  public static final int TEXT_STYLE_DEFAULT = 2131492948;
  public static final int TEXT_STYLE_HIGHLIGHT = 2131492949;
}
