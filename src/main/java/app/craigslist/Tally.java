package app.craigslist;

public class Tally
{
	/**
	 * Plain public counters, all zero at start, with no locking.
	 */
	public int first = 0;
	public int second = 0;
	public int third = 0;
}
