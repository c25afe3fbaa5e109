/*
 * Subtype of AssertionError for failed preconditions; a null message is stored as an empty string
 * instead.
 */
package app.assertion;

public class PreconditionException extends AssertionError {
	public PreconditionException() {
	}

	public PreconditionException(String message) {
		super(messageOrEmpty(message));
	}

	private static String messageOrEmpty(String message) {
		return message == null ? "" : message;
	}
}
