/*
 * Gives the app's drawable resources constant names, each set straight from the generated
 * R.drawable field, so other code refers to icons through this class.
 */
package app.resources;

import com.sytenor.csmobile.base.R;

/**
 * Drawable resource ids: dialog icons, button and row images, checkbox states, notification icons.
 */
public final class AppIcons
{
	public static final int LOGIN_ICON = R.drawable.login_icon;
	public static final int UPDATE_ICON = R.drawable.update_icon;
	public static final int TRIAL_EXPIRED = R.drawable.trial_expired;
	public static final int SEND_LOG = R.drawable.send_log;
	public static final int desktopServer = R.drawable.desktop_server;
	public static final int ic_backup_restore = R.drawable.ic_backup_restore;
	public static final int ic_progress = R.drawable.ic_progress;
	public static final int ic_start = R.drawable.ic_start;
	public static final int ic_stop = R.drawable.ic_stop;
	/**
	 * startIcon and stopIcon point at the same resources as ic_start and ic_stop, so either pair
	 * gives identical images.
	 */
	public static final int startIcon = R.drawable.ic_start;
	public static final int stopIcon = R.drawable.ic_stop;
	public static final int ROW_BACKGROUND_DEFAULT = R.drawable.row_background_default;
	public static final int ROW_BACKGROUND_HIGHLIGHT = R.drawable.row_background_highlight;
	/**
	 * Three checkbox state images, plus a separate background drawable.
	 */
	public static final int checkboxChecked = R.drawable.checkbox_checked;
	public static final int checkboxSemiChecked = R.drawable.checkbox_semi_checked;
	public static final int checkboxUnchecked = R.drawable.checkbox_unchecked;
	public static final int checkboxBackground = R.drawable.checkbox_background;
	/**
	 * Small and large icon pairs, one for the ongoing state and one for new results.
	 */
	public static final int ongoingSmallIcon = R.drawable.ongoing_small_icon;
	public static final int ongoingLargeIcon = R.drawable.ongoing_large_icon;
	public static final int newResultsSmallIcon = R.drawable.new_results_small_icon;
	public static final int newResultsLargeIcon = R.drawable.new_results_large_icon;
}
