/*
 * The three check states a node can report, including a partial one.
 */
package app.data;

public enum CheckState {
    CHECKED,
    UNCHECKED,
    SEMI_CHECKED
}
