/*
 * Holds four fixed integer id constants for use by other classes.
 */
package app.resources;

public final class QuadIdsA
{
	public static final int FIRST_ID = 0x7f0d0000;
	public static final int SECOND_ID = 0x7f0d0001;
	public static final int THIRD_ID = 0x7f0d0002;
	public static final int FOURTH_ID = 0x7f0d0003;

}
