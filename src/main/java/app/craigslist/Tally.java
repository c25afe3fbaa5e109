/*
 * Public mutable counters, each starting at zero, for added, out-of-range and duplicate items.
 */
package app.craigslist;

public class Tally
{
	public int added = 0;
	public int outOfRange = 0;
	public int duplicates = 0;
}
