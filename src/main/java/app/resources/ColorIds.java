/*
 * Four integer constants given as literal values instead of being read from a generated R class.
 */
package app.resources;

public final class ColorIds
{
	
	public static final int PAGE_MARGIN = 0x7f060021;
	public static final int AUTO_SEARCH_ON = 0x7f06003f;
	public static final int THIRD_ID = 0x7f060052;
	public static final int FOURTH_ID = 0x7f06005c;

}
