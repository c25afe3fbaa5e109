/*
 * Holds four fixed integer id constants for use by other classes.
 */
package app.resources;

public final class QuadIdsC
{
	public static final int FIRST_ID = 0x7f100006;
	public static final int SECOND_ID = 0x7f100007;
	public static final int THIRD_ID = 0x7f10016c;
	public static final int FOURTH_ID = 0x7f10016d;
}
