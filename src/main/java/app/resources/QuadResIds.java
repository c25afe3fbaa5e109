package app.resources;

public final class QuadResIds
{
	
	public static final int FIRST_ID = 0x7f060021;
	public static final int SECOND_ID = 0x7f06003f;
	public static final int THIRD_ID = 0x7f060052;
	public static final int FOURTH_ID = 0x7f06005c;

}
