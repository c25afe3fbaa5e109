/*
 * Contract for receiving an operation's typed results, its error and its completion as separate
 * notifications.
 */
package app.callback;

public interface Callback<T> {
	void onError(Exception e);
	void onComplete();
	void onResult(T result);
}
