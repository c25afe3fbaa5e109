/*
 * Holds two fixed integer id constants for use by other classes.
 */
package app.resources;

public final class PairResIds
{
	public static final int FIRST_ID = 0x7f050002;
	public static final int SECOND_ID = 0x7f050003;

}
