package app.resources;

import com.sytenor.csmobile.base.R;

/**
 * Style resource ids: the activity themes and the campaign title text appearances.
 */
public final class StyleIds
{
	public static final int THEME_DARK = R.style.ThemeDark;
	public static final int THEME_LIGHT = R.style.ThemeLight;
	public static final int TITLE_STYLE_EMPTY = R.style.TitleStyleEmpty;
	public static final int TITLE_STYLE_NAMED = R.style.TitleStyleNamed;
}
