/*
 * Holds a single fixed integer id constant, named for a dialog.
 */
package app.resources;

public final class SingleResIdsG
{
	public static final int DIALOG_ID = 0x7f0a0006;

}
