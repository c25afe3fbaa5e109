/*
 * Names the four menu resources from the generated R.menu class so that menu-inflating code can
 * refer to them here.
 */
package app.resources;

import com.sytenor.csmobile.base.R;

/**
 * Menu resource ids.
 */
public final class MenuIds
{
	public static final int menu_main = R.menu.menu_main;
	public static final int menu_campaign = R.menu.menu_campaign;
	public static final int listing_actions = R.menu.listing_actions;
	public static final int moreActionsMenu = R.menu.more_actions_menu;
}
