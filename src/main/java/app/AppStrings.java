/*
 * Exposes the app name string resource id from the generated R class.
 */
package app;

import com.sytenor.csmobile.base.R;

/**
 * String resource ids.
 */
public final class AppStrings
{
	public static final int appName = R.string.appName;
}
