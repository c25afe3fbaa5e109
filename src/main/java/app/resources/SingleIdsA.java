/*
 * Holds a single fixed integer id constant for use by other classes.
 */
package app.resources;

public final class SingleIdsA
{
	public static final int ID = 0x7f0f001c;

}
