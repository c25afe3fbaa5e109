/*
 * Names the app's layout resources, each constant set straight from the generated R.layout field,
 * so inflating code refers to them through this class. The constant names mix upper-case,
 * snake-case and camel-case forms.
 */
package app.resources;

import com.sytenor.csmobile.base.R;

/**
 * Layout resource ids by the names the code uses.
 */
public final class LayoutIds
{
	/**
	 * Upper-case names map to the lower-case resource of the same words, e.g. ADD_ROW to add_row.
	 */
	public static final int ADD_ROW = R.layout.add_row;
	public static final int AD_ROW = R.layout.ad_row;
	public static final int AUTO_SEARCH = R.layout.auto_search;
	public static final int CAMPAIGN_ROW = R.layout.campaign_row;
	public static final int ITEM_LISTING = R.layout.item_listing;
	public static final int ITEM_SELECTION = R.layout.item_selection;
	public static final int LOGIN_DIALOG = R.layout.login_dialog;
	public static final int SEARCH = R.layout.search;
	public static final int SELECT_CATEGORIES = R.layout.select_categories;
	public static final int SELECT_NEARBY_DIALOG = R.layout.select_nearby_dialog;
	public static final int SELECT_PLACE = R.layout.select_place;
	/**
	 * A layout id, distinct from the drawable with the same constant name in AppIcons.
	 */
	public static final int SEND_LOG = R.layout.send_log;
	public static final int TRIAL_EXPIRED = R.layout.trial_expired;
	/**
	 * Snake-case constants repeat the resource name exactly.
	 */
	public static final int activity_events = R.layout.activity_events;
	public static final int activity_global_settings = R.layout.activity_global_settings;
	public static final int activity_listing = R.layout.activity_listing;
	public static final int activity_main = R.layout.activity_main;
	public static final int activity_search_settings = R.layout.activity_search_settings;
	public static final int activity_settings_proxy = R.layout.activity_settings_proxy;
	public static final int dialog_backup_restore = R.layout.dialog_backup_restore;
	public static final int dialog_duplicate_campaign = R.layout.dialog_duplicate_campaign;
	public static final int dialog_number_input = R.layout.dialog_number_input;
	public static final int dialog_text_input = R.layout.dialog_text_input;
	public static final int event_popup = R.layout.event_popup;
	/**
	 * Camel-case names map to snake-case resources, e.g. forwardEmailDialog to
	 * forward_email_dialog and searchResultsFragment to search_results_fragment.
	 */
	public static final int forwardEmailDialog = R.layout.forward_email_dialog;
	public static final int fragment_listing = R.layout.fragment_listing;
	public static final int item_category = R.layout.item_category;
	public static final int item_place = R.layout.item_place;
	public static final int item_property = R.layout.item_property;
	public static final int item_property_group = R.layout.item_property_group;
	public static final int searchResultsFragment = R.layout.search_results_fragment;
}
