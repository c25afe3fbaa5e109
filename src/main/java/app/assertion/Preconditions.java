/*
 * Deprecated static checks that throw PreconditionException when a condition fails; a null message
 * yields an exception built with no message.
 */
package app.assertion;

@Deprecated
public class Preconditions {
	public static void requireNonNull(String message, Object object) {
		requireTrue(message, object != null);
	}

	public static void requireTrue(String message, boolean check) {
		if (!check) {
			fail(message);
		}
	}

	public static void fail(String message) {
		if (message == null) {
			throw new PreconditionException();
		}
		throw new PreconditionException(message);
	}
}
