/*
 * Four fixed int identifiers, all with the same upper half, 0x7f0e.
 */
package app.resources;

public final class RawResIds
{
	public static final int FIRST_ID = 0x7f0e0000;
	public static final int STATIC_DATA = 0x7f0e0001;
	public static final int THIRD_ID = 0x7f0e0002;
	/**
	 * The low half skips 3 and runs 0, 1, 2, 4.
	 */
	public static final int FOURTH_ID = 0x7f0e0004;

}
