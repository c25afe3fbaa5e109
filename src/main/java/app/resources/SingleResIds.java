/*
 * Holds a single fixed integer id constant, named for a login button.
 */
package app.resources;

public final class SingleResIds
{
	public static final int LOGIN_BUTTON = 0x7f04005b;

}
